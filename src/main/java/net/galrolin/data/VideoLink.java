/*
 * Holds one video's display data together with the user's rating and favourite flag; setFavourite
 * marks the link changed, while setChanged sets or clears that flag directly.
 */
package net.galrolin.data;

public class VideoLink {

    public String mDuration;
    public String mTitle;
    public String mSubTitle;
    public String mURL;
    public String mURLThumbnail;
    public float mRate;
    /**
     * The constructor starts this at 0, unlike mRate, which comes from the caller.
     */
    public int mMyRate;
    public String mDefinition;
    public String mAspectRadio;
	protected int mId;
	protected boolean mChanged;
	protected boolean mFavourite;

    public VideoLink(int id, float rate)
    {
        mId = id;
        mRate = rate;
        mChanged = false;
        mMyRate = 0;
    }
	public int getId() { return mId; }
	public boolean isChanged() { return mChanged; }
	public void setChanged(boolean changed) {
		mChanged = changed;
	}
	public boolean isFavourite() {
		return mFavourite;
	}
	public void setFavourite(boolean favorite) {
		mChanged = true;
		this.mFavourite = favorite;
	}
}
