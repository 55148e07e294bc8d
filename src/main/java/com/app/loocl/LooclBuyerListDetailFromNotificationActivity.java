/*
 * Opened from a notification, copies each stored "notification_buyer_item_detail_" preference to
 * the matching "buyer_item_detail_" key, then opens LooclBuyerListDetailActivity and closes
 * itself. The detail screen thus reads the same keys it uses when entered from the deal list, and
 * this activity's own layout shows only until that hand-off.
 */
package com.app.loocl;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class LooclBuyerListDetailFromNotificationActivity extends Activity {
    static SharedPreferences preferences;
    static SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Preferences come from the application context, which gives the same default store the
        // rest of the app reads.
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
        editor = preferences.edit();

        setContentView(R.layout.activity_loocl_buyer_list_detail);

        // Each copy falls back to an empty string, 0 or false when the notification key was never
        // written, so the detail keys are overwritten with those defaults rather than keeping
        // values from an earlier item.
        editor.putString("buyer_item_detail_name", preferences.getString("notification_buyer_item_detail_name", ""));
        editor.putInt("buyer_item_detail_id", preferences.getInt("notification_buyer_item_detail_id", 0));
        editor.putString("buyer_item_detail_distance", preferences.getString("notification_buyer_item_detail_distance", ""));
        editor.putString("buyer_item_detail_store_name", preferences.getString("notification_buyer_item_detail_store_name", ""));
        editor.putBoolean("buyer_item_detail_isWork", preferences.getBoolean("notification_buyer_item_detail_isWork", false));
        editor.putBoolean("buyer_item_detail_isExclusive", preferences.getBoolean("notification_buyer_item_detail_isExclusive", false));
        editor.putBoolean("buyer_item_detail_isLimit", preferences.getBoolean("notification_buyer_item_detail_isLimit", false));
        editor.putLong("buyer_item_detail_startedUTime", preferences.getLong("notification_buyer_item_detail_startedUTime", 0));
        editor.putLong("buyer_item_detail_finishedUTime", preferences.getLong("notification_buyer_item_detail_finishedUTime", 0));
        editor.putInt("buyer_item_detail_storeId", preferences.getInt("notification_buyer_item_detail_storeId", 0));
        editor.putInt("buyer_item_detail_category", preferences.getInt("notification_buyer_item_detail_category", 0));
        // Set to true whatever was stored before, so the detail screen treats this entry as if it
        // came from the deal list.
        editor.putBoolean("buyer_item_detail_comeFromDealList", true);
        editor.putString("buyer_item_detail_address", preferences.getString("notification_buyer_item_detail_address", ""));
        editor.putBoolean("buyer_item_detail_favourite", preferences.getBoolean("notification_buyer_item_detail_favourite", false));
        editor.putString("buyer_item_detail_phone", preferences.getString("notification_buyer_item_detail_phone", ""));
        editor.putString("buyer_item_detail_image", preferences.getString("notification_buyer_item_detail_image", ""));
        editor.putString("buyer_item_detail_image_logo", preferences.getString("notification_buyer_item_detail_image_logo", ""));
        editor.putString("buyer_item_detail_image_storefront", preferences.getString("notification_buyer_item_detail_image_storefront", ""));
        editor.putString("buyer_item_detail_lat", preferences.getString("notification_buyer_item_detail_lat", ""));
        editor.putString("buyer_item_detail_lon", preferences.getString("notification_buyer_item_detail_lon", ""));

        // Deal type, discount, prices and item name are copied as strings, in the same form they
        // were stored under the notification keys.
        editor.putString("buyer_item_detail_type", preferences.getString("notification_buyer_item_detail_type", ""));
        editor.putString("buyer_item_detail_discount_value", preferences.getString("notification_buyer_item_detail_discount_value", ""));
        editor.putString("buyer_item_detail_old_price", preferences.getString("notification_buyer_item_detail_old_price", ""));
        editor.putString("buyer_item_detail_now_price", preferences.getString("notification_buyer_item_detail_now_price", ""));
        editor.putString("buyer_item_detail_itemname", preferences.getString("notification_buyer_item_detail_itemname", ""));
        editor.putBoolean("buyer_item_detail_isClaimed", preferences.getBoolean("notification_buyer_item_detail_isClaimed", false));

        editor.putString("buyer_item_detail_details", preferences.getString("notification_buyer_item_detail_details", ""));
        editor.putString("buyer_item_detail_save", preferences.getString("notification_buyer_item_detail_save", ""));
        // commit writes the edits synchronously, so every copied value is in place before the
        // detail activity starts and reads them.
        editor.commit();
        // Calling finish right after startActivity removes this pass-through screen, so back
        // navigation from the detail screen does not return here.
        Intent i = new Intent(this, LooclBuyerListDetailActivity.class);
        startActivity(i);
        finish();

    }
}
