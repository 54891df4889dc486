/*
 * Lets the user give a KML file by local path or by URL on one of two tabs, and imports it as a
 * POI pool. The import button reads the field of the visible tab and starts a background thread.
 * importKmlFile parses the stream, names the pool after the file and saves it through the database
 * helper, then closes this screen once the save reports success.
 */
package com.tormetor.applications.android.maps2go;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;

import com.tormetor.applications.android.maps2go.lite.Maps2GoApplication;
import com.tormetor.applications.android.maps2go.lite.R;
import com.tormetor.applications.android.maps2go.util.DatabaseHelper;
import com.tormetor.applications.android.maps2go.util.FileUtil;
import com.tormetor.poi.POIPool;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

public class SelectKlmFileActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_klm_file);
        final TabHost tabhost = (TabHost) findViewById(R.id.tabhost);
        tabhost.setup();
        TabHost.TabSpec spec = tabhost.newTabSpec("local");
        spec.setContent(R.id.local_file);
        spec.setIndicator("Local KML File");
        tabhost.addTab(spec);
        spec = tabhost.newTabSpec("remote");
        spec.setContent(R.id.url);
        spec.setIndicator("Remote KML File");
        tabhost.addTab(spec);

        findViewById(R.id.button_import).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tab 0 is the local tab only because it was added first, so reordering the addTab
                // calls changes this test.
                final boolean isLocal = tabhost.getCurrentTab() == 0;
                // Surrounding spaces are trimmed; an empty entry is passed on and fails when the
                // file or URL is opened.
                final String source = ((EditText) findViewById(isLocal ? R.id.local_file : R.id.url)).getText().toString().trim();
                // reading a file or URL is kept off the UI thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        importKmlFile(source, isLocal);
                    }
                }, "ImportKml").start();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen as the application's current activity while it is in the
        // foreground, and onPause clears it.
        Maps2GoApplication.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Maps2GoApplication.clearActivity(this);
    }

    /**
     * Stores the placemarks of the KML file at the given path or URL as a pool named after the
     * file, then closes the screen. A failure is shown and nothing is stored.
     */
    private void importKmlFile(String source, boolean isLocal) {
        InputStream in = null;
        try {
            in = isLocal ? new FileInputStream(source) : new URL(source).openStream();
            POIPool pool = POIPool.importKmlFile(in);
            pool.setName(FileUtil.extractName(source));
            pool.setVisible(true);
            pool.setIcon("");
            // The save reports back through the listener. On success, finish is posted to the UI
            // thread; an error only shows a toast and leaves the screen open for another try.
            DatabaseHelper.getDatabaseHelper(this).save(pool, new DatabaseHelper.DbResultListener() {
                @Override
                public void OnResult(Object result) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }

                @Override
                public void onError(Throwable error) {
                    Maps2GoApplication.showToastOnUiThread(error.getMessage());
                }
            });
        } catch (Throwable error) {
            // Any failure while opening, parsing or naming ends here as a toast with its message,
            // and nothing is saved.
            Maps2GoApplication.showToastOnUiThread(error.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable ignore) {
                }
            }
        }
    }
}
