/*
 * Stand-in for Google's Maps SDK (play-services-maps): the callback of
 * SupportMapFragment.getMapAsync, given the map once it is ready.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback
{
	void onMapReady(GoogleMap googleMap);
}
