package net.galrolin.data;

/**
 * Data changed listener. Database notify this changes through this interface
 *
 */
public interface IDataChangedListener {
    public void onDataChanged(Object sender);
}
