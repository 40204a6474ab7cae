package jp.belmelia.android.katsuuramate.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import jp.belmelia.android.katsuuramate.provider.ImageCacheProvider;

/**
 * Loads an image from a URL (http/https, or a content/file Uri) into an ImageView off the main
 * thread. Downloaded images are kept in ImageCacheProvider under key = Uri.encode(url) (the key
 * the push notification reads group icons with) and reused for a day. A default image can be
 * shown while loading.
 */
public class ImageLoader {

	private static final String TAG = ImageLoader.class.getSimpleName();

	/** キャッシュの有効期間 (1日) */
	private static final long CACHE_VALID_MILLIS = 24L * 60 * 60 * 1000;

	/** これより大きい画像はキャッシュしない (CursorWindow に収まる大きさ) */
	private static final int CACHE_MAX_BYTES = 1024 * 1024;

	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** 画像読み込み用スレッド (共有) */
	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "ImageLoader");
			thread.setDaemon(true);
			return thread;
		}
	});

	private final Context mContext;
	private final Handler mHandler;
	/** Last URL asked for each view; a row reused for another URL drops the older result. */
	private final Map<ImageView, String> mRequests = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	private int mDefaultImageResource = 0;
	private boolean mDefaultIsLoadingImage = false;

	public ImageLoader(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Image shown while loading and kept when the load fails (e.g. an empty thumbnail).
	 */
	public void setDefaultImageResource(int resId) {
		setDefaultImageResource(resId, false);
	}

	/**
	 * With isLoadingImage true the image is a loading indicator (the spinner): it is shown while the
	 * image loads and is removed when the load fails. With false it behaves as
	 * setDefaultImageResource(resId).
	 */
	public void setDefaultImageResource(int resId, boolean isLoadingImage) {
		mDefaultImageResource = resId;
		mDefaultIsLoadingImage = isLoadingImage;
	}

	/**
	 * Loads the image, limited to the display's longer side.
	 */
	public void DisplayImage(String url, ImageView imageView) {
		DisplayImage(url, imageView, -1);
	}

	/**
	 * Loads the image scaled down so that neither side exceeds maxSize pixels (0 or less: the
	 * display's longer side). Must be called on the main thread; the image is set there too.
	 */
	public void DisplayImage(final String url, final ImageView imageView, int maxSize) {
		if (imageView == null) {
			return;
		}
		if (url == null || url.length() == 0) {
			mRequests.remove(imageView);
			showFailure(imageView);
			return;
		}
		mRequests.put(imageView, url);
		showDefault(imageView);

		final int limit = maxSize > 0 ? maxSize : getDisplayLongSide();
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = loadBitmap(url, limit);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The view was asked for another URL meanwhile.
						if (!url.equals(mRequests.get(imageView))) {
							return;
						}
						mRequests.remove(imageView);
						if (bitmap != null) {
							imageView.setImageBitmap(bitmap);
						} else {
							showFailure(imageView);
						}
					}
				});
			}
		});
	}

	private void showDefault(ImageView imageView) {
		if (mDefaultImageResource != 0) {
			imageView.setImageResource(mDefaultImageResource);
		}
	}

	private void showFailure(ImageView imageView) {
		if (mDefaultImageResource == 0) {
			// Nothing to show: the view keeps what it had.
			return;
		}
		if (mDefaultIsLoadingImage) {
			imageView.setImageDrawable(null);
		} else {
			imageView.setImageResource(mDefaultImageResource);
		}
	}

	private int getDisplayLongSide() {
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		int side = Math.max(metrics.widthPixels, metrics.heightPixels);
		return side > 0 ? side : 1024;
	}

	/**
	 * Runs on a worker thread: the image bytes, then a bitmap fitted to maxSize; null on failure.
	 */
	private Bitmap loadBitmap(String url, int maxSize) {
		byte[] data;
		try {
			data = loadBytes(url);
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "load failed: " + url + " " + e);
			return null;
		}
		if (data == null || data.length == 0) {
			return null;
		}
		return decode(data, maxSize);
	}

	private byte[] loadBytes(String url) throws IOException {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
			// content://, file:// and android.resource:// are read through the resolver.
			ContentResolver resolver = mContext.getContentResolver();
			InputStream in = resolver.openInputStream(uri);
			if (in == null) {
				throw new IOException("cannot open " + url);
			}
			try {
				return Utility.readAll(in);
			} finally {
				in.close();
			}
		}

		String[] cached = new String[1];
		byte[] cachedData = readCache(url, cached);
		if (cachedData != null && cached[0] != null
				&& cached[0].compareTo(formatNow(System.currentTimeMillis() - CACHE_VALID_MILLIS)) >= 0) {
			return cachedData;
		}
		byte[] data = download(url);
		writeCache(url, data);
		return data;
	}

	private byte[] download(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setInstanceFollowRedirects(true);
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + status + " " + url);
			}
			InputStream in = connection.getInputStream();
			try {
				return Utility.readAll(in);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Cached bytes of the URL, or null; created[0] receives the row's created time.
	 */
	private byte[] readCache(String url, String[] created) {
		Uri uri = Uri.parse(ImageCacheProvider.CONTENT_URI_FILTER.toString() + "key=" + Uri.encode(url));
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(uri,
					new String[] { ImageCacheProvider.FIELD_IMAGE, ImageCacheProvider.FIELD_CREATED }, null, null, null);
			if (cursor == null || !cursor.moveToFirst()) {
				return null;
			}
			byte[] data = cursor.getBlob(0);
			created[0] = cursor.getString(1);
			return data != null && data.length > 0 ? data : null;
		} catch (RuntimeException e) {
			Log.e(TAG, "cache read failed: " + e);
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private void writeCache(String url, byte[] data) {
		if (data == null || data.length == 0 || data.length > CACHE_MAX_BYTES) {
			return;
		}
		ContentValues values = new ContentValues();
		// The provider looks rows up by the encoded URL.
		values.put(ImageCacheProvider.FIELD_KEY, Uri.encode(url));
		values.put(ImageCacheProvider.FIELD_IMAGE, data);
		values.put(ImageCacheProvider.FIELD_CREATED, formatNow(System.currentTimeMillis()));
		try {
			mContext.getContentResolver().insert(ImageCacheProvider.CONTENT_URI, values);
		} catch (RuntimeException e) {
			Log.e(TAG, "cache write failed: " + e);
		}
	}

	private static String formatNow(long millis) {
		return new SimpleDateFormat(DATETIME_FORMAT, Locale.US).format(new Date(millis));
	}

	/**
	 * Decodes with a power-of-two sample size, then scales down exactly so the longer side is at
	 * most maxSize.
	 */
	private static Bitmap decode(byte[] data, int maxSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		float fit = GraphicUtil.fitScale(options.outWidth, options.outHeight, maxSize, maxSize);
		options.inSampleSize = GraphicUtil.calculateInSampleSize(options,
				Math.max(1, (int) (options.outWidth * fit)), Math.max(1, (int) (options.outHeight * fit)));
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (bitmap == null) {
			return null;
		}
		float scale = GraphicUtil.fitScale(bitmap.getWidth(), bitmap.getHeight(), maxSize, maxSize);
		if (scale >= 1f) {
			return bitmap;
		}
		int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}
}
