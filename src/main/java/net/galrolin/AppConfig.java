package net.galrolin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Backend URLs, timeouts and other constants. An instance is built once in App.onCreate, and only
 * to set the static beta flag.
 */
public class AppConfig {

    public static final String PREFERENCES_NAME = "main-prefs";
    public static final String PREFERENCE_ASK_LANG_ONCE = "dialog.language_once";


    public static final long HTTPCACHESIZE = 10*1024*1024; //10M







    public final static int HTTPS_CONNECT_TIMEOUT = 7000;
    public final static int HTTPS_READTIMEOUT = 7000;


    protected static final String URL_BASE = "https://services.app-backend.example/stable/fetch.php?vc=$vc$";
    protected static final String URL_BASE_BETA = "https://services.app-backend.example/beta/fetch.php?vc=$vc$";

    protected static final String URL_QUERY_DATABASE = "&data=database&version=$version$&lang=$lang$";
    protected static final String URL_QUERY_DATABASES = "&data=databases";
    protected static final String URL_QUERY_RATEVIDEO = "&data=rate&id=$id$&old=$old$&value=$value$";
    protected static final String URL_QUERY_VIDEOLINKSLIST = "&data=videolink&ids=$IDS$";
    protected static final String URL_QUERY_VIDEOLINKS = "&data="
            + "videolinks" + "&id=$id$";



    public final static int FIGURES_MAX_LEVELS = 5;
    protected static final String DB_FORMAT = "&format=3";


    //Beta mode if the version name ends with "b"
    private static boolean mBeta;

    /**
     * If the package lookup fails, mBeta keeps its previous value, which starts as false.
     */
    public AppConfig(Context context) {
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if(pInfo != null){
            mBeta = pInfo.versionName.endsWith("b");
        }
    }







    /**
     * Takes the base from the "url_base" preference when it is set, else picks the stable or beta
     * base from the "settings.beta-mode" preference, not from isBeta().
     * This needs App.getInstance() to be set. Example: with version code 42 the result is
     * ".../stable/fetch.php?vc=42".
     */
    public static String getUrlBase(){
        final String base_url;
        SharedPreferences prefs = App.getInstance().getPreferences();
        boolean beta_mode  = prefs.getBoolean("settings.beta-mode", false);

        if(prefs.contains(App.KEY_URL_BASE))
            base_url = prefs.getString(App.KEY_URL_BASE, URL_BASE);
        else if(beta_mode)
            base_url = URL_BASE_BETA;
        else
            base_url = URL_BASE;
        return base_url.replace("$vc$", Integer.toString(App.getVersionCode()));

    }

    protected static String getUrlVideoLinkList(){
        // The $IDS$ placeholder is left for the caller to fill.
        return getUrlBase() + URL_QUERY_VIDEOLINKSLIST;

    }


    /**
     * URL of the video links of a figure.
     * @param id Figure id.
     * @return The URL, or null if it is malformed.
     */
    @Nullable
    public static URL getURLVideoLinks(int id){
        String url;
        // Only $id$ is replaced. Example: id 7 with version code 42 gives
        // "...fetch.php?vc=42&data=videolinks&id=7".
        url = ((getUrlBase()) + URL_QUERY_VIDEOLINKS).replace(App.URL_REPLACE_ID, Integer.toString(id));

        URL linkURL = null;
        try {
            linkURL = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return linkURL;
    }

    public static boolean isBeta(){
        return mBeta;
    }
    /**
     * $id$, $old$ and $value$ are left for the caller to replace.
     */
    public static String getURLRateVideo() { return getUrlBase() + URL_QUERY_RATEVIDEO; }

    public static String getURLQueryDatabasesUpdates() {return getUrlBase() + DB_FORMAT + URL_QUERY_DATABASES; }

    public static String getURLQueryDatabase(){
        // DB_FORMAT goes before the query. $version$ and $lang$ are left for the caller.
        return getUrlBase() + DB_FORMAT + URL_QUERY_DATABASE;
    }



}
