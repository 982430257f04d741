/*
 * Runs startup loading and database updates and shows their progress in a scrolling log, in one of
 * two modes. In SPLASH mode it animates the task label, loads local data once per process on a
 * background thread, and then checks the server. In FRAGMENT mode it prints the application
 * status, locks the main frame and checks at once. checkUpdates fetches remote versions,
 * checkForUpdateAvailable may show the language or update dialog, and those dialogs' buttons lead
 * either to updateToDatabase or to onUpdateDone. lockApp and unLockApp set and clear the mRunning
 * flag and the main frame lock together.
 */
package net.galrolin;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import net.galrolin.data.ConesDataSource;
import net.galrolin.data.ConesDatabaseUtils;
import net.galrolin.data.DatabaseUpdater;

public class UpdatesFragment extends Fragment implements DialogInterface.OnClickListener,
														 Toolbar.OnMenuItemClickListener{

	private ImageView mImageViewBackground;
	private TextView mTextTask;
	private TextView mTextViewLog;
	private Handler mUIHandler;
	private Listener mListener;
	private Thread mStartUpThread;
	
	/**
	 * Static, so the startup load runs at most once per process even if the fragment is created
	 * again.
	 */
	static private boolean sInitAppOnce = false;
	private boolean mRunning = false;
	private boolean mAnimate = false;
	/**
	 * Whether to offer the system language. It comes from the "dialog.language_once" preference,
	 * which defaults to true, and is cleared in memory once the dialog has been shown.
	 */
	boolean mAskLangOnce;
	private int mCurrentDatabaseVersion;
	/**
	 * onCreateView reads this to choose the splash or embedded behaviour.
	 */
	private Mode mMode = Mode.SPLASH;
	AlertDialog mDialogLang;
	AlertDialog mDialogUpdate;
	AlertDialog mDialogFail;
	AlertDialog mDialogSuccess;
	
	// Main frame contains the top menu
	private MainFrameActivity mMainFrameActivity;
	
	//usage: if fragment is used as SPLASH screen(instance) or fragment in main activity
	public void setMode(Mode mode)
	{
		mMode = mode;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	//Usage: assign callback listener when used as SPLASH screen
	public void setListener(Listener listener) {
		mListener = listener;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		
		// Read on every view creation, so a choice saved earlier from the dialog checkbox is
		// picked up.
		mAskLangOnce = App.getInstance().getPreferences()
					  .getBoolean("dialog.language_once", true);
		
		// Bound to the thread that runs onCreateView. setSafeTextTask and the startup thread post
		// their UI work to it.
		mUIHandler = new Handler();
		View v = inflater.inflate(R.layout.updates_fragment, container, false);
		mTextTask = v.findViewById(R.id.textViewTask);
		mImageViewBackground = v.findViewById(R.id.imageViewSplash);
		if(mMode == Mode.SPLASH)
		{
			startAnimation();
			mTextViewLog = v.findViewById(R.id.textViewLog);
			
			//Post in 10 ms
			mUIHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					initAsyncAppOnce(); 
				}
			}, 10);
		}
		
		//Can see log and setmode to FRAGMENT
		else
		{
			// FRAGMENT mode expects a MainFrameActivity host, and any other host fails this cast.
			mMainFrameActivity = (MainFrameActivity) getActivity();
			mTextViewLog = v.findViewById(R.id.textViewLogWide);
			mImageViewBackground.setAlpha(0.2f);
			
			//Hide some elements
			v.findViewById(R.id.textViewLog).setVisibility(View.INVISIBLE);
			v.findViewById(R.id.imageView20Cones).setVisibility(View.INVISIBLE);
			mTextTask.setVisibility(View.INVISIBLE);
			
			// Fill the log
			initLog();
			
			// Locks the main frame before checking. onUpdateDone, or the update listener, unlocks
			// it later through unLockApp.
			mMainFrameActivity.lockApp(true);
			checkUpdates();
			// Keeps this instance across configuration changes, so its fields and dialogs survive
			// the activity being recreated.
			setRetainInstance(true);
		}

		setupDialogs();
		return v;
	}
	
	//Usage: is busy running on a task?
	public boolean isBusy()
	{
		// True from lockApp until unLockApp. It does not include DatabaseUpdater's own running
		// state.
		return mRunning;
	}
	
	public enum Mode
	{
		SPLASH,
		FRAGMENT
	}
	
	interface Listener
	{
		void onUpdateDone();
	}

	public boolean onMenuItemClick(MenuItem item) {
		
		// Any menu action is refused while either the updater or this fragment is busy; a wait
		// dialog appears and the click is consumed.
		if(DatabaseUpdater.getDatabaseUpdater().isRunning() || mRunning)
		{
		new AlertDialog.Builder(getActivity())
		.setTitle("Please wait...")
		.setMessage("Background task running")
		.setIcon(android.R.drawable.ic_dialog_alert).show();
		return true;
		}
		
		switch (item.getItemId()) {
		
		case R.id.action_update_database:
			{
				// Clears the log and locks both the main frame and mRunning before checking again.
				mMainFrameActivity.lockApp(true);
				mTextViewLog.setText("");
				lockApp();
				checkUpdates();
				return true;
			}
		
		case R.id.action_restore_database:
			{
				// Picks the success or failure dialog from the restore result and then sets the
				// matching message, because both dialogs share one title and have no message until
				// it is set.
				AlertDialog dialog = ConesDatabaseUtils.restoreDatabase(App.getAppContext()) ? mDialogSuccess : mDialogFail;
				dialog.setMessage(getResources().getString(dialog == mDialogSuccess ? R.string.dlg_txt_update_success : R.string.dlg_txt_update_fail));
				dialog.show();
				return true;
			}
		case R.id.action_choose_database:
			{
				selectDatabase();
				return true;
			}
		case R.id.action_choose_lang:
			{
				selectLanguage();
				return true;
			}
		case R.id.action_backup_database:
			{
				ConesDatabaseUtils.backupDatabase(getActivity());
				return true;
			}
		case android.R.id.home:
			// avoid other listeners here
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	// Check the server for database updates
	protected void checkUpdates() {
		DatabaseUpdater du = DatabaseUpdater.getDatabaseUpdater();
		setSafeTextTask("Checking for updates ...");
		appendLog("\nChecking for database updates ...\n");
		// If a fetch is already running, no listener is registered, so this call only updates the
		// label and the log.
		if(!du.isRunning())
			du.fetchDatabases(new DatabaseUpdater.Listener() {
				@Override
				public void onFetchFinished(boolean result) {
					// A failed fetch ends the flow the same way as a no-update result, so the
					// splash screen still moves on.
					if(!result)
					{
						appendLog("\nConnection to server failed\n");
						//
						//Leave the app enter the figures if connection fails
						//
						onUpdateDone();
					}
					else if(checkForUpdateAvailable()){
						// The flow pauses here, because the dialog that was just shown continues
						// it through onClick.
						appendLog("\nDatabase update available\n");
					}
					else
					{
						appendLog("\n\nNo databases update found.");
						appendLog("\nUse the top menu if you want to use other database or language for figures\n");
						onUpdateDone();
					}
				}
				@Override
				public void logText(String text) {
					appendLog(text);
				}
			}
		);
	}
	
	// Check update state
	protected boolean checkForUpdateAvailable() 
	{
		// Returns true only after showing a dialog that continues the flow. The language offer is
		// checked before the version comparison.
		int current_version_id;
		ConesDataSource cds = ConesDataSource.Instance;
		DatabaseUpdater du = DatabaseUpdater.getDatabaseUpdater();
		DatabaseUpdater.RemoteDBVersion rdbv = du.getLastVersion();
		if(rdbv == null) return false;		
		// Choice app language if available for this new database
		boolean exists = false;
		// Shown only when the system language is among the latest remote languages and differs
		// from a stored, non-null locale. For example, system "es", stored "en" and remote
		// languages {en, es} show the dialog.
		if(mAskLangOnce)
		{
			String currentLocale = cds.getConfigValue("locale");
			String systemLocale = Locale.getDefault().getLanguage();
			for(String loc : rdbv.mLangs) if(loc.equals(systemLocale)) exists = true;
			if(exists && currentLocale != null && !currentLocale.equals(systemLocale))
			{
				// Cleared first, so the offer appears at most once per fragment view whether or
				// not the box is ticked.
				mAskLangOnce = false;
				
				// Ask option select/checkbox
				View ll = View.inflate(getActivity(), R.layout.dialog_language, null);
				CheckBox cb = ll.findViewById(R.id.checkBoxNoAgain);
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton button, boolean isChecked) {
						// Ticking the box stores false, which also stops the offer after later
						// view creations.
						mAskLangOnce = !isChecked;
						App app = App.getInstance();
						SharedPreferences sp = app.getPreferences();
						sp.edit().putBoolean("dialog.language_once", mAskLangOnce).apply();
					}
				});
				// Custom view dialog
				mDialogLang.setView(ll);
				mDialogLang.show();								
				return true;
			}
		}
		//Must perform update?
		String str_current_version = cds.getConfigValue("version");
		// The stored version must be numeric, or parseInt throws. For example, a stored 12 against
		// a remote 13 shows the update dialog, while a remote version of 0 or less never does.
		current_version_id = Integer.parseInt(str_current_version);
		if(rdbv.mVersion > 0 && current_version_id < rdbv.mVersion)
		{
			mDialogUpdate.show();
			return true;
		}
		return false;
	}	
	
	// Starting database loading operation
	public void initAsyncAppOnce() {
		if(sInitAppOnce) return;
		// The flag is set before the thread starts, so a repeated post or a second fragment does
		// nothing.
		sInitAppOnce = true;

		mStartUpThread = new Thread() {
			public void run() {
				setSafeTextTask("Loading local data");
				// Runs off the main thread, which is why the label change above goes through
				// mUIHandler.
				ConesDataSource.Instance.init(App.getAppContext());								
				// checkUpdates writes to the log view, so it is posted back to the handler's
				// thread after init returns.
				mUIHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						checkUpdates();
					}
				}, 10);
			}
		};
		mStartUpThread.start();		
	}
	
	/**
	 * In splash mode mMainFrameActivity stays null, so only the busy flag changes.
	 */
	void lockApp()
	{
		mRunning = true;
		if(mMainFrameActivity != null)
			mMainFrameActivity.lockApp(true);
	}
	void unLockApp()
	{
		mRunning = false;
		if(mMainFrameActivity != null)
			mMainFrameActivity.lockApp(false);
	}
	
	/**
	 * Needs ConesDataSource to be loaded, because it parses the version config value and counts
	 * all figures.
	 */
	public void initLog()
	{
		ConesDataSource cds = ConesDataSource.Instance;
		String vers = cds.getConfigValue("version");
		mCurrentDatabaseVersion = Integer.parseInt(vers);
		String locale = cds.getConfigValue("locale");
		
		// Resets the scroll and the text so that a repeated call starts a clean log.
		mTextViewLog.scrollTo(0, 0);
		mTextViewLog.setText("");
		mTextViewLog.setMovementMethod(new ScrollingMovementMethod());
		appendLog("\nApplication status:\n--------------------\n");
		try {
			// Appending program version
			Context ctx = App.getAppContext();
			PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			appendLog(String.format(" - Program version: %d\n", pinfo.versionCode));			
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package entry only drops the program-version line.
			e.printStackTrace();
		}
		
		// Appending database version
		appendLog(String.format(" - Database version: %d\n", mCurrentDatabaseVersion));
		appendLog(String.format(" - Database language: %s\n", locale));
		appendLog(String.format(" - Figures: %d\n", cds.getFiguresData().getFiguresAll().size()));
	}

	/**
	 * Callable from the startup thread, because the label change runs on the handler's thread. A
	 * null text leaves the label unchanged.
	 */
	void setSafeTextTask(String text)
	{
		mUIHandler.post(new Runnable() {
			@Override
			public void run() {
				if(text != null) mTextTask.setText(text);
			}
		});
	}
	
	// Appends text to the log and keeps the last line visible
	void appendLog(String text)
	{
		// Sets the text directly, so it must run on the UI thread.
		mTextViewLog.setText(mTextViewLog.getText() + text);
		//Scroll called after text change
		mTextViewLog.invalidate();   
		Layout layout = mTextViewLog.getLayout();
		// The layout is null before the first layout pass, so no scrolling happens then.
		if(layout != null)
		{
			// Scrolls just enough to bring the last line's bottom to the view's bottom edge. For
			// example, a bottom of 900, scrollY of 200 and height of 600 give a delta of 100, so
			// the view scrolls to 300; text that fits gives no scroll.
			int scrollDelta = layout.getLineBottom(mTextViewLog.getLineCount() - 1)
			    - mTextViewLog.getScrollY() - mTextViewLog.getHeight();
			if(scrollDelta > 0)
				mTextViewLog.scrollTo(0, mTextViewLog.getScrollY() + scrollDelta);
			
		}
	}

	protected void setupDialogs()
	{
		// The update and language dialogs send both buttons to this fragment's onClick and cannot
		// be cancelled, so each one ends through a button. The fail and success dialogs have only
		// an OK button with no handler.
		mDialogUpdate = new AlertDialog.Builder(getActivity())
		.setTitle(R.string.update_available)
		.setMessage(R.string.dlg_update)
		.setPositiveButton(getString(android.R.string.yes), this)
		.setNegativeButton(getString(android.R.string.no), this)
		.setIcon(R.drawable.only_roller)
		.setCancelable(false)
		.create();
		
		mDialogLang = new AlertDialog.Builder(getActivity())
		.setTitle(R.string.dlg_title_lang_settings)
		.setPositiveButton(getString(android.R.string.yes), this)
		.setNegativeButton(getString(android.R.string.no), this)
		.setIcon(R.drawable.only_roller)
		.setCancelable(false)
		.create();
		
		mDialogFail = new AlertDialog.Builder(getActivity())
		.setTitle(R.string.dlg_title_info)
		.setPositiveButton("Ok", null)
		.setIcon(R.drawable.only_roller)
		.setCancelable(false)
		.create();
		
		mDialogSuccess = new AlertDialog.Builder(getActivity())
		.setTitle(R.string.dlg_title_info)
		.setPositiveButton("Ok", null)
		.setIcon(R.drawable.only_roller)
		.setCancelable(false)
		.create();
	}

	/**
	 * Yes on the update or language dialog upgrades to the latest remote version with a null
	 * language. Any other button finishes the flow.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		// positive
		if((dialog == mDialogUpdate || dialog == mDialogLang) 
				&& which == DialogInterface.BUTTON_POSITIVE)
		{
			DatabaseUpdater du = DatabaseUpdater.getDatabaseUpdater();
			DatabaseUpdater.RemoteDBVersion rdbv = du.getLastVersion();
			updateToDatabase(rdbv, null);
		}
		else onUpdateDone();
	}
	
	/**
	 * Flattens every version's languages into one list of date-language pairs and maps the tapped
	 * index back by walking the same nested order. For example, A{en, es} and B{en} give items 0
	 * "A - en", 1 "A - es" and 2 "B - en", and tapping 2 upgrades to B in "en".
	 */
	private void selectDatabase()
	{
		final DatabaseUpdater du = DatabaseUpdater.getDatabaseUpdater();
		final DatabaseUpdater.RemoteDBVersion remote_versions[] = du.getDBVersions();
		
		//No Connection
		if(remote_versions == null || remote_versions.length <= 0) {
			checkUpdates();
			return;
		}
		int total = 0;
		for(int i=0; i < remote_versions.length; i++) {
			// The first pass counts the pairs so the items array can be sized exactly.
			total += remote_versions[i].mLangs.length; 
		}			
		String items[] = new String[total];
		int pos = 0;
		for(int i=0; i < remote_versions.length; i++) {
			for(int k=0; k < remote_versions[i].mLangs.length; k++, pos++){
				items[pos] = remote_versions[i].mDate + " - " + remote_versions[i].mLangs[k];
			}
		}
		
		//Ask database version
		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.dlg_title_select_db)
		.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				int pos = 0;
				for(int i=0; i < remote_versions.length; i++) {
					for(int k=0; k < remote_versions[i].mLangs.length; k++, pos++){						
						if(pos == which) {
							lockApp();
							updateToDatabase(remote_versions[i], remote_versions[i].mLangs[k]);
						} 
					}
				}
			}
		}
		).show();
		
	}
	
	/**
	 * Lists only the languages of the last version in the array, each shown as its code plus a
	 * Locale display name, such as "(es) Spanish" on an English device.
	 */
	private void selectLanguage() {
		final DatabaseUpdater du = DatabaseUpdater.getDatabaseUpdater();
		final DatabaseUpdater.RemoteDBVersion remote_versions[] = du.getDBVersions();
		
		//No Connection
		if(remote_versions == null || remote_versions.length <= 0) {
			checkUpdates();
			return;
		}
		// The last entry of the array is the one offered here and then upgraded in onClick.
		DatabaseUpdater.RemoteDBVersion rdbv = remote_versions[remote_versions.length - 1];
		String items[] = new String[rdbv.mLangs.length]; 
		
		for(int i=0; i < items.length; i++) {
			String lang = (new Locale(rdbv.mLangs[i])).getDisplayName();
			items[i] = String.format("(%s) %s", rdbv.mLangs[i], lang); 
		}
		
		//Ask language
		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.dlg_title_select_lang)
		.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				final DatabaseUpdater.RemoteDBVersion rdbv = remote_versions[remote_versions.length-1];
				
				// For current date database
				lockApp();
				updateToDatabase(rdbv, rdbv.mLangs[which]);
			}
		}
		).show();
	}
	
	/**
	 * Locks, then starts the upgrade. Its completion unlocks, shows the success or failure dialog,
	 * and calls onUpdateDone, which lets the splash screen move on.
	 */
	private void updateToDatabase(DatabaseUpdater.RemoteDBVersion rdbv, String lang) {
		DatabaseUpdater du = DatabaseUpdater.getDatabaseUpdater();
		lockApp();
		setSafeTextTask("Updating database ...");
		du.upgradeToDatabase(rdbv, lang, 
				new DatabaseUpdater.Listener() {
			@Override
			public void onFetchFinished(boolean result) {
				unLockApp();
				if(result)
				{
					mDialogSuccess.setMessage(getResources().getString(R.string.dlg_txt_update_success));	
					mDialogSuccess.show();
				}
				else
				{
					mDialogFail.setMessage(getResources().getString(R.string.dlg_txt_update_fail));	
					mDialogFail.show();
				}
				onUpdateDone();
			}
			@Override
			public void logText(String text) {
				appendLog(text);
			}
		});
	}
	
	/**
	 * Makes the task label pulse between full and 20% opacity, one second each way, with each
	 * animation starting the other when it ends. Fade-in restarts fade-out only while mAnimate is
	 * true.
	 */
	private void startAnimation()
	{
		mAnimate = true;
		final AlphaAnimation fade_out = new AlphaAnimation(1f, 0.2f);
		final AlphaAnimation fade_in = new AlphaAnimation(0.2f, 1f);
		fade_out.setDuration(1000);
		// Holds the label at 20% until fade-in starts.
		fade_out.setFillAfter(true);
		fade_out.setAnimationListener(new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
				mTextTask.startAnimation(fade_in);
			}
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationStart(Animation animation) { }
		});
	
		fade_in.setDuration(1000);
		fade_in.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationEnd(Animation animation) {
				if(mAnimate) mTextTask.startAnimation(fade_out);
			}
			@Override public void onAnimationRepeat(Animation animation) { }
			@Override public void onAnimationStart(Animation animation) { }
		});
		mTextTask.startAnimation(fade_out);
	}
	
	// Asks activity or listener about finish
	void onUpdateDone()
	{
		// Notifies the listener first, then clears the busy flag and the main frame lock.
		if(mListener != null) mListener.onUpdateDone();
		unLockApp();
	}
}
