/*
 * Shows a portrait camera preview, decodes each frame with ZBar and, once a code is found, sends
 * it for redemption and shows the outcome. The preview callback pauses the camera, stores the
 * decoded text in shared preferences and starts ValidQRCodeAsyncTask, whose UI-thread result
 * either restarts scanning after three seconds or compares the returned deal and seller ids with
 * the deal being viewed. A match offers sharing through a Facebook share dialog, a Facebook web
 * feed dialog or any other text/plain app, and results from those flows come back through
 * onActivityResult. The camera is released in onPause and reopened with a fresh preview in
 * onResume, while barcodeScanned and previewing gate frame handling and the one-second autofocus
 * loop.
 */
package com.app.loocl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeScannerActivity extends Activity 
{
	ProgressDialog psDialog;
	/**
	 * Static and reassigned in every onCreate; the preview callback, the result task and the share
	 * buttons all read through it.
	 */
	static SharedPreferences preferences;
	static SharedPreferences.Editor editor;
	
	private UiLifecycleHelper uiHelper;
	
	private Camera mCamera;
	private CameraPreview mPreview;
	private Handler autoFocusHandler;

	ImageButton helpButton;

	ImageScanner scanner;

	/**
	 * Set once a frame's symbol has been accepted, so any further decoded frames are ignored until
	 * a retry path or onResume clears it.
	 */
	private boolean barcodeScanned = false;
	/**
	 * Read by doAutoFocus to decide whether to request another focus; cleared whenever the preview
	 * stops or the camera is released.
	 */
	private boolean previewing = true;

	static 
	{
		// Runs once when the class is initialized, before any ImageScanner or Image is created in
		// onCreate.
		System.loadLibrary("iconv");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_barcode_scanner);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The editor is kept in a field because the preview callback and the success branch write
		// through it and commit.
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
		editor = preferences.edit();
		
		// set up Facebook UI Lifecycle Helper
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);
		
		// Created before the camera is set up, since onResume uses it right after onCreate to send
		// analytics.
		looclApiConnection = new LooclApiConnection(getApplication());
		
		autoFocusHandler = new Handler();
		initCameraAndAssignPreview();

		System.gc();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		LooclApplication.activityPaused();
		
		// The camera is released while the screen is away; onResume opens it again.
		autoFocusHandler.removeCallbacks(doAutoFocus);
		releaseCamera();
		
		System.gc(); 
	}

	private void initCameraAndAssignPreview()
	{
		// Returns null when the camera cannot be opened; the null is passed on unchanged to the
		// preview.
		mCamera = getCameraInstance();

		// Instance barcode scanner
		scanner = new ImageScanner();
		// ZBar density 3 scans every third pixel column and row of each frame, which is faster
		// than scanning every line.
		scanner.setConfig(0, Config.X_DENSITY, 3);
		scanner.setConfig(0, Config.Y_DENSITY, 3);

		// The preview receives both callbacks, so frame decoding and the autofocus loop start once
		// the preview is running.
		mPreview = new CameraPreview(BarcodeScannerActivity.this, mCamera, previewCb, autoFocusCB);
		FrameLayout preview = (FrameLayout)findViewById(R.id.activity_barcode_scanner_frame_layout_camera_preview);
		// onResume clears this frame before calling here again, so only one preview view is ever
		// attached.
		preview.addView(mPreview);
	}

	/**
	 * The callback is attached again because pauseCameraPreview cleared it, and the autofocus
	 * chain that stopped with the preview starts again. While the camera is released (the screen
	 * is paused) nothing is done; onResume opens the camera and starts its preview.
	 */
	public void resumeCameraPreview()
	{
		if (mCamera == null)
			return;
		mCamera.setPreviewCallback(previewCb);
		mCamera.startPreview();
		previewing = true;
		mCamera.autoFocus(autoFocusCB);
	}

	/**
	 * Called only from the frame callback, where the camera is open. Clearing the callback stops
	 * frames from reaching the scanner while a result is being validated, and previewing = false
	 * ends the autofocus loop at its next step.
	 */
	private void pauseCameraPreview()
	{
		mCamera.setPreviewCallback(null);
		mCamera.stopPreview();
		previewing = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		LooclApplication.activityResumed();
		
		System.gc(); 
		
		// Send analytics data
		looclApiConnection.SendAnalyticsTrack("(Buyer) Barcode Scan");

		// The camera released at onPause is opened again with a new preview in place of the old
		// one, which starts once its surface is ready.
		if (mCamera == null)
		{
			((FrameLayout)findViewById(R.id.activity_barcode_scanner_frame_layout_camera_preview)).removeAllViews();
			initCameraAndAssignPreview();
			previewing = true;
		}

		// Only the flags are reset here.
		if(barcodeScanned)
		{
			// Both flags are set without a call to startPreview.
			barcodeScanned = false;
			previewing = true;
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		System.gc();
		
	    // The helper passes Facebook share-dialog results to this callback, and either outcome
	    // closes the screen.
	    uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() 
	    {
	        @Override
	        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) 
	        {
	            Toast.makeText(BarcodeScannerActivity.this, "Sharing Facebook error.", Toast.LENGTH_SHORT).show();
	            
	            finish();
	        }

	        @Override
	        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) 
	        {
	        	finish();
	        }
	    });         

	    Intent intent = new Intent();
	    
	    // Without a parent, the later setResult overrides the first, so the activity returns
	    // RESULT_OK; inside a parent, the parent gets RESULT_CANCELED and this activity RESULT_OK.
	    if(resultCode == RESULT_OK) 
    	{
    		if (getParent() == null) 
    			setResult(Activity.RESULT_CANCELED, intent);
    		else 
    			getParent().setResult(Activity.RESULT_CANCELED, intent);
    		
    		setResult(Activity.RESULT_OK, intent);
    		
    		finish();
    	} 
	    else if (requestCode == 1069)
	    {
    		finish();
	    }
	}
	
	/**
	 * Set by the result task's retry branches; onDestroy removes the pending retry so it cannot
	 * run after the camera is released.
	 */
	Handler handler;
	Runnable update_runnable;
	
	@Override
	protected void onDestroy()
	{
		if (handler != null && update_runnable != null)
			handler.removeCallbacks(update_runnable);
		
		releaseCamera();
		
		System.gc();
		
		super.onDestroy();
	}

	/**
	 * Camera.open() without arguments opens the first back-facing camera; any failure is swallowed
	 * and gives null.
	 */
	public static Camera getCameraInstance()
	{
		Camera c = null;
		try 
		{
			c = Camera.open(); // attempt to get a Camera instance
		}
		catch (Exception e)
		{
			// Camera is not available (in use or does not exist)
		}
		return c; // returns null if camera is unavailable
	}

	/**
	 * Clearing mPreview and mCamera is what makes onResume rebuild the whole camera and preview.
	 */
	private void releaseCamera()
	{
		if (mCamera != null)
		{
			previewing = false;
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
			mPreview = null;
		}
	}

	/**
	 * Posted by autoFocusCB one second after each focus attempt finishes, which gives a repeating
	 * focus cycle while previewing.
	 */
	private Runnable doAutoFocus = new Runnable() 
	{
		public void run() 
		{
			// While paused or released, the focus chain stops here; resumeCameraPreview and a new
			// preview start it again.
			if (previewing)
				mCamera.autoFocus(autoFocusCB);
		}
	};

	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() 
	{
		public void onPreviewFrame(byte[] data, Camera camera) 
		{
			// The default preview format is NV21, whose first width × height bytes are the
			// luminance plane, which is what ZBar's Y800 greyscale format reads.
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();

			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);

			// scanImage returns the number of symbols found, so 0 means this frame held no
			// readable code.
			int result = scanner.scanImage(barcode);

			if (result != 0) 
			{
				// Paused on every hit, even one that barcodeScanned then ignores, so no frames
				// arrive while a result is pending.
				pauseCameraPreview();

				if (!barcodeScanned)
				{
					SymbolSet syms = scanner.getResults();
					// Only the first symbol is used; break leaves the loop after the task is
					// started.
					for (Symbol sym : syms) 
					{
						barcodeScanned = true;
						
						System.out.println("sym.getData() = " + sym.getData());
						
						editor.putString("code_string", sym.getData());
						// commit writes synchronously, so the code is stored before the validation
						// task is started.
						editor.commit();

						psDialog = ProgressDialog.show(BarcodeScannerActivity.this, "Message", "Validing this QRCode, please wait...");
						
						new ValidQRCodeAsyncTask().execute();
						break;
					}
				}
			}
		}
	};

	// Mimic continuous auto-focusing
	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() 
	{
		public void onAutoFocus(boolean success, Camera camera) 
		{
			autoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};

	/**
	 * doInBackground runs RedeemADeal on a worker thread and keeps its status in loginResult;
	 * onPostExecute runs on the UI thread and branches on it. 0 shows a connection error and
	 * retries, 1 or 3 parse the stored response and compare ids, and 2 shows an invalid-code
	 * message and retries. Any other status only dismisses the progress dialog and leaves scanning
	 * paused.
	 */
	class ValidQRCodeAsyncTask extends AsyncTask<String, Integer, Integer>
	{
		int loginResult = 0;
		
		@Override
		protected Integer doInBackground(String... param)
		{
			loginResult = looclApiConnection.RedeemADeal();
			
			// The result travels through loginResult, so onPostExecute receives null here.
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) 
		{
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(Integer result) 
		{
			super.onPostExecute(result);
			
			psDialog.dismiss();
			
			if(loginResult == 0)
			{
				Toast.makeText(BarcodeScannerActivity.this, 
						"Internet connection error. Please connect to 3G or WiFi to use this feature.", 
						Toast.LENGTH_SHORT).show();
				
				// wait for 3 seconds, then resume scanning
				handler = new Handler();
				update_runnable = new Runnable()
				{
					public void run()
					{
						barcodeScanned = false;
						resumeCameraPreview();
					}
				};
				handler.postDelayed(update_runnable, 3000);  
			}
			else if(loginResult == 1 || loginResult == 3)
			{
				// Reads the response text stored under "RedeemADeal".
				String strResult = preferences.getString("RedeemADeal", "");
				JSONObject resultJSONObject;
				try 
				{
					resultJSONObject = new JSONObject(strResult);
					
					if(!resultJSONObject.has("deal"))
						idString = "-1"; //can redeem normal deal using any QR code
					else
						idString = resultJSONObject.getString("deal");

					// A missing "seller" key throws JSONException and ends in the catch branch.
					sellerString = resultJSONObject.getString("seller");
					if(idString.equals("") || sellerString.equals(""))
					{
						Toast.makeText(BarcodeScannerActivity.this, 
								"An error occurred during validing this QRCode. Please try again later.", 
								Toast.LENGTH_SHORT).show();
						
						barcodeScanned = false;
						
						// The flag is cleared, but the preview stays paused on this path.
						return;
					}
					//valid deal id and seller id provided, check whether they match the current deal
					if( 
							(
									preferences.getInt("buyer_item_detail_id", 0) == 
									Integer.valueOf(idString) && 
									preferences.getInt("buyer_item_detail_storeId", 0) == 
									Integer.valueOf(sellerString)
							)
							||
							idString.equals("-1")
					)
					{
						//send Analytics info
						looclApiConnection.SendAnalyticsEvent(1, 
								"Scanned", 
								preferences.getString("buyer_item_detail_name", ""), 
								-1L);
						
						// Records in preferences that this deal was redeemed.
						editor.putBoolean("AnalyticsDealActuallyRedeemed", true);
						editor.commit();
						
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(BarcodeScannerActivity.this);
						// Not cancellable, so the user has to pick sharing or keeping the deal.
						alertDialog.setCancelable(false);
						alertDialog.setMessage("Success! Deal redeemed: " + preferences.getString("buyer_item_detail_name", "") + 
								". Please show this screen to the store owner before continuing.");
						
						alertDialog.setPositiveButton("Share the deal with friends", 
								new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								dialog.dismiss();
								
								// Built when the share button is pressed, before either the
								// Facebook or the "Others" path reads it.
								shareText = 
										"I just found a great deal using Loocl: " + 
										preferences.getString("buyer_item_detail_name", "") + 
										" at " + 
										preferences.getString("buyer_item_detail_store_name", "") + 
										". Download Loocl at your App store to save today.\n";
								
								// custom dialog
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(BarcodeScannerActivity.this);
						    	alertDialog.setCancelable(false);
								
						    	alertDialog.setTitle("Share Options");
								
								alertDialog.setPositiveButton("Facebook", new DialogInterface.OnClickListener() 
						    	{
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										dialog.dismiss();
										
										// An empty "facebook_id" means no Facebook account is
										// linked to this user, so no Facebook sharing is tried.
										if(preferences.getString("facebook_id", "").equals(""))
										{
											Toast.makeText(BarcodeScannerActivity.this, 
													"You don't have a Facebook account linked to this user.", 
													Toast.LENGTH_SHORT).show();
										}
										else if (FacebookDialog.canPresentShareDialog(getApplicationContext(), 
									            FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) 
										{
											FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(BarcodeScannerActivity.this)
								            .setDescription(shareText)
								            .setName("Loocl")
								            .setLink(link)
								            .setPicture("http://38.media.tumblr.com/avatar_bb6c541be669_128.png")
								            .build();
								            
							        		// Tracking the pending call lets onActivityResult hand
							        		// the share outcome to its FacebookDialog callback.
							        		uiHelper.trackPendingDialogCall(shareDialog.present());
										}
										else
										{
											// Fallback: publish the post using the Feed Dialog
											session = Session.getActiveSession();
											if (session != null && session.isOpened())
											{
										        publishFeedDialog();  
											} 
											else 
											{
												Session s = new Session(BarcodeScannerActivity.this);

										        Session.OpenRequest request = new Session.OpenRequest(BarcodeScannerActivity.this);
										        request.setCallback(new Session.StatusCallback()
										        {
										        	@Override
										        	public void call(Session session, SessionState state, Exception exception)
										        	{
										        		if (state.isOpened() && session != null)
										        			publishFeedDialog();
										        	}
										        });
										        	
										        // SUPPRESS_SSO makes login use a web dialog instead
										        // of the Facebook app; the callback publishes once
										        // the session opens.
										        request.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
										        s.openForRead(request);
										        
										        // Made active so that publishFeedDialog's
										        // getActiveSession finds this session.
										        Session.setActiveSession(s);
											}
										}
									}
								});
								
								alertDialog.setNeutralButton("Others", new DialogInterface.OnClickListener() 
					    		{
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										dialog.dismiss();
										
										List<Intent> targets = new ArrayList<Intent>();
									    Intent template = new Intent(Intent.ACTION_SEND);
									    template.setType("text/plain");
									    List<ResolveInfo> candidates = getPackageManager().queryIntentActivities(template, 0);

									    // Each text/plain handler except the Facebook app gets its
									    // own targeted intent carrying shareText.
									    for (ResolveInfo candidate : candidates) 
									    {
									        String packageName = candidate.activityInfo.packageName;
									        if (!packageName.equals("com.facebook.katana"))
									        {
									        	Intent target = new Intent(android.content.Intent.ACTION_SEND);
											    target.setType("text/plain");
											    target.putExtra(Intent.EXTRA_TEXT, shareText);
									            target.setPackage(packageName);
									            targets.add(target);
									        }
									    }
									    
									    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
										intent.setType("text/plain");
									    intent.putExtra(Intent.EXTRA_TEXT, shareText);
								        
									    // The first target becomes the chooser's main intent and
									    // the rest are offered alongside it. If only the Facebook
									    // app handles text/plain, targets is empty and the plain
									    // intent is the main one.
									    Intent chooserIntent = Intent.createChooser(targets.isEmpty() ? intent : targets.remove(0), "share");
									    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toArray(new Parcelable[] {}));
								        // Request code 1069 matches the branch in onActivityResult
								        // that closes the screen.
								        startActivityForResult(chooserIntent, 1069);
									}
					    		});
								
						    	alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
						    	{
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										dialog.dismiss();
									}
								});
						    	
								alertDialog.show();
							}
						});
						
						alertDialog.setNegativeButton("Keep the deal to yourself", new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								dialog.dismiss();
								
								finish();
							}
						});
						
						alertDialog.show();
					}
					else if(
							(preferences.getInt("buyer_item_detail_storeId", 0) == Integer.valueOf(sellerString)) && 
							!(preferences.getInt("buyer_item_detail_id", 0) == Integer.valueOf(idString))
						)
					{
						// Reached when the store id matches the seller, but the deal being viewed
						// differs from the scanned deal id.
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(BarcodeScannerActivity.this);
						alertDialog.setCancelable(false);
						alertDialog.setTitle("This QR code does not currently match this deal.");
						alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								dialog.dismiss();
								finish();
							}
						});
						alertDialog.show();
					}
					else
					{
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(BarcodeScannerActivity.this);
						alertDialog.setCancelable(false);
						alertDialog.setTitle("This QR code does not match the seller offering this deal.");
						alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								dialog.dismiss();
								finish();
							}
						});
						alertDialog.show();
					}

					// Stays true after any dialog, so later frames are ignored; every dialog
					// button other than Share closes the screen.
					barcodeScanned = true;
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
					
					Toast.makeText(BarcodeScannerActivity.this, 
							"An error occurred during validing this QRCode. Please try again later.", 
							Toast.LENGTH_SHORT).show();
					
					psDialog.dismiss();
					
					// Cleared after a parse failure, while the preview stays paused.
					barcodeScanned = false;
				}
			}
			else if(loginResult == 2)
			{
				// The server's "message" replaces this default unless it is empty; if there is no
				// stored response or it fails to parse, the default is kept.
				String msg = "Sorry, this QRCode is invalid.";
				String strResult = preferences.getString("RedeemADeal", "");
				if(!strResult.equals(""))
				{
					JSONObject resultJSONObject;
					try 
					{
						resultJSONObject = new JSONObject(strResult);
						msg = resultJSONObject.getString("message");
						if(msg.equals(""))
							msg = "Sorry, this QRCode is invalid.";
					} 
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				
				Toast.makeText(BarcodeScannerActivity.this, msg, Toast.LENGTH_SHORT).show();
				psDialog.dismiss();
				// wait for 3 seconds, then resume scanning
				handler = new Handler();
				update_runnable = new Runnable()
				{
					public void run()
					{
						barcodeScanned = false;
						resumeCameraPreview();
					}
				};
				handler.postDelayed(update_runnable, 3000);  
			}
			
		}
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}
	}
	
	// Custom Facebook Share
	String link = "http://app-site.example/app";
	/**
	 * Filled by the share button and read by the feed dialog and by the "Others" chooser intents.
	 */
	String shareText = "";
	Session session;

	@SuppressWarnings("deprecation")
	private void publishFeedDialog() 
	{
		// Feed dialog fields: title, the share text as description, a picture and a link.
		Bundle params = new Bundle();
		params.putString("name", "Loocl");
		params.putString("description", shareText);
		params.putString("picture", "http://38.media.tumblr.com/avatar_bb6c541be669_128.png");
		params.putString("link", link);

		session = Session.getActiveSession();
		
	    WebDialog feedDialog = (
	        new WebDialog.FeedDialogBuilder(this, session, params))
	        .setOnCompleteListener(new WebDialog.OnCompleteListener() 
	        {
	            @Override
	            public void onComplete(Bundle values, FacebookException error) 
	            {
	                // Every outcome closes the screen; the toast appears only when Facebook
	                // returns a post id.
	                if (error == null) 
	                {
	                    final String postId = values.getString("post_id");
	                    if (postId != null) 
	                    	Toast.makeText(BarcodeScannerActivity.this, "You shared this post.", Toast.LENGTH_SHORT).show();
	                    
	                    finish();
	                } 
	                else 
	                {
	                    // User clicked the Cancel button
	                    if (error instanceof FacebookOperationCanceledException) 
	                    {
	                    	finish();
	                    } 
	                    else 
	                    {
	                        // Generic, ex: network error
	                    	finish();
	                    }
	                }
	            }
	        })
	        .build();
	    feedDialog.show();
	}

	/**
	 * Created in onCreate; used for analytics, redemption and event tracking.
	 */
	LooclApiConnection looclApiConnection;
	
	LooclDataStructure looclDataStructure = new LooclDataStructure();
	/**
	 * Set from the redemption response in onPostExecute and compared with the stored deal and
	 * store ids.
	 */
	String idString = "", sellerString = "";	

}
