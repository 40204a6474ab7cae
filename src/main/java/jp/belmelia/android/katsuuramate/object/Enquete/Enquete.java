/*
 * Holds a survey with a title, body, deadline and choices, carries it between Android components
 * as a Parcel, and turns it into form fields for an HTTP request. validateValues reports the first
 * rule the input breaks as an InvalidParameterException whose message comes from string resources,
 * while getValuePairs only filters out nulls and blank choices.
 */
package jp.belmelia.android.katsuuramate.object.Enquete;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.exception.InvalidParameterException;
import jp.belmelia.android.katsuuramate.util.Utility;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Enquete implements Parcelable {
	private static final int INVALID_GROUP_ID = -1;

	public int groupId = INVALID_GROUP_ID;
	public String groupUuid;
	public int userId;
	public String userUuid;
	public String userName;
	public boolean allowMultipleSelect;
	public String title;
	public String body;
	public String deadlineDateTime;
	public ArrayList<String> choices;

	public Enquete() {
		// no-op
	}

	/**
	 * Field order must match writeToParcel exactly; allowMultipleSelect is not among the values
	 * read, so it keeps its default false on an instance rebuilt here.
	 */
	public Enquete(Parcel source) {
		groupId = source.readInt();
		groupUuid = source.readString();
		userId = source.readInt();
		userUuid = source.readString();
		userName = source.readString();
		title = source.readString();
		body = source.readString();
		deadlineDateTime = source.readString();
		choices = source.createStringArrayList();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(groupId);
		dest.writeString(groupUuid);
		dest.writeInt(userId);
		dest.writeString(userUuid);
		dest.writeString(userName);
		dest.writeString(title);
		dest.writeString(body);
		dest.writeString(deadlineDateTime);
		dest.writeStringList(choices);
	}

	public static final Creator<Enquete> CREATOR = new Creator<Enquete>() {

		@Override
		public Enquete createFromParcel(Parcel source) {
			return new Enquete(source);
		}

		@Override
		public Enquete[] newArray(int size) {
			return new Enquete[size];
		}

	};

	/**
	 * Optional strings are added only when non-null, and each non-empty choice becomes its own
	 * "choices" pair, so ["A", "", "B"] adds two pairs; answer_multiple is "1" or "0".
	 */
	public ArrayList<NameValuePair> getValuePairs() {
		ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
		values.add(new BasicNameValuePair("group_id", String.valueOf(groupId)));
		if (userName != null) {
			values.add(new BasicNameValuePair("user_name", userName));
		}
		if (body != null) {
			values.add(new BasicNameValuePair("body", body));
		}
		if (title != null) {
			values.add(new BasicNameValuePair("title", title));
		}
		if (deadlineDateTime != null) {
			values.add(new BasicNameValuePair("deadline", deadlineDateTime));
		}
		if (choices.size() > 0) {
			for (String choice : choices) {
				if (!choice.equals("")) {
					values.add(new BasicNameValuePair("choices", choice));
				}
			}
		}
		values.add(new BasicNameValuePair("answer_multiple",
				allowMultipleSelect ? "1" : "0"));

		return values;
	}

	/**
	 * Checks run in the order title, body, group, deadline, choices, and the first failing one
	 * ends the call with its message.
	 */
	public void validateValues(Context context)
			throws InvalidParameterException {
		if (title == null || title.equals("")) {
			throw new InvalidParameterException(
					context.getString(R.string.error_empty_title));
		}
		if (body == null || body.equals("")) {
			throw new InvalidParameterException(
					context.getString(R.string.error_empty_body));
		}
		if (groupId == INVALID_GROUP_ID) {
			throw new InvalidParameterException(
					context.getString(R.string.error_unknown));
		}

		// The deadline text is parsed with the app's date format resource and compared with the
		// current moment; any earlier time is rejected.
		Date date = Utility.parseDate(context.getString(R.string.dateformat),
				deadlineDateTime);
		Calendar deadline = GregorianCalendar.getInstance();
		deadline.setTime(date);
		if (deadline.compareTo(GregorianCalendar.getInstance()) < 0) {
			throw new InvalidParameterException(
					context.getString(R.string.error_enquete_input_past_date));
		}

		// At least two non-empty choices are required; blanks are skipped, e.g. ["A", "", "B"]
		// counts 2 and passes.
		int validChoices = 0;
		for (String choice : choices) {
			if (!choice.equals("")) {
				validChoices++;
			}
		}
		if (validChoices < 2) {
			throw new InvalidParameterException(
					context.getString(R.string.error_insufficient_choice));
		}
	}
}
