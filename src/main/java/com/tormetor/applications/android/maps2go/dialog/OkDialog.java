/*
 * Shows a message dialog with one positive button, built from title and message arguments, and can
 * run a listener when that button is pressed. A press goes through this fragment's own
 * onActivityResult with the target request code, and the listener runs only if that code equals
 * DIALOG_CODE. Subclasses change the buttons by overriding build and getPositiveButtonId.
 */
package com.tormetor.applications.android.maps2go.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;

import com.tormetor.applications.android.maps2go.lite.R;

public class OkDialog extends DialogFragment {

	public interface OnButtonClickListener {
		void buttonClicked();
	}

	public final static String FRAGMENT_TAG = "OkDialogFragment";
	/**
	 * onActivityResult needs this request code before it calls the positive listener.
	 */
	public static final int DIALOG_CODE = 222;
	public static final String ARG_TITLE = "title";
	public static final String ARG_MESSAGE = "message";

	private OnButtonClickListener positiveButtonClickListener;

	protected AlertDialog.Builder build( String title, String message ) {
		return new AlertDialog.Builder( getActivity() )
				.setTitle( title )
				.setMessage( message )
				.setPositiveButton( getPositiveButtonId(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ) {
						// This calls this fragment's own onActivityResult rather than a target
						// fragment's, and passes no intent data.
						onActivityResult( getTargetRequestCode(), Activity.RESULT_OK, null );
					}
				} );
	}

	@StringRes
	protected int getPositiveButtonId() {
		return R.string.ok;
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ) {
		Bundle arguments = getArguments();

		String title = arguments.getString( ARG_TITLE );
		// Missing arguments become empty strings, so the builder always gets non-null text.
		if ( title == null ) title = "";

		String message = arguments.getString( ARG_MESSAGE );
		if ( message == null ) message = "";

		return build( title, message ).create();
	}

	public void setPositiveButtonClickListener( OnButtonClickListener positiveButtonClickListener ) {
		this.positiveButtonClickListener = positiveButtonClickListener;
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );
		if ( requestCode == DIALOG_CODE && resultCode == Activity.RESULT_OK && positiveButtonClickListener != null ) {
			positiveButtonClickListener.buttonClicked();
		}
	}

	/**
	 * Opens the dialog with the given texts under FRAGMENT_TAG. This method sets no target request
	 * code and no listener.
	 */
	public static void show( FragmentManager fragmentManager, String title, String message ) {
		OkDialog dialog = new OkDialog();
		Bundle arguments = new Bundle();
		arguments.putString( ARG_TITLE, title );
		arguments.putString( ARG_MESSAGE, message );
		dialog.setArguments( arguments );

		dialog.show( fragmentManager, FRAGMENT_TAG );
	}
}
