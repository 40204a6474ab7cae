/*
 * Stand-in for Google's Mobile Vision API (play-services-vision): one barcode found by
 * BarcodeDetector (its format and text).
 */
package com.google.android.gms.vision.barcode;

public class Barcode
{
	/** Format flag of a QR code, for BarcodeDetector.Builder.setBarcodeFormats. */
	public static final int QR_CODE = 256;

	/** The barcode's text, as it is shown to a user. */
	public String displayValue;

	Barcode(String displayValue)
	{
		this.displayValue = displayValue;
	}
}
