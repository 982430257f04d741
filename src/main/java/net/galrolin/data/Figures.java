/*
 * Keeps every loaded Figure plus views derived from them: the visible (non-hidden) figures, one
 * list per level, and a cached count of new figures. The visible and level views change only when
 * updateFilters runs, so it has to be called after figures are added or hidden. getFiguresAll,
 * getFiguresVisible and getFiguresAtLevel hand out the live lists, not copies.
 */
package net.galrolin.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.galrolin.AppConfig;

/**
 * Multiple "storage groups" for the different figures.
 *
 */
public class Figures {
	public enum SortOrder {
		NONE,
		BY_LEVEL,
		BY_CATEGORY,
		BY_SKILL,
		BY_NAME
	};
	
	private ArrayList<Figure> mFiguresList = new ArrayList<Figure>();
	private ArrayList<Figure> mFiguresListVisible = new ArrayList<Figure>();
	private ArrayList< ArrayList<Figure> > mFiguresListsLevels = new ArrayList< ArrayList<Figure> >();
	/**
	 * -1 means the count has not been computed yet; clear() resets it, and getFiguresNews or
	 * getNewsFiguresCount computes it.
	 */
	private int mNewFiguresCount = -1;

	public Figures()
	{
		// Levels run from 0 to FIGURES_MAX_LEVELS inclusive, so a figure's level is used directly
		// as the list index.
		for (int i = 0; i <= AppConfig.FIGURES_MAX_LEVELS; ++i) {
			mFiguresListsLevels.add(new ArrayList<Figure>());
		}
	}
	public void updateFilters()
	{
		mFiguresListVisible.clear();
		for (int i = 0; i <= AppConfig.FIGURES_MAX_LEVELS; ++i) {
			mFiguresListsLevels.get(i).clear();
		}
		for (Figure fig: mFiguresList)
		{
			if (!fig.getHidden())
			{
				mFiguresListVisible.add(fig);
				// A visible figure whose level is above the maximum still appears in the visible
				// list but in no level list.
				if (fig.getLevel() <= AppConfig.FIGURES_MAX_LEVELS)
					mFiguresListsLevels.get(fig.getLevel()).add(fig);
			}
		}
	}
	public void add(Figure fig) {
		mFiguresList.add(fig);
	}
	/**
	 * Sets the shared Figure order first, because compareTo reads it; reverse sorts by the
	 * reversed natural order.
	 */
	public static void sortList(ArrayList<Figure> figuresList, SortOrder sort, boolean reverse)
	{
		Figure.setOrder(sort);
		if (reverse)
		{
			Collections.sort(figuresList, Collections.reverseOrder());
		}
		else
		{
			Collections.sort(figuresList);
		}
	}
	/**
	 * Only sets the shared order; it sorts nothing and ignores reverse.
	 */
	@Deprecated
	public void Sort(SortOrder sortMode, boolean reverse)
	{
		Figure.setOrder(sortMode);
	}
	public Figure locateById(int figureId) {
		for (int f = 0; f < mFiguresList.size() ; ++f)
		{
			Figure fig = mFiguresList.get(f);
			if (fig.getId() == figureId)
				return fig;
		}
		return null;
	}
	public ArrayList<Figure> getFiguresAll()
	{
		return mFiguresList;
	}
	public void clear() {
		if (mFiguresList != null)
			mFiguresList.clear();
		mNewFiguresCount = -1;
		for (int i = 0; i <= AppConfig.FIGURES_MAX_LEVELS; ++i)
			mFiguresListsLevels.get(i).clear();
		
		mFiguresListVisible.clear();
	}
	public ArrayList<Figure> getFiguresAtLevel(int level) {
		return mFiguresListsLevels.get(level);
	}
	/**
	 * A null list means the search covers all figures.
	 */
	public ArrayList<Figure> getFiguresByType(int whatType, ArrayList<Figure> figuresList)
	{
		ArrayList<Figure> figsSelected = new ArrayList<Figure>();
		ArrayList<Figure> figList = (figuresList == null) ? mFiguresList: figuresList;
		for (Figure fig : figList) {
			if (fig.getType() == whatType) {
				figsSelected.add(fig);
			}
		}
		return figsSelected;
	}
	/**
	 * Case-insensitive substring match, using the default locale for lower-casing; an empty search
	 * text matches every figure.
	 */
	public ArrayList<Figure> search(String searchText)
	{
		ArrayList<Figure> figsFound = new ArrayList<Figure>();
		for (int f = 0; f < mFiguresList.size() ; ++f)
		{
			Figure fig = mFiguresList.get(f);
			String figTxt = fig.getName().toLowerCase(Locale.getDefault());
			searchText = searchText.toLowerCase(Locale.getDefault());
			if (figTxt.contains(searchText))
				figsFound.add(fig);
		}
		return figsFound;
	}
	public ArrayList<Figure> getFiguresVisible()
	{
		return mFiguresListVisible;
	}

	/**
	 * Recounts the new figures every time it is called and also refreshes the cached count.
	 */
	public List<Figure> getFiguresNews()
	{
		List<Figure> figsList = new ArrayList<Figure>();
        mNewFiguresCount = 0;
		for (Figure fig : mFiguresList)
		{
			if (fig.getIsNew())
			{
				figsList.add(fig);
                ++mNewFiguresCount;
			}
		}
		return figsList;
	}

	public ArrayList<Figure> getFiguresFavourites()
	{
		ArrayList<Figure> favourites = new ArrayList<Figure>();
		for (Figure fig : mFiguresList) {
			if (fig.getFavourite()) {
				favourites.add(fig);
			}
		}
		return favourites;
	}

	public ArrayList<Figure> getHidden()
	{
		ArrayList<Figure> hidden = new ArrayList<Figure>();
		for (Figure fig : mFiguresList) {
			if (fig.getHidden()) {
				hidden.add(fig);
			}
		}
		return hidden;
	}
    /**
     * Counts only when the cache is unset, so the value stays as it was until clear() or
     * getFiguresNews runs again.
     */
    public int getNewsFiguresCount()
    {
        if (mNewFiguresCount < 0) {
			mNewFiguresCount = 0;
            for (Figure fig : mFiguresList) {
                if (fig.getIsNew()) {
                    ++mNewFiguresCount;
                }
            }
        }
        return mNewFiguresCount;
    }
}
