/*
 * Application subclass that, on start, stores itself and its application context in static fields,
 * loads the "main-prefs" preferences, forces a saved UI language and caches the package version
 * code. Other classes reach these through the static getters. AppConfig.getUrlBase reads the
 * preferences through getInstance(), so URL building works only after onCreate has run. A forced
 * locale is put back on every configuration change. restartApp relaunches the splash screen in a
 * fresh process.
 */
package net.galrolin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import java.util.Locale;

import net.galrolin.data.ConesDataSource;

public class App extends MultiDexApplication {
    private static App mGalroLinApp ;
    private static Context mContext;

    private Locale mAppLocale = null;
    private SharedPreferences mPreferences = null;
    private static String sLanguageForced = "";
    /**
     * Stays -1 when the package lookup fails, so URLs built by AppConfig then carry vc=-1.
     */
    private static int sVersionCode = -1;
    private static String mPrefHttpQueryHack = "";

    public final static String URL_REPLACE_VALUE = "$value$";
    public final static String URL_REPLACE_OLD = "$old$";
    public final static String URL_REPLACE_ID = "$id$";
    public final static String URL_REPLACE_LANG= "$lang$";
    public final static String URL_REPLACE_VER_CODE = "$vc$";
    public final static String URL_REPLACE_VER_DB = "$version$";

    public final static String URL_CONESBMB = "market://details?id=com.example.companionapp";

    public static final String KEY_LOCALE = "locale";
    public static final String KEY_URL_BASE = "url_base";
    public static final String KEY_DATE = "date";
    public static final String KEY_CREATOR = "creator";
    public static final String KEY_CHANGELOG = "changelog";
    public static final String KEY_VERSION = "version";




    public static final String DATABASE_FILE = "cones.db";
    public static boolean mLicense;


    public static final int HTTP_CONN_TIMEOUT=1000; //1 sec
    public static final int HTTP_SO_TIMEOUT=1000; //1 sec


    @Override
    public void onCreate() {
        super.onCreate();
        // Runs first: the constructor reads the version name and sets AppConfig's static beta flag
        // when that name ends with "b".
        new AppConfig(this);

        mGalroLinApp = this;
        mContext = getApplicationContext();

        // Must be set before applyPreferences and before any AppConfig URL getter, since those
        // read it through getInstance().
        mPreferences = getSharedPreferences(AppConfig.PREFERENCES_NAME, Context.MODE_PRIVATE);



        applyPreferences();


        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            sVersionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("App","Cannot get program version code, database updates may fail");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged( newConfig );
        // A configuration change brings back the system locale, so a forced locale is written back
        // into the new configuration and the default. A null locale means none was forced.
        if( mAppLocale != null )
        {
            newConfig.locale = mAppLocale;
            Locale.setDefault(mAppLocale);
            this.getBaseContext().getResources().updateConfiguration(newConfig, this.getBaseContext().getResources().getDisplayMetrics());
        }
    }
    @Deprecated
    public ConesDataSource getDataSource(){
        return ConesDataSource.Instance;
    }
    public SharedPreferences getPreferences(){

        return mPreferences;
    }

    public static Context getAppContext() {
        return mContext;
    }
    public static App getInstance(){
        return mGalroLinApp;
    }
    public static int getVersionCode(){
        return sVersionCode;
    }

    public String getVersionName(){
        // Returned unchanged when the package lookup fails.
        String name="unknw";
        PackageManager pm = getPackageManager();
        try {
            name= pm.getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Restart App
     */
    public void restartApp() {
        // The alarm fires the splash activity 100 ms from now in wall-clock time, after
        // System.exit has ended this process. FLAG_CANCEL_CURRENT drops any earlier pending intent
        // with the same request code.
        Intent i = new Intent(mContext, SplashActivity.class);
        PendingIntent pi = PendingIntent.getActivity(mContext, 123456, i, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pi);
        System.exit(0);
    }


    /**
     * Apply user preferences, Language forcing, etc...
     */
    public void  applyPreferences(){
        //Force language if it was setted on settings
        sLanguageForced =  mPreferences.getString("pref_language","default");

        // The value is used as a language code. For example, "es" makes new Locale("es") the
        // default and updates the base resources, while "default" keeps the system language and
        // leaves mAppLocale null.
        if (!sLanguageForced.equals("default")) {
            Configuration config = this.getBaseContext().getResources().getConfiguration();
            mAppLocale = new Locale( sLanguageForced);
            Locale.setDefault(mAppLocale);
            config.locale = mAppLocale;
            this.getBaseContext().getResources().updateConfiguration(config, this.getBaseContext().getResources().getDisplayMetrics());
        }

        mPrefHttpQueryHack = mPreferences.getString("pref_httpquery_extra","");
    }
    /**
     * Returns "" before applyPreferences runs, and after that the stored value or "default".
     */
    public static String getLanguageForced(){
        return sLanguageForced;
    }







}
