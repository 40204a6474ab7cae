package jp.belmelia.android.katsuuramate;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.ByteArrayInputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The device's photo gallery for the tests: one PNG photo that the app's pickers get back. */
public final class Gallery {

	public static final String AUTHORITY = "jp.belmelia.test.photos";
	public static final Uri PHOTO = Uri.parse("content://" + AUTHORITY + "/beach.png");
	/** The photo: a 1x1 PNG. */
	public static final byte[] PNG = Base64.decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==", 0);

	private Gallery() {
	}

	/** Puts the gallery on the device with the photo's bytes (served through the resolver's stream supplier). */
	public static void install() {
		Robolectric.setupContentProvider(PhotoProvider.class, AUTHORITY);
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerInputStreamSupplier(PHOTO, () -> new ByteArrayInputStream(PNG));
	}

	/** The gallery's provider: the photo's name and type. */
	public static class PhotoProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE });
			c.addRow(new Object[] { "beach.png", "image/png" });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
