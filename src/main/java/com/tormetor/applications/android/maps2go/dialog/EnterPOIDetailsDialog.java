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
 * Form for a POI's name, description, phone number and notes. Results go back to the host activity
 * through NoticeDialogListener.
 */
public class EnterPOIDetailsDialog extends DialogFragment {

	public final static String DIALOG_FRAGMENT_TAG = "EnterPOIDetailsDialogFragment";

	private String nameText;
	private EditText name;
	private String descriptionText;
	private EditText description;
	private String phoneNumberText;
	private EditText phoneNumber;
	private String notesText;
	private EditText notes;

	/**
	 * Reads the live field, so it is valid only after onCreateDialog has inflated the layout;
	 * before that, name is null.
	 */
	public String getName() {
		return name.getText().toString();
	}

	/**
	 * Only stores the text. It reaches the field when onCreateDialog runs, so it must be set
	 * before the dialog is shown.
	 */
	public void setName(String nameText) {
		this.nameText = nameText;
	}

	public String getDescription() {
		return description.getText().toString();
	}

	public void setDescription(String descriptionText) {
		this.descriptionText = descriptionText;
	}

	public String getPhoneNumber() {
		return phoneNumber.getText().toString();
	}

	public void setPhoneNumber(String phoneNumberText) {
		this.phoneNumberText = phoneNumberText;
	}

	public String getNotes() {
		return notes.getText().toString();
	}

	public void setNotes(String notesText) {
		this.notesText = notesText;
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
		View popUpView = inflater.inflate(R.layout.dialog_enter_poi_details,
				null);
		name = (EditText) popUpView.findViewById(R.id.poi_name);
		// A null preset leaves the field as the layout defines it. A view missing from the layout
		// is skipped rather than failing.
		if (name != null && nameText != null)
			name.setText(nameText);

		description = (EditText) popUpView.findViewById(R.id.poi_description);
		if (description != null && descriptionText != null)
			description.setText(descriptionText);

		phoneNumber = (EditText) popUpView.findViewById(R.id.poi_phone_number);
		if (phoneNumber != null && phoneNumberText != null)
			phoneNumber.setText(phoneNumberText);

		notes = (EditText) popUpView.findViewById(R.id.poi_notes);
		if (notes != null && notesText != null)
			notes.setText(notesText);

		builder.setView(popUpView)
				.setPositiveButton(R.string.save,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// mListener comes from onAttach, which runs before the dialog is
								// created, so the host receives both button clicks.
								mListener
										.onDialogPositiveClick(EnterPOIDetailsDialog.this);
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								mListener
										.onDialogNegativeClick(EnterPOIDetailsDialog.this);
							}
						});
		return builder.create();
	}

	@Override
	public void onAttach(Activity activity) {
		// The rethrown exception names both the host activity class and the required interface
		// through a format string.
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
