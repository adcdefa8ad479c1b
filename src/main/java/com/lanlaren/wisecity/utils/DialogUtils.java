/*
 * Builds ProgressDialogs tied to an activity without showing them.
 */
package com.lanlaren.wisecity.utils;

import android.app.Activity;
import android.app.ProgressDialog;

/** Progress dialogs; callers set cancelable and show them. */
public class DialogUtils {

	public static ProgressDialog getProgressDialog(Activity activity) {
		return new ProgressDialog(activity);
	}

	public static ProgressDialog getProgressDialogWithMessage(Activity activity, String message) {
		// Starts from the plain dialog, so the two helpers return the same kind of dialog,
		// differing only in the message.
		ProgressDialog pd = getProgressDialog(activity);
		pd.setMessage(message);
		return pd;
	}
}
