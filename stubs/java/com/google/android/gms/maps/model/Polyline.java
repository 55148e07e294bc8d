// Stand-in for Google Play services' Polyline (a map renderer): a line on the map.
package com.google.android.gms.maps.model;

public final class Polyline {

	final PolylineOptions options;

	public Polyline(PolylineOptions options) {
		this.options = options;
	}
}
