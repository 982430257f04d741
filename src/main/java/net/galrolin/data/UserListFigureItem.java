package net.galrolin.data;

/**
 * Item representing a figure in an user list 
 *
 */
public class UserListFigureItem {
	int mId;	//None or database figure Id
	int mPosition;	//for ordering
	Figure mFigure;
	
	/**
	 * Position orders the item within its list; the figure is held by reference.
	 */
	public UserListFigureItem(int id, int position, Figure figure)
	{
		mId = id;
		mPosition = position;
		mFigure = figure;
	}

    public Figure getFigure() {
        return mFigure;
    }

    public int getPosition() {
        return mPosition;
    }
	
	public int getId()	{
		return mId;
	}
}
