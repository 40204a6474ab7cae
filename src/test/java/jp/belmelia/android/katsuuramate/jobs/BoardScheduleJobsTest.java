/*
 * Exercises boards (threads, comments, photos, deletion) and schedules (listing, creating,
 * editing, deleting) by driving the app's screens under Robolectric, logged in as the city's
 * administrator. Before each test, setUp resets the stub server and opens a second session for the
 * same administrator. The board and schedule helpers and direct call(...) requests use that
 * session to put the server into a starting state, or to change it behind the app's back. Each
 * test then taps through the screens with the Host helpers and checks up to three places: the
 * server's Store, the app's local provider through count(...), and the texts on screen.
 */
package jp.belmelia.android.katsuuramate.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static jp.belmelia.android.katsuuramate.Host.ADMIN;
import static jp.belmelia.android.katsuuramate.Host.ADMIN_PASSWORD;
import static jp.belmelia.android.katsuuramate.Host.call;
import static jp.belmelia.android.katsuuramate.Host.click;
import static jp.belmelia.android.katsuuramate.Host.clickRow;
import static jp.belmelia.android.katsuuramate.Host.count;
import static jp.belmelia.android.katsuuramate.Host.field;
import static jp.belmelia.android.katsuuramate.Host.find;
import static jp.belmelia.android.katsuuramate.Host.row;
import static jp.belmelia.android.katsuuramate.Host.session;
import static jp.belmelia.android.katsuuramate.Host.tabView;
import static jp.belmelia.android.katsuuramate.Host.type;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.viewpager.widget.ViewPager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.belmelia.android.katsuuramate.Gallery;
import jp.belmelia.android.katsuuramate.Host;
import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.TabLayoutActivity;
import jp.belmelia.android.katsuuramate.activity.board.BoardCommentPostActivity;
import jp.belmelia.android.katsuuramate.activity.board.CreateBoardActivity;
import jp.belmelia.android.katsuuramate.activity.schedule.CreateScheduleActivity;
import jp.belmelia.android.katsuuramate.activity.schedule.SelectMyGroupListActivity;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.server.Store;

/** Boards and schedules, run from the login as the city's administrator. */
@RunWith(RobolectricTestRunner.class)
public class BoardScheduleJobsTest {


	/** the administrator's other device: its own session on the server, for the state a test starts from */
	private String admin;

	/**
	 * Runs before every test. After reset the server holds no boards, so boards().get(0) is the
	 * first thread a test posts. It holds exactly one schedule, which is why the refusal and
	 * delete tests expect schedules().size() to be 1. The admin session is opened after the reset.
	 */
	@Before
	public void setUp() throws IOException {
		Host.server().reset();
		Gallery.install();
		admin = session(ADMIN, ADMIN_PASSWORD);
	}

	// ---- boards ------------------------------------------------------------------------------

	@Test
	public void adminCreatesACityBoardThreadWithAPhoto() {
		Activity tabs = login();
		click(find(tabs, R.id.boardButton));
		View bar = find(tabs, R.id.navigationBarRightButton);
		// The right navigation button is checked for both visibility and its 作成 label once the
		// board screen is selected.
		assertTrue("作成 shows", bar.isShown() && "作成".contentEquals(((TextView) bar).getText()));
		click(bar);
		// settle returns the activity the app moved to after the tap; the test requires it to be
		// the board form.
		Activity create = Host.settle(tabs, 500, 10000);
		assertTrue(create instanceof CreateBoardActivity);

		((EditText) create.findViewById(R.id.titleEditText)).setText("夏祭りのお知らせ");
		((EditText) create.findViewById(R.id.bodyEditText)).setText("8月1日に開催します。");
		// The picker is answered with the Gallery photo, after which the button's label becomes
		// the photo's file name, beach.png.
		pickPhoto(create, R.id.selectPhotoButton);
		assertEquals("beach.png", ((TextView) create.findViewById(R.id.selectPhotoButton)).getText().toString());
		// The form's right bar button leads to a preview, not to the server. The preview's submit
		// button does not exist until that screen is built, so the next line polls for it.
		click(create.findViewById(R.id.navigationBarRightButton));
		Host.idleUntil(() -> create.findViewById(R.id.submitButton) != null, 5000);
		List<String> preview = Host.texts(create.getWindow().getDecorView());
		// The preview shows the poster's name, 勝浦市 管理者, which comes from the logged-in account
		// rather than from the form.
		assertTrue(preview.toString(), preview.contains("夏祭りのお知らせ") && preview.contains("勝浦市 管理者"));
		assertTrue(create.findViewById(R.id.attachmentImageView).isShown());

		// Submitting sends the board; success is the form finishing with RESULT_OK and the
		// 掲示板を作成しました toast.
		click(create.findViewById(R.id.submitButton));
		assertTrue(Host.idleUntil(create::isFinishing, 10000));
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		assertEquals("掲示板を作成しました", ShadowToast.getTextOfLatestToast());

		// Index 0 is safe because the reset left no boards and this is the only post.
		Store.Board b = Host.server().boards().get(0);
		assertEquals(1, b.toGroupId);
		assertEquals("夏祭りのお知らせ", b.title);
		assertEquals("勝浦市 管理者", b.userName);
		assertEquals("image/png", b.attachment.mime);
		assertArrayEquals(Gallery.PNG, b.attachment.bytes);
		// The new board must also be in the local provider under the server's id and group 1, so
		// the app stores what the server returned.
		assertEquals(1, count(KatsuuraProvider.Board.CONTENTS_URI, "id=? AND to_group_id=1", String.valueOf(b.id)));
		assertTrue(Host.idleUntil(() -> row(find(tabs, android.R.id.list), "夏祭りのお知らせ") >= 0, 5000));
	}

	/**
	 * The title is checked on the device: a body alone stops at the preview step with a toast, the
	 * form stays open, and nothing reaches the server.
	 */
	@Test
	public void boardInputAsksForATitleFirst() {
		Activity tabs = login();
		click(find(tabs, R.id.boardButton));
		click(find(tabs, R.id.navigationBarRightButton));
		Activity create = Host.settle(tabs, 500, 10000);
		((EditText) create.findViewById(R.id.bodyEditText)).setText("本文だけ");
		click(create.findViewById(R.id.navigationBarRightButton));
		assertEquals("タイトルを入力してください", ShadowToast.getTextOfLatestToast());
		assertTrue(create.findViewById(R.id.titleEditText).isShown());
		assertTrue(Host.server().boards().isEmpty());
	}

	@Test
	public void threadShowsItsCommentsAndOpensItsPhotoInTheBrowser() throws Exception {
		// Seeds a thread with a photo (reply 0), then a comment whose reply id is that thread's
		// id.
		int id = board(1, 0, "防災マップ更新", "新しい地図です。", Gallery.PNG);
		board(1, id, null, "確認しました", null);
		Store.Board thread = board(id);
		Activity tabs = openThread("防災マップ更新");
		ListView list = find(tabs, android.R.id.list);
		assertTrue(Host.idleUntil(() -> row(list, "確認しました") >= 0, 5000));
		List<String> seen = Host.texts(tabView(tabs));
		// The thread screen shows lastReplied with every dash turned into a slash.
		assertTrue(seen.toString(), seen.containsAll(List.of("防災マップ更新", "新しい地図です。", "勝浦市 管理者",
				thread.lastReplied.replace('-', '/'))));
		// Two rows are cached: the thread, matched by id, and its one comment, matched by
		// reply_id.
		assertEquals(2, count(KatsuuraProvider.Board.CONTENTS_URI, "id=? OR reply_id=?", "" + id, "" + id));
		click(find(tabs, R.id.attachmentImageView));
		// Tapping the photo first asks for confirmation; only the positive button starts the
		// viewer.
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The viewer URL is the server's files path built from the thread's uuid plus .png, and
		// fetching it returns exactly the uploaded bytes.
		assertEquals(Host.server().baseUrl() + "/files/boards/" + thread.uuid + ".png", view.getDataString());
		assertArrayEquals(Gallery.PNG, Host.get(view.getDataString()));
	}

	@Test
	public void commentWithAPhotoIsPostedAndShownInTheThread() throws Exception {
		int id = board(1, 0, "清掃ボランティア募集", "参加者を募集します。", null);
		Activity tabs = openThread("清掃ボランティア募集");
		click(find(tabs, R.id.writeCommentButton));
		Activity post = Host.settle(tabs, 500, 10000);
		assertTrue(post instanceof BoardCommentPostActivity);
		// Read-storage permission is granted in this flow before the photo is picked.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		((EditText) post.findViewById(R.id.commentEditText)).setText("参加します");
		pickPhoto(post, R.id.selectPhotoButton);
		click(post.findViewById(R.id.navigationBarRightButton));
		assertTrue(Host.idleUntil(post::isFinishing, 10000));
		assertEquals("コメントを投稿しました", ShadowToast.getTextOfLatestToast());

		// Index 1 holds the comment, because the seeded thread is at 0.
		Store.Board comment = Host.server().boards().get(1);
		assertEquals(id, comment.replyId);
		assertEquals("参加します", comment.body);
		assertArrayEquals(Gallery.PNG, comment.attachment.bytes);
		// Robolectric does not pass the finished form's result back on its own, so it is handed to
		// the tabs activity before the thread list is checked for the new comment.
		returnResult(tabs, post);
		assertTrue(Host.idleUntil(() -> row(find(tabs, android.R.id.list), "参加します") >= 0, 5000));
		assertEquals(1, count(KatsuuraProvider.Board.CONTENTS_URI, "reply_id=?", "" + id));
	}

	@Test
	public void emptyCommentIsRefusedByTheServerAndTheFormStays() throws Exception {
		board(1, 0, "意見募集", "ご意見をどうぞ。", null);
		Activity tabs = openThread("意見募集");
		click(find(tabs, R.id.writeCommentButton));
		Activity post = Host.settle(tabs, 500, 10000);
		click(post.findViewById(R.id.navigationBarRightButton));
		// The condition never holds, so this only waits out the 1500 ms for the failed request to
		// come back.
		Host.idleUntil(() -> false, 1500);
		assertFalse(post.isFinishing());
		assertEquals(1, Host.server().boards().size());
	}

	@Test
	public void adminDeletesAThreadWithItsComments() throws Exception {
		int id = board(1, 0, "古いお知らせ", "削除予定です。", null);
		board(1, id, null, "了解", null);
		board(1, 0, "残るお知らせ", "残ります。", null);
		Activity tabs = openThread("古いお知らせ");
		deleteThread(tabs);
		// The thread screen counts as closed once the write-comment button is no longer inside the
		// tab view.
		assertTrue(Host.idleUntil(() -> tabView(tabs).findViewById(R.id.writeCommentButton) == null, 5000));
		ListView list = find(tabs, android.R.id.list);
		assertTrue(Host.idleUntil(() -> row(list, "残るお知らせ") >= 0, 5000));
		assertEquals(-1, row(list, "古いお知らせ"));
		assertEquals(1, Host.server().boards().size());
		assertEquals(0, count(KatsuuraProvider.Board.CONTENTS_URI, "id=?", "" + id));
	}

	@Test
	public void threadDeletedElsewhereStaysOpenWhenDeleteFails() throws Exception {
		int id = board(1, 0, "二重削除", "別の端末で削除します。", null);
		Activity tabs = openThread("二重削除");
		call(admin, "/api/groups/1/boards/" + id + "/delete");
		deleteThread(tabs);
		Host.idleUntil(() -> false, 1500);
		assertTrue(find(tabs, R.id.writeCommentButton).isShown());
	}

	// ---- schedules ---------------------------------------------------------------------------

	@Test
	public void mySchedulesListByBeginWithUndatedLastAndOpeningMarksRead() throws Exception {
		// Joining group 3021 brings in the preset schedule プラスチック収集日, the third row the list
		// expects.
		call(admin, "/api/groups/3021/join");
		schedule(1, "市民清掃", "2030-01-05 09:00:00", "2030-01-05 12:00:00");
		schedule(1, "防災訓練", null, null);
		Activity tabs = openMySchedules();
		ListView list = find(tabs, android.R.id.list);
		assertTrue(Host.idleUntil(() -> rowTitles(list).size() == 3, 5000));
		// Dated 市民清掃 comes first and undated 防災訓練 comes last.
		assertEquals(List.of("市民清掃", "プラスチック収集日", "防災訓練"), rowTitles(list));
		assertEquals(3, count(KatsuuraProvider.Schedule.CONTENTS_URI, null));

		clickRow(list, "プラスチック収集日");
		assertTrue(Host.idleUntil(() -> Host.texts(tabView(tabs)).contains("午前8時30分までに出してください。"), 5000));
		Store.Schedule plastic = schedule("プラスチック収集日");
		// Opening the schedule marks it read on the server for user 1, the logged-in
		// administrator, and then the local row gets read=1.
		assertTrue(Host.idleUntil(() -> plastic.readBy.contains(1), 5000));
		assertTrue(Host.idleUntil(() -> count(KatsuuraProvider.Schedule.CONTENTS_URI, "id=? AND read=1", "" + plastic.id) == 1,
				5000));
	}

	@Test
	public void mySchedulesDropWhatTheServerNoLongerLists() throws Exception {
		int id = schedule(1, "説明会", "2030-03-01 10:00:00", null);
		Activity tabs = openMySchedules();
		assertTrue(Host.idleUntil(() -> rowTitles(find(tabs, android.R.id.list)).contains("説明会"), 5000));
		call(admin, "/api/groups/1/schedules/" + id + "/delete");
		click(find(tabs, R.id.navigationBarLeftButton));
		click(find(tabs, R.id.buttonMySchedule));
		assertTrue(Host.idleUntil(() -> count(KatsuuraProvider.Schedule.CONTENTS_URI, null) == 0, 5000));
		assertTrue(Host.idleUntil(() -> rowTitles(find(tabs, android.R.id.list)).isEmpty(), 5000));
	}

	@Test
	public void adminCreatesAScheduleForTheCityGroup() {
		Activity tabs = login();
		click(find(tabs, R.id.scheduleButton));
		// The city schedule list counts as loaded once its heading 勝浦市のスケジュール is shown.
		assertTrue(Host.idleUntil(() -> Host.texts(tabView(tabs)).contains("勝浦市のスケジュール"), 5000));
		click(find(tabs, R.id.navigationBarRightButton));
		Activity create = Host.settle(tabs, 500, 10000);
		assertTrue(create instanceof CreateScheduleActivity);
		// The months given here are calendar months (7 is July); pickDateTime converts them. The
		// minute is always 0, so the server stores 2030-07-20 19:00:00.
		fillSchedule(create, "花火大会", 2030, 7, 20, 19, 2030, 7, 20, 21);
		// The place goes through the same text dialog as the title.
		type(create.findViewById(R.id.schedulePlaceButton), "勝浦漁港");
		click(create.findViewById(R.id.submitButton));
		assertTrue(Host.idleUntil(create::isFinishing, 10000));
		assertEquals("予定を作成しました", ShadowToast.getTextOfLatestToast());

		Store.Schedule sc = schedule("花火大会");
		assertEquals(1, sc.toGroupId);
		assertEquals("勝浦漁港", sc.place);
		assertEquals("2030-07-20 19:00:00", sc.begin);
		assertEquals("2030-07-20 21:00:00", sc.end);
		assertEquals("勝浦市 管理者", sc.userName);
		assertEquals(1, count(KatsuuraProvider.Schedule.CONTENTS_URI, "id=? AND to_group_id=1", "" + sc.id));
		assertTrue(Host.idleUntil(() -> rowTitles(find(tabs, android.R.id.list)).contains("花火大会"), 5000));
	}

	@Test
	public void createScheduleRefusesAnEndBeforeTheBeginAndAnEmptyTitle() {
		Activity tabs = login();
		click(find(tabs, R.id.scheduleButton));
		click(find(tabs, R.id.navigationBarRightButton));
		Activity create = Host.settle(tabs, 500, 10000);
		fillSchedule(create, "逆転", 2030, 5, 2, 10, 2030, 5, 1, 10);
		click(create.findViewById(R.id.submitButton));
		assertTrue(Host.idleUntil(() -> "終了日時が開始日時より前です".equals(ShadowToast.getTextOfLatestToast()), 5000));
		fillSchedule(create, "", 2030, 5, 1, 10, 2030, 5, 2, 10);
		click(create.findViewById(R.id.submitButton));
		Host.idleUntil(() -> false, 1500);
		assertFalse(create.isFinishing());
		assertEquals(1, Host.server().schedules().size());
	}

	@Test
	public void adminEditsThenDeletesASchedule() throws Exception {
		int id = schedule(1, "朝市", "2030-04-06 07:00:00", "2030-04-06 10:00:00");
		Activity tabs = openCitySchedule("朝市", "2030-04-06 07:00:00");

		// Editing keeps the same id and the begin time; only the title changes.
		retitleSchedule(tabs, "朝市", "朝市（雨天中止）");
		Store.Schedule sc = schedule("朝市（雨天中止）");
		assertEquals(id, sc.id);
		assertEquals("2030-04-06 07:00:00", sc.begin);
		assertTrue(Host.idleUntil(() -> Host.texts(tabView(tabs)).contains("朝市（雨天中止）"), 5000));

		click(find(tabs, R.id.navigationBarRightButton));
		// Item 1 of the schedule menu is delete; item 0 is edit, as used by retitleSchedule.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(Host.idleUntil(() -> Host.server().schedules().size() == 1, 5000));
		assertEquals(0, count(KatsuuraProvider.Schedule.CONTENTS_URI, "id=?", "" + id));
		// Fixed 1 s wait so the screen can return to the city list before its heading is checked.
		Host.idleUntil(() -> false, 1000);
		assertTrue(Host.texts(tabView(tabs)).toString(), Host.texts(tabView(tabs)).contains("勝浦市のスケジュール"));
	}

	@Test
	public void aScheduleWithOneTimeOnlyIsCreatedListedAndEdited() throws Exception {
		// Seeds a schedule with only an end time, then creates one with only a begin time, which
		// must reach the server with a null end.
		int id = schedule(1, "夜間工事", null, "2030-02-01 22:00:00");
		Activity tabs = login();
		click(find(tabs, R.id.scheduleButton));
		ListView list = find(tabs, android.R.id.list);
		assertTrue(Host.idleUntil(() -> rowTitles(list).contains("夜間工事"), 5000));

		click(find(tabs, R.id.navigationBarRightButton));
		Activity create = Host.settle(tabs, 500, 10000);
		type(create.findViewById(R.id.scheduleTitleButton), "花火大会");
		pickDateTime(create, R.id.scheduleBeginDateButton, 2030, 7, 20, 19);
		click(create.findViewById(R.id.submitButton));
		assertTrue(Host.idleUntil(create::isFinishing, 10000));
		assertEquals("2030-07-20 19:00:00", schedule("花火大会").begin);
		assertNull(schedule("花火大会").end);

		clickRow(list, "夜間工事");
		// The detail screen shows the end time unchanged, even though there is no begin.
		assertTrue(Host.idleUntil(() -> Host.texts(tabView(tabs)).contains("2030-02-01 22:00:00"), 5000));
		retitleSchedule(tabs, "夜間工事", "夜間工事（延期）");
		Store.Schedule sc = schedule("夜間工事（延期）");
		assertEquals(id, sc.id);
		// Retitling must not fill the missing begin: it stays null and the end is kept.
		assertNull(sc.begin);
		assertEquals("2030-02-01 22:00:00", sc.end);
	}

	@Test
	public void scheduleDeletedElsewhereStaysWhenDeleteFails() throws Exception {
		int id = schedule(1, "二重削除", "2030-04-06 07:00:00", null);
		Activity tabs = openCitySchedule("二重削除", "2030-04-06 07:00:00");
		call(admin, "/api/groups/1/schedules/" + id + "/delete");
		click(find(tabs, R.id.navigationBarRightButton));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Host.idleUntil(() -> false, 1500);
		assertEquals(1, count(KatsuuraProvider.Schedule.CONTENTS_URI, "id=?", "" + id));
		assertTrue(Host.texts(tabView(tabs)).contains("2030-04-06 07:00:00"));
	}

	@Test
	public void mySchedulesCreateGoesThroughPickingOneOfMyGroups() throws Exception {
		// Creates a group through the API and reads its group_id from the reply, so the created
		// schedule can be matched to it.
		int group = Integer.parseInt(field(call(admin, "/api/groups/new", "name", "釣りの会"), "group_id"));
		Activity tabs = openMySchedules();
		click(find(tabs, R.id.navigationBarRightButton));
		Activity pick = Host.settle(tabs, 500, 10000);
		assertTrue(pick instanceof SelectMyGroupListActivity);
		ListView groups = pick.findViewById(android.R.id.list);
		assertTrue(Host.idleUntil(() -> Host.texts(groups).contains("釣りの会"), 5000));
		clickRow(groups, "釣りの会");
		// Choosing a group brings up the schedule form inside the same pick activity, so the form
		// is filled through pick.
		Host.idleUntil(() -> pick.findViewById(R.id.scheduleTitleButton) != null, 5000);
		fillSchedule(pick, "磯釣り", 2030, 6, 1, 5, 2030, 6, 1, 9);
		click(pick.findViewById(R.id.submitButton));
		assertTrue(Host.idleUntil(pick::isFinishing, 10000));
		Store.Schedule sc = schedule("磯釣り");
		assertEquals(group, sc.toGroupId);
		assertTrue(Host.idleUntil(() -> rowTitles(find(tabs, android.R.id.list)).contains("磯釣り"), 5000));
		assertEquals(1, count(KatsuuraProvider.Schedule.CONTENTS_URI, "to_group_id=?", "" + group));
	}

	// ---- helpers --------------------------------------------------------------------------------

	/** Logs in as the administrator of the city group and waits for the city tab. */
	private static Activity login() {
		Activity tabs = Host.login(ADMIN, ADMIN_PASSWORD);
		// Fails with the actual activity class name if login did not end on the tab layout.
		assertTrue(tabs.getClass().getName(), tabs instanceof TabLayoutActivity);
		find(tabs, R.id.boardButton);
		return tabs;
	}

	/** Opens a thread of the city group's board from the city tab. */
	private static Activity openThread(String title) {
		Activity tabs = login();
		click(find(tabs, R.id.boardButton));
		ListView list = find(tabs, android.R.id.list);
		clickRow(list, title);
		// Waits for both the thread's title and the write-comment button, so the thread has loaded
		// and is showing.
		assertTrue(Host.idleUntil(() -> Host.texts(tabView(tabs)).contains(title) && find(tabs, R.id.writeCommentButton).isShown(), 5000));
		return tabs;
	}

	/**
	 * For a thread, menu item 0 is delete. It opens a confirmation whose message is checked before
	 * the positive button is pressed.
	 */
	private static void deleteThread(Activity tabs) {
		click(find(tabs, R.id.navigationBarRightButton));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("この掲示板を削除します。よろしいですか？", shadowOf(confirm).getMessage().toString());
		click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
	}

	/** MENU tab, "My schedule". */
	private static Activity openMySchedules() {
		Activity tabs = login();
		((ViewPager) tabs.findViewById(R.id.pager)).setCurrentItem(3);
		click(find(tabs, R.id.buttonMySchedule));
		return tabs;
	}

	/** The city's schedule list, then the schedule with that title, once its screen shows the given time. */
	private static Activity openCitySchedule(String title, String shownTime) {
		Activity tabs = login();
		click(find(tabs, R.id.scheduleButton));
		ListView list = find(tabs, android.R.id.list);
		assertTrue(Host.idleUntil(() -> rowTitles(list).contains(title), 5000));
		clickRow(list, title);
		assertTrue(Host.idleUntil(() -> Host.texts(tabView(tabs)).contains(shownTime), 5000));
		return tabs;
	}

	/** From a schedule's screen, its edit form with the loaded title changed, and the update sent. */
	private static void retitleSchedule(Activity tabs, String from, String to) {
		click(find(tabs, R.id.navigationBarRightButton));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.idle();
		Button title = find(tabs, R.id.scheduleTitleButton);
		// Waits until the edit form shows the current title, so the new title is typed only after
		// the existing schedule has loaded.
		assertTrue(Host.idleUntil(() -> from.equals(title.getText().toString()), 5000));
		type(title, to);
		click(find(tabs, R.id.submitButton));
		assertTrue(Host.idleUntil(() -> "予定を更新しました".equals(ShadowToast.getTextOfLatestToast()), 5000));
	}

	/** Title through its text dialog, begin and end through the date-time picker. */
	private static void fillSchedule(Activity a, String title, int y1, int m1, int d1, int h1, int y2, int m2, int d2, int h2) {
		type(a.findViewById(R.id.scheduleTitleButton), title);
		pickDateTime(a, R.id.scheduleBeginDateButton, y1, m1, d1, h1);
		pickDateTime(a, R.id.scheduleEndDateButton, y2, m2, d2, h2);
	}

	/**
	 * DatePicker months count from 0, hence m - 1; for example, m = 7 becomes 6 for July. The
	 * minute is forced to 0.
	 */
	private static void pickDateTime(Activity a, int buttonId, int y, int m, int d, int h) {
		click(a.findViewById(buttonId));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(y, m - 1, d);
		TimePicker time = dialog.findViewById(R.id.timePicker);
		time.setHour(h);
		time.setMinute(0);
		dialog.findViewById(R.id.submitButton).performClick();
		Host.idle();
	}

	/** Taps the photo button, and answers the picker the app starts with the test photo. */
	private static void pickPhoto(Activity activity, int buttonId) {
		click(activity.findViewById(buttonId));
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertNotNull(pick);
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Gallery.PHOTO));
		// The condition never holds, so this waits a fixed 300 ms for the app to handle the
		// returned photo.
		Host.idleUntil(() -> false, 300);
	}

	/** Titles of the schedule rows, in order. */
	private static List<String> rowTitles(ListView list) {
		List<String> out = new ArrayList<>();
		// The adapter is checked on every pass. Rows are built fresh with a null convertView, and
		// rows without a titleTextView are skipped.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			TextView t = list.getAdapter().getView(i, null, list).findViewById(R.id.titleTextView);
			if (t != null) {
				out.add(t.getText().toString());
			}
		}
		return out;
	}

	/** Hands a finished activity's result to the activity that started it, as Android does. */
	private static void returnResult(Activity parent, Activity child) {
		// The child's own intent stands in for the request, and its result code and data are
		// passed through.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		Host.idle();
	}

	private static Store.Board board(int id) {
		// get() throws if no board has that id, which fails the test.
		return Host.server().boards().stream().filter(b -> b.id == id).findFirst().get();
	}

	private static Store.Schedule schedule(String title) {
		return Host.server().schedules().stream().filter(s -> s.title.equals(title)).findFirst().get();
	}

	/** A thread (reply 0) or a comment, with an optional PNG, posted from the administrator's other device; its id. */
	private int board(int group, int reply, String title, String body, byte[] png) throws IOException {
		// Names and values alternate. A null title becomes empty, as comments have none. The
		// attachment key carries the file name map.png.
		Object[] form = { "title", title == null ? "" : title, "body", body, "reply_id", "" + reply, "attachment:map.png", png };
		// Without a PNG, only the first six entries are sent, which drops the attachment pair.
		return Integer.parseInt(field(call(admin, "/api/groups/" + group + "/boards/new", png == null ? Arrays.copyOf(form, 6) : form),
				"board_id"));
	}

	private int schedule(int group, String title, String begin, String end) throws IOException {
		// A null begin or end is sent as an empty string; the body is the title followed by の詳細.
		return Integer.parseInt(field(call(admin, "/api/groups/" + group + "/schedules/new", "title", title, "body", title + "の詳細",
				"begin_datetime", begin == null ? "" : begin, "end_datetime", end == null ? "" : end), "schedule_id"));
	}
}
