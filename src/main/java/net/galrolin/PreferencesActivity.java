/*
 * Hosts PreferencesFragment as the activity's whole content view, adding it only on first
 * creation.
 */
package net.galrolin;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows PreferencesFragment as the whole screen.
 */
public class PreferencesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment, so adding it again would
        // stack a duplicate.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PreferencesFragment())
                    .commit();
    }
}
