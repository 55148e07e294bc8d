/*
 * Backs a list of buyer deal or store rows. It keeps the shown list alongside a full copy, so
 * filter can narrow the rows by deal name and restore them, and updateList can replace both.
 * getView builds each row from a LooclBuyerListItem, choosing text and visibility from the item's
 * type, claim flag and favourite-page flag. A row image comes from the bitmap already on the item,
 * else from a Base64 string in the default SharedPreferences, else from a DownloadAsyncTask that
 * calls LooclApiConnection off the main thread and then decodes the string stored under the same
 * key. The "imageForItem" preference decides throughout whether the deal id or the store id keys
 * the image.
 */
package com.app.loocl;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.loocl.LooclDataStructure.DownloadImg;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LooclBuyerListAdapter extends ArrayAdapter<LooclDataStructure.LooclBuyerListItem> {

    /**
     * Rows currently shown. After the constructor this is the same list object passed to the
     * ArrayAdapter superclass, and filter rewrites it in place.
     */
    private List<LooclDataStructure.LooclBuyerListItem> data = new ArrayList<LooclDataStructure.LooclBuyerListItem>();
    private LayoutInflater mInflater;
    LooclBuyerDealMainActivity activity = null;
    LooclBuyerStoreMainActivity activity2 = null;
    LooclDataStructure looclDataStructure = new LooclDataStructure();
    /**
     * Static, so every adapter instance and its download tasks share the preferences and editor
     * assigned by the most recent constructor.
     */
    static SharedPreferences preferences;
    static SharedPreferences.Editor editor;
    LooclApiConnection looclApiConnection;
    public Application application;
    /**
     * Unfiltered copy of every row. filter reads from it, and only updateList replaces its
     * contents.
     */
    private List<LooclDataStructure.LooclBuyerListItem> dbData;
    private Context context;


    public LooclBuyerListAdapter(Context context, int layoutResourceId, List<LooclDataStructure.LooclBuyerListItem> data, Application application) {
        super(context, layoutResourceId, data);

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        looclApiConnection = new LooclApiConnection(application);
        this.application = application;
        this.context = context;

        // The else belongs to the inner if, so with an empty list neither activity field is set.
        // Otherwise the first item's isFavouritePage flag picks the activity type the context is
        // cast to, and a context of the other type throws ClassCastException.
        if (data.size() > 0) if (data.get(0).isFavouritePage) {
            activity2 = (LooclBuyerStoreMainActivity) context;
        } else {
            activity = (LooclBuyerDealMainActivity) context;
        }
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.data = data;

        // A separate list is needed because filter clears and refills data; copying here keeps the
        // full set available for later queries.
        dbData = new ArrayList<LooclDataStructure.LooclBuyerListItem>();
        dbData.addAll(data);
        System.out.println("list:" +data.size() + " dbDataSize:" + dbData.size());

    }


    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public LooclDataStructure.LooclBuyerListItem getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Copies the argument before clearing, so passing the adapter's own shown list still works:
     * clearing first would empty the very list being copied.
     */
    public void updateList(List<LooclDataStructure.LooclBuyerListItem> data){
        List<LooclDataStructure.LooclBuyerListItem> newDBData = new ArrayList<LooclDataStructure.LooclBuyerListItem> (data);
        dbData.clear();
        this.data.clear();
        dbData.addAll(newDBData);
        this.data.addAll(newDBData);
        super.notifyDataSetChanged();
    }



    /**
     * Matching is a case-insensitive substring test on dealName in the default locale, and an
     * empty query restores every row from dbData. For example "Piz" becomes "piz" and keeps a deal
     * named "Pizza Night".
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        data.clear();
        if (charText.length() == 0) {
            data.addAll(dbData);
        }
        else
        {
            for (int i=0; i < dbData.size(); i++){
                LooclDataStructure.LooclBuyerListItem   wp = dbData.get(i);
                if (wp.dealName.toLowerCase(Locale.getDefault()).contains(charText)) {
                    data.add(wp);
                }
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LooclDataStructure.LooclBuyerListItem item = getItem(position);
        View vi = mInflater.inflate(R.layout.loocl_buyer_list_item, null);
        TextView title = (TextView) vi.findViewById(R.id.name);
        TextView description = (TextView) vi.findViewById(R.id.description);

        TextView percentage = (TextView) vi.findViewById(R.id.percentage);

        RelativeLayout price_layout = (RelativeLayout) vi.findViewById(R.id.price_layout);
        TextView new_price = (TextView) vi.findViewById(R.id.new_price);
        TextView was = (TextView) vi.findViewById(R.id.was);
        TextView old_price = (TextView) vi.findViewById(R.id.old_price);
        // The strike-through marks old_price as the former price next to new_price.
        old_price.setPaintFlags(old_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        TextView deal_claimed = (TextView) vi.findViewById(R.id.deal_claimed);

        TextView time = (TextView) vi.findViewById(R.id.time);
        ImageView img = (ImageView) vi.findViewById(R.id.img);
        TextView distance = (TextView) vi.findViewById(R.id.distance);
        ImageView distance_icon = (ImageView) vi.findViewById(R.id.distance_icon);

        // Adding 0.5 before the int cast rounds to the nearest whole percent for non-negative
        // values: a discountValue of 0.257 gives 25.7 + 0.5 = 26.2, shown as "26% off".
        percentage.setText(String.valueOf((int) ((item.discountValue * 100) + 0.5)) + "% off");
        new_price.setText(item.new_value);
        old_price.setText(item.old_value);

        // Any type other than "single" shows the deal name, and a "single" item shows its item
        // name.
        if(!item.type.equals("single"))
            description.setText(item.dealName);
        else
            description.setText(item.item_name);


        // Range deals hide both prices and the "was" label, and every other type shows them again.
        if(item.type.equals("range"))
        {
            new_price.setVisibility(View.GONE);
            old_price.setVisibility(View.GONE);
            was.setVisibility(View.GONE);
        }
        else
        {
            new_price.setVisibility(View.VISIBLE);
            old_price.setVisibility(View.VISIBLE);
            was.setVisibility(View.VISIBLE);
        }

        if(item.isClaimed)
            deal_claimed.setVisibility(View.VISIBLE);
        else
            deal_claimed.setVisibility(View.GONE);

        // Image sources are tried in order: the bitmap already held on the item, then the Base64
        // string stored in preferences, then a background download. The decoded bitmap is kept on
        // the item, so later calls for the same row skip decoding.
        if(item.hasImage)
        {
            if(item.dealImage != null)
                img.setImageBitmap(item.dealImage);
            else
            {
                // When "imageForItem" is true (the default), images are keyed by deal id under
                // "seller_item_"; otherwise they are keyed by store id under "seller_store_img_".
                if(preferences.getBoolean("imageForItem", true))
                {
                    if(!preferences.getString("seller_item_"+String.valueOf(item.dealId), "").equals(""))
                    {
                        byte[] imgbyte = Base64.decode(preferences.getString("seller_item_"+String.valueOf(item.dealId), "").getBytes(), Base64.DEFAULT);
                        InputStream is = new ByteArrayInputStream(imgbyte);
                        item.dealImage = BitmapFactory.decodeStream(is);
                        img.setImageBitmap(item.dealImage);
                        System.gc();
                    }
                    else{
                        // DownloadAsyncTask reads this tag for the API call and again for the
                        // preference key it decodes afterwards, so the tag must be set before
                        // execute.
                        img.setTag(item.dealId);
                        DownloadImg imgV = looclDataStructure.new DownloadImg();
                        imgV.imgView = img;
                        imgV.link = item.image;
                        imgV.item = item;
                        new DownloadAsyncTask().execute(imgV);
                    }
                }
                else
                {
                    if(!preferences.getString("seller_store_img_"+String.valueOf(item.storeId), "").equals(""))
                    {
                        byte[] imgbyte = Base64.decode(preferences.getString("seller_store_img_"+String.valueOf(item.storeId), "").getBytes(), Base64.DEFAULT);
                        InputStream is = new ByteArrayInputStream(imgbyte);
                        item.dealImage = BitmapFactory.decodeStream(is);
                        img.setImageBitmap(item.dealImage);
                        System.gc();
                    }
                    else
                    {
                        img.setTag(item.storeId);
                        DownloadImg imgV = looclDataStructure.new DownloadImg();
                        imgV.imgView = img;
                        imgV.link = item.image;
                        imgV.item = item;
                        new DownloadAsyncTask().execute(imgV);
                    }
                }
            }
        }
        else
        {
            // Items without an image still get a download. Posting with zero delay runs it from
            // the main thread's queue after getView has returned, and the tag follows the same
            // "imageForItem" rule.
            final android.os.Handler handler1 = new android.os.Handler();
            final Runnable update_runnable1 = new Runnable() {
                @Override
                public void run() {
                    if(preferences.getBoolean("imageForItem", true))
                        img.setTag(item.dealId);
                    else
                        img.setTag(item.storeId);

                    DownloadImg imgV = looclDataStructure.new DownloadImg();
                    imgV.imgView = img;
                    imgV.link = item.image;
                    imgV.item = item;
                    new DownloadAsyncTask().execute(imgV);
                }
            };
            handler1.postDelayed(update_runnable1, 0);
        }


        title.setText(item.store_name);
        time.setText(item.timeText);
        time.setBackgroundResource(item.timeBackgroundResource);

        distance.setText(item.distance);
        if(item.isWalk)
            distance_icon.setImageResource(R.drawable.distance_walk);
        else
            distance_icon.setImageResource(R.drawable.distance_car);

        // On the favourites page, a store with no active deal keeps only its name, distance and
        // image.
        if(item.isFavouritePage) {
            if (item.noActiveDeal) {
                time.setVisibility(View.GONE);
                description.setVisibility(View.GONE);
                price_layout.setVisibility(View.GONE);
                percentage.setVisibility(View.GONE);
            }
        }

        return vi;
    }


    /**
     * Fetches one row image off the main thread. The outcome travels in the loginResult field, not
     * in the returned Integer, which is always null.
     */
    class DownloadAsyncTask extends AsyncTask<DownloadImg, Integer, Integer> {
        int loginResult = 0;
        ImageView imgView;
        DownloadImg imgV;

        @Override
        protected Integer doInBackground(DownloadImg... param) {
            imgV = param[0];
            imgView = param[0].imgView;
            String imgName = param[0].link;

            // An empty link skips the call and leaves loginResult at 0, so onPostExecute changes
            // nothing.
            if(!imgName.equals("")){
                if(preferences.getBoolean("imageForItem", true))
                {
                    loginResult = looclApiConnection.DownloadImage(param[0].imgView.getTag().toString(), imgName);
                }
                else
                {
                    loginResult = looclApiConnection.DownloadFrontImageWithId(param[0].imgView.getTag().toString(), imgName);
                }
            }
            else
                loginResult = 0;
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // A result of 0 leaves the view as it is, and 1 or 3 counts as success; any other
            // value is also ignored.
            if(loginResult == 0) { //error
            } else if(loginResult == 1 || loginResult == 3) { //OK
                byte[] imgbyte;
                // The key is rebuilt from the view's tag with the same "imageForItem" choice used
                // in getView. GenerateDeleteImageNotification is called with that key after its
                // string has been read.
                if(preferences.getBoolean("imageForItem", true))
                {
                    imgbyte = Base64.decode(preferences.getString("seller_item_"+imgView.getTag().toString(), "").getBytes(), Base64.DEFAULT);
                    looclApiConnection.GenerateDeleteImageNotification("seller_item_"+imgView.getTag().toString());
                }
                else
                {
                    imgbyte = Base64.decode(preferences.getString("seller_store_img_"+imgView.getTag().toString(), "").getBytes(), Base64.DEFAULT);
                    looclApiConnection.GenerateDeleteImageNotification("seller_store_img_"+imgView.getTag().toString());
                }
                InputStream is = new ByteArrayInputStream(imgbyte);
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                imgView.setImageBitmap(bitmap);
                // Storing the bitmap and setting hasImage lets the next getView for this item show
                // it directly instead of downloading again.
                imgV.item.dealImage = bitmap;
                imgV.item.hasImage = true;
                System.gc();
            }
        }
    }
}
