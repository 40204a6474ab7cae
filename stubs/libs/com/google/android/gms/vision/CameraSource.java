/*
 * Stand-in for Google's Mobile Vision API (play-services-vision): the camera source that feeds
 * camera frames to a Detector. The camera is a device, so this stand-in opens none: start/stop/
 * release only keep whether it was released, and no frame is produced.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource
{
	public static final int CAMERA_FACING_BACK = 0;

	private final Detector<?> mDetector;
	private boolean mReleased;

	private CameraSource(Builder builder)
	{
		mDetector = builder.mDetector;
	}

	/**
	 * Starts the preview on the given surface (nothing is shown: no camera is opened).
	 *
	 * @throws IOException declared as by a real camera; not thrown here
	 * @throws IllegalStateException if the source was released
	 */
	public CameraSource start(SurfaceHolder surfaceHolder) throws IOException
	{
		synchronized (this)
		{
			if (mReleased)
				throw new IllegalStateException("CameraSource was released");
			return this;
		}
	}

	/** Stops the preview; start may be called again. */
	public void stop()
	{
	}

	/** Stops the preview and releases the detector; the source cannot be started again. */
	public void release()
	{
		synchronized (this)
		{
			stop();
			if (mReleased)
				return;
			mReleased = true;
		}
		mDetector.release();
	}

	public static class Builder
	{
		private final Detector<?> mDetector;

		public Builder(Context context, Detector<?> detector)
		{
			if (context == null)
				throw new IllegalArgumentException("No context supplied.");
			if (detector == null)
				throw new IllegalArgumentException("No detector supplied.");
			mDetector = detector;
		}

		public Builder setFacing(int facing)
		{
			return this;
		}

		public Builder setAutoFocusEnabled(boolean autoFocusEnabled)
		{
			return this;
		}

		public CameraSource build()
		{
			return new CameraSource(this);
		}
	}
}
