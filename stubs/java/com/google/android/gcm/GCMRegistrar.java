// Stand-in for the GCM client helper library's GCMRegistrar (a push service): register() hands a new registration id to the app's GCMIntentService in the REGISTRATION intent the push service sends.
package com.google.android.gcm;

import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	/** Its own preferences file, apart from the app's default ones. */
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** Every device here can take pushes. */
	public static void checkDevice(Context context) {
	}

	/** Nothing in the manifest is needed here. */
	public static void checkManifest(Context context) {
	}

	/** "" until a registration has been handled. */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.putExtra("registration_id", UUID.randomUUID().toString());
		intent.setClassName(context, getServiceClassName(context));
		context.startService(intent);
	}

	/** Nothing here records a registration on the app's server. */
	public static boolean isRegisteredOnServer(Context context) {
		return false;
	}

	static void setRegistrationId(Context context, String regId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	static String getServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
