/*
 * Fetches a JSON list of downloadable database versions and then replaces the app's SQLite
 * database, cones.db, with a chosen version while keeping the user's figure state and lists.
 * fetchDatabases downloads the list, and parseJSONDatabases turns it into RemoteDBVersion entries
 * sorted by version. upgradeToDatabase downloads one version on a worker thread and passes it to
 * importJSON, which builds new_cones.db, migrates the user data, backs up cones.db and swaps the
 * files. The static sRunning flag is true while either operation is in progress, and mUIHandler
 * carries logs and the upgrade result back to the thread that created the updater. getDBVersions
 * and getLastVersion only have data after a fetch succeeds.
 */
package net.galrolin.data;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

import net.galrolin.App;
import net.galrolin.AppConfig;
import net.galrolin.net.JSONHTTPGetter;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseUpdater {
	
	static DatabaseUpdater sInstance;
	/**
	 * Static, so it is shared by every instance; it is set just before work starts and cleared
	 * when that work ends, and it gates getLastVersion and upgradeToDatabase.
	 */
	private static boolean sRunning;
	/**
	 * One downloadable version: mVersion comes from the JSON key, mDate from "date" and mLangs
	 * from the "langs" array.
	 */
	public class RemoteDBVersion
	{
		public int mVersion;
		public String[] mLangs;
		public String mDate;
	}
	/**
	 * Null until the first parse; after a successful parse it is sorted by ascending mVersion.
	 */
	private RemoteDBVersion mRemoteVersions[];
	@Deprecated
	private StringBuffer mLogBuffer = new StringBuffer();
	private Handler mUIHandler;
	
	public interface Listener
	{
		public void onFetchFinished(boolean result);
		
		public void logText(String txt);
	}
	
	/**
	 * Registers itself as the singleton, so getDatabaseUpdater returns whichever instance was
	 * built most recently.
	 */
	protected DatabaseUpdater()
	{
		sInstance = this;
		// A Handler built with no arguments binds to the Looper of the constructing thread, so the
		// first getDatabaseUpdater call must come from a thread that has one, normally the UI
		// thread.
		mUIHandler = new Handler();
	}
	public static DatabaseUpdater getDatabaseUpdater()
	{
		if (sInstance == null)
		{
			sInstance = new DatabaseUpdater();
		}
		return sInstance;
	}
	public final RemoteDBVersion[] getDBVersions()
	{
		return mRemoteVersions;
	}
	/**
	 * Because the array is sorted in ascending order, the last slot is the newest version; it
	 * returns null during a fetch or upgrade, and also before any list has been parsed or when the
	 * list is empty.
	 */
	public RemoteDBVersion getLastVersion()
	{
		if (sRunning)
			return null;
		if (mRemoteVersions != null && mRemoteVersions.length > 0)
		{
			return mRemoteVersions[mRemoteVersions.length-1];
		}
		return null;
	}
	/**
	 * Starts the download and returns at once; the listener hears the outcome later, either
	 * through onFetchFinished(false) or through parseJSONDatabases. A bad URL is reported
	 * synchronously, before sRunning is set.
	 */
	public void fetchDatabases(final Listener listener)
	{
		//Fetch databases
		String url = AppConfig.getURLQueryDatabasesUpdates();
		URL myURL;
		try
		{
			myURL = new URL(url);
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
			listener.logText("** Error: URL invalid");
			listener.onFetchFinished(false);
			return;
		}
		JSONHTTPGetter getter = new JSONHTTPGetter(myURL, new JSONHTTPGetter.Listener()
		{
			@Override
			public void onJsonDownloaded(JSONHTTPGetter jsonHTTPGetter) {
				// The flag is cleared before the response is checked, so a network failure also
				// clears it.
				sRunning = false;
				if (jsonHTTPGetter.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					listener.logText("** Error: Network error");
					listener.onFetchFinished(false);
					return;
				}
				String jsonStr = jsonHTTPGetter.getResponse();
				listener.logText(String.format("Downloaded databases list (%d bytes)\n", jsonStr.length()));
				parseJSONDatabases(jsonStr, listener);
			}
		});
		// The flag is set before start(), so isRunning() is already true when this method returns.
		sRunning = true;
		getter.start();
	}
	/**
	 * Expects an object keyed by version number, where each value is an object holding "date" and
	 * a "langs" array. For example, {"12":{"date":"d","langs":["en","es"]}} yields one entry,
	 * version 12, and logs one line per language. A malformed document, a missing key or a
	 * non-numeric key reports failure.
	 */
	protected void parseJSONDatabases(String jsonStr, Listener listener)
	{
		try
		{
			JSONObject jsonsUpdatesObject = new JSONObject(jsonStr);
			
			// The array is sized to all keys; non-object values are skipped, so count can end up
			// smaller than the length.
			mRemoteVersions = new RemoteDBVersion[jsonsUpdatesObject.length()];
			int count = 0;
			Iterator<String> keys = jsonsUpdatesObject.keys();
			while (keys.hasNext())
			{
				String version = keys.next();
				if (jsonsUpdatesObject.get(version) instanceof JSONObject)
				{
					mRemoteVersions[count] = new RemoteDBVersion();
					JSONObject jsonUpdateObject = (JSONObject) jsonsUpdatesObject.get(version);
					String updateDate = jsonUpdateObject.getString("date");
					int updateVer = Integer.parseInt(version);
					mRemoteVersions[count].mVersion = updateVer;
					mRemoteVersions[count].mDate = updateDate;
					JSONArray jsonLangs = jsonUpdateObject.getJSONArray("langs");
					mRemoteVersions[count].mLangs = new String[jsonLangs.length()];
					for (int l = 0; l < jsonLangs.length(); ++l)
					{
						mRemoteVersions[count].mLangs[l] = jsonLangs.getString(l);
						listener.logText(String.format(" - Version %s (%s) (%s)\n", version, mRemoteVersions[count].mLangs[l], updateDate));
					}
					++count;
				}
			}
			// Drop the slots of entries that were not version objects
			mRemoteVersions = Arrays.copyOf(mRemoteVersions, count);
			// Ascending order by version number puts the newest version last, which getLastVersion
			// relies on.
			Arrays.sort(mRemoteVersions, new Comparator<RemoteDBVersion>() {
				@Override
				public int compare(RemoteDBVersion remoteDBVersion, RemoteDBVersion remoteDBVersion2) {
					return (remoteDBVersion.mVersion - remoteDBVersion2.mVersion);
				}
			});
			listener.logText(String.format("%d versions available", mRemoteVersions.length));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			listener.logText("Error getting updates, try later.");
			listener.onFetchFinished(false);
			return;
		}
		listener.onFetchFinished(true);
	}
	/**
	 * If a fetch or upgrade is already running, it returns without calling the listener at all.
	 */
	public void upgradeToDatabase(final RemoteDBVersion db_version, final String db_lang, final Listener listener)
	{
		if (isRunning())
			return;
		Thread thread = new Thread()
		{
			public void run()
			{
				super.run();
				// The language comes from the device locale unless db_lang is given, and it falls
				// back to "en" when mLangs lacks it; e.g. a null db_lang, locale "fr" and mLangs
				// ["en","es"] select "en".
				String lang = Locale.getDefault().getLanguage(); 
				if (db_lang != null)
				{
					lang = db_lang;
				}
				boolean b_lang_ok = false;
				// Use the requested language if it is available, otherwise English
				for (int index = 0; index < db_version.mLangs.length; ++index)
				{
					if (lang.equals(db_version.mLangs[index]) )
						b_lang_ok = true;
				}
				if (!b_lang_ok)
					lang = "en";
				
				// Fills the $vc$, $version$ and $lang$ placeholders of the configured template
				// with the app version code, the database version and the chosen language.
				String url = AppConfig.getURLQueryDatabase().replace("$vc$", Integer.toString(App.getVersionCode())).replace("$version$", Integer.toString(db_version.mVersion)).replace("$lang$", lang);
				URL myURL;
				JSONHTTPGetter getter = null;
				boolean successFetch = true;
				try
				{
					myURL = new URL(url);
				}
				catch (MalformedURLException e)
				{
					sendLog(listener, "** Error: URL error, try later");
					myURL = null;
					successFetch = false;
				}
				if (successFetch == true)
				{
					sendLog(listener, String.format("\nGetting last database:\n - Version %d_%s - %s\n", db_version.mVersion, lang, db_version.mDate));
					getter = new JSONHTTPGetter(myURL);
					// run() is called directly on this worker thread, and the response code is
					// read as soon as it returns.
					getter.run();
				}
				if (successFetch == true && getter.getResponseCode() != HttpURLConnection.HTTP_OK) {
					sendLog(listener, "** Error: Network failed try later");
					successFetch = false;
				}
				if (successFetch == true)
				{
					String jsonStr = getter.getResponse();
					sendLog(listener, String.format("Downloaded database (%d bytes)\n", jsonStr.length()));
					sendLog(listener, "Updating database ...");
					successFetch = importJSON(jsonStr, listener);
				}
				// The result is copied into a final local so that the posted Runnable can capture
				// it.
				final boolean fetchSucceeded = successFetch;
				// Cleared before the result is posted, so the listener can query or upgrade again.
				sRunning = false;
				// The result goes through the handler, so onFetchFinished runs on the handler's
				// thread after every log posted earlier.
				mUIHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onFetchFinished(fetchSucceeded);
					}
				});
			}
		};
		sRunning = true;
		thread.start();
	}
	/**
	 * Builds a fresh database in new_cones.db from the JSON, copies the user's figure state and
	 * lists into it, backs up cones.db to cones.db.backup, then overwrites cones.db with the new
	 * file. It blocks the calling thread and returns false on any exception, logging which kind;
	 * when that leaves cones.db closed, it copies cones.db.backup back over it and opens it again.
	 */
	public boolean importJSON(String jsonStr, Listener listener)
	{
		ConesDatabaseHelper newDatabaseHelper = null;
		try
		{
			App app = App.getInstance();
			ConesDataSource homeDataSource = ConesDataSource.Instance;
			
			// 1. Import the database in a separated database file
			sendLog(listener,"\n 1. Importing data...\n");
			ConesDatabaseUtils.backupDatabase(null);
			
			// Removes any new_cones.db left by an earlier attempt, so the helper below starts from
			// a fresh file.
			app.deleteDatabase("new_cones.db");
			newDatabaseHelper = new ConesDatabaseHelper(app, "new_cones.db", null, App.getVersionCode());
			SQLiteDatabase newDB = newDatabaseHelper.getWritableDatabase();
			ConesDatabaseHelper.importJSONDatabase(newDB, jsonStr);
			
			// 2. Move data from the old tables to new ones
			sendLog(listener," 2. Migrating database...\n");
			//Add new figures and migrate the rest
			ArrayList<Figure> figuresListOld = homeDataSource.getFiguresData().getFiguresAll();
			// A figure that fails to update is logged as lost and skipped; the migration carries
			// on.
			for (Figure fig : figuresListOld)
			{
				try
				{
					newDatabaseHelper.updateFigure(fig);
				}
				catch (Exception e)
				{
					sendLog(listener, String.format("Figure '%s' lost\n", fig.getName()));
				}
			}
			//New flags (N) over migrated figures
			int newVersion = Integer.parseInt(newDatabaseHelper.getConfigValue("version"));
			Figures figuresListNew = new Figures();
			newDatabaseHelper.fetchFigures(figuresListNew, new ArrayList<String>()); //No restriction here
			for (Figure figureN : figuresListNew.getFiguresAll())
			{
				// For example, if the new database's version is 15, every figure whose getNew() is
				// 15 is flagged and saved as new.
				if (newVersion == figureN.getNew())
				{
					figureN.setIsNew(true);
					newDatabaseHelper.updateFigure(figureN);	//storing the "Is New" flag
				}
			}
			sendLog(listener,String.format(" 3. Processed %d figures.\n", figuresListOld.size()));
			UserFiguresLists customListOld = homeDataSource.getUserFiguresLists();
			for (int listIndex = 0; listIndex < customListOld.size(); ++listIndex)
			{
				UserFiguresList listOld = customListOld.get(listIndex);
				// Called before the copy loop reads the list's size and items.
				homeDataSource.fillUserFiguresList(listOld);
				//Add listOld to the new database
				long id = newDatabaseHelper.insertUserList(listOld.getName()); 
				for (int figListIdx = 0; figListIdx < listOld.size(); ++figListIdx)
				{
					newDatabaseHelper.insertFigureInUserList(id, listOld.get(figListIdx).getFigure());
				}
			}
			sendLog(listener," 4. Database migrated.\n");
			// The new database is closed before its file is copied over cones.db.
			newDatabaseHelper.close();
			
			// Swap the old database file with the new one
			String fileFrom = app.getDatabasePath("cones.db").getPath();
			String fileFromBackup = fileFrom + ".backup";
			String fileTo = app.getDatabasePath("new_cones.db").getPath();
	
			File fromFile = new File(fileFrom);
			File fromFileBackup = new File(fileFromBackup);
			// The live file is copied to cones.db.backup while the data source is still open; if
			// this copy fails, cones.db is left as it was.
			FileChannel src = new FileInputStream(fromFile).getChannel();
	        FileChannel dstBack = new FileOutputStream(fromFileBackup).getChannel();
	        dstBack.transferFrom(src, 0, src.size());
	        src.close();
	        dstBack.close();
	        
			sendLog(listener," 5. Old database backup saved.\n");
	        // close the original database
			homeDataSource.close();
			
			FileChannel src2 = new FileInputStream(fileTo).getChannel();
	        FileChannel dst2 = new FileOutputStream(fileFrom).getChannel();
	        dst2.transferFrom(src2, 0, src2.size());
	        src2.close();
	        dst2.close();
	        
	        //Remount the "old" database to point into the new files
	        homeDataSource.init(app);
	        homeDataSource.notifyDatasetChanged();
	        
			sendLog(listener," 6. Database replaced\n");
			return true;
		}
		catch (FileNotFoundException e)
		{
			sendLog(listener,"** Error: File copy error!\n");
			e.printStackTrace();
		} catch (IOException e) {
			sendLog(listener,"** Error: File i/o error!\n");
			e.printStackTrace();
		} catch (Exception e) {
			sendLog(listener,"** Error: Database error!\n");
			e.printStackTrace();
		}
		// A failure leaves the new database open, and one during the swap leaves cones.db partly
		// written and closed.
		if (newDatabaseHelper != null)
			newDatabaseHelper.close();
		// The restore runs only when the data source is not initialized; a failure before
		// homeDataSource.close() skips it and leaves cones.db in use.
		if (!ConesDataSource.Instance.isInitialized())
		{
			try
			{
				FileChannel back = new FileInputStream(App.getInstance().getDatabasePath("cones.db.backup")).getChannel();
				FileChannel dst = new FileOutputStream(App.getInstance().getDatabasePath("cones.db")).getChannel();
				dst.transferFrom(back, 0, back.size());
				back.close();
				dst.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// Reinitializes even when the restore copy above failed.
			ConesDataSource.Instance.init(App.getInstance());
			ConesDataSource.Instance.notifyDatasetChanged();
		}
		return false;
	}
	@Deprecated
	public String popLog()
	{
		// Returns all buffered text and empties the buffer, or returns null when nothing is
		// buffered.
		int len = mLogBuffer.length();
		String log = null;
		if (len > 0)
		{
			log = mLogBuffer.substring(0, len);
			mLogBuffer.delete(0, len);
		}
		return log;
	}
	public boolean isRunning()
	{
		return sRunning;
	}
	
	/**
	 * Posts the text, so logText runs on the handler's thread in posting order, even when sendLog
	 * is called from the worker thread.
	 */
	protected void sendLog(final Listener listener, final String txt) {
		mUIHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.logText(txt);
			}
		});
	}
}
