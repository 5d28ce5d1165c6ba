// Stand-in for the Google Maps Android API's MapFragment (com.google.android.gms.maps), which no
// registry here serves. Its view is an empty FrameLayout; the map it holds draws nothing and only
// keeps what the app puts on it (see GoogleMap).
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	public final GoogleMap getMap() {
		if (map == null) {
			map = new GoogleMap(getActivity().getApplicationContext());
		}
		return map;
	}
}
