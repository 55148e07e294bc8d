/*
 * Final seller signup step: lets the seller pick a store-front photo, saving it at once as Base64
 * PNG under "seller_store_img", then registers a new seller or upgrades a buyer account on a
 * background task. The "buyerToSeller" preference chooses between LooclApiConnection.Upgrade and
 * Register, and also the dialog text and the handling of the result. On success the response JSON
 * stored in preferences is read for the seller id (and, for registration, the access token), the
 * photo is copied to a per-seller key, and a welcome dialog restarts the task at
 * LooclSellerDealMainActivity. Photo decoding, rotation and scaling follow the same steps as the
 * previous page.
 */
package com.app.loocl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.IntentCompat;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LooclSellerPage6Activity extends Activity {
	ImageView img;
	
	boolean hasAddedImg = false;
	Bitmap imgBitmap = null;

	static SharedPreferences preferences;
	static SharedPreferences.Editor editor;

	/**
	 * Built in onCreate from the application context; the background task uses it for the register
	 * or upgrade call and for the analytics event.
	 */
	LooclApiConnection looclApiConnection;
	/**
	 * Shown when the bottom bar is tapped and dismissed first thing in onPostExecute.
	 */
	ProgressDialog psDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loocl_seller_page5);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 

		preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
		editor= preferences.edit();
		
		// Cleared on entry, so if no photo is chosen here the per-seller image key later receives
		// an empty string.
		editor.putString("seller_store_img", "");
		editor.commit();

		looclApiConnection = new LooclApiConnection(getApplication());
		
		img = (ImageView) findViewById(R.id.img);
		RelativeLayout bottom_layout = (RelativeLayout) findViewById(R.id.bottom_layout);

		img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// or take a new picture with the camera
				String root = "file://" + Environment.getExternalStorageDirectory() + "/loocltemp.png";
				Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse(root));
				String pickTitle = "Select or take a new Picture";
				Intent chooserIntent = Intent.createChooser(intent, pickTitle);
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhotoIntent});
				startActivityForResult(chooserIntent, 1);
			}

		});

		bottom_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				//check type
				if(preferences.getBoolean("buyerToSeller", false)){
					psDialog = ProgressDialog.show(LooclSellerPage6Activity.this, "Message", "Upgrading, please wait...");
				}
				else{
					psDialog = ProgressDialog.show(LooclSellerPage6Activity.this, null, "Registering, please wait...");
				}
				
				new RegisterAsyncTask().execute();
				
			}

		});
		
		System.gc();
		
	}

	/**
	 * The outcome travels in the field loginResult rather than the return value; onPostExecute
	 * runs on the UI thread after doInBackground finishes and reads it there.
	 */
	class RegisterAsyncTask extends AsyncTask<String, Integer, Integer> {

		/**
		 * Codes as handled below: 0 means no connection, 1 or 3 success, 2 failure; any other
		 * value only dismisses the progress dialog.
		 */
		int loginResult = 0;

		@Override
		protected Integer doInBackground(String... param) {
			// call the upgrade or register API by looclApiConnection
			
			if(preferences.getBoolean("buyerToSeller", false)){
				loginResult = looclApiConnection.Upgrade();
			}
			else{
				loginResult = looclApiConnection.Register();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			psDialog.dismiss();

			if (loginResult == 0) {
				Toast.makeText(LooclSellerPage6Activity.this, "Internet connection error. Please connect to 3G or WiFi to use this feature.",Toast.LENGTH_SHORT).show();
			}else if(loginResult == 1 || loginResult == 3){
				//register/upgrading ok

				looclApiConnection.SendAnalyticsEvent(3, "Seller Registration", preferences.getString("first_name", ""), -1L);
				
				// The response body is read back from preferences under "Upgrade" or "Register",
				// not taken from the task result, and must hold "seller_identifier".
				String strResult ="";
				JSONObject resultJSONObject;
				
				if(preferences.getBoolean("buyerToSeller", false)){
					strResult = preferences.getString("Upgrade",  "");
					
					try {
						resultJSONObject = new JSONObject(strResult);

						// Puts only stage changes in the editor; if a getString below throws, the
						// catch still commits what was staged, so a response without
						// "seller_identifier" saves buyerToSeller=false and LoginPage="1" but no
						// seller_id.
						editor.putBoolean("buyerToSeller", false);
						editor.putString("LoginPage", "1");
						editor.putString("seller_id", resultJSONObject.getString("seller_identifier"));
						// With seller id "42" the key becomes "seller_store_img_42", which
						// receives the Base64 photo, or "" if none was chosen on this page.
						editor.putString("seller_store_img_"+resultJSONObject.getString("seller_identifier"), preferences.getString("seller_store_img", ""));
						editor.commit();
					} catch (JSONException e) {
						e.printStackTrace();
						editor.commit();
					}
				
				}
				else{
					
					strResult = preferences.getString("Register",  "");
					
					try {
						resultJSONObject = new JSONObject(strResult);
						
						editor.putBoolean("buyerToSeller", false);
	
						// Registration also stores the access token; if it is missing, the catch
						// commits only buyerToSeller=false.
						editor.putString("access_token", resultJSONObject.getString("access_token"));
						editor.putString("seller_id", resultJSONObject.getString("seller_identifier"));
						editor.putString("seller_store_img_"+resultJSONObject.getString("seller_identifier"), preferences.getString("seller_store_img", ""));
						editor.commit();
					} catch (JSONException e) {
						e.printStackTrace();
						editor.commit();
					}
				}

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(LooclSellerPage6Activity.this);
				// Not cancelable, so the seller can leave only through OK, which starts the deal
				// screen.
				alertDialog.setCancelable(false);
				alertDialog.setTitle("Welcome to Loocl!");

				alertDialog.setMessage("A Loocl QR Code has been sent to your email." + "\n\nPrint and attach it to the counter in your store." + "\n\nWhen a customer takes up a deal in your store, ask them to scan this code with the Loocl App from their phone." + "\n\nThis will help us keep track of your success and improves your Loocl seller status.");
				alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						Intent i;
						i = new Intent(LooclSellerPage6Activity.this, LooclSellerDealMainActivity.class);
						ComponentName cn = i.getComponent();
						// The restart intent clears the current task and starts
						// LooclSellerDealMainActivity as its root, so back cannot return to the
						// signup pages; finish() then closes this one.
						Intent i2 = IntentCompat.makeRestartActivityTask(cn);
						startActivity(i2);

						finish();
					}
				});
				alertDialog.show();

			}else if(loginResult == 2){
			//register/upgrading fail
	
				if(preferences.getBoolean("buyerToSeller", false)){
					// Upgrade failures always show this fixed text; only registration failures
					// look for a server message.
					Toast.makeText(LooclSellerPage6Activity.this, "An error occurred during upgrading your account. Please try again later.",Toast.LENGTH_SHORT).show();
				}
				else{
	
					// Replaced by the "message" field of the stored Register response when it
					// parses and has one; otherwise this default is shown.
					String errorMessage = "An error occurred during registering. Please try again later.";
					String strResult ="";
					JSONObject resultJSONObject;
					
					strResult = preferences.getString("Register",  "");
					
					try {
						resultJSONObject = new JSONObject(strResult);
						
						errorMessage = resultJSONObject.getString("message");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					Toast.makeText(LooclSellerPage6Activity.this, errorMessage,Toast.LENGTH_SHORT).show();
				}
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
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,Intent data) {

		if (resultCode == RESULT_OK) {
			Bitmap selectedImage = null;
			// The camera's output file, used when the result carries neither a data URI nor a
			// thumbnail extra.
			Uri uri = Uri.parse("file://" + Environment.getExternalStorageDirectory() + "/loocltemp.png");
			if(data!=null && (data.getData()!=null || data.hasExtra("data"))){
				uri = data.getData();
			}
			
			if (requestCode == 1) {
				if (uri != null) {
					try {

						ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
						FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
						selectedImage = BitmapFactory.decodeFileDescriptor(fileDescriptor);
						parcelFileDescriptor.close();
						System.gc();

					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				} else {
					if(data.getExtras() != null){
						Bundle extras = data.getExtras();
						selectedImage = (Bitmap) extras.getParcelable("data");	
					}

					System.gc();

				}
			}

			try {
				// resolve image rotate
				ExifInterface exif = new ExifInterface(GenerateImageFromDeviceService.getPath(getApplicationContext(), uri));
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
				int rotate = 0;

				if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
					rotate = 90;
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
					rotate = 180;
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
					rotate = 270;
				}

				if (rotate != 0) {
					// Getting width & height of the given image.
					int w = selectedImage.getWidth();
					int h = selectedImage.getHeight();

					// Setting postRotate to rotate image
					Matrix mtx = new Matrix();
					mtx.postRotate(rotate);
					// Rotating Bitmap
					Bitmap rotatedBitmap = Bitmap.createBitmap(selectedImage, 0, 0, w, h, mtx, true);
					selectedImage.recycle();
					selectedImage = rotatedBitmap;
					System.gc();
				}
			} catch (Exception e) {

			}

			// Returning here also skips the save below, so "seller_store_img" keeps its previous
			// value.
			if (selectedImage == null) {
				return;
			}

			if (imgBitmap != null) {
				imgBitmap.recycle();
			}

			int maxWidth = 300;
			int maxHeight = 640;

			imgBitmap = GenerateImageFromDeviceService.getAdjustedBitmap(selectedImage, maxWidth, maxHeight);
			selectedImage.recycle();
			img.setImageBitmap(imgBitmap);
			img.setScaleType(ScaleType.CENTER_CROP);
			hasAddedImg = true;
			System.gc();
			
			//store seller store img in preferences
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Saved as soon as a photo is chosen rather than on the button, so each new pick
			// overwrites the stored string and the success branch copies the latest one.
			imgBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] byteArray = stream.toByteArray();
			
			String newData = Base64.encodeToString(byteArray, Base64.DEFAULT);
			editor.putString("seller_store_img", newData);
			editor.commit();

			System.gc();
		}
	}

	protected void onResume() {
		super.onResume();
		// Tells LooclApplication this screen is in the foreground; onPause reports the opposite.
		LooclApplication.activityResumed();
		System.gc();
	}

	protected void onPause() {
		super.onPause();
		LooclApplication.activityPaused();
	}
}
