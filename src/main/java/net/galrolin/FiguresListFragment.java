/*
 * Shows figures from the shared data source in a list that the user narrows with two spinners
 * (level group and type), orders through a secondary toolbar menu, or replaces with a search
 * result. Each spinner or sort change is stored in mFiguresFilters. applyFilters then rebuilds the
 * list from those stored choices, hands it to the adapter and rewrites the activity title. Taps
 * and long presses go to the OnFigureSelectedListener, if one is set, and data-change notices only
 * redraw rows.
 */
package net.galrolin;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;

import net.galrolin.data.ConesDataSource;
import net.galrolin.data.Figure;
import net.galrolin.data.Figures;
import net.galrolin.data.IDataChangedListener;

public class FiguresListFragment extends Fragment implements //
        Spinner.OnItemSelectedListener, //
        SearchView.OnQueryTextListener, //
        Toolbar.OnMenuItemClickListener,//
        IDataChangedListener
{ 
	/**
	 * Receives the figure under a tap or a long press; with no listener set, both gestures are
	 * ignored.
	 */
	public interface OnFigureSelectedListener {
        void onShortPressFigure(Figure figure);
        void onLongPressFigure(Figure figure);
    }
    private ListView mListView;
    private OnFigureSelectedListener mListener;
    private Spinner mSpinnerLevels;
    private Spinner mSpinnerTypes;
    private MenuItem mSearchMenuItem;
    private SearchView mSearchView;

    private FigureItemAdapter mFigureItemAdapter;

    /**
     * Registers with the shared data source as soon as the fragment is built, before any view
     * exists, which is why onDataChanged checks mListView.
     */
    public FiguresListFragment() {
    	ConesDataSource data = ConesDataSource.Instance;
    	data.registerDataChangedListener(this);
    }
    
    public void setOnFigureSelectedListener(OnFigureSelectedListener listener) {
    	mListener = listener;
    }
    
	@Override
	public void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
		// A retained instance keeps its fields, including the filters and listener, when the
		// activity is recreated; only the views are rebuilt through onCreateView.
		setRetainInstance(true);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.figures_list_fragment, container, false);
			
	    ConesDataSource data = ConesDataSource.Instance;
	    mListView = view.findViewById(R.id.listViewFigures);
	    mSpinnerLevels = view.findViewById(R.id.spinnerFilters);
		mSpinnerTypes = view.findViewById(R.id.spinnerTypes);

        // Positions in this spinner become mFiguresFilters.mType; position 0 means no type filter,
        // as applyFilters filters by type only when mType is above 0.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, data.getFiguresTypes());
		mSpinnerTypes.setAdapter(adapter);

        // Positions in this spinner become mFiguresFilters.mLevel, read by the switch in
        // applyFilters: 0 visible, 1 to 5 a level, 6 favourites, 7 hidden.
        adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.filters_entries));
        mSpinnerLevels.setAdapter(adapter);
        mSpinnerLevels.setOnItemSelectedListener(this);

        mSpinnerTypes.setOnItemSelectedListener(this);

        // The list starts as the visible figures, matching the default filters (level 0, no type,
        // no sort).
        mFigures = data.getFiguresData();
        mFiguresList = mFigures.getFiguresVisible();
        mFigureItemAdapter = new FigureItemAdapter(mFiguresList);
        mListView.setAdapter(mFigureItemAdapter);

        mListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The adapter is read at click time, so an adapter swapped in by setList is the
                // one asked for the figure.
                if (mListener != null)
                	mListener.onShortPressFigure(mFigureItemAdapter.getItem(position));
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        	@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
                if (mListener != null)
                	mListener.onLongPressFigure(mFigureItemAdapter.getItem(position));
				// Returning true consumes the long press so it is not also handled as a click.
				return true;
			}
        });
        
        Toolbar toolbar = view.findViewById(R.id.toolbar_secondary);
        toolbar .inflateMenu(R.menu.figures_toolbar_menu);
        toolbar.setOnMenuItemClickListener(this);

        data.registerDataChangedListener(this);

		return view;
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ConesDataSource data = ConesDataSource.Instance;
        data.unRegisterDataChangedListener(this);
    }

    public void setList(ArrayList<Figure> list) {
    	// Before onCreateView there is no list view and the given list is dropped; otherwise a new
    	// adapter replaces the old one, and later filter changes update that new adapter.
    	if (mListView != null)
    		mListView.setAdapter(mFigureItemAdapter = new FigureItemAdapter(list));
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView,
			View view, int position, long id) {
        if (adapterView == mSpinnerLevels) {
        	mFiguresFilters.mLevel = position;
        } else if (adapterView == mSpinnerTypes) {
        	mFiguresFilters.mType = position;
        }
        applyFilters(); 
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
	
    @Override
	public boolean onMenuItemClick(MenuItem item) {
    	if (item.getItemId() == R.id.menuSortByName)
    		mFiguresFilters.mSortOrder = Figures.SortOrder.BY_NAME;
        else if (item.getItemId() == R.id.menuSortBySkill)
        	mFiguresFilters.mSortOrder = Figures.SortOrder.BY_SKILL;
        else if (item.getItemId() == R.id.menuSortByLevel)
        	mFiguresFilters.mSortOrder = Figures.SortOrder.BY_LEVEL;
        else if (item.getItemId() == R.id.menuSortReverse)
        	mFiguresFilters.mSortReverse = !mFiguresFilters.mSortReverse;
    	// Reached for any menu item, so an unknown item id re-applies the current filters
    	// unchanged.
    	applyFilters();
		return true;
	}

    ArrayList<Figure> mFiguresList;
    Figures mFigures;

	private void applyFilters() {
		// Example: level 3 calls getFiguresAtLevel(3); a level outside 0 to 7 matches no case and
		// keeps the current list before the type filter and sort run.
		switch (mFiguresFilters.mLevel) {
			case 0:	mFiguresList = mFigures.getFiguresVisible();
					break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5: mFiguresList = mFigures.getFiguresAtLevel(mFiguresFilters.mLevel); break;
			case 6: mFiguresList = mFigures.getFiguresFavourites(); break;
			case 7: mFiguresList = mFigures.getHidden(); break;
		}

		// The type filter narrows the list chosen above rather than the whole set, so level and
		// type combine.
		if (mFiguresFilters.mType > 0) { 
			mFiguresList = mFigures.getFiguresByType(mFiguresFilters.mType, mFiguresList);
		}

		// With NONE the list keeps the order the data source returned it in, and mSortReverse has
		// no effect.
		if (mFiguresFilters.mSortOrder != Figures.SortOrder.NONE) {
			Figures.sortList(mFiguresList, mFiguresFilters.mSortOrder, mFiguresFilters.mSortReverse);
		}

		mFigureItemAdapter.setList(mFiguresList);
		updateTitle();
	}

	private void updateTitle() {
		String format = getString(R.string.figures_list_title);
		// The format receives the shown count, then the total count; 12 shown out of 80 figures
		// gives the arguments 12 and 80.
		getActivity().setTitle(String.format(format, mFiguresList.size(), mFigures.getFiguresAll().size()));
	}

	@Override
	public boolean onQueryTextChange(String arg0) {
		// Returning false leaves typing to the SearchView's default handling; the list changes
		// only on submit.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String arg0) {
		// A search replaces the list without the stored level, type or sort. Those stay in
		// mFiguresFilters and take over again on the next spinner or sort change. setSearchWidgets
		// must have been called first, since both widgets are used here.
		mFiguresList = mFigures.search(arg0);
		mFigureItemAdapter.setList(mFiguresList);
		mSearchView.clearFocus();
		mSearchMenuItem.collapseActionView();
		updateTitle();
		return true;
	}

	public void setSearchWidgets(SearchView searchView, MenuItem searchItem) {
		mSearchMenuItem = searchItem;
		mSearchView = searchView;
    }

	/**
	 * Current filter choices as spinner positions plus sort settings; they survive recreation
	 * because the fragment is retained.
	 */
	private class FiguresFilters {
  		public int mLevel = 0;
  		public int mType = 0;
  		public Figures.SortOrder mSortOrder = Figures.SortOrder.NONE;
 		public boolean mSortReverse = false;
  		
	}
	private FiguresFilters mFiguresFilters = new FiguresFilters();
	
	@Override
	public void onDataChanged(Object sender) {
		// The sender is ignored and only rows are redrawn; which figures are in the list changes only
		// on the next applyFilters.
		if (mListView != null)
			mFigureItemAdapter.notifyDataSetChanged();
	}

}
