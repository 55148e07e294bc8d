// Stand-in for the Facebook Android SDK 3.x UiLifecycleHelper (a sign-in service): passes activity results to the active session and to a tracked share dialog.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

	private final Activity activity;
	private FacebookDialog.PendingCall pendingCall;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * The dialog callback is called only for the tracked share dialog's request code: an OK result
	 * completes it, any other result is an error.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback facebookDialogCallback) {
		Session session = Session.getActiveSession();
		if (session != null)
			session.onActivityResult(activity, requestCode, resultCode, data);
		if (pendingCall == null || pendingCall.getRequestCode() != requestCode)
			return;
		FacebookDialog.PendingCall call = pendingCall;
		pendingCall = null;
		Bundle results = (data != null && data.getExtras() != null) ? data.getExtras() : new Bundle();
		if (resultCode == Activity.RESULT_OK)
			facebookDialogCallback.onComplete(call, results);
		else
			facebookDialogCallback.onError(call, new FacebookOperationCanceledException("The share was cancelled."), results);
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
		this.pendingCall = pendingCall;
	}
}
