/*
 * Copies the cones.db file to and from a 20cones folder on external storage. backupDatabase writes
 * a time-stamped copy and, when given a context, reports the outcome in a dialog. restoreDatabase
 * picks the newest such copy and swaps it in, closing ConesDataSource before the copy and
 * reopening it afterwards.
 */
package net.galrolin.data;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Date;

import net.galrolin.App;

public class ConesDatabaseUtils {
	
	
	public static void backupDatabase(Context context)  {
	       String DB_PATH = App.getAppContext().getDatabasePath("cones.db").getPath();
	      
	        File externalDir = Environment.getExternalStorageDirectory();
	        File backupDir;
	        File backupFile;        
	        File currentFile;

	        // The result of mkdirs is not checked; if the folder cannot be made, opening the
	        // output stream throws and the error dialog is shown.
	        backupDir = new File(externalDir.getAbsolutePath() + "/20cones");
	        backupDir.mkdirs();
	        
	        // Names take the form yyyyMMdd-HHmmss plus .20cones, so two backups in the same second
	        // share a name and the second overwrites the first.
	        String date = (String)DateFormat.format("yyyyMMdd-HHmmss", new Date());
	        backupFile = new File(backupDir, date + ".20cones");	        
	        currentFile = new File(DB_PATH);
	        
	        boolean succes = false;
	        try {
	            FileChannel src = new FileInputStream(currentFile).getChannel();
	            FileChannel dst = new FileOutputStream(backupFile).getChannel();
	            dst.transferFrom(src, 0, src.size());
	            src.close();
	            dst.close();
	            succes = true;
	            
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        } 
	        
	        // With a null context the backup runs without any dialog, and failures show only as
	        // printed stack traces.
	        if(context!=null) {
		        if(succes) {
		        	new AlertDialog.Builder(context)
			        	.setTitle("Database saved")
			        	.setMessage("Backup stored at:\n" + backupFile.getPath())
			        	.setPositiveButton("Ok", null)
			        	.show();		        
		        } else {
		        	new AlertDialog.Builder(context)
		        	.setTitle("Backup error")
		        	.setMessage("Cannot write backup stored at:\n" + backupFile.getPath())
		        	.setPositiveButton("Ok", null)
		        	.show();	 
		        }
	        }
	    }

	/**
	 * Copies the newest backup that backupDatabase wrote (newest by file time) over cones.db while
	 * the data source is closed, then reloads it and notifies the listeners, as
	 * DatabaseUpdater.importJSON swaps the file. Returns false when there is no backup or the copy
	 * fails.
	 */
	public static boolean restoreDatabase(Context context) {
		File[] backups = new File(Environment.getExternalStorageDirectory(), "20cones").listFiles();
		File newest = null;
		// listFiles returns null when the folder is missing or unreadable, which counts as no
		// backups; of files with equal times, the first one listed is kept.
		for (File backup : backups == null ? new File[0] : backups) {
			if (backup.getName().endsWith(".20cones") && (newest == null || backup.lastModified() > newest.lastModified()))
				newest = backup;
		}
		if (newest == null)
			return false;

		ConesDataSource dataSource = ConesDataSource.Instance;
		// Closed before the copy so the helper does not hold the old file open while it is
		// replaced.
		dataSource.close();
		try {
			FileChannel src = new FileInputStream(newest).getChannel();
			FileChannel dst = new FileOutputStream(context.getDatabasePath("cones.db")).getChannel();
			dst.transferFrom(src, 0, src.size());
			src.close();
			dst.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Runs whether the copy succeeds or fails, so the data source is always reopened after
			// the close above. Because init passes the current version code, a backup from an
			// older app version is migrated by onUpgrade at this point.
			dataSource.init(context);
			dataSource.notifyDatasetChanged();
		}
	}
}
