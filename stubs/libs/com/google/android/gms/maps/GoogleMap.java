/*
 * Stand-in for Google's Maps SDK (play-services-maps): the map controller. Nothing is rendered; it
 * keeps the markers, camera position, map type, my-location flag, UI settings and info-window
 * listener it is given (in the private fields below).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap
{
	public static final int MAP_TYPE_NORMAL = 1;

	private final List<Marker> mMarkers = new ArrayList<>();
	private final UiSettings mUiSettings = new UiSettings();
	private CameraPosition mCameraPosition;
	private int mMapType = MAP_TYPE_NORMAL;
	private boolean mMyLocationEnabled;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;

	/** Made by SupportMapFragment. */
	GoogleMap()
	{
	}

	public interface OnInfoWindowClickListener
	{
		void onInfoWindowClick(Marker marker);
	}

	/** Removes every marker. */
	public void clear()
	{
		mMarkers.clear();
	}

	public UiSettings getUiSettings()
	{
		return mUiSettings;
	}

	public void setMapType(int type)
	{
		mMapType = type;
	}

	/** Keeps the flag only: no location layer is drawn and no location is read. */
	public void setMyLocationEnabled(boolean enabled)
	{
		mMyLocationEnabled = enabled;
	}

	public void moveCamera(CameraUpdate update)
	{
		mCameraPosition = update.getCameraPosition();
	}

	public Marker addMarker(MarkerOptions options)
	{
		Marker marker = new Marker(options);
		mMarkers.add(marker);
		return marker;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener)
	{
		mOnInfoWindowClickListener = listener;
	}
}
