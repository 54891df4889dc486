package com.tormetor.applications.android.maps2go.mapsforge;

import android.annotation.SuppressLint;

import com.tormetor.applications.android.maps2go.DownloadableMap;
import com.tormetor.applications.android.maps2go.Map;
import com.tormetor.applications.android.maps2go.lite.Maps2GoApplication;
import com.tormetor.applications.android.maps2go.lite.R;
import com.tormetor.applications.android.maps2go.util.DatabaseHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the map list by scraping an HTTP directory index page; links before the Parent Directory
 * entry are skipped.
 */
@SuppressLint("DefaultLocale")
public class DirectMapsProvider implements MapsProvider {

    private String message;

    @Override
    public ArrayList<DownloadableMap> getMaps(String url) {
        
        ArrayList<DownloadableMap> downloadableMaps = null;
        // Reset on every call so getErrorMessage reflects only the latest request.
        message = null;
        // get all the MAPs from the database to match if the downloaded map is
        // already available
        List<Map> maps = DatabaseHelper.getDatabaseHelper(Maps2GoApplication.getAppContext()).loadMapsSync();

        HttpURLConnection urlConnection = null;
        StringBuilder page = null;
        BufferedReader reader = null;

        try {
            URL link = new URL(url);
            urlConnection = (HttpURLConnection) link.openConnection();

            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {

                page = new StringBuilder();
                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                char[] buffer = new char[2048];
                // Reads the whole body into page; page stays null on a non-200 response or an
                // exception, which makes the method return null.
                for (int read = -1; (read = reader.read(buffer)) != -1; page.append(String.valueOf(buffer, 0, read)));
            } else {
                message = Maps2GoApplication.getAppContext().getString(R.string.error_loading_available_maps);
            }
        } catch (Throwable e) {
            message = e.getMessage() != null ? e.getMessage() : Maps2GoApplication.getAppContext().getString(R.string.error_loading_available_maps);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable e) {
                }
            }
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Throwable e) {
                }
            }
        }

        // parse the links of the directory listing
        if (page != null) {

            downloadableMaps = new ArrayList<DownloadableMap>();

            char div = '/';
            // The uppercased copy is only for case-insensitive tag search; names and hrefs are cut
            // from page at the same offsets, keeping their original case.
            String htmlSource = page.toString().toUpperCase();

            int tagIndex = 0;
            int last = htmlSource.indexOf("<A ", tagIndex);
            tagIndex = last;
            boolean parentDirectoryPassed = false;

            while (tagIndex != -1) {

                int end = htmlSource.indexOf("</A>", tagIndex);
                int gt = htmlSource.indexOf(">", tagIndex);

                String name = page.substring(gt + 1, end);
                if (name == null) {
                    continue;
                }

                name = name.trim();

                if (name.equals("Parent Directory")) {

                    // check whether the current view is BASE URL
                    if (!url.equals(getBaseUrl())) {

                        DownloadableMap map = new DownloadableMap();

                        // get the url string without the trailing div
                        String parentUrl = url.substring(0, url.length() - 1);

                        // get the url of the parent directory
                        int index = parentUrl.lastIndexOf(div) + 1;
                        parentUrl = parentUrl.substring(0, index);
                        map.setUrl(parentUrl);

                        map.setDirectory(true);
                        map.setDownloaded(false);
                        map.setName("..");

                        downloadableMaps.add(map);
                    }

                    parentDirectoryPassed = true;

                } else if (parentDirectoryPassed) {

                    int hrefStart = htmlSource.indexOf("HREF=\"", tagIndex);
                    int hrefEnd = htmlSource.indexOf("\"", hrefStart + 6);

                    String hrefValue = page.substring(hrefStart + 6, hrefEnd);
                    // Hrefs are taken as relative to the listed directory, e.g. url +
                    // "berlin.map".
                    String newUrl = url + hrefValue;

                    DownloadableMap map = new DownloadableMap();
                    map.setUrl(newUrl);

                    if (name.indexOf(div) != -1) {
                        // this is a directory
                        map.setName(name.substring(0, name.length() - 1));
                        map.setDirectory(true);

                    } else {
                        // Drops a 4-character extension, e.g. "berlin.map" becomes "berlin".
                        map.setName(name.substring(0, name.length() - 4));
                        map.setDirectory(false);
                    }

                    map.setDownloaded(false);

                    // matching the fileName with the file paths saved in the
                    // database to determine if the downloaded map is already
                    // saved
                    if (!map.isDirectory()) {
                        map.setFileName(hrefValue);

                        for (Map storedMap : maps) {
                            // Counts as downloaded when a stored map's file has this file name.
                            if (new File(storedMap.getPath()).getName().equals(hrefValue)) {
                                map.setDownloaded(true);
                                break;
                            }
                        }
                    }

                    downloadableMaps.add(map);
                }

                // Searches past the closing tag so each anchor is visited once and the loop ends
                // when no further "<A " exists.
                tagIndex = htmlSource.indexOf("<A ", end + 1);
            }
        }

        return downloadableMaps;
    }

    @Override
    public String getErrorMessage() {
        return message;
    }

    @Override
    public String getBaseUrl() {
        return "http://download.mapsforge.org/maps/v3/";
    }
}
