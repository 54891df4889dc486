/*
 * Shows a dialog with one text field for an address and reports OK or Cancel to the host activity,
 * which must implement NoticeDialogListener. onAttach fails at once with a ClassCastException if
 * the host does not implement it. The host reads the typed text through getSearchString, usually
 * from its onDialogPositiveClick.
 */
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
 * Entry of an address to search for. Results go back to the host activity through
 * NoticeDialogListener.
 */
public class SearchAddressDialog extends DialogFragment {

	public final static String DIALOG_FRAGMENT_TAG = "SearchAddressDialogFragment";

	/**
	 * Created in onCreateDialog, so it is null, and getSearchString cannot be used, before the
	 * dialog has been built.
	 */
	private EditText searchString;

	public String getSearchString() {
		return searchString.getText().toString();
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
		// The layout's root is the EditText itself, so the inflated view is cast directly and used
		// as the whole dialog content; no parent is passed because AlertDialog supplies the
		// container.
		searchString = (EditText) getActivity().getLayoutInflater().inflate(R.layout.dialog_search_address, null);

		return new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_search_address_title).setView(searchString)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mListener.onDialogPositiveClick(SearchAddressDialog.this);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mListener.onDialogNegativeClick(SearchAddressDialog.this);
					}
				}).create();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// If the cast fails, it is rethrown with a message that names both the host class and
			// the required interface.
			mListener = (NoticeDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(String.format(getString(R.string.error_must_implement_interface), activity.getClass().getName(), NoticeDialogListener.class.getName()));
		}
	}
}
