/*
 * Screen where a seller first adds a deal photo and then picks one of four deal types. Tapping the
 * image opens a chooser offering content pickers plus the camera, which writes to a fixed file.
 * onActivityResult decodes the result, turns it upright from its EXIF orientation, scales it,
 * shows it, reveals the deal-type buttons and saves it as Base64 PNG in shared preferences. Each
 * deal-type button stores its mode, "1" to "4", and opens the matching screen, but only once
 * hasAddedImg is true.
 */
package com.app.loocl;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class LooclSellerCreateNewDealActivity extends Activity{
	
	ImageView img;
	/**
	 * Set to true only in onActivityResult after a bitmap is shown; the four deal-type buttons
	 * check it before starting their screens.
	 */
	boolean hasAddedImg = false;
	
	TextView discount_a_single_item;
	TextView discount_a_product_range;
	TextView free_gift_with_purchase;
	TextView buy_x_get_1_free;
	/**
	 * The scaled image currently shown; it is recycled before being replaced so only one copy is
	 * held.
	 */
	Bitmap imgBitmap = null;
	
	View line1;
	View line2;
	View line3;
	View line4;
	
	/**
	 * Static, and reassigned on every onCreate from the application's default preferences.
	 */
	static SharedPreferences preferences;
	static SharedPreferences.Editor editor;
	LooclApiConnection looclApiConnection;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loocl_seller_create_new_deal);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
		editor = preferences.edit();
		looclApiConnection = new LooclApiConnection(getApplication());
		
		discount_a_single_item = (TextView)findViewById(R.id.discount_a_single_item);
		discount_a_product_range = (TextView)findViewById(R.id.discount_a_product_range);
		free_gift_with_purchase = (TextView)findViewById(R.id.free_gift_with_purchase);
		buy_x_get_1_free = (TextView)findViewById(R.id.buy_x_get_1_free);
		
		line1 = findViewById(R.id.line1);
		line2 = findViewById(R.id.line2);
		line3 = findViewById(R.id.line3);
		line4 = findViewById(R.id.line4);
		
		// Deal types stay hidden until a photo has been added
		discount_a_single_item.setVisibility(View.INVISIBLE);
		discount_a_product_range.setVisibility(View.INVISIBLE);
		free_gift_with_purchase.setVisibility(View.INVISIBLE);
		buy_x_get_1_free.setVisibility(View.INVISIBLE);
		
		line1.setVisibility(View.INVISIBLE);
		line2.setVisibility(View.INVISIBLE);
		line3.setVisibility(View.INVISIBLE);
		line4.setVisibility(View.INVISIBLE);
		
		img = (ImageView)findViewById(R.id.imgBig);
		
		// Committed in onCreate, so false is already stored before any deal-type screen can be
		// started from here.
		editor.putBoolean("deal_edit_mode", false);
		editor.commit();
		
		discount_a_single_item.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if(hasAddedImg){
					// commit writes synchronously, so the mode is stored before the next screen
					// starts. The four listeners differ only in the mode string and the target
					// activity.
					editor.putString("seller_create_new_deal_mode", "1");
					editor.commit();
					Intent i = new Intent(LooclSellerCreateNewDealActivity.this, LooclSellerDiscountASingleItemActivity.class);
					startActivity(i);
				}else{
					Toast.makeText(LooclSellerCreateNewDealActivity.this, "Please add a photo of your deal.", Toast.LENGTH_SHORT).show();
				}
			}
			
		});
		
		discount_a_product_range.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if(hasAddedImg){
					editor.putString("seller_create_new_deal_mode", "2");
					editor.commit();
					Intent i = new Intent(LooclSellerCreateNewDealActivity.this, LooclSellerDiscountAProductRangeActivity.class);
					startActivity(i);
				}else{
					Toast.makeText(LooclSellerCreateNewDealActivity.this, "Please add a photo of your deal.", Toast.LENGTH_SHORT).show();
				}
			}
			
		});
		
		free_gift_with_purchase.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if(hasAddedImg){
					editor.putString("seller_create_new_deal_mode", "3");
					editor.commit();
					Intent i = new Intent(LooclSellerCreateNewDealActivity.this, LooclSellerFreeGiftWithPurchaseActivity.class);
					startActivity(i);
				}else{
					Toast.makeText(LooclSellerCreateNewDealActivity.this, "Please add a photo of your deal.", Toast.LENGTH_SHORT).show();
				}
			}
			
		});
		
		buy_x_get_1_free.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if(hasAddedImg){
					editor.putString("seller_create_new_deal_mode", "4");
					editor.commit();
					Intent i = new Intent(LooclSellerCreateNewDealActivity.this, LooclSellerBuyXGet1FreeActivity.class);
					startActivity(i);
				}else{
					Toast.makeText(LooclSellerCreateNewDealActivity.this, "Please add a photo of your deal.", Toast.LENGTH_SHORT).show();
				}
			}
			
		});
		
		img.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Must match the requestCode == 1 check in onActivityResult, or a decoded image is
				// never loaded.
				final int START_ACTIVITY_FOR_RESULT_REQUEST = 1;
				Intent intent = new Intent();
		        intent.setType("image/*");
		        intent.setAction(Intent.ACTION_GET_CONTENT);
		        
		        // The camera writes to this fixed path. onActivityResult falls back to the same
		        // path when the result carries no Uri or thumbnail, so keep the two in sync.
		        String filename = "file://" + Environment.getExternalStorageDirectory() + "/loocltemp.png";
		        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse(filename));
		        
		        String pickTitle = "Select or take a new Picture";
		        Intent chooserIntent = Intent.createChooser(intent, pickTitle);
		        // The camera intent joins the chooser as an extra entry beside the apps that
		        // answer ACTION_GET_CONTENT.
		        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { takePhotoIntent });
		        startActivityForResult(chooserIntent, START_ACTIVITY_FOR_RESULT_REQUEST);
			}
			
		});
		
		System.gc();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // A cancelled or failed pick changes nothing: the old image, the flag and the stored
	    // preference all stay as they were.
	    if(resultCode == Activity.RESULT_OK){
	    	Bitmap bitmap = null;
	    	// Defaults to the camera output file and is replaced by the returned Uri whenever the
	    	// result carries a Uri or a thumbnail.
	    	Uri selectedImageUri = Uri.parse("file://" + Environment.getExternalStorageDirectory() + "/loocltemp.png");
	    	
	    	// Three cases: a picker returns a Uri, which is used; the camera returns no data or no
	    	// Uri and no extra, so the file default stays; a result with a "data" extra but no Uri
	    	// sets the Uri to null, which sends control to the thumbnail branch below.
	    	if(data != null && (data.getData() != null || data.hasExtra("data"))) selectedImageUri = data.getData();
	    	
	        if(requestCode == 1){
	            if (selectedImageUri != null) {
	                try {
	                    ParcelFileDescriptor parcelFileDescriptor =
	                    		getContentResolver().openFileDescriptor(selectedImageUri, "r");
	                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
	                    // A decode failure, or a missing file, leaves bitmap null, and the null
	                    // check further down then stops the method.
	                    bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
	                    parcelFileDescriptor.close();
	                    System.gc();
	                } catch (FileNotFoundException e) {
	                    e.printStackTrace();
	                } catch (IOException e) {
	                	e.printStackTrace();
	                }
	            } else {
	            	// Reached when data carries a "data" extra, the bitmap, but no Uri.
	            	if(data.getExtras() != null) bitmap = (Bitmap) data.getExtras().getParcelable("data");
	            	System.gc();
	            }
	        }
			
	        int degree = 0;
	        
	        // Rotate the picture upright according to its EXIF orientation
	        try{
		        // Any exception from resolving the path or reading EXIF lands in the empty catch,
		        // so the image is then used without rotation.
		        ExifInterface exif = new ExifInterface(GenerateImageFromDeviceService.getPath(getApplicationContext(), selectedImageUri));
		        // A missing tag gives 0, which matches none of the checks below, so degree stays 0
		        // and nothing rotates.
		        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
		        
		        if(orientation == ExifInterface.ORIENTATION_ROTATE_90){
		            degree = 90;
		        }else if(orientation == ExifInterface.ORIENTATION_ROTATE_180){
		            degree = 180;
		        }else if(orientation == ExifInterface.ORIENTATION_ROTATE_270){
		            degree = 270;
		        }
		        
		        if(degree != 0 && bitmap != null){
		        	Matrix matrix = new Matrix();
			        matrix.postRotate(degree);
			        
			        // Rotating by 90 or 270 swaps width and height: a 400x300 bitmap comes out
			        // 300x400. The source is recycled once the rotated copy exists.
			        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			        bitmap.recycle();
			        bitmap = rotated;
			        System.gc();
		        }
	        }catch(Exception e){}
	        
	        // Nothing could be decoded, so the previous image, the hidden buttons and the stored
	        // preference stay as they were.
	        if (bitmap == null) return;
	        
	        if(imgBitmap != null) imgBitmap.recycle();
	        imgBitmap = GenerateImageFromDeviceService.getAdjustedBitmap(bitmap, 300, 640);
	        // Recycling bitmap right after assumes getAdjustedBitmap returns a different object;
	        // if it returned its input, imgBitmap would be recycled as well.
	        bitmap.recycle();
	        img.setImageBitmap(imgBitmap);
	        img.setScaleType(ScaleType.CENTER_CROP);
	        
	        hasAddedImg = true;
	        
	        discount_a_single_item.setVisibility(View.VISIBLE);
	        discount_a_product_range.setVisibility(View.VISIBLE);
	        free_gift_with_purchase.setVisibility(View.VISIBLE);
	        buy_x_get_1_free.setVisibility(View.VISIBLE);
	        line1.setVisibility(View.VISIBLE);
	        line2.setVisibility(View.VISIBLE);
	        line3.setVisibility(View.VISIBLE);
	        line4.setVisibility(View.VISIBLE);
	        
	        ByteArrayOutputStream stream = new ByteArrayOutputStream();
	        // PNG is lossless, so the quality value of 100 has no effect on the output.
	        imgBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
	        // Base64.DEFAULT breaks the output into lines, so the stored string contains newline
	        // characters.
	        String newData = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
	        System.gc();
	        
	        // Overwrites any image saved by an earlier pick on this screen.
	        editor.putString("seller_create_new_deal_img", newData);
			editor.commit();
	    }
	};
	
	@Override
    protected void onResume() {
        super.onResume();
        // Paired with activityPaused in onPause, so each resume is matched by a pause.
        LooclApplication.activityResumed();
        System.gc();
        // Sent on every resume, including the return from the image chooser, not just on first
        // display.
        looclApiConnection.SendAnalyticsTrack("(Seller) Create Deal");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LooclApplication.activityPaused();
    }
}
