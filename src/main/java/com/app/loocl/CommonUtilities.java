package com.app.loocl;

import android.content.Context;
import android.content.Intent;

/**
 * Helper class used to communicate data between activities.
 */
public final class CommonUtilities {

	// give your server registration url here
	static final String SERVER_URL = "http://api.server.example/index.php/device?token=";

	// Google project id
	static final String SENDER_ID = "YOUR_SENDER_ID";

	/**
	 * Tag used on log messages.
	 */
	static final String TAG = "LOOCL_GCM";

	/**
	 * Broadcast action sent by displayMessage; a receiver gets the message only if its filter
	 * matches this exact string.
	 */
	static final String DISPLAY_MESSAGE_ACTION = "com.app.loocl.DISPLAY_MESSAGE";

	/**
	 * Key under which displayMessage puts the text in the broadcast intent.
	 */
	static final String EXTRA_MESSAGE = "message";

	/**
	 * Notifies UI to display a message.
	 * 
	 * @param context
	 *            application's context.
	 * @param message
	 *            message to be displayed.
	 */
	static void displayMessage(Context context, String message) {
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}
}
