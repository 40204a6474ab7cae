/*
 * Part of the stand-in for the app's server (see StubServer): the state, held in memory and seeded
 * from seed.json beside the sources. Entities are plain classes with public fields so tests can read them.
 */
package jp.belmelia.android.katsuuramate.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store {

	public static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	public static final int CITY = 1;
	public static final int OUTSIDE = 2;
	public static final int USER_GROUP_MIN = 50000;
	private static final SecureRandom RANDOM = new SecureRandom();

	public static class Area {
		public int id, type, sort;
		public Integer parent;
		public String name;
	}

	public static class User {
		public int id, birthYear, areaId = -1, wardAreaId = -1, homeGroupId = OUTSIDE;
		public String uuid, mail, name = "", password, created, modified;
		public int recieveMail = 1, enablePushNotification = 1, mailNotifyImmediately = 1, autoPlay;
		public int disableCityNotification, disableWardNotification, receiveScheduleMail;
		/** generated trial address (registration "仮登録") */
		public boolean provisional;
	}

	public static class Group {
		public int id, groupType, areaId, wardAreaId, sortNumber, visible = 1, joinable = 1;
		public String uuid, name, profile = "", catchCopy = "", urlPc, urlSp, created;
		/** path of the icon below the base URL ("" none) */
		public String icon = "", banner = "";
		/** garbage groups: kind 1 burnable, 2 plastic, 3 cans, 4 metal; block "A"/"B" */
		public int garbageKind;
		public String garbageBlock = "";
	}

	public static class Member {
		public int groupId, userId;
		public boolean admin;
		public String created;
	}

	public static class Blob {
		public final byte[] bytes;
		public final String mime;

		public Blob(byte[] bytes, String mime) {
			this.bytes = bytes;
			this.mime = mime;
		}
	}

	public static class Recipient {
		public int userId;
		public boolean read, deleted;
		public String readAt;
	}

	public static class Message {
		public int id, category, typeId = 1, groupId, toGroupId, fromUserId, replyId, recordingTime;
		public String uuid, fromUserName = "", title = "", body = "", bodyText = "", created, modified;
		public boolean sendAll, replyToAdmin, allowReply, requireRead, emergency, autoPlay, reserved;
		/** reserved delivery time, null = at once */
		public String deliveryDatetime;
		/** set by the send call */
		public boolean sendCalled, senderDeleted;
		public List<Integer> userIds = new ArrayList<>();
		public Blob attachment;
		/** other posted fields (bgm_id, effect_ids, timings, format, ...) */
		public Map<String, List<String>> extra = new LinkedHashMap<>();
		public Map<Integer, Recipient> recipients = new LinkedHashMap<>();
	}

	public static class Board {
		public int id, groupId, toGroupId, replyId, userId;
		public String uuid, userName = "", title = "", body = "", created, modified, lastReplied;
		public Blob attachment;
	}

	public static class Choice {
		public int id, enqueteId;
		public String title;
	}

	public static class Answer {
		public int id, enqueteId, userId;
		public String userName, created;
		/** enquete_choice_answer id -> choice id */
		public Map<Integer, Integer> choiceAnswers = new LinkedHashMap<>();
	}

	public static class Enquete {
		public int id, groupId, toGroupId, userId, answerMultiple;
		public String userName = "", title = "", body = "", deadline, created, modified;
		public List<Choice> choices = new ArrayList<>();
		public List<Answer> answers = new ArrayList<>();
	}

	public static class Schedule {
		public int id, groupId, toGroupId, userId, allday, garbage;
		public String userName = "", title = "", body = "", place = "", icon = "", begin, end, created, modified;
		public Set<Integer> readBy = new HashSet<>();
	}

	public static class Device {
		public String token, type, device, language, created;
		public Integer userId;
	}

	public static class Invite {
		public String code, created;
		public int groupId, userId;
	}

	public final Map<Integer, Area> areas = new LinkedHashMap<>();
	public final Map<Integer, User> users = new LinkedHashMap<>();
	public final Map<Integer, Group> groups = new LinkedHashMap<>();
	public final List<Member> members = new ArrayList<>();
	public final Map<String, Integer> sessions = new HashMap<>();
	/** one-time tokens: token -> {userId, purpose} */
	public final Map<String, Object[]> tokens = new HashMap<>();
	public final Map<String, Invite> invites = new HashMap<>();
	/** "userId:groupId" of invitations a user has looked at (allows joining closed groups) */
	public final Set<String> invited = new HashSet<>();
	public final Map<String, Map<String, Object>> qrRegistrations = new LinkedHashMap<>();
	public final Map<Integer, Message> messages = new LinkedHashMap<>();
	public final Map<Integer, Board> boards = new LinkedHashMap<>();
	public final Map<Integer, Enquete> enquetes = new LinkedHashMap<>();
	public final Map<Integer, Schedule> schedules = new LinkedHashMap<>();
	public final Map<String, Device> devices = new LinkedHashMap<>();
	public final List<Map<String, Object>> evacuationPlaces = new ArrayList<>();
	public final List<Map<String, Object>> informations = new ArrayList<>();
	public final List<String> reservationTimes = new ArrayList<>();
	/** uploaded files by path below the base URL (group icons) */
	public final Map<String, Blob> files = new HashMap<>();
	private final Map<String, Integer> seq = new HashMap<>();

	// ---- helpers ------------------------------------------------------------------------------

	public static String now() {
		return LocalDateTime.now().format(DATE);
	}

	/** Parses yyyy-MM-dd HH:mm[:ss]; null when not a date. */
	public static LocalDateTime parseDate(String s) {
		if (s == null) {
			return null;
		}
		s = s.trim();
		if (s.length() == 16) {
			s += ":00";
		}
		try {
			return LocalDateTime.parse(s, DATE);
		} catch (RuntimeException e) {
			return null;
		}
	}

	public static String hex(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	public static String uuid() {
		return hex(16);
	}

	public static boolean checkPassword(User u, String password) {
		return password != null && password.equals(u.password);
	}

	/** Next id of a kind, at least min. */
	public int next(String kind, int min) {
		int v = Math.max(seq.getOrDefault(kind, 0) + 1, min);
		seq.put(kind, v);
		return v;
	}

	private void bump(String kind, int used) {
		seq.put(kind, Math.max(seq.getOrDefault(kind, 0), used));
	}

	public User userByMail(String mail) {
		if (mail == null) {
			return null;
		}
		for (User u : users.values()) {
			if (u.mail.equalsIgnoreCase(mail.trim())) {
				return u;
			}
		}
		return null;
	}

	public Member member(int groupId, int userId) {
		for (Member m : members) {
			if (m.groupId == groupId && m.userId == userId) {
				return m;
			}
		}
		return null;
	}

	public boolean isMember(int groupId, int userId) {
		return member(groupId, userId) != null;
	}

	public boolean isAdmin(int groupId, int userId) {
		Member m = member(groupId, userId);
		return m != null && m.admin;
	}

	public Member addMember(int groupId, int userId, boolean admin) {
		Member m = member(groupId, userId);
		if (m == null) {
			m = new Member();
			m.groupId = groupId;
			m.userId = userId;
			m.created = now();
			members.add(m);
		}
		m.admin |= admin;
		return m;
	}

	public void removeMember(int groupId, int userId) {
		members.removeIf(m -> m.groupId == groupId && m.userId == userId);
	}

	public List<Member> membersOf(int groupId) {
		List<Member> l = new ArrayList<>();
		for (Member m : members) {
			if (m.groupId == groupId) {
				l.add(m);
			}
		}
		return l;
	}

	/** Ward group of a ward area id, or null. */
	public Group wardGroup(int wardAreaId) {
		for (Group g : groups.values()) {
			if (g.groupType == 4 && g.wardAreaId == wardAreaId) {
				return g;
			}
		}
		return null;
	}

	/** Official groups: only admins send/post; user groups (id >= 50000): every member. */
	public boolean mayPost(int groupId, int userId) {
		return groupId >= USER_GROUP_MIN ? isMember(groupId, userId) : isAdmin(groupId, userId);
	}

	/** Makes the user live in a ward (ward area id > 0 with a ward group) or outside the city. */
	public void setHome(User u, int wardAreaId) {
		Group old = groups.get(u.homeGroupId);
		if (old != null && !isAdmin(old.id, u.id)) {
			removeMember(old.id, u.id);
		}
		Group g = wardAreaId > 0 ? wardGroup(wardAreaId) : null;
		if (g == null) {
			u.areaId = -1;
			u.wardAreaId = -1;
			u.homeGroupId = OUTSIDE;
		} else {
			Area ward = areas.get(wardAreaId);
			u.wardAreaId = wardAreaId;
			u.areaId = ward != null && ward.parent != null ? ward.parent : g.areaId;
			u.homeGroupId = g.id;
		}
		addMember(CITY, u.id, false);
		addMember(u.homeGroupId, u.id, false);
	}

	public void deleteUser(int userId) {
		users.remove(userId);
		members.removeIf(m -> m.userId == userId);
		sessions.values().removeIf(v -> v == userId);
		tokens.values().removeIf(v -> (Integer) v[0] == userId);
		devices.values().removeIf(d -> d.userId != null && d.userId == userId);
		invites.values().removeIf(i -> i.userId == userId);
	}

	/** A delivered message: sent, and its reserved time (if any) reached. */
	public static boolean delivered(Message m) {
		return m.sendCalled && (m.deliveryDatetime == null || m.deliveryDatetime.compareTo(now()) <= 0);
	}

	// ---- seed ---------------------------------------------------------------------------------

	/** Finds seed.json: system property stubserver.seed, the class path, then stubs/server/ under the working directory. */
	static String readSeed() throws IOException {
		String prop = System.getProperty("stubserver.seed");
		if (prop != null) {
			return Files.readString(Paths.get(prop), StandardCharsets.UTF_8);
		}
		for (String res : new String[] { "/seed.json", "/jp/belmelia/android/katsuuramate/server/seed.json" }) {
			try (InputStream in = Store.class.getResourceAsStream(res)) {
				if (in != null) {
					return new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
		}
		List<Path> dirs = new ArrayList<>();
		dirs.add(Paths.get("").toAbsolutePath());
		try {
			// the compiled classes' folder (e.g. target/test-classes) and its parents
			dirs.add(Paths.get(Store.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		} catch (Exception | Error e) {
			// no code source: the working directory alone is searched
		}
		for (Path dir : dirs) {
			for (Path d = dir; d != null; d = d.getParent()) {
				Path path = d.resolve("stubs/server/seed.json");
				if (Files.isRegularFile(path)) {
					return Files.readString(path, StandardCharsets.UTF_8);
				}
			}
		}
		throw new IOException("seed.json not found (class path, stubs/server/ above the working directory, or -Dstubserver.seed=)");
	}

	@SuppressWarnings("unchecked")
	static Store seed(String text) {
		Map<String, Object> root = (Map<String, Object>) Json.parse(text);
		Store st = new Store();
		String created = str(root.get("created"), "2024-04-01 00:00:00");
		for (Map<String, Object> m : list(root.get("areas"))) {
			Area a = new Area();
			a.id = num(m.get("id"), 0);
			a.type = num(m.get("area_type"), 2);
			a.parent = m.get("area_id") == null ? null : num(m.get("area_id"), 0);
			a.name = str(m.get("name"), "");
			a.sort = num(m.get("sort_number"), a.id);
			st.areas.put(a.id, a);
		}
		for (Map<String, Object> m : list(root.get("groups"))) {
			Group g = new Group();
			g.id = num(m.get("id"), 0);
			g.uuid = str(m.get("uuid"), uuid());
			g.name = str(m.get("name"), "");
			g.profile = str(m.get("profile"), "");
			g.catchCopy = str(m.get("catch_copy"), "");
			g.groupType = num(m.get("group_type"), 10);
			g.wardAreaId = num(m.get("ward_area_id"), 0);
			Area ward = st.areas.get(g.wardAreaId);
			g.areaId = num(m.get("area_id"), ward != null && ward.parent != null ? ward.parent : 0);
			g.sortNumber = num(m.get("sort_number"), g.id);
			g.visible = num(m.get("visible"), 1);
			g.joinable = num(m.get("is_joinable"), 1);
			g.urlPc = (String) m.get("url_pc");
			g.urlSp = (String) m.get("url_sp");
			g.icon = str(m.get("icon"), "/files/groups/" + g.id + ".png");
			g.banner = str(m.get("banner"), "");
			g.garbageKind = num(m.get("garbage_kind"), 0);
			g.garbageBlock = str(m.get("garbage_block"), "");
			g.created = str(m.get("created"), created);
			st.groups.put(g.id, g);
		}
		for (Map<String, Object> m : list(root.get("users"))) {
			User u = new User();
			u.id = num(m.get("id"), 0);
			st.bump("user", u.id);
			u.uuid = str(m.get("uuid"), uuid());
			u.mail = str(m.get("mail"), "");
			u.name = str(m.get("name"), "");
			u.password = str(m.get("password"), "");
			u.birthYear = num(m.get("birth_year"), 1970);
			u.autoPlay = num(m.get("auto_play"), 0);
			u.created = u.modified = created;
			st.users.put(u.id, u);
			st.setHome(u, num(m.get("ward_area_id"), -1));
			for (Object gid : (List<Object>) m.getOrDefault("admin_of", new ArrayList<>())) {
				st.addMember(num(gid, 0), u.id, true);
			}
			for (Object gid : (List<Object>) m.getOrDefault("member_of", new ArrayList<>())) {
				st.addMember(num(gid, 0), u.id, false);
			}
		}
		for (Member mm : st.members) {
			mm.created = created;
		}
		for (Map<String, Object> m : list(root.get("schedules"))) {
			Schedule s = new Schedule();
			s.id = st.next("schedule", 1);
			s.groupId = s.toGroupId = num(m.get("group_id"), CITY);
			Group g = st.groups.get(s.groupId);
			s.userName = str(m.get("user_name"), g == null ? "" : g.name);
			s.title = str(m.get("title"), "");
			s.body = str(m.get("body"), "");
			s.place = str(m.get("place"), "");
			s.begin = (String) m.get("begin_datetime");
			s.end = (String) m.get("end_datetime");
			s.allday = num(m.get("allday"), 0);
			s.garbage = num(m.get("garbage"), 0);
			s.icon = str(m.get("icon"), "");
			s.created = s.modified = created;
			st.schedules.put(s.id, s);
		}
		for (Map<String, Object> m : list(root.get("evacuation_places"))) {
			st.evacuationPlaces.add(new LinkedHashMap<>(m));
		}
		for (Map<String, Object> m : list(root.get("informations"))) {
			Map<String, Object> info = new LinkedHashMap<>(m);
			info.putIfAbsent("url", "/pages/info/" + num(m.get("id"), 0));
			st.informations.add(info);
		}
		for (Map<String, Object> m : list(root.get("qr_registrations"))) {
			st.qrRegistrations.put(str(m.get("token"), ""), new LinkedHashMap<>(m));
		}
		for (Object t : (List<Object>) root.getOrDefault("reservation_times", new ArrayList<>())) {
			st.reservationTimes.add(String.valueOf(t));
		}
		return st;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(Object o) {
		return o == null ? new ArrayList<>() : (List<Map<String, Object>>) o;
	}

	static int num(Object o, int def) {
		if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		if (o instanceof String) {
			try {
				return Integer.parseInt(((String) o).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
		return def;
	}

	static String str(Object o, String def) {
		return o == null ? def : String.valueOf(o);
	}
}
