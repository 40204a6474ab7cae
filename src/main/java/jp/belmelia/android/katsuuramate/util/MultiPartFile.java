package jp.belmelia.android.katsuuramate.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.OpenableColumns;

/**
 * One file part of a multipart upload: the form part name, the file name and MIME type sent with
 * it, and the Uri its content is read from. With setResizeImage(true) an image wider than
 * resizeWidth is scaled down to that width before upload (see HttpUtility.addFile).
 */
public class MultiPartFile implements Parcelable {

	private String partName;
	private String fileName;
	private String mimeType;
	private Uri uri;
	private boolean resizeImage = false;
	private int resizeWidth = 0;

	public MultiPartFile(String partName, String fileName, String mimeType, Uri uri) {
		this.partName = partName;
		this.fileName = fileName;
		this.mimeType = mimeType;
		this.uri = uri;
	}

	/**
	 * The "attachment" part for a picked content Uri, named by its display name (else the Uri's
	 * last segment) and typed by the resolver (else image/jpeg).
	 */
	public static MultiPartFile attachment(Context context, Uri uri) {
		String fileName = uri.getLastPathSegment();
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				fileName = cursor.getString(0);
			}
			cursor.close();
		}
		String mimeType = context.getContentResolver().getType(uri);
		return new MultiPartFile("attachment", fileName, mimeType != null ? mimeType : "image/jpeg", uri);
	}

	protected MultiPartFile(Parcel source) {
		partName = source.readString();
		fileName = source.readString();
		mimeType = source.readString();
		uri = source.readParcelable(Uri.class.getClassLoader());
		resizeImage = source.readInt() != 0;
		resizeWidth = source.readInt();
	}

	public String getPartName() {
		return partName;
	}

	public String getFileName() {
		return fileName;
	}

	public String getMimeType() {
		return mimeType;
	}

	public Uri getUri() {
		return uri;
	}

	public boolean isResizeImage() {
		return resizeImage;
	}

	public void setResizeImage(boolean resizeImage) {
		this.resizeImage = resizeImage;
	}

	public int getResizeWidth() {
		return resizeWidth;
	}

	public void setResizeWidth(int resizeWidth) {
		this.resizeWidth = resizeWidth;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(partName);
		dest.writeString(fileName);
		dest.writeString(mimeType);
		dest.writeParcelable(uri, flags);
		dest.writeInt(resizeImage ? 1 : 0);
		dest.writeInt(resizeWidth);
	}

	public static final Creator<MultiPartFile> CREATOR = new Creator<MultiPartFile>() {

		@Override
		public MultiPartFile createFromParcel(Parcel source) {
			return new MultiPartFile(source);
		}

		@Override
		public MultiPartFile[] newArray(int size) {
			return new MultiPartFile[size];
		}
	};
}
