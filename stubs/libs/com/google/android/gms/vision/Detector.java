/*
 * Stand-in for Google's Mobile Vision API (play-services-vision): the detector base. detect(Frame)
 * finds items in one frame; receiveFrame(Frame), the way a camera source feeds it, runs detect and
 * hands the result to the processor set on the detector.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T>
{
	private Processor<T> mProcessor;

	/**
	 * @return the items found in the frame, keyed by item id; empty if none
	 */
	public abstract SparseArray<T> detect(Frame frame);

	public void setProcessor(Processor<T> processor)
	{
		synchronized (this)
		{
			mProcessor = processor;
		}
	}

	/**
	 * Runs detect on the frame and gives the detections to the processor, if one is set.
	 */
	public void receiveFrame(Frame frame)
	{
		Processor<T> processor;
		synchronized (this)
		{
			processor = mProcessor;
		}
		if (processor == null)
			return;
		processor.receiveDetections(new Detections<T>(detect(frame)));
	}

	/** Releases the processor; no more detections are delivered. */
	public void release()
	{
		Processor<T> processor;
		synchronized (this)
		{
			processor = mProcessor;
			mProcessor = null;
		}
		if (processor != null)
			processor.release();
	}

	/** The items found in one frame. */
	public static class Detections<T>
	{
		private final SparseArray<T> mDetectedItems;

		Detections(SparseArray<T> detectedItems)
		{
			mDetectedItems = detectedItems;
		}

		public SparseArray<T> getDetectedItems()
		{
			return mDetectedItems;
		}
	}

	/** Receives what a detector finds. */
	public interface Processor<T>
	{
		void receiveDetections(Detections<T> detections);

		void release();
	}
}
