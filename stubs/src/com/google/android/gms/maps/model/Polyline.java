// Stand-in for the Google Maps Android API's Polyline (com.google.android.gms.maps.model), which no
// registry here serves: a line that GoogleMap.addPolyline put on the stand-in map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	private final List<Polyline> map;
	private final List<LatLng> points;

	/** Made by GoogleMap.addPolyline; map is the map's polyline list, which remove() leaves. */
	public Polyline(List<Polyline> map, PolylineOptions options) {
		this.map = map;
		this.points = new ArrayList<LatLng>(options.getPoints());
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public void remove() {
		map.remove(this);
	}
}
