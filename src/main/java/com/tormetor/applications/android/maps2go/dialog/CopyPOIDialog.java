package com.tormetor.applications.android.maps2go.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.tormetor.applications.android.maps2go.POIEditorActivity;
import com.tormetor.applications.android.maps2go.lite.Maps2GoApplication;
import com.tormetor.applications.android.maps2go.lite.R;
import com.tormetor.applications.android.maps2go.util.DatabaseHelper;
import com.tormetor.poi.POIPool;
import com.tormetor.poi.PointOfInterest;

import java.util.List;

/**
 * Lists every pool. Tapping one stores a copy of the POI in that pool. When IS_COPYING is false,
 * the POI is then removed from the source pool.
 */
public class CopyPOIDialog extends DialogFragment {

	public final static String DIALOG_FRAGMENT_TAG = "CopyPOIDialogFragment";

	public final static String IS_COPYING = "isCopying";
	public final static String SOURCE_POI_POOL = "sourcePOIPool";
	public final static String POI = "poi";

	private boolean isCopying;
	private POIPool sourcePOIPool;
	private PointOfInterest poi;
	private List<POIPool> pools = DatabaseHelper
			.getDatabaseHelper(Maps2GoApplication.getAppContext()).loadPoolsSync();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		Bundle args = getArguments();
		isCopying = args.getBoolean(IS_COPYING);
		String sourcePoolName = args.getString(SOURCE_POI_POOL);
		String poiName = args.getString(POI);

		// Matching is by name, so when names repeat, the first pool in list order wins. POIs below
		// are matched the same way.
		if (sourcePoolName != null) {
			for (POIPool pool : pools) {
				if (pool.getName().equals(sourcePoolName)) {
					sourcePOIPool = pool;
					break;
				}
			}
		}

		if (sourcePOIPool != null && poiName != null) {
			for (PointOfInterest point : sourcePOIPool.getPois()) {
				if (point.getName().equals(poiName)) {
					poi = point;
					break;
				}
			}
		}

		builder.setTitle(R.string.dialog_manage_pools_title);
		// Item index equals the index in pools, so the click handler maps poolIndex straight back.
		CharSequence[] poolNames = new CharSequence[pools.size()];

		for (int counter = 0; counter < pools.size(); counter++)
			poolNames[counter] = pools.get(counter).getName();

		builder.setItems(poolNames, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int poolIndex) {

				POIPool destinationPOIPool = pools.get(poolIndex);

				// Store errors are swallowed, as the editor shows no store result.
				try {
					// The copy has no id yet, so storing the pool inserts it as a POI of the
					// destination pool.
					PointOfInterest copy = new PointOfInterest(poi.getType());
					copy.setName(poi.getName());
					copy.setDescription(poi.getDescription());
					copy.setPhoneNumber(poi.getPhoneNumber());
					copy.setNotes(poi.getNotes());
					copy.setUniqueId(poi.getUniqueId());
					copy.setExtra(poi.getExtra());
					copy.setLatitude(poi.getLatitude());
					copy.setLongitude(poi.getLongitude());
					destinationPOIPool.getPois().add(copy);
					DatabaseHelper.getDatabaseHelper(getActivity()).save(destinationPOIPool, null);
				} catch (Throwable anything) {
				}

				// A move then deletes the POI from the source pool and its marker from the map.
				if (!isCopying) {
					sourcePOIPool.getPois().remove(poi);
					((POIEditorActivity) getActivity()).removePOI(poi);
				}
			}
		});
		return builder.create();
	}

}
