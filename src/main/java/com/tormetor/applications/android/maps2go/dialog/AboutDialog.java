/*
 * Shows the about box: an alert dialog titled with the about menu string, whose inflated layout
 * holds a web view that renders the about_application HTML with the installed version name filled
 * in.
 */
package com.tormetor.applications.android.maps2go.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.tormetor.applications.android.maps2go.lite.Maps2GoApplication;
import com.tormetor.applications.android.maps2go.lite.R;

public class AboutDialog extends DialogFragment {

	public final static String DIALOG_FRAGMENT_TAG = "AboutDialogFragment";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.menu_about);

		LayoutInflater inflater = getActivity().getLayoutInflater();

		View popUpView = inflater
				.inflate(R.layout.dialog_about, null);
		builder.setView(popUpView);

		WebView aboutTextView = (WebView) popUpView
				.findViewById(R.id.about_text);

		try {
			// The about_application string is a format pattern that receives this package's
			// versionName, and the result is loaded as HTML data with a null base URL.
			aboutTextView.loadDataWithBaseURL(null, String.format(getString(R.string.about_application), Maps2GoApplication
					.getAppContext().getPackageManager()
					.getPackageInfo(Maps2GoApplication.getAppContext().getPackageName(), 0).versionName),
					"text/html", "utf-8", null);
			aboutTextView.setBackgroundColor(Color.TRANSPARENT);
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the web view stays empty and keeps its default
			// background, but the dialog is still returned.
			e.printStackTrace();
		}

		return builder.create();
	}

}
