/*
 * Settings screen that builds its preference entries from the pref XML resource, and applies the
 * Holo theme on API 14 and up before super.onCreate runs.
 */
package jp.co.meltadex.ScanStamp;

import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * PreferenceActivity 
 */

public class MyPreferenceActivity extends PreferenceActivity {
	

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle saveInstanceState) {
        if (Integer.valueOf(Build.VERSION.SDK).intValue() >= 14) {
        	setTheme(android.R.style.Theme_Holo);
        }
        super.onCreate(saveInstanceState);
        addPreferencesFromResource(R.xml.pref);
    }
	
}
