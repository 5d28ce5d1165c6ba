// Stand-in for the Google Maps Android API's Marker (com.google.android.gms.maps.model), which no
// registry here serves: a marker that GoogleMap.addMarker put on the stand-in map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final List<Marker> map;
	private final String id;
	private final LatLng position;
	private final String title;
	private final String snippet;

	/** Made by GoogleMap.addMarker; map is the map's marker list, which remove() leaves. */
	public Marker(List<Marker> map, String id, MarkerOptions options) {
		this.map = map;
		this.id = id;
		this.position = options.getPosition();
		this.title = options.getTitle();
		this.snippet = options.getSnippet();
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void remove() {
		map.remove(this);
	}
}
