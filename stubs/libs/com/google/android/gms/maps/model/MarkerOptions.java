/*
 * Stand-in for Google's Maps SDK (play-services-maps): the description of a marker to add
 * (position, title, icon).
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
	private LatLng mPosition;
	private String mTitle;
	private BitmapDescriptor mIcon;

	public MarkerOptions()
	{
	}

	public MarkerOptions position(LatLng position)
	{
		mPosition = position;
		return this;
	}

	public MarkerOptions title(String title)
	{
		mTitle = title;
		return this;
	}

	/** A null icon means the default marker. */
	public MarkerOptions icon(BitmapDescriptor icon)
	{
		mIcon = icon;
		return this;
	}

	LatLng getPosition()
	{
		return mPosition;
	}

	String getTitle()
	{
		return mTitle;
	}

	BitmapDescriptor getIcon()
	{
		return mIcon;
	}
}
