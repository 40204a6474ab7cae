/*
 * Stand-in for Google's Mobile Vision API (play-services-vision): one image given to a Detector,
 * made with its Builder from a Bitmap.
 */
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame
{
	private final Bitmap mBitmap;

	private Frame(Bitmap bitmap)
	{
		mBitmap = bitmap;
	}

	/** The image, or null if the frame was built without one. */
	public Bitmap getBitmap()
	{
		return mBitmap;
	}

	public static class Builder
	{
		private Bitmap mBitmap;

		public Builder()
		{
		}

		public Builder setBitmap(Bitmap image)
		{
			mBitmap = image;
			return this;
		}

		public Frame build()
		{
			return new Frame(mBitmap);
		}
	}
}
