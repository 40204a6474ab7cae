/*
 * Stand-in for Google's Maps SDK (play-services-maps): a marker on the map, made by
 * GoogleMap.addMarker from its MarkerOptions; carries the app's tag.
 */
package com.google.android.gms.maps.model;

public final class Marker
{
	private final LatLng mPosition;
	private final String mTitle;
	private final BitmapDescriptor mIcon;
	private Object mTag;

	public Marker(MarkerOptions options)
	{
		mPosition = options.getPosition();
		mTitle = options.getTitle();
		mIcon = options.getIcon();
	}

	public void setTag(Object tag)
	{
		mTag = tag;
	}

	public Object getTag()
	{
		return mTag;
	}
}
