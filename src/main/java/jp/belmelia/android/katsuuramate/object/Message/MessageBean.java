/*
 * Plain holder of a received message's ids, sender, target group, title, category and
 * reply/reserved flags.
 */
package jp.belmelia.android.katsuuramate.object.Message;

public class MessageBean {
	public int id;

	public String uuid;

	public int fromGroupId;

	public String fromGroupName;

	public String fromUserName;

	public int fromUserId;

	public int toGroupId;

	public String title;

	public int messageCategoryId;

	public boolean allowReply;

	public boolean reserved;
}
