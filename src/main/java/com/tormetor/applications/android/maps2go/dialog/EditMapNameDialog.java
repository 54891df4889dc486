package com.tormetor.applications.android.maps2go.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.tormetor.applications.android.maps2go.lite.R;

/**
 * Name entry for a map about to be downloaded. Results go back to the host activity through
 * NoticeDialogListener.
 */
public class EditMapNameDialog extends DialogFragment {

	public final static String DIALOG_FRAGMENT_TAG = "EditMapNameDialogFragment";

	private String nameText;
	private EditText name;

	public String getName() {
		return name.getText().toString();
	}

	/**
	 * Only stores the text; it reaches the field when onCreateDialog runs.
	 */
	public void setName(String nameText) {
		this.nameText = nameText;
	}

	public EditText getNameControl() {
		return name;
	}

	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks. */
	public interface NoticeDialogListener {
		public void onDialogPositiveClick(DialogFragment dialog);

		public void onDialogNegativeClick(DialogFragment dialog);
	}

	private NoticeDialogListener mListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		name = (EditText) getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_map_name, null);
		if (nameText != null)
			name.setText(nameText);

		return new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_edit_map_name_title).setView(name)
				.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mListener.onDialogPositiveClick(EditMapNameDialog.this);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mListener.onDialogNegativeClick(EditMapNameDialog.this);
					}
				}).create();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (NoticeDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(String.format(getString(R.string.error_must_implement_interface), activity.getClass().getName(), NoticeDialogListener.class.getName()));
		}
	}
}
