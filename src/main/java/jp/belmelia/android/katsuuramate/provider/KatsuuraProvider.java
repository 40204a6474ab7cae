/*
 * Exposes the app's SQLite tables to content-resolver callers under one authority, mapping URI
 * paths such as groups, messages or enquetes onto tables of the same name; the inbox path is the
 * one exception, and its table is the literal group_inbox. onCreate builds the KatsuuraDBHelper
 * and a shared static UriMatcher. getType, query, insert, delete and update all switch on the
 * matcher's integer code, so a pattern must be registered there before any request can reach it.
 * Query helpers either pass table-wide requests straight to SQLiteDatabase.query, turn a numeric
 * last path segment into an id filter, or run fixed raw SQL for the enquete joins, and each
 * returned cursor is tied to the request URI for change notifications. The nested static classes
 * hold the content URIs and column-name strings that callers use to build requests.
 */
package jp.belmelia.android.katsuuramate.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import java.util.List;

import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.StringUtil;
import jp.belmelia.android.katsuuramate.util.Utility;

public class KatsuuraProvider extends ContentProvider {
	/**
	 * Log tag; only the groups insert failure path logs with it.
	 */
	private static final String TAG = KatsuuraProvider.class.getSimpleName();

	/**
	 * Codes returned by uriMatcher.match and switched on in getType, query, insert, delete and
	 * update. Each must stay distinct, since a duplicate would route two patterns into the same
	 * case.
	 */
	private static final int URI_PATTERN_GROUPS_ALL = 1;
	private static final int URI_PATTERN_GROUPS_ITEM = 2;
	private static final int URI_PATTERN_USERS_ALL = 3;
	private static final int URI_PATTERN_USERS_ITEM = 4;
	private static final int URI_PATTERN_MEMBERS_ALL = 5;
	private static final int URI_PATTERN_MEMBERS_ITEM = 6;
	private static final int URI_PATTERN_MESSAGES_ALL = 7;
	private static final int URI_PATTERN_MESSAGES_ITEM = 8;
	private static final int URI_PATTERN_OUTBOX_MESSAGES_ALL = 9;
	private static final int URI_PATTERN_OUTBOX_MESSAGES_ITEM = 10;
	/**
	 * Code for groups/unread, a computed list that getType reports as a directory.
	 */
	private static final int URI_PATTERN_GROUP_WITH_UNREAD_ALL = 11;
	private static final int URI_PATTERN_SCHEDULES_ALL = 12;
	private static final int URI_PATTERN_SCHEDULES_ITEM = 13;
	private static final int URI_PATTERN_BOARDS_ITEM = 14;
	private static final int URI_PATTERN_BOARDS_ALL = 15;
	private static final int URI_PATTERN_ENQUETES_ITEM = 16;
	private static final int URI_PATTERN_ENQUETES_ALL = 17;
	private static final int URI_PATTERN_ENQUETE_ANSWERER_ITEM = 18;
	private static final int URI_PATTERN_ENQUETE_ANSWERER_ALL = 19;
	private static final int URI_PATTERN_ENQUETE_CHOICE_ITEM = 20;
	private static final int URI_PATTERN_ENQUETE_CHOICE_ALL = 21;
	private static final int URI_PATTERN_ENQUETE_CHOICE_ANSWER_ITEM = 22;
	private static final int URI_PATTERN_ENQUETE_CHOICE_ANSWER_ALL = 23;
	/**
	 * Code for enquete_choice_answer/#/answer_count, where the number is an enquete id whose
	 * choices are counted.
	 */
	private static final int URI_PATTERN_ENQUETE_CHOICE_ANSWER_COUNT_ALL = 24;
	/**
	 * Code for enquete_answer/by_choice, served by the fixed QUERY_ANSWERER join rather than a
	 * table read.
	 */
	private static final int URI_PATTERN_ENQUETE_ANSWERER_BY_CHOICE_ALL = 25;
	/**
	 * Code for enquetes/my_answers, served by a raw join that returns only choice ids.
	 */
	private static final int URI_PATTERN_ENQUETE_MY_ANSWERS = 26;
	private static final int URI_PATTERN_AREAS_ALL = 27;
	private static final int URI_PATTERN_GORUP_INBOX_ALL = 28;
	private static final int URI_PATTERN_GROUP_MEMBERS_ALL = 29;
	private static final int URI_PATTERN_GROUP_MEMBERS_ITEM = 30;
	private static final int URI_PATTERN_INFORMATIONS_ALL = 31;

	/**
	 * getType returns the dir form for every list-style pattern and the item form for every
	 * single-row pattern, both under one shared subtype.
	 */
	private static final String MIME_TYPE_ALL = "vnd.android.cursor.dir/jp.belmelia.android.katsuuramate.provider.item";
	private static final String MIME_TYPE_ITEM = "vnd.android.cursor.item/jp.belmelia.android.katsuuramate.provider.item";

	/**
	 * Authority used by every content URI below and by each UriMatcher registration; a URI under
	 * any other authority matches no pattern.
	 */
	private static final String AUTHORITY = "jp.belmelia.android.katsuuramate.provider";

	/**
	 * Each path doubles as a table name, because the query, insert, delete and update methods pass
	 * these constants straight to SQLiteDatabase, so changing a string here changes which table is
	 * read or written.
	 */
	private static final String URI_PATH_GROUPS = "groups";
	private static final String URI_PATH_USERS = "users";
	private static final String URI_PATH_MEMBERS = "members";
	private static final String URI_PATH_GROUP_MEMBERS = "group_members";
	private static final String URI_PATH_MESSAGES = "messages";
	private static final String URI_PATH_OUTBOX_MESSAGES = "outbox_messages";
	private static final String URI_PATH_SCHEDULES = "schedules";
	private static final String URI_PATH_BOARDS = "boards";
	private static final String URI_PATH_ENQUETES = "enquetes";
	private static final String URI_PATH_ENQUETE_ANSWERER = "enquete_answer";
	private static final String URI_PATH_ENQUETE_CHOICE = "enquete_choice";
	private static final String URI_PATH_ENQUETE_CHOICE_ANSWER = "enquete_choice_answer";
	private static final String URI_PATH_AREAS = "areas";
	/**
	 * The URI segment is spelled gorup_inbox, while the inbox methods below read and write a table
	 * named group_inbox given as a literal, so the two strings are independent of each other.
	 */
	private static final String URI_PATH_GROUP_INBOX = "gorup_inbox";
	private static final String URI_PATH_INFORMATIONS = "informations";

	// UriMatcher
	private static UriMatcher uriMatcher;

	/**
	 * Created in onCreate; every request opens its database through it, so it is null until the
	 * framework has run onCreate.
	 */
	public KatsuuraDBHelper helper = null;

	// User identifier
	public static class User {
		// Contents URI
		public static final Uri CONTENTS_URI = Uri.parse("content://" + AUTHORITY + "/" + URI_PATH_USERS);
		// Field
		public static final String FIELD_ID = "id";
		public static final String FIELD_NAME = "name";
		public static final String FIELD_UUID = "uuid";
		public static final String FIELD_JSON = "json";
	}
	// Group identifier
	public static class Group {
		// Contents URI
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + URI_PATH_GROUPS);
		/**
		 * Registered as its own pattern in onCreate instead of falling under groups/#, because #
		 * accepts digits only and so cannot swallow the word unread.
		 */
		public static final Uri CONTENT_UNREAD_URI = Uri.parse("content://" + AUTHORITY + "/" + URI_PATH_GROUPS + "/unread");

		public static final String FIELD_ID = "id";
		public static final String FIELD_NAME = "name";
		public static final String FIELD_PROFILE = "profile";
		public static final String FIELD_AREA_ID = "area_id";
		public static final String FIELD_AREA_NAME = "area_name";
		public static final String FIELD_WARD_AREA_ID = "ward_area_id";
		public static final String FIELD_WARD_AREA_NAME = "ward_area_name";
		public static final String FIELD_ICON_URL = "icon_url";
		public static final String FIELD_VISIBLE = "visible";
		public static final String FIELD_URL_PC = "url_pc";
		public static final String FIELD_URL_SP = "url_sp";
		public static final String FIELD_GROUP_TYPE = "group_type";
		public static final String FIELD_IS_JOINABLE = "is_joinable";
		public static final String FIELD_MEMBER_COUNT = "member_count";
		public static final String FIELD_CREATED = "created";
		public static final String FIELD_UUID = "uuid";
		public static final String FIELD_BANNER_URL = "banner_url";
		public static final String FIELD_HAS_BANNER_IMAGE = "has_banner_image";
		public static final String FIELD_JSON = "json";
		public static final String FIELD_SORT_NUMBER = "sort_number";
		public static final String FIELD_IS_HOME = "is_home";
		public static final String FIELD_UNREAD_MESSAGE_COUNT = "unread_message_count";
	}
	/**
	 * Constants for the areas path, which onCreate registers as a list only, with no item pattern.
	 */
	public static class Area {
		// Contents URI
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + URI_PATH_AREAS);

		public static final String FIELD_ID = "id";
		public static final String FIELD_NAME = "name";
		public static final String FIELD_AREA_ID = "area_id";
		public static final String FIELD_AREA_TYPE = "area_type";
		public static final String FIELD_SORT_NUMBER = "sort_number";
	}
	// Member identifier
	public static class Member {
		// Contents URI
		public static final Uri CONTENTS_URI = Uri.parse("content://" + AUTHORITY + "/" + URI_PATH_MEMBERS);
		// Field
		public static final String FIELD_USER_ID = "user_id";
		public static final String FIELD_GROUP_ID = "group_id";
		public static final String FIELD_NAME = "name";
		public static final String FIELD_IS_HOME = "is_home";
	}
	// Group member identifier
	public static class GroupMember {
		// Contents URI
		public static final Uri CONTENTS_URI = Uri.parse("content://" + AUTHORITY + "/" + URI_PATH_GROUP_MEMBERS);
		// Field
		public static final String FIELD_GROUP_ID = "group_id";
		public static final String FIELD_USER_ID = "user_id";
		public static final String FIELD_NAME = "name";
		public static final String FIELD_CREATED = "created";
	}
	// Message identifier
	public static class Message {
		// Contents URI
		public static final Uri CONTENTS_URI = Uri.parse("content://" + AUTHORITY + "/" + URI_PATH_MESSAGES);
		// Field
		public static final String FIELD_ID = "id";
		public static final String FIELD_UUID = "uuid";
		public static final String FIELD_GROUP_ID = "group_id";
		public static final String FIELD_TO_GROUP_ID = "to_group_id";
		public static final String FIELD_GROUP_NAME = "group_name";
		public static final String FIELD_FROM_USER_ID = "from_user_id";
		public static final String FIELD_FROM_USER_NAME = "from_user_name";
		public static final String FIELD_FROM_GROUP_NAME = "from_group_name";
		public static final String FIELD_TITLE = "title";
		public static final String FIELD_BODY = "body";
		public static final String FIELD_BODY_TEXT = "body_text";
		public static final String FIELD_MIME = "mime";
		public static final String FIELD_CREATED = "created";
		public static final String FIELD_MODIFIED = "modified";
		public static final String FIELD_DELIVERY_DATETIME = "delivery_datetime";
		public static final String FIELD_RESERVED = "reserved";
		public static final String FIELD_SENT = "sent";
		public static final String FIELD_READ = "read";
		public static final String FIELD_ALLOW_REPLY = "allow_reply";
		public static final String FIELD_HAS_ATTACHMENT = "exists_attachment";
		public static final String FIELD_FETCH_DETAIL = "fetch_detail";
		public static final String FIELD_IS_PR = "is_pr";
		public static final String FIELD_ADMIN_SENT = "admin_sent";
		public static final String FIELD_REPLY_ID = "reply_id";
		public static final String FIELD_ALL_MEMBERS = "send_all_members";
		public static final String FIELD_RECORDING_TIME = "recording_time";
		public static final String FIELD_IS_PREPARING = "is_preparing";
		public static final String FIELD_MSG_TYPE = "message_type_id";
		public static final String FIELD_MSG_CATEGORY = "message_category_id";
		public static final String FIELD_JSON = "json";
	}
	// schedule identifier
	public static class Schedule {
		// Contents URI
		public static final Uri CONTENTS_URI = Uri.parse("content://" + AUTHORITY + "/" + URI_PATH_SCHEDULES);
		// Field
		public static final String FIELD_ID = "id";
		public static final String FIELD_GROUP_ID = "group_id";
		public static final String FIELD_TO_GROUP_ID = "to_group_id";
		public static final String FIELD_USER_ID = "user_id";
		public static final String FIELD_GROUP_NAME = "group_name";
		public static final String FIELD_USER_NAME = "user_name";
		public static final String FIELD_TITLE = "title";
		public static final String FIELD_BODY = "body";
		public static final String FIELD_CREATED = "created";
		public static final String FIELD_MODIFIED = "modified";
		public static final String FIELD_HIDE_WAHTSNEW = "hide_whatsnew";
		public static final String FIELD_ALLDAY = "allday";
		public static final String FIELD_PLACE = "place";
		public static final String FIELD_BEGIN_DATE_TIME = "begin_datetime";
		public static final String FIELD_END_DATE_TIME = "end_datetime";
		public static final String FIELD_GARBAGE = "garbage";
		public static final String FIELD_ICON = "icon";
		public static final String FIELD_READ = "read";
		public static final String FIELD_JSON = "json";
	}
	/**
	 * Column names for the outbox_messages table, which has its own list and item patterns; it
	 * repeats most Message names but lacks some, such as is_preparing and body_text.
	 */
	public static class OutboxMessage {
		public static final Uri CONTENTS_URI = Uri.parse("content://" + AUTHORITY + "/" + URI_PATH_OUTBOX_MESSAGES);
		// Field
		public static final String FIELD_ID = "id";
		public static final String FIELD_UUID = "uuid";
		public static final String FIELD_TO_GROUP_ID = "to_group_id";
		public static final String FIELD_GROUP_ID = "group_id";
		public static final String FIELD_GROUP_NAME = "group_name";
		public static final String FIELD_FROM_USER_ID = "from_user_id";
		public static final String FIELD_FROM_USER_NAME = "from_user_name";
		public static final String FIELD_TITLE = "title";
		public static final String FIELD_BODY = "body";
		public static final String FIELD_MIME = "mime";
		public static final String FIELD_CREATED = "created";
		public static final String FIELD_MODIFIED = "modified";
		public static final String FIELD_DELIVERY_DATETIME = "delivery_datetime";
		public static final String FIELD_RESERVED = "reserved";
		public static final String FIELD_SENT = "sent";
		public static final String FIELD_READ = "read";
		public static final String FIELD_ALLOW_REPLY = "allow_reply";
		public static final String FIELD_HAS_ATTACHMENT = "exists_attachment";
		public static final String FIELD_FETCH_DETAIL = "fetch_detail";
		public static final String FIELD_IS_PR = "is_pr";
		public static final String FIELD_ADMIN_SENT = "admin_sent";
		public static final String FIELD_REPLY_ID = "reply_id";
		public static final String FIELD_ALL_MEMBERS = "send_all_members";
		public static final String FIELD_RECORDING_TIME = "recording_time";
		public static final String FIELD_MSG_TYPE = "message_type_id";
		public static final String FIELD_MSG_CATEGORY = "message_category_id";
		public static final String FIELD_JSON = "json";
		}
	/**
	 * Constants for the boards table; FIELD_ATTACHMENT_MIME maps to the column named mime.
	 */
	public static class Board {
		public static final Uri CONTENTS_URI = Uri.parse("content://" + AUTHORITY + "/" + URI_PATH_BOARDS);
		// Field
		public static final String FIELD_ID = "id";
		public static final String FIELD_UUID = "uuid";
		public static final String FIELD_TO_GROUP_ID = "to_group_id";
		public static final String FIELD_GROUP_ID = "group_id";
		public static final String FIELD_USER_ID = "user_id";
		public static final String FIELD_USER_NAME = "user_name";
		public static final String FIELD_TITLE = "title";
		public static final String FIELD_BODY = "body";
		public static final String FIELD_IS_ALLOW_REPLY = "is_allow_reply";
		public static final String FIELD_REPLY_ID = "reply_id";
		public static final String FIELD_LAST_REPLIED = "last_replied";
		public static final String FIELD_CREATED = "created";
		public static final String FIELD_MODIFIED = "modified";
		public static final String FIELD_ATTACHMENT_MIME = "mime";
		public static final String FIELD_JSON = "json";
		}
	/**
	 * Constants for the enquetes table, plus a my_answers URI that queryEnqueteMyAnswers serves
	 * with a fixed join instead of a table read.
	 */
	public static class Enquete {
		public static final Uri CONTENTS_URI = Uri.parse("content://" + AUTHORITY + "/" + URI_PATH_ENQUETES);
		public static final Uri CONTENTS_MY_ANSWERS_URI = Uri.parse("content://" + AUTHORITY + "/" + URI_PATH_ENQUETES + "/my_answers");
		// Field
		public static final String FIELD_ID = "id";
		public static final String FIELD_TO_GROUP_ID = "to_group_id";
		public static final String FIELD_GROUP_ID = "group_id";
		public static final String FIELD_USER_ID = "user_id";
		public static final String FIELD_USER_NAME = "user_name";
		public static final String FIELD_TITLE = "title";
		public static final String FIELD_BODY = "body";
		public static final String FIELD_CREATED = "created";
		public static final String FIELD_DEADLINE = "deadline";
		public static final String FIELD_ANSWERED = "answered";
		public static final String FIELD_ANSWER_MULTIPLE = "answer_multiple";
		public static final String FIELD_JSON = "json";
		}
	/**
	 * Constants for the enquete_answer table; CONTENTS_BY_CHOICE_URI is served by
	 * queryEnqueteAnswererByChoice, which runs QUERY_ANSWERER.
	 */
	public static class EnqueteAnswerer {
		public static final Uri CONTENTS_URI = Uri.parse("content://" + AUTHORITY + "/" + URI_PATH_ENQUETE_ANSWERER);
		public static final Uri CONTENTS_BY_CHOICE_URI = Uri.parse("content://" + AUTHORITY + "/" + URI_PATH_ENQUETE_ANSWERER + "/by_choice");
		// Field
		public static final String FIELD_ID = "id";
		public static final String FIELD_GROUP_ID = "group_id";
		public static final String FIELD_USER_ID = "user_id";
		public static final String FIELD_USER_NAME = "user_name";
		public static final String FIELD_ENQUETE_ID = "enquete_id";
		public static final String FIELD_BODY = "body";
		/**
		 * Expands to SELECT enquete_answer.*, enquete_choice_answer.id FROM enquete_answer,
		 * enquete_choice_answer WHERE enquete_choice_answer.enquete_choice_id = ? AND
		 * enquete_choice_answer.enquete_answer_id = enquete_answer.id. It returns each answer row
		 * linked to one choice, and its single placeholder takes the first selection argument, for
		 * example {"12"} for choice 12.
		 */
		public static final String QUERY_ANSWERER = String.format(
				"SELECT %s.*, %s.id FROM %s, %s WHERE %s.%s = ? AND %s.%s = %s.%s",
				URI_PATH_ENQUETE_ANSWERER,
				URI_PATH_ENQUETE_CHOICE_ANSWER,
				URI_PATH_ENQUETE_ANSWERER,
				URI_PATH_ENQUETE_CHOICE_ANSWER,
				URI_PATH_ENQUETE_CHOICE_ANSWER,
				"enquete_choice_id",
				URI_PATH_ENQUETE_CHOICE_ANSWER,
				"enquete_answer_id",
				URI_PATH_ENQUETE_ANSWERER,
				"id"
				);
		}
	public static class EnqueteChoice {
		public static final Uri CONTENTS_URI = Uri.parse("content://" + AUTHORITY + "/" + URI_PATH_ENQUETE_CHOICE);
		public static final String ANSWER_COUNT_URI_FORMAT = "content://" + AUTHORITY + "/" + URI_PATH_ENQUETE_CHOICE_ANSWER + "/%d/" + "answer_count";
		// Field
		public static final String FIELD_ID = "id";
		public static final String FIELD_TITLE = "title";
		public static final String FIELD_ENQUETE_ID = "enquete_id";
		public static final String FIELD_CHECKED = "checked";
		/**
		 * Used as the alias of the computed count column in QUERY_ANSWER_COUNT rather than as a
		 * stored column.
		 */
		public static final String FIELD_ANSWERED_COUNT = "answered";

		/**
		 * Expands to SELECT enquete_choice._id, enquete_choice.title,enquete_choice.id, (SELECT
		 * COUNT(*) FROM enquete_choice_answer WHERE enquete_choice_id = enquete_choice.id) AS
		 * answered FROM enquete_choice WHERE enquete_id = ? ORDER BY enquete_choice.id. The
		 * correlated subquery gives 0 rather than NULL for an unpicked choice: with choices 1 and
		 * 2 of enquete 7 and three answer rows for choice 1, the rows carry answered 3 and 0.
		 */
		public static final String QUERY_ANSWER_COUNT = String.format(
				"SELECT %s._id, %s.%s,%s.%s, (SELECT COUNT(*) FROM %s WHERE %s = %s.%s) AS %s FROM %s WHERE %s = ? ORDER BY %s.%s",
				URI_PATH_ENQUETE_CHOICE,
				URI_PATH_ENQUETE_CHOICE,
				FIELD_TITLE,
				URI_PATH_ENQUETE_CHOICE,
				FIELD_ID,
				URI_PATH_ENQUETE_CHOICE_ANSWER,
				"enquete_choice_id",
				URI_PATH_ENQUETE_CHOICE,
				FIELD_ID,
				FIELD_ANSWERED_COUNT,
				URI_PATH_ENQUETE_CHOICE,
				"enquete_id",
				URI_PATH_ENQUETE_CHOICE,
				FIELD_ID
				);
		}
	/**
	 * Link-table constants: each row ties an answer (enquete_answer_id) to one chosen choice
	 * (enquete_choice_id), which is the relation both raw queries above join or count on.
	 */
	public static class EnqueteChoiceAnswer {
		public static final Uri CONTENTS_URI = Uri.parse("content://" + AUTHORITY + "/" + URI_PATH_ENQUETE_CHOICE_ANSWER);
		// Field
		public static final String FIELD_ID = "id";
		public static final String FIELD_ANSWER_ID = "enquete_answer_id";
		public static final String FIELD_CHOICE_ID = "enquete_choice_id";
		public static final String FIELD_ENQUETE_ID = "enquete_id";
		}
	/**
	 * Constants for the inbox list, reached through the gorup_inbox path and stored in the
	 * group_inbox table.
	 */
	public static class GroupInbox {
		public static final Uri CONTENTS_URI = Uri.parse("content://" + AUTHORITY + "/" + URI_PATH_GROUP_INBOX);
		// Field
		public static final String FIELD_ID = "id";
		public static final String FIELD_GROUP_ID = "group_id";
		public static final String FIELD_MESSAGE_TYPE_ID = "message_type_id";
		public static final String FIELD_MESSAGE_TYPE = "message_type";
		public static final String FIELD_USER_ID = "user_id";
		public static final String FIELD_USER_NAME = "user_name";
		public static final String FIELD_TITLE = "title";
		public static final String FIELD_CREATED = "created";
		public static final String FIELD_MODIFIED = "modified";
		public static final String FIELD_READ = "read";
		public static final String FIELD_JSON = "json";
	}
	/**
	 * Constants for the informations table, exposed through a list pattern only.
	 */
	public static class Informations {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + URI_PATH_INFORMATIONS);
		// Field
		public static final String FIELD_ID = "id";
		public static final String FIELD_TITLE = "title";
		public static final String FIELD_URL = "url";
	}

	/**
	 * Builds the database helper and the static matcher. No database is opened here; each request
	 * later calls getReadableDatabase or getWritableDatabase on the helper. Returning true tells
	 * the framework the provider loaded.
	 */
	@Override
	public boolean onCreate() {
		helper = new KatsuuraDBHelper(getContext());
		// Reassigned on each onCreate; NO_MATCH is the code returned for any URI not added below,
		// and it falls to the default branch of every switch.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, URI_PATH_GROUPS, URI_PATTERN_GROUPS_ALL);
		uriMatcher.addURI(AUTHORITY, URI_PATH_GROUPS + "/#", URI_PATTERN_GROUPS_ITEM);
		// Because # matches only a run of digits, this fixed word and groups/# never compete for
		// the same URI.
		uriMatcher.addURI(AUTHORITY, URI_PATH_GROUPS + "/unread", URI_PATTERN_GROUP_WITH_UNREAD_ALL);
		uriMatcher.addURI(AUTHORITY, URI_PATH_USERS + "/#", URI_PATTERN_USERS_ITEM);
		uriMatcher.addURI(AUTHORITY, URI_PATH_USERS, URI_PATTERN_USERS_ALL);
		uriMatcher.addURI(AUTHORITY, URI_PATH_MEMBERS + "/#", URI_PATTERN_MEMBERS_ITEM);
		uriMatcher.addURI(AUTHORITY, URI_PATH_MEMBERS, URI_PATTERN_MEMBERS_ALL);
		uriMatcher.addURI(AUTHORITY, URI_PATH_GROUP_MEMBERS + "/#", URI_PATTERN_GROUP_MEMBERS_ITEM);
		uriMatcher.addURI(AUTHORITY, URI_PATH_GROUP_MEMBERS, URI_PATTERN_GROUP_MEMBERS_ALL);
		uriMatcher.addURI(AUTHORITY, URI_PATH_MESSAGES + "/#", URI_PATTERN_MESSAGES_ITEM);
		uriMatcher.addURI(AUTHORITY, URI_PATH_MESSAGES, URI_PATTERN_MESSAGES_ALL);
		uriMatcher.addURI(AUTHORITY, URI_PATH_OUTBOX_MESSAGES + "/#", URI_PATTERN_OUTBOX_MESSAGES_ITEM);
		uriMatcher.addURI(AUTHORITY, URI_PATH_OUTBOX_MESSAGES, URI_PATTERN_OUTBOX_MESSAGES_ALL);
		uriMatcher.addURI(AUTHORITY, URI_PATH_SCHEDULES + "/#", URI_PATTERN_SCHEDULES_ITEM);
		uriMatcher.addURI(AUTHORITY, URI_PATH_SCHEDULES, URI_PATTERN_SCHEDULES_ALL);
		uriMatcher.addURI(AUTHORITY, URI_PATH_BOARDS + "/#", URI_PATTERN_BOARDS_ITEM);
		uriMatcher.addURI(AUTHORITY, URI_PATH_BOARDS, URI_PATTERN_BOARDS_ALL);
		uriMatcher.addURI(AUTHORITY, URI_PATH_ENQUETES + "/#", URI_PATTERN_ENQUETES_ITEM);
		uriMatcher.addURI(AUTHORITY, URI_PATH_ENQUETES, URI_PATTERN_ENQUETES_ALL);
		// my_answers and by_choice sit beside numeric item patterns of the same prefix without
		// clashing, for the same digits-only reason.
		uriMatcher.addURI(AUTHORITY, URI_PATH_ENQUETES + "/my_answers", URI_PATTERN_ENQUETE_MY_ANSWERS);
		uriMatcher.addURI(AUTHORITY, URI_PATH_ENQUETE_ANSWERER + "/#", URI_PATTERN_ENQUETE_ANSWERER_ITEM);
		uriMatcher.addURI(AUTHORITY, URI_PATH_ENQUETE_ANSWERER, URI_PATTERN_ENQUETE_ANSWERER_ALL);
		uriMatcher.addURI(AUTHORITY, URI_PATH_ENQUETE_ANSWERER + "/by_choice", URI_PATTERN_ENQUETE_ANSWERER_BY_CHOICE_ALL);
		uriMatcher.addURI(AUTHORITY, URI_PATH_ENQUETE_CHOICE + "/#", URI_PATTERN_ENQUETE_CHOICE_ITEM);
		uriMatcher.addURI(AUTHORITY, URI_PATH_ENQUETE_CHOICE, URI_PATTERN_ENQUETE_CHOICE_ALL);
		uriMatcher.addURI(AUTHORITY, URI_PATH_ENQUETE_CHOICE_ANSWER + "/#", URI_PATTERN_ENQUETE_CHOICE_ANSWER_ITEM);
		uriMatcher.addURI(AUTHORITY, URI_PATH_ENQUETE_CHOICE_ANSWER, URI_PATTERN_ENQUETE_CHOICE_ANSWER_ALL);
		// Needs exactly three segments, so enquete_choice_answer/7 matches the item pattern above
		// and enquete_choice_answer/7/answer_count matches this one.
		uriMatcher.addURI(AUTHORITY, URI_PATH_ENQUETE_CHOICE_ANSWER + "/#/answer_count", URI_PATTERN_ENQUETE_CHOICE_ANSWER_COUNT_ALL);
		uriMatcher.addURI(AUTHORITY, URI_PATH_AREAS + "/", URI_PATTERN_AREAS_ALL);
		uriMatcher.addURI(AUTHORITY, URI_PATH_GROUP_INBOX + "/", URI_PATTERN_GORUP_INBOX_ALL);
		uriMatcher.addURI(AUTHORITY, URI_PATH_INFORMATIONS + "/", URI_PATTERN_INFORMATIONS_ALL);
		return true;
	}

	/**
	 * Maps each matched pattern to the list or single-row MIME type; computed patterns such as
	 * groups/unread, answer_count, by_choice and my_answers count as lists. The other entry points
	 * return null or 0 for an unknown URI, but this one throws IllegalArgumentException.
	 */
	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case URI_PATTERN_GROUPS_ALL: 
		case URI_PATTERN_GROUP_WITH_UNREAD_ALL: 
		case URI_PATTERN_USERS_ALL: 
		case URI_PATTERN_MEMBERS_ALL:
		case URI_PATTERN_MESSAGES_ALL:
		case URI_PATTERN_OUTBOX_MESSAGES_ALL:
		case URI_PATTERN_SCHEDULES_ALL:
		case URI_PATTERN_BOARDS_ALL:
		case URI_PATTERN_ENQUETES_ALL:
		case URI_PATTERN_ENQUETE_ANSWERER_ALL:
		case URI_PATTERN_ENQUETE_CHOICE_ALL:
		case URI_PATTERN_ENQUETE_CHOICE_ANSWER_ALL:
		case URI_PATTERN_ENQUETE_CHOICE_ANSWER_COUNT_ALL:
		case URI_PATTERN_ENQUETE_ANSWERER_BY_CHOICE_ALL:
		case URI_PATTERN_ENQUETE_MY_ANSWERS:
		case URI_PATTERN_AREAS_ALL:
		case URI_PATTERN_GORUP_INBOX_ALL:
		case URI_PATTERN_GROUP_MEMBERS_ALL:
		case URI_PATTERN_INFORMATIONS_ALL:
			return MIME_TYPE_ALL;
		case URI_PATTERN_GROUPS_ITEM:
		case URI_PATTERN_USERS_ITEM: 
		case URI_PATTERN_MEMBERS_ITEM:
		case URI_PATTERN_MESSAGES_ITEM:
		case URI_PATTERN_OUTBOX_MESSAGES_ITEM:
		case URI_PATTERN_SCHEDULES_ITEM:
		case URI_PATTERN_BOARDS_ITEM:
		case URI_PATTERN_ENQUETES_ITEM:
		case URI_PATTERN_ENQUETE_ANSWERER_ITEM:
		case URI_PATTERN_ENQUETE_CHOICE_ITEM:
		case URI_PATTERN_ENQUETE_CHOICE_ANSWER_ITEM:
		case URI_PATTERN_GROUP_MEMBERS_ITEM:
			return MIME_TYPE_ITEM;
		default:
			throw new IllegalArgumentException("unknown URI " + uri);
		}
	}

	/**
	 * Dispatches on the matched code to one helper per table. List patterns forward the caller's
	 * selection, selectionArgs and sortOrder unchanged, while item patterns build their own id
	 * filter from the last path segment. A code with no case here, including NO_MATCH, leaves
	 * cursor null, which the caller receives as no result.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		switch (uriMatcher.match(uri)) {
		case URI_PATTERN_GROUPS_ALL:
			cursor = queryGroupAll(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case URI_PATTERN_GROUPS_ITEM:
			cursor = queryGroup(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case URI_PATTERN_USERS_ALL:
			cursor = queryUser(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case URI_PATTERN_AREAS_ALL:
			cursor = queryArea(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case URI_PATTERN_GORUP_INBOX_ALL:
			cursor = queryGroupInbox(uri, projection, selection, selectionArgs, sortOrder);
			break;

		// Item URIs for users, members, group members, messages, outbox and schedules pass
		// sortOrder on, while the board and enquete item helpers take only the projection.
		case URI_PATTERN_USERS_ITEM: 
			cursor = queryUser(uri, projection, sortOrder);
			break;
		case URI_PATTERN_MEMBERS_ALL:
			cursor = queryMemberAll(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case URI_PATTERN_MEMBERS_ITEM:
			cursor = queryMember(uri, projection, sortOrder);
			break;
		case URI_PATTERN_GROUP_MEMBERS_ALL:
			cursor = queryGroupMembersAll(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case URI_PATTERN_GROUP_MEMBERS_ITEM:
			cursor = queryGroupMembers(uri, projection, sortOrder);
			break;
		case URI_PATTERN_MESSAGES_ALL:
			cursor = queryMessageAll(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case URI_PATTERN_MESSAGES_ITEM:
			cursor = queryMessage(uri, projection, sortOrder);
			break;
		case URI_PATTERN_OUTBOX_MESSAGES_ALL:
			cursor = queryOutboxMessageAll(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case URI_PATTERN_OUTBOX_MESSAGES_ITEM:
			cursor = queryOutboxMessage(uri, projection, sortOrder);
			break;
		case URI_PATTERN_SCHEDULES_ALL:
			cursor = queryScheduleAll(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case URI_PATTERN_SCHEDULES_ITEM:
			cursor = querySchedule(uri, projection, sortOrder);
			break;
		case URI_PATTERN_BOARDS_ITEM:
			cursor = queryBoard(uri, projection);
			break;
		case URI_PATTERN_BOARDS_ALL:
			cursor = queryBoard(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case URI_PATTERN_ENQUETES_ITEM:
			cursor = queryEnquete(uri, projection);
			break;
		case URI_PATTERN_ENQUETES_ALL:
			cursor = queryEnquete(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case URI_PATTERN_ENQUETE_ANSWERER_ITEM:
			cursor = queryEnqueteAnswerer(uri, projection);
			break;
		case URI_PATTERN_ENQUETE_ANSWERER_ALL:
			cursor = queryEnqueteAnswerer(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case URI_PATTERN_ENQUETE_CHOICE_ITEM:
			cursor = queryEnqueteChoice(uri, projection);
			break;
		case URI_PATTERN_ENQUETE_CHOICE_ALL:
			cursor = queryEnqueteChoice(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case URI_PATTERN_ENQUETE_CHOICE_ANSWER_ITEM:
			cursor = queryEnqueteChoiceAnswer(uri, projection);
			break;
		case URI_PATTERN_ENQUETE_CHOICE_ANSWER_ALL:
			cursor = queryEnqueteChoiceAnswer(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case URI_PATTERN_ENQUETE_CHOICE_ANSWER_COUNT_ALL:
			// The argument comes from the URI path, so the caller's projection, selection,
			// arguments and order are not used.
			cursor = queryEnqueteChoiceAnswerCount(uri);
			break;
		case URI_PATTERN_ENQUETE_ANSWERER_BY_CHOICE_ALL:
			// Only selectionArgs reach the fixed join; projection, selection and sortOrder are not
			// used.
			cursor = queryEnqueteAnswererByChoice(uri, selectionArgs);
			break;
		case URI_PATTERN_ENQUETE_MY_ANSWERS:
			// The fixed SQL has two placeholders, so selectionArgs must hold the user id first and
			// then the enquete id.
			cursor = queryEnqueteMyAnswers(uri, selectionArgs, sortOrder);
			break;
		case URI_PATTERN_INFORMATIONS_ALL:
			cursor = queryInformations(uri, projection, selection, selectionArgs, sortOrder);
		default:
			break;
		}
		return cursor;
	}

	/**
	 * Lists the enquete_choice_id of each choice one user picked in one enquete, by joining
	 * enquete_answer to enquete_choice_answer on the answer id; the result has that single column.
	 * Binding follows placeholder order, so selectionArgs {"3", "7"} selects user 3's answers to
	 * enquete 7.
	 */
	private Cursor queryEnqueteMyAnswers(Uri uri_selected, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		String raw_sql = "SELECT "+EnqueteChoiceAnswer.FIELD_CHOICE_ID+" "+
				" FROM "+URI_PATH_ENQUETE_ANSWERER+", "+URI_PATH_ENQUETE_CHOICE_ANSWER+" "+
				"WHERE "+EnqueteChoiceAnswer.FIELD_ANSWER_ID+" = "+URI_PATH_ENQUETE_ANSWERER+".id "+
				"AND "+URI_PATH_ENQUETE_ANSWERER+"."+EnqueteAnswerer.FIELD_USER_ID+" = ? "+
				"AND "+URI_PATH_ENQUETE_ANSWERER+"."+EnqueteAnswerer.FIELD_ENQUETE_ID+" = ?";
		// sortOrder is appended verbatim after a space, with no ORDER BY added, so the caller must
		// pass the whole clause, for example ORDER BY enquete_choice_id.
		if(sortOrder!=null){
			raw_sql += " "+sortOrder;
		}
		if(db != null){
			cursor = db.rawQuery(raw_sql, selectionArgs);
		}
		// setNotificationUri skips a null cursor, so this call also runs when no database was
		// returned.
		setNotificationUri(cursor, uri_selected);
		return cursor;
	}

	/**
	 * Returns the answerers linked to one choice through QUERY_ANSWERER; the first selection
	 * argument is the choice id, and the columns are fixed by that SQL.
	 */
	private Cursor queryEnqueteAnswererByChoice(Uri uri_selected, String[] selectionArgs) {
		Cursor cursor = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		if(db != null){
			cursor = db.rawQuery(EnqueteAnswerer.QUERY_ANSWERER, selectionArgs);
		}
		setNotificationUri(cursor, uri_selected);
		return cursor;
	}

	/**
	 * Builds per-choice answer counts for the enquete whose id is path segment 1. For
	 * .../enquete_choice_answer/7/answer_count the segments are enquete_choice_answer, 7 and
	 * answer_count, so get(1) is "7"; the matched pattern guarantees three segments, so the index
	 * is in range.
	 */
	private Cursor queryEnqueteChoiceAnswerCount(Uri uri_selected) {
		Cursor cursor = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		List<String> segments = uri_selected.getPathSegments();
		// If StringUtil.isInteger rejects the segment, no query runs and null is returned without
		// a notification URI.
		if(StringUtil.isInteger(segments.get(1)) == true){
			String[] selectionArgs = {segments.get(1)};
			if(db != null){
				cursor = db.rawQuery(EnqueteChoice.QUERY_ANSWER_COUNT, selectionArgs);
			}
			setNotificationUri(cursor, uri_selected);
		}
		return cursor;
	}

	/**
	 * Plain read of enquete_answer with the caller's filter and order; a null selection returns
	 * all rows.
	 */
	private Cursor queryEnqueteAnswerer(Uri uri_selected, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(URI_PATH_ENQUETE_ANSWERER, projection, selection, selectionArgs, null, null, sortOrder);
		setNotificationUri(cursor, uri_selected);
		return cursor;
	}

	/**
	 * Reads enquete_answer rows by id; User.FIELD_ID is used only for its column name id. A
	 * segment rejected by StringUtil.isInteger yields null, with no query and no notification URI.
	 */
	private Cursor queryEnqueteAnswerer(Uri uri_selected,
			String[] projection) {
		Cursor cursor = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		String lastPath = uri_selected.getLastPathSegment();
		if(StringUtil.isInteger(lastPath)){
			cursor = db.query(URI_PATH_ENQUETE_ANSWERER, projection, User.FIELD_ID + "=?", new String[] { lastPath}, null, null, null);
			setNotificationUri(cursor, uri_selected);
		}
		return cursor;
	}

	/**
	 * Plain read of enquete_choice with the caller's filter and order.
	 */
	private Cursor queryEnqueteChoice(Uri uri_selected, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(URI_PATH_ENQUETE_CHOICE, projection, selection, selectionArgs, null, null, sortOrder);
		setNotificationUri(cursor, uri_selected);
		return cursor;
	}

	/**
	 * Same id lookup as the answerer item helper, applied to enquete_choice.
	 */
	private Cursor queryEnqueteChoice(Uri uri_selected, String[] projection) {
		Cursor cursor = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		String lastPath = uri_selected.getLastPathSegment();
		if(StringUtil.isInteger(lastPath)){
			cursor = db.query(URI_PATH_ENQUETE_CHOICE, projection, User.FIELD_ID + "=?", new String[] { lastPath}, null, null, null);
			setNotificationUri(cursor, uri_selected);
		}
		return cursor;
	}

	/**
	 * Plain read of the enquete_choice_answer link table with the caller's filter and order.
	 */
	private Cursor queryEnqueteChoiceAnswer(Uri uri_selected, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(URI_PATH_ENQUETE_CHOICE_ANSWER, projection, selection, selectionArgs, null, null, sortOrder);
		setNotificationUri(cursor, uri_selected);
		return cursor;
	}

	/**
	 * Filters on column id through Group.FIELD_ID, which holds the same string as the other
	 * FIELD_ID constants.
	 */
	private Cursor queryEnqueteChoiceAnswer(Uri uri_selected,
			String[] projection) {
		Cursor cursor = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		String lastPath = uri_selected.getLastPathSegment();
		if(StringUtil.isInteger(lastPath)){
			cursor = db.query(URI_PATH_ENQUETE_CHOICE_ANSWER, projection, Group.FIELD_ID + " = ?", new String[] { lastPath}, null, null, null);
			setNotificationUri(cursor, uri_selected);
		}
		return cursor;
	}

	/**
	 * Looks up an enquete by id and applies no sort; it returns null when the segment is not
	 * accepted as an integer.
	 */
	private Cursor queryEnquete(Uri uri_selected, String[] projection) {
		Cursor cursor = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		String lastPath = uri_selected.getLastPathSegment();
		if(StringUtil.isInteger(lastPath)){
			cursor = db.query(URI_PATH_ENQUETES, projection, Group.FIELD_ID + " = ?", new String[] { lastPath}, null, null, null);
			setNotificationUri(cursor, uri_selected);
		}
		return cursor;
	}

	/**
	 * Plain read of enquetes with the caller's filter and order.
	 */
	private Cursor queryEnquete(Uri uri_selected, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(URI_PATH_ENQUETES, projection, selection, selectionArgs, null, null, sortOrder);
		setNotificationUri(cursor, uri_selected);
		return cursor;
	}

	/**
	 * Board lookup by id, with the same null result for a rejected segment as the enquete item
	 * helper.
	 */
	private Cursor queryBoard(Uri uri_selected, String[] projection) {
		Cursor cursor = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		String lastPath = uri_selected.getLastPathSegment();
		if(StringUtil.isInteger(lastPath)){
			cursor = db.query(URI_PATH_BOARDS, projection, Group.FIELD_ID + " = ?", new String[] { lastPath}, null, null, null);
			setNotificationUri(cursor, uri_selected);
		}
		return cursor;
	}

	/**
	 * Plain read of boards with the caller's filter and order.
	 */
	private Cursor queryBoard(Uri uri_selected, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(URI_PATH_BOARDS, projection, selection, selectionArgs, null, null, sortOrder);
		setNotificationUri(cursor, uri_selected);
		return cursor;
	}

	/**
	 * Plain read of users with the caller's filter and order.
	 */
	private Cursor queryUser(Uri uri_selected, String[] projection, String selection, String[] selectionArgs
			, String sortOrder){
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(URI_PATH_USERS, projection, selection, selectionArgs, null, null, sortOrder);
		setNotificationUri(cursor, uri_selected);

		return cursor;
	}

	/**
	 * Unlike the enquete and board item helpers, a non-integer last segment falls back to the
	 * whole users table instead of null. The query only runs when the helper returned a database.
	 */
	private Cursor queryUser(Uri uri_selected, String[] projection, String sortOrder) {
		Cursor cursor = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		String lastPath = uri_selected.getLastPathSegment();
		if(db != null){
			if(StringUtil.isInteger(lastPath)){
				cursor = db.query(URI_PATH_USERS, projection, Group.FIELD_ID + " = ?", new String[] { lastPath}, null, null, sortOrder);
			}else{
				cursor = db.query(URI_PATH_USERS, projection, null, null, null, null, sortOrder);
			}
			setNotificationUri(cursor, uri_selected);
		}
		return cursor;
	}

	/**
	 * Plain read of schedules; nothing is queried or registered when no database is returned.
	 */
	private Cursor queryScheduleAll(Uri uri_selected, String[] projection, String selection, String[] selectionArgs
			, String sortOrder){
		Cursor cursor = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		if(db != null){
			cursor = db.query(URI_PATH_SCHEDULES, projection, selection, selectionArgs, null, null, sortOrder);
			setNotificationUri(cursor, uri_selected);
		}
		return cursor;
	}

	/**
	 * Schedule lookup by id, falling back to every schedule row when the segment is not accepted
	 * as an integer.
	 */
	private Cursor querySchedule(Uri uri_selected, String[] projection, String sortOrder) {
		Cursor cursor = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		String lastPath = uri_selected.getLastPathSegment();
		if(db != null){
			if(StringUtil.isInteger(lastPath)){
				cursor = db.query(URI_PATH_SCHEDULES, projection, Group.FIELD_ID + " = ?", new String[] { lastPath}, null, null, sortOrder);
			}else{
				cursor = db.query(URI_PATH_SCHEDULES, projection, null, null, null, null, sortOrder);
			}
			setNotificationUri(cursor, uri_selected);
		}
		return cursor;
	}

	/**
	 * Message lookup by id: messages/42 binds "42" to id = ?, and the else branch returns every
	 * message when the segment is rejected.
	 */
	private Cursor queryMessage(Uri uri_selected, String[] projection, String sortOrder) {
		Cursor cursor = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		String lastPath = uri_selected.getLastPathSegment();
		if(db != null){
			if(StringUtil.isInteger(lastPath)){
				cursor = db.query(URI_PATH_MESSAGES, projection, Message.FIELD_ID + " = ?", new String[] { lastPath}, null, null, sortOrder);
			}else{
				cursor = db.query(URI_PATH_MESSAGES, projection, null, null, null, null, sortOrder);
			}
			setNotificationUri(cursor, uri_selected);
		}
		return cursor;
	}

	/**
	 * Plain read of messages with the caller's filter and order.
	 */
	private Cursor queryMessageAll(Uri uri_selected, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor cursor = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		if(db != null){        
			cursor = db.query(URI_PATH_MESSAGES, projection, selection, selectionArgs, null, null, sortOrder);
			setNotificationUri(cursor, uri_selected);
		}
		return cursor;
	}

	/**
	 * Outbox counterpart of queryMessage, with the same whole-table fallback.
	 */
	private Cursor queryOutboxMessage(Uri uri_selected, String[] projection, String sortOrder) {
		Cursor cursor = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		String lastPath = uri_selected.getLastPathSegment();
		if(db != null){
			if(StringUtil.isInteger(lastPath)){
				cursor = db.query(URI_PATH_OUTBOX_MESSAGES, projection, OutboxMessage.FIELD_ID + " = ?", new String[] { lastPath}, null, null, sortOrder);
			}else{
				cursor = db.query(URI_PATH_OUTBOX_MESSAGES, projection, null, null, null, null, sortOrder);
			}
			setNotificationUri(cursor, uri_selected);
		}
		return cursor;
	}

	/**
	 * Plain read of outbox_messages with the caller's filter and order.
	 */
	private Cursor queryOutboxMessageAll(Uri uri_selected, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor cursor = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		if(db != null){        
			cursor = db.query(URI_PATH_OUTBOX_MESSAGES, projection, selection, selectionArgs, null, null, sortOrder);
			setNotificationUri(cursor, uri_selected);
		}
		return cursor;
	}

	/**
	 * Reads the members table alone, without the users join that the item helper uses.
	 */
	private Cursor queryMemberAll(Uri uri_selected, String[] projection, String selection, String[] selectionArgs
			, String sortOrder){
		Cursor cursor = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		if(db != null){        
			cursor = db.query(URI_PATH_MEMBERS, projection, selection, selectionArgs, null, null, sortOrder);
			setNotificationUri(cursor , uri_selected);
		}
		return cursor;
	}

	/**
	 * The number in members/# is a group id, not a member id: members/5 returns each members row
	 * with group_id 5, joined to its users row. Because the table argument is a join, a null
	 * projection returns the columns of both tables.
	 */
	private Cursor queryMember(Uri uri_selected, String[] projection, String sortOrder) {
		Cursor cursor = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		// Resolves to members JOIN users ON members.user_id = users.id and is passed as the table
		// argument, which SQLiteDatabase.query places after FROM.
		String table = String.format(
				"%s JOIN %s ON %s.user_id = %s.id", 
				URI_PATH_MEMBERS,
				URI_PATH_USERS,
				URI_PATH_MEMBERS,
				URI_PATH_USERS);
		String lastPath = uri_selected.getLastPathSegment();
		if(db != null){
			if(StringUtil.isInteger(lastPath)){
				cursor = db.query(table, projection, Member.FIELD_GROUP_ID + " = ?", new String[] { lastPath}, null, null, sortOrder);
			}else{
				cursor = db.query(table, projection, null, null, null, null, sortOrder);
			}
			setNotificationUri(cursor, uri_selected);
		}
		return cursor;
	}

	/**
	 * Plain read of group_members with the caller's filter and order, using a default projection
	 * when none is given.
	 */
	private Cursor queryGroupMembersAll(Uri uri_selected, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		if(db != null){    
			// With no projection it selects rowid aliased as _id plus user_id, group_id and name,
			// which gives cursor adapters the _id column they need.
			if(projection==null) projection = new String[]{"rowid _id", GroupMember.FIELD_USER_ID, GroupMember.FIELD_GROUP_ID, GroupMember.FIELD_NAME};
			cursor = db.query(URI_PATH_GROUP_MEMBERS, projection, selection, selectionArgs, null, null, sortOrder);
			setNotificationUri(cursor , uri_selected);
		}
		return cursor;
	}

	/**
	 * As with members/#, the number is a group id: group_members/5 returns all membership rows of
	 * group 5, with the same default projection as the list helper.
	 */
	private Cursor queryGroupMembers(Uri uri_selected, String[] projection, String sortOrder) {
		Cursor cursor = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		String lastPath = uri_selected.getLastPathSegment();
		if(db != null){
			if(projection==null) projection = new String[]{"rowid _id", GroupMember.FIELD_USER_ID, GroupMember.FIELD_GROUP_ID, GroupMember.FIELD_NAME};
			if(StringUtil.isInteger(lastPath)){
				cursor = db.query(URI_PATH_GROUP_MEMBERS, projection, GroupMember.FIELD_GROUP_ID + " = ?", new String[] { lastPath}, null, null, sortOrder);
			}else{
				cursor = db.query(URI_PATH_GROUP_MEMBERS, projection, null, null, null, null, sortOrder);
			}
			setNotificationUri(cursor, uri_selected);
		}
		return cursor;
	}

	/**
	 * Serves groups/#. The caller's selection and selectionArgs are not applied; only the resolved
	 * id is bound to id = ?.
	 */
	private Cursor queryGroup(Uri uri_selected, String[] projection, String selection, String[] selectionArgs
			, String sortOrder){
		Cursor cursor = null;
		// An id query parameter wins over the path, so groups/3?id=9 reads group 9.
		String group_id = uri_selected.getQueryParameter("id");
		if (group_id== null){
			group_id = uri_selected.getLastPathSegment();
			// A last segment that StringUtil.isInteger rejects is replaced by an empty string,
			// which is still bound and queried.
			if(StringUtil.isInteger(group_id) == false){
				group_id = "";
			}
		}
		SQLiteDatabase db = helper.getReadableDatabase();
		if(db != null){        
			cursor = db.query(URI_PATH_GROUPS, projection, Group.FIELD_ID + " = ? ", new String[] { group_id}, null, null, sortOrder);
		}
		setNotificationUri(cursor, uri_selected);
		return cursor;
	}

	/**
	 * Plain read of groups with the caller's filter and order.
	 */
	private Cursor queryGroupAll(Uri uri_selected, String[] projection, String selection, String[] selectionArgs
			, String sortOrder){
		Cursor cursor = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		if(db != null){        
			cursor = db.query(URI_PATH_GROUPS, projection, selection, selectionArgs, null, null, sortOrder);
		}
		setNotificationUri(cursor, uri_selected);
		return cursor;
	}

	/**
	 * Plain read of areas with the caller's filter and order.
	 */
	private Cursor queryArea(Uri uri_selected, String[] projection, String selection, String[] selectionArgs
			, String sortOrder){
		Cursor cursor = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		if(db != null){        
			cursor = db.query(URI_PATH_AREAS, projection, selection, selectionArgs, null, null, sortOrder);
		}
		setNotificationUri(cursor, uri_selected);
		return cursor;
	}

	/**
	 * Uses the literal table name group_inbox rather than a path constant.
	 */
	private Cursor queryGroupInbox(Uri uri_selected, String[] projection, String selection, String[] selectionArgs
			, String sortOrder){
		Cursor cursor = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		if(db != null){        
			cursor = db.query("group_inbox", projection, selection, selectionArgs, null, null, sortOrder);
		}
		setNotificationUri(cursor, uri_selected);
		return cursor;
	}

	/**
	 * Plain read of informations with the caller's filter and order.
	 */
	private Cursor queryInformations(Uri uri_selected, String[] projection, String selection, String[] selectionArgs
			, String sortOrder){
		Cursor cursor = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		if(db != null){        
			cursor = db.query(URI_PATH_INFORMATIONS, projection, selection, selectionArgs, null, null, sortOrder);
		}
		setNotificationUri(cursor, uri_selected);
		return cursor;
	}

	/**
	 * Inserts one row for a list pattern with CONFLICT_REPLACE, so a row that clashes on a unique
	 * or primary key replaces the existing one instead of failing. The returned URI appends the
	 * new row id, for example messages plus row 42 gives .../messages/42. It stays null for item
	 * or unknown URIs and whenever the id is not positive.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri uri_new = null;
		SQLiteDatabase db = helper.getWritableDatabase();
		long id = 0;
		Utility.getCurrentTime();
		switch (uriMatcher.match(uri)) {
		case URI_PATTERN_GROUPS_ALL:
			// Only the groups insert is wrapped: a SQLiteException there is logged and leaves
			// uri_new null, whereas in the other cases it propagates to the caller.
			try {
				id = 0;
				if(db != null){        
					id=db.insertWithOnConflict(URI_PATH_GROUPS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
				}
				// A positive row id is required before the result URI is built.
				if (id > 0) {
					uri_new = ContentUris.withAppendedId(uri, id);
				}
			}catch (SQLiteException e) {
				Log.d(TAG, "SQLiteException = " + e);
			}
			break;
		case URI_PATTERN_USERS_ALL:
			id = 0;
			if(db != null){        
				id=db.insertWithOnConflict(URI_PATH_USERS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			if (id > 0) {
				uri_new = ContentUris.withAppendedId(uri, id);
			}
			break;
		case URI_PATTERN_AREAS_ALL:
			id = 0;
			if(db != null){        
				id=db.insertWithOnConflict(URI_PATH_AREAS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			if (id > 0) {
				uri_new = ContentUris.withAppendedId(uri, id);
			}
			break;
		// Inbox inserts target the literal group_inbox table.
		case URI_PATTERN_GORUP_INBOX_ALL:
			id = 0;
			if(db != null){        
				id=db.insertWithOnConflict("group_inbox", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			if (id > 0) {
				uri_new = ContentUris.withAppendedId(uri, id);
			}
			break;
		case URI_PATTERN_GROUP_MEMBERS_ALL:
			id = 0;
			if(db != null){        
				id=db.insertWithOnConflict(URI_PATH_GROUP_MEMBERS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			if (id > 0) {
				uri_new = ContentUris.withAppendedId(uri, id);
			}
			break;
		case URI_PATTERN_INFORMATIONS_ALL:
			id = 0;
			if(db != null){        
				id=db.insertWithOnConflict(URI_PATH_INFORMATIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			if (id > 0) {
				uri_new = ContentUris.withAppendedId(uri, id);
			}
			break;

		case URI_PATTERN_MEMBERS_ALL:
			id = 0;
			if(db != null){        
				id=db.insertWithOnConflict(URI_PATH_MEMBERS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			if (id > 0) {
				uri_new = ContentUris.withAppendedId(uri, id);
			}
			break;
		case URI_PATTERN_MESSAGES_ALL:
			id = 0;
			if(db != null){       
				id=db.insertWithOnConflict(URI_PATH_MESSAGES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			if (id > 0) {
				uri_new = ContentUris.withAppendedId(uri, id);
			}
			break;
		case URI_PATTERN_OUTBOX_MESSAGES_ALL:
			id = 0;
			if(db != null){        
				id=db.insertWithOnConflict(URI_PATH_OUTBOX_MESSAGES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			if (id > 0) {
				uri_new = ContentUris.withAppendedId(uri, id);
			}
			break;
		case URI_PATTERN_SCHEDULES_ALL:
			id = 0;
			if(db != null){       
				id=db.insertWithOnConflict(URI_PATH_SCHEDULES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			if (id > 0) {
				uri_new = ContentUris.withAppendedId(uri, id);
			}
			break;
		case URI_PATTERN_BOARDS_ALL:
			id = 0;
			if(db != null){    
				id=db.insertWithOnConflict(URI_PATH_BOARDS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			if (id > 0) {
				uri_new = ContentUris.withAppendedId(uri, id);
			}
			break;
		case URI_PATTERN_ENQUETES_ALL:
			id = 0;
			if(db != null){    
				id=db.insertWithOnConflict(URI_PATH_ENQUETES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			if (id > 0) {
				uri_new = ContentUris.withAppendedId(uri, id);
			}
			break;
		case URI_PATTERN_ENQUETE_ANSWERER_ALL:
			id = 0;
			if(db != null){    
				id=db.insertWithOnConflict(URI_PATH_ENQUETE_ANSWERER, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			if (id > 0) {
				uri_new = ContentUris.withAppendedId(uri, id);
			}
			break;
		case URI_PATTERN_ENQUETE_CHOICE_ALL:
			id = 0;
			if(db != null){    
				id=db.insertWithOnConflict(URI_PATH_ENQUETE_CHOICE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			if (id > 0) {
				uri_new = ContentUris.withAppendedId(uri, id);
			}
			break;
		case URI_PATTERN_ENQUETE_CHOICE_ANSWER_ALL:
			id = 0;
			if(db != null){    
				id=db.insertWithOnConflict(URI_PATH_ENQUETE_CHOICE_ANSWER, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			if (id > 0) {
				uri_new = ContentUris.withAppendedId(uri, id);
			}
			break;
		// Item patterns and unknown URIs insert nothing and return null.
		default:
			break;
		}
		return uri_new;
	}

	/**
	 * Deletes from the table of a list pattern using the caller's selection and returns the
	 * affected row count. A null selection removes every row of that table. Item patterns and
	 * unknown URIs fall to default and return 0 without touching the database.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		SQLiteDatabase db = helper.getReadableDatabase();
		switch (uriMatcher.match(uri)) {
		case URI_PATTERN_GROUPS_ALL:
			if(db != null){
				count= db.delete(URI_PATH_GROUPS, selection, selectionArgs);
			}
			break;
		case URI_PATTERN_USERS_ALL:
			if(db != null){
				count= db.delete(URI_PATH_USERS, selection, selectionArgs);
			}
			break;
		case URI_PATTERN_AREAS_ALL:
			if(db != null){
				count= db.delete(URI_PATH_AREAS, selection, selectionArgs);
			}
			break;
		case URI_PATTERN_GORUP_INBOX_ALL:
			if(db != null){
				count= db.delete("group_inbox", selection, selectionArgs);
			}
			break;
		case URI_PATTERN_INFORMATIONS_ALL:
			if(db != null){
				count= db.delete(URI_PATH_INFORMATIONS, selection, selectionArgs);
			}
			break;
		case URI_PATTERN_GROUP_MEMBERS_ALL:
			if(db != null){
				count= db.delete(URI_PATH_GROUP_MEMBERS, selection, selectionArgs);
			}
			break;
		case URI_PATTERN_MEMBERS_ALL:
			if(db != null){
				count= db.delete(URI_PATH_MEMBERS, selection, selectionArgs);
			}
			break;
		case URI_PATTERN_MESSAGES_ALL:
			if(db != null){
				count= db.delete(URI_PATH_MESSAGES, selection, selectionArgs);
			}
			break;
		case URI_PATTERN_OUTBOX_MESSAGES_ALL:
			if(db != null){
				count= db.delete(URI_PATH_OUTBOX_MESSAGES, selection, selectionArgs);
			}
			break;
		case URI_PATTERN_SCHEDULES_ALL:
			if(db != null){
				count= db.delete(URI_PATH_SCHEDULES, selection, selectionArgs);
			}
			break;
		case URI_PATTERN_BOARDS_ALL:
			if(db != null){
				count= db.delete(URI_PATH_BOARDS, selection, selectionArgs);
			}
			break;
		case URI_PATTERN_ENQUETES_ALL:
			if(db != null){
				count= db.delete(URI_PATH_ENQUETES, selection, selectionArgs);
			}
			break;
		case URI_PATTERN_ENQUETE_ANSWERER_ALL:
			if(db != null){
				count= db.delete(URI_PATH_ENQUETE_ANSWERER, selection, selectionArgs);
			}
			break;
		case URI_PATTERN_ENQUETE_CHOICE_ALL:
			if(db != null){
				count= db.delete(URI_PATH_ENQUETE_CHOICE, selection, selectionArgs);
			}
			break;
		case URI_PATTERN_ENQUETE_CHOICE_ANSWER_ALL:
			if(db != null){
				count= db.delete(URI_PATH_ENQUETE_CHOICE_ANSWER, selection, selectionArgs);
			}
			break;
		default:
			break;
		}
		return count;
	}

	/**
	 * Updates rows of the matched table and returns how many changed. List patterns pass the
	 * caller's selection through, so a null selection updates every row. Item patterns are handled
	 * only for messages, outbox messages, schedules and boards; other item URIs and unknown URIs
	 * return 0.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		int count = 0;
		SQLiteDatabase db = helper.getReadableDatabase();
		switch (uriMatcher.match(uri)) {
		case URI_PATTERN_GROUPS_ALL:
			if(db != null){
				count= db.update(URI_PATH_GROUPS, values, selection, selectionArgs);
			}
			break;
		case URI_PATTERN_GORUP_INBOX_ALL:
			if(db != null){
				count= db.update("group_inbox", values, selection, selectionArgs);
			}
			break;
		case URI_PATTERN_INFORMATIONS_ALL:
			if(db != null){
				count= db.update(URI_PATH_INFORMATIONS, values, selection, selectionArgs);
			}
			break;
		case URI_PATTERN_GROUP_MEMBERS_ALL:
			if(db != null){
				count= db.update(URI_PATH_GROUP_MEMBERS, values, selection, selectionArgs);
			}
			break;
		case URI_PATTERN_USERS_ALL:
			if(db != null){
				count= db.update(URI_PATH_USERS, values, selection, selectionArgs);
			}
			break;
		case URI_PATTERN_AREAS_ALL:
			if(db != null){
				count= db.update(URI_PATH_AREAS, values, selection, selectionArgs);
			}
			break;
		case URI_PATTERN_MEMBERS_ALL:
			if(db != null){
				count= db.update(URI_PATH_MEMBERS, values, selection, selectionArgs);
			}
			break;
		// For messages/#, a numeric segment replaces the caller's selection and arguments with
		// id=? and that segment. For example, messages/42 with selection read=0 updates row 42
		// whatever its read value. A segment StringUtil.isInteger rejects leaves the caller's
		// selection in force.
		case URI_PATTERN_MESSAGES_ITEM:
			if(db != null){
				String item_num = uri.getLastPathSegment();
				if(StringUtil.isInteger(item_num)){
					selectionArgs = new String[] { item_num};
					selection = "id=?";
				}              
				count= db.update(URI_PATH_MESSAGES, values, selection, selectionArgs);
			}
			break;
		case URI_PATTERN_MESSAGES_ALL:
			if(db != null){
				count= db.update(URI_PATH_MESSAGES, values, selection, selectionArgs);
			}
			break;
		case URI_PATTERN_OUTBOX_MESSAGES_ALL:
			if(db != null){
				count= db.update(URI_PATH_OUTBOX_MESSAGES, values, selection, selectionArgs);
			}
			break;
		// Same override of selection as the messages item case, applied to outbox_messages.
		case URI_PATTERN_OUTBOX_MESSAGES_ITEM:
			if(db != null){
				String item_num = uri.getLastPathSegment();
				if(StringUtil.isInteger(item_num)){
					selectionArgs = new String[] { item_num};
					selection = "id=?";
				}              
				count= db.update(URI_PATH_OUTBOX_MESSAGES, values, selection, selectionArgs);
			}
			break;
		case URI_PATTERN_SCHEDULES_ALL:
			if(db != null){
				count= db.update(URI_PATH_SCHEDULES, values, selection, selectionArgs);
			}
			break;
		// Same override of selection as the messages item case, applied to schedules.
		case URI_PATTERN_SCHEDULES_ITEM:
			if(db != null){
				String item_num = uri.getLastPathSegment();
				if(StringUtil.isInteger(item_num)){
					selectionArgs = new String[] { item_num};
					selection = "id=?";
				}              
				count= db.update(URI_PATH_SCHEDULES, values, selection, selectionArgs);
			}
			break;
		// Same override of selection as the messages item case, applied to boards.
		case URI_PATTERN_BOARDS_ITEM:
			if(db != null){
				String item_num = uri.getLastPathSegment();
				if(StringUtil.isInteger(item_num)){
					selectionArgs = new String[] { item_num};
					selection = "id=?";
				}              
				count= db.update(URI_PATH_BOARDS, values, selection, selectionArgs);
			}
			break;
		case URI_PATTERN_BOARDS_ALL:
			if(db != null){
				count= db.update(URI_PATH_BOARDS, values, selection, selectionArgs);
			}
			break;
		case URI_PATTERN_ENQUETES_ALL:
			if(db != null){
				count= db.update(URI_PATH_ENQUETES, values, selection, selectionArgs);
			}
			break;
		case URI_PATTERN_ENQUETE_ANSWERER_ALL:
			if(db != null){
				count= db.update(URI_PATH_ENQUETE_ANSWERER, values, selection, selectionArgs);
			}
			break;
		case URI_PATTERN_ENQUETE_CHOICE_ALL:
			if(db != null){
				count= db.update(URI_PATH_ENQUETE_CHOICE, values, selection, selectionArgs);
			}
			break;
		case URI_PATTERN_ENQUETE_CHOICE_ANSWER_ALL:
			if(db != null){
				count= db.update(URI_PATH_ENQUETE_CHOICE_ANSWER, values, selection, selectionArgs);
			}
			break;
		default:
			break;
		}
		return count;
	}

	/**
	 * Registers the cursor for change notifications on the exact request URI through the
	 * provider's ContentResolver, so observers such as loaders can re-query. A null cursor or a
	 * null context is skipped; a null cursor comes from an unavailable database or a rejected id.
	 */
	private void setNotificationUri(Cursor cursor, Uri uri) {
		// ContentProvider のコンテキストを取得
		Context context = getContext();
		if (cursor!=null && context != null) {
			cursor.setNotificationUri(context.getContentResolver(), uri);
		}
	}
}
