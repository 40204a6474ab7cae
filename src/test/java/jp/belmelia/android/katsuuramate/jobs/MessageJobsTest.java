/*
 * Robolectric tests that drive the app's message screens from tap to server: the group inbox and
 * outbox, the send menu, recipient picking, recorded voice and typed text messages, reservations,
 * reading, replies and deleting. Each test resets the in-process server, registers residents,
 * often posts messages straight through the API with send(), then taps through the activities.
 * Robolectric does not start activities itself, so open() launches each intent the app starts and
 * back() hands a finished activity's result to its caller. These helpers must run in the order the
 * app opens screens, one open() after each tap that starts one. Two shadows are registered: one
 * posts query answers later, and one writes the static Microphone.sound into each recording.
 */
package jp.belmelia.android.katsuuramate.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static jp.belmelia.android.katsuuramate.Host.ADMIN;
import static jp.belmelia.android.katsuuramate.Host.ADMIN_PASSWORD;
import static jp.belmelia.android.katsuuramate.Host.call;
import static jp.belmelia.android.katsuuramate.Host.click;
import static jp.belmelia.android.katsuuramate.Host.count;
import static jp.belmelia.android.katsuuramate.Host.dialogList;
import static jp.belmelia.android.katsuuramate.Host.field;
import static jp.belmelia.android.katsuuramate.Host.find;
import static jp.belmelia.android.katsuuramate.Host.register;
import static jp.belmelia.android.katsuuramate.Host.rowTexts;
import static jp.belmelia.android.katsuuramate.Host.session;
import static jp.belmelia.android.katsuuramate.Host.tabView;
import static jp.belmelia.android.katsuuramate.Host.tabs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import jp.belmelia.android.katsuuramate.Gallery;
import jp.belmelia.android.katsuuramate.Host;
import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.TabLayoutActivity;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.server.Store;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;

/** Messages: the boxes, the send menu, recipients, voice and text messages, reading, replies, deleting. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { MessageJobsTest.AndroidAsyncQueryHandler.class, MessageJobsTest.Microphone.class })
public class MessageJobsTest {

	// These addresses register the residents, and id() later maps them back to their server user
	// ids for recipient checks.
	private static final String TARO = "taro@katsuura.example";
	private static final String JIRO = "jiro@katsuura.example";
	private static final String SABURO = "saburo@katsuura.example";
	private static final String TARO_PASSWORD = "taro1234";
	// The Microphone shadow writes these bytes into each recording, and the tests compare uploaded
	// attachments and the played-back cache file against them byte for byte.
	private static final byte[] VOICE = "recorded voice (mp4)".getBytes(StandardCharsets.UTF_8);

	// These hold the session values from session() and register(), which send() and call() pass as
	// their cookie to act through the API without the UI.
	private String admin;
	private String taro;
	private String jiro;

	@Before
	public void setUp() throws Exception {
		// The reset runs first, so messages().get(0) and the like index only this test's messages,
		// and earlier sessions are forgotten.
		Host.server().reset();
		Gallery.install();
		// the device plays any sound it is given: three seconds long
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// the user has let the app use the microphone, which hears a voice
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// Because the field is static, it is set here again on every run, so a test that set it to
		// null cannot silence the microphone for later tests.
		Microphone.sound = VOICE;
		// The admin session is taken after the reset, because the reset drops every earlier
		// session.
		admin = session(ADMIN, ADMIN_PASSWORD);
		// two residents of 本町区 (members of the city group 1 and the ward group 1021)
		taro = register(TARO, "勝浦太郎", 21);
		// Jiro is registered after Taro, and that registration order is the recipient order later
		// checked for send-all messages.
		jiro = register(JIRO, "勝浦次郎", 21);
	}

	@Test
	public void theAdminSeesTheGroupsInboxAndOutbox() throws Exception {
		// Taro's message goes to the city group with reply_to_admin, so it should show in the
		// admin's inbox, while the admin's own send-all message shows only in the outbox.
		int fromTaro = send(taro, 1, 2, "reply_to_admin", "1", "title", "ゴミ置き場について", "body", "網が破れています。");
		int toAll = send(admin, 1, 2, "send_all_members", "1", "title", "防災訓練のお知らせ", "body", "9月1日です。");
		Activity tabs = tabs(ADMIN, ADMIN_PASSWORD);

		click(find(tabs, R.id.messageBoxButton));
		// The list loads through the posted query callback, so the test polls until both the box
		// header and the row have appeared.
		assertTrue(Host.idleUntil(() -> Host.texts(tabView(tabs)).contains("勝浦市 受信BOX")
				&& Host.texts(tabView(tabs)).contains("ゴミ置き場について"), 10000));
		assertFalse(Host.texts(tabView(tabs)).contains("防災訓練のお知らせ"));
		// The message must also have reached the local provider, stored under the city group 1 as
		// its receiving group.
		assertEquals(1, count(KatsuuraProvider.Message.CONTENTS_URI, "id=? AND to_group_id=1", fromTaro));

		// The back icon returns to the group menu, where the outbox button lives.
		click(find(tabs, R.id.navigationBarBackIcon));
		click(find(tabs, R.id.outBoxButton));
		assertTrue(Host.idleUntil(() -> Host.texts(tabView(tabs)).contains("勝浦市 送信BOX")
				&& Host.texts(tabView(tabs)).contains("防災訓練のお知らせ"), 10000));
		assertFalse(Host.texts(tabView(tabs)).contains("ゴミ置き場について"));
		// In the outbox rows the sender is user id 1, the admin, as the reply test also shows when
		// it checks the admin's recipient id.
		assertEquals(1, count(KatsuuraProvider.OutboxMessage.CONTENTS_URI, "id=? AND group_id=1 AND from_user_id=1", toAll));
	}

	@Test
	public void theAdminChoosesAnEmergencyVoiceMessage() throws Exception {
		Activity tabs = tabs(ADMIN, ADMIN_PASSWORD);
		click(find(tabs, R.id.sendMessageButton));
		// The city admin's menu has three choices, while a member in a user group gets only the
		// first two.
		assertEquals(List.of("音声メッセージ", "テキストメッセージ", "緊急時発信モード"), rowTexts(dialogList()));
		Host.clickRow(dialogList(), "緊急時発信モード");
		// Choosing the emergency mode asks first, and only its positive button goes on to start
		// the form.
		AlertDialog sure = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("緊急発信モードで送信しますか？", shadowOf(sure).getMessage().toString());
		click(sure.getButton(AlertDialog.BUTTON_POSITIVE));
		// Only one screen opens here, with no member picker before the form, unlike voiceForm(),
		// which opens two.
		Activity form = open().activity;
		record(form, "津波警報", 3);
		assertTrue(Host.texts(form).contains("緊急時発信モード（音声）"));
		// no auto-play or reservation options: an emergency always plays, at once
		assertFalse(form.findViewById(R.id.layoutNormalVoice).isShown());

		click(find(form, R.id.button_sound_confirm_send));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// The question sits in the dialog's custom view rather than its message, so the texts are
		// read from the whole decor view.
		assertTrue(Host.texts(ask.getWindow().getDecorView()).toString().contains("本当に「緊急発信モード」でメッセージを送信しますか？"));
		click(ask.getButton(AlertDialog.BUTTON_POSITIVE));
		// resultDialog() waits for the sender's final dialog, and its OK button finishes the form.
		click(resultDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(Host.idleUntil(form::isFinishing, 10000));
		Store.Message m = Host.server().messages().get(0);
		// The test never set these flags, so the emergency choice alone must make the message
		// auto-play, go to all members and be delivered at once.
		assertTrue(m.emergency && m.autoPlay && m.sendAll && Store.delivered(m));
		assertEquals("津波警報", m.title);
	}

	@Test
	public void aMemberPicksTheRecipientsOfATextInAUserGroup() throws Exception {
		// userGroup() makes 釣り仲間 with Taro, Jiro and Saburo, so Saburo exists only in tests that
		// call it.
		int group = userGroup();
		Activity tabs = tabs(TARO, TARO_PASSWORD);
		openUserGroup(tabs, "釣り仲間");
		click(find(tabs, R.id.sendMessageButton));
		assertEquals(List.of("音声メッセージ", "テキストメッセージ"), rowTexts(dialogList()));
		Host.clickRow(dialogList(), "テキストメッセージ");
		Activity members = open().activity;
		// The picker lists the group name, a send-all row and every member, the sender included.
		assertTrue(Host.idleUntil(() -> Host.texts(members).containsAll(List.of("釣り仲間", "全員に送信", "勝浦太郎", "勝浦次郎", "勝浦三郎")), 10000));
		// Appending the group id to the member URI selects that group's members, and there are
		// three of them.
		assertEquals(3, count(Uri.parse(KatsuuraProvider.GroupMember.CONTENTS_URI + "/" + group), null));

		// Send-all fills the recipient line with the other members, and the test then uses the
		// left button and a single row to narrow it to Jiro.
		click(find(members, R.id.sendAllMemberList));
		String all = ((TextView) find(members, R.id.recipientTextView)).getText().toString();
		assertTrue(all, all.startsWith("宛先：") && all.contains("勝浦次郎") && all.contains("勝浦三郎"));
		click(find(members, R.id.navigationBarLeftButton));
		clickRow(members, android.R.id.list, "勝浦次郎");
		// The right button here confirms the picked recipients, and pressed again after the
		// subject and body are typed, it sends.
		click(find(members, R.id.navigationBarRightButton));
		assertEquals("宛先：勝浦次郎", ((TextView) find(members, R.id.recipientTextView)).getText().toString());
		((EditText) find(members, R.id.subjectEditText)).setText("明日の釣り");
		((EditText) find(members, R.id.bodyEditText)).setText("5時に港で。");
		click(find(members, R.id.navigationBarRightButton));
		assertTrue(Host.idleUntil(members::isFinishing, 10000));
		// The sending screen finishes first and then shows this toast.
		assertEquals("送信しました。", ShadowToast.getTextOfLatestToast());

		Store.Message m = Host.server().messages().get(0);
		assertEquals(group, m.groupId);
		assertEquals("勝浦太郎", m.fromUserName);
		assertFalse(m.sendAll);
		// Recipients are keyed by user id, and the sender is not among them, so only Jiro's id
		// remains.
		assertEquals(List.of(id(JIRO)), new ArrayList<>(m.recipients.keySet()));
	}

	@Test
	public void theAdminRecordsAVoiceWithBgmAndEffectPreviewsItAndSendsIt() throws Exception {
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// The music stream is set to 6 before recording, and the effect's playback volume is later
		// checked as 6 divided by the stream maximum.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
		Activity tabs = tabs(ADMIN, ADMIN_PASSWORD);
		click(find(tabs, R.id.sendMessageButton));
		Host.clickRow(dialogList(), "音声メッセージ");
		// An admin voice message opens a member screen and then the form, and both are kept so the
		// test can check that both finish.
		Screen members = open();
		Screen form = open();
		chooseSound(form.activity, R.id.button_bgm, "オルゴール");
		chooseSound(form.activity, R.id.button_se_01, "ベル");
		assertTrue(Host.texts(form.activity).containsAll(List.of("オルゴール", "ベル")));

		startRecording(form.activity, "避難訓練");
		// The effect is tapped 1.5 seconds into the recording, so its timing must fall between 0
		// and 3 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		click(find(form.activity, R.id.button_se1));
		// the effect plays at the music volume, as a fraction of its maximum
		Object recorder = ((FragmentActivity) form.activity).getSupportFragmentManager().findFragmentById(R.id.content);
		// The recorder fragment keeps its sound pool and effect ids in private fields, which are
		// read by reflection, and the first id is the sound of the first effect slot.
		SoundPool effects = ReflectionHelpers.getField(recorder, "mSoundPool");
		int bell = ReflectionHelpers.<int[]>getField(recorder, "resId_SE")[0];
		// If the stream maximum were 15, the expected left volume would be 6 / 15 = 0.4, within a
		// tolerance of 0.001.
		assertEquals(6f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), shadowOf(effects).getResourcePlaybacks(bell).get(0).leftVolume, 0.001f);
		// The clip runs 1.5 + 2.5 = 4 seconds, which is why the confirmation screen must show
		// "録音時間：4秒".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		stopRecording(form.activity);
		List<String> confirm = Host.texts(form.activity);
		assertTrue(confirm.toString(), confirm.containsAll(List.of("避難訓練", "録音時間：4秒", "宛先：勝浦市 全員", "オルゴール",
				"自動再生する", "今すぐ配信")));
		// The preview button becomes a stop button while playing, and every sound lasts 3000 ms
		// here, so after 5 seconds it must read "試聴" again.
		click(find(form.activity, R.id.button_sound_confirm_play));
		Button preview = (Button) find(form.activity, R.id.button_sound_confirm_play);
		assertEquals("停止", preview.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("試聴", preview.getText().toString());

		click(find(form.activity, R.id.button_sound_confirm_send));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("送信する", ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		click(ask.getButton(AlertDialog.BUTTON_POSITIVE));
		AlertDialog done = resultDialog();
		assertEquals("送信完了", shadowOf(done).getTitle().toString());
		// The upload dialog is found by its title among all shown dialogs, and it must have
		// reached 100 and been dismissed once the result appears.
		ProgressDialog upload = progressDialog();
		assertEquals(100, upload.getProgress());
		assertFalse(upload.isShowing());
		click(done.getButton(AlertDialog.BUTTON_POSITIVE));
		// Confirming the result finishes both the form and the member picker opened before it.
		assertTrue(Host.idleUntil(() -> form.activity.isFinishing() && members.activity.isFinishing(), 10000));
		assertEquals(Activity.RESULT_OK, shadowOf(form.activity).getResultCode());

		Store.Message m = Host.server().messages().get(0);
		assertEquals(1, m.category);
		assertEquals("避難訓練", m.title);
		assertEquals(4, m.recordingTime);
		assertEquals("勝浦市 管理者", m.fromUserName);
		assertTrue(m.sendAll && m.autoPlay && !m.emergency && !m.reserved && Store.delivered(m));
		assertArrayEquals(VOICE, m.attachment.bytes);
		// Extra form fields come back as lists of strings, so the chosen sound ids are compared as
		// one-element lists.
		assertEquals(List.of("2"), m.extra.get("bgm_id"));
		assertEquals(List.of("2"), m.extra.get("effect_ids"));
		// the effect's time in the recording, in seconds to the millisecond
		assertTrue(m.extra.get("timings").toString(), m.extra.get("timings").get(0).matches("[0-3]\\.\\d{3}"));
		// A send-all message has the residents as recipients, in registration order, and the admin
		// who sent it is not one of them.
		assertEquals(List.of(id(TARO), id(JIRO)), new ArrayList<>(m.recipients.keySet()));
	}

	@Test
	public void theAdminTurnsAutoPlayOffForAVoiceMessage() throws Exception {
		Activity form = voiceForm(tabs(ADMIN, ADMIN_PASSWORD));
		record(form, "ごみ収集日の変更", 3);
		// The auto-play row opens a screen, and back() returns its result to the form under that
		// screen's own starting intent.
		clickRow(form, R.id.list, "自動再生する");
		Screen autoPlay = open();
		click(find(autoPlay.activity, R.id.buttonAutoPlayOff));
		back(form, autoPlay.intent, autoPlay.activity);
		assertTrue(Host.texts(form).contains("自動再生しない"));

		click(find(form, R.id.button_sound_confirm_send));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// With auto-play off, the confirmation question changes to say the message is a normal
		// voice message without auto-play.
		assertTrue(Host.texts(ask.getWindow().getDecorView()).contains("自動再生を行わない通常の音声メッセージ配信を行います。"));
		click(ask.getButton(AlertDialog.BUTTON_POSITIVE));
		click(resultDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		Store.Message m = Host.server().messages().get(0);
		assertFalse(m.autoPlay);
		assertTrue(Store.delivered(m));
	}

	@Test
	public void theAdminReservesTwoDeliveryTimesForAVoiceMessage() throws Exception {
		Activity form = voiceForm(tabs(ADMIN, ADMIN_PASSWORD));
		record(form, "防災無線のお知らせ", 3);
		clickRow(form, R.id.list, "今すぐ配信");
		Screen choice = open();
		click(find(choice.activity, R.id.buttonReservation));
		Screen list = open();
		Calendar first = Calendar.getInstance();
		first.add(Calendar.DATE, 2);
		Calendar second = Calendar.getInstance();
		second.add(Calendar.DATE, 5);
		// Slot 2 is filled before slot 1 to show that slots keep their place whatever the order.
		// Its time comes from the wheels (10:15), while slot 1 uses the morning preset (8:30).
		reserve(list.activity, 1, second, R.id.buttonInputTime);
		reserve(list.activity, 0, first, R.id.buttonMorning);
		// These are the delivery times the server should store, one per slot, in server date
		// format.
		String one = new SimpleDateFormat("yyyy-MM-dd 08:30:00").format(first.getTime());
		String two = new SimpleDateFormat("yyyy-MM-dd 10:15:00").format(second.getTime());
		assertTrue(Host.texts(list.activity).toString(), Host.texts(list.activity).containsAll(List.of(
				"予約1：" + new SimpleDateFormat("yyyy年M月d日 8時30分").format(first.getTime()),
				"予約2：" + new SimpleDateFormat("yyyy年M月d日 10時15分").format(second.getTime()), "予約3：", "予約4：")));
		click(find(list.activity, R.id.buttonCommit));
		// The choice screen passed its request on to the list, so the list's result reaches the
		// form under the choice screen's intent.
		back(form, choice.intent, list.activity);
		assertTrue(Host.texts(form).contains("予約2件"));

		click(find(form, R.id.button_sound_confirm_send));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("予約する", ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		click(ask.getButton(AlertDialog.BUTTON_POSITIVE));
		AlertDialog done = resultDialog();
		assertEquals("予約完了", shadowOf(done).getTitle().toString());
		click(done.getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(Host.idleUntil(form::isFinishing, 10000));

		List<Store.Message> sent = Host.server().messages();
		// Each reservation becomes its own server message, in slot order, sent but not yet
		// delivered.
		assertEquals(2, sent.size());
		assertEquals(List.of(one, two), List.of(sent.get(0).deliveryDatetime, sent.get(1).deliveryDatetime));
		for (Store.Message m : sent) {
			assertTrue(m.reserved && m.sendCalled && !Store.delivered(m));
			assertEquals("防災無線のお知らせ", m.title);
			assertArrayEquals(VOICE, m.attachment.bytes);
		}
	}

	@Test
	public void theAdminSendsATextWithAPhotoRepliesAllowedAndAReservation() throws Exception {
		Activity tabs = tabs(ADMIN, ADMIN_PASSWORD);
		click(find(tabs, R.id.sendMessageButton));
		Host.clickRow(dialogList(), "テキストメッセージ");
		Screen compose = open();
		assertTrue(Host.texts(compose.activity).contains("宛先：全員"));
		((EditText) find(compose.activity, R.id.subjectEditText)).setText("花火大会");
		((EditText) find(compose.activity, R.id.bodyEditText)).setText("8月15日に開催します。");
		click(find(compose.activity, R.id.selectPhotoButton));
		Screen pick = open();
		// The gallery pick has no component, so open() launched nothing, and the test hands the
		// compose screen the picker's result by hand.
		shadowOf(compose.activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Gallery.PHOTO));
		Host.idle();
		assertEquals("beach.png", ((TextView) find(compose.activity, R.id.selectPhotoButton)).getText().toString());

		click(find(compose.activity, R.id.optionButton));
		Screen options = open();
		// Tapping the reply row flips it, so its label turns into "返信を受付ける", as checked after the
		// options return.
		clickRow(options.activity, R.id.list, "返信を受付けない");
		clickRow(options.activity, R.id.list, "今すぐ配信");
		Screen choice = open();
		click(find(choice.activity, R.id.buttonReservation));
		Screen list = open();
		// the choice screen hands its request on to the list, so the list's result goes to the options screen
		assertTrue((list.intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 3);
		// The noon preset stores 10:00, as the delivery time compared at the end of this test
		// shows.
		reserve(list.activity, 0, day, R.id.buttonNoon);
		click(find(list.activity, R.id.buttonCommit));
		back(options.activity, choice.intent, list.activity);
		assertTrue(Host.texts(options.activity).toString(), Host.texts(options.activity).containsAll(List.of("予約1件", "返信を受付ける")));
		click(find(options.activity, R.id.buttonOk));
		back(compose.activity, options.intent, options.activity);
		// The option line joins the reservation count and the reply setting with " / ".
		assertEquals("予約1件 / 返信を受付ける", ((TextView) find(compose.activity, R.id.optionTextView)).getText().toString());

		click(find(compose.activity, R.id.navigationBarRightButton));
		assertTrue(Host.idleUntil(compose.activity::isFinishing, 10000));
		assertEquals("配信予約設定が完了しました。", ShadowToast.getTextOfLatestToast());
		Store.Message m = Host.server().messages().get(0);
		assertEquals(2, m.category);
		assertEquals("花火大会", m.title);
		assertEquals("勝浦市 管理者", m.fromUserName);
		assertTrue(m.sendAll && m.allowReply && m.reserved);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd 10:00:00").format(day.getTime()), m.deliveryDatetime);
		assertEquals("image/png", m.attachment.mime);
		assertArrayEquals(Gallery.PNG, m.attachment.bytes);
		assertEquals(List.of(id(TARO), id(JIRO)), new ArrayList<>(m.recipients.keySet()));
		assertFalse(Store.delivered(m));
	}

	@Test
	public void aResidentReadsATextAndHearsAVoiceMessage() throws Exception {
		// Fields after the category are name/value pairs passed to the API as they are, including
		// a named attachment given as bytes.
		int text = send(admin, 1, 2, "send_all_members", "1", "title", "断水のお知らせ", "body", "明日9時から断水します。",
				"attachment:map.png", Gallery.PNG);
		int voice = send(admin, 1, 1, "send_all_members", "1", "title", "避難所の開設", "recording_time", "3",
				"auto_play", "1", "attachment:voice.m4a", VOICE);
		Activity tabs = tabs(TARO, TARO_PASSWORD);
		click(find(tabs, R.id.messageBoxButton));
		clickRow(tabs, android.R.id.list, "断水のお知らせ");
		assertTrue(Host.idleUntil(() -> Host.texts(tabView(tabs)).containsAll(List.of("断水のお知らせ", "明日9時から断水します。",
				"勝浦市 管理者", "勝浦市 全員")), 10000));
		// no replies were asked for: the bar offers the bin alone
		assertTrue(find(tabs, R.id.trashButton).isShown());
		assertFalse(tabView(tabs).findViewById(R.id.replySenderButton).isShown());
		// the photo, which opens in the browser
		click(find(tabs, R.id.attachmentImageView));
		AlertDialog browser = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("ブラウザで開きます。よろしいですか？", shadowOf(browser).getMessage().toString());
		click(browser.getButton(AlertDialog.BUTTON_POSITIVE));
		// The confirmed dialog starts an ACTION_VIEW intent whose URL, fetched from the server,
		// returns the same PNG bytes.
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertArrayEquals(Gallery.PNG, Host.get(view.getDataString()));
		// Opening the message marks it read both on the server, for Taro, and in the local
		// provider.
		assertTrue(Host.idleUntil(() -> Host.server().message(text).recipients.get(id(TARO)).read
				&& count(KatsuuraProvider.Message.CONTENTS_URI, "id=? AND read=1", text) == 1, 10000));

		click(find(tabs, R.id.navigationBarBackIcon));
		clickRow(tabs, android.R.id.list, "避難所の開設");
		TextView play = (TextView) find(tabs, R.id.voicePlayButton);
		// The play label takes its seconds from recording_time, 3 here, once the message has
		// loaded.
		assertTrue(Host.idleUntil(() -> play.getText().toString().equals("音声メッセージ（3秒）"), 10000));
		click(play);
		assertTrue(Host.idleUntil(() -> play.getText().toString().startsWith("再生中（残り"), 10000));
		// Playing saves the downloaded voice under the cache's sound folder, and the first file
		// there must hold exactly VOICE.
		File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sound").listFiles()[0];
		assertArrayEquals(VOICE, Files.readAllBytes(cached.toPath()));
		assertTrue(Host.idleUntil(() -> Host.server().message(voice).recipients.get(id(TARO)).read
				&& count(KatsuuraProvider.Message.CONTENTS_URI, "id=? AND read=1", voice) == 1, 10000));
	}

	@Test
	public void aResidentDeletesAReceivedAndASentMessage() throws Exception {
		int group = userGroup();
		int received = send(admin, 1, 2, "send_all_members", "1", "title", "断水のお知らせ", "body", "明日9時から断水します。");
		// Taro's message in the user group goes only to Jiro, named through user_ids.
		int sent = send(taro, group, 2, "user_ids", String.valueOf(id(JIRO)), "title", "明日の釣り", "body", "5時集合です。");
		Activity tabs = tabs(TARO, TARO_PASSWORD);
		click(find(tabs, R.id.messageBoxButton));
		clickRow(tabs, android.R.id.list, "断水のお知らせ");
		deleteShownMessage(tabs);
		assertTrue(Host.idleUntil(() -> Host.server().message(received).recipients.get(id(TARO)).deleted
				&& count(KatsuuraProvider.Message.CONTENTS_URI, "id=?", received) == 0, 10000));
		assertTrue(Host.idleUntil(() -> Host.texts(tabView(tabs)).contains("勝浦市 受信BOX")
				&& !Host.texts(tabView(tabs)).contains("断水のお知らせ"), 10000));

		openUserGroup(tabs, "釣り仲間");
		click(find(tabs, R.id.outBoxButton));
		clickRow(tabs, android.R.id.list, "明日の釣り");
		// On a message Taro sent himself, reply-all is hidden.
		assertFalse(tabView(tabs).findViewById(R.id.replyAllButton).isShown());
		deleteShownMessage(tabs);
		assertTrue(Host.idleUntil(() -> Host.server().message(sent).senderDeleted
				&& count(KatsuuraProvider.OutboxMessage.CONTENTS_URI, "id=?", sent) == 0, 10000));
		// The sender's delete sets only senderDeleted, and Jiro's copy stays.
		assertFalse(Host.server().message(sent).recipients.get(id(JIRO)).deleted);
	}

	@Test
	public void aMemberRepliesToTheSenderByTextAndToAllByVoice() throws Exception {
		int group = userGroup();
		// Repeating user_ids names several recipients, here Taro and Saburo.
		int original = send(jiro, group, 2, "user_ids", String.valueOf(id(TARO)), "user_ids", String.valueOf(id(SABURO)),
				"title", "釣果報告", "body", "アジが10匹\n釣れました。");
		Activity tabs = tabs(TARO, TARO_PASSWORD);
		openUserGroup(tabs, "釣り仲間");
		click(find(tabs, R.id.messageBoxButton));
		clickRow(tabs, android.R.id.list, "釣果報告");
		// The recipient line lists each name followed by a newline, so it ends with one too.
		assertTrue(Host.idleUntil(() -> ((TextView) find(tabs, R.id.recipientsTextView)).getText().toString()
				.equals("勝浦太郎\n勝浦三郎\n"), 10000));

		click(find(tabs, R.id.replySenderButton));
		Host.clickRow(dialogList(), "テキストメッセージ");
		Activity compose = open().activity;
		assertEquals("宛先：勝浦次郎", ((TextView) find(compose, R.id.recipientTextView)).getText().toString());
		assertEquals("Re: 釣果報告", ((EditText) find(compose, R.id.subjectEditText)).getText().toString());
		// A reply body starts with two empty lines, and then each line of the original follows
		// prefixed with "> ".
		assertEquals("\n\n> アジが10匹\n> 釣れました。\n", ((EditText) find(compose, R.id.bodyEditText)).getText().toString());
		click(find(compose, R.id.navigationBarRightButton));
		assertTrue(Host.idleUntil(compose::isFinishing, 10000));
		// The original is message 0, so the reply is message 1 and the voice reply that follows is
		// message 2.
		Store.Message text = Host.server().messages().get(1);
		assertEquals(original, text.replyId);
		assertEquals(List.of(id(JIRO)), new ArrayList<>(text.recipients.keySet()));

		click(find(tabs, R.id.replyAllButton));
		Host.clickRow(dialogList(), "音声メッセージ");
		Activity form = open().activity;
		// A null title keeps the prefilled "Re: 釣果報告".
		record(form, null, 5);
		// The reply-all line shows the group name, then the original sender followed by the
		// original recipients, Taro included.
		assertTrue(Host.texts(form).toString(), Host.texts(form).containsAll(List.of("Re: 釣果報告", "録音時間：5秒", "宛先：釣り仲間 勝浦次郎勝浦太郎勝浦三郎")));
		// A reply voice is sent with no confirmation question, so the result dialog follows the
		// tap directly.
		click(find(form, R.id.button_sound_confirm_send));
		AlertDialog done = resultDialog();
		assertEquals("送信完了", shadowOf(done).getTitle().toString());
		click(done.getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(Host.idleUntil(form::isFinishing, 10000));
		Store.Message voice = Host.server().messages().get(2);
		assertEquals(1, voice.category);
		assertEquals("Re: 釣果報告", voice.title);
		assertEquals(original, voice.replyId);
		assertFalse(voice.autoPlay);
		// Reply-all goes to the original sender and the other recipients, leaving out Taro, who is
		// replying.
		assertEquals(List.of(id(JIRO), id(SABURO)), new ArrayList<>(voice.recipients.keySet()));
	}

	@Test
	public void aResidentRepliesToTheCitysAdministrator() throws Exception {
		// allow_reply 1 is what makes the reply button appear for residents, labelled as a reply
		// to the administrator.
		int original = send(admin, 1, 2, "send_all_members", "1", "allow_reply", "1", "title", "ご意見募集",
				"body", "公園の使い方について");
		Activity tabs = tabs(TARO, TARO_PASSWORD);
		click(find(tabs, R.id.messageBoxButton));
		clickRow(tabs, android.R.id.list, "ご意見募集");
		TextView reply = (TextView) find(tabs, R.id.replySenderButton);
		assertEquals("管理者に返信", reply.getText().toString());
		assertFalse(tabView(tabs).findViewById(R.id.replyAllButton).isShown());
		click(reply);
		Host.clickRow(dialogList(), "テキストメッセージ");
		Activity compose = open().activity;
		assertEquals("宛先：管理者", ((TextView) find(compose, R.id.recipientTextView)).getText().toString());
		// A reply to the administrator offers no options such as reservations.
		assertFalse(compose.findViewById(R.id.optionButton).isShown());
		click(find(compose, R.id.navigationBarRightButton));
		assertTrue(Host.idleUntil(compose::isFinishing, 10000));

		Store.Message m = Host.server().messages().get(1);
		assertTrue(m.replyToAdmin);
		assertEquals(original, m.replyId);
		assertEquals("Re: ご意見募集", m.title);
		assertEquals("勝浦太郎", m.fromUserName);
		// The only recipient is user id 1, the admin.
		assertEquals(List.of(1), new ArrayList<>(m.recipients.keySet()));
	}

	@Test
	public void aTextNeedsASubjectABodyAndALiveSession() throws Exception {
		Activity tabs = tabs(ADMIN, ADMIN_PASSWORD);
		click(find(tabs, R.id.sendMessageButton));
		Host.clickRow(dialogList(), "テキストメッセージ");
		Activity compose = open().activity;
		click(find(compose, R.id.navigationBarRightButton));
		// The subject is checked before the body, and each check shows its toast at once without
		// reaching the server.
		assertEquals("件名を入力してください", ShadowToast.getTextOfLatestToast());
		((EditText) find(compose, R.id.subjectEditText)).setText("花火大会");
		click(find(compose, R.id.navigationBarRightButton));
		assertEquals("本文を入力してください", ShadowToast.getTextOfLatestToast());
		((EditText) find(compose, R.id.bodyEditText)).setText("8月15日に開催します。");
		// the server has forgotten every session since
		Host.server().reset();
		// The session the screen holds is now unknown to the server, so sending fails with a login
		// toast and the screen stays open.
		click(find(compose, R.id.navigationBarRightButton));
		assertTrue(Host.idleUntil(() -> "ログインしてください".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(compose.isFinishing());
		assertTrue(Host.server().messages().isEmpty());
	}

	@Test
	public void aVoiceMessageWithoutARecordingIsRefused() throws Exception {
		Activity form = voiceForm(tabs(ADMIN, ADMIN_PASSWORD));
		// the microphone gives the recorder nothing
		Microphone.sound = null;
		record(form, "避難訓練", 3);
		click(find(form, R.id.button_sound_confirm_send));
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
		AlertDialog error = resultDialog();
		assertEquals("エラー", shadowOf(error).getTitle().toString());
		assertEquals("音声ファイルがありません", shadowOf(error).getMessage().toString());
		click(error.getButton(AlertDialog.BUTTON_POSITIVE));
		// back on the confirmation screen, to record again
		assertFalse(progressDialog().isShowing());
		assertFalse(form.isFinishing());
		assertTrue(Host.server().messages().isEmpty());
	}

	@Test
	public void aReservationRefusesPastDatesAndTimes() throws Exception {
		Activity tabs = tabs(ADMIN, ADMIN_PASSWORD);
		click(find(tabs, R.id.sendMessageButton));
		Host.clickRow(dialogList(), "テキストメッセージ");
		Activity compose = open().activity;
		click(find(compose, R.id.optionButton));
		Activity options = open().activity;
		clickRow(options, R.id.list, "今すぐ配信");
		Screen choice = open();
		click(find(choice.activity, R.id.buttonReservation));
		Activity list = open().activity;
		// The reservation list always shows four slots.
		assertEquals(4, ((ListView) find(list, R.id.listView)).getCount());
		clickRow(list, R.id.listView, "予約1：");
		Activity date = open().activity;

		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		click(find(date, R.id.buttonDate));
		Dialog picker = ShadowDialog.getLatestDialog();
		((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(yesterday.get(Calendar.YEAR),
				yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
		click(picker.findViewById(R.id.submitButton));
		assertEquals("日付エラー", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		// A refused date starts no time screen, so no activity is queued.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// today at 0:00 has passed
		click(find(date, R.id.buttonToday));
		Activity time = open().activity;
		click(find(time, R.id.buttonInputTime));
		Activity wheels = open().activity;
		ViewGroup hours = (ViewGroup) find(wheels, R.id.pickerHour);
		// The hour wheel starts at 8, and each tap on its first child goes one hour back, so eight
		// taps reach 0:00, which has already passed today.
		for (int i = 0; i < 8; i++) {
			click(hours.getChildAt(0));
		}
		click(find(wheels, R.id.buttonCommit));
		assertEquals("日時エラー", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		assertFalse(wheels.isFinishing());
		// The refused time leaves the pending reservations stored in preferences empty.
		assertEquals(0, ResourceUtil.getInstance(wheels).getPreferenceJsonArray("TMP_RESERVATIONS").length());
	}

	/** An activity the app started, with the intent that started it. */
	private static final class Screen {
		/**
		 * For a pick with no component, such as the gallery, the intent is kept and the activity
		 * is null.
		 */
		final Intent intent;
		final Activity activity;

		Screen(Intent intent, Activity activity) {
			this.intent = intent;
			this.activity = activity;
		}
	}

	/** Starts the activity the app asked for, as Android does. */
	private static Screen open() throws Exception {
		// The intent is held in a one-element array so that the polling lambda can assign it.
		Intent[] next = new Intent[1];
		assertTrue(Host.idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10000));
		// An intent with no component names no class in the app, so nothing is launched and the
		// caller must answer it with receiveResult.
		if (next[0].getComponent() == null) {
			return new Screen(next[0], null);
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
		// The activity is launched with the very intent the app sent, so its extras and flags
		// reach it.
		Activity activity = Host.launch(cls, next[0]);
		Host.idle();
		return new Screen(next[0], activity);
	}

	/** The activity has finished: Android hands its result to the one that asked with the request. */
	private static void back(Activity to, Intent request, Activity finished) {
		// The activity's class name is the failure message if the activity never finishes.
		assertTrue(finished.getClass().getName(), Host.idleUntil(finished::isFinishing, 10000));
		// The request intent must be the one the caller started, or the caller would not match the
		// result to its request.
		shadowOf(to).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		Host.idle();
	}

	/**
	 * Reserves a slot of the reservation list: the date in the date picker, then a preset time, or 10:15 on
	 * the wheels of the time picker (from 8:00: two hours and three five-minute steps on).
	 */
	private static void reserve(Activity list, int slot, Calendar day, int timeButton) throws Exception {
		// Slot labels count from 1, so slot 0 is the row "予約1：".
		clickRow(list, R.id.listView, "予約" + (slot + 1) + "：");
		Screen date = open();
		assertTrue(Host.texts(date.activity).contains("配信予約" + (slot + 1) + "を設定する"));
		click(find(date.activity, R.id.buttonDate));
		Dialog picker = ShadowDialog.getLatestDialog();
		((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
				day.get(Calendar.DAY_OF_MONTH));
		click(picker.findViewById(R.id.submitButton));
		Screen time = open();
		click(find(time.activity, timeButton));
		if (timeButton == R.id.buttonInputTime) {
			Screen wheels = open();
			ViewGroup hours = (ViewGroup) find(wheels.activity, R.id.pickerHour);
			ViewGroup minutes = (ViewGroup) find(wheels.activity, R.id.pickerMinute);
			// Starting from 8:00, three rounds each add five minutes and one hour, giving 11:15,
			// and one hour back then gives 10:15.
			for (int i = 0; i < 3; i++) {
				click(minutes.getChildAt(2));
				click(hours.getChildAt(2));
			}
			click(hours.getChildAt(0));
			// The month is stored from 0 in Calendar, so 1 is added to match the label.
			assertEquals((day.get(Calendar.MONTH) + 1) + "月" + day.get(Calendar.DAY_OF_MONTH) + "日 10時15分　配信",
					((TextView) find(wheels.activity, R.id.textDatetime)).getText().toString());
			click(find(wheels.activity, R.id.buttonCommit));
			// Results go back innermost first: the wheels to the time screen, the time screen to
			// the date screen, then the date screen to the list.
			back(time.activity, wheels.intent, wheels.activity);
		}
		back(date.activity, time.intent, time.activity);
		back(list, date.intent, date.activity);
	}

	/** Taps the bin under the shown message and confirms. */
	private static void deleteShownMessage(Activity tabs) {
		click(find(tabs, R.id.trashButton));
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// The bin asks first, and nothing is deleted unless the positive button is tapped.
		assertEquals("メッセージを削除します。よろしいですか？", shadowOf(confirm).getMessage().toString());
		click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
	}

	/** The My groups tab, then the menu of one of the user's groups. */
	private static void openUserGroup(Activity tabs, String name) {
		((TabLayout) tabs.findViewById(R.id.tabs)).getTabAt(2).select();
		// Selecting the tab switches views, so the test idles before reading the group list.
		Host.idle();
		clickRow(tabs, android.R.id.list, name);
		find(tabs, R.id.sendMessageButton);
	}

	/** From the city menu of its administrator, the voice message form for every member. */
	private static Activity voiceForm(Activity tabs) throws Exception {
		click(find(tabs, R.id.sendMessageButton));
		Host.clickRow(dialogList(), "音声メッセージ");
		// The first screen is the member picker, which these tests leave as it is.
		open();
		return open().activity;
	}

	/** Chooses a sound (BGM or effect) on its selection screen, after hearing it, and saves. */
	private static void chooseSound(Activity form, int button, String title) throws Exception {
		click(find(form, button));
		Screen select = open();
		ListView list = (ListView) find(select.activity, R.id.bgm_list);
		// The list's rows are created first, and the item index is turned into a child position by
		// subtracting the first visible one.
		shadowOf(list).populateItems();
		int i = shadowOf(list).findIndexOfItemContainingText(title);
		View row = list.getChildAt(i - list.getFirstVisiblePosition());
		// The sound is previewed before its title is tapped to choose it, and the right button
		// saves the choice.
		click(row.findViewById(R.id.preview_bgm));
		click(row.findViewById(R.id.entry_music_title));
		click(find(select.activity, R.id.navigationBarRightButton));
		back(form, select.intent, select.activity);
		assertEquals(title, ((TextView) find(form, button)).getText().toString());
	}

	/** Records a voice message on the form: starts, the seconds pass, stops. */
	private static void record(Activity form, String title, int seconds) {
		startRecording(form, title);
		// Idling the main looper lets the recording's time pass, so the confirmation later shows
		// that many seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		stopRecording(form);
	}

	/** The title (null keeps the one given), then the recorder. */
	private static void startRecording(Activity form, String title) {
		if (title != null) {
			((EditText) find(form, R.id.edittext_title)).setText(title);
		}
		// The title is submitted before the record button is pressed, and the record label then
		// offers "録音終了", showing that recording is under way.
		click(find(form, R.id.button_submit));
		click(find(form, R.id.button_record));
		assertEquals("録音終了", ((TextView) find(form, R.id.text_record)).getText().toString());
	}

	private static void stopRecording(Activity form) {
		click(find(form, R.id.button_record));
		// Stopping must bring up the confirmation screen, whose send button find() looks up.
		find(form, R.id.button_sound_confirm_send);
	}

	/** The voice sender's upload dialog. */
	private static ProgressDialog progressDialog() {
		// Only a progress dialog with the upload title counts, and an AssertionError is thrown if
		// none is shown.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog && "メッセージ送信中".equals(shadowOf(d).getTitle().toString())) {
				return (ProgressDialog) d;
			}
		}
		throw new AssertionError("no upload dialog");
	}

	/** The dialog the voice sender shows when it has finished. */
	private static AlertDialog resultDialog() {
		AlertDialog[] d = new AlertDialog[1];
		assertTrue(Host.idleUntil(() -> {
			Dialog latest = ShadowDialog.getLatestDialog();
			CharSequence title = latest instanceof AlertDialog ? shadowOf((AlertDialog) latest).getTitle() : null;
			// Only the three result titles are accepted, so the earlier confirmation dialog is
			// skipped, and the wait is 20 seconds, twice the usual.
			d[0] = title != null && title.toString().matches("送信完了|予約完了|エラー") ? (AlertDialog) latest : null;
			return d[0] != null;
		}, 20000));
		return d[0];
	}

	/** Taps the row of a shown list that shows the text. */
	private static void clickRow(Activity activity, int listId, String text) {
		Host.clickRow(find(activity, listId), text);
	}

	/**
	 * Taro's group 釣り仲間 (a user group), which Jiro and Saburo join through Taro's invitation; returns its id.
	 */
	private int userGroup() throws Exception {
		// The new group's id is read from the creation reply, and Taro is its first member.
		int group = Integer.parseInt(field(call(taro, "/api/groups/new", "name", "釣り仲間", "profile", "週末に釣りをします。"),
				"group_id"));
		String saburo = register(SABURO, "勝浦三郎", 21);
		for (String member : new String[] { jiro, saburo }) {
			// Each joiner gets a fresh invitation code, which that joiner's session then confirms.
			String code = field(call(taro, "/api/groups/" + group + "/invite"), "code");
			call(member, "/api/invitations/" + code + "/confirm");
		}
		// The group now holds Taro, Jiro and Saburo.
		assertEquals(3, Host.server().members(group).size());
		return group;
	}

	private static int id(String mail) {
		return Host.server().userByMail(mail).id;
	}

	/** Creates a message of a category (1 voice, 2 text) in a group and sends it; returns its id. */
	private static int send(String cookie, int groupId, int category, Object... fields) throws Exception {
		// The group id and category go first as two name/value pairs, and the caller's pairs
		// follow them.
		Object[] all = new Object[fields.length + 4];
		System.arraycopy(new String[] { "group_id", String.valueOf(groupId), "message_category_id",
				String.valueOf(category) }, 0, all, 0, 4);
		System.arraycopy(fields, 0, all, 4, fields.length);
		int id = Integer.parseInt(field(call(cookie, "/api/messages/new", all), "message_id"));
		// A message is created and then sent in a separate call, so the tests receive it ready to
		// read.
		call(cookie, "/api/messages/" + id + "/send");
		return id;
	}

	/**
	 * AsyncQueryHandler as Android runs it: the answer to a query comes back later on the handler's thread, not
	 * inside startQuery (Robolectric's own shadow answers at once, before the caller has finished).
	 */
	@Implements(AsyncQueryHandler.class)
	public static class AndroidAsyncQueryHandler {
		@RealObject
		private AsyncQueryHandler handler;
		/**
		 * The resolver comes from the constructor, because startQuery needs it for the query
		 * itself.
		 */
		private ContentResolver resolver;

		@Implementation
		protected void __constructor__(ContentResolver cr) {
			resolver = cr;
		}

		@Implementation
		protected void startQuery(int token, Object cookie, Uri uri, String[] projection, String selection, String[] args,
				String orderBy) {
			// The query itself runs at once, and only the callback is delayed.
			Cursor c = resolver.query(uri, projection, selection, args, orderBy);
			// onQueryComplete is protected, so it is called by reflection inside a post to the
			// handler, which runs it on a later pass of the handler's looper.
			handler.post(() -> ReflectionHelpers.callInstanceMethod(handler, "onQueryComplete",
					ClassParameter.from(int.class, token), ClassParameter.from(Object.class, cookie),
					ClassParameter.from(Cursor.class, c)));
		}
	}

	/** The microphone: a recorder that starts writes what it hears into the file the app gave it. */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		/**
		 * This field is static, so it is shared by every recorder and every test, and setUp sets
		 * it again.
		 */
		static byte[] sound;

		@Implementation
		@Override
		protected void start() {
			super.start();
			// With no sound, nothing is written into the output file, which is how a recording
			// without audio is simulated.
			if (sound != null) {
				try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
					out.write(sound);
				} catch (IOException e) {
					// A write failure fails the test at once, not later as a missing file.
					throw new IllegalStateException(e);
				}
			}
		}
	}
}
