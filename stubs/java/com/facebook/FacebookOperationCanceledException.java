// Stand-in for the Facebook Android SDK 3.x FacebookOperationCanceledException (a sign-in service): a login or dialog the user cancelled.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
