/*
 * Binds board comment rows from a cursor whose json column holds each comment. newView builds a
 * ViewHolder that bindView reuses to fill in body, author and a reformatted creation date. When a
 * mime type is present, showAttachment builds a CDN URL from the uuid and the extension for that
 * type. PDFs get a button that opens an external viewer, and other types are loaded as images
 * through ImageLoader.
 */
package jp.belmelia.android.katsuuramate.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.util.ImageLoader;
import jp.belmelia.android.katsuuramate.util.JsonUtility;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class BoardCommentAdapter extends CursorAdapter {
	private static final String TAG = BoardCommentAdapter.class.getSimpleName();

	private LayoutInflater mLayoutInflater;
	private int mItemLayout = R.layout.item_board_comment;
	private final ImageLoader imageLoader;

    /**
     * Stored as the row view's tag by newView so bindView can reach the child views without
     * looking them up each time.
     */
    public static class ViewHolder {
		public TextView bodyTextView;
		public TextView authorTextView;
		public TextView createdTextView;
		public ImageView attachmentImageView;
		public ImageButton attachementButton;

		// カスタムデータを追加・修正したりする場合はここを変更
		public Integer boardId = -1;
	}
	public BoardCommentAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		mLayoutInflater = LayoutInflater.from(context);
		// The spinner drawable is set as the default image, shown while an attachment image loads.
		imageLoader = new ImageLoader(mContext);
		imageLoader.setDefaultImageResource(R.drawable.ic_spinner, true);
	}
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		int id = cursor.getInt(cursor.getColumnIndex("id"));
		int groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
		// Stays null if the json column fails to parse; the JsonUtility calls below then receive
		// null.
		JSONObject json = null;
		try {
			json = new JSONObject(cursor.getString(cursor.getColumnIndex("json")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String body = JsonUtility.getString(json, "body");
		String uuid = JsonUtility.getString(json, "uuid");
		String user_name = JsonUtility.getString(json, "user_name");
		String created = JsonUtility.getString(json, "created");
		// Defaults to null so that a comment without this key takes the no-attachment branch.
		String mime = JsonUtility.getString(json, "mime", (String)null);
		// Parses created with the pattern in R.string.dateformat and re-renders it as yyyy/MM/dd
		// HH:mm.
		String date_text = Utility.strftime(Utility.parseDate(mContext.getString(R.string.dateformat), created), "yyyy/MM/dd HH:mm");

		// カスタムデータを追加・修正したりする場合はここを変更
		holder.boardId = id;
		holder.bodyTextView.setText(body);
		holder.authorTextView.setText(user_name);
		holder.createdTextView.setText(date_text);
		if (mime != null) {
			showAttachment(holder, groupId, id, uuid, mime);
		} else {
			// Rows are recycled, so the image, the image view and the button are all cleared here;
			// otherwise a comment without an attachment could show the previous row's attachment.
			holder.attachmentImageView.setImageResource(0);
			holder.attachmentImageView.setVisibility(View.GONE);
			holder.attachementButton.setVisibility(View.GONE);
		}
	}
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = mLayoutInflater.inflate(mItemLayout, null);
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.bodyTextView = (TextView)view.findViewById(R.id.bodyTextView);
		viewHolder.authorTextView = (TextView)view.findViewById(R.id.authorTextView);
		viewHolder.createdTextView = (TextView)view.findViewById(R.id.createdTextView);
		viewHolder.attachmentImageView = (ImageView)view.findViewById(R.id.attachmentImageView);
		viewHolder.attachementButton = (ImageButton)view.findViewById(R.id.attachementButton);
		view.setTag(viewHolder);
		return view;
	}

	/**
	 * The URL is the CDN base plus R.string.path_board_attachment formatted with uuid and
	 * extension. A mime type that getExtByMime does not know gives an empty extension, so it takes
	 * the image branch.
	 */
	private void showAttachment(ViewHolder holder, int groupId, int id, String uuid, String mime) {
		String ext = this.getExtByMime(mime);
		final String url = Utility.getCdnUrl(mContext) +
				String.format(mContext.getString(R.string.path_board_attachment), uuid, ext);
		Log.i(TAG, url);
		if (ext.equals(".pdf")) {
			holder.attachmentImageView.setVisibility(View.GONE);
			holder.attachementButton.setVisibility(View.VISIBLE);
			// The listener captures this row's url, and each bind replaces it, so a recycled
			// button opens the current row's file.
			holder.attachementButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPdf(url, "application/pdf");
				}});
		} else {
			holder.attachementButton.setVisibility(View.GONE);
			holder.attachmentImageView.setVisibility(View.VISIBLE);
			imageLoader.DisplayImage(url , holder.attachmentImageView, 600);
		}
	}

	/**
	 * Maps the four supported types (pjpeg shares .jpg) to a file extension; null, empty or any
	 * other type gives "".
	 */
	private String getExtByMime(String mime) {
		String ext = "";
		if (null == mime || mime.length() == 0) {
			return ext;
		}
		if (mime.equals("image/jpeg") || mime.equals("image/pjpeg")) {
			ext = ".jpg";
		} else if (mime.equals("image/png")) {
			ext = ".png";
		} else if (mime.equals("image/gif")) {
			ext = ".gif";
		} else if (mime.equals("application/pdf")) {
			ext = ".pdf";
		}
		return ext;
	}

	/**
	 * First asks for an activity that handles the URL as PDF. If none exists, setData drops the
	 * type and retries with the URI alone. If that also fails, a toast tells the user no app can
	 * show the PDF.
	 */
	private void openPdf(String url, String mime) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(url);
		intent.setDataAndType(uri, mime);
		try {
			mContext.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			try {
				// コンテントタイプ指定なしで開いてみる
				intent.setData(uri);
				mContext.startActivity(intent);
			// それでも開けない場合
			} catch (ActivityNotFoundException e2) {
				Toast.makeText(mContext, "PDFが表示可能なアプリがありません", Toast.LENGTH_LONG).show();
			}
		}
	}


}
