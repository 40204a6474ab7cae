package jp.belmelia.android.katsuuramate.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers: drawable to bitmap, sample size for downsampled decoding, and opening an image
 * from a content Uri scaled to fit a box.
 */
public class GraphicUtil {

	/**
	 * Bitmap of a drawable: a BitmapDrawable's own bitmap, otherwise the drawable drawn at its
	 * intrinsic size (1x1 when it has none). Null gives null.
	 */
	public static Bitmap getBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int width = Math.max(drawable.getIntrinsicWidth(), 1);
		int height = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Largest power of two by which both sides (outWidth/outHeight from a bounds-only decode)
	 * can be divided and still be at least the requested size. A request of 0 or less on a side
	 * puts no limit on that side; 1 means no downsampling.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int width = options.outWidth;
		final int height = options.outHeight;
		int inSampleSize = 1;
		if (width <= 0 || height <= 0 || (reqWidth <= 0 && reqHeight <= 0)) {
			return inSampleSize;
		}
		while (true) {
			int next = inSampleSize * 2;
			boolean widthFits = reqWidth <= 0 || width / next >= reqWidth;
			boolean heightFits = reqHeight <= 0 || height / next >= reqHeight;
			if (!widthFits || !heightFits) {
				break;
			}
			inSampleSize = next;
		}
		return inSampleSize;
	}

	/**
	 * Decodes the image behind a content (or file) Uri so that it fits in maxWidth x maxHeight,
	 * keeping its aspect ratio: it is downsampled while decoding, then scaled down exactly.
	 * Smaller images are not enlarged.
	 *
	 * @throws FileNotFoundException when the Uri cannot be opened
	 * @throws IOException when the data is not a decodable image
	 */
	public static Bitmap openResizedBitmapFromContentProvider(Context context, Uri uri, int maxWidth, int maxHeight)
			throws IOException {
		ContentResolver resolver = context.getContentResolver();

		// 1回目: サイズのみ取得
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = openStream(resolver, uri);
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			throw new IOException("not an image: " + uri);
		}

		// 2回目: 間引いてデコード. The sample size is taken against the fitted size, so the
		// decoded image is never smaller than what is shown.
		float fit = fitScale(options.outWidth, options.outHeight, maxWidth, maxHeight);
		options.inSampleSize = calculateInSampleSize(options,
				Math.max(1, (int) (options.outWidth * fit)), Math.max(1, (int) (options.outHeight * fit)));
		options.inJustDecodeBounds = false;
		in = openStream(resolver, uri);
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		if (bitmap == null) {
			throw new IOException("decode failed: " + uri);
		}

		float scale = fitScale(bitmap.getWidth(), bitmap.getHeight(), maxWidth, maxHeight);
		if (scale >= 1f) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (result != bitmap) {
			bitmap.recycle();
		}
		return result;
	}

	/**
	 * Factor (at most 1) that makes width x height fit in the box; a side of 0 or less is not
	 * limited.
	 */
	static float fitScale(int width, int height, int maxWidth, int maxHeight) {
		float scale = 1f;
		if (maxWidth > 0 && width > maxWidth) {
			scale = Math.min(scale, (float) maxWidth / width);
		}
		if (maxHeight > 0 && height > maxHeight) {
			scale = Math.min(scale, (float) maxHeight / height);
		}
		return scale;
	}

	private static InputStream openStream(ContentResolver resolver, Uri uri) throws FileNotFoundException {
		InputStream in = resolver.openInputStream(uri);
		if (in == null) {
			throw new FileNotFoundException("cannot open: " + uri);
		}
		return in;
	}
}
