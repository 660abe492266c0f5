/*
 * Builds three alert dialogs on the caller's activity. The rating and comment requests differ only
 * in their texts, and both go through showMarketDialog. The help dialog shows fixed text with an
 * OK button that has no listener, so OK only closes it.
 */
package com.braletor.android.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * The dialogs of Main's menu: a rating request, a request for a comment, and a short help.
 */
public class SupporterUtils {

	public static void showLikeMeDialog(Activity activity) {
		showMarketDialog(activity, "Like me?",
				"If App Mini Manager helps you, please give it a good rating.", "Rate it");
	}

	public static void showNotThatGreat(Activity activity) {
		showMarketDialog(activity, "Not that great?",
				"Please tell us what to improve in a comment, and we will work on it.", "Comment");
	}

	public static void showHelpDialog(Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle("Help")
				.setMessage("Tap a folder to open it.\n\n"
						+ "Long-press a folder or an app for its options.\n\n"
						+ "New apps land in Others.\n\n"
						+ "In Others, tap apps to select them, then Move to puts them in another folder.")
				.setPositiveButton("OK", null).create().show();
	}

	/**
	 * The button opens this app's page in the Market.
	 */
	private static void showMarketDialog(final Activity activity, String title, String message,
			String button) {
		// Cancel also has a null listener, so either button closes the dialog, and only the
		// positive one opens anything.
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
						activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
					}
				}).setNegativeButton("Cancel", null).create().show();
	}
}
