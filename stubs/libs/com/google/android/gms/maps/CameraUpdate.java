/*
 * Stand-in for Google's Maps SDK (play-services-maps): a camera move, made by CameraUpdateFactory
 * and applied by GoogleMap.moveCamera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate
{
	private final CameraPosition mCameraPosition;

	CameraUpdate(CameraPosition cameraPosition)
	{
		mCameraPosition = cameraPosition;
	}

	/** The position the camera moves to. */
	CameraPosition getCameraPosition()
	{
		return mCameraPosition;
	}
}
