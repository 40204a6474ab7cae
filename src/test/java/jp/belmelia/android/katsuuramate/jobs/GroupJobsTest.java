/*
 * Drives the app's group screens under Robolectric against an in-process test server: the city and
 * home ward menus, my groups, the recognised and user group menus and pages, creating and editing
 * a group, the official and garbage catalogues, member lists and invitations. Each test resets the
 * server and seeds it through API calls with sessions, or by editing Store objects in place
 * (makeAdmin, joinable). It then logs in with tabs(), taps through the fragments, and asserts on
 * views, started intents, dialogs, toasts, the server's Store and the local KatsuuraProvider rows.
 * As the tests use them, tab 0 is the city home, 1 the home ward, 2 my groups and 3 the new menu.
 */
package jp.belmelia.android.katsuuramate.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static jp.belmelia.android.katsuuramate.Host.ADMIN;
import static jp.belmelia.android.katsuuramate.Host.ADMIN_PASSWORD;
import static jp.belmelia.android.katsuuramate.Host.BASE;
import static jp.belmelia.android.katsuuramate.Host.call;
import static jp.belmelia.android.katsuuramate.Host.clickRow;
import static jp.belmelia.android.katsuuramate.Host.count;
import static jp.belmelia.android.katsuuramate.Host.dialogList;
import static jp.belmelia.android.katsuuramate.Host.field;
import static jp.belmelia.android.katsuuramate.Host.register;
import static jp.belmelia.android.katsuuramate.Host.row;
import static jp.belmelia.android.katsuuramate.Host.rowTexts;
import static jp.belmelia.android.katsuuramate.Host.session;
import static jp.belmelia.android.katsuuramate.Host.tabs;
import static jp.belmelia.android.katsuuramate.Host.text;
import static jp.belmelia.android.katsuuramate.Host.type;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.google.android.material.tabs.TabLayout;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.belmelia.android.katsuuramate.Host;
import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.MainActivity;
import jp.belmelia.android.katsuuramate.activity.TabLayoutActivity;
import jp.belmelia.android.katsuuramate.activity.WebViewActivity;
import jp.belmelia.android.katsuuramate.activity.group.CreateGroupActivity;
import jp.belmelia.android.katsuuramate.activity.message.SelectMemberListActivity;
import jp.belmelia.android.katsuuramate.fragment.board.BoardListFragment;
import jp.belmelia.android.katsuuramate.fragment.enquete.EnqueteFragment;
import jp.belmelia.android.katsuuramate.fragment.enquete.EnqueteListFragment;
import jp.belmelia.android.katsuuramate.fragment.group.CityGroupMenuFragment;
import jp.belmelia.android.katsuuramate.fragment.group.GroupMemberListInvisibleFragment;
import jp.belmelia.android.katsuuramate.fragment.group.GroupPageFragment;
import jp.belmelia.android.katsuuramate.fragment.group.MemberListFragment;
import jp.belmelia.android.katsuuramate.fragment.group.MyGroupListFragment;
import jp.belmelia.android.katsuuramate.fragment.group.RecognisedGroupMenuFragment;
import jp.belmelia.android.katsuuramate.fragment.group.UserGroupMenuFragment;
import jp.belmelia.android.katsuuramate.fragment.group.WardGroupMemberListFragment;
import jp.belmelia.android.katsuuramate.fragment.group.WardGroupMenuFragment;
import jp.belmelia.android.katsuuramate.fragment.mbox.AdminMessageListFragment;
import jp.belmelia.android.katsuuramate.fragment.mbox.MessageListFragment;
import jp.belmelia.android.katsuuramate.fragment.menu.GarbageGroupTypeFragment;
import jp.belmelia.android.katsuuramate.fragment.menu.MenuSelectGroupTypeFragment;
import jp.belmelia.android.katsuuramate.fragment.menu.NewMenuFragment;
import jp.belmelia.android.katsuuramate.fragment.official.GarbageGroupListFragment;
import jp.belmelia.android.katsuuramate.fragment.official.OfficialGroupListFragment;
import jp.belmelia.android.katsuuramate.fragment.official.OfficialGroupPageFragment;
import jp.belmelia.android.katsuuramate.fragment.schedule.GroupScheduleListFragment;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.server.Store;

/**
 * Groups: the homes of the city, the home ward, a recognised and a user group; my groups; a group's page and
 * leaving it; creating and editing a user group; the official and garbage catalogues and joining; members and removing
 * one; invitations by mail, SNS and link.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

	private static final String TARO = "taro@katsuura.example";
	private static final String TARO_PASSWORD = "taro1234";

	/** the city administrator's own session, for what happens on the server beside the app */
	private String admin;

	/**
	 * Runs before each test. The server is reset before the administrator logs in, so every test
	 * starts from the same seeded groups. The session is then used by the server-side helpers.
	 */
	@Before
	public void setUp() throws IOException {
		Host.server().reset();
		admin = session(ADMIN, ADMIN_PASSWORD);
	}

	// ---- city home ------------------------------------------------------------------------------

	@Test
	public void residentSeesTheCityHomeWithBadgesAndTheGroupInbox() throws IOException {
		// The resident registers before the administrator sends a text to group 1 and creates an
		// enquete there. The home should therefore show one unread item in each badge and both
		// items in the inbox.
		register(TARO, "勝浦太郎", 21);
		message(admin, 1, "ごみ収集日の変更");
		enquete(admin, 1, "花火大会のアンケート");
		TabLayoutActivity tabs = tabs(TARO, TARO_PASSWORD);

		View v = Host.await(tabs, CityGroupMenuFragment.class).getView();
		assertEquals("勝浦市", text(v, R.id.groupHeader1TextView));
		// For a resident the member count header is hidden, and the send button is not in the
		// layout at all, so findViewById returns null.
		assertEquals(View.GONE, v.findViewById(R.id.groupHeader3TextView).getVisibility());
		assertNull(v.findViewById(R.id.sendMessageButton));
		// The badges fill after downloads, so both are polled; badge() reads null while a badge is
		// hidden.
		assertTrue(Host.idleUntil(() -> "1".equals(badge(v, R.id.msgBoxImageView)) && "1".equals(badge(v, R.id.enqueteImageView)), 10000));
		ListView inbox = v.findViewById(R.id.listInbox);
		assertTrue(Host.idleUntil(() -> rowTexts(inbox).containsAll(Arrays.asList("ごみ収集日の変更", "花火大会のアンケート")), 10000));
		// Locally there is one unread message for the city and two inbox rows, one for the message
		// and one for the enquete.
		assertEquals(1, count(KatsuuraProvider.Message.CONTENTS_URI, "to_group_id=? AND read=0", "1"));
		assertEquals(2, count(KatsuuraProvider.GroupInbox.CONTENTS_URI, "group_id=?", "1"));

		// click opens each screen from the menu and comes back, failing if either screen does not
		// appear.
		click(tabs, R.id.messageBoxButton, MessageListFragment.class);
		// a resident may not create a city board: no right button
		View boards = click(tabs, R.id.boardButton, BoardListFragment.class);
		assertEquals(View.GONE, boards.findViewById(R.id.navigationBarRightButton).getVisibility());
		click(tabs, R.id.scheduleButton, GroupScheduleListFragment.class);
		click(tabs, R.id.enqueteButton, EnqueteListFragment.class);
		// the city's page offers no leaving
		Host.shown(tabs).getView().findViewById(R.id.groupInfoLayout).performClick();
		// The withdrawal section is hidden on the city's page.
		assertEquals(View.GONE, Host.await(tabs, GroupPageFragment.class).getView().findViewById(R.id.layoutWithdraw).getVisibility());
		tabs.onBackPressed();

		// an inbox row opens its item over the item's list
		clickRow(Host.await(tabs, CityGroupMenuFragment.class).getView().findViewById(R.id.listInbox), "花火大会のアンケート");
		// An inbox enquete opens with its list below it, so back lands on the enquete list.
		Host.await(tabs, EnqueteFragment.class);
		tabs.onBackPressed();
		Host.await(tabs, EnqueteListFragment.class);
	}

	@Test
	public void administratorGetsTheCountReloadSendOutboxAndMembers() throws IOException {
		// As the city administrator, the header shows the administrator's name and one member, the
		// administrator alone.
		TabLayoutActivity tabs = tabs(ADMIN, ADMIN_PASSWORD);
		View v = Host.await(tabs, CityGroupMenuFragment.class).getView();
		assertEquals("勝浦市 管理者", text(v, R.id.groupHeader1TextView));
		assertEquals("メンバー数：1名", text(v, R.id.groupHeader3TextView));

		// reload fetches the group again: a newcomer shows in the member count
		register(TARO, "勝浦太郎", 21);
		// The newly registered resident is counted only after the reload button fetches the group
		// again.
		v.findViewById(R.id.navigationBarRightReloadButton).performClick();
		assertTrue(Host.idleUntil(() -> "メンバー数：2名".equals(text(v, R.id.groupHeader3TextView)), 10000));

		// the city may send in emergency mode; a text message goes to the recipients' screen for all members
		v.findViewById(R.id.sendMessageButton).performClick();
		Host.idle();
		// The city's administrator is offered three ways to send, the last being emergency mode.
		// The outside group test below gets only the first two.
		assertEquals(Arrays.asList("音声メッセージ", "テキストメッセージ", "緊急時発信モード"), rowTexts(dialogList()));
		clickRow(dialogList(), "テキストメッセージ");
		// The text option starts the recipient screen with group 1, the sender's name and the
		// all-members flag set to true.
		Intent next = shadowOf(tabs).getNextStartedActivity();
		assertEquals(SelectMemberListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("GROUP_ID", 0));
		assertEquals("勝浦市 管理者", next.getStringExtra("from_user_name"));
		assertTrue(next.getBooleanExtra("MESSAGE_RECIPIENT_ALL", false));

		// The city's outbox is the administrator's message list.
		click(tabs, R.id.outBoxButton, AdminMessageListFragment.class);
		v.findViewById(R.id.memberButton).performClick();
		// the city's members are not shown by name
		ListFragment members = Host.await(tabs, GroupMemberListInvisibleFragment.class);
		assertEquals(Arrays.asList("セキュリティ対策のためメンバー名は表示しておりません。", "管理画面よりご確認ください。"),
				rowTexts(members.getListView()));
	}

	@Test
	public void linksToAnEnqueteOpenItOverItsGroupAndList() throws IOException {
		// The administrator joins 2001 and is then marked its administrator by makeAdmin, which
		// needs that membership, before creating the group's enquete. The resident joins 2001 too,
		// and tabs() logs the resident in before the links are opened.
		String taro = register(TARO, "勝浦太郎", 21);
		int city = enquete(admin, 1, "花火大会のアンケート");
		call(admin, "/api/groups/2001/join");
		makeAdmin(2001, 1);
		int center = enquete(admin, 2001, "講座の希望日");
		call(taro, "/api/groups/2001/join");
		tabs(TARO, TARO_PASSWORD);

		// the city's link: the city home opens the enquete list, then the enquete
		TabLayoutActivity tabs = link("/g/1/enquetes/" + city);
		EnqueteFragment f = Host.await(tabs, EnqueteFragment.class);
		assertEquals(city, f.getArguments().getInt("ENQUETE_ID"));
		// A city link selects tab 0, and the back stack under the enquete holds the enquete list
		// and then the city home.
		assertEquals(0, ((TabLayout) tabs.findViewById(R.id.tabs)).getSelectedTabPosition());
		tabs.onBackPressed();
		Host.await(tabs, EnqueteListFragment.class);
		tabs.onBackPressed();
		Host.await(tabs, CityGroupMenuFragment.class);

		// a joined group's link: my groups opens the group's home, its enquete list, then the enquete
		tabs = link("/g/2001/enquetes/" + center);
		assertEquals(center, Host.await(tabs, EnqueteFragment.class).getArguments().getInt("ENQUETE_ID"));
		// A joined group's link selects tab 2. Backing out passes the group's enquete list
		// (GROUP_ID 2001), its recognised-group menu and finally my groups.
		assertEquals(2, ((TabLayout) tabs.findViewById(R.id.tabs)).getSelectedTabPosition());
		tabs.onBackPressed();
		assertEquals(2001, Host.await(tabs, EnqueteListFragment.class).getArguments().getInt("GROUP_ID"));
		tabs.onBackPressed();
		Host.await(tabs, RecognisedGroupMenuFragment.class);
		tabs.onBackPressed();
		Host.await(tabs, MyGroupListFragment.class);
	}

	// ---- home ward ------------------------------------------------------------------------------

	@Test
	public void residentSeesTheHomeWardUnderItsAreaNameWithBadgeAndInbox() throws IOException {
		register(TARO, "勝浦太郎", 21);
		// The administrator is made administrator of ward 1021 before sending it a text; the
		// resident then finds that ward on tab 1.
		makeAdmin(1021, 1);
		message(admin, 1021, "本町区の清掃活動");
		TabLayoutActivity tabs = tabs(TARO, TARO_PASSWORD);
		tab(tabs, 1);

		View v = Host.await(tabs, WardGroupMenuFragment.class).getView();
		// The resident's header pairs the area name with the ward name.
		assertEquals("中央地区 本町区", text(v, R.id.groupHeader1TextView));
		// A resident gets no member button in the ward menu.
		assertNull(v.findViewById(R.id.memberButton));
		assertTrue(Host.idleUntil(() -> "1".equals(badge(v, R.id.msgBoxImageView)), 10000));
		assertTrue(Host.idleUntil(() -> rowTexts(v.findViewById(R.id.listInbox)).contains("本町区の清掃活動"), 10000));
		assertEquals(1, count(KatsuuraProvider.Message.CONTENTS_URI, "to_group_id=? AND read=0", "1021"));

		// the home group's page offers no leaving
		v.findViewById(R.id.groupInfoLayout).performClick();
		View page = Host.await(tabs, GroupPageFragment.class).getView();
		assertEquals("中央地区 本町区", text(page, R.id.groupHeader1TextView));
		// A home ward, like the city, offers no leaving.
		assertEquals(View.GONE, page.findViewById(R.id.layoutWithdraw).getVisibility());
	}

	@Test
	public void theOutsideGroupsAdministratorHasNoEmergencySend() throws IOException {
		register("jiro@katsuura.example", "市外次郎", -1);
		// makeAdmin fails the test unless the user is a member, so after register this user must
		// already belong to group 2, which tab 1 then shows.
		makeAdmin(2, Host.server().userByMail("jiro@katsuura.example").id);
		TabLayoutActivity tabs = tabs("jiro@katsuura.example", "jiro1234");
		tab(tabs, 1);

		View v = Host.await(tabs, WardGroupMenuFragment.class).getView();
		assertEquals("市外 管理者", text(v, R.id.groupHeader1TextView));
		v.findViewById(R.id.sendMessageButton).performClick();
		Host.idle();
		// The administrator of a group outside the city gets voice and text only, with no
		// emergency mode.
		assertEquals(Arrays.asList("音声メッセージ", "テキストメッセージ"), rowTexts(dialogList()));
	}

	// ---- the ward's members -----------------------------------------------------------------

	@Test
	public void wardAdministratorListsTheMembersAndRemovesOne() throws IOException {
		register(TARO, "勝浦太郎", 21);
		// The user's server id is kept to check the removal both on the server and in the local
		// table.
		int taro = Host.server().userByMail(TARO).id;
		makeAdmin(1021, 1);
		TabLayoutActivity tabs = tabs(ADMIN, ADMIN_PASSWORD);
		tab(tabs, 1);

		View v = Host.await(tabs, WardGroupMenuFragment.class).getView();
		// As ward administrator, the header shows the administrator's name under the ward and a
		// count of two members.
		assertEquals("本町区 管理者", text(v, R.id.groupHeader1TextView));
		assertEquals("メンバー数：2名", text(v, R.id.groupHeader3TextView));
		v.findViewById(R.id.sendMessageButton).performClick();
		Host.idle();
		// A ward administrator, unlike the outside group's, gets the emergency option; the dialog
		// is dismissed before going on.
		assertTrue(rowTexts(dialogList()).contains("緊急時発信モード"));
		ShadowDialog.getLatestDialog().dismiss();

		v.findViewById(R.id.memberButton).performClick();
		Host.await(tabs, WardGroupMemberListFragment.class);
		// The first opening downloads the two members into the local table.
		assertTrue(Host.idleUntil(() -> count(KatsuuraProvider.GroupMember.CONTENTS_URI, "group_id=?", "1021") == 2, 10000));
		// Robolectric tells only the observers of a notified uri itself (Android also those of the uris below it), so
		// the rows downloaded on the first opening show when the list is opened again
		tabs.onBackPressed();
		Host.await(tabs, WardGroupMenuFragment.class).getView().findViewById(R.id.memberButton).performClick();
		ListView members = Host.await(tabs, WardGroupMemberListFragment.class).getListView();
		assertTrue(Host.idleUntil(() -> rowTexts(members).containsAll(Arrays.asList("勝浦市 管理者", "勝浦太郎")), 10000));
		assertTrue(Host.texts(tabs).contains("本町区"));

		// A long press opens the member's menu, where item 0 removes the member, and the
		// confirmation names the ward.
		longClickRow(members, "勝浦太郎");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("本町区からこのメンバーを削除します。よろしいですか？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The removal is checked on the server first, then the completion alert, then the local
		// table, which keeps only the administrator's row.
		assertTrue(Host.idleUntil(() -> !Host.server().isMember(1021, taro), 10000));
		assertTrue(Host.idleUntil(() -> shownAlert("削除が完了しました") != null, 10000));
		assertTrue(Host.idleUntil(() -> count(KatsuuraProvider.GroupMember.CONTENTS_URI, "group_id=?", "1021") == 1, 10000));
		assertEquals(0, count(KatsuuraProvider.GroupMember.CONTENTS_URI, "group_id=? AND user_id=?", "1021", "" + taro));
	}

	// ---- my groups ------------------------------------------------------------------------------

	@Test
	public void myGroupsListsTheJoinedGroupsBySectionReloadsAndOpensCreateAndJoin() throws IOException {
		String taro = register(TARO, "勝浦太郎", 21);
		// The resident joins recognised group 2001 and creates a user group through the API, so my
		// groups should show each group under its section heading. The home ward is not among
		// them.
		call(taro, "/api/groups/2001/join");
		call(taro, "/api/groups/new", "name", "釣りの会", "profile", "海釣りの仲間です。");
		TabLayoutActivity tabs = tabs(TARO, TARO_PASSWORD);
		tab(tabs, 2);

		MyGroupListFragment groups = Host.await(tabs, MyGroupListFragment.class);
		// Rows arrive asynchronously, so at least four are awaited before the first four are
		// compared.
		assertTrue(Host.idleUntil(() -> rowTexts(groups.getListView()).size() >= 4, 10000));
		assertEquals(Arrays.asList("承認グループ", "市民活動センター", "一般グループ", "釣りの会"), rowTexts(groups.getListView()).subList(0, 4));
		assertFalse(rowTexts(groups.getListView()).contains("本町区"));

		// joined elsewhere, the group shows after a reload
		call(taro, "/api/groups/3021/join");
		groups.getView().findViewById(R.id.navigationBarLeftReloadButton).performClick();
		assertTrue(Host.idleUntil(() -> rowTexts(groups.getListView()).containsAll(Arrays.asList("ゴミグループ", "プラスチック Aブロック")), 10000));
		// The group joined elsewhere is saved locally after the reload.
		assertEquals(1, count(KatsuuraProvider.Group.CONTENT_URI, "id=?", "3021"));

		TextView create = groups.getView().findViewById(R.id.navigationBarRightButton);
		assertEquals("作成", create.getText().toString());
		create.performClick();
		// The create button starts CreateGroupActivity rather than showing a fragment, so it is
		// read from the started intents. The join button opens the group type menu inside the
		// tabs.
		assertEquals(CreateGroupActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
		groups.getView().findViewById(R.id.buttonJoinOfficialGroup).performClick();
		Host.await(tabs, MenuSelectGroupTypeFragment.class);
	}

	// ---- recognised group home, its page and leaving it ------------------------------------------

	@Test
	public void recognisedGroupHomeOpensItsOfficialSiteRow() throws IOException {
		String taro = register(TARO, "勝浦太郎", 21);
		// Two recognised groups are joined: 2001 has an official site row in its inbox, and 2002
		// has none.
		call(taro, "/api/groups/2001/join");
		call(taro, "/api/groups/2002/join");
		TabLayoutActivity tabs = tabs(TARO, TARO_PASSWORD);
		tab(tabs, 2);

		openGroup(tabs, "市民活動センター");
		View v = Host.await(tabs, RecognisedGroupMenuFragment.class).getView();
		assertEquals("市民活動センター", text(v, R.id.groupHeader1TextView));
		ListView inbox = v.findViewById(R.id.listInbox);
		assertTrue(Host.idleUntil(() -> rowTexts(inbox).equals(Arrays.asList("公式サイト")), 10000));
		clickRow(inbox, "公式サイト");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The site row asks before leaving the app; confirming starts a VIEW intent for the site's
		// address under BASE.
		assertEquals("【市民活動センター】の公式ホームページをブラウザで開きます。よろしいですか？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		Intent browser = shadowOf(tabs).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(BASE + "/pages/what_is_official", browser.getDataString());

		// a group without an official site has no such row
		tabs.onBackPressed();
		openGroup(tabs, "防災ボランティア会");
		ListView other = Host.await(tabs, RecognisedGroupMenuFragment.class).getView().findViewById(R.id.listInbox);
		// Once the adapter exists, a group without an official site shows an empty inbox.
		assertTrue(Host.idleUntil(() -> other.getAdapter() != null, 10000));
		assertEquals(0, other.getAdapter().getCount());
	}

	@Test
	public void groupPageShowsTheProfileAndLeavesTheGroup() throws IOException {
		String taro = register(TARO, "勝浦太郎", 21);
		call(taro, "/api/groups/2001/join");
		TabLayoutActivity tabs = tabs(TARO, TARO_PASSWORD);
		tab(tabs, 2);
		openGroup(tabs, "市民活動センター");
		// The page opens from the group info area of the menu.
		Host.await(tabs, RecognisedGroupMenuFragment.class).getView().findViewById(R.id.groupInfoLayout).performClick();

		View page = Host.await(tabs, GroupPageFragment.class).getView();
		assertEquals("市民活動センター", text(page, R.id.groupHeader1TextView));
		// The page shows one member, the resident alone, along with the profile, the site button
		// and the withdrawal section, which recognised groups offer.
		assertEquals("メンバー数：1名", text(page, R.id.groupHeader3TextView));
		assertEquals("市民活動の催しをお知らせします。", text(page, R.id.groupProfileTextView));
		assertEquals(View.VISIBLE, page.findViewById(R.id.buttonBrowseSite).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.layoutWithdraw).getVisibility());

		page.findViewById(R.id.buttonWithdraw).performClick();
		Host.idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("承認グループ退会", shadowOf(confirm).getTitle().toString());
		assertEquals("市民活動センターから退会します。よろしいですか？", shadowOf(confirm).getMessage().toString());
		// Confirming leaves the group: the app returns to my groups, the server drops the
		// membership, the local group row is deleted and the list loses the group.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		MyGroupListFragment groups = Host.await(tabs, MyGroupListFragment.class);
		assertFalse(Host.server().isMember(2001, Host.server().userByMail(TARO).id));
		assertEquals(0, count(KatsuuraProvider.Group.CONTENT_URI, "id=?", "2001"));
		assertTrue(Host.idleUntil(() -> !rowTexts(groups.getListView()).contains("市民活動センター"), 10000));
	}

	// ---- user group home, create and edit ---------------------------------------------------------

	@Test
	public void userGroupHomeGivesEveryMemberItsButtonsWithoutEmergencySend() throws IOException {
		String taro = register(TARO, "勝浦太郎", 21);
		// The resident creates the group and is therefore its only member; the menu is opened from
		// my groups.
		int group = Integer.parseInt(field(call(taro, "/api/groups/new", "name", "釣りの会"), "group_id"));
		TabLayoutActivity tabs = tabs(TARO, TARO_PASSWORD);
		tab(tabs, 2);
		openGroup(tabs, "釣りの会");

		View v = Host.await(tabs, UserGroupMenuFragment.class).getView();
		assertEquals("釣りの会", text(v, R.id.groupHeader1TextView));
		assertEquals("メンバー数：1名", text(v, R.id.groupHeader3TextView));
		// A user group member gets every menu button, and each opens its screen and returns.
		click(tabs, R.id.messageBoxButton, MessageListFragment.class);
		click(tabs, R.id.outBoxButton, MessageListFragment.class);
		click(tabs, R.id.boardButton, BoardListFragment.class);
		click(tabs, R.id.scheduleButton, GroupScheduleListFragment.class);
		click(tabs, R.id.enqueteButton, EnqueteListFragment.class);
		click(tabs, R.id.groupInfoLayout, GroupPageFragment.class);

		Host.shown(tabs).getView().findViewById(R.id.sendMessageButton).performClick();
		Host.idle();
		// User groups get voice and text only; text starts the recipient screen for this group
		// with the resident as sender.
		assertEquals(Arrays.asList("音声メッセージ", "テキストメッセージ"), rowTexts(dialogList()));
		clickRow(dialogList(), "テキストメッセージ");
		Intent next = shadowOf(tabs).getNextStartedActivity();
		assertEquals(SelectMemberListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(group, next.getIntExtra("GROUP_ID", 0));
		assertEquals("勝浦太郎", next.getStringExtra("from_user_name"));

		Host.shown(tabs).getView().findViewById(R.id.memberButton).performClick();
		ListView members = Host.await(tabs, MemberListFragment.class).getListView();
		// The member list names the only member and saves one local row.
		assertTrue(Host.idleUntil(() -> rowTexts(members).equals(Arrays.asList("勝浦太郎")), 10000));
		assertEquals(1, count(KatsuuraProvider.GroupMember.CONTENTS_URI, "group_id=?", "" + group));

		// leaving the list before its download ends
		tabs.onBackPressed();
		Host.await(tabs, UserGroupMenuFragment.class);
		// The member list is opened and left while this thread holds Host.server()'s lock, which
		// is released only afterwards. Once the app settles, the menu must still be the screen
		// shown.
		synchronized (Host.server()) {
			Host.shown(tabs).getView().findViewById(R.id.memberButton).performClick();
			Host.await(tabs, MemberListFragment.class);
			tabs.onBackPressed();
			Host.idle();
		}
		Host.settle(tabs, 1000, 5000);
		assertTrue(Host.shown(tabs) instanceof UserGroupMenuFragment);
	}

	@Test
	public void createsAUserGroupWithAPictureAndEditsIt() throws Exception {
		register(TARO, "勝浦太郎", 21);
		TabLayoutActivity tabs = tabs(TARO, TARO_PASSWORD);
		tab(tabs, 2);
		MyGroupListFragment groups = Host.await(tabs, MyGroupListFragment.class);
		groups.getView().findViewById(R.id.navigationBarRightButton).performClick();
		Activity form = Host.settle(tabs, 300, 10000);
		assertTrue(form.getClass().getName(), form instanceof CreateGroupActivity);

		type(form.findViewById(R.id.GroupNameButton), "釣りの会");
		type(form.findViewById(R.id.GroupDescriptionButton), "海釣りの仲間です。");
		// Tapping the thumbnail starts an ACTION_PICK activity for result, and the test answers it
		// itself. The content resolver is given a stream of an 800 by 600 PNG for a media uri, and
		// receiveResult hands that uri back as the picked picture.
		form.findViewById(R.id.groupThumbnailButton).performClick();
		Host.idle();
		ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Uri picture = Uri.parse("content://media/external/images/media/1001");
		byte[] png = png(800, 600);
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(png));
		shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
		Host.idle();

		// Register finishes the form with RESULT_OK. The stored icon path is under the group's id,
		// and the creator is a member.
		form.findViewById(R.id.registButton).performClick();
		assertTrue(Host.idleUntil(() -> form.isFinishing(), 15000));
		assertEquals("グループを作成しました", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		Store.Group created = groupNamed("釣りの会");
		assertEquals("海釣りの仲間です。", created.profile);
		assertTrue(created.icon, created.icon.startsWith("/files/groups/" + created.id + "-"));
		assertTrue(Host.server().isMember(created.id, Host.server().userByMail(TARO).id));
		// my groups, below, is downloaded again on the screen's broadcast
		assertTrue(Host.idleUntil(() -> rowTexts(groups.getListView()).contains("釣りの会"), 10000));
		assertEquals(1, count(KatsuuraProvider.Group.CONTENT_URI, "id=?", "" + created.id));

		// started again later, the app lists it in my groups, and its page opens the edit screen
		TabLayoutActivity again = (TabLayoutActivity) Host.settle(Host.launch(MainActivity.class, null), 1000, 20000);
		tab(again, 2);
		openGroup(again, "釣りの会");
		Host.await(again, UserGroupMenuFragment.class).getView().findViewById(R.id.groupInfoLayout).performClick();
		View page = Host.await(again, GroupPageFragment.class).getView();
		assertEquals("釣りの会", text(page, R.id.groupHeader1TextView));
		assertEquals("海釣りの仲間です。", text(page, R.id.groupProfileTextView));
		TextView edit = page.findViewById(R.id.navigationBarRightButton);
		assertEquals("編集", edit.getText().toString());
		edit.performClick();
		Activity editor = Host.settle(again, 300, 10000);
		assertTrue(editor.getClass().getName(), editor instanceof CreateGroupActivity);
		assertEquals("釣りの会", ((TextView) editor.findViewById(R.id.GroupNameButton)).getText().toString());
		// The editor reuses the creation form filled with the group's current name, hides the
		// register footer and updates through the right button instead.
		assertEquals(View.GONE, editor.findViewById(R.id.registerFooter).getVisibility());

		type(editor.findViewById(R.id.GroupNameButton), "勝浦釣りの会");
		TextView update = editor.findViewById(R.id.navigationBarRightButton);
		assertEquals("更新", update.getText().toString());
		update.performClick();
		assertTrue(Host.idleUntil(() -> editor.isFinishing(), 15000));
		assertEquals("グループを更新しました", ShadowToast.getTextOfLatestToast());
		// Only the name changed; the profile and icon are kept as created.
		assertEquals("勝浦釣りの会", Host.server().group(created.id).name);
		assertEquals("海釣りの仲間です。", Host.server().group(created.id).profile);
		assertEquals(created.icon, Host.server().group(created.id).icon);
	}

	@Test
	public void aGroupWithoutANameIsNotSent() {
		TabLayoutActivity tabs = tabs(ADMIN, ADMIN_PASSWORD);
		tab(tabs, 2);
		Host.await(tabs, MyGroupListFragment.class).getView().findViewById(R.id.navigationBarRightButton).performClick();
		Activity form = Host.settle(tabs, 300, 10000);
		type(form.findViewById(R.id.GroupDescriptionButton), "名前のないグループ");
		// Registering with a description but no name shows the name toast and keeps the form open.
		// The server's group total stays at the 18 the assertion pins, with no new group added.
		form.findViewById(R.id.registButton).performClick();
		Host.settle(form, 500, 5000);
		assertEquals("グループ名を入力してください。", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		assertEquals(18, Host.server().groups().size());
	}

	// ---- official catalogues, garbage groups -------------------------------------------------------

	@Test
	public void browsesRecognisedAndAreaGroupsAndJoinsOne() throws IOException {
		register(TARO, "勝浦太郎", 21);
		TabLayoutActivity tabs = tabs(TARO, TARO_PASSWORD);
		tab(tabs, 3);
		// Tab 3's city button, then the recognised type, opens the official list.
		Host.await(tabs, NewMenuFragment.class).getView().findViewById(R.id.buttonCity).performClick();
		Host.await(tabs, MenuSelectGroupTypeFragment.class).getView().findViewById(R.id.buttonRecognisedGroup).performClick();

		ListView list = officialList(tabs);
		// listTexts reads the section heading before the first row.
		assertEquals(Arrays.asList("承認グループ", "市民活動センター", "防災ボランティア会", "子育て支援ネット"), listTexts(list));
		clickRow(list, "子育て支援ネット");
		// This group cannot be registered yet, so a toast shows and the list remains.
		assertTrue(Host.idleUntil(() -> "情報配信の準備中のため現在登録することができません".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertTrue(Host.shown(tabs) instanceof OfficialGroupListFragment);

		clickRow(list, "防災ボランティア会");
		View page = Host.await(tabs, OfficialGroupPageFragment.class).getView();
		assertEquals("防災訓練と講習会のご案内。", text(page, R.id.groupProfileTextView));
		// The join button becomes visible only after the page has loaded, so it is awaited before
		// the tap.
		assertTrue(Host.idleUntil(() -> page.findViewById(R.id.joinGroupButton).getVisibility() == View.VISIBLE, 10000));
		page.findViewById(R.id.joinGroupButton).performClick();
		// Joining swaps the join button for the joined button. It also shows a toast, adds
		// membership of 2002 on the server and saves a local group row.
		assertTrue(Host.idleUntil(() -> page.findViewById(R.id.joinedGroupButton).getVisibility() == View.VISIBLE, 10000));
		assertEquals(View.GONE, page.findViewById(R.id.joinGroupButton).getVisibility());
		assertEquals("グループに参加しました", ShadowToast.getTextOfLatestToast());
		assertTrue(Host.server().isMember(2002, Host.server().userByMail(TARO).id));
		assertEquals(1, count(KatsuuraProvider.Group.CONTENT_URI, "id=?", "2002"));

		// the area groups come under a header per area
		tabs.onBackPressed();
		Host.await(tabs, OfficialGroupListFragment.class);
		tabs.onBackPressed();
		Host.await(tabs, MenuSelectGroupTypeFragment.class).getView().findViewById(R.id.buttonAreaGroup).performClick();
		// Area groups come as each area heading followed by its wards.
		assertEquals(Arrays.asList("北部地区", "北一区", "北二区", "中央地区", "本町区", "港区", "南部地区", "南浜区"), listTexts(officialList(tabs)));
	}

	@Test
	public void aJoinTheServerRefusesShowsAnError() throws IOException {
		register(TARO, "勝浦太郎", 21);
		TabLayoutActivity tabs = tabs(TARO, TARO_PASSWORD);
		tab(tabs, 3);
		Host.await(tabs, NewMenuFragment.class).getView().findViewById(R.id.buttonCity).performClick();
		Host.await(tabs, MenuSelectGroupTypeFragment.class).getView().findViewById(R.id.buttonRecognisedGroup).performClick();
		clickRow(officialList(tabs), "防災ボランティア会");
		View page = Host.await(tabs, OfficialGroupPageFragment.class).getView();
		assertTrue(Host.idleUntil(() -> page.findViewById(R.id.joinGroupButton).getVisibility() == View.VISIBLE, 10000));

		Host.server().group(2002).joinable = 0; // closed in the meantime
		page.findViewById(R.id.joinGroupButton).performClick();
		// The server refuses the join. The error toast shows, no membership is added, the joined
		// button stays hidden, no local row is saved and the join button is enabled for another
		// try.
		assertTrue(Host.idleUntil(() -> "エラーが発生しました".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(Host.server().isMember(2002, Host.server().userByMail(TARO).id));
		assertEquals(View.GONE, page.findViewById(R.id.joinedGroupButton).getVisibility());
		assertEquals(0, count(KatsuuraProvider.Group.CONTENT_URI, "id=?", "2002"));
		assertTrue(page.findViewById(R.id.joinGroupButton).isEnabled());
	}

	@Test
	public void garbageGroupsOfferTheCalendarPagesAndJoining() throws IOException {
		register(TARO, "勝浦太郎", 21);
		TabLayoutActivity tabs = tabs(TARO, TARO_PASSWORD);
		tab(tabs, 2);
		// Garbage groups are reached from the join button of my groups and the garbage type.
		Host.await(tabs, MyGroupListFragment.class).getView().findViewById(R.id.buttonJoinOfficialGroup).performClick();
		Host.await(tabs, MenuSelectGroupTypeFragment.class).getView().findViewById(R.id.buttonGarbageGroup).performClick();
		View types = Host.await(tabs, GarbageGroupTypeFragment.class).getView();
		// The type screen may show a dialog while it loads, so the test goes on only once no
		// dialog is showing.
		assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing(), 10000));

		// burnable: the two blocks open the collection calendars
		types.findViewById(R.id.buttonGarbageGroup).performClick();
		// Burnable groups list each block heading and then its group. A row opens the collection
		// calendar in WebViewActivity, with its URL and title as extras, instead of a group page.
		ListView burnable = garbageList(tabs);
		assertEquals(Arrays.asList("Ａブロック", "燃やせるゴミ Aブロック", "Ｂブロック", "燃やせるゴミ Bブロック"), listTexts(burnable));
		clickRow(burnable, "燃やせるゴミ Bブロック");
		Intent calendar = shadowOf(tabs).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), calendar.getComponent().getClassName());
		assertEquals(BASE + "/pages/garbage/b", calendar.getStringExtra("URL"));
		assertEquals("燃やせるゴミの日", calendar.getStringExtra("TITLE"));

		// the other kinds open the group's page, where it is joined
		tabs.onBackPressed();
		Host.await(tabs, GarbageGroupTypeFragment.class).getView().findViewById(R.id.buttonMetalGroup).performClick();
		ListView metal = garbageList(tabs);
		// The metal rows also show the group's profile line.
		assertEquals(Arrays.asList("Ａブロック", "金属 Aブロック", "金属の収集日をお知らせします。", "Ｂブロック", "金属 Bブロック",
				"金属の収集日をお知らせします。"), listTexts(metal));
		clickRow(metal, "金属 Aブロック");
		// The other kinds open the group's page, where joining works as it does for recognised
		// groups.
		View page = Host.await(tabs, OfficialGroupPageFragment.class).getView();
		assertEquals("金属の収集日をお知らせします。", text(page, R.id.groupProfileTextView));
		assertTrue(Host.idleUntil(() -> page.findViewById(R.id.joinGroupButton).getVisibility() == View.VISIBLE, 10000));
		page.findViewById(R.id.joinGroupButton).performClick();
		assertTrue(Host.idleUntil(() -> page.findViewById(R.id.joinedGroupButton).getVisibility() == View.VISIBLE, 10000));
		assertTrue(Host.server().isMember(3041, Host.server().userByMail(TARO).id));
	}

	// ---- inviting, accepting an invitation link --------------------------------------------------

	@Test
	public void invitesByMailAndBySns() throws IOException {
		TabLayoutActivity tabs = tabs(ADMIN, ADMIN_PASSWORD);
		// The city's member list offers 招待 on its right button to the administrator.
		Host.await(tabs, CityGroupMenuFragment.class).getView().findViewById(R.id.memberButton).performClick();
		TextView invite = Host.await(tabs, GroupMemberListInvisibleFragment.class).getView().findViewById(R.id.navigationBarRightButton);
		assertEquals("招待", invite.getText().toString());

		invite.performClick();
		Host.idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // メールで招待
		// The mail intent is polled with peek, which leaves it in the queue, and then taken with
		// get.
		assertTrue(Host.idleUntil(() -> shadowOf(tabs).peekNextStartedActivity() != null
				&& Intent.ACTION_SEND.equals(shadowOf(tabs).peekNextStartedActivity().getAction()), 10000));
		Intent mail = shadowOf(tabs).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals("勝浦市 管理者さんから勝浦市への招待", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The mail's text is an invitation url under BASE, which the server must know.
		String url = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(url, url.startsWith(BASE + "/qr/invite/"));
		assertTrue(invited(url));

		invite.performClick();
		Host.idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // SNSで招待
		Host.idle();
		// SNS asks first and then copies a link to the clipboard.
		AlertDialog sns = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("SNSやメールで招待します", shadowOf(sns).getMessage().toString());
		sns.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.idleUntil(() -> "クリップボードにコピーしました".equals(ShadowToast.getTextOfLatestToast()), 10000));
		ClipboardManager clipboard = (ClipboardManager) tabs.getSystemService(Context.CLIPBOARD_SERVICE);
		String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
		// The copied link is a new invitation, different from the mail's, and the server knows it
		// too.
		assertTrue(copied, copied.startsWith(BASE + "/qr/invite/") && !copied.equals(url));
		assertTrue(invited(copied));
	}

	@Test
	public void anInvitationLinkJoinsTheGroup() throws IOException {
		register(TARO, "勝浦太郎", 21);
		// The administrator creates a group and an invitation code. The resident logs in, and the
		// app is then opened with p=invite/ followed by the code.
		int group = Integer.parseInt(field(call(admin, "/api/groups/new", "name", "釣りの会"), "group_id"));
		String code = field(call(admin, "/api/groups/" + group + "/invite"), "code");
		tabs(TARO, TARO_PASSWORD);

		link("invite/" + code);
		// The invitation dialog may come after the launch settles, so its title is polled.
		assertTrue(Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "招待を受け取りました".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 10000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("勝浦市 管理者さんがあなたに是非、釣りの会に参加してほしいそうです！参加しますか？", shadowOf(dialog).getMessage().toString());
		// Accepting joins the group, which shows as a toast and as membership on the server.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.idleUntil(() -> "参加しました".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(Host.server().isMember(group, Host.server().userByMail(TARO).id));
	}

	// ---- the app's screens -------------------------------------------------------------------------

	private static void tab(TabLayoutActivity tabs, int index) {
		((TabLayout) tabs.findViewById(R.id.tabs)).getTabAt(index).select();
		// Idling after the selection lets the tab's screen be set up before callers look for it.
		Host.idle();
	}

	/** Taps a view of the shown screen, expects the screen it opens, and comes back; answers the view it opened. */
	private static View click(Activity tabs, int id, Class<? extends Fragment> opens) {
		// The class of the shown screen is kept so that the same screen is awaited after back. The
		// returned view belongs to the screen already left but can still be read, for example for
		// the visibility of its right button.
		Class<? extends Fragment> from = Host.shown(tabs).getClass();
		Host.shown(tabs).getView().findViewById(id).performClick();
		View opened = Host.await(tabs, opens).getView();
		tabs.onBackPressed();
		Host.await(tabs, from);
		return opened;
	}

	/** Opens the app from a link (katsuuramate://android?p=...) while logged in; answers the tabs it shows. */
	private static TabLayoutActivity link(String p) {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("katsuuramate://android?p=" + p));
		Activity top = Host.settle(Host.launch(MainActivity.class, link), 1000, 20000);
		assertTrue(top.getClass().getName(), top instanceof TabLayoutActivity);
		return (TabLayoutActivity) top;
	}

	/** Taps a row of my groups. */
	private static void openGroup(TabLayoutActivity tabs, String name) {
		// Waits for the name to appear in my groups before tapping it.
		ListView list = Host.await(tabs, MyGroupListFragment.class).getListView();
		assertTrue(Host.idleUntil(() -> rowTexts(list).contains(name), 10000));
		clickRow(list, name);
	}

	/**
	 * The fragment's list is a StickyListHeadersListView. Its wrapped ListView holds the adapter,
	 * whose rows are WrapperView. The wait is asserted, so an empty catalogue fails here.
	 */
	private static ListView officialList(TabLayoutActivity tabs) {
		ListView list = ((StickyListHeadersListView) Host.await(tabs, OfficialGroupListFragment.class)
				.getView().findViewById(R.id.listView)).getWrappedList();
		assertTrue(Host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000));
		return list;
	}

	/**
	 * Unlike officialList, this does not wait for rows; the callers read the rows straight away.
	 */
	private static ListView garbageList(TabLayoutActivity tabs) {
		return ((StickyListHeadersListView) Host.await(tabs, GarbageGroupListFragment.class)
				.getView().findViewById(R.id.listView)).getWrappedList();
	}

	/** The texts of a sticky list's rows: a section's header comes with its first row, and is read before it. */
	private static List<String> listTexts(ListView lv) {
		// A row that carries a header adds the header's texts and then the row's own; the burnable
		// list, for example, starts with the block heading and then its group.
		List<String> out = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			WrapperView row = (WrapperView) lv.getAdapter().getView(i, null, lv);
			if (row.hasHeader()) {
				out.addAll(Host.texts(row.getHeader()));
			}
			out.addAll(Host.texts(row.getItem()));
		}
		return out;
	}

	/** The shown alert with this message, or null. */
	private static AlertDialog shownAlert(String message) {
		// Searches every recorded dialog, not only the latest, so an alert still showing under a
		// later dialog is found; only dialogs still showing count.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	/** The text of the badge laid over an image (the badge shares the image's frame), or null when hidden. */
	private static String badge(View root, int imageId) {
		// The badge is taken to be the second child of the image's parent, and a hidden badge
		// gives null. A differently built frame would give the wrong view or a cast failure.
		ViewGroup frame = (ViewGroup) root.findViewById(imageId).getParent();
		TextView badge = (TextView) frame.getChildAt(1);
		return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
	}

	private static void longClickRow(ListView lv, String text) {
		// Calls the list's long-click listener directly with a freshly built row view and the
		// adapter's id. A list without such a listener fails with a NullPointerException.
		int i = row(lv, text);
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
		Host.idle();
	}

	private static byte[] png(int width, int height) throws IOException {
		// Draws one diagonal line of pixels on a black image, so the PNG decodes to a real picture
		// of the given size. y is x times height over width; at 800 by 600, x=400 gives y=300.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			image.setRGB(x, x * height / width, 0x2e7db2);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	// ---- the server --------------------------------------------------------------------------------

	/** Makes a member the group's administrator, as the city's staff do on the server's side. */
	private static void makeAdmin(int groupId, int userId) {
		// Changes the Store.Member in place, with no API call, so the app sees it on its next
		// download. A user not in the group fails the test.
		for (Store.Member m : Host.server().members(groupId)) {
			if (m.userId == userId) {
				m.admin = true;
				return;
			}
		}
		throw new AssertionError(userId + " is no member of " + groupId);
	}

	/** A text message to every member of a group, sent. */
	private static int message(String session, int group, String title) throws IOException {
		// The message is created for all members of the group and then sent with a second call;
		// the returned id is the message_id from the first reply.
		int id = Integer.parseInt(field(call(session, "/api/messages/new", "group_id", String.valueOf(group), "send_all_members", "1",
				"message_category_id", "2", "title", title, "body", title + "のお知らせです。"), "message_id"));
		call(session, "/api/messages/" + id + "/send");
		return id;
	}

	private static int enquete(String session, int group, String title) throws IOException {
		// Creates an enquete a week ahead with two choices, whose body repeats the title.
		return Integer.parseInt(field(call(session, "/api/groups/" + group + "/enquetes/new", "title", title, "body", title,
				"deadline", LocalDateTime.now().plusDays(7).format(Store.DATE), "choices", "はい", "choices", "いいえ"), "enquete_id"));
	}

	/**
	 * Returns the first group with exactly that name; if there is none, the test fails.
	 */
	private static Store.Group groupNamed(String name) {
		for (Store.Group g : Host.server().groups()) {
			if (g.name.equals(name)) {
				return g;
			}
		}
		throw new AssertionError("no group " + name);
	}

	/** Whether the server knows the invitation at the end of an invitation url (asked as the administrator). */
	private boolean invited(String url) throws IOException {
		// The code is the url's last path segment; for example, BASE/qr/invite/abc gives abc. The
		// reply counts as known when its text contains "error":0.
		return call(admin, "/api/qrcode/invite/" + url.substring(url.lastIndexOf('/') + 1)).contains("\"error\":0");
	}
}
