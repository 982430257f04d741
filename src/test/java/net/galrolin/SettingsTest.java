/*
 * Opens PreferencesActivity and checks the PreferencesFragment it hosts against the
 * SharedPreferences file named by AppConfig. One test sets the language preference, applies it
 * through App and checks the forced language and the locales. The other sets a beta version name,
 * builds a new AppConfig and expects the debug category and a url_base derived from the version.
 */
package net.galrolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The settings screen: its preferences, the debug category and the forced language. */
public class SettingsTest extends AppTest {

    PreferencesFragment openSettings() throws Exception {
        PreferencesActivity settings = show(PreferencesActivity.class, null).get();
        return (PreferencesFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void releaseHidesDebugAndLanguageIsForced() throws Exception {
        Locale before = Locale.getDefault();
        PreferencesFragment settings = openSettings();
        // The fragment reads and writes the app's named preferences file, not the default one.
        assertEquals(AppConfig.PREFERENCES_NAME, settings.getPreferenceManager().getSharedPreferencesName());
        assertNull(settings.findPreference("pref_category_debug"));
        ListPreference language = (ListPreference) settings.findPreference("pref_language");
        try {
            language.setValue("es");
            App.getInstance().applyPreferences();
            assertEquals("es", App.getLanguageForced());
            assertEquals("es", Locale.getDefault().getLanguage());
            assertEquals("es", App.getInstance().getResources().getConfiguration().locale.getLanguage());
        } finally {
            // back as it was, so that leaving the screen asks for no restart
            language.setValue("default");
            // Locale.setDefault is JVM-wide, so the locale from before the test is restored for
            // the tests after it.
            Locale.setDefault(before);
        }
    }

    @Test
    public void betaShowsDebugAndStoresUrlBase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The version name is changed first and a new AppConfig is then built from the app, before
        // the settings screen opens.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "3.0b";
        new AppConfig(app);
        PreferencesFragment settings = openSettings();
        assertNotNull(settings.findPreference("pref_category_debug"));
        SharedPreferences prefs = app.getSharedPreferences(AppConfig.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The expected url_base is AppConfig.URL_BASE with its $vc$ marker replaced by 30.
        assertEquals(AppConfig.URL_BASE.replace("$vc$", "30"), prefs.getString("pref_url_base", null));
    }
}
