/*
 * Lets a seller fix a store location by panning a Google map. The camera-change listener keeps
 * nowPoint equal to the map centre, and tapping the confirm text writes that point into default
 * shared preferences as seller_store_lat and seller_store_lon, then closes the screen.
 * UpdateMapIfNeeded picks the starting view once the map is available: a previously saved point,
 * otherwise the saved store address geocoded in the background, otherwise the GPSTracker position.
 * The two background geocoding methods share the running flag, so at most one of them is in flight
 * at a time. GPS tracking is stopped in onPause and a fresh tracker is created in onResume.
 */
package com.app.loocl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONArray;
import org.json.JSONObject;

public class LooclSellerPage3MapActivity extends Activity {

	MapFragment mapFragment;
	TextView address_name;
	/**
	 * Static, so every instance of this activity shares one preferences handle and editor;
	 * onCreate reassigns both each time.
	 */
	static SharedPreferences preferences;
	static SharedPreferences.Editor editor;
	GoogleMap mGoogleMap;
	/**
	 * Point that confirm will save. It stays null until the camera listener, a saved point, a
	 * geocoded address or the GPS fallback sets it, and confirm does nothing while it is null.
	 */
	LatLng nowPoint = null;
	Marker nowPointMarker = null;
	EditText value;
	/**
	 * True from onPreExecute to onPostExecute of whichever geocoding task is running. Both fetch
	 * methods check it and return at once when it is set, so a second request is dropped rather
	 * than queued.
	 */
	private boolean running = false;
	/**
	 * One HTTP client shared by the whole class, created when the class loads and named after it.
	 */
	private static final AndroidHttpClient ANDROID_HTTP_CLIENT = AndroidHttpClient
			.newInstance(LooclSellerPage3MapActivity.class.getName());
	GPSTracker gpsTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loocl_seller_page3_map);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplication());
		editor = preferences.edit();
		mapFragment = ((MapFragment) getFragmentManager().findFragmentById(
				R.id.map));
		address_name = (TextView) findViewById(R.id.address_name);
		ImageView campus = (ImageView) findViewById(R.id.campus);
		campus.setVisibility(View.GONE);
		TextView confirm_text = (TextView) findViewById(R.id.confirm_text);
		confirm_text.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Until the map has given a point there is nothing to confirm.
				if (nowPoint == null)
					return;
				// Coordinates are stored as decimal strings so UpdateMapIfNeeded can parse them
				// back with Double.valueOf on a later visit; for example 12.5 is saved as "12.5".
				editor.putString("seller_store_lat",
						String.valueOf(nowPoint.latitude));
				editor.putString("seller_store_lon",
						String.valueOf(nowPoint.longitude));
				// commit writes synchronously, so both values are stored before the activity
				// finishes.
				editor.commit();
				finish();
			}
		});
		gpsTracker = new GPSTracker(LooclSellerPage3MapActivity.this);
		// The map may not be ready yet; if getMap returns null here, the call from onResume tries
		// again.
		UpdateMapIfNeeded();
	}

	@Override
	protected void onResume() {
		super.onResume();
		LooclApplication.activityResumed();
		System.gc();
		// The tracker built in onCreate is stopped and replaced here, so each resume starts with a
		// new tracker; onPause stops it again.
		gpsTracker.stopUsingGPS();
		gpsTracker = new GPSTracker(LooclSellerPage3MapActivity.this);
		// Does work only while mGoogleMap is still null, so once the map has been set up, a resume
		// does not reset the camera or nowPoint.
		UpdateMapIfNeeded();
	}

	/**
	 * Reverse-geocodes a location in the background with the platform Geocoder into one line made
	 * of the first address line, locality, admin area and postal code, e.g. "1 Main St,
	 * Springfield, IL 62701". onPostExecute only clears the running flag.
	 */
	public void fetchCityName(final Context contex, final Location location) {

		if (running) {
			// If the task is currently running
			// return immediately
			return;
		}

		// Create a new task using the given location.
		AsyncTask<Void, Void, String> currentTask = new AsyncTask<Void, Void, String>() {

			protected void onPreExecute() {
				// Set up the task before starting
				// Set the flag stating that the task is running
				running = true;
			}

			@Override
			protected String doInBackground(Void... params) {
				String cityName = null;
				// Without a Geocoder backend the task returns null; any exception from the lookup
				// is swallowed and also leaves the result null.
				if (Geocoder.isPresent()) {
					try {
						Geocoder gcd = new Geocoder(contex, Locale.getDefault());
						List<Address> addressList = gcd.getFromLocation(
								location.getLatitude(), location.getLongitude(),
								1);
						if (addressList.size() > 0)
							cityName = addressList.get(0).getAddressLine(0)
									+ ", " + addressList.get(0).getLocality()
									+ ", " + addressList.get(0).getAdminArea()
									+ " "
									+ addressList.get(0).getPostalCode();

					} catch (Exception e) {
					}
				}
				return cityName;
			};

			private String fetchCityNameUsingGoogleMap() {

				String address = "http://maps.googleapis.com/maps/api/geocode/json?latlng="
						+ location.getLatitude()
						+ ","
						+ location.getLongitude()
						+ "&sensor=false&language=en";
				try {
					String subLocality = "";
					String streetNumberName = "";
					String streetName = "";
					String stateName = "";
					String postalCode = "";

					HttpGet httpGet = new HttpGet(address);
					JSONObject jsonData = new JSONObject(
							ANDROID_HTTP_CLIENT.execute(httpGet,
									new BasicResponseHandler()));
					JSONArray array = (JSONArray) jsonData.get("results");
					for (int i = 0; i < array.length(); i++) {
						JSONObject jsonAddressObj = array.getJSONObject(i);
						if (jsonAddressObj
								.has("address_components")) {
							JSONArray jsonAddressArray = jsonAddressObj
									.getJSONArray("address_components");
							for (int j = 0; j < jsonAddressArray.length(); j++) {
								JSONObject jsonAddressComponentObj = jsonAddressArray
										.getJSONObject(j);
								if (jsonAddressObj
										.has("types")) {
									JSONArray jsonArrayTypes = jsonAddressComponentObj
											.getJSONArray("types");
									boolean getLocality = false;
									for (int k = 0; k < jsonArrayTypes.length(); k++) {

										if ("locality"
												.equals(jsonArrayTypes
														.getString(k))
												&& getLocality == false) {
											if (jsonAddressComponentObj
													.has("long_name")) {
												subLocality = jsonAddressComponentObj
														.getString("long_name");
											} else if (jsonAddressComponentObj
													.has("short_name")) {
												subLocality = jsonAddressComponentObj
														.getString("short_name");
											}
										}

										if ("street_number"
												.equals(jsonArrayTypes
														.getString(k))) {
											if (jsonAddressComponentObj
													.has("long_name")) {
												streetNumberName = jsonAddressComponentObj
														.getString("long_name");
											} else if (jsonAddressComponentObj
													.has("short_name")) {
												streetNumberName = jsonAddressComponentObj
														.getString("short_name");
											}
										}

										if ("route"
												.equals(jsonArrayTypes
														.getString(k))) {
											if (jsonAddressComponentObj
													.has("long_name")) {
												streetName = jsonAddressComponentObj
														.getString("long_name");
											} else if (jsonAddressComponentObj
													.has("short_name")) {
												streetName = jsonAddressComponentObj
														.getString("short_name");
											}
										}

										if ("administrative_area_level_1"
												.equals(jsonArrayTypes
														.getString(k))) {
											if (jsonAddressComponentObj
													.has("long_name")) {
												stateName = jsonAddressComponentObj
														.getString("long_name");
											} else if (jsonAddressComponentObj
													.has("short_name")) {
												stateName = jsonAddressComponentObj
														.getString("short_name");
											}
										}

										if ("postal_code"
												.equals(jsonArrayTypes
														.getString(k))) {
											if (jsonAddressComponentObj
													.has("long_name")) {
												postalCode = jsonAddressComponentObj
														.getString("long_name");
											} else if (jsonAddressComponentObj
													.has("short_name")) {
												postalCode = jsonAddressComponentObj
														.getString("short_name");
											}
										}
									}

									return streetNumberName + " " + streetName
											+ ", " + subLocality + ", "
											+ stateName + " " + postalCode;

								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();

				}
				return null;
			}

			@Override
			protected void onPostExecute(String cityName) {
				running = false;

			}

		};

		// Starts the task.
		currentTask.execute();
	}

	/**
	 * Forward-geocodes the stored store address in the background. On success it takes the first
	 * match as nowPoint and centres the map there at zoom 17. No match, no Geocoder, or an
	 * exception leaves the map where it was.
	 */
	public void fetchCityLocation(final Context contex, final String address) {

		if (running) {
			// If the task is currently running
			// return immediately
			return;
		}

		// Create a new task using the given address.
		AsyncTask<Void, Void, LatLng> currentTask = new AsyncTask<Void, Void, LatLng>() {

			protected void onPreExecute() {
				// Set up the task before starting
				// Set the flag stating that the task is running
				running = true;
			}

			@Override
			protected LatLng doInBackground(Void... params) {
				LatLng cityLocationPoints = null;
				if (Geocoder.isPresent()) {
					try {
						Geocoder gcd = new Geocoder(contex, Locale.getDefault());
						// Up to five candidates are requested, but only the first one is used.
						List<Address> addressList = gcd.getFromLocationName(
								address, 5);
						if (addressList.size() > 0)
							cityLocationPoints = new LatLng(addressList.get(0)
									.getLatitude(), addressList.get(0)
									.getLongitude());

					} catch (Exception e) {

					}
				}
				return cityLocationPoints;
			};

			@Override
			protected void onPostExecute(LatLng points) {
				running = false;
				if (points != null) {
					// Setting nowPoint here makes the point confirmable at once; moving the camera
					// then also fires the camera-change listener, which sets nowPoint to the new
					// centre.
					nowPoint = new LatLng(points.latitude, points.longitude);
					mGoogleMap
							.moveCamera(CameraUpdateFactory.newLatLngZoom(
									new LatLng(nowPoint.latitude,
											nowPoint.longitude), 17));
				}
			}
		};

		// Starts the task.
		currentTask.execute();
	}

	/**
	 * Removes everything from the map and adds a single draggable pin at the given latitude and
	 * longitude, titled with the stored store name (empty when none is saved). That position
	 * becomes nowPoint.
	 */
	void GeneratePoint(double lan, double lot) {
		mGoogleMap.clear();
		nowPoint = new LatLng(lan, lot);
		nowPointMarker = mGoogleMap.addMarker(new MarkerOptions()
				.position(nowPoint)
				.draggable(true)
				.title(preferences.getString("seller_store_name", ""))
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.map_pin)));
	}

	/**
	 * Fetches the map from the fragment only once. getMap can return null while the map is not
	 * ready; in that case nothing is set up and the next call retries.
	 */
	private void UpdateMapIfNeeded() {
		if (mGoogleMap == null) {
			mGoogleMap = mapFragment.getMap();
			if (mGoogleMap != null) {
				// The Map is verified. It is now safe to
				// manipulate the map.
				mGoogleMap
						.setOnCameraChangeListener(new OnCameraChangeListener() {

							// Runs after each pan or zoom, including moves made by moveCamera; the
							// map centre becomes the point that confirm will save.
							public void onCameraChange(CameraPosition position) {
								nowPoint = mGoogleMap.getCameraPosition().target;
								System.out.println("nowPoint:" + nowPoint);
								Location location = new Location(
										"reverseGeocoded");
								location.setLatitude(nowPoint.latitude);
								location.setLongitude(nowPoint.longitude);
								location.setAccuracy(3333);
								location.setBearing(333);
							}
						});
				mGoogleMap.setMyLocationEnabled(true);
				// A saved point is reused only when both coordinate strings are non-empty and
				// need_to_update_map_pin is explicitly false. A missing flag reads as true, which
				// sends control to the address or GPS branch.
				if (!preferences.getString("seller_store_lat", "").equals("")
						&& !preferences.getString("seller_store_lon", "")
								.equals("")&& !preferences.getBoolean(
										"need_to_update_map_pin", true)) {
					// Parses the strings written by the confirm handler and centres the camera on
					// that point at zoom 17.
					nowPoint = new LatLng(Double.valueOf(preferences.getString("seller_store_lat", "")),Double.valueOf(preferences.getString("seller_store_lon", "")));
					mGoogleMap
					.moveCamera(CameraUpdateFactory.newLatLngZoom(
							new LatLng(nowPoint.latitude,
									nowPoint.longitude), 17));
				} else if (!preferences.getString("seller_store_address", "")
						.equals("")) {
					// The saved address is shown as text at once, and the map moves later when
					// fetchCityLocation completes. If another geocoding task is already running,
					// that call returns without moving the map.
					address_name.setText(preferences.getString(
							"seller_store_address", ""));
					fetchCityLocation(
							getApplicationContext(),
							preferences.getString("seller_store_address", ""));
				} else {
					// Last fallback: centre on whatever coordinates the GPS tracker reports now
					// and take them as nowPoint.
					mGoogleMap
							.moveCamera(CameraUpdateFactory.newLatLngZoom(
									new LatLng(gpsTracker.getLatitude(),
											gpsTracker.getLongitude()), 17));
					nowPoint = new LatLng(gpsTracker.getLatitude(),
							gpsTracker.getLongitude());
					// Reverse geocoding is tried only when the tracker reports it can locate,
					// neither coordinate is exactly 0.0, and getLocation returns a Location.
					if (gpsTracker.canGetLocation
							&& gpsTracker.latitude != 0.0
							&& gpsTracker.longitude != 0.0) {
						if (gpsTracker.getLocation() != null) {
							fetchCityName(getApplicationContext(),
									gpsTracker.getLocation());
						}
					}
				}

			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		LooclApplication.activityPaused();
		// Stops location updates while the screen is hidden; onResume stops the old tracker again
		// and creates a new one.
		gpsTracker.stopUsingGPS();
	}
}
