package com.tormetor.applications.android.maps2go;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.tormetor.applications.android.maps2go.lite.R;

/**
 * Edits the viewer's preferences: sync_frequency (location update interval in ms) and
 * street_name_font_size (the map's text scale).
 */
public class SettingsActivity extends PreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
