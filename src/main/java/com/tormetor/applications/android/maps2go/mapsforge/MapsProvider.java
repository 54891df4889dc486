/*
 * Contract for listing the downloadable maps found at a URL, with failures reported through a
 * separate error-message getter and a base URL to start browsing from.
 */
package com.tormetor.applications.android.maps2go.mapsforge;

import com.tormetor.applications.android.maps2go.DownloadableMap;

import java.util.ArrayList;

public interface MapsProvider {
	public ArrayList<DownloadableMap> getMaps(String url);
	public String getErrorMessage();
	public String getBaseUrl();
}
