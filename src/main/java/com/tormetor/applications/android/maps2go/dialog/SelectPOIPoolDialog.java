/*
 * Lists the stored POI pools after an add-new entry. Tapping a pool opens the POI editor with that
 * pool's id, and tapping add-new shows the pool-details dialog. Pools are loaded synchronously
 * once, at construction. The editor intent is created in onCreateDialog, which runs before any tap
 * can reach the click handler that fills it.
 */
package com.tormetor.applications.android.maps2go.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.tormetor.applications.android.maps2go.POIEditorActivity;
import com.tormetor.applications.android.maps2go.lite.Maps2GoApplication;
import com.tormetor.applications.android.maps2go.lite.R;
import com.tormetor.applications.android.maps2go.util.DatabaseHelper;
import com.tormetor.poi.POIPool;

import java.util.List;

public class SelectPOIPoolDialog extends DialogFragment {

	public final static String DIALOG_FRAGMENT_TAG = "SelectPOIPoolDialogFragment";
	private List<POIPool> pools;
	private Intent editor;

	public SelectPOIPoolDialog() {
		// not attached yet, so the application context serves the database helper
		this.pools = DatabaseHelper.getDatabaseHelper(
				Maps2GoApplication.getAppContext()).loadPoolsSync();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Slot 0 is the add-new entry, so pool i sits at slot i + 1.
		CharSequence[] poolNames = new CharSequence[pools.size() + 1];

		String addNew = getString(R.string.button_add_new);
		poolNames[0] = addNew;

		for (int counter = 0; counter < pools.size(); counter++)
			poolNames[counter + 1] = pools.get(counter).getName();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.dialog_select_poi_pool_title);
		builder.setItems(poolNames, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				if (which != 0) {
					POIPool pool = pools.get(which - 1);
					if (pool != null) {
						editor.putExtra(POIEditorActivity.PARAM_POI_POOL_ID,
								pool.getPoolId());
						startActivity(editor);
						// A host that is already the editor is finished, so the new editor
						// replaces it instead of stacking on top of it.
						if (getActivity() instanceof POIEditorActivity)
							getActivity().finish();
					}
				} else {
					// The pool-details dialog gets no name, so it opens with isEditing false.
					DialogFragment newPoolDialog = new EnterPOIPoolDetailsDialog();
					newPoolDialog.show(getFragmentManager(),
							EnterPOIPoolDetailsDialog.DIALOG_FRAGMENT_TAG);
				}
			}
		});

		editor = new Intent(getActivity(), POIEditorActivity.class);
		return builder.create();
	}
}
