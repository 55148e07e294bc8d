/*
 * Lets a seller pick a store-front photo from a gallery app or the camera, previews it, and on
 * continue saves it as a Base64 PNG under "seller_store_img" in the default shared preferences
 * before opening LooclSellerPage6Activity. onCreate clears that key and wires two taps: the image
 * opens a chooser, and the bottom bar saves and moves on. onActivityResult decodes the result,
 * rotates it by its EXIF orientation and scales it through GenerateImageFromDeviceService into
 * imgBitmap. Continuing is refused until a photo has been loaded. The resume and pause hooks
 * report to LooclApplication.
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
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class LooclSellerPage5Activity extends Activity {
	ImageView img;
	
	/**
	 * Set only after a bitmap has been decoded and scaled; the bottom bar uses it to refuse to
	 * continue before then.
	 */
	boolean hasAddedImg = false;
	/**
	 * Scaled copy shown in the preview and encoded on continue; the previous one is recycled
	 * whenever a new photo replaces it.
	 */
	Bitmap imgBitmap = null;

	/**
	 * Static, so each onCreate reassigns both; every write below goes through this one editor and
	 * is saved with commit().
	 */
	static SharedPreferences preferences;
	static SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loocl_seller_page5);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 

		preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
		editor= preferences.edit();
		
		// Clearing the key on each creation means the value only holds a photo once continue has
		// been pressed on this visit.
		editor.putString("seller_store_img", "");
		editor.commit();
		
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
				// The chooser lists content-picking apps and adds the camera intent as an extra
				// option; request code 1 is the one onActivityResult handles.
				Intent chooserIntent = Intent.createChooser(intent, pickTitle);
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhotoIntent});
				startActivityForResult(chooserIntent, 1);
			}

		});

		bottom_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!hasAddedImg) {
					Toast.makeText(LooclSellerPage5Activity.this, "Please add a photo of your store front.", Toast.LENGTH_SHORT).show();
				} else {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// PNG is lossless, so the quality value 100 has no effect; the bitmap is
					// already scaled, which keeps the encoded string small.
					imgBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
					byte[] byteArray = stream.toByteArray();

					// Base64.DEFAULT inserts line breaks into the output, so the stored string
					// spans several lines.
					String newData = Base64.encodeToString(byteArray, Base64.DEFAULT);
					editor.putString("seller_store_img", newData);
					editor.commit();

					Intent i;
					i = new Intent(LooclSellerPage5Activity.this, LooclSellerPage6Activity.class);
					startActivity(i);
				}
			}

		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,Intent data) {

		// A cancelled picker leaves the current preview, bitmap and flag untouched.
		if (resultCode == RESULT_OK) {
			Bitmap selectedImage = null;
			// If the result intent has no data URI but a thumbnail in the "data" extra, uri becomes
			// null and the thumbnail is used instead; with neither, the camera's file is read.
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

				// Only the three pure rotations are handled; for ROTATE_90 a 4000x3000 bitmap
				// becomes 3000x4000 after the clockwise turn below.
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
					// The unrotated source is no longer needed once the rotated copy exists.
					selectedImage.recycle();
					selectedImage = rotatedBitmap;
					System.gc();
				}
			} catch (Exception e) {

			}

			// Nothing could be decoded, so the earlier preview and flag stay as they were.
			if (selectedImage == null) {
				return;
			}

			if (imgBitmap != null) {
				imgBitmap.recycle();
			}

			int maxWidth = 300;
			int maxHeight = 640;

			// The bounds 300 and 640 are passed to the shared scaling helper; the full-size source
			// is recycled right after.
			imgBitmap = GenerateImageFromDeviceService.getAdjustedBitmap(selectedImage, maxWidth, maxHeight);
			selectedImage.recycle();
			img.setImageBitmap(imgBitmap);
			img.setScaleType(ScaleType.CENTER_CROP);
			hasAddedImg = true;
			System.gc();

		}
		System.gc();
	}

	protected void onResume() {
		super.onResume();
		// Paired with activityPaused in onPause so LooclApplication is told when this screen is in
		// the foreground.
		LooclApplication.activityResumed();
		System.gc();
	}

	protected void onPause() {
		super.onPause();
		LooclApplication.activityPaused();
	}
}
