package com.tormetor.applications.android.maps2go.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.tormetor.applications.android.maps2go.lite.R;

/**
 * Name entry for a POI pool, used both to create a pool and to edit an existing one; isEditing
 * tells the host which case applies.
 */
public class EnterPOIPoolDetailsDialog extends DialogFragment {

	public final static String DIALOG_FRAGMENT_TAG = "EnterPOIPoolDialogDetailsFragment";

	private String nameText;
	private EditText name;
	private Boolean isEditing;

	public String getName() {
		return name.getText().toString();
	}

	public void setName(String nameText) {
		this.nameText = nameText;
	}

	/**
	 * Unboxes isEditing, which stays null until onCreateDialog runs, so call this only after the
	 * dialog is created.
	 */
	public boolean isEditing() {
		return isEditing.booleanValue();
	}

	/**
	 * onCreateDialog sets isEditing to true only while it is still null. A cleared flag therefore
	 * stays false if the dialog is recreated with a preset name.
	 */
	public void clearIsEditing() {
		this.isEditing = false;
	}

	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks.
	 * Each method passes the DialogFragment in case the host needs to query it. */
	public interface NoticeDialogListener {
		public void onDialogPositiveClick(DialogFragment dialog);

		public void onDialogNegativeClick(DialogFragment dialog);
	}

	/* Use this instance of the interface to deliver action events */
	private NoticeDialogListener mListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(android.R.drawable.ic_menu_mylocation);
		builder.setTitle(R.string.menu_position_enter_poi_details);

		// get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// inflate and set the layout for the dialog
		// pass null as the parent view because its going in the dialog layout
		View popUpView = inflater.inflate(R.layout.dialog_enter_poi_pool_details, null);
		name = (EditText) popUpView.findViewById(R.id.poi_pool_name);
		// A preset name means an existing pool is being edited. With no preset or no name view,
		// the flag is reset to false.
		if (name != null && nameText != null) {
			name.setText(nameText);
			if( isEditing == null )
				isEditing = true;
		} else {
			isEditing = false;
		}

		builder.setView(popUpView).setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mListener.onDialogPositiveClick(EnterPOIPoolDetailsDialog.this);
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mListener.onDialogNegativeClick(EnterPOIPoolDetailsDialog.this);
			}
		});
		return builder.create();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the NoticeDialogListener so we can send events to the host
			mListener = (NoticeDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(String.format(getString(R.string.error_must_implement_interface), activity.getClass().getName(), NoticeDialogListener.class.getName()));
		}
	}
}
