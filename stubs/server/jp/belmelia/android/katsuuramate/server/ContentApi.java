/*
 * Part of the stand-in for the app's server (see StubServer): group content: board
 * threads, comments and attachments; enquetes, their choices, answers and results; schedules (per
 * group and mine, create/edit/delete, read marks).
 */
package jp.belmelia.android.katsuuramate.server;

import static jp.belmelia.android.katsuuramate.server.Json.o;
import static jp.belmelia.android.katsuuramate.server.StubServer.data;
import static jp.belmelia.android.katsuuramate.server.StubServer.err;
import static jp.belmelia.android.katsuuramate.server.StubServer.errStrings;
import static jp.belmelia.android.katsuuramate.server.StubServer.json;
import static jp.belmelia.android.katsuuramate.server.StubServer.ok;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import jp.belmelia.android.katsuuramate.server.StubServer.Req;
import jp.belmelia.android.katsuuramate.server.StubServer.Resp;
import jp.belmelia.android.katsuuramate.server.StubServer.Upload;
import jp.belmelia.android.katsuuramate.server.Store.Answer;
import jp.belmelia.android.katsuuramate.server.Store.Board;
import jp.belmelia.android.katsuuramate.server.Store.Choice;
import jp.belmelia.android.katsuuramate.server.Store.Enquete;
import jp.belmelia.android.katsuuramate.server.Store.Group;
import jp.belmelia.android.katsuuramate.server.Store.Schedule;

/**
 * Registers on the given StubServer the handlers for a group's board threads and comments, its
 * enquetes and their answers, and its schedules; each handler reads and changes the shared store
 * r.st of the request. Item lookups take the group and item ids from the route's captured groups
 * and give null unless the item exists, belongs to that group and canRead lets the user see it, so
 * a wrong id and an unreadable item get the same not-found error. Deleting or editing needs
 * mayManage (the author, or a user Store.mayPost allows), while creating asks mayPost directly.
 * Deleting a thread also removes its comments, and answering an enquete again replaces the user's
 * earlier choices under the same answer id.
 */
final class ContentApi {

	static final String NOT_MEMBER = "このグループのメンバーではありません";

	private ContentApi() {
	}

	static void register(StubServer s) {
		// boards
		s.route(false, "/api/groups/(\\d+)/boards", (r, m) -> {
			Group g = GroupApi.group(r, m.group(1));
			if (g == null || !canRead(r, g.id)) {
				return err(g == null ? GroupApi.NO_GROUP : NOT_MEMBER);
			}
			List<Board> l = new ArrayList<>();
			for (Board b : r.st.boards.values()) {
				if (b.toGroupId == g.id && b.replyId == 0) {
					l.add(b);
				}
			}
			l.sort(Comparator.comparing((Board b) -> b.lastReplied).thenComparingInt(b -> b.id).reversed());
			List<Object> out = new ArrayList<>();
			for (Board b : l) {
				out.add(boardJson(r, b));
			}
			return data(o("boards", out));
		});
		s.route(false, "/api/groups/(\\d+)/boards/(\\d+)", (r, m) -> {
			Board b = board(r, m.group(1), m.group(2));
			if (b == null || b.replyId != 0) {
				return err("掲示板が見つかりません");
			}
			List<Object> comments = new ArrayList<>();
			for (Board c : r.st.boards.values()) {
				if (c.replyId == b.id) {
					comments.add(boardJson(r, c));
				}
			}
			return data(o("parent_board", boardJson(r, b), "boards", comments));
		});
		s.route(false, "/api/groups/(\\d+)/boards/(\\d+)/delete", (r, m) -> {
			Board b = board(r, m.group(1), m.group(2));
			if (b == null) {
				return err("掲示板が見つかりません");
			}
			if (!mayManage(r, b.groupId, b.userId)) {
				return err("削除する権限がありません");
			}
			r.st.boards.values().removeIf(x -> x.id == b.id || x.replyId == b.id);
			return ok();
		});
		s.route(false, "/api/groups/(\\d+)/boards/new", (r, m) -> postBoard(r, GroupApi.group(r, m.group(1))));
		// enquetes
		s.route(false, "/api/groups/(\\d+)/enquetes", (r, m) -> {
			Group g = GroupApi.group(r, m.group(1));
			if (g == null || !canRead(r, g.id)) {
				return err(g == null ? GroupApi.NO_GROUP : NOT_MEMBER);
			}
			List<Enquete> l = new ArrayList<>();
			for (Enquete e : r.st.enquetes.values()) {
				if (e.toGroupId == g.id) {
					l.add(e);
				}
			}
			l.sort(Comparator.comparing((Enquete e) -> e.deadline).reversed());
			List<Object> out = new ArrayList<>();
			for (Enquete e : l) {
				out.add(enqueteJson(r, e, false));
			}
			return data(o("enquetes", out));
		});
		s.route(false, "/api/groups/(\\d+)/enquetes/(\\d+)", (r, m) -> {
			Enquete e = enquete(r, m.group(1), m.group(2));
			return e == null ? err("アンケートが見つかりません") : data(o("enquete", enqueteJson(r, e, true)));
		});
		s.route(false, "/api/groups/(\\d+)/enquetes/(\\d+)/delete", (r, m) -> {
			Enquete e = enquete(r, m.group(1), m.group(2));
			if (e == null) {
				return err("アンケートが見つかりません");
			}
			if (!mayManage(r, e.groupId, e.userId)) {
				return err("削除する権限がありません");
			}
			r.st.enquetes.remove(e.id);
			return ok();
		});
		s.route(false, "/api/groups/(\\d+)/enquetes/new", (r, m) -> postEnquete(r, GroupApi.group(r, m.group(1))));
		s.route(false, "/api/groups/(\\d+)/enquetes/(\\d+)/answer", (r, m) -> answer(r, enquete(r, m.group(1), m.group(2))));
		// schedules
		s.route(false, "/api/schedules", (r, m) -> {
			List<Schedule> l = new ArrayList<>();
			for (Schedule sc : r.st.schedules.values()) {
				if (canRead(r, sc.toGroupId)) {
					l.add(sc);
				}
			}
			l.sort(Comparator.comparing((Schedule sc) -> sc.begin == null ? "9" : sc.begin).thenComparingInt(sc -> sc.id));
			List<Object> out = new ArrayList<>();
			for (Schedule sc : l) {
				out.add(scheduleJson(r, sc));
			}
			return data(o("schedules", out));
		});
		s.route(false, "/api/groups/(\\d+)/schedules/(\\d+)", (r, m) -> {
			Schedule sc = schedule(r, m.group(1), m.group(2));
			if (sc == null) {
				return err("予定が見つかりません");
			}
			sc.readBy.add(r.user.id);
			return data(o("schedule", scheduleJson(r, sc)));
		});
		s.route(false, "/api/groups/(\\d+)/schedules/(\\d+)/delete", (r, m) -> {
			Schedule sc = schedule(r, m.group(1), m.group(2));
			if (sc == null) {
				return err("予定が見つかりません");
			}
			if (!mayManage(r, sc.groupId, sc.userId)) {
				return err("削除する権限がありません");
			}
			r.st.schedules.remove(sc.id);
			return ok();
		});
		s.route(false, "/api/groups/(\\d+)/schedules/new", (r, m) -> saveSchedule(r, GroupApi.group(r, m.group(1)), null));
		s.route(false, "/api/groups/(\\d+)/schedules/(\\d+)/edit", (r, m) -> {
			Schedule sc = schedule(r, m.group(1), m.group(2));
			if (sc == null) {
				return err("予定が見つかりません");
			}
			if (!mayManage(r, sc.groupId, sc.userId)) {
				return err("予定を編集する権限がありません");
			}
			return saveSchedule(r, r.st.groups.get(sc.groupId), sc);
		});
	}

	/** Group 1, the home group and joined groups can be read. */
	static boolean canRead(Req r, int groupId) {
		return groupId == Store.CITY || groupId == r.user.homeGroupId || r.st.isMember(groupId, r.user.id);
	}

	/** Delete/edit: the author, a group admin, or any member of a user group. */
	static boolean mayManage(Req r, int groupId, int authorId) {
		return authorId == r.user.id || r.st.mayPost(groupId, r.user.id);
	}

	// ---- boards -------------------------------------------------------------------------------

	private static Board board(Req r, String gid, String id) {
		Board b = r.st.boards.get(Store.num(id, -1));
		return b != null && b.toGroupId == Store.num(gid, -1) && canRead(r, b.toGroupId) ? b : null;
	}

	static Map<String, Object> boardJson(Req r, Board b) {
		int comments = 0;
		for (Board c : r.st.boards.values()) {
			if (c.replyId == b.id && b.replyId == 0) {
				comments++;
			}
		}
		Map<String, Object> j = o("id", b.id, "uuid", b.uuid, "group_id", b.groupId, "to_group_id", b.toGroupId,
				"reply_id", b.replyId, "user_id", b.userId, "user_name", b.userName, "title", b.title, "body", b.body,
				"is_allow_reply", 1, "comment_count", comments, "created", b.created, "modified", b.modified,
				"last_replied", b.lastReplied);
		if (b.attachment != null) {
			j.put("mime", b.attachment.mime);
			j.put("attachment_url", r.base + "/files/boards/" + b.uuid + StubServer.extOf(b.attachment.mime));
		}
		return j;
	}

	private static Resp postBoard(Req r, Group g) {
		if (g == null) {
			return errStrings(List.of(GroupApi.NO_GROUP));
		}
		if (!r.st.mayPost(g.id, r.user.id)) {
			return errStrings(List.of("この掲示板に投稿する権限がありません"));
		}
		int replyId = r.i("reply_id", 0);
		Board thread = replyId > 0 ? r.st.boards.get(replyId) : null;
		String title = r.s("title", "");
		String body = r.s("body", "");
		Upload file = r.file("attachment");
		if (file != null && file.bytes.length == 0) {
			file = null;
		}
		List<String> errors = new ArrayList<>();
		if (replyId > 0 && (thread == null || thread.replyId != 0 || thread.toGroupId != g.id)) {
			errors.add("掲示板が見つかりません");
		} else if (replyId == 0 && title.isEmpty()) {
			errors.add("タイトルを入力してください");
		}
		if (body.isEmpty() && file == null) {
			errors.add("本文を入力してください");
		}
		if (!errors.isEmpty()) {
			return errStrings(errors);
		}
		Board b = new Board();
		b.id = r.st.next("board", 1);
		b.uuid = Store.uuid();
		b.groupId = b.toGroupId = g.id;
		b.replyId = replyId;
		b.userId = r.user.id;
		b.userName = r.s("user_name", "").isEmpty() ? r.user.name : r.s("user_name", "");
		b.title = title;
		b.body = body;
		b.created = b.modified = b.lastReplied = Store.now();
		if (file != null) {
			b.attachment = new Store.Blob(file.bytes, StubServer.mimeOf(file));
		}
		r.st.boards.put(b.id, b);
		if (thread != null) {
			thread.lastReplied = thread.modified = b.created;
		}
		return data(o("board_id", b.id));
	}

	// ---- enquetes -----------------------------------------------------------------------------

	private static Enquete enquete(Req r, String gid, String id) {
		Enquete e = r.st.enquetes.get(Store.num(id, -1));
		return e != null && e.toGroupId == Store.num(gid, -1) && canRead(r, e.toGroupId) ? e : null;
	}

	static boolean answered(Enquete e, int userId) {
		for (Answer a : e.answers) {
			if (a.userId == userId) {
				return true;
			}
		}
		return false;
	}

	static Map<String, Object> enqueteJson(Req r, Enquete e, boolean detail) {
		Map<String, Object> j = o("id", e.id, "group_id", e.groupId, "to_group_id", e.toGroupId, "user_id", e.userId,
				"user_name", e.userName, "title", e.title, "body", e.body, "deadline", e.deadline,
				"answer_multiple", e.answerMultiple, "answered", answered(e, r.user.id) ? 1 : 0,
				"answer_count", e.answers.size(), "created", e.created, "modified", e.modified);
		if (detail) {
			List<Object> choices = new ArrayList<>();
			for (Choice c : e.choices) {
				choices.add(o("id", c.id, "enquete_id", e.id, "title", c.title));
			}
			List<Object> answers = new ArrayList<>();
			for (Answer a : e.answers) {
				List<Object> ca = new ArrayList<>();
				for (Map.Entry<Integer, Integer> x : a.choiceAnswers.entrySet()) {
					ca.add(o("id", x.getKey(), "enquete_answer_id", a.id, "enquete_choice_id", x.getValue()));
				}
				answers.add(o("id", a.id, "enquete_id", e.id, "user_id", a.userId, "user_name", a.userName,
						"created", a.created, "choice_answers", ca));
			}
			j.put("choices", choices);
			j.put("answers", answers);
		}
		return j;
	}

	private static Resp postEnquete(Req r, Group g) {
		if (g == null) {
			return errStrings(List.of(GroupApi.NO_GROUP));
		}
		if (!r.st.mayPost(g.id, r.user.id)) {
			return errStrings(List.of("アンケートを作成する権限がありません"));
		}
		List<String> errors = new ArrayList<>();
		String title = r.s("title", "");
		if (title.isEmpty()) {
			errors.add("タイトルを入力してください");
		}
		List<String> choices = new ArrayList<>();
		for (String c : r.params.getOrDefault("choices", List.of())) {
			if (!c.trim().isEmpty()) {
				choices.add(c.trim());
			}
		}
		if (choices.size() < 2) {
			errors.add("選択肢を2つ以上入力してください");
		}
		LocalDateTime deadline = Store.parseDate(r.s("deadline"));
		if (deadline == null) {
			errors.add("回答期限を入力してください");
		} else if (deadline.isBefore(LocalDateTime.now())) {
			errors.add("回答期限は現在より後の日時を指定してください");
		}
		if (!errors.isEmpty()) {
			return errStrings(errors);
		}
		Enquete e = new Enquete();
		e.id = r.st.next("enquete", 1);
		e.groupId = e.toGroupId = g.id;
		e.userId = r.user.id;
		e.userName = r.s("user_name", "").isEmpty() ? r.user.name : r.s("user_name", "");
		e.title = title;
		e.body = r.s("body", "");
		e.deadline = deadline.format(Store.DATE);
		e.answerMultiple = r.flag("answer_multiple") ? 1 : 0;
		e.created = e.modified = Store.now();
		for (String c : choices) {
			Choice ch = new Choice();
			ch.id = r.st.next("choice", 1);
			ch.enqueteId = e.id;
			ch.title = c;
			e.choices.add(ch);
		}
		r.st.enquetes.put(e.id, e);
		return data(o("enquete_id", e.id));
	}

	/** Root-level errors {"errors":[{"message"}]} as the app reads them here. */
	private static Resp answerError(String message) {
		return json(o("errors", List.of(o("message", message))));
	}

	private static Resp answer(Req r, Enquete e) {
		if (e == null) {
			return answerError("アンケートが見つかりません");
		}
		if (e.deadline.compareTo(Store.now()) < 0) {
			return answerError("回答期限を過ぎています");
		}
		List<Integer> picked = new ArrayList<>();
		for (String v : r.all("enquete_choice_ids")) {
			int id = Store.num(v, -1);
			boolean known = false;
			for (Choice c : e.choices) {
				known |= c.id == id;
			}
			if (!known) {
				return answerError("選択肢が正しくありません");
			}
			if (!picked.contains(id)) {
				picked.add(id);
			}
		}
		if (picked.isEmpty()) {
			return answerError("選択肢を選んでください");
		}
		if (picked.size() > 1 && e.answerMultiple == 0) {
			return answerError("選択肢は1つだけ選んでください");
		}
		// answering again keeps the user's answer (and its id), whose choices are replaced: the app
		// prunes an answer's old choice rows by that answer's id
		Answer a = null;
		for (Answer x : e.answers) {
			a = x.userId == r.user.id ? x : a;
		}
		if (a == null) {
			a = new Answer();
			a.id = r.st.next("answer", 1);
			a.enqueteId = e.id;
			a.userId = r.user.id;
			e.answers.add(a);
		}
		a.userName = r.user.name;
		a.created = Store.now();
		a.choiceAnswers.clear();
		for (int id : picked) {
			a.choiceAnswers.put(r.st.next("choice_answer", 1), id);
		}
		return ok();
	}

	// ---- schedules ----------------------------------------------------------------------------

	private static Schedule schedule(Req r, String gid, String id) {
		Schedule sc = r.st.schedules.get(Store.num(id, -1));
		return sc != null && sc.toGroupId == Store.num(gid, -1) && canRead(r, sc.toGroupId) ? sc : null;
	}

	static Map<String, Object> scheduleJson(Req r, Schedule sc) {
		Group g = r.st.groups.get(sc.groupId);
		return o("id", sc.id, "group_id", sc.groupId, "to_group_id", sc.toGroupId, "user_id", sc.userId,
				"user_name", sc.userName, "group_name", g == null ? "" : g.name, "title", sc.title, "body", sc.body,
				"place", sc.place, "begin_datetime", sc.begin, "end_datetime", sc.end, "allday", sc.allday,
				"garbage", sc.garbage, "icon", sc.icon, "read", sc.readBy.contains(r.user.id) ? 1 : 0,
				"hide_whatsnew", 0, "created", sc.created, "modified", sc.modified);
	}

	private static Resp saveSchedule(Req r, Group g, Schedule sc) {
		if (g == null) {
			return err(GroupApi.NO_GROUP);
		}
		if (sc == null && !r.st.mayPost(g.id, r.user.id)) {
			return err("予定を作成する権限がありません");
		}
		List<String> errors = new ArrayList<>();
		String title = r.s("title", "");
		if (title.isEmpty()) {
			errors.add("タイトルを入力してください");
		}
		String beginText = r.s("begin_datetime", "");
		String endText = r.s("end_datetime", "");
		LocalDateTime begin = Store.parseDate(beginText);
		LocalDateTime end = Store.parseDate(endText);
		if (!beginText.isEmpty() && begin == null || !endText.isEmpty() && end == null) {
			errors.add("日時が正しくありません");
		} else if (begin != null && end != null && !end.isAfter(begin)) {
			errors.add("終了日時は開始日時より後にしてください");
		}
		if (!errors.isEmpty()) {
			return err(errors.toArray(new String[0]));
		}
		if (sc == null) {
			sc = new Schedule();
			sc.id = r.st.next("schedule", 1);
			sc.groupId = sc.toGroupId = g.id;
			sc.userId = r.user.id;
			sc.created = Store.now();
			r.st.schedules.put(sc.id, sc);
		}
		sc.title = title;
		sc.body = r.s("body", "");
		sc.place = r.s("place", "");
		sc.userName = r.s("user_name", "").isEmpty() ? r.user.name : r.s("user_name", "");
		sc.begin = begin == null ? null : begin.format(Store.DATE);
		sc.end = end == null ? null : end.format(Store.DATE);
		sc.allday = r.i("allday", sc.allday);
		sc.modified = Store.now();
		sc.readBy.clear();
		sc.readBy.add(r.user.id);
		return data(o("schedule_id", sc.id));
	}
}
