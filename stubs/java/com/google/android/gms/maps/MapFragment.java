// Stand-in for Google Play services' MapFragment (a map renderer): a fragment showing a plain view, whose map exists once that view is made.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

	private GoogleMap map;

	public MapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (map == null)
			map = new GoogleMap(getActivity());
		return new View(getActivity());
	}

	/** Null until the fragment's view is made. */
	public final GoogleMap getMap() {
		return map;
	}
}
