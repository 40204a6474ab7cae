/*
 * Stand-in for Google's Maps SDK (play-services-maps): a camera position (target and zoom), made
 * with its Builder.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition
{
	public final LatLng target;
	public final float zoom;

	private CameraPosition(LatLng target, float zoom)
	{
		this.target = target;
		this.zoom = zoom;
	}

	public static final class Builder
	{
		private LatLng mTarget;
		private float mZoom;

		public Builder()
		{
		}

		public Builder target(LatLng location)
		{
			mTarget = location;
			return this;
		}

		public Builder zoom(float zoom)
		{
			mZoom = zoom;
			return this;
		}

		/**
		 * @throws NullPointerException if no target was set
		 */
		public CameraPosition build()
		{
			if (mTarget == null)
				throw new NullPointerException("target");
			return new CameraPosition(mTarget, mZoom);
		}
	}
}
