/*
 * Part of the stand-in for the app's server (see StubServer): accounts and sessions:
 * login check, login/logout, mail check, registration, profile, account deletion, moving out of the
 * home ward, QR quick registration data, the area master.
 */
package jp.belmelia.android.katsuuramate.server;

import static jp.belmelia.android.katsuuramate.server.Json.o;
import static jp.belmelia.android.katsuuramate.server.StubServer.data;
import static jp.belmelia.android.katsuuramate.server.StubServer.err;
import static jp.belmelia.android.katsuuramate.server.StubServer.json;
import static jp.belmelia.android.katsuuramate.server.StubServer.ok;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import jp.belmelia.android.katsuuramate.server.StubServer.Req;
import jp.belmelia.android.katsuuramate.server.StubServer.Resp;
import jp.belmelia.android.katsuuramate.server.Store.Area;
import jp.belmelia.android.katsuuramate.server.Store.Group;
import jp.belmelia.android.katsuuramate.server.Store.Member;
import jp.belmelia.android.katsuuramate.server.Store.User;

final class UserApi {

	static final Pattern MAIL = Pattern.compile("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)+$");
	static final Pattern PASSWORD = Pattern.compile("^[a-zA-Z0-9\\-.$_]{8,16}$");
	static final String BAD_LOGIN = "メールアドレスまたはパスワードが違います";

	private UserApi() {
	}

	static void register(StubServer s) {
		s.route(true, "/api/user/is_login", (r, m) -> data(o("login", r.user == null ? 0 : 1)));
		s.route(true, "/api/user/login", (r, m) -> login(r));
		s.route(true, "/api/user/logout", (r, m) -> {
			if (r.session != null) {
				r.st.sessions.remove(r.session);
			}
			return ok();
		});
		s.route(true, "/api/user/mail_status", (r, m) -> {
			String mail = r.s("mail", "");
			int membered = r.st.userByMail(mail) != null ? 1 : 0;
			int validation = membered > 0 ? 100 : MAIL.matcher(mail).matches() ? 0 : 200;
			return data(o("membered", membered, "validation", validation));
		});
		s.route(true, "/api/user/new", (r, m) -> registerUser(r));
		s.route(false, "/api/user", (r, m) -> userShow(r));
		s.route(false, "/api/user/edit", (r, m) -> edit(r));
		s.route(false, "/api/user/delete", (r, m) -> token(r, "delete_user"));
		s.route(false, "/api/user/delete/confirm", (r, m) -> {
			if (!useToken(r, "delete_user")) {
				return err("退会の確認に失敗しました。もう一度お試しください");
			}
			r.st.deleteUser(r.user.id);
			return ok();
		});
		s.route(false, "/api/user/withdraw_home_group", (r, m) -> {
			if (r.user.homeGroupId == Store.OUTSIDE) {
				return err("市外の方は転出の手続きはできません");
			}
			return token(r, "withdraw_home_group");
		});
		s.route(false, "/api/user/withdraw_home_group/confirm", (r, m) -> {
			if (!useToken(r, "withdraw_home_group")) {
				return err("転出の確認に失敗しました。もう一度お試しください");
			}
			r.st.setHome(r.user, -1);
			r.user.modified = Store.now();
			return ok();
		});
		s.route(true, "/api/qrcode/register/(.+)", (r, m) -> qrRegister(r, m.group(1)));
		s.route(true, "/api/areas", (r, m) -> {
			List<Object> l = new ArrayList<>();
			for (Area a : r.st.areas.values()) {
				l.add(o("id", a.id, "area_type", a.type, "area_id", a.parent, "name", a.name, "sort_number", a.sort));
			}
			return data(o("areas", l));
		});
	}

	/** New session for a user, with its Set-Cookie. */
	static Resp loggedIn(Req r, User u) {
		String token = Store.hex(16);
		r.st.sessions.put(token, u.id);
		Resp resp = ok();
		resp.setCookie = StubServer.COOKIE + "=" + token + "; Path=/";
		return resp;
	}

	private static Resp login(Req r) {
		User u = r.st.userByMail(r.s("username", ""));
		if (u == null || !Store.checkPassword(u, r.s("password", ""))) {
			return err(BAD_LOGIN);
		}
		return loggedIn(r, u);
	}

	private static Resp registerUser(Req r) {
		List<String> errors = new ArrayList<>();
		String mail = r.s("mail", "");
		String password = r.s("password", "");
		if (mail.isEmpty()) {
			errors.add("メールアドレスを入力してください");
		} else if (!MAIL.matcher(mail).matches()) {
			errors.add("メールアドレスが正しくありません");
		} else if (r.st.userByMail(mail) != null) {
			errors.add("このメールアドレスは既に登録されています");
		}
		if (!PASSWORD.matcher(password).matches()) {
			errors.add("パスワードは半角英数字8〜16文字で入力してください");
		}
		int ward = ward(r, errors);
		if (!errors.isEmpty()) {
			return err(errors.toArray(new String[0]));
		}
		User u = new User();
		u.id = r.st.next("user", 1);
		u.uuid = Store.uuid();
		u.mail = mail;
		u.provisional = mail.substring(mail.indexOf('@') + 1).contains("trial");
		u.password = password;
		u.name = r.s("name", "");
		u.created = u.modified = Store.now();
		profile(r, u);
		r.st.users.put(u.id, u);
		r.st.setHome(u, ward);
		return loggedIn(r, u);
	}

	/** Ward area id of the form (-1 = outside the city); adds an error for an unknown ward. */
	private static int ward(Req r, List<String> errors) {
		int area = r.i("area_id", 0);
		int ward = r.i("ward_area_id", -1);
		if (area == -1 || ward <= 0) {
			return -1;
		}
		if (r.st.wardGroup(ward) == null) {
			errors.add("お住まいの区を選択してください");
		}
		return ward;
	}

	private static void profile(Req r, User u) {
		u.birthYear = r.i("birth_year", u.birthYear);
		u.recieveMail = r.i("recieve_mail", u.recieveMail);
		u.enablePushNotification = r.i("enable_push_notification", u.enablePushNotification);
		u.autoPlay = r.i("auto_play", u.autoPlay);
		u.mailNotifyImmediately = r.i("mail_notify_immediately", u.mailNotifyImmediately);
		u.disableCityNotification = r.i("disable_city_notification", u.disableCityNotification);
		u.disableWardNotification = r.i("disable_ward_notification", u.disableWardNotification);
		u.receiveScheduleMail = r.i("receive_schedule_mail", u.receiveScheduleMail);
	}

	private static Resp userShow(Req r) {
		User u = r.user;
		List<Object> admin = new ArrayList<>();
		for (Member m : r.st.members) {
			if (m.userId == u.id && m.admin) {
				admin.add(m.groupId);
			}
		}
		return data(o("user", userJson(u), "admin_group_ids", admin, "home_group_id", u.homeGroupId));
	}

	static Map<String, Object> userJson(User u) {
		return o("id", u.id, "uuid", u.uuid, "name", u.name, "mail", u.mail, "birth_year", u.birthYear,
				"area_id", u.areaId, "ward_area_id", u.wardAreaId, "home_group_id", u.homeGroupId,
				"recieve_mail", u.recieveMail, "enable_push_notification", u.enablePushNotification,
				"mail_notify_immediately", u.mailNotifyImmediately, "auto_play", u.autoPlay,
				"disable_city_notification", u.disableCityNotification,
				"disable_ward_notification", u.disableWardNotification,
				"receive_schedule_mail", u.receiveScheduleMail, "created", u.created, "modified", u.modified);
	}

	private static Resp edit(Req r) {
		User u = r.user;
		List<String> errors = new ArrayList<>();
		String mail = r.s("mail", u.mail);
		String password = r.s("password", "");
		String name = r.s("name", u.name);
		if (name.isEmpty()) {
			errors.add("お名前を入力してください");
		}
		if (!MAIL.matcher(mail).matches()) {
			errors.add("メールアドレスが正しくありません");
		} else {
			User other = r.st.userByMail(mail);
			if (other != null && other.id != u.id) {
				errors.add("このメールアドレスは既に登録されています");
			}
		}
		if (!password.isEmpty() && !PASSWORD.matcher(password).matches()) {
			errors.add("パスワードは半角英数字8〜16文字で入力してください");
		}
		int ward = ward(r, errors);
		if (!errors.isEmpty()) {
			return err(errors.toArray(new String[0]));
		}
		u.mail = mail;
		u.name = name;
		if (!password.isEmpty()) {
			u.password = password;
		}
		profile(r, u);
		if (ward != u.wardAreaId) {
			r.st.setHome(u, ward);
		}
		u.modified = Store.now();
		return ok();
	}

	private static Resp token(Req r, String purpose) {
		String t = Store.hex(16);
		r.st.tokens.put(t, new Object[] { r.user.id, purpose });
		return data(o("token", t));
	}

	private static boolean useToken(Req r, String purpose) {
		Object[] t = r.st.tokens.get(r.s("token", ""));
		if (t == null || (Integer) t[0] != r.user.id || !purpose.equals(t[1])) {
			return false;
		}
		r.st.tokens.remove(r.s("token", ""));
		return true;
	}

	private static Resp qrRegister(Req r, String token) {
		Map<String, Object> q = r.st.qrRegistrations.get(token);
		if (q == null) {
			return json(o("error", 1, "message", "QRコードが正しくありません"));
		}
		int ward = Store.num(q.get("ward_area_id"), 0);
		Group g = r.st.wardGroup(ward);
		return json(o("error", 0, "group_name", g == null ? "" : g.name,
				"mail", Store.str(q.get("mail"), ""), "password", Store.str(q.get("password"), ""),
				"name", Store.str(q.get("name"), ""), "group_id", ward,
				"birth_year", Store.num(q.get("birth_year"), 1970),
				"recieve_mail", true, "enable_push_notification", true, "auto_play", false,
				"disable_city_notification", false, "disable_ward_notification", false,
				"mail_notify_immediately", true, "receive_schedule_mail", false));
	}
}
