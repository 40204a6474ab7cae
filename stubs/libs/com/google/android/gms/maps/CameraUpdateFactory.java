/*
 * Stand-in for Google's Maps SDK (play-services-maps): factory of camera moves.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory
{
	private CameraUpdateFactory()
	{
	}

	/** A move to the given position (target and zoom). */
	public static CameraUpdate newCameraPosition(CameraPosition cameraPosition)
	{
		if (cameraPosition == null)
			throw new NullPointerException("cameraPosition");
		return new CameraUpdate(cameraPosition);
	}
}
