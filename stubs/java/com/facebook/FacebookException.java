// Stand-in for the Facebook Android SDK 3.x FacebookException (a sign-in service): the error its callbacks hand over.
package com.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException(String message) {
		super(message);
	}
}
