/*
 * Stand-in for Google's Maps SDK (play-services-maps): factory of marker images.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory
{
	private BitmapDescriptorFactory()
	{
	}

	/**
	 * The default marker in the given hue.
	 *
	 * @param hue 0 (inclusive) to 360 (exclusive)
	 * @throws IllegalArgumentException for a hue out of that range
	 */
	public static BitmapDescriptor defaultMarker(float hue)
	{
		if (!(hue >= 0.0f && hue < 360.0f))
			throw new IllegalArgumentException("hue must be in [0, 360): " + hue);
		return new BitmapDescriptor(hue);
	}
}
