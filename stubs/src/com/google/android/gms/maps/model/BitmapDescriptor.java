// Stand-in for the Google Maps Android API's BitmapDescriptor (com.google.android.gms.maps.model),
// which no registry here serves: names the image a marker would be drawn with.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
