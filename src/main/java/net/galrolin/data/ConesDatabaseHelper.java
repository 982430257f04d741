/*
 * Owns the SQLite file behind ConesDataSource: builds its schema from the bundled SQL script,
 * migrates older files, and loads the bundled JSON catalogue into the metadata, figures and
 * figures_types tables. The catalogue is kept apart from what the user changes. Per-figure skills
 * and flags live in user_data keyed by fig_id, lists in user_lists with their entries in
 * user_lists_data, and video ratings in videos, so re-importing the catalogue leaves user data in
 * place. Fetch methods fill collections passed in by the caller. Every method opens the database
 * itself through getWritableDatabase, which is also when onCreate or onUpgrade runs.
 */
package net.galrolin.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import net.galrolin.App;
import net.galrolin.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConesDatabaseHelper extends SQLiteOpenHelper {

	private static final String TABLE_METADATA = "metadata";
	private static final String TABLE_FIGURES_TYPES = "figures_types";
	private static final String TABLE_FIGURES = "figures";
	private static final String TABLE_USER_DATA = "user_data";
	private static final String TABLE_USER_LISTS = "user_lists";
	private static final String TABLE_USER_LISTS_DATA = "user_lists_data";
	private static final String TABLE_VIDEOS = "videos";
	
	private static final String FIELD_KEY = "key";
	private static final String FIELD_VALUE = "value";
	
	private static final String FIELD_ID = "id";
	private static final String FIELD_NAME = "name";
	private static final String FIELD_LEVEL = "level";
	private static final String FIELD_TYPE = "type";
	private static final String FIELD_PERIOD = "period";
	private static final String FIELD_SYMMETRY = "symmetric";
	private static final String FIELD_NEW = "new";
	
	private static final String FIELD_FIGID = "fig_id";
	private static final String FIELD_LEFTSKILL = "left_skill";
	private static final String FIELD_RIGHTSKILL = "right_skill";
	private static final String FIELD_FAVOURITE = "favourite";
	private static final String FIELD_HIDDEN = "hidden";
	private static final String FIELD_ISNEW = "isnew";
	/**
	 * Names the same fig_id column as FIELD_FIGID; this constant is used for user_lists_data, the
	 * other for user_data.
	 */
	private static final String FIELD_FIG_ID = "fig_id";

	private static final String FIELD_USER_LIST_ID = "user_list_id";
	/**
	 * Column pos, used both in user_lists_data for the order within a list and in videos.
	 */
	private static final String FIELD_POSITION = "pos";	
	private static final String FIELD_MYRATE = "my_rate";	
	
	public ConesDatabaseHelper(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version) {
		// version is the schema version that SQLiteOpenHelper compares with the file's stored one
		// to choose between onCreate and onUpgrade.
		super(context, name, factory, version);	
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {    	
	    	InputStream stream = App.getAppContext().getAssets().open("20cones.sql"); 
	       	int size = stream.available();
	        byte[] buffer = new byte[size];
	        stream.read(buffer);
	        stream.close();
	        String sql = new String(buffer);
	       
        	// The script is split at every semicolon, so no statement may hold one inside a string
        	// or trigger body. Fragments of 10 characters or fewer are skipped: "CREATE TABLE
        	// a(x);\n" splits into "CREATE TABLE a(x)" and "\n", and only the first runs.
        	String[] queries = sql.split(";");
        	for (int i = 0; i < queries.length; i++) {
        		if (queries[i].length()>10) 
        		{
        			db.execSQL(queries[i]);
        		}
    		}
    	} catch (Exception e) {
    		// A failure is printed, not rethrown, so the open goes ahead with whatever statements
    		// ran before it.
    		e.printStackTrace();
        }
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The blocks are cumulative: a file at version 15 passes through both, and one at 25 only
		// through the second.
		if(oldVersion <= 19) {
			//add new field in figures table and isnew field in user_data table
			db.execSQL("ALTER TABLE " + TABLE_FIGURES + " ADD COLUMN "+ FIELD_NEW +" INT DEFAULT '0'");
			db.execSQL("ALTER TABLE " + TABLE_USER_DATA + " ADD COLUMN "+ FIELD_ISNEW +" BOOLEAN DEFAULT '0'");
			
			//reimport database
			db.execSQL("delete from " + TABLE_FIGURES);
			// Only the catalogue tables are emptied; user_data, the user lists and their entries
			// remain and keep referring to figures by fig_id.
			db.execSQL("delete from " + TABLE_FIGURES_TYPES);
			db.execSQL("delete from " + TABLE_METADATA);
			
			try {				
				// Re-importing also restores the version row in metadata, so ConesDataSource.init
				// does not import a second time after this upgrade.
				InputStream stream = App.getAppContext().getAssets().open("20cones.json");
				
				int size = stream.available();
		        byte[] buffer = new byte[size];
		        stream.read(buffer);
		        stream.close();
		        String fileString = new String(buffer);
		        
		        ConesDatabaseHelper.importJSONDatabase(db, fileString);
			} catch (IOException e) {
				e.printStackTrace();
			}
					
		}
		
		// All three statements share one try, so if creating videos fails, the index and the drop
		// of user_video_rate are skipped and the error is only logged.
		if (oldVersion < 28) {
			try {
				String query = "CREATE TABLE "
						+ TABLE_VIDEOS
						+ " ( "
						+ FIELD_ID  + " INTEGER PRIMARY KEY , "						
						+ FIELD_MYRATE + " integer default '0', " 
						+ FIELD_FAVOURITE + " BOOLEAN DEFAULT '0', "
						+ FIELD_POSITION + " INTEGER "						
						+ " );";
				db.execSQL(query);
				Log.i("Database", "Added new table 'videos'");
				String query2 = "CREATE INDEX video_pos ON " + TABLE_VIDEOS + "(" + FIELD_POSITION + ");";
				db.execSQL(query2);
				Log.i("Database", "Added new index");
				String query3 = "DROP TABLE user_video_rate;";
				db.execSQL(query3);
				Log.i("Database", "Deleted old table 'user_video_rate'");
	        } catch(Exception e) {
	            Log.d("Database:", "Failed upgrade database:" + e.getMessage());
	        }
		}
		
    }
	
	
	/**
	 * Expects the top-level keys version, date, locale, changelog, figures and figures-types. A
	 * missing key raises JSONException, rethrown as RuntimeException after some rows may already
	 * have been inserted.
	 */
	public static void importJSONDatabase(SQLiteDatabase db,String json)
	{
		// One ContentValues serves every row; clearing it between row kinds keeps columns of one
		// table out of the next insert.
		ContentValues values = new ContentValues();
		try {
			JSONObject jobj = new JSONObject(json);
			values.put(FIELD_KEY, "creator");
			values.put(FIELD_VALUE, App.getVersionCode());
			db.insert(TABLE_METADATA, null, values);
			
			values.clear();
			values.put(FIELD_KEY, "version");
			values.put(FIELD_VALUE, jobj.getString("version"));
			db.insert(TABLE_METADATA, null, values);			
			
			values.clear();
			values.put(FIELD_KEY, "date");
			values.put(FIELD_VALUE, jobj.getString("date"));
			db.insert(TABLE_METADATA, null, values);
			
			values.clear();
			values.put(FIELD_KEY, "locale");
			values.put(FIELD_VALUE, jobj.getString("locale"));			
			db.insert(TABLE_METADATA, null, values);
			
			values.clear();
			values.put(FIELD_KEY, "changelog");
			values.put(FIELD_VALUE, jobj.getString("changelog"));			
			db.insert(TABLE_METADATA, null, values);
			
			values.clear();
			
			JSONArray figuresArray = jobj.getJSONArray("figures");
			// Each figure sets the same seven keys and overwrites the previous figure's values, so
			// no clear is needed inside the loop.
			for(int i=0;i<figuresArray.length();i++) {
				JSONObject fig = figuresArray.getJSONObject(i);
				values.put(FIELD_ID, fig.getString("id"));
				values.put(FIELD_LEVEL, fig.getString("level"));
				values.put(FIELD_TYPE, fig.getString("type"));
				values.put(FIELD_PERIOD, fig.getString("period"));
				values.put(FIELD_SYMMETRY, fig.getString("symmetric"));
				values.put(FIELD_NAME, fig.getString("name"));
				values.put(FIELD_NEW, fig.getString("new"));
				db.insert(TABLE_FIGURES, null, values);
			}
							
			JSONArray typesArray = jobj.getJSONArray("figures-types");
			// Cleared so the seven figure columns are not sent along with the type rows.
			values.clear();
			for(int i=0;i<typesArray.length();i++) {
				JSONObject type = typesArray.getJSONObject(i);				
				values.put(FIELD_ID, type.getString("id"));
				values.put(FIELD_NAME, type.getString("name"));
				db.insert(TABLE_FIGURES_TYPES, null, values);				
			}
			
			ContentValues updateValues = new ContentValues();
			updateValues.put(FIELD_VALUE, App.getVersionCode());
			// Rewrites the creator row with the app version code, the same value inserted at the
			// start.
			db.update(TABLE_METADATA, updateValues, FIELD_KEY + "=?", new String[] {"creator"});
			
		} catch (JSONException e) {
			throw new RuntimeException("Database format not valid");			
		}		
	}
	
	/**
	 * Returns the value of the first row with that key, or null when there is none.
	 */
	public String getConfigValue(String key) {
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query(TABLE_METADATA, new String[] {FIELD_VALUE}, FIELD_KEY + " = ?", new String[] {key}, null, null, null);

		String value = null;
		if(cursor.moveToFirst()) {  	
	    	value = cursor.getString(0);
	    }
		cursor.close();
		return value;
	}
	
	public void fetchFigures(Figures destFigures, ArrayList<String> destTypes) { 
		SQLiteDatabase db = getWritableDatabase();        
	    
	    // destFigures is cleared here but destTypes is not; each type name is written at the index
	    // equal to its id.
	    destFigures.clear();
	    
	    Cursor cursor = db.query(TABLE_FIGURES_TYPES, new String[] { FIELD_ID, FIELD_NAME}, null, null, null, null, null);	    
	    if(cursor.moveToFirst()) {  
	    	do {
	    		int id = Integer.parseInt(cursor.getString(0));
	    		String value = cursor.getString(1);
		    	
				// Pads the list with the figures_all string until index id exists. Example: type
				// ids 1 and 3 give [label, name1, label, name3], so index 0 and any gap keep that
				// label.
				while(destTypes.size()<=id) {
					destTypes.add(App.getAppContext().getString(R.string.figures_all));
				}
				
				destTypes.set(id, value);
	    	}while(cursor.moveToNext());
	    	
	    }
	    cursor.close();
	    
	    cursor = db.query(TABLE_FIGURES, new String[] { FIELD_ID, FIELD_NAME, FIELD_LEVEL, FIELD_TYPE, FIELD_PERIOD, FIELD_SYMMETRY, FIELD_NEW}, null, null, null, null, null);	    
	    if (cursor.moveToFirst()) {
	        do {
	        	// Columns are read as strings and parsed, so a null or non-numeric value throws
	        	// NumberFormatException and stops the load.
	        	int id = Integer.parseInt(cursor.getString(0));
	        	String name = cursor.getString(1);
	        	int level = Integer.parseInt(cursor.getString(2));
	        	int type = Integer.parseInt(cursor.getString(3));
	        	int period = Integer.parseInt(cursor.getString(4));
	        	int symmetric = Integer.parseInt(cursor.getString(5));
	        	int isNew = Integer.parseInt(cursor.getString(6));
	        	      	        	
        		destFigures.add(new Figure(id, name, level, type, period, symmetric, isNew));
	        } while (cursor.moveToNext());
	    }
	    cursor.close();
	    
	    // The user's saved values are laid over the catalogue figures; a user_data row whose
	    // fig_id has no figure is ignored.
	    cursor = db.query(TABLE_USER_DATA, new String[] {FIELD_FIGID, FIELD_RIGHTSKILL, FIELD_LEFTSKILL, FIELD_FAVOURITE, FIELD_HIDDEN, FIELD_ISNEW}, null, null, null, null, null);	    
	    if (cursor.moveToFirst()) {
	        do {
	        	int id = cursor.getInt(0);
	        	Figure figure = destFigures.locateById(id);
	        	if(figure!=null) {
	        		// Indexes follow the select order above: column 1 is right_skill and column 2
	        		// is left_skill.
	        		figure.setLeftSkill(cursor.getInt(2));
	        		figure.setRightSkill(cursor.getInt(1));
	        		// A flag is true only when stored as exactly 1; any other value reads as
	        		// false.
	        		figure.setFavourite(cursor.getShort(3)==1);
	        		figure.setHidden(cursor.getShort(4)==1);
	        		figure.setIsNew(cursor.getShort(5)==1);
	        		figure.setUnchanged();
	        	}
	        } while (cursor.moveToNext());
	    }
	    cursor.close();
	    
	    destFigures.updateFilters();
	}
	
	public void fetchUserFiguresLists(UserFiguresLists destUserLists) {
		SQLiteDatabase db = getWritableDatabase(); 		

	    // Replaces the contents with new UserFiguresList objects holding id and name only; their
	    // entries are loaded later by fetchUserFiguresList.
	    destUserLists.clear();

	    String [] selectedFields = new String[] { FIELD_ID, FIELD_NAME }; 
	    
		Cursor cursor = db.query(TABLE_USER_LISTS, selectedFields, null, null, null, null, null);	    
		
		if (cursor.moveToFirst()) {
	        do {
	        	UserFiguresList obj = new UserFiguresList(cursor.getInt(0), cursor.getString(1));
	        	destUserLists.add(obj);
	        } while (cursor.moveToNext());
	    }
		cursor.close();
	}
    
	public void updateFigure(Figure figure) {
		ContentValues values = new ContentValues();
		SQLiteDatabase db = getWritableDatabase();
		
		values.put(FIELD_RIGHTSKILL, figure.getRightSkill());
		values.put(FIELD_LEFTSKILL, figure.getLeftSkill());
		values.put(FIELD_FAVOURITE, figure.getFavourite());
		values.put(FIELD_HIDDEN, figure.getHidden());
		values.put(FIELD_ISNEW, figure.getIsNew());
		
		// Update first, insert when no row matched: the first save of figure 42 finds no user_data
		// row and inserts one with fig_id 42, and later saves update that row.
		int count = db.update(TABLE_USER_DATA, values, FIELD_FIGID + "= ?", new String[] { String.valueOf(figure.getId()) });
		
		if(count == 0) {
			values.put(FIELD_FIGID, figure.getId());
			db.insert(TABLE_USER_DATA, null, values);
		}		
	}
	
	public long insertUserList(String newListName) {
		ContentValues values = new ContentValues();
		values.put(ConesDatabaseHelper.FIELD_NAME, newListName);
		SQLiteDatabase db = getWritableDatabase();
		return db.insert(ConesDatabaseHelper.TABLE_USER_LISTS, null, values);
	}
	
	public void renameUserList(long listId, String newListName) {
		ContentValues values = new ContentValues();
		values.put(FIELD_NAME, newListName); 		
		String where = ConesDatabaseHelper.FIELD_ID + "=" + listId;		
		SQLiteDatabase db = getWritableDatabase(); 
		db.update(ConesDatabaseHelper.TABLE_USER_LISTS, values, where, null);
	}
		
	public void deleteUserList(long listId) {
		SQLiteDatabase db = getWritableDatabase(); 		
		String where = ConesDatabaseHelper.FIELD_ID + "=" + Long.toString(listId);		
		// The list row is removed and then its entries in user_lists_data, so no entry keeps
		// pointing at the deleted list id.
		db.delete(ConesDatabaseHelper.TABLE_USER_LISTS, where, null);
		
		where = ConesDatabaseHelper.FIELD_USER_LIST_ID + "=" + Long.toString(listId);		
		db.delete(ConesDatabaseHelper.TABLE_USER_LISTS_DATA, where, null);
	}
	
	public long insertFigureInUserList(long listId, Figure figure) {
		ContentValues values = new ContentValues();
		
		values.put(FIELD_USER_LIST_ID, listId);
		values.put(FIELD_FIG_ID, figure.getId());
		// Position 1000 puts the new entry after a list numbered 1..n by
		// updateUserFiguresListOrder. Nothing checks for duplicates, so adding a figure twice
		// gives two rows, each with its own id.
		values.put(FIELD_POSITION, 1000);
		
		SQLiteDatabase db = getWritableDatabase();
		return db.insert(ConesDatabaseHelper.TABLE_USER_LISTS_DATA, null, values);		
	}
	
	/**
	 * uniqueId is the user_lists_data row id, not a figure id, so only that one entry is removed
	 * even when the figure appears twice.
	 */
	public void deleteFigureFromUserList(int uniqueId) {
		String where = ConesDatabaseHelper.FIELD_ID + "=" + uniqueId;
		SQLiteDatabase db = getWritableDatabase();
		db.delete(ConesDatabaseHelper.TABLE_USER_LISTS_DATA, where, null);
	}
	
	public void fetchUserFiguresList(UserFiguresList list, Figures figures) {
		SQLiteDatabase db = getWritableDatabase();
		
		String selectId = ConesDatabaseHelper.FIELD_USER_LIST_ID + "=" + Long.toString(list.getId());
		String[] items = { FIELD_ID, FIELD_FIG_ID, FIELD_POSITION };
		String orderBy = ConesDatabaseHelper.FIELD_POSITION;
		
		list.clear();
		
		// Ordered by position; entries sharing a position, such as several new ones at 1000, come
		// back in no defined order.
		Cursor cursor = db.query(TABLE_USER_LISTS_DATA, items, selectId, null, null, null, orderBy);
		if (cursor.moveToFirst()) {
			do {
	        	int id = Integer.parseInt(cursor.getString(0));
	        	int figId = Integer.parseInt(cursor.getString(1));
	        	int pos = Integer.parseInt(cursor.getString(2));
	        	// Entries whose figure is not in the given Figures are left out of the list but
	        	// stay in the table.
	        	Figure figure = figures.locateById(figId);
	        	if(figure!=null) {
	        		list.add(new UserListFigureItem(id,  pos, figure));
	        	}	        	
	        } while (cursor.moveToNext());
		}
		cursor.close();
	}
	
	public void updateUserFiguresListOrder(UserFiguresList list) {		
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		
		// Positions are rewritten 1..n in the list's current in-memory order; items held as [c, a,
		// b] get c=1, a=2, b=3.
		int pos=1;
		for(UserListFigureItem item: list) {
			values.clear();
			values.put(FIELD_POSITION, pos);
			db.update(ConesDatabaseHelper.TABLE_USER_LISTS_DATA, values, ConesDatabaseHelper.FIELD_ID + "=?", new String[] {String.valueOf(item.getId())});
			pos++;
		}		
	}
	
	public void updateVideoLink(VideoLink videoLink) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		// Probes with a throwaway VideoLink so the stored values do not overwrite the caller's
		// rating and favourite; the result only chooses between update and insert.
		if(fillVideoLinkMyRate(new VideoLink(videoLink.getId(), 0)))
		{	
			values.put(FIELD_MYRATE, videoLink.mMyRate);
			values.put(FIELD_FAVOURITE,videoLink.isFavourite()?1:0);
			db.update(ConesDatabaseHelper.TABLE_VIDEOS, values, ConesDatabaseHelper.FIELD_ID + "=?", new String[] {String.valueOf(videoLink.getId())});
		}
		else
		{
			values.put(FIELD_MYRATE, videoLink.mMyRate);
			values.put(FIELD_ID, videoLink.getId());
			values.put(FIELD_FAVOURITE,videoLink.isFavourite()?1:0);
			// New rows leave pos unset.
			db.insert(ConesDatabaseHelper.TABLE_VIDEOS, null, values);
		}
	}
	
	public boolean fillVideoLinkMyRate(VideoLink videoLink) {
		SQLiteDatabase db = getWritableDatabase(); 
		boolean result = false;
		// Reads my_rate and favourite for the link's id; favourite counts as set only when it is
		// 1.
		Cursor cursor = db.query(TABLE_VIDEOS, new String[] { FIELD_MYRATE,FIELD_FAVOURITE }, FIELD_ID + " = " + Integer.toString(videoLink.getId()), null, null, null, null);
		if(cursor.moveToFirst()) {
			videoLink.mMyRate = cursor.getInt(0);			
			videoLink.mFavourite = cursor.getInt(1)==1;			
			result = true;
		}
		cursor.close();
		return result;
	}
	
	 public void fetchFavouritesVideos(ArrayList<VideoLink> videoLinks)
	 {
		 SQLiteDatabase db = getWritableDatabase();
		 // Only the id, rating and favourite are read; pos is not loaded.
		 Cursor cursor = db.query(TABLE_VIDEOS, new String[] { FIELD_ID,FIELD_MYRATE,FIELD_FAVOURITE }, FIELD_FAVOURITE + " = 1", null, null, null, null);
		 if(cursor.moveToFirst()) {
				do {
					VideoLink videoLink = new VideoLink(cursor.getInt(0), 0);
					videoLink.mMyRate = cursor.getInt(1);
					videoLink.mFavourite = cursor.getInt(2)==1;
					videoLinks.add(videoLink);
				}while(cursor.moveToNext());
		  }
		 cursor.close();
	 }
	
}
