/*
 * Shows the store from the buyer's item detail as a pin on a map and keeps the distance and a
 * driving route to it current. The store coordinates, name, address and distance come from default
 * SharedPreferences. onCreate and onResume both call UpdateMapIfNeeded, which does its setup only
 * the first time getMap returns a map. That setup starts a 40-second cycle on the UI thread that
 * saves the device position and a walk flag, shows the distance, and runs
 * TurnByTurnDirectionsAsyncTask. That task reads the "TurnByTurnDirections" preference, redraws
 * the pin and route, and saves the first leg's steps under "steps" for the screen opened from the
 * campus image.
 */
package com.app.loocl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;
import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LooclBuyerNavigationActivity extends Activity{
	TextView distant_text;
	MapFragment mapFragment;
    GoogleMap mGoogleMap;
    /**
     * Device position; fetchCityLocation centres the camera here when it is set, and on the store
     * otherwise.
     */
    LatLng nowPoint=null;
    LatLng terminalPoint=null;
	/**
	 * Replaced on every GeneratePoint call, because each call clears the map and adds a new
	 * marker.
	 */
	Marker terminalMarker=null;
	/**
	 * Shared by fetchCityName and fetchCityLocation, so a call to either while one of them is in
	 * flight does nothing. It is set in onPreExecute and cleared in onPostExecute, both on the UI
	 * thread.
	 */
	private boolean running = false;
    /**
     * Static, so one client is created when the class loads and is shared by every instance of
     * this activity.
     */
    private static final AndroidHttpClient ANDROID_HTTP_CLIENT = AndroidHttpClient.newInstance(LooclBuyerNavigationActivity.class.getName());
    LooclApiConnection looclApiConnection;
	/**
	 * Static, but reassigned in each onCreate from the application-wide default preferences.
	 */
	static SharedPreferences preferences;
	static SharedPreferences.Editor editor;
	/**
	 * handler2 and update_runnable2 stay null until the map is first obtained, which is why
	 * onKeyDown and onDestroy check handler2 for null.
	 */
	Handler handler2;
	GPSTracker gpsTracker;
	Runnable update_runnable2;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
       setContentView(R.layout.activity_loocl_buyer_map);
       looclApiConnection=new LooclApiConnection(getApplication());
       preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
	   editor = preferences.edit();
	   
	   TextView top_address=(TextView) findViewById(R.id.top_address);
	   distant_text=(TextView) findViewById(R.id.distant_text);
	   ImageView campus=(ImageView)findViewById(R.id.campus);
	   // Opens the step list, which reads the "steps" preference that
	   // TurnByTurnDirectionsAsyncTask saves.
	   campus.setOnClickListener(new View.OnClickListener(){
       	@Override
           public void onClick(View v) {
       		Intent i = new Intent(LooclBuyerNavigationActivity.this, LooclBuyerTurnByTurnDirectionsActivity.class);
        	startActivity(i);
           }
       });
	   top_address.setText(preferences.getString("buyer_item_detail_address", ""));
	   // This stored distance stays on screen only until the first refresh cycle overwrites
	   // distant_text.
	   distant_text.setText(preferences.getString("buyer_item_detail_distance", ""));
	   
	   mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
	   gpsTracker = new GPSTracker(LooclBuyerNavigationActivity.this);
	   UpdateMapIfNeeded();

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		LooclApplication.activityResumed();
		// onPause stopped the previous tracker, so a new one is made here. UpdateMapIfNeeded does
		// nothing once mGoogleMap is set, so resuming never starts a second refresh cycle.
		System.gc();
		gpsTracker.stopUsingGPS();
		gpsTracker = new GPSTracker(LooclBuyerNavigationActivity.this);
		UpdateMapIfNeeded();
	}
	
	/**
	 * Reverse-geocodes one location on a background thread. onPostExecute only clears running.
	 */
	public void fetchCityName(final Context contex, final Location location) {
	  	if(!running) { 
	  		new AsyncTask<Void, Void, String>() {
	  			@Override
	  			protected void onPreExecute() {
	  				running = true;
	  			}
		  		@Override
		  		protected String doInBackground(final Void... params) {
		  			String cityName = null;
		  			// Without a Geocoder backend, or when the lookup throws, the result stays
		  			// null.
		  			if(android.location.Geocoder.isPresent()) {
		  				try {
		  						Geocoder geocoder = new Geocoder(contex, Locale.getDefault());
		  						List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
		  					if(addresses.size() > 0) {
		  						// Gives, for example, "12 Main St, Springfield, Illinois 62701". A
		  						// missing part is concatenated as the text "null".
		  						cityName = addresses.get(0).getAddressLine(0) + ", " + addresses.get(0).getLocality() + ", " + addresses.get(0).getAdminArea() + " " + addresses.get(0).getPostalCode();
		  					}
		  				} catch(Exception e) {
		  				}
		  			}
		  			return cityName;
		  		}
		  		// Reads the public geocode web service over plain HTTP, taking long_name and
		  		// falling back to short_name for each part. Parts that are not found stay as empty
		  		// strings. BasicResponseHandler throws on a non-2xx status, and that error, like
		  		// network or JSON errors, is printed and gives null.
		  		private String fetchCityNameUsingGoogleMap() {
					String googleMapUrl = "http://maps.googleapis.com/maps/api/geocode/json?" + "latlng=" + location.getLatitude() + "," + location.getLongitude() + "&sensor=false&language=en";
					try {
						String num="",str="",aa1="",aa2="",pc="";
						JSONObject googleMapResponse = new JSONObject(ANDROID_HTTP_CLIENT.execute(new HttpGet(googleMapUrl), new BasicResponseHandler()));
						JSONArray results = (JSONArray)googleMapResponse.get("results");
						for(int i = 0; i < results.length(); i++){
							JSONObject result = results.getJSONObject(i);
							if(result.has("address_components")){
								JSONArray addressComponents = result.getJSONArray("address_components");
								for(int j = 0; j < addressComponents.length(); j++){
									JSONObject addressComponent = addressComponents.getJSONObject(j);
									if(result.has("types")){
										JSONArray types = addressComponent.getJSONArray("types");
										boolean found = false;
										for(int k = 0; k < types.length(); k++){
											if("locality".equals(types.getString(k)) && !found) {
												if(addressComponent.has("long_name"))
													aa1 = addressComponent.getString("long_name");
												else if(addressComponent.has("short_name"))
													aa1 = addressComponent.getString("short_name");
											}
											if("street_number".equals(types.getString(k))){
												if(addressComponent.has("long_name"))
													num = addressComponent.getString("long_name");
												else if(addressComponent.has("short_name"))
													num = addressComponent.getString("short_name");
											}
											if("route".equals(types.getString(k))){
												if(addressComponent.has("long_name"))
													str = addressComponent.getString("long_name");
												else if(addressComponent.has("short_name"))
													str = addressComponent.getString("short_name");
											}
											if("administrative_area_level_1".equals(types.getString(k))){
												if(addressComponent.has("long_name"))
													aa2 = addressComponent.getString("long_name");
												else if(addressComponent.has("short_name"))
													aa2 = addressComponent.getString("short_name");
											}//State;
											if("postal_code".equals(types.getString(k))){
												if(addressComponent.has("long_name"))
													pc = addressComponent.getString("long_name");
												else if(addressComponent.has("short_name"))
													pc = addressComponent.getString("short_name");
											}
										}
										return num+' '+str+", "+aa1+", "+aa2+' '+pc;
									}
								}
							}
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
					return null;
				}
		  		@Override
		  		protected void onPostExecute(final String cityName) {
		  			running = false;
		  		}
	  		}.execute();
	  	}
	}
	
	/**
	 * Forward-geocodes a store address off the UI thread, asking for up to 5 matches and using
	 * only the first. On the UI thread it places the pin and centres at zoom 17, or shows a toast
	 * when nothing was found.
	 */
	public void fetchCityLocation(final Context contex, final String address) {
	  	if(!running) {
	  		new AsyncTask<Void, Void, LatLng>() {
	  			@Override
	  			protected void onPreExecute() {
	  				running = true;
	  			}
		  		@Override
		  		protected LatLng doInBackground(final Void... params) {
		  			LatLng point = null;
		  			if(android.location.Geocoder.isPresent()) {
		  				try {
		  						Geocoder geocoder = new Geocoder(contex, Locale.getDefault());
		  						List<Address> addresses = geocoder.getFromLocationName(address, 5);
		  					if(addresses.size() > 0) {
		  						point = new LatLng(addresses.get(0).getLatitude(),addresses.get(0).getLongitude());
		  					}
		  				} catch(Exception e) {
		  				}
		  			}
		  			return point;
		  		}
		  		@Override
		  		protected void onPostExecute(final LatLng point) {
		  			running = false;
		  			if(point!=null){
			  			// GeneratePoint clears the map first, so any route drawn earlier is
			  			// removed here.
			  			GeneratePoint(point.latitude,point.longitude);
			  			if(nowPoint!=null)
			  				mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(nowPoint.latitude, nowPoint.longitude), 17));
			  			else
			  				mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(point.latitude, point.longitude), 17));
		  			}
		  			else
		  				Toast.makeText(LooclBuyerNavigationActivity.this, "Unable to get the location of this store.", Toast.LENGTH_SHORT).show();
		  		}
	  		}.execute();
	  	}
	}
	
	/**
	 * Clears every marker and polyline before adding the single store pin. Callers that want a
	 * route must draw it again afterwards.
	 */
	void GeneratePoint(double lan,double lon){
		mGoogleMap.clear();
		terminalPoint=new LatLng(lan,lon);
        terminalMarker = mGoogleMap.addMarker(new MarkerOptions().position(terminalPoint).title(preferences.getString("buyer_item_detail_store_name", "")).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin)));
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK ){
        	// The pending refresh is removed before finishing, so the 40-second cycle stops
        	// reposting. The key is then still passed to super.
        	if(handler2!=null)
        		handler2.removeCallbacks(update_runnable2);
        	finish();
        	System.gc();
        }
        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Store coordinates. They default to 0 when the preference is missing, and Double.valueOf
	 * throws NumberFormatException on non-numeric text. The refresh cycle and
	 * TurnByTurnDirectionsAsyncTask both read them.
	 */
	double lat2=0,lon2=0;
	private void UpdateMapIfNeeded() {
	    if (mGoogleMap == null) {
	    	// getMap can return null while the map is not ready; mGoogleMap then stays null and
	    	// the next onResume tries again.
	    	mGoogleMap=mapFragment.getMap();
		    if (mGoogleMap != null) {
		    	mGoogleMap.setMyLocationEnabled(true);
		    	if((gpsTracker.canGetLocation && gpsTracker.latitude!=0 && gpsTracker.longitude!=0) || mGoogleMap.getMyLocation()!=null){
		    		if(mGoogleMap.getMyLocation()!=null)
	            		nowPoint=new LatLng(mGoogleMap.getMyLocation().getLatitude(),mGoogleMap.getMyLocation().getLongitude());
	            	else
	            		nowPoint=new LatLng(gpsTracker.latitude,gpsTracker.longitude);
	            }
	            nowPoint=new LatLng(gpsTracker.getLatitude(),gpsTracker.getLongitude());
	            
	            lat2=Double.valueOf(preferences.getString("buyer_item_detail_lat", "0"));
				lon2=Double.valueOf(preferences.getString("buyer_item_detail_lon", "0"));
				
				GeneratePoint(lat2, lon2);
				// Zoom 17 on the store is temporary; a successful directions result moves the
				// camera to the route bounds.
				mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat2, lon2), 17));
	    
			    // Created on the UI thread, so the runnable runs there and may update distant_text
			    // and the map.
			    handler2 = new Handler();
				   
				// Refreshes the distance and the route every 40 seconds
				update_runnable2 = new Runnable() { 
					 public void run() { 
						// While the app is in the background nothing is fetched or stored; the
						// next run after the app comes back does.
						if(!LooclApplication.isActivityVisible()){
							handler2.postDelayed(this,40000);
							return;
						}
						// A fix counts when the map has a my-location point, or the tracker can
						// get a location and neither coordinate is exactly 0. The map's point is
						// preferred.
						if((gpsTracker.canGetLocation && gpsTracker.latitude!=0 && gpsTracker.longitude!=0) || mGoogleMap.getMyLocation()!=null){
							double lat,lon;
							if(mGoogleMap.getMyLocation()!=null){
			            		lat=mGoogleMap.getMyLocation().getLatitude();
			            		lon=mGoogleMap.getMyLocation().getLongitude();
			            	}
			            	else{
			            		lat=gpsTracker.latitude;
			            		lon=gpsTracker.longitude;
			            	}
							// Coordinates are stored as strings, for example "51.5072".
							editor.putString("current_lat", String.valueOf(lat));
							editor.putString("current_lon", String.valueOf(lon));
							editor.commit();
							
							float dist[]=new float[1];
							// distanceBetween writes the distance in metres into dist[0].
							android.location.Location.distanceBetween(lat, lon, lat2, lon2, dist);
							// For example, 2345.6 m shows "2.3km" and sets walk false, while 850.4
							// m shows "850m" and sets walk true. String.format uses the default
							// locale, so the decimal separator can be a comma.
							if(dist[0]>1000){
						   		distant_text.setText(String.format("%.1f",dist[0]/1000)+"km");
						   		editor.putBoolean("walk", false);
								editor.commit();
							}else{
						   		distant_text.setText(String.format("%.00f",dist[0])+"m");
						   		editor.putBoolean("walk", true);
								editor.commit();
							}
							System.out.println("lat:"+lat+" lon:"+lon+" lat2:"+lat2+" lon2:"+lon2+" dist[0]:"+dist[0]);
						}
						else{
					   		// Without a fix, no position is saved and walk is set to false.
					   		distant_text.setText("---m");
					   		editor.putBoolean("walk", false);
							editor.commit();
						}
						// Directions are requested every cycle, even without a fix. The runnable
						// reposts itself every 40000 ms until onKeyDown or onDestroy removes it.
						new TurnByTurnDirectionsAsyncTask().execute();
				        handler2.postDelayed(this,40000);
					 } 
				}; 
				// Delay 0 runs the first cycle as soon as the main thread is free.
				handler2.postDelayed(update_runnable2, 0);
		    }
	    }

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Marks the app paused so the cycle skips its work. The handler keeps reposting, and the
		// GPS tracker is stopped until onResume makes a new one.
		LooclApplication.activityPaused();
		gpsTracker.stopUsingGPS();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(handler2!=null)
			handler2.removeCallbacks(update_runnable2);
	}
	
	/**
	 * Runs the directions request in the background. In onPostExecute, code 0 shows a connection
	 * toast, 2 shows an error toast, and 1 or 3 draws the route. Any other code does nothing.
	 * loginResult is written in doInBackground and read in onPostExecute, which AsyncTask runs
	 * after it on the UI thread.
	 */
	class TurnByTurnDirectionsAsyncTask extends AsyncTask<String, Integer, Integer> {
		int loginResult=0;
		@Override
		protected Integer doInBackground(String... param) {
			loginResult=looclApiConnection.TurnByTurnDirections();
			return null;
		}
		@Override
		protected void onPostExecute(Integer result) {
		  	super.onPostExecute(result);
			if(loginResult==0){
				Toast.makeText(LooclBuyerNavigationActivity.this, "Internet connection error. Please connect to 3G or WiFi to use this feature.", Toast.LENGTH_SHORT).show();
			}
			else if(loginResult==1 || loginResult==3){
				// Redrawing the pin clears the previous cycle's polylines, so routes do not pile
				// up every 40 seconds.
				GeneratePoint(lat2, lon2);
				String strResult=preferences.getString("TurnByTurnDirections", "");
				try {
					JSONObject resultJSONObject=new JSONObject(strResult);
					// getString returns the array as JSON text, which is parsed again into a
					// JSONArray.
					JSONArray routes=new JSONArray(resultJSONObject.getString("routes"));
					if(routes.length()==0)
						Toast.makeText(LooclBuyerNavigationActivity.this, "There is no recommand direction between your location and this store. Please try again later.", Toast.LENGTH_SHORT).show();
					else{
						// At least one corner must be present, because LatLngBounds.Builder.build
						// throws IllegalStateException when no point was included.
						LatLngBounds.Builder bounds = new LatLngBounds.Builder();
						JSONObject route1=routes.getJSONObject(0);
						
						JSONObject boundsJSON=route1.getJSONObject("bounds");
						if(boundsJSON.has("northeast")){
							JSONObject northeast=boundsJSON.getJSONObject("northeast");
							bounds.include(new LatLng(northeast.getDouble("lat"),northeast.getDouble("lng")));
						}
						if(boundsJSON.has("southwest")){
							JSONObject southwest=boundsJSON.getJSONObject("southwest");
							bounds.include(new LatLng(southwest.getDouble("lat"),southwest.getDouble("lng")));
						}
						if(mGoogleMap!=null){
					        // The 200-pixel padding keeps the route's ends away from the screen
					        // edges.
					        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 200));
					        
					        JSONArray legs=new JSONArray(route1.getString("legs"));
					        JSONObject leg1=legs.getJSONObject(0);
					        // Only the first leg's steps are saved, as raw JSON text, for the
					        // turn-by-turn list.
					        editor.putString("steps", leg1.getString("steps"));
							editor.commit();
							
					        JSONArray steps=new JSONArray(leg1.getString("steps"));
					        // Each step is drawn as one straight 25-pixel red geodesic segment
					        // from its start to its end location, not along the road's exact
					        // shape.
					        for(int i=0;i<steps.length();i++){
					        	JSONObject step=steps.getJSONObject(i);
					        	JSONObject end_location=step.getJSONObject("end_location");
					        	LatLng end=new LatLng(end_location.getDouble("lat"),end_location.getDouble("lng"));
					        	JSONObject start_location=step.getJSONObject("start_location");
					        	LatLng start=new LatLng(start_location.getDouble("lat"),start_location.getDouble("lng"));
					        	
					        	mGoogleMap.addPolyline(new PolylineOptions()
					            .add(end, start)
					            .width(25)
					            .color(Color.RED)
					            .geodesic(true));
					        }
				        }
					}
				} catch (JSONException e) {
					// A JSON error leaves the pin without a route. If it happens after the save
					// above, "steps" has already been updated.
					e.printStackTrace();
				}
			}
			else if(loginResult==2){
				Toast.makeText(LooclBuyerNavigationActivity.this, "An error occurred during fetching directions. Please Try again later.", Toast.LENGTH_SHORT).show();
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
