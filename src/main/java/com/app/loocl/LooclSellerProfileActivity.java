/*
 * Lets a seller view and edit a store profile (name, phone number, address, one of ten category
 * tiles and a store picture), with every value kept in the default SharedPreferences. onCreate
 * fills the form from preferences, shows the cached picture or fetches it with
 * DownloadFrontAsyncTask, and wires click handlers that write each change straight into
 * preferences and set needToUpdate. Leaving through the pin or setting button either navigates at
 * once or, when needToUpdate is set, first runs UpdateAsyncTask; goToSetting tells that task where
 * to go afterwards. onActivityResult turns a picked or captured photo into the store picture.
 * onResume and onPause create and stop the GPSTracker that the map button relies on.
 */
package com.app.loocl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class LooclSellerProfileActivity extends Activity {

	/**
	 * Static, so the fields are shared by every instance and reassigned on each onCreate. The
	 * listeners and both async tasks write through this single editor, and each batch of writes is
	 * followed by commit(), so the values are on disk before the next step reads them.
	 */
	static SharedPreferences preferences;
	static SharedPreferences.Editor editor;

	ProgressDialog psDialog;
	LooclApiConnection looclApiConnection;
	GPSTracker gpsTracker;

	ImageView pin;
	ImageView setting;
	/**
	 * Only ever assigned false in this class, so onActivityResult always handles the result as the
	 * store picture.
	 */
	boolean isLogo = false;
	ImageView img;
	EditText store_name_value;
	EditText phone_number_value;
	ImageView map_icon;
	EditText location_value;
	/**
	 * Bitmap currently shown in img. onActivityResult recycles it before replacing it, so no other
	 * reference may keep using the old bitmap.
	 */
	Bitmap storeImg = null;
	Bitmap logoImg = null;
	/**
	 * Decides whether the pin and setting buttons upload before leaving. It becomes true after any
	 * text edit, category tap, map tap or returned photo, or when an earlier failed upload left
	 * seller_info_need_to_update set.
	 */
	boolean needToUpdate = false;
	/**
	 * Set by the pin or setting handler just before UpdateAsyncTask starts; onPostExecute and its
	 * dialog buttons read it to choose between the settings page (true) and the deal page (false).
	 */
	boolean goToSetting = false;

	ProgressDialog psDialog2;
	/**
	 * Snapshot of the three text values taken in onCreate. The pin and setting handlers compare
	 * the fields against it to detect edits. It is not refreshed after a save.
	 */
	String storeName = "";
	String phoneNumber = "";
	String storeAddress = "";

	/**
	 * Holds the saved address during a map tap so it can be compared with the field before being
	 * overwritten.
	 */
	String address = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loocl_seller_profile);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
		editor = preferences.edit();
		editor.putString("LoginPage", "1");
		editor.commit();
		looclApiConnection = new LooclApiConnection(getApplication());

		pin = (ImageView) findViewById(R.id.pin);
		setting = (ImageView) findViewById(R.id.setting);
		img = (ImageView) findViewById(R.id.img);
		store_name_value = (EditText) findViewById(R.id.store_name_value);
		phone_number_value = (EditText) findViewById(R.id.phone_number_value);
		map_icon = (ImageView) findViewById(R.id.map_icon);
		location_value = (EditText) findViewById(R.id.location_value);
		final ImageView food = (ImageView) findViewById(R.id.food);
		final ImageView health = (ImageView) findViewById(R.id.health);
		final ImageView entertainment = (ImageView) findViewById(R.id.entertainment);
		final ImageView automotive = (ImageView) findViewById(R.id.automotive);
		final ImageView electronics = (ImageView) findViewById(R.id.electronics);
		final ImageView fashion = (ImageView) findViewById(R.id.fashion);
		final ImageView home = (ImageView) findViewById(R.id.home);
		final ImageView sports = (ImageView) findViewById(R.id.sports);
		final ImageView toys = (ImageView) findViewById(R.id.toys);
		final ImageView general = (ImageView) findViewById(R.id.general);

		food.setImageResource(R.drawable.ctg_food);
		health.setImageResource(R.drawable.ctg_health);
		entertainment.setImageResource(R.drawable.ctg_entertainment);
		automotive.setImageResource(R.drawable.ctg_automotive);
		electronics.setImageResource(R.drawable.ctg_electronics);
		fashion.setImageResource(R.drawable.ctg_fashion);
		home.setImageResource(R.drawable.ctg_home);
		sports.setImageResource(R.drawable.ctg_sports);
		toys.setImageResource(R.drawable.ctg_toys);
		general.setImageResource(R.drawable.ctg_general);

		// A flag left true by the "Yes" button after a failed upload makes the next exit retry the
		// upload even when nothing new was edited.
		if (preferences.getBoolean("seller_info_need_to_update", false))
			needToUpdate = true;

		// Highlights the saved category using the same indices the tile handlers write: 0 food
		// through 9 general. A missing key defaults to "0", so food is highlighted. A value
		// outside 0 to 9 leaves every tile unpressed.
		if (preferences.getString("seller_store_category", "0").equals("0"))
			food.setImageResource(R.drawable.ctg_food_pressed);
		else if (preferences.getString("seller_store_category", "0").equals("1"))
			health.setImageResource(R.drawable.ctg_health_pressed);
		else if (preferences.getString("seller_store_category", "0").equals("2"))
			entertainment.setImageResource(R.drawable.ctg_entertainment_pressed);
		else if (preferences.getString("seller_store_category", "0").equals("3"))
			automotive.setImageResource(R.drawable.ctg_automotive_pressed);
		else if (preferences.getString("seller_store_category", "0").equals("4"))
			electronics.setImageResource(R.drawable.ctg_electronics_pressed);
		else if (preferences.getString("seller_store_category", "0").equals("5"))
			fashion.setImageResource(R.drawable.ctg_fashion_pressed);
		else if (preferences.getString("seller_store_category", "0").equals("6"))
			home.setImageResource(R.drawable.ctg_home_pressed);
		else if (preferences.getString("seller_store_category", "0").equals("7"))
			sports.setImageResource(R.drawable.ctg_sports_pressed);
		else if (preferences.getString("seller_store_category", "0").equals("8"))
			toys.setImageResource(R.drawable.ctg_toys_pressed);
		else if (preferences.getString("seller_store_category", "0").equals("9"))
			general.setImageResource(R.drawable.ctg_general_pressed);

		store_name_value.setText(preferences.getString("seller_store_name", ""));
		phone_number_value.setText(preferences.getString("seller_store_number", ""));
		location_value.setText(preferences.getString("seller_store_address", ""));

		storeName = preferences.getString("seller_store_name", "");
		phoneNumber = preferences.getString("seller_store_number", "");
		storeAddress = preferences.getString("seller_store_address", "");

		// The cached picture is stored as Base64 text under seller_store_img followed by the
		// seller id. When that entry is empty, a progress dialog opens and DownloadFrontAsyncTask
		// runs; the task dismisses the dialog in onPostExecute.
		if (!preferences.getString("seller_store_img_" + preferences.getString("seller_id", ""), "").equals("")) {
			byte[] imgbyte = Base64.decode(preferences.getString("seller_store_img_" + preferences.getString("seller_id", ""), "").getBytes(), Base64.DEFAULT);
			InputStream stream = new ByteArrayInputStream(imgbyte);
			storeImg = BitmapFactory.decodeStream(stream);
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else {
			psDialog = ProgressDialog.show(LooclSellerProfileActivity.this, "Message", "Fetching images, please wait...");

			new DownloadFrontAsyncTask().execute();
		}

		// In the download branch storeImg is still null here, so the view stays empty until
		// DownloadFrontAsyncTask sets the downloaded bitmap.
		img.setImageBitmap(storeImg);

		// Any difference between the three fields and the onCreate snapshot saves all three and
		// forces an upload. Example: a saved name "Cafe" with the field reading "Cafe 2" sets
		// needToUpdate and starts UpdateAsyncTask. With no edits and needToUpdate false, the
		// handler goes straight to LooclSellerDealMainActivity and finishes this screen.
		pin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!storeName.equals(store_name_value.getText().toString()) || !phoneNumber.equals(phone_number_value.getText().toString())
						|| !storeAddress.equals(location_value.getText().toString())) {
					needToUpdate = true;

					editor.putString("seller_store_name", store_name_value.getText().toString());
					editor.putString("seller_store_number", phone_number_value.getText().toString());
					editor.putString("seller_store_address", location_value.getText().toString());
					editor.commit();
				}

				if (needToUpdate) {
					// false routes the finished upload to the deal page.
					goToSetting = false;

					psDialog = ProgressDialog.show(LooclSellerProfileActivity.this, "Message", "Updating data, please wait...");

					new UpdateAsyncTask().execute();
				} else {
					Intent i;

					i = new Intent(LooclSellerProfileActivity.this, LooclSellerDealMainActivity.class);
					startActivity(i);
					finish();
				}
			}
		});

		// Same checks and saving as the pin handler, but the destination is LooclSettingActivity,
		// so goToSetting is set true before the upload.
		setting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!storeName.equals(store_name_value.getText().toString()) || !phoneNumber.equals(phone_number_value.getText().toString())
						|| !storeAddress.equals(location_value.getText().toString())) {
					needToUpdate = true;

					editor.putString("seller_store_name", store_name_value.getText().toString());
					editor.putString("seller_store_number", phone_number_value.getText().toString());
					editor.putString("seller_store_address", location_value.getText().toString());
					editor.commit();
				}

				if (needToUpdate) {
					goToSetting = true;

					psDialog = ProgressDialog.show(LooclSellerProfileActivity.this, "Message", "Updating data, please wait...");

					new UpdateAsyncTask().execute();
				} else {
					Intent i;

					i = new Intent(LooclSellerProfileActivity.this, LooclSettingActivity.class);
					startActivity(i);
					finish();
				}
			}
		});

		// Opens a chooser that offers gallery content plus a camera capture as an extra initial
		// option. The camera writes its photo to loocltemp.png in the external storage root, the
		// same path onActivityResult falls back to. Request code 1 is the only code
		// onActivityResult decodes.
		img.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final Intent galleryIntent;
				final Intent chooser;
				final Intent takePhotoIntent;
				Uri output;
				String path = "file://" + Environment.getExternalStorageDirectory() + "/loocltemp.png";
				output = Uri.parse(path);
				isLogo = false;
				galleryIntent = new Intent();
				galleryIntent.setType("image/*");
				galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

				takePhotoIntent = new Intent("android.media.action.IMAGE_CAPTURE");
				takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);

				String pickTitle = "Select or take a new Picture";
				chooser = Intent.createChooser(galleryIntent, pickTitle);
				chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { takePhotoIntent });

				startActivityForResult(chooser, 1);
			}
		});

		// Relies on gpsTracker, which onResume creates before any tap can arrive. With location
		// unavailable, only a toast is shown and nothing is saved.
		map_icon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!gpsTracker.canGetLocation) {
					Toast.makeText(LooclSellerProfileActivity.this, "Please turn on your gps location services to use this feature.", Toast.LENGTH_SHORT)
							.show();
				} else {
					address = preferences.getString("seller_store_address", "");
					// need_to_update_map_pin records whether the typed address differs from the
					// saved one. Example: saved "1 Main St" and field "2 Main St" store true;
					// identical text stores false.
					if (!address.equals(location_value.getText().toString())) {
						editor.putBoolean("need_to_update_map_pin", true);
					} else {
						editor.putBoolean("need_to_update_map_pin", false);
					}
					// Set whether or not the address changed, so the next pin or setting tap
					// always uploads.
					needToUpdate = true;
					editor.putString("seller_store_address", location_value.getText().toString());
					editor.commit();
					Intent i;

					i = new Intent(LooclSellerProfileActivity.this, LooclSellerPage3MapActivity.class);
					// This screen is not finished, so the map page returns to it on back.
					startActivity(i);
				}
			}
		});

		// Each of the ten tile handlers follows this pattern: store its index ("0" here through
		// "9" for general), mark the profile for upload, and show only its own tile as pressed by
		// resetting the other nine images.
		food.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				needToUpdate = true;
				editor.putString("seller_store_category", "0");
				editor.commit();
				food.setImageResource(R.drawable.ctg_food_pressed);
				health.setImageResource(R.drawable.ctg_health);
				entertainment.setImageResource(R.drawable.ctg_entertainment);
				automotive.setImageResource(R.drawable.ctg_automotive);
				electronics.setImageResource(R.drawable.ctg_electronics);
				fashion.setImageResource(R.drawable.ctg_fashion);
				home.setImageResource(R.drawable.ctg_home);
				sports.setImageResource(R.drawable.ctg_sports);
				toys.setImageResource(R.drawable.ctg_toys);
				general.setImageResource(R.drawable.ctg_general);
			}
		});

		health.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				needToUpdate = true;
				editor.putString("seller_store_category", "1");
				editor.commit();
				food.setImageResource(R.drawable.ctg_food);
				health.setImageResource(R.drawable.ctg_health_pressed);
				entertainment.setImageResource(R.drawable.ctg_entertainment);
				automotive.setImageResource(R.drawable.ctg_automotive);
				electronics.setImageResource(R.drawable.ctg_electronics);
				fashion.setImageResource(R.drawable.ctg_fashion);
				home.setImageResource(R.drawable.ctg_home);
				sports.setImageResource(R.drawable.ctg_sports);
				toys.setImageResource(R.drawable.ctg_toys);
				general.setImageResource(R.drawable.ctg_general);
			}
		});

		entertainment.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				needToUpdate = true;
				editor.putString("seller_store_category", "2");
				editor.commit();
				food.setImageResource(R.drawable.ctg_food);
				health.setImageResource(R.drawable.ctg_health);
				entertainment.setImageResource(R.drawable.ctg_entertainment_pressed);
				automotive.setImageResource(R.drawable.ctg_automotive);
				electronics.setImageResource(R.drawable.ctg_electronics);
				fashion.setImageResource(R.drawable.ctg_fashion);
				home.setImageResource(R.drawable.ctg_home);
				sports.setImageResource(R.drawable.ctg_sports);
				toys.setImageResource(R.drawable.ctg_toys);
				general.setImageResource(R.drawable.ctg_general);
			}
		});

		automotive.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				needToUpdate = true;
				editor.putString("seller_store_category", "3");
				editor.commit();
				food.setImageResource(R.drawable.ctg_food);
				health.setImageResource(R.drawable.ctg_health);
				entertainment.setImageResource(R.drawable.ctg_entertainment);
				automotive.setImageResource(R.drawable.ctg_automotive_pressed);
				electronics.setImageResource(R.drawable.ctg_electronics);
				fashion.setImageResource(R.drawable.ctg_fashion);
				home.setImageResource(R.drawable.ctg_home);
				sports.setImageResource(R.drawable.ctg_sports);
				toys.setImageResource(R.drawable.ctg_toys);
				general.setImageResource(R.drawable.ctg_general);
			}
		});

		electronics.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				needToUpdate = true;
				editor.putString("seller_store_category", "4");
				editor.commit();
				food.setImageResource(R.drawable.ctg_food);
				health.setImageResource(R.drawable.ctg_health);
				entertainment.setImageResource(R.drawable.ctg_entertainment);
				automotive.setImageResource(R.drawable.ctg_automotive);
				electronics.setImageResource(R.drawable.ctg_electronics_pressed);
				fashion.setImageResource(R.drawable.ctg_fashion);
				home.setImageResource(R.drawable.ctg_home);
				sports.setImageResource(R.drawable.ctg_sports);
				toys.setImageResource(R.drawable.ctg_toys);
				general.setImageResource(R.drawable.ctg_general);
			}
		});

		fashion.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				needToUpdate = true;
				editor.putString("seller_store_category", "5");
				editor.commit();
				food.setImageResource(R.drawable.ctg_food);
				health.setImageResource(R.drawable.ctg_health);
				entertainment.setImageResource(R.drawable.ctg_entertainment);
				automotive.setImageResource(R.drawable.ctg_automotive);
				electronics.setImageResource(R.drawable.ctg_electronics);
				fashion.setImageResource(R.drawable.ctg_fashion_pressed);
				home.setImageResource(R.drawable.ctg_home);
				sports.setImageResource(R.drawable.ctg_sports);
				toys.setImageResource(R.drawable.ctg_toys);
				general.setImageResource(R.drawable.ctg_general);
			}
		});

		home.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				needToUpdate = true;
				editor.putString("seller_store_category", "6");
				editor.commit();
				food.setImageResource(R.drawable.ctg_food);
				health.setImageResource(R.drawable.ctg_health);
				entertainment.setImageResource(R.drawable.ctg_entertainment);
				automotive.setImageResource(R.drawable.ctg_automotive);
				electronics.setImageResource(R.drawable.ctg_electronics);
				fashion.setImageResource(R.drawable.ctg_fashion);
				home.setImageResource(R.drawable.ctg_home_pressed);
				sports.setImageResource(R.drawable.ctg_sports);
				toys.setImageResource(R.drawable.ctg_toys);
				general.setImageResource(R.drawable.ctg_general);
			}
		});

		sports.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				needToUpdate = true;
				editor.putString("seller_store_category", "7");
				editor.commit();
				food.setImageResource(R.drawable.ctg_food);
				health.setImageResource(R.drawable.ctg_health);
				entertainment.setImageResource(R.drawable.ctg_entertainment);
				automotive.setImageResource(R.drawable.ctg_automotive);
				electronics.setImageResource(R.drawable.ctg_electronics);
				fashion.setImageResource(R.drawable.ctg_fashion);
				home.setImageResource(R.drawable.ctg_home);
				sports.setImageResource(R.drawable.ctg_sports_pressed);
				toys.setImageResource(R.drawable.ctg_toys);
				general.setImageResource(R.drawable.ctg_general);
			}
		});

		toys.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				needToUpdate = true;
				editor.putString("seller_store_category", "8");
				editor.commit();
				food.setImageResource(R.drawable.ctg_food);
				health.setImageResource(R.drawable.ctg_health);
				entertainment.setImageResource(R.drawable.ctg_entertainment);
				automotive.setImageResource(R.drawable.ctg_automotive);
				electronics.setImageResource(R.drawable.ctg_electronics);
				fashion.setImageResource(R.drawable.ctg_fashion);
				home.setImageResource(R.drawable.ctg_home);
				sports.setImageResource(R.drawable.ctg_sports);
				toys.setImageResource(R.drawable.ctg_toys_pressed);
				general.setImageResource(R.drawable.ctg_general);
			}
		});

		general.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				needToUpdate = true;
				editor.putString("seller_store_category", "9");
				editor.commit();
				food.setImageResource(R.drawable.ctg_food);
				health.setImageResource(R.drawable.ctg_health);
				entertainment.setImageResource(R.drawable.ctg_entertainment);
				automotive.setImageResource(R.drawable.ctg_automotive);
				electronics.setImageResource(R.drawable.ctg_electronics);
				fashion.setImageResource(R.drawable.ctg_fashion);
				home.setImageResource(R.drawable.ctg_home);
				sports.setImageResource(R.drawable.ctg_sports);
				toys.setImageResource(R.drawable.ctg_toys);
				general.setImageResource(R.drawable.ctg_general_pressed);
			}
		});

		System.gc();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled chooser or capture returns without touching the picture or needToUpdate.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		Bitmap bitmap = null;
		Uri selectedImageUri = null;
		// This is the camera output file from the picker's click handler. A camera capture written
		// through EXTRA_OUTPUT may return data with no URI and no thumbnail, so this path is kept
		// unless data supplies a URI or a thumbnail.
		String path = "file://" + Environment.getExternalStorageDirectory() + "/loocltemp.png";
		selectedImageUri = Uri.parse(path);

		// A URI in data replaces the camera file path. If data carries only the "data" thumbnail
		// extra, getData() is null, so selectedImageUri becomes null and the thumbnail branch
		// below runs. If data is null or carries neither, the camera file path is kept.
		if (data != null && (data.getData() != null || data.hasExtra("data")))
			selectedImageUri = data.getData();
		// Any other request code leaves bitmap null, so the method ends at the null check below
		// after needToUpdate has been set.
		if (requestCode == 1) {
			if (selectedImageUri != null) {
				try {
					// Opening through the ContentResolver handles both content: URIs from the
					// gallery and the file: URI of the camera output. A missing camera file raises
					// FileNotFoundException, which leaves bitmap null.
					ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(selectedImageUri, "r");
					FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
					bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
					parcelFileDescriptor.close();
					System.gc();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// Reached only when data carries a thumbnail but no URI. The small "data" bitmap
				// in the extras is then the only image available.
				Bundle extras = data.getExtras();
				if (extras != null) {
					bitmap = extras.getParcelable("data");
				}
				System.gc();
			}
		}
		// Rotate the picture upright according to its EXIF orientation
		try {
			// The EXIF orientation is read from the file path that
			// GenerateImageFromDeviceService.getPath derives from the URI. Any exception,
			// including a null URI or a null bitmap, is swallowed and the bitmap continues
			// unrotated. Example: ORIENTATION_ROTATE_90 gives a 90 degree matrix, so a 480x640
			// bitmap becomes 640x480. A missing tag falls to default and nothing is rotated.
			ExifInterface exif = new ExifInterface(GenerateImageFromDeviceService.getPath(getApplicationContext(), selectedImageUri));
			int rotate;
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			default:
				rotate = 0;
			}
			if (rotate != 0) {
				Matrix mtx = new Matrix();
				mtx.postRotate(rotate);
				// createBitmap returns a new rotated bitmap, so the unrotated source can be
				// recycled right after the copy.
				Bitmap newBM = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
				bitmap.recycle();
				bitmap = newBM;
				System.gc();
			}
		} catch (Exception e) {
		}

		// Set before the null check, so even a result that yields no bitmap forces an upload on
		// the next exit.
		needToUpdate = true;

		if (isLogo == false) {
			if (bitmap == null)
				return;
			if (storeImg != null)
				storeImg.recycle();
			// Takes the adjusted copy and then recycles the source, so getAdjustedBitmap must
			// return a bitmap distinct from its input.
			storeImg = GenerateImageFromDeviceService.getAdjustedBitmap(bitmap, 300, 640);
			bitmap.recycle();
			img.setImageBitmap(storeImg);
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			System.gc();

			// PNG is lossless, so the quality value 100 has no effect. The Base64 text is stored
			// under seller_store_img, the same key DownloadFrontAsyncTask decodes from.
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			storeImg.compress(Bitmap.CompressFormat.PNG, 100, stream);
			String newData = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
			editor.putString("seller_store_img", newData);
			editor.commit();
		}

	}

	@Override
	protected void onResume() {
		// A new GPSTracker is built on every resume and stopped in onPause, so the tracker always
		// reflects the current location-service state when the map icon is tapped.
		super.onResume();
		LooclApplication.activityResumed();
		System.gc();

		gpsTracker = new GPSTracker(getApplication());
	}

	@Override
	protected void onPause() {
		super.onPause();
		LooclApplication.activityPaused();
		gpsTracker.stopUsingGPS();
	}

	/**
	 * Runs DownloadFrontImage off the UI thread and keeps the returned code in loginResult;
	 * doInBackground itself returns null. onPostExecute runs on the UI thread, dismisses the
	 * dialog opened in onCreate and acts on the code: 0 shows a connection toast, 1 or 3 decodes
	 * and shows the stored picture, 2 shows a download error toast. Any other code only closes the
	 * dialog.
	 */
	class DownloadFrontAsyncTask extends AsyncTask<String, Integer, Integer> {
		int loginResult;

		DownloadFrontAsyncTask() {
			loginResult = 0;
		}

		@Override
		protected Integer doInBackground(String... param) {

			loginResult = looclApiConnection.DownloadFrontImage();

			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			psDialog.dismiss();

			if (loginResult == 0) {
				Toast.makeText(LooclSellerProfileActivity.this, "Internet connection error. Please connect to 3G or WiFi to use this feature.",
						Toast.LENGTH_SHORT).show();
			} else if (loginResult == 1 || loginResult == 3) {
				// Decodes the Base64 text under seller_store_img into storeImg and displays it
				// cropped to fill the view.
				byte[] imgbyte = Base64.decode(preferences.getString("seller_store_img", "").getBytes(), Base64.DEFAULT);
				InputStream stream = new ByteArrayInputStream(imgbyte);
				storeImg = BitmapFactory.decodeStream(stream);
				img.setImageBitmap(storeImg);
				img.setScaleType(ImageView.ScaleType.CENTER_CROP);
				looclApiConnection.GenerateDeleteImageNotification("seller_store_img");

			} else if (loginResult == 2) {
				Toast.makeText(LooclSellerProfileActivity.this, "Error occurred during downloading the front image. Please Try again later.",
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
	 * Runs SellerProfileUpdate off the UI thread and stores its code in loginResult for
	 * onPostExecute. Codes 1 and 3 count as success. Codes 0 and 2 open a non-cancelable dialog
	 * that differs only in its title. Any other code just dismisses the progress dialog and stays
	 * on this screen.
	 */
	class UpdateAsyncTask extends AsyncTask<String, Integer, Integer> {
		int loginResult;

		UpdateAsyncTask() {
			loginResult = 0;
		}

		@Override
		protected Integer doInBackground(String... param) {

			loginResult = looclApiConnection.SellerProfileUpdate();

			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// Closes the progress dialog that the pin or setting handler opened just before
			// starting this task.
			psDialog.dismiss();

			if (loginResult == 0) {
				final AlertDialog.Builder alertDialog = new AlertDialog.Builder(LooclSellerProfileActivity.this);
				alertDialog.setCancelable(false);
				alertDialog.setTitle("Internet connection error");
				alertDialog.setMessage("Your data isn't updated. Do you still wish to go to the next page?");
				// "Yes" leaves without the upload but persists seller_info_need_to_update, so the
				// next onCreate sets needToUpdate and the next exit retries.
				alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						editor.putBoolean("seller_info_need_to_update", true);
						editor.commit();
						Intent i;
						if (goToSetting) {
							i = new Intent(LooclSellerProfileActivity.this, LooclSettingActivity.class);
							startActivity(i);
							finish();
						} else {
							i = new Intent(LooclSellerProfileActivity.this, LooclSellerDealMainActivity.class);
							startActivity(i);
							finish();
						}
					}
				});
				// "No" keeps the user on this screen with needToUpdate still true, so the next pin
				// or setting tap retries the upload.
				alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, final int which) {
						dialog.dismiss();
					}
				});
				alertDialog.show();
			} else if (loginResult == 1 || loginResult == 3) {
				// Reports the update with the saved store name, then clears the pending flag so
				// later visits navigate without uploading unless something changes.
				looclApiConnection.SendAnalyticsEvent(2, "Updated", preferences.getString("seller_store_name", ""), -1l);
				Toast.makeText(LooclSellerProfileActivity.this, "Profile data updated.", Toast.LENGTH_SHORT).show();
				editor.putBoolean("seller_info_need_to_update", false);
				editor.commit();

				Intent i;

				// The same goToSetting choice the failure dialogs use: settings page when true,
				// deal page otherwise. This screen is finished either way.
				if (goToSetting) {
					i = new Intent(LooclSellerProfileActivity.this, LooclSettingActivity.class);
					startActivity(i);
					finish();
				} else {
					i = new Intent(LooclSellerProfileActivity.this, LooclSellerDealMainActivity.class);
					startActivity(i);
					finish();
				}

			} else if (loginResult == 2) {
				// Same handling as the connection-error branch; the two buttons behave
				// identically.
				final AlertDialog.Builder alertDialog = new AlertDialog.Builder(LooclSellerProfileActivity.this);
				alertDialog.setCancelable(false);
				alertDialog.setTitle("Update Error");
				alertDialog.setMessage("Your data isn't updated. Do you still wish to go to the next page?");
				alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						editor.putBoolean("seller_info_need_to_update", true);
						editor.commit();
						Intent i;
						if (goToSetting) {
							i = new Intent(LooclSellerProfileActivity.this, LooclSettingActivity.class);
							startActivity(i);
							finish();
						} else {
							i = new Intent(LooclSellerProfileActivity.this, LooclSellerDealMainActivity.class);
							startActivity(i);
							finish();
						}
					}
				});
				alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, final int which) {
						dialog.dismiss();
					}
				});
				alertDialog.show();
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
