/*
 * Drives the app end to end under Robolectric against a stub server, checking pushes, the
 * heartbeat alarm and deep links. Each test relies on setUp to register a resident; the
 * administrator then sends messages over HTTP through send, and the test hands an FCM data map to
 * MyFirebaseMessagingService through push. It then follows the notifications, dialogs, started
 * activities and the server's read flags that result. messagePush and voicePush read each
 * message's uuid and title from the server, so a message must be sent before its push is built.
 * The resident logs in before the push arrives, since the app handles pushes in that session.
 */
package jp.belmelia.android.katsuuramate.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static jp.belmelia.android.katsuuramate.Host.ADMIN;
import static jp.belmelia.android.katsuuramate.Host.ADMIN_PASSWORD;
import static jp.belmelia.android.katsuuramate.Host.call;
import static jp.belmelia.android.katsuuramate.Host.count;
import static jp.belmelia.android.katsuuramate.Host.field;
import static jp.belmelia.android.katsuuramate.Host.session;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.tabs.TabLayout;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import jp.belmelia.android.katsuuramate.Host;
import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.AlertDialogActivity;
import jp.belmelia.android.katsuuramate.activity.MainActivity;
import jp.belmelia.android.katsuuramate.activity.TabLayoutActivity;
import jp.belmelia.android.katsuuramate.activity.message.MessageActivity;
import jp.belmelia.android.katsuuramate.activity.message.PushDialogActivity;
import jp.belmelia.android.katsuuramate.activity.user.EditUserActivity;
import jp.belmelia.android.katsuuramate.fcm.MyFirebaseMessagingService;
import jp.belmelia.android.katsuuramate.fragment.RootCityFragment;
import jp.belmelia.android.katsuuramate.fragment.RootMenuFragment;
import jp.belmelia.android.katsuuramate.fragment.RootMyGroupFragment;
import jp.belmelia.android.katsuuramate.fragment.RootWardFragment;
import jp.belmelia.android.katsuuramate.fragment.board.BoardThreadFragment;
import jp.belmelia.android.katsuuramate.fragment.group.CityGroupMenuFragment;
import jp.belmelia.android.katsuuramate.fragment.group.MyGroupListFragment;
import jp.belmelia.android.katsuuramate.fragment.schedule.ScheduleFragment;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.provider.VoiceMessageDBHelper;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;

/**
 * Pushes (text, auto-play and emergency voice, notice), the heartbeat and the deep links.
 * A push is what the server would send, handed to the app's FirebaseMessagingService as Google's service does;
 * the messages it tells of are sent on the stub server by the city's administrator, over HTTP like any device.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

	/**
	 * The resident's credentials serve both the registration in setUp and every later login or
	 * session, so the two must stay in step.
	 */
	private static final String MAIL = "hanako@katsuura.example";
	private static final String PASSWORD = "hanako1234";

	/**
	 * Set afresh in setUp after the server reset; send and the schedule creation post as this
	 * administrator session.
	 */
	private String admin;

	/** On a device Spinner.setSelection only asks for a layout and onItemSelected follows; so here too. */
	@BeforeClass
	public static void realSpinners() {
		// Set once before any test of the class runs, so every Activity built here uses real
		// spinner selection.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@AfterClass
	public static void restoreSpinners() {
		// Cleared after the class so later test classes get Robolectric's default spinner
		// behaviour again.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Before
	public void setUp() throws Exception {
		// Runs before the registration and the admin login below, so both are created on the
		// freshly reset server.
		Host.server().reset();
		// a fresh start of the app: Robolectric keeps static fields from test to test
		PushDialogActivity.active = false;
		// a resident of 本町区 (home group 1021, member of the city group 1) who lets voice messages play
		call(null, "/api/user/new", "mail", MAIL, "password", PASSWORD, "name", "勝浦花子", "area_id", "2",
				"ward_area_id", "21", "birth_year", "1980", "auto_play", "1");
		// Taken after the reset, so the session belongs to this test's server state.
		admin = session(ADMIN, ADMIN_PASSWORD);
	}

	// ---- text-message push

	@Test
	public void textPushShowsTheNotificationAndTheDialogWhichOpensTheMessage() throws Exception {
		// Category 2 is the plain text message used by this group of tests; send returns the
		// server's message id.
		int id = send(2, "title", "断水のお知らせ", "body", "明日9時から断水します。");
		Activity tabs = Host.login(MAIL, PASSWORD);
		assertTrue(tabs instanceof TabLayoutActivity);

		push(messagePush(id, "2", "断水のお知らせ"));
		// The app files a message's notification under 1000 plus the message id, so message 7
		// would be notification 1007.
		Notification n = shadowOf(notifications()).getNotification(1000 + id);
		assertNotNull(n);
		assertEquals("勝浦市", shadowOf(n).getContentTitle());
		// The content text joins from_user_name and subject from the push map with a colon and a
		// space; the title is the group_name.
		assertEquals("勝浦市 管理者: 断水のお知らせ", shadowOf(n).getContentText().toString());

		// settle is given the current top activity and returns whichever activity ends up on top;
		// here it is the dialog activity announcing the push.
		Activity top = Host.settle(tabs, 500, 10000);
		assertTrue(top.getClass().getName(), top instanceof AlertDialogActivity);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("断水のお知らせ"));
		click(AlertDialog.BUTTON_POSITIVE);
		// The positive button opens the message, so the next top activity is MessageActivity.
		top = Host.settle(top, 1500, 20000);
		assertTrue(top.getClass().getName(), top instanceof MessageActivity);
		Activity message = top;
		assertTrue(Host.idleUntil(() -> Host.texts(message).contains("明日9時から断水します。"), 10000));
		// Reading is checked on both sides: the server's recipient flag, and exactly one row with
		// this id and read > 0 in the app's local message table.
		assertTrue(Host.idleUntil(() -> read(id) && count(KatsuuraProvider.Message.CONTENTS_URI, "id = ? AND read > 0", id) == 1, 10000));
	}

	@Test
	public void tappingTheNotificationOnTheRunningTabsOpensTheMessage() throws Exception {
		int id = send(2, "title", "ごみ収集日の変更", "body", "祝日も収集します。");
		Activity tabs = Host.login(MAIL, PASSWORD);
		push(messagePush(id, "2", "ごみ収集日の変更"));
		Activity dialog = Host.settle(tabs, 500, 10000);
		click(AlertDialog.BUTTON_NEGATIVE);
		Host.idle();
		assertTrue(dialog.isFinishing());

		// Sending the PendingIntent only records the start request; the running tabs never see it
		// until the next statement delivers it.
		shadowOf(notifications()).getNotification(1000 + id).contentIntent.send();
		Host.idle();
		// the tabs are singleTop and on top: Android hands them the new intent
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(tabs,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// The tabs handle the new intent by opening the message on top of themselves.
		Activity message = Host.settle(tabs, 1500, 20000);
		assertTrue(message.getClass().getName(), message instanceof MessageActivity);
		assertTrue(Host.idleUntil(() -> Host.texts(message).contains("祝日も収集します。"), 10000));
		// Opening the message takes its notification away.
		assertNull(shadowOf(notifications()).getNotification(1000 + id));
		assertTrue(Host.idleUntil(() -> read(id), 10000));
	}

	@Test
	public void aPushForAMessageNoLongerOnTheServerClosesWithAnError() throws Exception {
		int id = send(2, "title", "取り消されたお知らせ", "body", "本文");
		Activity tabs = Host.login(MAIL, PASSWORD);
		// The resident deletes the message through their own session, so the server no longer
		// returns it to the app when the dialog asks.
		call(session(MAIL, PASSWORD), "/api/messages/" + id + "/delete");
		push(messagePush(id, "2", "取り消されたお知らせ"));
		Host.settle(tabs, 500, 10000);
		click(AlertDialog.BUTTON_POSITIVE);
		Activity message = Host.settle(tabs, 1500, 20000);
		assertTrue(message.getClass().getName(), message instanceof MessageActivity);
		// MessageActivity closes by itself once the fetch fails; the toast at the next line
		// carries the error text.
		assertTrue(Host.idleUntil(message::isFinishing, 10000));
		assertEquals("メッセージが取得できませんでした", ShadowToast.getTextOfLatestToast());
	}

	// ---- auto-play and emergency voice push

	@Test
	public void autoPlayVoicePushPlaysTheServersQueueInTurnAndMarksEachRead() throws Exception {
		// Both messages use category 1 with a voice attachment; the normal one is created first
		// and the emergency second.
		int normal = send(1, "title", "防災無線のお知らせ", "auto_play", "1", "attachment:voice.m4a", "m4a-normal");
		int emergency = send(1, "title", "津波警報", "emergency", "1", "attachment:voice.m4a", "m4a-emergency");
		Activity tabs = Host.login(MAIL, PASSWORD);
		// A known volume of 3 lets the test see the raise for the emergency and the restore
		// afterwards.
		audio().setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);

		// Only the normal message is pushed, yet the app fetches the whole auto-play list from the
		// server.
		push(voicePush(normal, "1"));
		// Two entries: the pushed message and the emergency, both taken from the server's list.
		assertEquals(2, new VoiceMessageDBHelper(RuntimeEnvironment.getApplication()).queryAutoPlays().size());
		ActivityController<PushDialogActivity> player = playerStarted(tabs);
		// the emergency first; the volume raised for it; read on the server once it plays
		assertTrue(Host.idleUntil(() -> "津波警報".equals(playing()), 10000));
		assertEquals(audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio().getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(Host.idleUntil(() -> read(emergency), 10000));
		assertFalse(read(normal));

		// Four seconds of main-looper time outlasts the 3-second duration playerStarted gives
		// every file, so the current voice ends and the next one starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(Host.idleUntil(() -> "防災無線のお知らせ".equals(playing()), 10000));
		assertTrue(Host.idleUntil(() -> read(normal), 10000));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// After the last voice the player finishes itself, the local queue is empty and the volume
		// is back at 3.
		assertTrue(Host.idleUntil(() -> player.get().isFinishing(), 10000));
		assertTrue(new VoiceMessageDBHelper(RuntimeEnvironment.getApplication()).queryAutoPlays().isEmpty());
		assertEquals(3, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
		// Running the lifecycle down to destroy keeps the player from lingering while later tests
		// run.
		player.pause().stop().destroy();
	}

	@Test
	public void anEmergencyInterruptsThePlayingMessageWhileAnotherAutoPlayWaitsItsTurn() throws Exception {
		int first = send(1, "title", "一件目", "auto_play", "1", "attachment:voice.m4a", "m4a-1");
		Activity tabs = Host.login(MAIL, PASSWORD);
		push(voicePush(first, "1"));
		// The number of Timer threads before any play starts, compared at the end of the test.
		long timers = timers();
		ActivityController<PushDialogActivity> player = playerStarted(tabs);
		assertTrue(Host.idleUntil(() -> "一件目".equals(playing()), 10000));

		// a second auto-play message while the player is up: queued, no second player
		int second = send(1, "title", "二件目", "auto_play", "1", "attachment:voice.m4a", "m4a-2");
		push(voicePush(second, "1"));
		Host.idle();
		// Null here means the app asked for no second PushDialogActivity while one was already
		// playing.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// an emergency: the player (singleTop, on top) gets it at once
		int emergency = send(1, "title", "津波警報", "emergency", "1", "attachment:voice.m4a", "m4a-3");
		push(voicePush(emergency, "1"));
		Host.idle();
		Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(again.getBooleanExtra("emergency", false));
		// The player is singleTop and on top, so the emergency intent reaches it as a new intent
		// rather than as a new activity.
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(player.get(), again);
		assertTrue(Host.idleUntil(() -> "津波警報".equals(playing()), 10000));

		// then the interrupted one from its start, then the queued one
		for (String title : new String[] { "一件目", "二件目" }) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
			assertTrue(title, Host.idleUntil(() -> title.equals(playing()), 10000));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(Host.idleUntil(() -> player.get().isFinishing() && read(second) && read(emergency), 10000));
		player.pause().stop().destroy();
		// the progress timer of each play, the interrupted one's too, has ended
		assertTrue(Host.idleUntil(() -> timers() == timers, 5000));
	}

	@Test
	public void aVoiceWhoseAudioCannotBeFetchedIsSkippedAndTheNextPlays() throws Exception {
		int gone = send(1, "title", "一件目", "auto_play", "1", "attachment:voice.m4a", "m4a-1");
		int next = send(1, "title", "二件目", "auto_play", "1", "attachment:voice.m4a", "m4a-2");
		Activity tabs = Host.login(MAIL, PASSWORD);
		push(voicePush(next, "1"));
		// The attachment is dropped while holding the monitor of the server object itself.
		synchronized (Host.server()) { // the first one's audio is gone from the server
			// Done after the push has queued both messages but before the player starts, so the
			// first fetch fails.
			Host.server().message(gone).attachment = null;
		}
		ActivityController<PushDialogActivity> player = playerStarted(tabs);
		assertTrue(Host.idleUntil(() -> "二件目".equals(playing()), 10000));
		assertTrue(Host.idleUntil(() -> read(next), 10000));
		// The skipped message takes no playing time; the one remaining voice ends within these 4
		// seconds and the player then closes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(Host.idleUntil(() -> player.get().isFinishing(), 10000));
		// The message whose audio could not be fetched stays unread on the server.
		assertFalse(read(gone));
		player.pause().stop().destroy();
	}

	@Test
	public void aPhoneCallStopsThePlaybackAndTheRestOfTheQueueIsMarkedRead() throws Exception {
		int first = send(1, "title", "一件目", "auto_play", "1", "attachment:voice.m4a", "m4a-1");
		int second = send(1, "title", "二件目", "auto_play", "1", "attachment:voice.m4a", "m4a-2");
		// Granting READ_PHONE_STATE lets the app watch the call state that the test changes below.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Activity tabs = Host.login(MAIL, PASSWORD);
		// "follow silent mode" on: a non-emergency message keeps the user's volume
		ResourceUtil.getInstance(tabs).putPreferenceBoolean("follow_media_volume", true);
		audio().setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);

		push(voicePush(second, "1"));
		ActivityController<PushDialogActivity> player = playerStarted(tabs);
		assertTrue(Host.idleUntil(() -> "一件目".equals(playing()), 10000));
		assertEquals(3, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call is enough: the player is already finishing when the next line checks it,
		// without any idling.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "0470731111");
		assertTrue(player.get().isFinishing());
		player.pause().stop().destroy();
		// The rest of the queue is dropped locally, and on the server both messages are marked
		// read, though the second never played.
		assertTrue(new VoiceMessageDBHelper(RuntimeEnvironment.getApplication()).queryAutoPlays().isEmpty());
		assertTrue(Host.idleUntil(() -> read(first) && read(second), 10000));
	}

	@Test
	public void aVoicePushWithoutTheKeyOrTheSessionIsDroppedAndWithoutAutoPlayItIsAnnouncedLikeText() throws Exception {
		int id = send(1, "title", "回覧のお知らせ", "attachment:voice.m4a", "m4a");
		Activity tabs = Host.login(MAIL, PASSWORD);
		Map<String, String> data = voicePush(id, "1");
		// An id_key other than the one voicePush puts in makes the app drop the push: no
		// notification, and the tabs stay on top.
		data.put("id_key", "00000000000000000000000000000000");
		push(data);
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
		assertTrue(Host.settle(tabs, 500, 5000) instanceof TabLayoutActivity);
		// an auto-play push once the session has ended on the server: the voice list is refused, nothing plays
		call(ResourceUtil.getInstance(tabs).getPreferenceStringCrypted("Cookie", null), "/api/user/logout");
		push(voicePush(id, "1"));
		assertTrue(Host.settle(tabs, 500, 5000) instanceof TabLayoutActivity);
		assertTrue(new VoiceMessageDBHelper(RuntimeEnvironment.getApplication()).queryAutoPlays().isEmpty());

		// auto_play "0" is announced like a text push: a notification, the alert dialog activity,
		// and nothing queued for playing.
		push(voicePush(id, "0"));
		assertNotNull(shadowOf(notifications()).getNotification(1000 + id));
		assertTrue(new VoiceMessageDBHelper(RuntimeEnvironment.getApplication()).queryAutoPlays().isEmpty());
		assertTrue(Host.settle(tabs, 500, 10000) instanceof AlertDialogActivity);
	}

	// ---- notice push

	@Test
	public void noticePushShowsItsNotificationWhichOpensTheApp() throws Exception {
		Activity tabs = Host.login(MAIL, PASSWORD);
		Map<String, String> data = new LinkedHashMap<>();
		// Type 10 is a notice: it has no message id, and its notification goes under the fixed id
		// 1000.
		data.put("notification_type", "10");
		data.put("subject", "メンテナンスのお知らせ");
		data.put("body", "5月10日 2時から4時まで停止します。");
		push(data);
		Notification n = shadowOf(notifications()).getNotification(1000);
		assertEquals("メンテナンスのお知らせ", shadowOf(n).getContentTitle());
		// The body is shown as the notification's big text.
		assertEquals("5月10日 2時から4時まで停止します。", shadowOf(n).getBigText());
		n.contentIntent.send();
		Activity top = Host.settle(tabs, 1500, 20000);
		// The notice's intent starts a new TabLayoutActivity, a different instance from the tabs
		// already running.
		assertTrue(top.getClass().getName(), top instanceof TabLayoutActivity && top != tabs);
	}

	// ---- heartbeat

	@Test
	public void heartbeatSwitchedOnInTheSettingsKeepsReArmingUntilSwitchedOff() throws Exception {
		Activity tabs = Host.login(MAIL, PASSWORD);
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		Activity edit = openSettings(tabs);
		// Switching the heartbeat on brings up a confirmation dialog, which the next line accepts.
		edit.findViewById(R.id.enableHeartBeat).performClick();
		click(AlertDialog.BUTTON_POSITIVE);
		// Taken just before saving, so the alarm must fall between this moment and now, each plus
		// 300000 ms (five minutes).
		long before = System.currentTimeMillis();
		// The right-hand navigation button saves the settings and closes the screen.
		edit.findViewById(R.id.navigationBarRightButton).performClick();
		assertTrue(Host.idleUntil(edit::isFinishing, 10000));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertNotNull(alarm);
		assertTrue(alarm.triggerAtTime >= before + 300000L && alarm.triggerAtTime <= System.currentTimeMillis() + 300000L);
		assertTrue(ResourceUtil.getInstance(tabs).getPreferenceBoolean("heart_beat", false));

		// the alarm goes off: the heartbeats go out and the next alarm is set
		shadowOf(alarms).fireAlarm(alarm);
		Host.idle();
		List<String> sent = new ArrayList<>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			sent.add(i.getAction());
		}
		assertTrue(sent.toString(), sent.contains("com.google.android.intent.action.GTALK_HEARTBEAT")
				&& sent.contains("com.google.android.intent.action.MCS_HEARTBEAT"));
		// Exactly one alarm is left after firing: the one re-armed for the next heartbeat.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

		edit = openSettings(tabs);
		edit.findViewById(R.id.enableHeartBeat).performClick();
		// Switching off is saved without any dialog being clicked.
		edit.findViewById(R.id.navigationBarRightButton).performClick();
		assertTrue(Host.idleUntil(edit::isFinishing, 10000));
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		assertFalse(ResourceUtil.getInstance(tabs).getPreferenceBoolean("heart_beat", true));
	}

	// ---- deep links

	@Test
	public void deepLinkToAScheduleOpensItInTheCityTab() throws Exception {
		// field pulls schedule_id out of the creation response; the schedule is made in the city
		// group 1.
		int id = Integer.parseInt(field(call(admin, "/api/groups/1/schedules/new", "title", "防災訓練", "place", "市民会館",
				"begin_datetime", "2030-09-01 09:00:00", "end_datetime", "2030-09-01 12:00:00"), "schedule_id"));
		// the schedule screen shows the stored schedule (it closes when the row isn't there yet): the user
		// has seen the city's schedule list before
		Activity home = Host.login(MAIL, PASSWORD);
		// Opening the city's schedule list stores the schedule locally, which the schedule screen
		// needs to stay open.
		Host.await(home, CityGroupMenuFragment.class).getView().findViewById(R.id.scheduleButton).performClick();
		assertTrue(Host.idleUntil(() -> count(KatsuuraProvider.Schedule.CONTENTS_URI, "id = ?", id) == 1, 10000));
		// Path /g/1/schedules/<id> should open the schedule in tab 0, the city tab.
		Activity tabs = link("katsuuramate://android?p=/g/1/schedules/" + id);
		assertTrue(Host.idleUntil(() -> shown(tabs, 0) instanceof ScheduleFragment
				&& Host.texts(tabs).contains("防災訓練"), 10000));
		// The server records the resident among those who have read the schedule.
		assertTrue(Host.idleUntil(() -> Host.server().schedules().get(1).readBy.contains(Host.server().userByMail(MAIL).id), 10000));
	}

	@Test
	public void deepLinksOpenAMessageAUserGroupsBoardAndTheGroupList() throws Exception {
		int message = send(2, "title", "避難所の開設", "body", "市民会館を開設しました。");
		String mine = session(MAIL, PASSWORD);
		// The resident creates the group, which makes it theirs, and then a board inside it.
		int group = Integer.parseInt(field(call(mine, "/api/groups/new", "name", "釣りの会"), "group_id"));
		int board = Integer.parseInt(field(call(mine, "/api/groups/" + group + "/boards/new", "title", "次回の釣行",
				"body", "日曜の朝です。"), "board_id"));
		Host.login(MAIL, PASSWORD);

		Activity top = link("katsuuramate://android?p=/g/1/messages/" + message);
		Activity shown = Host.settle(top, 1500, 20000);
		assertTrue(shown.getClass().getName(), shown instanceof MessageActivity);
		assertTrue(Host.idleUntil(() -> Host.texts(shown).contains("市民会館を開設しました。") && read(message), 10000));

		// A board link opens its thread in tab 2, the user's-groups tab.
		Activity tabs2 = link("katsuuramate://android?p=/g/" + group + "/boards/" + board);
		assertTrue(Host.idleUntil(() -> shown(tabs2, 2) instanceof BoardThreadFragment
				&& Host.texts(tabs2).contains("次回の釣行"), 10000));

		// This link has no p parameter; it opens the group list in tab 2.
		Activity tabs3 = link("katsuuramate://og/list");
		assertTrue(Host.idleUntil(() -> shown(tabs3, 2) instanceof MyGroupListFragment, 10000));
	}

	// ---- the host and the other side

	/** A button of the alert dialog on screen. */
	private static void click(int which) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
	}

	/**
	 * The system notification manager; its shadow holds the notifications the app posted.
	 */
	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The app started from a link (a Japanese user), settled. */
	private static Activity link(String uri) {
		// The language is set to Japanese before every launch, so the text checks in the tests
		// match the screens.
		ResourceUtil.getInstance(RuntimeEnvironment.getApplication()).putPreferenceString("language",
				RuntimeEnvironment.getApplication().getString(R.string.language_japanese));
		// An ACTION_VIEW intent aimed at MainActivity, as the system would deliver for a tapped
		// link.
		return Host.settle(Host.launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))), 1500, 30000);
	}

	/** The screen on top in a tab, when that tab is the selected one. */
	private static Fragment shown(Activity tabs, int tab) {
		// Null while another tab is selected, so a polling caller simply tries again.
		if (((TabLayout) tabs.findViewById(R.id.tabs)).getSelectedTabPosition() != tab) {
			return null;
		}
		// Maps tab index to root fragment: 0 city, 1 ward, 2 my groups, 3 menu; any other index
		// throws ArrayIndexOutOfBoundsException.
		Class<?> root = new Class<?>[] { RootCityFragment.class, RootWardFragment.class, RootMyGroupFragment.class,
				RootMenuFragment.class }[tab];
		for (Fragment f : ((FragmentActivity) tabs).getSupportFragmentManager().getFragments()) {
			if (root.isInstance(f)) {
				// The screen shown in a tab is the child fragment sitting in R.id.content of that
				// tab's root.
				return f.getChildFragmentManager().findFragmentById(R.id.content);
			}
		}
		return null;
	}

	/** MENU tab, 設定, the first row (登録情報変更): the settings screen, once filled from the server. */
	private static Activity openSettings(Activity tabs) {
		((TabLayout) tabs.findViewById(R.id.tabs)).getTabAt(3).select();
		// The menu tab may first show the settings button or may already show the settings list,
		// so either view ends the wait.
		assertTrue(Host.idleUntil(() -> tabs.findViewById(R.id.buttonSettings) != null
				|| tabs.findViewById(R.id.list1) != null, 10000));
		if (tabs.findViewById(R.id.list1) == null) {
			tabs.findViewById(R.id.buttonSettings).performClick();
			assertTrue(Host.idleUntil(() -> tabs.findViewById(R.id.list1) != null, 10000));
		}
		ListView list = tabs.findViewById(R.id.list1);
		// Row 0 is the entry that opens the user's registration form.
		list.performItemClick(null, 0, 0);
		Activity edit = Host.settle(tabs, 1000, 20000);
		assertTrue(edit.getClass().getName(), edit instanceof EditUserActivity);
		EditText name = edit.findViewById(R.id.nameEditText);
		// Waiting for the name filled in from the server makes sure the form has loaded before the
		// caller toggles its switches.
		assertTrue(Host.idleUntil(() -> "勝浦花子".equals(name.getText().toString()), 10000));
		return edit;
	}

	/** The progress timers' threads alive now. */
	private static long timers() {
		// Counts live threads named with the Timer- prefix that java.util.Timer gives its threads
		// by default; any Timer in the process is counted.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	private static AudioManager audio() {
		return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
	}

	/** The read flag of the message's recipient on the server. */
	private static boolean read(int messageId) {
		return Host.server().message(messageId).recipients.get(Host.server().userByMail(MAIL).id).read;
	}

	/** The title in the player dialog. */
	private static String playing() {
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		// A dialog that is missing or dismissed yields null, so a stale title is never reported.
		TextView t = d == null || !d.isShowing() ? null : d.findViewById(R.id.textView);
		return t == null ? null : t.getText().toString();
	}

	/** Starts the player the app asked for (as Android does), each voice file playing 3 seconds. */
	private static ActivityController<PushDialogActivity> playerStarted(Activity top) {
		// Every data source reports a 3000 ms duration with 0 ms preparation, which the 4-second
		// idles in the tests rely on.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		Intent next = null;
		// Polls for up to 10 seconds of wall time, idling on each turn, since the app asks for the
		// player asynchronously.
		for (long end = System.currentTimeMillis() + 10000; next == null && System.currentTimeMillis() < end; ) {
			Host.idle();
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertNotNull(next);
		assertEquals(PushDialogActivity.class.getName(), next.getComponent().getClassName());
		// setup runs create, start and resume; the caller owns the controller and destroys it.
		return Robolectric.buildActivity(PushDialogActivity.class, next).setup();
	}

	private Map<String, String> voicePush(int id, String autoPlay) {
		// Voice pushes always use category 1, with the subject taken from the message's title on
		// the server.
		Map<String, String> d = messagePush(id, "1", Host.server().message(id).title);
		// The key the app accepts in these tests; the test that expects a voice push to be dropped
		// swaps it for another value.
		d.put("id_key", "caddca009d6d2b14b1c22b0d0aad255f");
		// "1" asks for automatic playing; "0" makes the app announce the message like text.
		d.put("auto_play", autoPlay);
		return d;
	}

	private Map<String, String> messagePush(int id, String category, String subject) {
		Map<String, String> d = new LinkedHashMap<>();
		// Type "1" marks a message push, as opposed to "10" for a notice.
		d.put("notification_type", "1");
		d.put("message_id", String.valueOf(id));
		// The uuid comes from the server, so messagePush fails unless the message already exists
		// there.
		d.put("message_uuid", Host.server().message(id).uuid);
		d.put("message_category_id", category);
		d.put("group_id", "1");
		d.put("to_group_id", "1");
		d.put("group_name", "勝浦市");
		d.put("from_user_name", "勝浦市 管理者");
		d.put("subject", subject);
		return d;
	}

	/** Google's push service hands a data message to the app's service, on a worker thread as it does. */
	private static void push(Map<String, String> data) throws InterruptedException {
		MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
		// onMessageReceived runs off the main thread, as it does on a device; the app's own
		// posting back to the main looper is left for the test's idling.
		Thread t = new Thread(() -> service.onMessageReceived(new RemoteMessage("/topics/katsuura", data)));
		t.start();
		// The join waits at most 20 seconds; if the handler is still running, push returns anyway.
		t.join(20000);
	}

	/** The city's administrator sends a message to every member of the city group; returns its id. */
	private int send(int category, String... fields) throws Exception {
		// The six fixed entries go first, followed by the caller's pairs: four field strings, for
		// example, give ten entries.
		String[] all = new String[fields.length + 6];
		System.arraycopy(new String[] { "group_id", "1", "message_category_id", String.valueOf(category),
				"send_all_members", "1" }, 0, all, 0, 6);
		System.arraycopy(fields, 0, all, 6, fields.length);
		// The first call only creates the message and returns its message_id; the message is sent
		// to recipients separately.
		int id = Integer.parseInt(field(call(admin, "/api/messages/new", all), "message_id"));
		call(admin, "/api/messages/" + id + "/send");
		return id;
	}
}
