/*
 * Keeps one shared in-memory copy of the figure catalogue, the figure type names and the user's
 * figure lists, loaded from cones.db through ConesDatabaseHelper, and passes each edit on to that
 * helper. init must run before the other methods, since they all use the helper it creates. On
 * first open it imports the bundled JSON when the database has no version entry, then loads
 * everything into the caches. Getters hand out the cached objects themselves, and list edits
 * reload the affected lists from the database. None of the edit methods notify listeners;
 * notifyDatasetChanged does that when called.
 */
package net.galrolin.data;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import net.galrolin.App;

public class ConesDataSource {
	/**
	 * The single instance the rest of the app reaches; it holds no database until init is called.
	 */
	public static final ConesDataSource Instance = new ConesDataSource();
	
	private ConesDatabaseHelper mDatabaseHelper;
	/**
	 * Kept in registration order; the same listener added twice is called twice and needs two
	 * unregister calls to go away.
	 */
	private ArrayList<IDataChangedListener> mListeners = new ArrayList<IDataChangedListener>();
	
	private Figures mFigures = new Figures();
	private UserFiguresLists mUserFiguresLists = new UserFiguresLists();
	private ArrayList<String> mFiguresTypes = new ArrayList<String>();
	
	/**
	 * Set only after a full load in init and cleared by close, so calling close and then init
	 * opens the file again and reloads every cache.
	 */
	private boolean mInitialized = false;
	
	protected ConesDataSource() {		
	}
	
	public void init(Context context) {
		// The app's version code becomes the SQLite schema version, so a file stored with a lower
		// version goes through ConesDatabaseHelper.onUpgrade, and a new file goes through
		// onCreate.
		final int creator = App.getVersionCode();
		
		if(mInitialized) {
			return;
		}		
		
		mDatabaseHelper = new ConesDatabaseHelper(context, "cones.db", null, creator);
		
		// getConfigValue is what first opens the database, which is when onCreate or onUpgrade
		// runs; a missing version key means the catalogue has not been imported yet.
		String version = mDatabaseHelper.getConfigValue("version");
		if(version==null) {
			importDefaultData();
		}
		
		// Runs after the import as well, so the caches reflect whatever the file holds even when
		// an IOException stopped the import.
		fetchAll();
		mInitialized = true;
	}
	
	public boolean isInitialized() {
		return mInitialized;
	}
	
	public void registerDataChangedListener(IDataChangedListener object) {
		mListeners.add(object);
	}

	public void unRegisterDataChangedListener(IDataChangedListener object) {
		mListeners.remove(object);
	}
	
	/**
	 * Iterates the live listener list, so a listener must not register or unregister from inside
	 * onDataChanged, or the ArrayList iterator throws ConcurrentModificationException.
	 */
	public void notifyDatasetChanged() {
		for(IDataChangedListener listener : mListeners) {
			listener.onDataChanged(this);
		}
	}
		

    protected void importDefaultData() {
    	//try to load file from assets
    	try {
	    	// The whole bundled asset is read into memory; an IOException is only printed and
	    	// leaves the catalogue tables empty, while malformed JSON makes importJSONDatabase
	    	// throw out of init.
	    	InputStream stream = App.getAppContext().getAssets().open("20cones.json"); 
	        int size = stream.available();
	        byte[] buffer = new byte[size];
	        stream.read(buffer);
	        stream.close();
	        String fileString = new String(buffer);
	        
	        ConesDatabaseHelper.importJSONDatabase(mDatabaseHelper.getWritableDatabase(), fileString); 
    	} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Clears the flag so the next init builds a new helper and reloads the caches; restoreDatabase
     * relies on this to swap the database file.
     */
    public void close() {
    	mDatabaseHelper.close();
    	mInitialized = false;
    }
    
    public String getConfigValue(String key) {
    	return mDatabaseHelper.getConfigValue(key);
    }

    public int getCreator() {
    	// Falls back to 17 when metadata has no creator row; a non-numeric stored value throws
    	// NumberFormatException.
    	final String creator = getConfigValue("creator");
    	if(creator!=null) {
    		return Integer.parseInt(creator);
    	}
    	return 17;
    }
    
    private void fetchAll() {
    	// The caches are cleared first because fetchFigures writes into destTypes by index without
    	// clearing it.
    	mFigures.clear();
    	mFiguresTypes.clear();
    	mUserFiguresLists.clear();
    	
    	mDatabaseHelper.fetchFigures(mFigures, mFiguresTypes);
    	// fetchFigures uses no ORDER BY, so the name order comes only from this sort.
    	mFigures.Sort(Figures.SortOrder.BY_NAME, false);
    	
    	// Lists are loaded after the figures because filling each list looks its figure ids up in
    	// mFigures; entries whose id is not found are left out of the list.
    	mDatabaseHelper.fetchUserFiguresLists(mUserFiguresLists);
    	
    	//prefetch user lists data
    	int count = mUserFiguresLists.size();
    	for(int i=0; i<count; i++) {
    		UserFiguresList list = mUserFiguresLists.get(i);
    		fillUserFiguresList(list);
    	}
    }
    
    /**
     * Returns the cached object, not a copy, so changes made through it are seen by every other
     * holder, and fetchAll refills this same object.
     */
    public Figures getFiguresData() {
    	return mFigures;
    }
    
    public UserFiguresLists getUserFiguresLists() {
    	return mUserFiguresLists;
    }
    
    public ArrayList<String> getFiguresTypes() {
    	return mFiguresTypes;
    }
    
    /**
     * Saves the figure's skills and flags to user_data; the caches are not reloaded.
     */
    public void commitFigure(Figure figure) {
    	mDatabaseHelper.updateFigure(figure);
    }
    
    public void insertUserList(String listName) {
    	// insert returns -1 on failure. On success every list object is rebuilt and refilled, as
    	// fetchAll does.
    	if(mDatabaseHelper.insertUserList(listName)>=0) {
    		mDatabaseHelper.fetchUserFiguresLists(this.mUserFiguresLists);
    		for(UserFiguresList list : mUserFiguresLists) fillUserFiguresList(list);
    	}    	
    }
    
    public void renameUserList(long listId, String newListName) {
    	// Only lists present in the cache are renamed; an unknown id changes nothing, not even the
    	// database.
    	UserFiguresList list = mUserFiguresLists.findById(listId);    	
    	if(list!=null) {
    		mDatabaseHelper.renameUserList(listId, newListName);
    		list.setName(newListName);
    	}
    }
        
    public void deleteUserList(long listId) {
    	// The refill builds new UserFiguresList objects for the cache, so references kept from
    	// before the delete no longer belong to it.
    	mDatabaseHelper.deleteUserList(listId);
    	mDatabaseHelper.fetchUserFiguresLists(this.mUserFiguresLists);  
    	for(UserFiguresList list : mUserFiguresLists) fillUserFiguresList(list);
    }
    
    public void insertFigureInUserList(UserFiguresList list, Figure figure) {
    	mDatabaseHelper.insertFigureInUserList(list.getId(), figure);
    	// The new entry gets position 1000 and the refill orders by position, so in a list already
    	// numbered 1, 2, 3 by updateUserFiguresListOrder the new figure shows last.
    	fillUserFiguresList(list);
    }
    
    public void deleteFigureFromUserList(UserListFigureItem item) {
    	// Deletes only the stored row; the cached list keeps the item until the caller removes it
    	// or calls fillUserFiguresList.
    	mDatabaseHelper.deleteFigureFromUserList(item.getId());
    }
    
    public void fillUserFiguresList(UserFiguresList list) {
    	mDatabaseHelper.fetchUserFiguresList(list, mFigures);
    }    
    
    public void updateUserFiguresListOrder(UserFiguresList list) {
    	mDatabaseHelper.updateUserFiguresListOrder(list);    	
    }
    
    public void commitVideoLink(VideoLink videoLink) {
    	mDatabaseHelper.updateVideoLink(videoLink);
    }
        
    public boolean fillVideoLinkData(VideoLink videoLink) {
    	// Copies the stored rating and favourite flag into videoLink and returns true; returns
    	// false and leaves videoLink unchanged when the video has no row.
    	return mDatabaseHelper.fillVideoLinkMyRate(videoLink);    	
    }
    
    public void getFavouritesVideos(ArrayList<VideoLink> videoLinks) {
    	// Appends to the caller's list without clearing it, adding one new VideoLink per row whose
    	// favourite column is 1.
    	mDatabaseHelper.fetchFavouritesVideos(videoLinks);
    }
        
}
