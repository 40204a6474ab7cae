/*
 * Stand-in for Google's Maps SDK (play-services-maps): the map's UI settings, kept only (no
 * controls are drawn).
 */
package com.google.android.gms.maps;

public final class UiSettings
{
	private boolean mZoomControlsEnabled = true;
	private boolean mCompassEnabled = true;

	/** Made by GoogleMap. */
	UiSettings()
	{
	}

	public void setZoomControlsEnabled(boolean enabled)
	{
		mZoomControlsEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled)
	{
		mCompassEnabled = enabled;
	}
}
