/*
 * Lists the stored maps after a first entry that opens the map download screen, and switches the
 * host map viewer to the tapped map. The map list is loaded synchronously once, when the fragment
 * is constructed. onCreateDialog builds the names from that same list, so list index i appears at
 * position i + 1.
 */
package com.tormetor.applications.android.maps2go.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.tormetor.applications.android.maps2go.DownloadMapActivity;
import com.tormetor.applications.android.maps2go.Map;
import com.tormetor.applications.android.maps2go.OfflineMapViewerActivity;
import com.tormetor.applications.android.maps2go.lite.Maps2GoApplication;
import com.tormetor.applications.android.maps2go.lite.R;
import com.tormetor.applications.android.maps2go.util.DatabaseHelper;

import java.util.List;

public class SelectMapDialog extends DialogFragment {

	public final static String DIALOG_FRAGMENT_TAG = "SelectMapDialogFragment";
	private List<Map> maps;

	public SelectMapDialog() {
		// not attached yet, so the application context serves the database helper
		maps = DatabaseHelper.getDatabaseHelper(Maps2GoApplication.getAppContext()).loadMapsSync();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// The array has one slot more than there are maps, because slot 0 holds the download
		// entry.
		CharSequence[] mapNames = new CharSequence[maps.size() + 1];

		String downloadNewMapText = getResources().getString(R.string.download_new_map);
		mapNames[0] = downloadNewMapText;

		for (int counter = 0; counter < maps.size(); counter++)
			mapNames[counter + 1] = maps.get(counter).getName();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.dialog_select_map_title);
		builder.setItems(mapNames, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				if (which == 0) {
					Intent intent = new Intent(getActivity(), DownloadMapActivity.class);
					startActivity(intent);
				} else {
					// Position 3, for example, maps back to maps.get(2).
					Map activeMap = maps.get(which - 1);

					// The host is cast to OfflineMapViewerActivity, which gets the new active map
					// before its overlays are rebuilt.
					if (activeMap != null) {
						((OfflineMapViewerActivity) getActivity()).setActiveMap(activeMap);
						((OfflineMapViewerActivity) getActivity()).initOverlays();
					}
				}
			}
		});
		return builder.create();
	}

}
