package com.tormetor.applications.android.maps2go;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TabHost;

import com.tormetor.applications.android.maps2go.lite.R;

public class SelectKlmFileActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_klm_file);
        // Two tabs: a local KML file view and a URL view for a remote file.
        TabHost tabhost = (TabHost) findViewById(R.id.tabhost);
        // setup() is required before addTab when the TabHost is found by id rather than hosted by
        // a TabActivity.
        tabhost.setup();
        TabHost.TabSpec spec = tabhost.newTabSpec("local");
        spec.setContent(R.id.local_file);
        spec.setIndicator("Local KML File");
        tabhost.addTab(spec);
        spec = tabhost.newTabSpec("remote");
        spec.setContent(R.id.url);
        spec.setIndicator("Remote KML File");
        tabhost.addTab(spec);
    }
}
