/*
 * On each broadcast, reads the "notification_display" preference and posts it as both the ticker
 * and the body of a vibrating notification titled "Loocl"; tapping the notification opens
 * LooclWelcomeActivity. A missing preference gives an empty text.
 */
package com.app.loocl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AlarmNotificationReceiver2 extends BroadcastReceiver
{
	static SharedPreferences preferences;

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notif = new Notification(R.drawable.ic_launcher, preferences.getString("notification_display", ""), System.currentTimeMillis());
		// Off and on times in milliseconds, starting with a delay: no wait, vibrate 100, pause
		// 200, vibrate 300.
		notif.vibrate = new long[] { 0 , 100, 200, 300 };

		CharSequence from = "Loocl";
		CharSequence message = preferences.getString("notification_display", "");
		
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, LooclWelcomeActivity.class), 0);
		notif.setLatestEventInfo(context, from, message, contentIntent);

		// Id 1 is shared with AlarmNotificationReceiver, so whichever receiver fires last replaces
		// the notification the other one showed.
		nm.notify(1, notif);
		
		System.gc();
	}
}
