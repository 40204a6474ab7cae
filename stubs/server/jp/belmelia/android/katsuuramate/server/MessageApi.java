/*
 * Part of the stand-in for the app's server (see StubServer): text and voice messages:
 * group NEWS, inbox and outbox lists and details, delete, read, reservation times, the auto-play voice
 * queue, voice files, create and send (to all members, chosen members or the admins; reserved ones are
 * delivered when their time comes).
 */
package jp.belmelia.android.katsuuramate.server;

import static jp.belmelia.android.katsuuramate.server.Json.o;
import static jp.belmelia.android.katsuuramate.server.StubServer.data;
import static jp.belmelia.android.katsuuramate.server.StubServer.err;
import static jp.belmelia.android.katsuuramate.server.StubServer.ok;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import jp.belmelia.android.katsuuramate.server.StubServer.Req;
import jp.belmelia.android.katsuuramate.server.StubServer.Resp;
import jp.belmelia.android.katsuuramate.server.StubServer.Upload;
import jp.belmelia.android.katsuuramate.server.Store.Board;
import jp.belmelia.android.katsuuramate.server.Store.Enquete;
import jp.belmelia.android.katsuuramate.server.Store.Group;
import jp.belmelia.android.katsuuramate.server.Store.Member;
import jp.belmelia.android.katsuuramate.server.Store.Message;
import jp.belmelia.android.katsuuramate.server.Store.Recipient;
import jp.belmelia.android.katsuuramate.server.Store.Schedule;
import jp.belmelia.android.katsuuramate.server.Store.User;

final class MessageApi {

	static final String NO_MESSAGE = "メッセージが見つかりません";

	private MessageApi() {
	}

	static void register(StubServer s) {
		s.route(false, "/api/groups/(\\d+)/news", (r, m) -> news(r, GroupApi.group(r, m.group(1))));
		s.route(false, "/api/groups/(\\d+)/messages", (r, m) -> {
			int gid = Store.num(m.group(1), -1);
			List<Object> l = new ArrayList<>();
			for (Message msg : sorted(r)) {
				Recipient rc = msg.recipients.get(r.user.id);
				if (msg.toGroupId == gid && rc != null && !rc.deleted && Store.delivered(msg)) {
					l.add(json(r, msg, false));
				}
			}
			return data(o("messages", l));
		});
		s.route(false, "/api/groups/(\\d+)/outbox", (r, m) -> {
			int gid = Store.num(m.group(1), -1);
			List<Object> l = new ArrayList<>();
			for (Message msg : sorted(r)) {
				if (msg.groupId == gid && msg.fromUserId == r.user.id && msg.sendCalled && !msg.senderDeleted) {
					l.add(json(r, msg, false));
				}
			}
			return data(o("messages", l));
		});
		s.route(false, "/api/messages/(\\d+)", (r, m) -> {
			Message msg = r.st.messages.get(Store.num(m.group(1), -1));
			Recipient rc = msg == null ? null : msg.recipients.get(r.user.id);
			boolean mine = msg != null && msg.fromUserId == r.user.id && !msg.senderDeleted;
			if (msg == null || !(mine || rc != null && !rc.deleted && Store.delivered(msg))) {
				return err(NO_MESSAGE);
			}
			return data(o("message", json(r, msg, true)));
		});
		s.route(false, "/api/outbox/(\\d+)", (r, m) -> {
			Message msg = own(r, m.group(1));
			return msg == null ? err(NO_MESSAGE) : data(o("message", json(r, msg, true)));
		});
		s.route(false, "/api/messages/(\\d+)/delete", (r, m) -> {
			Recipient rc = recipient(r, m.group(1));
			if (rc == null) {
				return err(NO_MESSAGE);
			}
			rc.deleted = true;
			return ok();
		});
		s.route(false, "/api/outbox/(\\d+)/delete", (r, m) -> {
			Message msg = own(r, m.group(1));
			if (msg == null) {
				return err(NO_MESSAGE);
			}
			msg.senderDeleted = true;
			return ok();
		});
		s.route(false, "/api/messages/(\\d+)/read", (r, m) -> {
			Recipient rc = recipient(r, m.group(1));
			if (rc == null) {
				return err(NO_MESSAGE);
			}
			if (!rc.read) {
				rc.read = true;
				rc.readAt = Store.now();
			}
			return ok();
		});
		s.route(false, "/api/reservation_times", (r, m) -> {
			List<Object> l = new ArrayList<>();
			for (String t : r.st.reservationTimes) {
				l.add(o("time", t));
			}
			return data(o("reservation_times", l));
		});
		s.route(false, "/api/voices", (r, m) -> {
			List<Object> l = new ArrayList<>();
			for (Message msg : r.st.messages.values()) {
				Recipient rc = msg.recipients.get(r.user.id);
				if (msg.category == 1 && rc != null && !rc.read && !rc.deleted && Store.delivered(msg)
						&& (msg.emergency || msg.autoPlay && r.user.autoPlay > 0)) {
					l.add(o("message_id", msg.id, "message_uuid", msg.uuid, "m4a_url", voiceUrl(r, msg),
							"title", msg.title, "priority", msg.emergency ? 0 : 1, "modified", msg.modified));
				}
			}
			return data(o("voices", l));
		});
		s.route(true, "/api/messages/([0-9a-f]{32}|\\d+)/voice", (r, m) -> {
			for (Message msg : r.st.messages.values()) {
				if ((msg.uuid.equals(m.group(1)) || String.valueOf(msg.id).equals(m.group(1)))
						&& msg.attachment != null) {
					return StubServer.bin(msg.attachment.bytes, msg.category == 1 ? "audio/mp4" : msg.attachment.mime);
				}
			}
			return StubServer.status(404, err(NO_MESSAGE));
		});
		s.route(false, "/api/messages/new", (r, m) -> create(r));
		s.route(false, "/api/messages/(\\d+)/send", (r, m) -> send(r, m.group(1)));
	}

	private static List<Message> sorted(Req r) {
		List<Message> l = new ArrayList<>(r.st.messages.values());
		l.sort(Comparator.comparing((Message x) -> x.modified).thenComparingInt(x -> x.id).reversed());
		return l;
	}

	private static Message own(Req r, String id) {
		Message msg = r.st.messages.get(Store.num(id, -1));
		return msg != null && msg.fromUserId == r.user.id && !msg.senderDeleted ? msg : null;
	}

	private static Recipient recipient(Req r, String id) {
		Message msg = r.st.messages.get(Store.num(id, -1));
		Recipient rc = msg == null ? null : msg.recipients.get(r.user.id);
		return rc != null && !rc.deleted && Store.delivered(msg) ? rc : null;
	}

	static String voiceUrl(Req r, Message msg) {
		return r.base + "/api/messages/" + msg.uuid + "/voice";
	}

	static Map<String, Object> json(Req r, Message msg, boolean detail) {
		Group g = r.st.groups.get(msg.groupId);
		String groupName = g == null ? "" : g.name;
		Recipient rc = msg.recipients.get(r.user.id);
		boolean text = msg.category != 1;
		boolean attached = text && msg.attachment != null;
		Map<String, Object> j = o("id", msg.id, "uuid", msg.uuid, "group_id", msg.groupId, "to_group_id", msg.toGroupId,
				"group_name", groupName, "from_group_name", groupName, "from_user_id", msg.fromUserId,
				"from_user_name", msg.fromUserName, "title", msg.title, "body", msg.body, "body_text", msg.bodyText,
				"message_category_id", msg.category, "message_type_id", msg.typeId,
				"send_all_members", msg.sendAll ? 1 : 0, "reply_to_admin", msg.replyToAdmin ? 1 : 0,
				"allow_reply", msg.allowReply ? 1 : 0, "require_read", msg.requireRead ? 1 : 0,
				"reply_id", msg.replyId, "is_pr", 0, "admin_sent", r.st.isAdmin(msg.groupId, msg.fromUserId) ? 1 : 0,
				"emergency", msg.emergency ? 1 : 0, "auto_play", msg.autoPlay ? 1 : 0,
				"reserved", msg.reserved ? 1 : 0, "sent", Store.delivered(msg) ? 1 : 0,
				"read", rc == null ? (msg.fromUserId == r.user.id ? 1 : 0) : rc.read ? 1 : 0,
				"is_preparing", 0, "recording_time", msg.recordingTime, "exists_attachment", attached ? 1 : 0,
				"delivery_datetime", msg.deliveryDatetime, "created", msg.created, "modified", msg.modified);
		if (attached) {
			j.put("mime", msg.attachment.mime);
			j.put("attachment_url", r.base + "/files/messages/" + msg.uuid + StubServer.extOf(msg.attachment.mime));
		}
		if (!text) {
			j.put("m4a_url", voiceUrl(r, msg));
		}
		if (detail) {
			if (text) {
				Map<String, Object> t = o("body", msg.body, "exists_attachment", attached ? 1 : 0);
				if (attached) {
					t.put("mime", msg.attachment.mime);
				}
				j.put("text", t);
			} else {
				j.put("voice", o("recording_time", msg.recordingTime, "body_text", msg.bodyText));
			}
			List<Object> users = new ArrayList<>();
			for (Recipient x : msg.recipients.values()) {
				User u = r.st.users.get(x.userId);
				if (u != null) {
					users.add(o("id", u.id, "name", u.name));
				}
			}
			j.put("users", users);
		}
		return j;
	}

	private static Resp news(Req r, Group g) {
		if (g == null) {
			return err(GroupApi.NO_GROUP);
		}
		List<Map<String, Object>> l = new ArrayList<>();
		int uid = r.user.id;
		for (Message msg : r.st.messages.values()) {
			Recipient rc = msg.recipients.get(uid);
			if (msg.toGroupId == g.id && rc != null && !rc.deleted && Store.delivered(msg)) {
				l.add(item(msg.id, g.id, 1, msg.category, msg.fromUserId, msg.fromUserName, msg.title, msg.created,
						msg.modified, rc.read));
			}
		}
		for (Schedule sc : r.st.schedules.values()) {
			if (sc.toGroupId == g.id) {
				l.add(item(sc.id, g.id, 2, 0, sc.userId, sc.userName, sc.title, sc.created, sc.modified,
						sc.readBy.contains(uid) || sc.garbage > 0));
			}
		}
		for (Enquete e : r.st.enquetes.values()) {
			if (e.toGroupId == g.id) {
				l.add(item(e.id, g.id, 3, 0, e.userId, e.userName, e.title, e.created, e.modified,
						ContentApi.answered(e, uid)));
			}
		}
		for (Board b : r.st.boards.values()) {
			if (b.toGroupId == g.id && b.replyId == 0) {
				l.add(item(b.id, g.id, 4, 0, b.userId, b.userName, b.title, b.created, b.lastReplied, true));
			}
		}
		l.sort(Comparator.comparing((Map<String, Object> x) -> (String) x.get("modified")).reversed());
		return data(o("inbox", l.size() > 20 ? l.subList(0, 20) : l));
	}

	private static Map<String, Object> item(int id, int gid, int type, int typeId, int userId, String userName,
			String title, String created, String modified, boolean read) {
		return o("id", id, "group_id", gid, "message_type", type, "message_type_id", typeId, "user_id", userId,
				"user_name", userName, "title", title, "created", created, "modified", modified, "read", read ? 1 : 0);
	}

	/** Create error: "error" for the voice sender, "errors" for everyone else. */
	private static Resp fail(String message) {
		return data(o("error", message, "errors", List.of(o("message", message))));
	}

	private static Resp create(Req r) {
		User me = r.user;
		Group g = r.st.groups.get(r.i("group_id", -1));
		if (g == null) {
			return fail(GroupApi.NO_GROUP);
		}
		if (!r.st.isMember(g.id, me.id)) {
			return fail("このグループのメンバーではありません");
		}
		boolean replyToAdmin = r.flag("reply_to_admin");
		boolean sendAll = r.flag("send_all_members") && !replyToAdmin;
		if (!replyToAdmin && !r.st.mayPost(g.id, me.id)) {
			return fail("このグループにメッセージを送信する権限がありません");
		}
		List<Integer> userIds = new ArrayList<>();
		for (String v : r.all("user_ids")) {
			int id = Store.num(v, 0);
			if (id > 0 && id != me.id && r.st.isMember(g.id, id) && !userIds.contains(id)) {
				userIds.add(id);
			}
		}
		if (replyToAdmin ? adminsOf(r, g.id).isEmpty() : !sendAll && userIds.isEmpty()) {
			return fail("送信先がありません");
		}
		int category = r.i("message_category_id", 2) == 1 ? 1 : 2;
		Upload file = r.file("attachment");
		if (file != null && file.bytes.length == 0) {
			file = null;
		}
		String title = r.s("title", "");
		String body = r.s("body", "");
		if (category == 1 && file == null) {
			return fail("音声ファイルがありません");
		}
		if (category == 2 && title.isEmpty() && body.isEmpty() && file == null) {
			return fail("件名または本文を入力してください");
		}
		boolean reserved = r.flag("reserved");
		List<String> times = new ArrayList<>();
		if (reserved) {
			times.addAll(r.all("delivery_datetimes"));
			if (times.isEmpty()) {
				times.addAll(r.all("delivery_datetime"));
			}
			if (times.isEmpty()) {
				return fail("配信日時を指定してください");
			}
			for (int i = 0; i < times.size(); i++) {
				if (Store.parseDate(times.get(i)) == null) {
					return fail("配信日時が正しくありません: " + times.get(i));
				}
				times.set(i, Store.parseDate(times.get(i)).format(Store.DATE));
			}
		} else {
			times.add(null);
		}
		List<Object> out = new ArrayList<>();
		for (String time : times) {
			Message msg = new Message();
			msg.id = r.st.next("message", 1);
			msg.uuid = Store.uuid();
			msg.category = category;
			msg.groupId = msg.toGroupId = g.id;
			msg.fromUserId = me.id;
			msg.fromUserName = r.s("from_user_name", "").isEmpty() ? me.name : r.s("from_user_name", "");
			msg.title = title;
			msg.body = body;
			msg.sendAll = sendAll;
			msg.replyToAdmin = replyToAdmin;
			msg.userIds = userIds;
			msg.replyId = r.i("reply_id", 0);
			msg.allowReply = r.flag("allow_reply");
			msg.requireRead = r.flag("require_read");
			msg.emergency = r.flag("emergency");
			msg.autoPlay = r.flag("auto_play");
			msg.recordingTime = r.i("recording_time", 0);
			msg.reserved = reserved;
			msg.deliveryDatetime = time;
			msg.created = msg.modified = Store.now();
			if (file != null) {
				msg.attachment = new Store.Blob(file.bytes, category == 1 ? "audio/mp4" : StubServer.mimeOf(file));
			}
			for (String k : new String[] { "group_uuid", "message_type_id", "bgm_id", "bgm", "bgm_format",
					"effect_ids", "timings", "format" }) {
				if (r.params.containsKey(k)) {
					msg.extra.put(k, r.params.get(k));
				}
			}
			r.st.messages.put(msg.id, msg);
			out.add(o("message_id", msg.id, "message_uuid", msg.uuid));
		}
		return data(r.flag("multi") || out.size() > 1 ? out : out.get(0));
	}

	private static List<Integer> adminsOf(Req r, int groupId) {
		List<Integer> l = new ArrayList<>();
		for (Member mm : r.st.membersOf(groupId)) {
			if (mm.admin && mm.userId != r.user.id) {
				l.add(mm.userId);
			}
		}
		return l;
	}

	private static Resp send(Req r, String firstId) {
		List<String> ids = new ArrayList<>();
		ids.add(firstId);
		for (String id : r.all("message_ids")) {
			if (!ids.contains(id)) {
				ids.add(id);
			}
		}
		List<Message> todo = new ArrayList<>();
		for (String id : ids) {
			Message msg = own(r, id);
			if (msg == null) {
				return err(NO_MESSAGE);
			}
			todo.add(msg);
		}
		for (Message msg : todo) {
			if (msg.sendCalled) {
				continue;
			}
			List<Integer> to = new ArrayList<>();
			if (msg.replyToAdmin) {
				to = adminsOf(r, msg.groupId);
			} else if (msg.sendAll) {
				for (Member mm : r.st.membersOf(msg.groupId)) {
					if (mm.userId != msg.fromUserId) {
						to.add(mm.userId);
					}
				}
			} else {
				for (int id : msg.userIds) {
					if (r.st.isMember(msg.groupId, id)) {
						to.add(id);
					}
				}
			}
			for (int id : to) {
				Recipient rc = new Recipient();
				rc.userId = id;
				msg.recipients.put(id, rc);
			}
			msg.sendCalled = true;
			msg.modified = msg.deliveryDatetime != null ? msg.deliveryDatetime : Store.now();
		}
		return ok();
	}
}
