/*
 * Holds the app's shared constants: numeric IDs and codes plus string keys, with nested classes
 * gathering related groups and the rest at top level. Nothing here has behaviour or state. Every
 * field is public static final, and all but NOTIFICATION_ID_OFFSET_MSG are compile-time constants,
 * which Java copies into each class that reads them, so a changed value reaches a caller only when
 * that caller is recompiled as well. Several constant names recur in different scopes with
 * different strings, so callers must pick the scope whose string matches the data they read or
 * write.
 */
package jp.belmelia.android.katsuuramate.constant;

public class GroupairConstant {
    /**
     * Ascending thresholds 10, 100 and 1000. Group reuses them for AREA, SCHOOL and WARD, so
     * changing one here also moves the matching Group value, and RECOGNISED and USER, which are
     * built from WARD_AREA_ID_MIN.
     */
    public static final int AREA_ID_MIN         = 10;
    public static final int SCHOOL_AREA_ID_MIN  = 100;
    public static final int WARD_AREA_ID_MIN    = 1000;
    /**
     * Has the same value, 1, as Group.CITY but is a separate constant; nothing links the two, so
     * editing one leaves the other unchanged.
     */
    public static final int CITY_GROUP_ID       = 1;

    /**
     * Group values rise strictly: 1, 2, 10, 100, 1000, 2000 and 50000. Those from AREA upward are
     * derived from the outer *_MIN fields rather than written out.
     */
    public class Group {
        public static final int CITY            = 1;
        public static final int OUTSIDE         = 2;
        public static final int AREA            = AREA_ID_MIN;
        public static final int SCHOOL          = SCHOOL_AREA_ID_MIN;
        public static final int WARD            = WARD_AREA_ID_MIN;
        /**
         * Twice WARD_AREA_ID_MIN: 1000 * 2 = 2000.
         */
        public static final int RECOGNISED      = WARD_AREA_ID_MIN * 2;
        /**
         * Fifty times WARD_AREA_ID_MIN: 1000 * 50 = 50000, the largest value in Group; scaling
         * WARD_AREA_ID_MIN scales this and RECOGNISED with it.
         */
        public static final int USER            = WARD_AREA_ID_MIN * 50;
    }

    /**
     * The lowercase snake_case keys here differ from the uppercase KEY_MESSAGE_* keys of the outer
     * class, e.g. KEY_MESSAGE_ID is "message_id" here but "MESSAGE_ID" there, so the two are not
     * interchangeable in a case-sensitive lookup.
     */
    public class Message {
        /**
         * Each kind has an int and a String form with the same number, voice 1 and text 2; nothing
         * ties the pairs together, so both must be changed together.
         */
        public static final int VALUE_MESSAGE_VOICE_INT     = 1;
        public static final int VALUE_MESSAGE_TEXT_INT      = 2;

        public static final String VALUE_MESSAGE_VOICE      = "1";
        public static final String VALUE_MESSAGE_TEXT       = "2";

        public static final String KEY_TITLE                = "title";
        public static final String KEY_BODY                 = "body";
        public static final String KEY_ATTACHMENT           = "attachment";

        public static final String KEY_REQUIRE_READ         = "require_read";
        public static final String KEY_ALLOW_REPLY          = "allow_reply";
        public static final String KEY_REPLY_TO_ADMIN       = "reply_to_admin";
        public static final String KEY_SEND_ALL_MEMBERS     = "send_all_members";

        public static final String KEY_FROM_USER_NAME       = "from_user_name";

        public static final String KEY_REPLY_ID             = "reply_id";
        public static final String KEY_REPLY_UUID           = "reply_uuid";

        public static final String KEY_GROUP_ID             = "group_id";
        public static final String KEY_GROUP_UUID           = "group_uuid";

        public static final String KEY_MESSAGE_ID           = "message_id";
        /**
         * Plural keys sit beside singular ones (message_ids, user_ids, delivery_datetimes); they
         * are distinct strings, so a lookup under the singular key will not see a value stored
         * under the plural.
         */
        public static final String KEY_MESSAGE_IDS          = "message_ids";
        public static final String KEY_MESSAGE_UUID         = "message_uuid";
        public static final String KEY_MESSAGE_TYPE_ID      = "message_type_id";
        public static final String KEY_MESSAGE_CATEGORY_ID  = "message_category_id";
        /**
         * Holds the same string, "1", as VALUE_MESSAGE_VOICE; comparing the strings cannot tell
         * the two apart, so which meaning applies depends on the key the value was read under.
         */
        public static final String VALUE_MESSAGE_TYPE_GROUP = "1";
        public static final String KEY_USER_IDS             = "user_ids";
        public static final String KEY_DELIVERY_DATETIME    = "delivery_datetime";
        public static final String KEY_DELIVERY_DATETIMES   = "delivery_datetimes";
        public static final String KEY_RESERVED             = "reserved";
        public static final String KEY_MULTI                = "multi";
    }

    /**
     * KEY_ALLOW_MULTIPLE maps to "answer_multiple", so the stored string does not follow the
     * constant name; title, body and group_id carry the same strings as in Message and Board.
     */
    public class Enquete {
        public static final String KEY_TITLE                = "title";
        public static final String KEY_BODY                 = "body";
        public static final String KEY_DEADLINE             = "deadline";
        public static final String KEY_ALLOW_MULTIPLE       = "answer_multiple";
        public static final String KEY_GROUP_ID             = "group_id";
        public static final String KEY_USER_NAME            = "user_name";
        public static final String KEY_CHOICES              = "choices";
    }

    /**
     * title, body, group_id, reply_id and attachment carry the same strings as in Message, so for
     * those five keys a map filled with one class's constants is readable with the other's.
     */
    public class Board {
        public static final String KEY_TITLE                = "title";
        public static final String KEY_BODY                 = "body";
        public static final String KEY_GROUP_ID             = "group_id";
        public static final String KEY_REPLY_ID             = "reply_id";
        public static final String KEY_ATTACHMENT           = "attachment";
        public static final String KEY_USER_NAME            = "user_name";
        public static final String KEY_USER_ID              = "user_id";
    }

    /**
     * Each nested class holds an hour and minute pair: Morning 8:30, Noon 10:00, Night 15:00. HOUR
     * and MINUTE must come from the same class, since mixing Morning.HOUR with Noon.MINUTE gives
     * 8:00.
     */
    public class ReservationDeliveryTime {
        public class Night {
            public static final int HOUR                = 15;
            public static final int MINUTE              = 0;
        }
        public class Morning {
            public static final int HOUR                = 8;
            public static final int MINUTE              = 30;
        }
        public class Noon {
            public static final int HOUR                = 10;
            public static final int MINUTE              = 0;
        }
    }

    /**
     * These keys are lowercase and so differ from top-level constants of the same name, such as
     * KEY_GROUP_ID ("group_id" here, "GROUP_ID" there), while KEY_AUTO_PLAY holds "auto_play" in
     * both scopes.
     */
    public class GCM {
        public static final String KEY_BODY                         = "body";
        public static final String KEY_SUBJECT                      = "subject";
        public static final String KEY_USER_ID                      = "user_id";
        public static final String KEY_USER_UUID                    = "user_uuid";
        public static final String KEY_FROM_USER_NAME               = "from_user_name";
        public static final String KEY_TO_GROUP_ID                  = "to_group_id";
        public static final String KEY_MESSAGE_ID                   = "message_id";
        public static final String KEY_MESSAGE_UUID                 = "message_uuid";
        public static final String KEY_MESSAGE_CATEGORY_ID          = "message_category_id";
        public static final String KEY_MESSAGE_GROUP_ID             = "message_group_id";
        public static final String KEY_AUTO_PLAY                    = "auto_play";
        public static final String KEY_GROUP_NAME                   = "group_name";
        public static final String KEY_GROUP_ID                     = "group_id";
        public static final String KEY_GROUP_UUID                   = "group_uuid";
        public static final String KEY_NOTIFICATION_TYPE            = "notification_type";
        public static final String KEY_UPDATE_TYPE                  = "update_type";
        /**
         * The three update-type values are the strings "add", "delete" and "update", compared by
         * exact, case-sensitive text.
         */
        public static final String VALUE_UPDATE_TYPE_ADD            = "add";
        public static final String VALUE_UPDATE_TYPE_DELETE         = "delete";
        public static final String VALUE_UPDATE_TYPE_UPDATE         = "update";
    }

	/**
	 * Notification type codes are split across the file: 10 here, and 1 and 2 further down in
	 * NOTIFICATION_TYPE_MESSAGE and NOTIFICATION_TYPE_UPDATE_MEMBER; a new type must avoid all
	 * three values.
	 */
	public static final int NOTIFICATION_TYPE_NOTIFY        = 10;

	/**
	 * Values 1 and 99 leave a gap, so a new method can take a value between them without clashing.
	 */
	public class LoginMethod {
		public static final int MAIL_ADDRESS 	= 1;
		public static final int REGISTERED		= 99;
	}

    /**
     * Each action string equals its own constant name, which keeps the six unique; a new action
     * following the same pattern cannot collide with them.
     */
    public static final String ACTION_GROUP_LIST_NEED_UPDATE  = "ACTION_GROUP_LIST_NEED_UPDATE";
    public static final String ACTION_MESSAGE_RECEIVED        = "ACTION_MESSAGE_RECEIVED";
    public static final String ACTION_MESSAGE_SENT            = "ACTION_MESSAGE_SENT";
    public static final String ACTION_AUTHENTICATE            = "ACTION_AUTHENTICATE";
    public static final String ACTION_START_LOADING           = "ACTION_START_LOADING";
    public static final String ACTION_STOP_LOADING            = "ACTION_STOP_LOADING";
    public static final int NOTIFICATION_TYPE_MESSAGE       = 1;
    public static final int NOTIFICATION_TYPE_UPDATE_MEMBER = 2;

    /**
     * The string stored is the value, not the constant name, as KEY_GENDER shows by mapping to
     * "sex".
     */
    public static final String KEY_NAME                             = "name";
    public static final String KEY_USERNAME                         = "username";
    public static final String KEY_PASSWORD                         = "password";
    public static final String KEY_PROFILE                          = "profile";
    public static final String KEY_GENDER                           = "sex";
    public static final String KEY_BIRTH_YEAR                       = "birth_year";
    public static final String KEY_MAIL                             = "mail";

    /**
     * The value is exactly "recieve_mail", which differs from the "receive" in
     * KEY_RECEIVE_SCHEDULE_MAIL. Changing either string changes the key itself, so data already
     * stored or sent under the old string would no longer match.
     */
    public static final String KEY_RECEIVE_MAIL                     = "recieve_mail";
    public static final String KEY_MAIL_NOTIFY_IMMEDIATELY          = "mail_notify_immediately";
    public static final String KEY_IS_VISIBLE                       = "visible";
    public static final String KEY_RECEIVE_SCHEDULE_MAIL            = "receive_schedule_mail";
    public static final String KEY_HOME_GROUP_ID                    = "home_group_id";

    public static final String KEY_BANNER_URL                       = "banner_url";
    public static final String KEY_CREATED                          = "created";
    public static final String KEY_AREA_ID                          = "area_id";
    public static final String KEY_SCHOOL_AREA_ID                   = "school_area_id";
    public static final String KEY_WARD_AREA_ID                     = "ward_area_id";
    public static final String KEY_DESCRIPTION                      = "description";
    public static final String KEY_IMAGE_URL                        = "image_url";
    public static final String KEY_ICON_URL                         = "icon_url";
    public static final String KEY_IS_ADMIN                         = "is_admin";
    public static final String KEY_IS_OFFICIAL                      = "is_official";
    public static final String KEY_DISABLE_CITY_NOTIFICATION        = "disable_city_notification";
    public static final String KEY_DISABLE_WARD_NOTIFICATION        = "disable_ward_notification";
    public static final String KEY_ENABLE_PUSH_NOTIFICATION         = "enable_push_notification";
    public static final String KEY_FOLLOW_MEDIA_VOLUME              = "follow_media_volume";
    public static final String KEY_AUTO_PLAY                        = "auto_play";
    public static final String KEY_HEART_BEAT                       = "heart_beat";
    public static final String KEY_ADMIN_GROUP_IDS                  = "admin_group_ids";
    /**
     * KEY_MESSAGE and the keys just below use uppercase strings among lowercase neighbours;
     * matching is by exact string, so the case must be kept.
     */
    public static final String KEY_MESSAGE                          = "MESSAGE";
    public static final String KEY_IS_RECOGNISED                    = "is_recognised";
    public static final String KEY_GARBAGE_GROUP_TYPE               = "GARBAGE_GROUP_TYPE";
    public static final String KEY_RESERVATIONS                     = "RESERVATIONS";
    /**
     * The value repeats the constant name exactly, including its spelling; a lookup using any
     * other spelling will miss it.
     */
    public static final String KEY_RESERVIATION_SELECTED_INDEX      = "RESERVIATION_SELECTED_INDEX";
    public static final String KEY_GARBAGE_GROUPS                   = "GARBAGE_GROUPS";
    public static final String KEY_HAS_BANNER_IMAGE                 = "HAS_BANNER_IMAGE";

    /**
     * The three request codes are distinct (201, 200, 100), so a handler switching on the code can
     * tell them apart; a new code should not reuse any of them.
     */
    public static final int FILE_CHOOSER_REQUEST_CODE           = 201;
    public static final int SOUND_FORM_REQUEST_CODE             = 200;
    public static final int REQ_CODE_PICK_PHOTO                 = 100;

    public static final String TAG_WEBSCREEN                    = "TAG_WEBSCREEN";

    /**
     * Several keys from here on reuse names found in the nested classes but hold different
     * strings, e.g. KEY_GROUP_ID is "GROUP_ID" here against "group_id" in Message, Enquete, Board
     * and GCM.
     */
    public static final String KEY_GROUP                        = "GROUP";
    public static final String KEY_GROUP_UUID                   = "GROUP_UUID";
    public static final String KEY_GROUP_ID                     = "GROUP_ID";
    public static final String KEY_USER                         = "USER";
    /**
     * The voice_message keys are lowercase except the two FROM_*_NAME keys, whose values are
     * uppercase; case-sensitive lookups must use each value exactly as written.
     */
    public static final String KEY_VOICE_MESSAGE_REQUIRE_READ   = "voice_message_require_read";
    public static final String KEY_VOICE_MESSAGE_AUTO_PLAY      = "voice_message_auto_play";
    public static final String KEY_VOICE_MESSAGE_RESERVED       = "voice_message_reserved";
    public static final String KEY_VOICE_MESSAGE_EMERGENCY      = "voice_message_emergencty";
    public static final String KEY_VOICE_MESSAGE_IS_ADMIN       = "voice_message_is_admin";
    public static final String KEY_VOICE_MESSAGE_DELIVERY_DATETIME = "voice_message_delivery_datetime";
    public static final String KEY_VOICE_MESSAGE_GROUP_NAME     = "voice_message_to_group_name";
    public static final String KEY_VOICE_MESSAGE_GROUP_ID       = "voice_message_to_group_id";
    public static final String KEY_VOICE_MESSAGE_GROUP_UUID     = "voice_message_to_group_uuid";
    public static final String KEY_VOICE_MESSAGE_USER_NAMES     = "voice_message_to_user_names";
    public static final String KEY_VOICE_MESSAGE_USER_IDS       = "voice_message_to_user_ids";
    public static final String KEY_VOICE_MESSAGE_USER_UUIDS     = "voice_message_to_user_uuids";
    public static final String KEY_VOICE_MESSAGE_REPLY_UUID     = "voice_message_reply_uuid";
    public static final String KEY_VOICE_MESSAGE_REPLY_ID       = "voice_message_reply_id";
    public static final String KEY_VOICE_MESSAGE_FROM_USER_NAME = "VOICE_MESSAGE_FROM_USER_NAME";
    public static final String KEY_VOICE_MESSAGE_FROM_GROUP_NAME= "VOICE_MESSAGE_FROM_GROUP_NAME";
    public static final String KEY_VOICE_MESSAGE_GROUP_IS_PROMOTION     = "voice_message_to_promotion";

    public static final String KEY_URL                          = "URL";
    public static final String KEY_TITLE                        = "TITLE";
    public static final String KEY_BACK                         = "BACK";
    public static final String KEY_TAG                          = "TAG";
    public static final String KEY_SHOW_LOADING                 = "SHOW_LOADING";
    public static final String KEY_MESSAGE_UUID                 = "MESSAGE_UUID";
    public static final String KEY_MESSAGE_ID                   = "MESSAGE_ID";
    public static final String KEY_ENQUETE_UUID                 = "ENQUETE_UUID";
    public static final String KEY_ENQUETE_ID                   = "ENQUETE_ID";
    public static final String KEY_REPLY_ID                     = "REPLY_ID";
    public static final String KEY_REPLY_UUID                   = "REPLY_UUID";
    /**
     * These values through KEY_DATE_TIME keep the KEY_ prefix inside the string, unlike neighbours
     * such as "REPLY_ID"; a lookup for "USER_ID" would not find a value stored under
     * "KEY_USER_ID".
     */
    public static final String KEY_USER_ID                      = "KEY_USER_ID";
    public static final String KEY_USER_UUID                    = "KEY_USER_UUID";
    public static final String KEY_SCHEDULE_ID                  = "KEY_SCHEDULE_ID";
    public static final String KEY_SCHEDULE_UUID                = "KEY_SCHEDULE_UUID";
    public static final String KEY_DATE_TIME                    = "KEY_DATE_TIME";
    public static final String KEY_BOARD                        = "BOARD";
    public static final String KEY_BOARD_UUID                   = "BOARD_UUID";
    public static final String KEY_BOARD_ID                     = "BOARD_ID";
    public static final String KEY_POSITION                     = "POSITION";
    public static final String KEY_ENQUETE_CHOICE_ID            = "ENQUETE_CHOICE_ID";
    /**
     * The string values drop the _TITLE suffix of the constant names: "POSITIVE_BUTTON" and
     * "NEGATIVE_BUTTON".
     */
    public static final String KEY_POSITIVE_BUTTON_TITLE        = "POSITIVE_BUTTON";
    public static final String KEY_NEGATIVE_BUTTON_TITLE        = "NEGATIVE_BUTTON";
    /**
     * Holds "MESSAGE_BOX_MODE", a separate key from KEY_BOX_MODE ("BOX_MODE") below; the two do
     * not alias each other.
     */
    public static final String KEY_MESSAGE_BOX_MODE             = "MESSAGE_BOX_MODE";

    /**
     * None of these uppercase strings equals its lowercase counterpart in Message, e.g.
     * KEY_MESSAGE_REQUIRE_READ is "MESSAGE_REQUIRE_READ" while Message.KEY_REQUIRE_READ is
     * "require_read".
     */
    public static final String KEY_MESSAGE_SUBJECT              = "MESSAGE_SUBJECT";
    public static final String KEY_MESSAGE_BODY                 = "MESSAGE_BODY";
    public static final String KEY_MESSAGE_REQUIRE_READ         = "MESSAGE_REQUIRE_READ";
    public static final String KEY_MESSAGE_ALLOW_REPLY          = "MESSAGE_ALLOW_REPLY";
    public static final String KEY_MESSAGE_REPLY_TO_ADMIN       = "MESSAGE_REPLY_TO_ADMIN";
    public static final String KEY_MESSAGE_FROM_USER_NAME       = "MESSAGE_FROM_USER_NAME";
    public static final String KEY_MESSAGE_TO_GROUP_ID          = "MESSAGE_TO_GROUP_ID";
    public static final String KEY_MESSAGE_RECIPIENT_NAME       = "MESSAGE_RECIPIENT_NAME";
    public static final String KEY_MESSAGE_RECIPIENT            = "MESSAGE_RECIPIENT";
    public static final String KEY_MESSAGE_RECIPIENT_ALL        = "MESSAGE_RECIPIENT_ALL";
    public static final String KEY_MESSAGE_GROUP_ID             = "MESSAGE_GROUP_ID";
    public static final String KEY_MESSAGE_SKIP_RECIPIENTS      = "MESSAGE_SKIP_RECIPIENTS";
    public static final String KEY_MESSAGE_TYPE                 = "MESSAGE_TYPE";
    public static final String KEY_MESSAGE_DELIVERY_DATETIME    = "MESSAGE_DELIVERY_DATETIME";
    public static final String KEY_MESSAGE_RESERVED             = "MESSAGE_RESERVED";

    public static final String KEY_FROM_GROUP_NAME              = "from_group_name";
    /**
     * Same string as Message.KEY_FROM_USER_NAME and GCM.KEY_FROM_USER_NAME, so those three are
     * interchangeable, while KEY_VOICE_MESSAGE_FROM_USER_NAME ("VOICE_MESSAGE_FROM_USER_NAME") is
     * not.
     */
    public static final String KEY_FROM_USER_NAME               = "from_user_name";

    public static final String KEY_EVACUATION                   = "EVACUATION";
    public static final String KEY_EVACUATION_LAT               = "EVACUATION_LAT";
    public static final String KEY_EVACUATION_LNG               = "EVACUATION_LNG";
    public static final String KEY_EVACUATION_TITLE             = "EVACUATION_TITLE";
    public static final String KEY_LOGIN_METHOD                 = "LOGIN_METHOD";
    public static final String KEY_AREA_OR_SCHOOL_AREA_GROUP    = "is_area_or_school_area";

    /**
     * "RESERVED" differs from Message.KEY_RESERVED ("reserved"), and the TMP_ keys below are
     * separate keys again.
     */
    public static final String KEY_RESERVED                     = "RESERVED";
    public static final String KEY_TMP_RESERVED                 = "TMP_RESERVED";
    public static final String KEY_TMP_RESERVATIONS             = "TMP_RESERVATIONS";
    public static final String KEY_TMP_RESERVATION_DATETIME     = "TMP_RESERVATION_DATETIME";
    /**
     * The value repeats the KEY_ prefix, as do KEY_INITIAL_TAB and KEY_ALLOW_EMERGENCY further
     * down.
     */
    public static final String KEY_GROUPTYPE_SELECTED           = "KEY_GROUPTYPE_SELECTED";
    public static final String KEY_AUTH_ACTION                  = "AUTH_ACTION";
    public static final String KEY_CATCH_COPY                   = "catch_copy";
    public static final String KEY_URL_PC                       = "url_pc";
    public static final String KEY_URL_SP                       = "url_sp";
    public static final String KEY_BOX_MODE                     = "BOX_MODE";
    public static final String KEY_THEME_ID                     = "theme_id";

    public static final String KEY_URL_SCHEME_PARAMETER         = "url_scheme_parameter";
    public static final String KEY_URL_SCHEME_CATEGORY          = "url_scheme_category";
    public static final String KEY_URL_SCHEME_GROUP_ID          = "url_scheme_group_id";
    public static final String KEY_URL_SCHEME_TARGET_ID         = "url_scheme_target_id";
    public static final String KEY_URL_SCHEME_MESSAGE_CATEGORY_ID         = "url_scheme_message_category_id";

    /**
     * Declared as a boxed Integer, so unlike the other fields it is not a compile-time constant:
     * it is read at run time, cannot serve as a switch case label, and unboxes when added to an
     * int, e.g. 1000 + 5 = 1005.
     */
    public static final Integer NOTIFICATION_ID_OFFSET_MSG      = 1000;

    public static final String KEY_GROUP_CATEGORY_ID            = "group_category_id";
    public static final String KEY_GROUP_TYPE                   = "group_type";
    public static final String KEY_EDIT_TEXT_VALUE              = "EDIT_TEXT_VALUE";

    public static final String KEY_INITIAL_TAB                  = "KEY_INITIAL_TAB";
    public static final String KEY_ALLOW_EMERGENCY              = "KEY_ALLOW_EMERGENCY";

    /**
     * Here text is 1 and voice is 0, a different numbering from Message, where voice is 1 and text
     * is 2; a value must be read with the scheme it was written in.
     */
    public static final int VALUE_MESSAGE_TYPE_TEXT                     = 1;
    public static final int VALUE_MESSAGE_TYPE_VOICE                    = 0;


    /**
     * Four consecutive codes, 1 to 4; a new type added as 5 keeps the run unbroken.
     */
    public static final int TYPE_GARBAGE = 1;
    public static final int TYPE_PLASTIC = 2;
    public static final int TYPE_CAN = 3;
    public static final int TYPE_METAL = 4;

}
