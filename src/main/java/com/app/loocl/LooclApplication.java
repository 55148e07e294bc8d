package com.app.loocl;

import android.app.Application;
import android.content.Intent;

/**
 * The application. Activities report onResume/onPause here, and LooclService polls
 * isActivityVisible to tell when the app goes to the foreground or the background.
 */
public class LooclApplication extends Application {

	// Stays true while moving between screens: the old screen pauses before the new one resumes.
	private static boolean activityVisible;

	@Override
	public void onCreate() {
		super.onCreate();
		startService(new Intent(this, LooclService.class));
	}

	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}
}
