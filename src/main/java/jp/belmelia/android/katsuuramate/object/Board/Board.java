/*
 * Holds one board post that can be passed between Android components as a Parcel and turned into
 * name/value form fields for an HTTP request. The Parcel constructor reads fields in the order
 * writeToParcel writes them, and CREATOR calls that constructor to rebuild instances.
 */
package jp.belmelia.android.katsuuramate.object.Board;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import jp.belmelia.android.katsuuramate.util.MultiPartFile;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Board implements Parcelable {
	/**
	 * Sentinel meaning no group has been chosen; groupId starts with it until a caller assigns a
	 * real id.
	 */
	private static final int INVALID_GROUP_ID = -1;

	public int groupId = INVALID_GROUP_ID;
	public String groupUuid;
	public String title;
	public String body;
	public int userId;
	public String userUuid;
	public String userName;
	public MultiPartFile attachment;
	public int replyId;
	public String replyUuid;

	public Board() {
		// no-op
	}

	/**
	 * Reads groupId, userId, userName, replyId, title, body and attachment in the same order
	 * writeToParcel writes them; changing one order without the other shifts every later value.
	 */
	public Board(Parcel source) {
		groupId = source.readInt();
		userId = source.readInt();
		userName = source.readString();
		replyId = source.readInt();
		title = source.readString();
		body = source.readString();
		attachment = source.readParcelable(MultiPartFile.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(groupId);
		dest.writeInt(userId);
		dest.writeString(userName);
		dest.writeInt(replyId);
		dest.writeString(title);
		dest.writeString(body);
		dest.writeParcelable(attachment, flags);
	}

	public static final Creator<Board> CREATOR = new Creator<Board>() {

		@Override
		public Board createFromParcel(Parcel source) {
			return new Board(source);
		}

		@Override
		public Board[] newArray(int size) {
			return new Board[size];
		}

	};

	public MultiPartFile getAttachment() {
		return attachment;
	}

	/**
	 * group_id, user_name and reply_id are always added, with the ints as decimal strings (groupId
	 * 7 gives "7"); body and title are added only when non-null.
	 */
	public ArrayList<NameValuePair> getValuePairs() {
		ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
		values.add(new BasicNameValuePair("group_id", String.valueOf(groupId)));
		values.add(new BasicNameValuePair("user_name", userName));
		if (body != null) {
			values.add(new BasicNameValuePair("body", body));
		}
		if (title != null) {
			values.add(new BasicNameValuePair("title", title));
		}
		values.add(new BasicNameValuePair("reply_id", String.valueOf(replyId)));
		return values;
	}

	public boolean validateValues() {
		if (body != null) {
			return false;
		}
		return groupId == INVALID_GROUP_ID;
	}
}
