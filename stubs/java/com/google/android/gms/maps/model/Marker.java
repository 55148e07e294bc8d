// Stand-in for Google Play services' Marker (a map renderer): a marker on the map.
package com.google.android.gms.maps.model;

public final class Marker {

	final MarkerOptions options;

	public Marker(MarkerOptions options) {
		this.options = options;
	}
}
