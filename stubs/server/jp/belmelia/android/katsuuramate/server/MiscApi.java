/*
 * Part of the stand-in for the app's server (see StubServer): evacuation places, notices,
 * push-token devices, and the non-API URLs: plain static HTML pages generated here, each holding its title
 * (terms, reminder, FAQ, press release, garbage calendars, notice pages, ...) and the served files
 * (group icons, message/board attachments, placeholder images).
 */
package jp.belmelia.android.katsuuramate.server;

import static jp.belmelia.android.katsuuramate.server.Json.o;
import static jp.belmelia.android.katsuuramate.server.StubServer.bin;
import static jp.belmelia.android.katsuuramate.server.StubServer.data;
import static jp.belmelia.android.katsuuramate.server.StubServer.err;
import static jp.belmelia.android.katsuuramate.server.StubServer.html;
import static jp.belmelia.android.katsuuramate.server.StubServer.json;
import static jp.belmelia.android.katsuuramate.server.StubServer.ok;
import static jp.belmelia.android.katsuuramate.server.StubServer.status;
import static jp.belmelia.android.katsuuramate.server.StubServer.url;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.belmelia.android.katsuuramate.server.StubServer.Req;
import jp.belmelia.android.katsuuramate.server.StubServer.Resp;
import jp.belmelia.android.katsuuramate.server.Store.Board;
import jp.belmelia.android.katsuuramate.server.Store.Device;
import jp.belmelia.android.katsuuramate.server.Store.Message;

final class MiscApi {

	private static final String[][] PAGES = {
		{ "terms_of_use", "利用規約" },
		{ "terms_of_member", "会員規約" },
		{ "reminder", "パスワードをお忘れの方" },
		{ "faq", "よくある質問" },
		{ "what_is_official", "公式グループとは" },
	};

	private MiscApi() {
	}

	static void register(StubServer s) {
		s.route(false, "/api/evacuation_places", (r, m) -> {
			List<Object> l = new ArrayList<>();
			for (Map<String, Object> p : r.st.evacuationPlaces) {
				l.add(o("id", Store.num(p.get("id"), 0), "title", Store.str(p.get("title"), ""),
						"text", Store.str(p.get("text"), ""), "lat", p.get("lat"), "lng", p.get("lng"),
						"tsunami", Boolean.TRUE.equals(p.get("tsunami")), "image", url(r, Store.str(p.get("image"), ""))));
			}
			return data(o("evacuation_places", l));
		});
		s.route(false, "/information/information.php", (r, m) -> {
			List<Object> l = new ArrayList<>();
			for (Map<String, Object> i : r.st.informations) {
				l.add(o("id", Store.num(i.get("id"), 0), "title", Store.str(i.get("title"), ""),
						"url", Store.str(i.get("url"), ""), "created", Store.str(i.get("created"), "")));
			}
			return json(o("error", 0, "informations", l));
		});
		s.route(false, "/api/devices/add", (r, m) -> addDevice(r, false));
		s.route(true, "/api/devices/add_wl", (r, m) -> addDevice(r, true));
		s.route(false, "/api/devices/delete", (r, m) -> {
			Device d = r.st.devices.get(r.s("token", ""));
			if (d == null || d.userId != null && d.userId != r.user.id) {
				return err("端末が見つかりません");
			}
			r.st.devices.remove(d.token);
			return ok();
		});
		// pages
		s.route(true, "/pr/(index|first)\\.php", (r, m) -> html("Press release (" + r.s("l", "ja") + ")"));
		s.route(true, "/pages/([a-z_]+)", (r, m) -> {
			for (String[] p : PAGES) {
				if (p[0].equals(m.group(1))) {
					return html(p[1]);
				}
			}
			return status(404, html("ページが見つかりません"));
		});
		s.route(true, "/pages/garbage/(a|b)", (r, m) -> html("燃やせるゴミ収集日 " + m.group(1).toUpperCase() + "ブロック"));
		s.route(true, "/pages/info/(\\d+)", (r, m) -> {
			for (Map<String, Object> i : r.st.informations) {
				if (Store.num(i.get("id"), 0) == Store.num(m.group(1), -1)) {
					return html(Store.str(i.get("title"), ""));
				}
			}
			return status(404, html("お知らせが見つかりません"));
		});
		s.route(true, "/og/list", (r, m) -> html("公式グループ一覧"));
		s.route(true, "/qr/(invite|register)/(.+)", (r, m) -> html("かつうらメイト"));
		// files
		s.route(true, "/katsuura/image\\.php", (r, m) -> messageFile(r, r.s("file", "")));
		s.route(true, "/files/messages/(.+)", (r, m) -> messageFile(r, m.group(1)));
		s.route(true, "/files/boards/(.+)", (r, m) -> {
			String uuid = m.group(1).replaceAll("\\..*$", "");
			for (Board b : r.st.boards.values()) {
				if (b.uuid.equals(uuid) && b.attachment != null) {
					return bin(b.attachment.bytes, b.attachment.mime);
				}
			}
			return status(404, err("ファイルが見つかりません"));
		});
		s.route(true, "(/files/.+|/groups/.+)", (r, m) -> {
			Store.Blob f = r.st.files.get(m.group(1));
			if (f != null) {
				return bin(f.bytes, f.mime);
			}
			if (m.group(1).matches(".*\\.(png|jpg|jpeg|gif)")) {
				return bin(StubServer.placeholderPng(), "image/png");
			}
			return status(404, err("ファイルが見つかりません"));
		});
	}

	private static Resp messageFile(Req r, String name) {
		String uuid = name.replaceAll("\\..*$", "");
		for (Message msg : r.st.messages.values()) {
			if (msg.uuid.equals(uuid) && msg.attachment != null) {
				return bin(msg.attachment.bytes, msg.attachment.mime);
			}
		}
		return status(404, err("ファイルが見つかりません"));
	}

	private static Resp addDevice(Req r, boolean wl) {
		String token = r.s("token", "");
		if (token.isEmpty()) {
			return err("トークンがありません");
		}
		Device d = r.st.devices.get(token);
		if (d == null) {
			d = new Device();
			d.token = token;
			d.created = Store.now();
			r.st.devices.put(token, d);
		}
		d.type = r.s("type", "google");
		d.device = r.s("device", "");
		if (wl) {
			d.language = r.s("language", null);
		}
		if (r.user != null) {
			d.userId = r.user.id;
		}
		return ok();
	}
}
