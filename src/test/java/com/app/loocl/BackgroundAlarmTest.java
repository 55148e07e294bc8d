/*
 * Checks that both alarm receivers turn the text stored under notification_display into
 * notification 1, whose tap intent targets the welcome screen. Each receiver gets its own
 * broadcast, and the tray is cleared after each one, so the second receiver is judged on its own
 * notification and not on the first one's.
 */
package com.app.loocl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

/** The alarm receivers, run by a broadcast to them as an alarm delivers it. */
public class BackgroundAlarmTest extends LooclTestCase {

	@Test
	public void alarmsPostTheStoredTextThatOpensTheWelcomeScreen() {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		prefs().edit().putString("notification_display", "Your claimed deal starts soon.").commit();
		// The same stored text serves both receivers, since both are expected to post it the same
		// way.
		for (Class<?> receiver : new Class<?>[] { AlarmNotificationReceiver.class, AlarmNotificationReceiver2.class }) {
			app.sendBroadcast(new Intent(app, receiver));
			idle();
			Notification n = shadowOf(nm).getNotification(1);
			assertEquals("Your claimed deal starts soon.", shadowOf(n).getContentText().toString());
			assertEquals(LooclWelcomeActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
			// Clearing the tray keeps the next receiver from passing on the notification that the
			// previous one left under id 1.
			nm.cancelAll();
		}
	}
}
