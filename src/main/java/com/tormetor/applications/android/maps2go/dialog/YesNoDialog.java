package com.tormetor.applications.android.maps2go.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.StringRes;

import com.tormetor.applications.android.maps2go.lite.R;

/**
 * OkDialog with an added "no" button and the positive label changed to "yes".
 */
public class YesNoDialog extends OkDialog {

	public static final String FRAGMENT_TAG = "YesNoDialogFragment";

	@Override
	protected AlertDialog.Builder build( String title, String message ) {
		return super.build( title, message )
				.setNegativeButton( R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ) {
						// The cancel result goes through this dialog's own onActivityResult, which
						// calls the listener only for RESULT_OK.
						onActivityResult( getTargetRequestCode(), Activity.RESULT_CANCELED, null );
					}
				} );
	}

	@Override
	@StringRes
	protected int getPositiveButtonId() {
		return R.string.yes;
	}

	/**
	 * Uses the same argument keys as OkDialog, so its onCreateDialog reads the title and message
	 * unchanged. The request code DIALOG_CODE lets a Yes reach the listener.
	 */
	public static void show( FragmentManager fragmentManager, String title, String message, OnButtonClickListener positiveButtonClickListener ) {
		YesNoDialog dialog = new YesNoDialog();
		dialog.setTargetFragment( null, DIALOG_CODE );
		Bundle arguments = new Bundle();
		arguments.putString( ARG_TITLE, title );
		arguments.putString( ARG_MESSAGE, message );
		dialog.setArguments( arguments );
		dialog.setPositiveButtonClickListener( positiveButtonClickListener );

		dialog.show( fragmentManager, FRAGMENT_TAG );
	}
}
