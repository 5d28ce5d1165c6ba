// Stand-in for the Google Maps Android API's BitmapDescriptorFactory
// (com.google.android.gms.maps.model), which no registry here serves.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
