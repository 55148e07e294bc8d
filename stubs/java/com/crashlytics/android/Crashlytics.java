// Stand-in for the Crashlytics 1.x crash reporter: start() does nothing.
package com.crashlytics.android;

import android.content.Context;

public final class Crashlytics {

	private Crashlytics() {
	}

	public static void start(Context context) {
	}
}
