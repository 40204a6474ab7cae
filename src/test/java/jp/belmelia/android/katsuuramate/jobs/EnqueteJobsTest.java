/*
 * Drives the app's enquete screens under Robolectric against an in-process test server and checks
 * each outcome three ways: the views and toasts shown, the server's Store objects, and the rows of
 * the local KatsuuraProvider tables. Each test first seeds enquetes and answers through server API
 * calls made with the administrator's session from setUp, and sometimes edits a Store.Enquete in
 * place (expire) to close it. Only then does it open the tabs, so the app's first download sees
 * the seeded state. The private helpers are of two kinds: screen steps (open a list or an enquete,
 * answer, delete, set a deadline) and server lookups that read Store by enquete id and choice
 * title.
 */
package jp.belmelia.android.katsuuramate.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static jp.belmelia.android.katsuuramate.Host.ADMIN;
import static jp.belmelia.android.katsuuramate.Host.ADMIN_PASSWORD;
import static jp.belmelia.android.katsuuramate.Host.call;
import static jp.belmelia.android.katsuuramate.Host.clickRow;
import static jp.belmelia.android.katsuuramate.Host.count;
import static jp.belmelia.android.katsuuramate.Host.field;
import static jp.belmelia.android.katsuuramate.Host.fill;
import static jp.belmelia.android.katsuuramate.Host.register;
import static jp.belmelia.android.katsuuramate.Host.rowTexts;
import static jp.belmelia.android.katsuuramate.Host.session;
import static jp.belmelia.android.katsuuramate.Host.tabs;
import static jp.belmelia.android.katsuuramate.Host.text;
import static jp.belmelia.android.katsuuramate.Host.type;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.belmelia.android.katsuuramate.Host;
import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.TabLayoutActivity;
import jp.belmelia.android.katsuuramate.activity.enquete.CreateEnqueteActivity;
import jp.belmelia.android.katsuuramate.fragment.enquete.EnqueteFragment;
import jp.belmelia.android.katsuuramate.fragment.enquete.EnqueteListFragment;
import jp.belmelia.android.katsuuramate.fragment.enquete.EnqueteResultFragment;
import jp.belmelia.android.katsuuramate.fragment.enquete.ListAnswererFragment;
import jp.belmelia.android.katsuuramate.fragment.group.CityGroupMenuFragment;
import jp.belmelia.android.katsuuramate.fragment.group.MyGroupListFragment;
import jp.belmelia.android.katsuuramate.fragment.group.UserGroupMenuFragment;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.server.Store;

/** Enquetes: the list of a group, answering, creating, results and who answered, deleting. */
@RunWith(RobolectricTestRunner.class)
public class EnqueteJobsTest {


	/** the administrator's own session, for what happens on the server beside the app */
	private String admin;

	/**
	 * Runs before each test. The server is reset first so that ids, enquetes and answers from an
	 * earlier test cannot leak in. The administrator's session is taken afterwards, so every
	 * server-side helper call in the test acts as that user on the fresh state.
	 */
	@Before
	public void setUp() throws IOException {
		Host.server().reset();
		admin = session(ADMIN, ADMIN_PASSWORD);
	}

	// ---- D1 --------------------------------------------------------------------------------------

	@Test
	public void listShowsOpenAndClosedEnquetesAndOpensEachKind() throws IOException {
		// Three enquetes in group 1, the city group whose list is opened below. Only the first id
		// is kept, to check later which enquete the open row hands to the answering screen.
		int open1 = enquete(admin, 1, "清掃活動の日程", false, "土曜", "日曜");
		enquete(admin, 1, "防災訓練の参加", false, "参加", "不参加");
		int closed = enquete(admin, 1, "花火大会の感想", false, "よかった", "ふつう");
		// The deadline is moved before the app starts, so the list's first download already sorts
		// this enquete under the closed heading: two open and one closed.
		expire(closed);
		TabLayoutActivity tabs = tabs(ADMIN, ADMIN_PASSWORD);

		ListView list = openCityEnqueteList(tabs);
		List<String> rows = rowTexts(list);
		assertTrue(rows.toString(), rows.containsAll(Arrays.asList("受付中のアンケート（2件）", "清掃活動の日程",
				"防災訓練の参加", "締切済みのアンケート（1件）", "花火大会の感想")));
		// The closed enquete must sit below the closed heading, not merely somewhere in the list.
		assertTrue(rows.indexOf("花火大会の感想") > rows.indexOf("締切済みのアンケート（1件）"));
		// One mark for each of the two open enquetes nobody has answered; the closed enquete gets
		// none even though it is unanswered too.
		assertEquals(2, rows.stream().filter("未回答"::equals).count()); // the closed row has no mark
		assertTrue(Host.texts(tabs).contains("勝浦市のアンケート"));
		// All three enquetes, the closed one included, are kept locally under to_group_id 1.
		assertEquals(3, count(KatsuuraProvider.Enquete.CONTENTS_URI, "to_group_id=?", "1"));

		// a closed row opens the results; in the city group a result row opens nobody's answers
		clickRow(list, "花火大会の感想");
		// The results load after the screen appears, so the choice rows are awaited before one is
		// tapped.
		EnqueteResultFragment result = Host.await(tabs, EnqueteResultFragment.class);
		assertTrue(Host.idleUntil(() -> rowTexts(result.getListView()).contains("よかった"), 10000));
		clickRow(result.getListView(), "よかった");
		// Settling gives any navigation the tap might cause time to happen; the results screen
		// still being shown is what proves the city group opens no list of answerers.
		Host.settle(tabs, 300, 3000);
		assertTrue(Host.shown(tabs) instanceof EnqueteResultFragment);

		tabs.onBackPressed();
		list = Host.await(tabs, EnqueteListFragment.class).getListView();
		clickRow(list, "清掃活動の日程");
		EnqueteFragment answer = Host.await(tabs, EnqueteFragment.class);
		// The tapped open row passes its id in the ENQUETE_ID argument, and it must equal the id
		// returned when the enquete was created.
		assertEquals(open1, answer.getArguments().getInt("ENQUETE_ID"));
		// An open enquete must open for answering, so the fragment found must not be the results
		// screen.
		assertFalse(answer instanceof EnqueteResultFragment);
	}

	// ---- D2 --------------------------------------------------------------------------------------

	@Test
	public void singleAnswerIsCountedOnTheServer() throws IOException {
		// Another user answers the middle choice through the API before the app starts. The header
		// should therefore show one answer already, and the server should hold two once the
		// administrator answers.
		int id = enquete(admin, 1, "好きな季節", false, "春", "夏", "秋");
		String taro = register("taro@katsuura.example", "太郎", 21);
		call(taro, "/api/groups/1/enquetes/" + id + "/answer", "enquete_choice_ids", String.valueOf(choice(id, "夏")));
		TabLayoutActivity tabs = tabs(ADMIN, ADMIN_PASSWORD);

		EnqueteFragment f = openEnquete(tabs, "好きな季節");
		ListView lv = f.getListView();
		// Position 0 of the adapter is the header; building it with a null convertView gives a
		// fresh view from the current data rather than a recycled row.
		View header = lv.getAdapter().getView(0, null, lv);
		assertEquals("好きな季節", text(header, R.id.titleTextView));
		assertEquals("1", text(header, R.id.answeredCountTextView));
		// A single-choice enquete hides the multiple-selection notice.
		assertEquals(View.GONE, header.findViewById(R.id.ableToMultipleSelectTextView).getVisibility());

		clickRow(lv, "秋");
		// answer taps the footer button and confirms; the toast and the return to the list show
		// that the vote was accepted.
		answer(lv);
		assertTrue(Host.idleUntil(() -> "投票しました".equals(ShadowToast.getTextOfLatestToast()), 10000));
		ListView list = Host.await(tabs, EnqueteListFragment.class).getListView();
		// The list is refreshed after voting. The only unanswered mark belonged to this enquete,
		// so no mark may remain.
		assertTrue(Host.idleUntil(() -> rowTexts(list).contains("好きな季節") && !rowTexts(list).contains("未回答"), 10000));
		// User id 1 is the account logged in here, so this is the answer just sent from the
		// screen; its choice ids must be only the one tapped.
		Store.Answer mine = answerOf(id, 1);
		assertNotNull(mine);
		assertEquals(Arrays.asList(choice(id, "秋")), new ArrayList<>(mine.choiceAnswers.values()));
		// Two answers: the other user's from the setup and the one sent from the screen.
		assertEquals(2, enqueteOnServer(id).answers.size());
		// The answerer rows reach the local table in the background, hence the wait for both of
		// them.
		assertTrue(Host.idleUntil(() -> count(KatsuuraProvider.EnqueteAnswerer.CONTENTS_URI, "enquete_id=?", "" + id) == 2, 10000));
	}

	@Test
	public void multipleAnswerSendsEveryCheckedChoiceAndComesBackChecked() throws IOException {
		// With multiple set to true, the header should show the multiple-selection notice and each
		// tapped row should stay checked.
		int id = enquete(admin, 1, "参加できる行事", true, "祭り", "運動会", "清掃");
		TabLayoutActivity tabs = tabs(ADMIN, ADMIN_PASSWORD);

		EnqueteFragment f = openEnquete(tabs, "参加できる行事");
		ListView lv = f.getListView();
		assertEquals(View.VISIBLE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.ableToMultipleSelectTextView).getVisibility());
		clickRow(lv, "祭り");
		clickRow(lv, "清掃");
		answer(lv);
		assertTrue(Host.idleUntil(() -> "投票しました".equals(ShadowToast.getTextOfLatestToast()), 10000));
		ListView list = Host.await(tabs, EnqueteListFragment.class).getListView();
		// Both tapped choices reach the server, in the order the assertion lists them.
		assertEquals(Arrays.asList(choice(id, "祭り"), choice(id, "清掃")), new ArrayList<>(answerOf(id, 1).choiceAnswers.values()));

		// opened again, the user's own answers are checked (header at 0: 祭り 1, 運動会 2, 清掃 3)
		assertTrue(Host.idleUntil(() -> rowTexts(list).contains("参加できる行事"), 10000));
		clickRow(list, "参加できる行事");
		ListView again = Host.await(tabs, EnqueteFragment.class).getListView();
		assertTrue(Host.idleUntil(() -> again.isItemChecked(1) && again.isItemChecked(3), 10000));
		// The choice that was never tapped stays unchecked, so only the saved answers are
		// restored.
		assertFalse(again.isItemChecked(2));

		// answered again, the new choices replace the old ones, on the server and in the local counts
		clickRow(again, "祭り");
		// Tapping the first choice again unchecked it, so this second answer carries only the last
		// choice.
		answer(again);
		Host.await(tabs, EnqueteListFragment.class);
		// There is still one answer on the server: answering again replaced the earlier answer
		// instead of adding a second one.
		assertEquals(1, enqueteOnServer(id).answers.size());
		assertEquals(Arrays.asList(choice(id, "清掃")), new ArrayList<>(answerOf(id, 1).choiceAnswers.values()));
		// Locally too, the old choice answers for this enquete are dropped, leaving one row.
		assertTrue(Host.idleUntil(() -> count(KatsuuraProvider.EnqueteChoiceAnswer.CONTENTS_URI, "enquete_id=?", "" + id) == 1, 10000));
	}

	@Test
	public void singleChoiceTappedTwiceIsClearedAndAnEmptyAnswerIsRefused() throws IOException {
		// A single-choice enquete with two options, which sit at positions 1 and 2 after the
		// header.
		int id = enquete(admin, 1, "好きな色", false, "赤", "青");
		TabLayoutActivity tabs = tabs(ADMIN, ADMIN_PASSWORD);

		ListView lv = openEnquete(tabs, "好きな色").getListView();
		clickRow(lv, "赤");
		clickRow(lv, "青");
		// Picking the second choice moves the single check from position 1 to position 2.
		assertTrue(lv.isItemChecked(2));
		assertFalse(lv.isItemChecked(1));
		clickRow(lv, "青");
		// A second tap on the checked choice clears it, leaving no choice at all.
		assertFalse(lv.isItemChecked(2));

		answer(lv);
		// An answer with no choice ends in the generic error toast.
		assertTrue(Host.idleUntil(() -> "通信エラーが発生しました".equals(ShadowToast.getTextOfLatestToast()), 10000));
		Host.settle(tabs, 500, 5000);
		// After settling, the answering screen is still shown and the server holds no answer.
		assertTrue(Host.shown(tabs) instanceof EnqueteFragment);
		assertTrue(enqueteOnServer(id).answers.isEmpty());
	}

	// ---- D3 --------------------------------------------------------------------------------------

	@Test
	public void adminCreatesAnEnqueteFromTheList() {
		TabLayoutActivity tabs = tabs(ADMIN, ADMIN_PASSWORD);
		// With no enquetes the two headings still appear, each with a count of zero.
		assertTrue(rowTexts(openCityEnqueteList(tabs)).containsAll(Arrays.asList("受付中のアンケート（0件）", "締切済みのアンケート（0件）")));
		TextView create = Host.shown(tabs).getView().findViewById(R.id.navigationBarRightButton);
		assertEquals("作成", create.getText().toString());
		create.performClick();
		// settle returns the activity on top once the app has settled; the right button must have
		// started the creation form.
		Activity form = Host.settle(tabs, 500, 10000);
		assertTrue(form.getClass().getName(), form instanceof CreateEnqueteActivity);

		type(form.findViewById(R.id.titleButton), "新しい公園の名前");
		type(form.findViewById(R.id.bodyButton), "候補から選んでください。");
		ListView choices = choiceList(form);
		clickAt(choices, 0); // the header adds a third choice
		Host.idle();
		// Each of the three choice rows is tapped to open its input, and then fill enters the
		// text; idling in between lets the input appear first.
		for (int i = 1; i <= 3; i++) {
			clickAt(choices, i);
			Host.idle();
			fill("案" + i);
		}
		form.findViewById(R.id.allowMultipleSelectCheckedTextView).performClick();
		// Next year keeps the deadline in the future whatever today's date is. Month 5 counts from
		// 0, so the server should store June, as year-06-15 10:30:00 below.
		int year = LocalDateTime.now().getYear() + 1;
		pickDeadline(form, year, 5, 15, 10, 30);

		form.findViewById(R.id.submitButton).performClick();
		// On success the form finishes itself and a toast confirms the creation.
		assertTrue(Host.idleUntil(form::isFinishing, 10000));
		assertEquals("アンケートを作成しました", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Host.server().enquetes().size());
		Store.Enquete e = Host.server().enquetes().get(0);
		assertEquals("新しい公園の名前", e.title);
		assertEquals("候補から選んでください。", e.body);
		assertEquals(year + "-06-15 10:30:00", e.deadline);
		// The checked-text toggle tapped above turned multiple answers on, stored as 1.
		assertEquals(1, e.answerMultiple);
		// The enquete is stored under the creator's display name.
		assertEquals("勝浦市 管理者", e.userName);
		assertEquals(Arrays.asList("案1", "案2", "案3"), e.choices.stream().map(c -> c.title).collect(Collectors.toList()));
		// The new enquete is also saved locally under its server id, and the list below picks it
		// up.
		assertEquals(1, count(KatsuuraProvider.Enquete.CONTENTS_URI, "id=?", "" + e.id));
		ListView list = Host.await(tabs, EnqueteListFragment.class).getListView();
		assertTrue(Host.idleUntil(() -> rowTexts(list).contains("新しい公園の名前"), 10000));
	}

	@Test
	public void formRefusesMissingBodyTooFewChoicesAndAPastDeadline() {
		// The form checks in this order: body, then at least two choices, then a deadline not in
		// the past. Each submit fills in just enough for the next check to fail; the third, for
		// example, has a title, a body and two choices but a 2020 deadline.
		TabLayoutActivity tabs = tabs(ADMIN, ADMIN_PASSWORD);
		openCityEnqueteList(tabs);
		Host.shown(tabs).getView().findViewById(R.id.navigationBarRightButton).performClick();
		Activity form = Host.settle(tabs, 500, 10000);
		ListView choices = choiceList(form);

		type(form.findViewById(R.id.titleButton), "題名だけ");
		submitExpecting(form, "本文を入力してください");
		type(form.findViewById(R.id.bodyButton), "本文");
		clickAt(choices, 1);
		Host.idle();
		fill("ひとつだけ");
		submitExpecting(form, "選択肢を2つ以上入力してください");
		clickAt(choices, 2);
		Host.idle();
		fill("ふたつめ");
		pickDeadline(form, 2020, 0, 1, 9, 0);
		submitExpecting(form, "過去の日時は指定できません");
		// All three refusals leave the form open and add nothing on the server.
		assertFalse(form.isFinishing());
		assertTrue(Host.server().enquetes().isEmpty());
	}

	// ---- D4 --------------------------------------------------------------------------------------

	@Test
	public void resultsCountEachChoiceAndAUserGroupShowsWhoChoseIt() throws IOException {
		String taro = register("taro@katsuura.example", "太郎", 21);
		// The administrator creates the group and an invitation code, and the registered user
		// confirms the code, so the group has two members.
		int group = Integer.parseInt(field(call(admin, "/api/groups/new", "name", "釣りの会"), "group_id"));
		String code = field(call(admin, "/api/groups/" + group + "/invite"), "code");
		call(taro, "/api/invitations/" + code + "/confirm");
		// Multiple answers: the administrator picks the first two choices and the other user the
		// first. The enquete is expired so that the list opens its results, with counts 2, 1 and
		// 0.
		int id = enquete(admin, group, "次の行き先", true, "海", "山", "川");
		call(admin, "/api/groups/" + group + "/enquetes/" + id + "/answer",
				"enquete_choice_ids", "" + choice(id, "海"), "enquete_choice_ids", "" + choice(id, "山"));
		call(taro, "/api/groups/" + group + "/enquetes/" + id + "/answer", "enquete_choice_ids", "" + choice(id, "海"));
		expire(id);

		// a member who is not the group's administrator
		TabLayoutActivity tabs = tabs("taro@katsuura.example", "taro1234");
		((TabLayout) tabs.findViewById(R.id.tabs)).getTabAt(2).select();
		// Tab 2 holds my groups, where the user group is found and opened.
		MyGroupListFragment groups = Host.await(tabs, MyGroupListFragment.class);
		assertTrue(Host.idleUntil(() -> rowTexts(groups.getListView()).contains("釣りの会"), 10000));
		clickRow(groups.getListView(), "釣りの会");
		Host.await(tabs, UserGroupMenuFragment.class).getView().findViewById(R.id.enqueteButton).performClick();
		ListView list = Host.await(tabs, EnqueteListFragment.class).getListView();
		assertTrue(Host.idleUntil(() -> rowTexts(list).contains("次の行き先"), 10000));
		clickRow(list, "次の行き先");

		EnqueteResultFragment result = Host.await(tabs, EnqueteResultFragment.class);
		assertTrue(Host.idleUntil(() -> rowTexts(result.getListView()).containsAll(Arrays.asList("海", "山", "川")), 10000));
		// The counts are read by choice title from answerCountTextView: two answerers for the
		// first choice, one for the second and none for the third.
		assertEquals(Arrays.asList("2", "1", "0"), Arrays.asList(countOf(result.getListView(), "海"),
				countOf(result.getListView(), "山"), countOf(result.getListView(), "川")));

		// In a user group a result row opens the list of who chose it; only the administrator
		// chose the second choice.
		clickRow(result.getListView(), "山");
		ListAnswererFragment who = Host.await(tabs, ListAnswererFragment.class);
		assertTrue(Host.idleUntil(() -> rowTexts(who.getListView()).equals(Arrays.asList("勝浦市 管理者")), 10000));
		assertTrue(Host.idleUntil(() -> Host.texts(who.getView()).contains("山"), 5000)); // the choice as title
		tabs.onBackPressed();
		// Back returns to the results, whose rows are awaited again before the next tap.
		EnqueteResultFragment back = Host.await(tabs, EnqueteResultFragment.class);
		assertTrue(Host.idleUntil(() -> rowTexts(back.getListView()).contains("海"), 10000));
		clickRow(back.getListView(), "海");
		ListAnswererFragment sea = Host.await(tabs, ListAnswererFragment.class);
		// Both members chose the first choice.
		assertTrue(Host.idleUntil(() -> rowTexts(sea.getListView()).containsAll(Arrays.asList("勝浦市 管理者", "太郎")), 10000));
	}

	// ---- D5 --------------------------------------------------------------------------------------

	@Test
	public void adminDeletesAnOpenEnqueteAndAClosedOneFromItsResults() throws IOException {
		// An open enquete with one answer, a closed enquete, and a third one as the control that
		// must survive both deletions.
		int open = enquete(admin, 1, "不要なアンケート", false, "はい", "いいえ");
		call(admin, "/api/groups/1/enquetes/" + open + "/answer", "enquete_choice_ids", "" + choice(open, "はい"));
		int closed = enquete(admin, 1, "終わったアンケート", false, "はい", "いいえ");
		expire(closed);
		enquete(admin, 1, "残すアンケート", false, "はい", "いいえ");
		TabLayoutActivity tabs = tabs(ADMIN, ADMIN_PASSWORD);
		openEnquete(tabs, "不要なアンケート");
		// Opening the enquete downloads its choice answer; waiting for that local row makes sure
		// there is local data for the delete to remove.
		assertTrue(Host.idleUntil(() -> count(KatsuuraProvider.EnqueteChoiceAnswer.CONTENTS_URI, "enquete_id=?", "" + open) == 1, 10000));

		// Deleting from the answering screen returns to the list without that enquete.
		deleteShownEnquete(tabs);
		ListView list = Host.await(tabs, EnqueteListFragment.class).getListView();
		assertTrue(Host.idleUntil(() -> !rowTexts(list).contains("不要なアンケート") && rowTexts(list).contains("終わったアンケート"), 10000));
		clickRow(list, "終わったアンケート");
		EnqueteResultFragment result = Host.await(tabs, EnqueteResultFragment.class);
		assertTrue(Host.idleUntil(() -> rowTexts(result.getListView()).contains("いいえ"), 10000));
		// The closed enquete is deleted from its results screen, which offers the same edit menu.
		deleteShownEnquete(tabs);
		ListView after = Host.await(tabs, EnqueteListFragment.class).getListView();
		assertTrue(Host.idleUntil(() -> !rowTexts(after).contains("終わったアンケート") && rowTexts(after).contains("残すアンケート"), 10000));

		assertEquals(1, Host.server().enquetes().size());
		assertEquals("残すアンケート", Host.server().enquetes().get(0).title);
		// For both deleted ids nothing remains locally: no choices, no answerers, no choice
		// answers and no enquete row.
		for (int id : new int[] { open, closed }) {
			for (Uri table : new Uri[] { KatsuuraProvider.EnqueteChoice.CONTENTS_URI, KatsuuraProvider.EnqueteAnswerer.CONTENTS_URI,
					KatsuuraProvider.EnqueteChoiceAnswer.CONTENTS_URI }) {
				assertEquals(table.toString(), 0, count(table, "enquete_id=?", "" + id));
			}
			assertEquals(0, count(KatsuuraProvider.Enquete.CONTENTS_URI, "id=?", "" + id));
		}
	}

	@Test
	public void deleteRefusedByTheServerKeepsTheScreenAndTheListDropsWhatTheServerNoLongerHas() throws IOException {
		int id = enquete(admin, 1, "二重削除", false, "はい", "いいえ");
		TabLayoutActivity tabs = tabs(ADMIN, ADMIN_PASSWORD);
		openEnquete(tabs, "二重削除");
		call(admin, "/api/groups/1/enquetes/" + id + "/delete"); // deleted elsewhere meanwhile

		// The app's delete of an enquete the server no longer has fails: the error toast shows,
		// the screen stays and the local row is kept.
		deleteShownEnquete(tabs);
		assertTrue(Host.idleUntil(() -> "通信エラーが発生しました".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(Host.shown(tabs) instanceof EnqueteFragment);
		assertEquals(1, count(KatsuuraProvider.Enquete.CONTENTS_URI, "id=?", "" + id));

		tabs.onBackPressed();
		Host.await(tabs, EnqueteListFragment.class);
		// Going back reloads the list. The server has no enquetes left in group 1, so the download
		// removes the stale local row.
		assertTrue(Host.idleUntil(() -> count(KatsuuraProvider.Enquete.CONTENTS_URI, "to_group_id=?", "1") == 0, 10000));
	}

	// ---- the app's screens -----------------------------------------------------------------------

	private static ListView openCityEnqueteList(TabLayoutActivity tabs) {
		// Opens the city group's enquete list from the city home menu. The wait for two rows
		// covers the two headings, which show even with no enquetes. Its result is not asserted,
		// so callers check the rows they need.
		Host.await(tabs, CityGroupMenuFragment.class).getView().findViewById(R.id.enqueteButton).performClick();
		ListView list = Host.await(tabs, EnqueteListFragment.class).getListView();
		Host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2, 5000);
		return list;
	}

	/**
	 * Opens an enquete by title from the city list and waits until its screen holds real data. The
	 * header at position 0 and the footer at the end take two rows, so a count above two means the
	 * choices are in. The header's title must also match, so an empty screen or one showing other
	 * data is never returned.
	 */
	private static EnqueteFragment openEnquete(TabLayoutActivity tabs, String title) {
		ListView list = openCityEnqueteList(tabs);
		assertTrue(Host.idleUntil(() -> rowTexts(list).contains(title), 10000));
		clickRow(list, title);
		EnqueteFragment f = Host.await(tabs, EnqueteFragment.class);
		assertTrue(Host.idleUntil(() -> f.getListView().getAdapter() != null && f.getListView().getAdapter().getCount() > 2
				&& title.equals(text(f.getListView().getAdapter().getView(0, null, f.getListView()), R.id.titleTextView)), 10000));
		return f;
	}

	/** The footer's answer button, then the confirmation's positive button. */
	private static void answer(ListView lv) {
		// The footer is the adapter's last position and holds the answer button. The
		// confirmation's positive label is checked before it is tapped, so a different dialog
		// fails the test instead of being accepted.
		ListAdapter a = lv.getAdapter();
		a.getView(a.getCount() - 1, null, lv).findViewById(R.id.doAnswerButton).performClick();
		Host.idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("回答する", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** 編集 → 削除 → はい on the shown enquete. */
	private static void deleteShownEnquete(TabLayoutActivity tabs) {
		// The right button must read 編集, which both the answering and the results screens offer
		// here. Item 0 of its menu is delete, and the confirmation's positive button must read はい
		// before it is tapped.
		TextView edit = Host.shown(tabs).getView().findViewById(R.id.navigationBarRightButton);
		assertEquals("編集", edit.getText().toString());
		edit.performClick();
		Host.idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("はい", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/**
	 * The creation form keeps its choices in a list fragment tagged content; the form must be a
	 * FragmentActivity for the cast to work.
	 */
	private static ListView choiceList(Activity form) {
		return ((ListFragment) ((FragmentActivity) form).getSupportFragmentManager().findFragmentByTag("content")).getListView();
	}

	/** The deadline through its date and time picker dialog (month from 0). */
	private static void pickDeadline(Activity form, int year, int month, int day, int hour, int minute) {
		// Opens the deadline dialog and takes it to be the latest dialog shown. The date and time
		// are set on its pickers and its own submit button applies them; for example, (2020, 0, 1,
		// 9, 0) means 1 January 2020 at 9:00.
		form.findViewById(R.id.replyDeadlineButton).performClick();
		Host.idle();
		Dialog picker = ShadowDialog.getLatestDialog();
		((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(year, month, day);
		((TimePicker) picker.findViewById(R.id.timePicker)).setHour(hour);
		((TimePicker) picker.findViewById(R.id.timePicker)).setMinute(minute);
		picker.findViewById(R.id.submitButton).performClick();
		Host.idle();
	}

	private static void submitExpecting(Activity form, String toast) {
		View submit = form.findViewById(R.id.submitButton);
		// The wait needs both the expected toast and the submit button enabled again, so the form
		// has finished its check before the next step. On failure the message shows the expected
		// toast and the latest one.
		submit.performClick();
		assertTrue(toast + " / " + ShadowToast.getTextOfLatestToast(),
				Host.idleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()) && submit.isEnabled(), 10000));
	}

	private static void clickAt(ListView lv, int position) {
		ListAdapter a = lv.getAdapter();
		// Fires the list's item click as a tap would, with a freshly built row view and the
		// adapter's id for that position, so the list need not be laid out.
		lv.performItemClick(a.getView(position, null, lv), position, a.getItemId(position));
	}

	/**
	 * Finds the row whose android.R.id.text1 equals the choice and returns its answer count text.
	 * Rows without that view are skipped, and null means no such choice.
	 */
	private static String countOf(ListView lv, String choice) {
		ListAdapter a = lv.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			View row = a.getView(i, null, lv);
			TextView title = row.findViewById(android.R.id.text1);
			if (title != null && choice.equals(title.getText().toString())) {
				return text(row, R.id.answerCountTextView);
			}
		}
		return null;
	}

	// ---- the server ------------------------------------------------------------------------------

	private static int enquete(String session, int group, String title, boolean multiple, String... choices) throws IOException {
		// The form is a flat list of name and value pairs, and each choice repeats the choices
		// key; two choices, for example, add choices, 土曜, choices, 日曜. A deadline a week ahead
		// keeps the enquete open until expire moves it.
		List<String> form = new ArrayList<>(Arrays.asList("title", title, "body", title + "についてお答えください。",
				"deadline", LocalDateTime.now().plusDays(7).format(Store.DATE), "answer_multiple", multiple ? "1" : "0"));
		for (String c : choices) {
			form.add("choices");
			form.add(c);
		}
		// The server's reply is read for enquete_id; a reply without it fails on parsing.
		return Integer.parseInt(field(call(session, "/api/groups/" + group + "/enquetes/new", form.toArray(new String[0])), "enquete_id"));
	}

	/**
	 * Looks up the enquete in the server's store by id. It returns null when the enquete is
	 * absent, so callers such as expire then fail with a NullPointerException.
	 */
	private static Store.Enquete enqueteOnServer(int id) {
		return Host.server().enquetes().stream().filter(e -> e.id == id).findFirst().orElse(null);
	}

	/** Moves the deadline into the past, as time would. */
	private static void expire(int id) {
		// Sets the deadline to yesterday, in the Store's own date format, so the server and the
		// app both see the enquete as closed.
		enqueteOnServer(id).deadline = LocalDateTime.now().minusDays(1).format(Store.DATE);
	}

	/**
	 * Gives the id of the choice with that title. get() fails the test if the title is absent, and
	 * the first match wins when titles repeat.
	 */
	private static int choice(int id, String title) {
		return enqueteOnServer(id).choices.stream().filter(c -> c.title.equals(title)).findFirst().get().id;
	}

	/**
	 * Gives the answer of that user, or null if the user has not answered.
	 */
	private static Store.Answer answerOf(int id, int userId) {
		return enqueteOnServer(id).answers.stream().filter(a -> a.userId == userId).findFirst().orElse(null);
	}
}
