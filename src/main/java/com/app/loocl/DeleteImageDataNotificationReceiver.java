/*
 * Removes expired cached images from the default shared preferences. Two parallel JSON arrays,
 * "img_name_array" and "img_time_array", describe the same entries index by index: a preference
 * key holding an image and its expiry time in seconds. Expired keys are removed, and both arrays
 * are rewritten with only the surviving entries, still in their original order.
 */
package com.app.loocl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

public class DeleteImageDataNotificationReceiver extends BroadcastReceiver{
	/**
	 * Static, so every receiver instance shares them; both are reassigned on each broadcast before
	 * use.
	 */
	static SharedPreferences preferences;
	static SharedPreferences.Editor editor;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		editor = preferences.edit();
		
		final Calendar cal = Calendar.getInstance();
		
		JSONArray imgNameArr, imgTimeArr, newImgNameArr, newImgTimeArr;

		try {
			imgNameArr = new JSONArray(
					preferences.getString("img_name_array", "[]"));
			imgTimeArr = new JSONArray(
					preferences.getString("img_time_array", "[]"));
			newImgNameArr = new JSONArray();
			newImgTimeArr = new JSONArray();

			// Both arrays are indexed by the same i, so they must stay the same length.
			for (int i = 0; i < imgTimeArr.length(); i++) {
				// Expiry is stored in seconds, so current milliseconds are divided by 1000: a
				// stored 1700 against a clock of 1800000 ms (1800 s) is expired.
				if (imgTimeArr.getLong(i) < cal.getTimeInMillis() / 1000) {
					editor.remove(imgNameArr.getString(i));
					editor.commit();
				} else {
					newImgNameArr.put(imgNameArr.getString(i));
					newImgTimeArr.put(imgTimeArr.getString(i));
				}
			}

			// Runs after the loop, so the arrays are replaced even when nothing expired.
			editor.putString("img_name_array", newImgNameArr.toString());
			editor.putString("img_time_array", newImgTimeArr.toString());
			editor.commit();

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		System.gc();
		
	}

}
