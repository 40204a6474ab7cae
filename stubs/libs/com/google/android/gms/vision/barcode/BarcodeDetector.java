/*
 * Stand-in for Google's Mobile Vision API (play-services-vision): the barcode detector. It reads QR
 * codes for real from the frames it is given, by handing the frame's Bitmap on to ZXing core
 * (com.google.zxing.qrcode.QRCodeReader over an RGBLuminanceSource). Only QR codes are read.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

public final class BarcodeDetector extends Detector<Barcode>
{
	private final int mFormats;

	private BarcodeDetector(int formats)
	{
		mFormats = formats;
	}

	/**
	 * @return the QR code in the frame's bitmap (key 0), or an empty array when the frame has no
	 *         bitmap, holds no readable QR code, or QR codes are not among the formats asked for
	 */
	@Override
	public SparseArray<Barcode> detect(Frame frame)
	{
		SparseArray<Barcode> barcodes = new SparseArray<>();
		Bitmap bitmap = frame.getBitmap();
		if (bitmap == null || (mFormats != 0 && (mFormats & Barcode.QR_CODE) == 0))
			return barcodes;

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));

		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		try
		{
			Result result = new QRCodeReader().decode(image, hints);
			barcodes.put(0, new Barcode(result.getText()));
		}
		catch (ReaderException e)
		{
			// no QR code in this frame
		}
		return barcodes;
	}

	public static class Builder
	{
		private int mFormats;

		/**
		 * @param context the context the detector runs in (reading QR codes here needs none)
		 */
		public Builder(Context context)
		{
		}

		/**
		 * @param formats format flags (Barcode.QR_CODE); 0, the default, means all formats
		 */
		public Builder setBarcodeFormats(int formats)
		{
			mFormats = formats;
			return this;
		}

		public BarcodeDetector build()
		{
			return new BarcodeDetector(mFormats);
		}
	}
}
