// Stand-in for the Facebook Android SDK 3.x FacebookDialog (a sign-in service): the share dialog of a Facebook app, offered only when an installed activity handles its share intent.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Builder fields become share-intent extras; present() launches that intent for a result under
 * REQUEST_CODE.
 */
public class FacebookDialog {

	static final String ACTION_SHARE = "com.facebook.widget.SHARE";
	static final int REQUEST_CODE = 0xface;

	private final Activity activity;
	private final Intent intent;

	public interface Callback {
		void onComplete(PendingCall pendingCall, Bundle data);

		void onError(PendingCall pendingCall, Exception error, Bundle data);
	}

	public static class PendingCall {
		private final int requestCode;

		PendingCall(int requestCode) {
			this.requestCode = requestCode;
		}

		public int getRequestCode() {
			return requestCode;
		}
	}

	public enum ShareDialogFeature {
		SHARE_DIALOG
	}

	private FacebookDialog(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	/**
	 * Features are ignored here, unlike the Facebook SDK, which checks that the installed app
	 * supports them.
	 */
	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		return !context.getPackageManager().queryIntentActivities(new Intent(ACTION_SHARE), 0).isEmpty();
	}

	/** Starts the share activity; its result reaches UiLifecycleHelper.onActivityResult. */
	public PendingCall present() {
		activity.startActivityForResult(intent, REQUEST_CODE);
		return new PendingCall(REQUEST_CODE);
	}

	public static class ShareDialogBuilder {
		private final Activity activity;
		private final Intent intent = new Intent(ACTION_SHARE);

		public ShareDialogBuilder(Activity activity) {
			this.activity = activity;
		}

		public ShareDialogBuilder setDescription(String description) {
			intent.putExtra("description", description);
			return this;
		}

		public ShareDialogBuilder setName(String name) {
			intent.putExtra("name", name);
			return this;
		}

		public ShareDialogBuilder setLink(String link) {
			intent.putExtra("link", link);
			return this;
		}

		public ShareDialogBuilder setPicture(String picture) {
			intent.putExtra("picture", picture);
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(activity, intent);
		}
	}
}
