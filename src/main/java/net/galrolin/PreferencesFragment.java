package net.galrolin;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

public class PreferencesFragment extends PreferenceFragment {
	
	SharedPreferences mSharedPreferences;
	String mLanguage = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keep a reference to the app preferences
		mSharedPreferences = App.getInstance().getPreferences();

		//
		// Opens preferences with name 'main-prefs'
		//
		// File located at:
		// /data/data/yourpackage/shared_prefs/main-prefs.xml
		// Must use getSharedPreferences(name,mode)
		// from other components to access to this preferences table
		//
		getPreferenceManager().setSharedPreferencesName("main-prefs");
		//
		addPreferencesFromResource(R.xml.preferences);
		// Captured when the screen opens, so onStop can tell whether the forced language was
		// changed.
		mLanguage = App.getLanguageForced();		
		// Beta builds reset pref_url_base to the compile-time value on every open, which
		// overwrites any edit. commit writes synchronously.
		if(AppConfig.isBeta())
		{
			// Set from default compile-time
	    	mSharedPreferences.edit().putString("pref_url_base", AppConfig.getUrlBase()).commit();
		}
		else
		{
	        //This removes the preference from parents screen
			PreferenceCategory debugCategory = (PreferenceCategory) findPreference("pref_category_debug");
			// Non-beta builds never show the debug category.
			getPreferenceScreen().removePreference(debugCategory);			
		}
	}

	
	@Override
	public void onStop()
	{
		App.getInstance().applyPreferences();
		// A restart is triggered only when the forced language differs from the value captured in
		// onCreate.
		if(!mLanguage.equals(App.getLanguageForced()))
			App.getInstance().restartApp();
		super.onStop();
	}
}
