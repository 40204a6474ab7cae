/*
 * Abstract base for outgoing messages that stores delivery, reply and recipient settings through
 * getters and setters and flattens them into name/value pairs for an HTTP form post. Subclasses
 * set the category and type ids and may override getValuePairs. Booleans are encoded as "1" or
 * "0", and the multi value starts as "0" until setMulti changes it.
 */
package jp.belmelia.android.katsuuramate.object.Message;

import java.util.ArrayList;

import jp.belmelia.android.katsuuramate.util.MultiPartFile;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public abstract class Message {
	private static final String TAG = Message.class.getSimpleName();

	protected int messageId;
	protected String messageUuid;
	protected int groupId;
	protected String groupUuid;
	/**
	 * Null means no individual recipients; getValuePairs then adds no user_ids pairs.
	 */
	protected ArrayList<Integer> recipientUserIds;
	protected boolean isSendAllMember;
	protected String subject;
	protected String body;
	protected String messageCategoryId;
	protected String messageTypeId;
	protected int replyId;
	protected String replyUuid;
	protected boolean replyToAdmin;
	protected String fromUserName;
	protected boolean reserved;
	protected String deliveryDatetime;
	protected boolean requireRead;
	protected boolean allowReply;
	protected MultiPartFile attachment;
	/**
	 * Both held as single strings and passed unchanged into the form as delivery_datetimes and,
	 * for the ids, only through their accessors.
	 */
	protected String deliveryDatetimes;
	protected String messageIds;
	protected String multi = "0";

	public void setDeliveryDatetimes(String multiDateTimes) {
		deliveryDatetimes = multiDateTimes;
	}

	public String getDeliveryDatetimes() {
		return deliveryDatetimes;
	}

	public void setMulti(String multi) {
		this.multi = multi;
	}

	public String getMulti() {
		return multi;
	}

	public void setMessageIds(String messageIds) {
		this.messageIds = messageIds;
	}

	public String getMessageIds() {
		return messageIds;
	}

	public MultiPartFile getAttachment() {
		return attachment;
	}

	public void setAttachment(MultiPartFile attachment) {
		this.attachment = attachment;
	}

	public int getMessageId() {
		return messageId;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public String getMessageUuid() {
		return messageUuid;
	}

	public void setMessageUuid(String messageUuid) {
		this.messageUuid = messageUuid;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getGroupUuid() {
		return groupUuid;
	}

	public void setGroupUuid(String groupUuid) {
		this.groupUuid = groupUuid;
	}

	/**
	 * Returns the stored list itself, so a caller's edits show up in the next getValuePairs call.
	 */
	public ArrayList<Integer> getRecipientUserIds() {
		return recipientUserIds;
	}

	/**
	 * Keeps the caller's list reference rather than a copy.
	 */
	public void setRecipientUserIds(ArrayList<Integer> recipientUserIds) {
		this.recipientUserIds = recipientUserIds;
	}

	public boolean isSendAllMember() {
		return isSendAllMember;
	}

	public void setSendAllMember(boolean isSendAllMember) {
		this.isSendAllMember = isSendAllMember;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getMessageCategoryId() {
		return messageCategoryId;
	}

	public void setMessageCategoryId(String messageCategoryId) {
		this.messageCategoryId = messageCategoryId;
	}

	public String getMessageTypeId() {
		return messageTypeId;
	}

	public void setMessageTypeId(String messageTypeId) {
		this.messageTypeId = messageTypeId;
	}

	public int getReplyId() {
		return replyId;
	}

	public void setReplyId(int replyId) {
		this.replyId = replyId;
	}

	public String getReplyUuid() {
		return replyUuid;
	}

	public void setReplyUuid(String replyUuid) {
		this.replyUuid = replyUuid;
	}

	/**
	 * Stored in fromUserName and sent as from_user_name.
	 */
	public void setFromName(String fromName) {
		this.fromUserName = fromName;
	}

	public String getFromName() {
		return fromUserName;
	}

	public boolean getReserved() {
		return reserved;
	}

	public void setReserved(boolean reserved) {
		this.reserved = reserved;
	}

	public String getDeliveryDatetime() {
		return deliveryDatetime;
	}

	public void setDeliveryDatetime(String deliveryDatetime) {
		this.deliveryDatetime = deliveryDatetime;
	}

	public boolean getRequireRead() {
		return requireRead;
	}

	public void setRequireRead(boolean requireRead) {
		this.requireRead = requireRead;
	}

	public boolean getAllowReply() {
		return allowReply;
	}

	public void setAllowReply(boolean allowReply) {
		this.allowReply = allowReply;
	}

	/**
	 * Named without a get or is prefix; returns the flag sent as reply_to_admin.
	 */
	public boolean replyToAdmin() {
		return replyToAdmin;
	}

	public void setReplyToAdmin(boolean replyToAdmin) {
		this.replyToAdmin = replyToAdmin;
	}

	/**
	 * Every fixed field is added even when its value is null, so an unset subject still yields a
	 * title pair; delivery_datetime is always sent as an empty string, and the stored times go out
	 * as delivery_datetimes.
	 */
	public ArrayList<NameValuePair> getValuePairs() {
		ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
		values.add(new BasicNameValuePair("group_id", String
				.valueOf(this.getGroupId())));
		values.add(new BasicNameValuePair("group_uuid", this.getGroupUuid()));
		values.add(new BasicNameValuePair("message_category_id", this
				.getMessageCategoryId()));
		values.add(new BasicNameValuePair("message_type_id", this
				.getMessageTypeId()));
		values.add(new BasicNameValuePair("body", this.getBody()));
		values.add(new BasicNameValuePair("title", this.getSubject()));
		// send_all_members comes from isSendAllMember, and the user_ids pairs below are added
		// whether or not it is set.
		values.add(new BasicNameValuePair("send_all_members", this
				.isSendAllMember() ? "1" : "0"));
		values.add(new BasicNameValuePair("from_user_name", this.fromUserName));
		values.add(new BasicNameValuePair("reserved", this.reserved ? "1" : "0"));
		values.add(new BasicNameValuePair("delivery_datetime", ""));
		values.add(new BasicNameValuePair("require_read",
				this.requireRead ? "1" : "0"));
		values.add(new BasicNameValuePair("allow_reply",
				this.allowReply ? "1" : "0"));
		values.add(new BasicNameValuePair("reply_to_admin", this.replyToAdmin ? "1"
				: "0"));
		values.add(new BasicNameValuePair("reply_id", String
				.valueOf(this.replyId)));
		values.add(new BasicNameValuePair("multi", this.getMulti()));
		values.add(new BasicNameValuePair("delivery_datetimes", this
				.getDeliveryDatetimes()));

		// Recipient ids follow the fixed pairs, one user_ids pair per id in list order, e.g. [3,
		// 8] adds user_ids=3 then user_ids=8.
		if (this.recipientUserIds != null) {
			for (Integer userId : this.recipientUserIds) {
				values.add(new BasicNameValuePair("user_ids",
						String.valueOf(userId)));
			}
		}

		for (NameValuePair pair : values) {
		}
		return values;
	}
}
