// Stand-in for Google Play services' GoogleMap (a map renderer): keeps the markers, polylines and camera position it is given; the my-location fix is the LocationManager's last known one.
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

public final class GoogleMap {

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean myLocationEnabled;
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);

	final List<Marker> markers = new ArrayList<Marker>();
	final List<Polyline> polylines = new ArrayList<Polyline>();
	OnCameraChangeListener onCameraChangeListener;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	GoogleMap(Context context) {
		this.context = context;
	}

	public final boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public final void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	/** Null while the my-location layer is off or no fix is known; GPS first, then network. */
	public final Location getMyLocation() {
		if (!myLocationEnabled)
			return null;
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null)
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		return location;
	}

	/** The camera change listener hears of the move on the main thread after the caller returns. */
	public final void moveCamera(CameraUpdate update) {
		cameraPosition = new CameraPosition(update.target, Float.isNaN(update.zoom) ? cameraPosition.zoom : update.zoom);
		reportCamera();
	}

	public final CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	/** As the map does once it is laid out, the new listener then hears the camera's current position on the main thread. */
	public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
		reportCamera();
	}

	private void reportCamera() {
		final CameraPosition position = cameraPosition;
		handler.post(new Runnable() {
			public void run() {
				if (onCameraChangeListener != null)
					onCameraChangeListener.onCameraChange(position);
			}
		});
	}

	/** Removes every marker and polyline. */
	public final void clear() {
		markers.clear();
		polylines.clear();
	}

	public final Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public final Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		return polyline;
	}
}
