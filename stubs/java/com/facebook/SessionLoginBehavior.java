// Stand-in for the Facebook Android SDK 3.x SessionLoginBehavior (a sign-in service): how a login is asked for; here every login is the same.
package com.facebook;

public enum SessionLoginBehavior {
	SUPPRESS_SSO
}
