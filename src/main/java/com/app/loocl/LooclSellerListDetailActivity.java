/*
 * Shows one seller deal from values kept in default shared preferences and lets the seller stop,
 * reschedule, clear or delete it. onCreate picks the live or scheduled layout from the
 * seller_item_detail_isLive flag. It fills the pictures from cached Base64 strings or background
 * downloads, then either runs a half-second countdown for a live deal or prints the scheduled
 * time. Each action dialog opens the shared progress dialog and starts an AsyncTask that calls
 * LooclApiConnection off the main thread; its onPostExecute dismisses the dialog, rewrites
 * preferences and recreates or finishes the screen. Because everything is read back from
 * preferences, recreate() is how any change of state reaches the display.
 */
package com.app.loocl;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Nearly all screen state lives in preferences; the fields hold only views, helpers, the shared
 * progress dialog and the in-flight flag that the inner tasks share with the countdown.
 */
public class LooclSellerListDetailActivity extends Activity {

    /**
     * preferences is static, so DownloadAsyncTask reads it through the class name. Every onCreate
     * reassigns both.
     */
    static SharedPreferences preferences;
    /**
     * One editor serves onCreate's handlers, writeLocalData and the delete task. Each batch of
     * puts is committed synchronously before the screen recreates or finishes, so the next
     * onCreate reads the new values.
     */
    SharedPreferences.Editor editor;
    /**
     * Built from the application context in onCreate and used both for analytics events and for
     * every server call made by the inner tasks.
     */
    LooclApiConnection looclApiConnection;
    /**
     * Kept as fields because DownloadAsyncTask and DownloadLogoAsyncTask set these bitmaps after
     * onCreate has returned.
     */
    ImageView img, des_img;
    /**
     * True while a stop request is in flight. The countdown keeps polling but neither redraws nor
     * handles expiry, so an ending deal cannot recreate the screen under the running task.
     */
    boolean doing = false;
    /** Runs the live countdown; its posts are removed when the screen is destroyed. */
    Handler handler;

    /**
     * Shared by the stop, update and delete tasks; each one dismisses whatever dialog this field
     * holds when its onPostExecute runs.
     */
    ProgressDialog psDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fixed to portrait, so turning the device does not cause the configuration change that
        // would rebuild this screen and restart its countdown.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
        editor = preferences.edit();

        looclApiConnection = new LooclApiConnection(getApplication());
        // Logs a view event with the deal name from preferences; the name is empty when that key
        // has never been written.
        looclApiConnection.SendAnalyticsEvent(1, "Viewed", preferences.getString("seller_item_detail_name", ""), -1);

        TextView edit;
        TextView clear;
        // The live flag decides the layout. A live deal only offers stopping; every other deal
        // gets edit and clear buttons whose labels depend on the scheduled flag.
        if (preferences.getBoolean("seller_item_detail_isLive", false)) {
            setContentView(R.layout.activity_loocl_seller_live_item_detail);
            TextView stop = (TextView) findViewById(R.id.stop);
            stop.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Builder alertDialog = new Builder(LooclSellerListDetailActivity.this);

                    alertDialog.setCancelable(false);

                    alertDialog.setTitle("Stop Deal Now");
                    alertDialog.setMessage("Are you sure you want to stop this deal early?");

                    alertDialog.setPositiveButton(
                            "Stop Deal",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Set before the task starts so the countdown freezes at once.
                                    // StopDealAsyncTask clears it again in onPostExecute for
                                    // result codes 0, 1, 2 and 3.
                                    doing = true;
                                    psDialog = ProgressDialog.show(LooclSellerListDetailActivity.this,
                                            "Message", "Stoppping deal, please wait...");
                                    // Only the stop request runs in the background; reloading the
                                    // deal and rebuilding the screen happen in the task's
                                    // onPostExecute.
                                    new StopDealAsyncTask().execute();
                                }
                            });

                    alertDialog.setNegativeButton(
                            "Continue Deal",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    alertDialog.show();
                }
            });
        } else {
            setContentView(R.layout.activity_loocl_seller_scheduled_item_detail);
            edit = (TextView) findViewById(R.id.edit);
            clear = (TextView) findViewById(R.id.clear);

            // An unscheduled deal reuses the same two buttons: edit becomes a scheduling entry and
            // clear becomes delete, matching the branch the clear handler takes on the same flag.
            if (!preferences.getBoolean("seller_item_detail_isScheduled", false)) {
                edit.setText("Schedule");
                clear.setText("Delete");
            }

            edit.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The deal type, stored as "1" to "4", chooses the editor screen. With no
                    // stored value the default "1" opens the single-item editor; any other value
                    // makes the tap do nothing.
                    if (preferences.getString("seller_create_new_deal_mode", "1").equals("1")) {
                        Intent i = new Intent(
                                LooclSellerListDetailActivity.this,
                                LooclSellerDiscountASingleItemActivity.class);
                        startActivity(i);
                    } else if (preferences.getString("seller_create_new_deal_mode", "1").equals("2")) {
                        Intent i = new Intent(
                                LooclSellerListDetailActivity.this,
                                LooclSellerDiscountAProductRangeActivity.class);
                        startActivity(i);
                    } else if (preferences.getString("seller_create_new_deal_mode", "1").equals("3")) {
                        Intent i = new Intent(
                                LooclSellerListDetailActivity.this,
                                LooclSellerFreeGiftWithPurchaseActivity.class);
                        startActivity(i);

                    } else if (preferences.getString("seller_create_new_deal_mode", "1").equals("4")) {
                        Intent i = new Intent(
                                LooclSellerListDetailActivity.this,
                                LooclSellerBuyXGet1FreeActivity.class);
                        startActivity(i);
                    }
                }
            });

            clear.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Re-reads the flag at tap time, so the branch follows the stored state rather
                    // than the labels chosen in onCreate.
                    if (preferences.getBoolean("seller_item_detail_isScheduled", false)) {
                        Builder alertDialog = new Builder(LooclSellerListDetailActivity.this);

                        alertDialog.setCancelable(false);

                        alertDialog.setTitle("Clear Schedule");
                        alertDialog.setMessage("Are you sure you want to clear this deal's schedule?");

                        alertDialog.setPositiveButton(
                                "Clear Schedule",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Keeps only the hour, minute and second of the stored
                                        // start and moves it to a fixed day in 1970 in the device
                                        // time zone, then stores it back in seconds. The end time
                                        // gets the same treatment. Its time of day is all the live
                                        // countdown uses, since that countdown copies today's date
                                        // onto it.
                                        Calendar cal = Calendar.getInstance();
                                        cal.setTimeInMillis(preferences.getLong("seller_create_new_deal_start_time", 0) * 1000);
                                        cal.set(Calendar.YEAR, 1970);
                                        cal.set(Calendar.MONTH, Calendar.JANUARY);
                                        cal.set(Calendar.DATE, 3);
                                        editor.putLong("seller_create_new_deal_start_time", cal.getTimeInMillis() / 1000);
                                        Calendar cal2 = Calendar.getInstance();
                                        cal2.setTimeInMillis(preferences.getLong("seller_create_new_deal_end_time", 0) * 1000);
                                        cal2.set(Calendar.YEAR, 1970);
                                        cal2.set(Calendar.MONTH, Calendar.JANUARY);
                                        cal2.set(Calendar.DATE, 3);
                                        editor.putLong("seller_create_new_deal_end_time", cal2.getTimeInMillis() / 1000);

                                        editor.putBoolean("seller_item_detail_isScheduled", false);
                                        editor.putBoolean("seller_create_new_deal_sun", false);
                                        editor.putBoolean("seller_create_new_deal_mon", false);
                                        editor.putBoolean("seller_create_new_deal_tue", false);
                                        editor.putBoolean("seller_create_new_deal_wed", false);
                                        editor.putBoolean("seller_create_new_deal_thu", false);
                                        editor.putBoolean("seller_create_new_deal_fri", false);
                                        editor.putBoolean("seller_create_new_deal_sat", false);
                                        editor.putBoolean("seller_item_detail_isLive", false);
                                        editor.putBoolean("seller_item_detail_isScheduled", false);
                                        // Committed before the task starts. Because doing stays
                                        // false on this path, a successful update recreates the
                                        // screen, which then shows the Schedule and Delete labels.
                                        editor.commit();
                                        psDialog = ProgressDialog.show(LooclSellerListDetailActivity.this,
                                                "Message", "Updating deal, please wait...");
                                        new UpdateDealAsyncTask().execute();
                                    }
                                });

                        alertDialog.setNegativeButton(
                                "Keep Schedule",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        alertDialog.show();

                    } else {
                        Builder alertDialog = new Builder(LooclSellerListDetailActivity.this);

                        alertDialog.setCancelable(false);

                        alertDialog.setTitle("Delete Deal");
                        alertDialog.setMessage("Are you sure you want to delete this deal entirely?");

                        alertDialog.setPositiveButton(
                                "Delete Deal",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Delete sets no flag; on success its task finishes the
                                        // activity instead of recreating it.
                                        psDialog = ProgressDialog.show(LooclSellerListDetailActivity.this,
                                                "Message", "Deleting deal, please wait...");
                                        new DeleteDealAsyncTask().execute();
                                    }
                                });

                        alertDialog.setNegativeButton(
                                "Keep Deal",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        alertDialog.show();
                    }
                }
            });
        }

        img = (ImageView) findViewById(R.id.img);

        ImageView img_flag = (ImageView) findViewById(R.id.img_flag);
        TextView description = (TextView) findViewById(R.id.description);
        TextView img_description = (TextView) findViewById(R.id.img_description);
        des_img = (ImageView) findViewById(R.id.des_img);
        TextView sub_des_text = (TextView) findViewById(R.id.sub_des_text);
        ImageView clock = (ImageView) findViewById(R.id.clock);
        TextView sub_des_text2 = (TextView) findViewById(R.id.sub_des_text2);
        final TextView sub_des_text3 = (TextView) findViewById(R.id.sub_des_text3);

        if (!preferences.getBoolean("seller_item_detail_isLive", false))
            sub_des_text2.setText("Scheduled for");

        // The deal picture is cached as a Base64 string under seller_item_ plus the deal id, with
        // id 0 when none is stored. A cached string is still decoded only after a one-second
        // delay; without one, the download task starts after the same delay.
        if (!preferences.getString("seller_item_" + String.valueOf(preferences.getInt("seller_item_detail_id", 0)), "").equals("")) {
            Handler handler1 = new Handler();
            Runnable update_runnable1 = new Runnable() {
                public void run() {
                    String imgStr = preferences.getString("seller_item_" + String.valueOf(preferences.getInt("seller_item_detail_id", 0)), "");
                    byte[] imgbyte = Base64.decode(imgStr.getBytes(), Base64.DEFAULT);
                    InputStream stream = new ByteArrayInputStream(imgbyte);
                    // When the bytes do not form a decodable image, decodeStream returns null and
                    // the view is left without a bitmap.
                    img.setImageBitmap(BitmapFactory.decodeStream(stream));
                }
            };
            handler1.postDelayed(update_runnable1, 1000);
            System.gc();

        } else {
            Handler handler1 = new Handler();
            Runnable update_runnable1 = new Runnable() {
                public void run() {
                    new DownloadAsyncTask().execute();
                }
            };
            handler1.postDelayed(update_runnable1, 1000);
        }

        // The store logo uses the same scheme under seller_store_img, but a cached logo is decoded
        // at once rather than after a delay.
        if (!preferences.getString("seller_store_img", "").equals("")) {
            String imgStrLogo = preferences.getString("seller_store_img", "");
            byte[] imgbyte = Base64.decode(imgStrLogo.getBytes(), Base64.DEFAULT);
            InputStream stream = new ByteArrayInputStream(imgbyte);
            des_img.setImageBitmap(BitmapFactory.decodeStream(stream));
        } else {
            Handler handler1 = new Handler();
            Runnable update_runnable1 = new Runnable() {
                public void run() {
                    new DownloadLogoAsyncTask().execute();
                }
            };
            handler1.postDelayed(update_runnable1, 1000);
        }

        description.setText(preferences.getString("seller_item_detail_name", ""));
        img_description.setText(preferences.getString("seller_store_name", ""));
        img_flag.setVisibility(View.INVISIBLE);

        // The limit flag only toggles this line's visibility; its text comes from the layout.
        if (!preferences.getBoolean("seller_item_detail_isLimit", false))
            sub_des_text.setVisibility(View.INVISIBLE);

        // Three display cases: a deal neither live nor scheduled hides the clock and both time
        // lines, a live deal runs a countdown, and a scheduled deal shows a fixed day and time.
        if (!preferences.getBoolean("seller_item_detail_isLive", false)
                && !preferences.getBoolean("seller_item_detail_isScheduled", false)) {

            clock.setVisibility(View.INVISIBLE);
            sub_des_text2.setVisibility(View.INVISIBLE);
            sub_des_text3.setVisibility(View.INVISIBLE);

        } else if (preferences.getBoolean("seller_item_detail_isLive", false)) {
            // Assigned only in this branch, which is why onDestroy checks it for null.
            handler = new Handler();
            Runnable update_runnable = new Runnable() {
                public void run() {
                    Calendar c = Calendar.getInstance();
                    // cMid takes the hour, minute and second of the stored end time with today's
                    // date, so the target is today's occurrence of that time. Once the clock
                    // passes it, diff is zero or negative and the expiry branch runs.
                    Calendar cMid = Calendar.getInstance();
                    cMid.setTimeInMillis(preferences.getLong("seller_create_new_deal_end_time", 0) * 1000);
                    cMid.set(Calendar.YEAR, c.get(Calendar.YEAR));
                    cMid.set(Calendar.MONTH, c.get(Calendar.MONTH));
                    cMid.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH));

                    // Both values are truncated to whole seconds before subtracting.
                    long diff = cMid.getTimeInMillis() / 1000 - c.getTimeInMillis() / 1000;

                    if (!doing) {
                        if (diff > 0) {
                            // Example: diff 3725 gives h 1, leaving m = 125 seconds, so me is 2
                            // and s is 5, shown as "Time remaining 01:02:05".
                            int h = (int) diff / (3600);
                            if (h * 3600 > diff)
                                h--;

                            int m = (int) diff - h * 3600;
                            int me = m / (60);
                            if (me * 60 > m)
                                me--;

                            int s = m - me * 60;

                            sub_des_text3.setText("Time remaining " + String.format("%02d", h) + ":" +
                                    String.format("%02d",
                                            me) + ":" + String.format("%02d", s));
                            // Reschedules itself every half second while time remains. The expiry
                            // branch does not repost, so the loop ends there, and the rebuilt
                            // screen starts a new one only if the deal is live again.
                            handler.postDelayed(this, 500);
                        } else {
                            // On expiry a repeating deal has its end time pushed to the next
                            // flagged weekday and stops being live. A one-off deal loses both its
                            // live and scheduled flags. Either way the screen is rebuilt from the
                            // new preferences.
                            if (preferences.getBoolean("seller_create_new_deal_repeat", false)) {
                                Calendar ca = Calendar.getInstance();
                                ca.setTimeInMillis(preferences.getLong("seller_create_new_deal_end_time", 0) * 1000);
                                int point = 0;

                                // point is the weekday of the stored end time as an index into the
                                // recurring-days string, where 0 is Sunday and 6 is Saturday, the
                                // same order writeLocalData uses for the sun to sat flags.
                                if (ca.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                                    point = 0;
                                if (ca.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)
                                    point = 1;
                                if (ca.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY)
                                    point = 2;
                                if (ca.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY)
                                    point = 3;
                                if (ca.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY)
                                    point = 4;
                                if (ca.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)
                                    point = 5;
                                if (ca.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
                                    point = 6;

                                int nextReurringDay = 0;

                                // Scans the seven weekdays starting with the day after point and
                                // wrapping round. The first branch covers indexes point+1 to 6;
                                // the second wraps to 0 and reaches point itself when j is 6.
                                // Example: point 5 checks 6, 0, 1, 2, 3, 4, 5. The default
                                // "0000000" matches nothing, leaving the result at 0.
                                for (int j = 0; j < 7; j++) {
                                    if (j + point + 2 <= 7 && preferences.getString("seller_create_new_deal_recurring_days", "0000000").substring(j + point + 1, j + point + 2).equals("1")) {
                                        nextReurringDay = j + point + 1;
                                        break;
                                    } else if (j + point + 2 > 7 && preferences.getString("seller_create_new_deal_recurring_days", "0000000").substring(j + point - 6, j + point - 5).equals("1")) {
                                        nextReurringDay = j + point - 6;
                                        break;
                                    }
                                }

                                // Adding 7 keeps the difference non-negative before the modulo.
                                // Example: the deal ends on a Friday (point 5) and only Monday is
                                // flagged, "0100000". The scan finds index 1, giving (1 + 7 - 5 -
                                // 1) % 7 + 1 = 3 days, so the end time moves forward by 259200
                                // seconds; a deal on its end day alone moves 7 days. If no day is
                                // flagged, the value stays 0 and the shift is 7 - point days.
                                nextReurringDay += 7;
                                long increaseTime = ((nextReurringDay - point - 1) % 7 + 1) * 86400;
                                // The shift is added to the stored end value in seconds, so the
                                // time of day is kept and the date moves forward from the previous
                                // end date, not from today.
                                long newFinishedTime = preferences.getLong("seller_create_new_deal_end_time", 0) + increaseTime;
                                editor.putLong("seller_create_new_deal_end_time", newFinishedTime);
                                editor.putBoolean("seller_item_detail_isLive", false);
                                editor.commit();
                            } else {
                                editor.putBoolean("seller_item_detail_isScheduled", false);
                                editor.putBoolean("seller_item_detail_isLive", false);
                                editor.commit();
                            }
                            // recreate() destroys this instance, and onDestroy then removes any
                            // countdown posts still pending.
                            recreate();
                        }
                    } else {
                        // While a stop is pending the runnable only reposts itself, leaving the
                        // last time shown in place.
                        handler.postDelayed(this, 500);
                    }
                }
            };
            handler.postDelayed(update_runnable, 0);
        } else {
            // A scheduled deal shows the date of its end time combined with the hour, minute and
            // second of its start. The format gives an English short weekday, day/month/year and a
            // 24-hour time, all in the device time zone.
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("EE dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
            calendar.setTimeInMillis(preferences.getLong("seller_create_new_deal_end_time", 0) * 1000);

            Calendar calendar2 = Calendar.getInstance();
            calendar2.setTimeInMillis(preferences.getLong("seller_create_new_deal_start_time", 0) * 1000);

            calendar.set(
                    Calendar.HOUR_OF_DAY,
                    calendar2.get(Calendar.HOUR_OF_DAY));
            calendar.set(
                    Calendar.MINUTE,
                    calendar2.get(Calendar.MINUTE));
            calendar.set(
                    Calendar.SECOND,
                    calendar2.get(Calendar.SECOND));

            String formattedDate = df.format(calendar.getTime());
            sub_des_text3.setText(formattedDate);
        }
        System.gc();
    }

    /**
     * Copies one server deal into two groups of keys: the seller_item_detail_* values this screen
     * reads in onCreate, and the seller_create_new_deal_* values read by the edit handler and the
     * countdown. The stop task calls it just before recreate(), so the rebuilt screen reflects the
     * server's state.
     */
    void writeLocalData(LooclDataStructure.LooclSellerListItem item) {
        editor.putString("seller_item_detail_name", item.dealName);
        editor.putString("seller_item_detail_imageName", item.image);
        editor.putInt("seller_item_detail_id", item.dealId);
        editor.putBoolean("seller_item_detail_isExclusive", item.isExclusive);
        editor.putBoolean("seller_item_detail_isLimit", item.isLimit);
        editor.putBoolean("seller_item_detail_isScheduled", item.isScheduled);
        editor.putBoolean("seller_item_detail_isLive", item.isLive);
        // The first batch is committed on its own; the same editor then collects the edit-mode
        // batch, committed at the end.
        editor.commit();

        editor.putBoolean("deal_edit_mode", true);
        editor.putBoolean("seller_create_new_deal_limit", item.isLimit);
        editor.putBoolean("seller_create_new_deal_exclusive", item.isExclusive);
        // Copies the deal's cached picture string, which is empty when no picture has been cached
        // for this id.
        editor.putString("seller_create_new_deal_img", preferences.getString("seller_item_" + String.valueOf(item.dealId), ""));

        // Repeat is on when any character is "1". The seven flags below read positions 0 to 6 as
        // Sunday to Saturday, so recurring_days needs at least seven characters or subSequence
        // throws.
        if (item.recurring_days.contains("1"))
            editor.putBoolean("seller_create_new_deal_repeat", true);
        else
            editor.putBoolean("seller_create_new_deal_repeat", false);

        editor.putString(
                "seller_create_new_deal_recurring_days",
                item.recurring_days);
        if (item.recurring_days.subSequence(0, 1).equals("1"))
            editor.putBoolean("seller_create_new_deal_sun", true);
        else
            editor.putBoolean("seller_create_new_deal_sun", false);
        if (item.recurring_days.subSequence(1, 2).equals("1"))
            editor.putBoolean("seller_create_new_deal_mon", true);
        else
            editor.putBoolean("seller_create_new_deal_mon", false);
        if (item.recurring_days.subSequence(2, 3).equals("1"))
            editor.putBoolean("seller_create_new_deal_tue", true);
        else
            editor.putBoolean("seller_create_new_deal_tue", false);
        if (item.recurring_days.subSequence(3, 4).equals("1"))
            editor.putBoolean("seller_create_new_deal_wed", true);
        else
            editor.putBoolean("seller_create_new_deal_wed", false);
        if (item.recurring_days.subSequence(4, 5).equals("1"))
            editor.putBoolean("seller_create_new_deal_thu", true);
        else
            editor.putBoolean("seller_create_new_deal_thu", false);
        if (item.recurring_days.subSequence(5, 6).equals("1"))
            editor.putBoolean("seller_create_new_deal_fri", true);
        else
            editor.putBoolean("seller_create_new_deal_fri", false);
        if (item.recurring_days.subSequence(6, 7).equals("1"))
            editor.putBoolean("seller_create_new_deal_sat", true);
        else
            editor.putBoolean("seller_create_new_deal_sat", false);
        editor.putLong("seller_create_new_deal_start_time", item.start_time);
        editor.putLong("seller_create_new_deal_end_time", item.finishedUTime);
        editor.commit();

        // Each deal mode maps its own server fields onto the shared name and price keys, so one
        // key holds different things per mode. Mode 2 puts the discount amount in the
        // original-price key. Mode 3 puts the free product in the name and original-price keys and
        // gives the paid product its own keys. Mode 4 puts the minimum amount in the
        // discount-price key. Any other mode leaves the mode and price keys as they were.
        if (item.dealMode == 1) {
            editor.putString("seller_create_new_deal_mode", "1");
            editor.putString("seller_create_new_deal_name", item.item_name);
            editor.putString("seller_create_new_deal_original_price", item.original_price);
            editor.putString("seller_create_new_deal_discount_price", item.discount_amount);
            // false marks a percentage discount; any other discount_type string stores true.
            if (item.discount_type.equals("%"))
                editor.putBoolean("seller_create_new_deal_unit", false);
            else
                editor.putBoolean("seller_create_new_deal_unit", true);
            editor.commit();
        } else if (item.dealMode == 2) {
            editor.putString("seller_create_new_deal_mode", "2");
            editor.putString("seller_create_new_deal_name", item.item_name);
            editor.putString("seller_create_new_deal_original_price", item.discount_amount);
            editor.commit();
        } else if (item.dealMode == 3) {
            editor.putString("seller_create_new_deal_mode", "3");
            editor.putString("seller_create_new_deal_name", item.free_product);
            editor.putString("seller_create_new_deal_original_price", item.free_product_value);

            editor.putString("seller_create_new_deal_purchase_item_name", item.paid_product);
            editor.putString("seller_create_new_deal_discount_price", item.paid_product_value);
            editor.commit();

        } else if (item.dealMode == 4) {
            editor.putString("seller_create_new_deal_mode", "4");
            editor.putString("seller_create_new_deal_name", item.item_name);
            editor.putString("seller_create_new_deal_original_price", item.item_value);

            editor.putString("seller_create_new_deal_discount_price", item.minimum_amount);
            editor.commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tells LooclApplication this screen is in front; onPause reports the opposite, keeping
        // the two calls paired.
        LooclApplication.activityResumed();
        System.gc();

        looclApiConnection.SendAnalyticsTrack(
                "(Seller) View Deal");

    }

    @Override
    protected void onPause() {
        super.onPause();
        LooclApplication.activityPaused();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the countdown handler is cleared here; the handlers made for the delayed image
        // loads are local to onCreate.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }

    /**
     * Sends the stop request on a background thread and handles the outcome on the main thread.
     * Code 0 means no connection, 1 or 3 success, and 2 a failed stop. doInBackground returns
     * null, so the code travels in the loginResult field.
     */
    class StopDealAsyncTask extends AsyncTask<String, Integer, Integer> {
        int loginResult = 0;

        @Override
        protected Integer doInBackground(String... param) {
            loginResult = looclApiConnection.StopADeal();
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            psDialog.dismiss();
            // Any code other than 0 to 3 only closes the progress dialog and shows nothing.
            if (loginResult == 0) {
                doing = false;
                Toast.makeText(
                        LooclSellerListDetailActivity.this,
                        "Internet connection error. Please connect to 3G or WiFi to use this feature.",
                        Toast.LENGTH_SHORT).show();
            } else if (loginResult == 1 || loginResult == 3) {
                looclApiConnection.SendAnalyticsEvent(1, "Stopped", preferences.getString("seller_item_detail_name", ""), -1);
                if (doing)
                    doing = false;
                // Fetches the updated deal by id from onPostExecute, so it runs on the main
                // thread. If the list comes back empty nothing is rewritten, and with doing now
                // false the countdown resumes against the old end time.
                List<LooclDataStructure.LooclSellerListItem> item = looclApiConnection.GetSingleDealItemFromId(
                        String.valueOf(preferences.getInt("seller_item_detail_id", 0)));
                if (item.size() > 0) {
                    writeLocalData(item.get(0));
                    recreate();
                }
            } else if (loginResult == 2) {
                doing = false;
                Toast.makeText(
                        LooclSellerListDetailActivity.this,
                        "Error occurred during stopping this deal. Please Try again later.",
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Sends the schedule update in the background and uses the same result codes as the stop task.
     */
    class UpdateDealAsyncTask extends AsyncTask<String, Integer, Integer> {
        int loginResult = 0;

        @Override
        protected Integer doInBackground(String... param) {
            loginResult = looclApiConnection.UpdateDeal();
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            psDialog.dismiss();
            if (loginResult == 0) {
                doing = false;
                Toast.makeText(
                        LooclSellerListDetailActivity.this,
                        "Internet connection error. Please connect to 3G or WiFi to use this feature.",
                        Toast.LENGTH_SHORT).show();
            } else if (loginResult == 1 || loginResult == 3) {
                looclApiConnection.SendAnalyticsEvent(1, "Updated", preferences.getString("seller_item_detail_name", ""), -1);
                // The clear-schedule path leaves doing false, so a success there recreates the
                // screen. If a stop is pending, only the flag is cleared, and the stop task does
                // its own rebuild.
                if (doing)
                    doing = false;
                else
                    recreate();
            } else if (loginResult == 2) {
                doing = false;
                Toast.makeText(
                        LooclSellerListDetailActivity.this,
                        "Error occurred during updating this deal. Please Try again later.",
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Sends the delete request in the background. On success it removes the deal from the locally
     * stored lists and closes the screen; neither error branch touches doing, which this path
     * never sets.
     */
    class DeleteDealAsyncTask extends AsyncTask<String, Integer, Integer> {
        int loginResult = 0;

        @Override
        protected Integer doInBackground(String... param) {
            loginResult = looclApiConnection.DeleteDeal();
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            psDialog.dismiss();
            if (loginResult == 0) {
                Toast.makeText(
                        LooclSellerListDetailActivity.this,
                        "Internet connection error. Please connect to 3G or WiFi to use this feature.",
                        Toast.LENGTH_SHORT).show();
            } else if (loginResult == 1 || loginResult == 3) {
                looclApiConnection.SendAnalyticsEvent(1, "Deleted", preferences.getString("seller_item_detail_name", ""), -1);
                // Blanks this deal's cached single-deal entry so no copy of it remains under its
                // id.
                editor.putString("GetSingleDeal_" + String.valueOf(preferences.getInt("seller_item_detail_id", 0)), "");
                editor.commit();
                try {
                    // Rebuilds the stored id list without this deal by joining strings. Removing 9
                    // from "[5,7,9]" first builds "[5,7,]", because the comma after 7 is written
                    // before 9 is skipped; the replace turns it into "[5,7]". Removing 7 gives
                    // "[5,9]", and removing the only id gives "[]". Every copy of the id is
                    // dropped, and an empty list is left as stored.
                    JSONArray seller_all_deals = new JSONArray(preferences.getString("seller_all_deals", "[]"));
                    if (seller_all_deals.length() > 0) {
                        String new_seller_all_deals = "[";
                        for (int j = 0; j < seller_all_deals.length(); j++) {
                            if (preferences.getInt("seller_item_detail_id", 0) == seller_all_deals.getInt(j))
                                continue;
                            new_seller_all_deals += String.valueOf(seller_all_deals.getInt(j));
                            if (j < seller_all_deals.length() - 1)
                                new_seller_all_deals += ",";
                        }
                        new_seller_all_deals += "]";
                        if (new_seller_all_deals.contains(",]"))
                            new_seller_all_deals = new_seller_all_deals.replace(",]", "]");
                        editor.putString("seller_all_deals", new_seller_all_deals);
                        editor.commit();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                finish();
            } else if (loginResult == 2) {
                Toast.makeText(
                        LooclSellerListDetailActivity.this,
                        "Error occurred during deleting this deal. Please Try again later.",
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Fetches the deal picture for the stored id and image name. On code 1 or 3 it decodes the
     * Base64 string now stored under seller_item_ plus the id into the main view, then passes that
     * same key to GenerateDeleteImageNotification. Other codes leave the view unchanged and show
     * no message.
     */
    class DownloadAsyncTask extends AsyncTask<String, Integer, Integer> {
        int loginResult = 0;

        @Override
        protected Integer doInBackground(String... param) {
            // Reads preferences through the static field while on the background thread.
            loginResult = looclApiConnection.DownloadImage(String.valueOf(LooclSellerListDetailActivity.preferences.getInt(
                    "seller_item_detail_id", 0)), LooclSellerListDetailActivity.preferences.getString("seller_item_detail_imageName", ""));
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (loginResult == 1 || loginResult == 3) {
                String imgStr = preferences.getString("seller_item_" + String.valueOf(preferences.getInt("seller_item_detail_id", 0)), "");
                byte[] imgbyte = Base64.decode(imgStr.getBytes(), Base64.DEFAULT);
                InputStream stream = new ByteArrayInputStream(imgbyte);
                img.setImageBitmap(BitmapFactory.decodeStream(stream));

                looclApiConnection.GenerateDeleteImageNotification("seller_item_" + String.valueOf(preferences.getInt("seller_item_detail_id", 0)));
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Fetches the store logo. On code 1 or 3 it decodes the string now under seller_store_img into
     * the logo view and passes that key to GenerateDeleteImageNotification; other codes change
     * nothing.
     */
    class DownloadLogoAsyncTask extends AsyncTask<String, Integer, Integer> {
        int loginResult = 0;

        @Override
        protected Integer doInBackground(String... param) {
            loginResult = looclApiConnection.DownloadFrontImage();
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (loginResult == 1 || loginResult == 3) {
                String imgStr = preferences.getString("seller_store_img", "");
                byte[] imgbyte = Base64.decode(imgStr.getBytes(), Base64.DEFAULT);
                InputStream stream = new ByteArrayInputStream(imgbyte);
                des_img.setImageBitmap(BitmapFactory.decodeStream(stream));

                looclApiConnection.GenerateDeleteImageNotification("seller_store_img");
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

}
