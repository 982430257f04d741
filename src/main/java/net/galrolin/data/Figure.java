/*
 * Holds one figure's catalogue data together with the user's state for it: the skills, favourite
 * and hidden flags, and the "is new" flag. Every setter marks the figure changed until
 * setUnchanged clears it. Symmetric figures keep their left and right skills equal. Ordering
 * depends on one static sort order shared by all figures; setOrder changes it, and
 * Figures.sortList sets it before sorting.
 */
package net.galrolin.data;

import android.widget.ImageView;

import net.galrolin.App;
import net.galrolin.R;

/**
 * This represents a figure item with all its logic and it's representation
 */
public class Figure implements Comparable<Figure>
{
    private int mId;
    private String mName;
    private int mLevel;
    private int mType;
    private int mPeriod;
    /**
     * The setters mirror skills only when this is exactly 1, while getSymmetric treats any
     * positive value as symmetric.
     */
    private int mSymmetric;
    /**
     * A database version number; importJSON flags the figure as new when it equals the new
     * database's "version".
     */
    private int mNew;
	private boolean mIsNew;
    private int mRightSkill;
    private int mLeftSkill;
    private boolean mHidden;
    private boolean mFavourite;

	/**
	 * A dirty flag set by every setter and cleared only by setUnchanged; the constructor leaves it
	 * false.
	 */
	private boolean mChanged;
	/**
	 * Static, so changing the order affects every compareTo call, including sorts that are already
	 * running elsewhere.
	 */
	private static Figures.SortOrder mSortOrder = Figures.SortOrder.BY_LEVEL;
	/**
	 * Filled on the first getTypeString call and reused afterwards, so a later change to the type
	 * table is not picked up.
	 */
	private String mTypeStr = null;
    
    public Figure(int id, String name, int level, int type, int period, int symmetric, int aNew) 
	{
		super();
		mId = id;
		mName = name;
		mLevel = level;
		mType = type;
		mPeriod = period;
		mNew = aNew;
		mIsNew = false;

		mRightSkill = 0;
		mLeftSkill = 0;
		mHidden = false;
		mFavourite = false;
		mChanged = false;
		mSymmetric = symmetric;
	}
    
    public int getId() {
		return mId;
	}
	public String getName() {
		return mName;
	}
	public int getLevel() {
		return mLevel;
	}
	public int getType() {
		return mType;
	}
	public String getTypeString()
	{
		if (mTypeStr == null)
		{
			// Looks the type up by mType in the data source's type collection.
			mTypeStr = App.getInstance().getDataSource().getFiguresTypes().get(mType);
		}
		return mTypeStr;
	}
	public int getRightSkill() {
		return mRightSkill;
	}
	public int getLeftSkill() {
		return mLeftSkill;
	}
	public void setLeftSkill(int leftSkill) {
		mChanged = true;
		mLeftSkill = leftSkill;
		if (mSymmetric == 1)
			mRightSkill = leftSkill;
	}
	public void setRightSkill(int rightSkill) {
		mChanged = true;
		mRightSkill = rightSkill;
		if (mSymmetric == 1)
			mLeftSkill = rightSkill;
	}
	public void setFavourite(boolean favourite) {
		mChanged = true;
		mFavourite = favourite;
	}
	public void setHidden(boolean hidden) {
		mChanged = true;
		mHidden = hidden;
	}
	public void setUnchanged() {
		mChanged = false;
	}
	public boolean isChanged()
	{
		return mChanged;
	}
	public boolean getFavourite() {
		return mFavourite;
	}
	public boolean getHidden() {
		return mHidden;
	}
	public int getPeriod() {
		return mPeriod;
	}
	/**
	 * Fills four slots. The first `level` slots (all four from level 4) get a wheel picked by level
	 * (1–2, 3, 4 and above) and the rest get wheel_0; e.g. level 3 gives wheel_2 in slots 0–2 and
	 * wheel_0 in slot 3.
	 * With fewer than four views it does nothing.
	 */
	public static void wheelsImages(ImageView[] imageViews, int level)
	{
		if (imageViews.length >= 4)
		{
			for (int wheelsCount = 0; wheelsCount < level && wheelsCount <= 3; ++wheelsCount)
			{
				switch (level)
				{
					case 1:
					case 2:
						imageViews[wheelsCount].setImageResource(R.drawable.wheel_1);
						break;
					case 3:
						imageViews[wheelsCount].setImageResource(R.drawable.wheel_2);
						break;
					default:
						imageViews[wheelsCount].setImageResource(R.drawable.wheel_3);
						break;
				}
			}
			// Starts at level, so level 0 blackens all four slots and level 4 or above blackens
			// none.
			for (int blacks = level; blacks <= 3; ++blacks)
			{
				imageViews[blacks].setImageResource(R.drawable.wheel_0);
			}
		}
	}
	/**
	 * This is used to sort a ArrayList<Figure>. 
	 * @param fo
	 */
	public static void setOrder(Figures.SortOrder fo)
	{
		mSortOrder = fo;
	}
	@Override
	public int compareTo(Figure rhs)
	{
		// NONE falls through to the default and sorts by level. BY_SKILL puts the higher total
		// first; e.g. totals of 5 for this figure and 3 for rhs give 3 - 5 = -2, so this figure
		// comes first.
		switch (mSortOrder)
		{
		default:
		case BY_LEVEL:
			return mLevel - rhs.mLevel;
		case BY_NAME:
			return mName.compareToIgnoreCase(rhs.mName);
		case BY_CATEGORY:
			return mType - rhs.mType;
		case BY_SKILL:
			return (rhs.mLeftSkill + rhs.mRightSkill) - (mLeftSkill + mRightSkill);
		}
	}
	public boolean getSymmetric() {
		return mSymmetric > 0;
	}
	public int getNew() { return mNew; }
	public boolean getIsNew() {
		return mIsNew;
	}
	public void setIsNew(boolean mIsNew) {
		this.mChanged = true;
		this.mIsNew = mIsNew;
	}
}
