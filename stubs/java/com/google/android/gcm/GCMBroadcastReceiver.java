// Stand-in for the GCM client helper library's GCMBroadcastReceiver (a push service): passes RECEIVE and REGISTRATION broadcasts on to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClassName(context, getGCMIntentServiceClassName(context));
		context.startService(service);
	}

	/** "<package>.GCMIntentService". */
	protected String getGCMIntentServiceClassName(Context context) {
		return GCMRegistrar.getServiceClassName(context);
	}
}
