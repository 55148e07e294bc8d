// Stand-in for Google Play services' BitmapDescriptor (a map renderer): the picture of a marker.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
