// Stand-in for the Google Maps Android API's CameraUpdate (com.google.android.gms.maps), which no
// registry here serves: where GoogleMap.animateCamera moves the camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	final LatLng target;
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
