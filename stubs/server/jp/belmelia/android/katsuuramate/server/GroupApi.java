/*
 * Part of the stand-in for the app's server (see StubServer): groups: my groups,
 * one group, join, leave/remove members, invitations (link, QR, deep link), create/edit user groups,
 * the official and garbage group catalogues, member lists.
 */
package jp.belmelia.android.katsuuramate.server;

import static jp.belmelia.android.katsuuramate.server.Json.o;
import static jp.belmelia.android.katsuuramate.server.StubServer.data;
import static jp.belmelia.android.katsuuramate.server.StubServer.err;
import static jp.belmelia.android.katsuuramate.server.StubServer.json;
import static jp.belmelia.android.katsuuramate.server.StubServer.ok;
import static jp.belmelia.android.katsuuramate.server.StubServer.url;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import jp.belmelia.android.katsuuramate.server.StubServer.Req;
import jp.belmelia.android.katsuuramate.server.StubServer.Resp;
import jp.belmelia.android.katsuuramate.server.StubServer.Upload;
import jp.belmelia.android.katsuuramate.server.Store.Area;
import jp.belmelia.android.katsuuramate.server.Store.Group;
import jp.belmelia.android.katsuuramate.server.Store.Invite;
import jp.belmelia.android.katsuuramate.server.Store.Member;
import jp.belmelia.android.katsuuramate.server.Store.Message;
import jp.belmelia.android.katsuuramate.server.Store.Recipient;
import jp.belmelia.android.katsuuramate.server.Store.User;

final class GroupApi {

	static final String NO_GROUP = "グループが見つかりません";

	private GroupApi() {
	}

	static void register(StubServer s) {
		s.route(false, "/api/groups", (r, m) -> {
			List<Object> l = new ArrayList<>();
			for (Group g : r.st.groups.values()) {
				if (g.id == Store.CITY || g.id == r.user.homeGroupId || r.st.isMember(g.id, r.user.id)) {
					l.add(groupJson(r, g));
				}
			}
			return data(o("groups", l));
		});
		s.route(false, "/api/groups/(\\d+)", (r, m) -> {
			Group g = group(r, m.group(1));
			return g == null ? err(NO_GROUP) : data(o("group", groupJson(r, g)));
		});
		s.route(false, "/api/groups/(\\d+)/join", (r, m) -> join(r, group(r, m.group(1))));
		s.route(false, "/api/groups/(\\d+)/members/delete", (r, m) -> removeMember(r, group(r, m.group(1))));
		s.route(false, "/api/groups/(\\d+)/invite", (r, m) -> invite(r, group(r, m.group(1))));
		s.route(false, "/api/groups/new", (r, m) -> save(r, null));
		s.route(false, "/api/groups/(\\d+)/edit", (r, m) -> {
			Group g = group(r, m.group(1));
			if (g == null) {
				return err(NO_GROUP);
			}
			return r.st.mayPost(g.id, r.user.id) ? save(r, g) : err("グループを編集する権限がありません");
		});
		s.route(false, "/api/area_groups", (r, m) -> {
			List<Group> l = byType(r, 4, 4);
			l.sort(Comparator.comparingInt((Group g) -> sortOf(r, g.areaId)).thenComparingInt(g -> g.areaId)
					.thenComparingInt(g -> g.sortNumber).thenComparingInt(g -> g.id));
			return data(o("groups", jsonList(r, l)));
		});
		s.route(false, "/api/recognised_groups", (r, m) -> data(o("groups", jsonList(r, byType(r, 10, 89)))));
		s.route(false, "/api/garbage_groups", (r, m) -> {
			List<Object> lists = new ArrayList<>();
			for (int kind = 1; kind <= 4; kind++) {
				for (String block : new String[] { "A", "B" }) {
					List<Group> l = new ArrayList<>();
					for (Group g : byType(r, 90, 99)) {
						if (g.garbageKind == kind && g.garbageBlock.equalsIgnoreCase(block)) {
							l.add(g);
						}
					}
					lists.add(jsonList(r, l));
				}
			}
			return data(o("groups", lists));
		});
		s.route(false, "/api/qrcode/invite/(.+)", (r, m) -> {
			Invite inv = r.st.invites.get(m.group(1));
			Group g = inv == null ? null : r.st.groups.get(inv.groupId);
			if (g == null) {
				return json(o("error", 1, "message", "招待が見つかりません"));
			}
			r.st.invited.add(r.user.id + ":" + g.id);
			return json(o("error", 0, "group_name", g.name, "group_id", g.id));
		});
		s.route(false, "/api/invitations/([^/]+)", (r, m) -> {
			Invite inv = r.st.invites.get(m.group(1));
			Group g = inv == null ? null : r.st.groups.get(inv.groupId);
			if (g == null) {
				return err("招待が見つかりません");
			}
			r.st.invited.add(r.user.id + ":" + g.id);
			User from = r.st.users.get(inv.userId);
			return data(o("invitation", o("code", inv.code, "group", o("id", g.id, "name", g.name),
					"user", o("id", inv.userId, "name", from == null ? "" : from.name),
					"params", o("target_group_id", g.id), "created", inv.created)));
		});
		s.route(false, "/api/invitations/([^/]+)/confirm", (r, m) -> {
			Invite inv = r.st.invites.get(m.group(1));
			if (inv == null || !r.st.groups.containsKey(inv.groupId)) {
				return err("招待が見つかりません");
			}
			r.st.addMember(inv.groupId, r.user.id, false);
			return ok();
		});
		s.route(false, "/api/groups/(\\d+)/members", (r, m) -> {
			Group g = group(r, m.group(1));
			if (g == null) {
				return err(NO_GROUP);
			}
			if (!r.st.isMember(g.id, r.user.id)) {
				return err("このグループのメンバーではありません");
			}
			List<Object> l = new ArrayList<>();
			for (Member mm : r.st.membersOf(g.id)) {
				User u = r.st.users.get(mm.userId);
				if (u != null) {
					l.add(o("id", u.id, "name", u.name, "group_id", g.id, "is_admin", mm.admin ? 1 : 0));
				}
			}
			return data(o("users", l));
		});
	}

	static Group group(Req r, String id) {
		return r.st.groups.get(Store.num(id, -1));
	}

	private static int sortOf(Req r, int areaId) {
		Area a = r.st.areas.get(areaId);
		return a == null ? 0 : a.sort;
	}

	private static List<Group> byType(Req r, int min, int max) {
		List<Group> l = new ArrayList<>();
		for (Group g : r.st.groups.values()) {
			if (g.groupType >= min && g.groupType <= max && g.visible > 0) {
				l.add(g);
			}
		}
		l.sort(Comparator.comparingInt((Group g) -> g.sortNumber).thenComparingInt(g -> g.id));
		return l;
	}

	private static List<Object> jsonList(Req r, List<Group> groups) {
		List<Object> l = new ArrayList<>();
		for (Group g : groups) {
			l.add(groupJson(r, g));
		}
		return l;
	}

	static Map<String, Object> groupJson(Req r, Group g) {
		Area area = r.st.areas.get(g.areaId);
		Area ward = r.st.areas.get(g.wardAreaId);
		int unread = 0;
		for (Message msg : r.st.messages.values()) {
			Recipient rc = msg.recipients.get(r.user.id);
			if (msg.toGroupId == g.id && rc != null && !rc.read && !rc.deleted && Store.delivered(msg)) {
				unread++;
			}
		}
		return o("id", g.id, "uuid", g.uuid, "name", g.name, "profile", g.profile, "catch_copy", g.catchCopy,
				"group_type", g.groupType, "is_home", g.id == r.user.homeGroupId ? 1 : 0, "sort_number", g.sortNumber,
				"area_id", g.areaId, "area_name", area == null ? "" : area.name,
				"ward_area_id", g.wardAreaId, "ward_area_name", ward == null ? "" : ward.name,
				"icon_url", url(r, g.icon), "banner_url", url(r, g.banner), "has_banner_image", g.banner.isEmpty() ? 0 : 1,
				"url_pc", url(r, g.urlPc), "url_sp", url(r, g.urlSp),
				"visible", g.visible, "is_joinable", g.joinable, "member_count", r.st.membersOf(g.id).size(),
				"unread_message_count", unread, "created", g.created);
	}

	private static Resp join(Req r, Group g) {
		if (g == null) {
			return err(NO_GROUP);
		}
		if (r.st.isMember(g.id, r.user.id)) {
			return ok();
		}
		if (g.joinable == 0 && !r.st.invited.contains(r.user.id + ":" + g.id)) {
			return err("このグループには参加できません");
		}
		r.st.addMember(g.id, r.user.id, false);
		return ok();
	}

	private static Resp removeMember(Req r, Group g) {
		if (g == null) {
			return err(NO_GROUP);
		}
		int target = r.i("user_id", r.user.id);
		if (!r.st.isMember(g.id, target)) {
			return err("メンバーが見つかりません");
		}
		if (target == r.user.id) {
			if (g.id == Store.CITY || g.id == r.user.homeGroupId) {
				return err("このグループから退会することはできません");
			}
		} else if (!r.st.isAdmin(g.id, r.user.id) && !(g.id >= Store.USER_GROUP_MIN && r.st.isMember(g.id, r.user.id))) {
			return err("メンバーを削除する権限がありません");
		}
		r.st.removeMember(g.id, target);
		return ok();
	}

	private static Resp invite(Req r, Group g) {
		if (g == null) {
			return err(NO_GROUP);
		}
		if (!r.st.isMember(g.id, r.user.id)) {
			return err("このグループのメンバーではありません");
		}
		Invite inv = new Invite();
		inv.code = Store.hex(12);
		inv.groupId = g.id;
		inv.userId = r.user.id;
		inv.created = Store.now();
		r.st.invites.put(inv.code, inv);
		return data(o("message", r.base + "/qr/invite/" + inv.code, "code", inv.code));
	}

	/** Creates (g == null) or edits a user group from the multipart form. */
	private static Resp save(Req r, Group g) {
		String name = r.s("name", "");
		if (name.isEmpty()) {
			return err("グループ名を入力してください");
		}
		if (g == null) {
			g = new Group();
			g.id = r.st.next("group", Store.USER_GROUP_MIN);
			g.uuid = Store.uuid();
			g.groupType = 100;
			g.joinable = 0;
			g.sortNumber = g.id;
			g.created = Store.now();
			r.st.groups.put(g.id, g);
			// user groups have no administrators: every member may post, edit and remove (the app
			// offers the edit button only to a member that is not flagged as administrator)
			r.st.addMember(g.id, r.user.id, false);
		}
		g.name = name;
		g.visible = r.i("visible", g.visible);
		g.profile = r.s("profile", g.profile);
		Upload image = r.file("image");
		if (image != null && image.bytes.length > 0) {
			g.icon = "/files/groups/" + g.id + "-" + Store.hex(4) + ".png";
			r.st.files.put(g.icon, new Store.Blob(image.bytes, StubServer.mimeOf(image)));
		}
		return data(o("group_id", g.id));
	}
}
