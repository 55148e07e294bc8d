/*
 * Opens the app as a launcher does: it asks the package manager for the launch intent, starts the
 * class that intent names, checks that it is the welcome screen with its start and login views,
 * then prints the visible view tree.
 */
package com.app.loocl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The app's start: the manifest's launcher activity, opened as the host opens it; prints what the first screen shows. */
public class StartTest extends LooclTestCase {

	@Test
	public void startsOnTheWelcomeScreen() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
		Class<? extends Activity> first = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// Passing the launch intent gives the activity the same intent a launcher would send.
		Activity activity = Robolectric.buildActivity(first, launch).setup().get();
		idle();
		assertEquals(LooclWelcomeActivity.class, activity.getClass());
		assertNotNull(activity.findViewById(R.id.start_img));
		assertNotNull(activity.findViewById(R.id.login_img));
		System.out.println("Started " + first.getName() + " against " + base);
		print(activity.getWindow().getDecorView(), "");
	}

	private void print(View view, String indent) {
		// Depth-first walk: a view that is not VISIBLE returns before its children, so its whole
		// subtree is left out. A view with neither id nor text is not printed but is still
		// descended into. For example, a TextView "Hi" two levels below the decor view prints with
		// four spaces of indent.
		if (view.getVisibility() != View.VISIBLE) return;
		String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		if (!id.isEmpty() || !text.isEmpty()) System.out.println(indent + view.getClass().getSimpleName() + id + text);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
