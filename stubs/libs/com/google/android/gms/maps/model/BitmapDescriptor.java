/*
 * Stand-in for Google's Maps SDK (play-services-maps): a marker image; here only the default
 * marker in a given hue, made by BitmapDescriptorFactory.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor
{
	private final float mHue;

	BitmapDescriptor(float hue)
	{
		mHue = hue;
	}
}
