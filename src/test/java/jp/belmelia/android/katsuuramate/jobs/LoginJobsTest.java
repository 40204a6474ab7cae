/*
 * Drives the app under Robolectric through its login and session flows: a correct or refused
 * login, the reminder link, the five-page how-to dialog, push-token registration, logout from the
 * settings, and a call refused for a lost session. Each test starts from setUp, which resets the
 * server's state, and then reaches its screen through the helpers. loginScreen opens the login
 * activity, tabScreen and root find the fragment shown in a tab, and awaitRegistration and device
 * search the server's device list. latestHowTo, swipe and assertPage work the how-to dialog. Every
 * wait goes through Host.idleUntil or Host.settle with limits in milliseconds.
 */
package jp.belmelia.android.katsuuramate.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static jp.belmelia.android.katsuuramate.Host.ADMIN;
import static jp.belmelia.android.katsuuramate.Host.ADMIN_PASSWORD;
import static jp.belmelia.android.katsuuramate.Host.BASE;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.belmelia.android.katsuuramate.Host;
import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.LoginActivity;
import jp.belmelia.android.katsuuramate.activity.MainActivity;
import jp.belmelia.android.katsuuramate.activity.TabLayoutActivity;
import jp.belmelia.android.katsuuramate.dialog.HowToDialog;
import jp.belmelia.android.katsuuramate.fragment.group.CityGroupMenuFragment;
import jp.belmelia.android.katsuuramate.fragment.menu.MenuPartMemberMenuListFragment;
import jp.belmelia.android.katsuuramate.fragment.menu.NewMenuFragment;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.server.Store;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;

/** Login and session jobs: login, reminder, how-to, logout, expired session, push token. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

	/**
	 * The exact toast text both refused logins must show; it is compared with equals, so it must
	 * match the server's message character for character.
	 */
	private static final String BAD_LOGIN = "メールアドレスまたはパスワードが違います";

	/**
	 * Set in setUp before each test; the static helpers use app() instead.
	 */
	private Application app;

	/**
	 * Resetting the server first keeps sessions and devices from an earlier test out of this one,
	 * which the session counts below rely on.
	 */
	@Before
	public void setUp() {
		Host.server().reset();
		app = RuntimeEnvironment.getApplication();
	}

	// ---- login -------------------------------------------------------------------------------

	@Test
	public void loginStoresTheTrimmedCredentialsAndOpensTheTabs() {
		Activity top = loginScreen();
		// The spaces around both values check trimming: the stored preferences must equal the bare
		// ADMIN and ADMIN_PASSWORD.
		top = Host.submitLogin(top, "  " + ADMIN + " ", " " + ADMIN_PASSWORD + "  ");

		assertTrue(top.getClass().getName(), top instanceof TabLayoutActivity);
		// Exactly one server session for user 1, the id asserted for the stored user below, so the
		// login made a single session.
		assertEquals(1, Host.server().sessionCount(1));
		ResourceUtil res = ResourceUtil.getInstance(app);
		assertEquals(ADMIN, res.getPreferenceStringCrypted("mailaddress", null));
		assertEquals(ADMIN_PASSWORD, res.getPreferenceStringCrypted("password", null));
		// what the login fetched: the user (row and prefs), the group list, the area master
		assertEquals(1, res.getUserId());
		assertEquals(1021, res.getHomeGroupId());
		// Counts with a selection and its argument: exactly one row with id 1, so the user was
		// stored once.
		assertTrue(Host.count(KatsuuraProvider.User.CONTENTS_URI, "id=?", "1") == 1);
		assertTrue(Host.count(KatsuuraProvider.Group.CONTENT_URI, "id=?", "1") == 1);
		assertTrue(Host.count(KatsuuraProvider.Area.CONTENT_URI, null) > 0);
	}

	@Test
	public void aWrongPasswordOrAnUnknownAddressIsRefusedWithTheServersMessage() {
		Activity top = loginScreen();
		// A wrong password for the known address, then an unknown address with the right password;
		// both must give the same message.
		String[][] refused = { { ADMIN, "wrongpass1" }, { "nobody@katsuura.example", ADMIN_PASSWORD } };
		for (String[] login : refused) {
			// Cleared so the wait below cannot pass on the toast left by the first refusal.
			ShadowToast.reset();
			type(top, login[0], login[1]);
			top.findViewById(R.id.button_login).performClick();
			// The wait's result is asserted, so a toast that never comes within 15000 ms fails the
			// test.
			assertTrue(Host.idleUntil(() -> BAD_LOGIN.equals(ShadowToast.getTextOfLatestToast()), 15000));
			// After settling, the same login activity must still be on top: a refusal opens no
			// other screen.
			assertTrue(Host.settle(top, 500, 5000) == top);
			assertFalse(top.isFinishing());
			assertNull(ResourceUtil.getInstance(app).getPreferenceString("mailaddress", null));
			assertEquals(0, Host.server().sessionCount(1));
		}
	}

	// ---- reminder -------------------------------------------------------------------------------

	@Test
	public void reminderLinkOpensTheReminderPageInTheBrowser() {
		Activity top = loginScreen();
		top.findViewById(R.id.login_reminder_link).performClick();
		// The link hands the page to another app: the next started intent is an ACTION_VIEW of the
		// reminder page on the local server, while the login screen stays open.
		Intent view = shadowOf(app).getNextStartedActivity();
		assertNotNull(view);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://localhost:18080/pages/reminder", view.getDataString());
		assertTrue(top.getClass().getName(), !top.isFinishing());
	}

	// ---- how-to -------------------------------------------------------------------------------

	@Test
	public void howToDialogTurnsThroughItsFivePagesFromTheLoginScreen() {
		Activity top = loginScreen();
		top.findViewById(R.id.button_howto).performClick();
		HowToDialog dialog = latestHowTo();
		// The dialog opens on page 1; swipe(dialog, 300, 200) is a 100 px move to the left, which
		// turns one page forward, so four of them reach page 5.
		assertPage(dialog, 1);
		for (int page = 2; page <= 5; page++) {
			swipe(dialog, 300, 200);
			assertPage(dialog, page);
		}
		swipe(dialog, 300, 200); // the last page stays
		assertPage(dialog, 5);
		swipe(dialog, 300, 280); // a move under 50 px turns nothing
		assertPage(dialog, 5);
		for (int page = 4; page >= 1; page--) {
			// A move to the right, 200 to 300, turns back one page at a time down to page 1.
			swipe(dialog, 200, 300);
			assertPage(dialog, page);
		}
		swipe(dialog, 200, 300); // back from the first page closes
		// Idle first, so the dismissal has run before isShowing is read.
		Host.idle();
		assertFalse(dialog.isShowing());

		// opened again, its close button closes it
		top.findViewById(R.id.button_howto).performClick();
		// The newest dialog is the one just opened, not the one closed above.
		dialog = latestHowTo();
		dialog.findViewById(R.id.close).performClick();
		Host.idle();
		assertFalse(dialog.isShowing());
	}

	// ---- push token -------------------------------------------------------------------------------

	@Test
	public void theTabsRegisterThePushTokenOnceAndAgainOnlyWhenItChanged() {
		Activity tabs = Host.login(ADMIN, ADMIN_PASSWORD);
		assertTrue(tabs instanceof TabLayoutActivity);
		// The token the app posts; awaitRegistration waits until the server holds it and the app
		// has stored it under registration_id.
		String token = FirebaseInstanceId.getInstance().getToken();
		Store.Device device = awaitRegistration(token);
		assertEquals("google", device.type);
		assertEquals(Integer.valueOf(1), device.userId);
		assertNull(device.language);

		// the same token: the tabs opened again post nothing (a post would rewrite the device label)
		device.device = "untouched";
		// Relaunching with the same token; after settling, one device and the unchanged label show
		// that no second post was made.
		Host.settle(Host.launch(TabLayoutActivity.class, null), 1500, 10000);
		assertEquals(1, Host.server().devices().size());
		assertEquals("untouched", device.device);

		// a new token: posted again and remembered
		try {
			// Deleting the instance id makes getToken return a new token, checked just below; its
			// IOException becomes a test failure.
			FirebaseInstanceId.getInstance().deleteInstanceId();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		String newToken = FirebaseInstanceId.getInstance().getToken();
		assertNotEquals(token, newToken);
		// The relaunched tabs see a token that differs from the stored one and post it again for
		// user 1.
		Host.settle(Host.launch(TabLayoutActivity.class, null), 1000, 10000);
		assertEquals(Integer.valueOf(1), awaitRegistration(newToken).userId);
	}

	// ---- logout -------------------------------------------------------------------------------

	@Test
	public void logoutFromTheSettingsRemovesTheDeviceEndsTheSessionAndClearsLocalData() {
		Activity top = Host.login(ADMIN, ADMIN_PASSWORD);
		String token = FirebaseInstanceId.getInstance().getToken();
		awaitRegistration(token);
		ResourceUtil res = ResourceUtil.getInstance(app);
		// Set before logout; the final check reads it back with false as the default, so it proves
		// logout keeps this preference.
		res.putPreferenceBoolean("follow_media_volume", true);
		// as at a start with a stored session, the WebViews get the session cookie
		res.updateCookie();
		// A cookie present now makes the null cookie after logout a real change.
		assertNotNull(CookieManager.getInstance().getCookie(BASE));

		// Tab 3 shows NewMenuFragment; its settings button replaces the tab's screen with the
		// settings list awaited below.
		NewMenuFragment menu = (NewMenuFragment) tabScreen(top, 3);
		menu.getView().findViewById(R.id.buttonSettings).performClick();
		final Activity tabs = top;
		assertTrue(Host.idleUntil(() -> tabScreen(tabs, 3) instanceof MenuPartMemberMenuListFragment, 5000));
		ListView list1 = tabScreen(top, 3).getView().findViewById(R.id.list1);
		// Row 2 of the first settings list starts logout; the click must be handled, since
		// performItemClick returns whether it was.
		assertTrue(shadowOf(list1).performItemClick(2));
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("ログアウトを行います。よろしいですか？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Up to 20000 ms for the logout calls to finish and the login screen to come up.
		top = Host.settle(top, 1500, 20000);

		assertTrue(top.getClass().getName(), top instanceof LoginActivity);
		assertTrue(tabs.isFinishing());
		assertEquals(app.getString(R.string.logout), ShadowToast.getTextOfLatestToast());
		// No device left on the server may still carry the old token.
		for (Store.Device d : Host.server().devices()) {
			assertNotEquals(token, d.token);
		}
		assertEquals(0, Host.server().sessionCount(1));
		// The app drops its token too, so getToken now returns a different one.
		assertNotEquals(token, FirebaseInstanceId.getInstance().getToken());
		assertNull(res.getPreferenceString("registration_id", null));
		assertNull(res.getPreferenceString("Cookie", null));
		assertNull(CookieManager.getInstance().getCookie(BASE));
		assertNull(res.getPreferenceString("mailaddress", null));
		// This preference survives logout, unlike the session, account and cached rows checked
		// around it.
		assertTrue(res.getPreferenceBoolean("follow_media_volume", false));
		assertEquals(0, Host.count(KatsuuraProvider.User.CONTENTS_URI, null));
		assertEquals(0, Host.count(KatsuuraProvider.Group.CONTENT_URI, null));
	}

	// ---- expired session -------------------------------------------------------------------------------

	@Test
	public void aCallAnsweredWithNotLoggedInSendsTheUserToTheLoginScreen() {
		Activity top = Host.login(ADMIN, ADMIN_PASSWORD);
		final Activity tabs = top;
		// Waits until tab 0 shows the city group screen, so its reload button exists.
		assertTrue(Host.idleUntil(() -> tabScreen(tabs, 0) instanceof CityGroupMenuFragment, 5000));
		Host.server().reset(); // the server no longer knows the session
		// Cleared so showedToast below counts only toasts from the reload.
		ShadowToast.reset();
		// Without a user action, settling must not end the tabs: only a call to the server brings
		// the refusal.
		assertFalse(Host.settle(top, 500, 5000).isFinishing());

		// The reload makes a server call, which the reset server answers as not logged in.
		tabScreen(top, 0).getView().findViewById(R.id.navigationBarRightReloadButton).performClick();
		top = Host.settle(top, 1500, 20000);

		assertTrue(top.getClass().getName(), top instanceof LoginActivity);
		assertTrue(tabs.isFinishing());
		assertTrue(ShadowToast.showedToast(app.getString(R.string.error_need_authentication)));
	}

	// ---- helpers -----------------------------------------------------------------------------

	/** The login screen, reached as a returning Japanese user who is not logged in. */
	private Activity loginScreen() {
		// With Japanese stored as the language, launching MainActivity must end on LoginActivity,
		// which the assert below checks.
		ResourceUtil.getInstance(app).putPreferenceString("language", app.getString(R.string.language_japanese));
		Activity top = Host.settle(Host.launch(MainActivity.class, null), 1000, 20000);
		assertTrue(top.getClass().getName(), top instanceof LoginActivity);
		return top;
	}

	/**
	 * Fills both fields without clicking; the caller presses the login button.
	 */
	private static void type(Activity login, String mail, String password) {
		((EditText) login.findViewById(R.id.editText_mailaddress)).setText(mail);
		((EditText) login.findViewById(R.id.editText_password)).setText(password);
	}

	/** The screen shown in a tab: the root fragment's child in R.id.content. */
	private static Fragment tabScreen(Activity tabs, int position) {
		TabLayout tabLayout = tabs.findViewById(R.id.tabs);
		// Selects only when needed; the wait below covers the fragment transaction either way.
		if (tabLayout.getSelectedTabPosition() != position) {
			tabLayout.getTabAt(position).select();
		}
		// Up to 5000 ms for the tab's root to have a view and a child in R.id.content; the wait's
		// result is not asserted, so assertNotNull reports a screen that never came.
		Host.idleUntil(() -> root(tabs, position) != null
				&& root(tabs, position).getChildFragmentManager().findFragmentById(R.id.content) != null, 5000);
		Fragment screen = root(tabs, position).getChildFragmentManager().findFragmentById(R.id.content);
		assertNotNull(screen);
		return screen;
	}

	private static Fragment root(Activity tabs, int position) {
		// Simple class names of the root fragments, indexed by tab position 0 to 3; a larger
		// position throws ArrayIndexOutOfBoundsException.
		String[] roots = { "RootCityFragment", "RootWardFragment", "RootMyGroupFragment", "RootMenuFragment" };
		for (Fragment f : ((FragmentActivity) tabs).getSupportFragmentManager().getFragments()) {
			// A root counts only while it has a view; otherwise null is returned, which the
			// callers' waits treat as not ready yet.
			if (f.getClass().getSimpleName().equals(roots[position]) && f.getView() != null) {
				return f;
			}
		}
		return null;
	}

	/** Waits until the server holds the token and the app remembers it as registered. */
	private Store.Device awaitRegistration(String token) {
		ResourceUtil res = ResourceUtil.getInstance(app);
		// Both must hold: checking only the server could return before the app has stored
		// registration_id.
		assertTrue(Host.idleUntil(() -> device(token) != null
				&& token.equals(res.getPreferenceString("registration_id", null)), 10000));
		return device(token);
	}

	private static Store.Device device(String token) {
		for (Store.Device d : Host.server().devices()) {
			// The first device whose token equals the given one, or null when none does.
			if (d.token.equals(token)) {
				return d;
			}
		}
		return null;
	}

	private static HowToDialog latestHowTo() {
		// Idle first, so the dialog opened by the click exists; the cast fails if the latest
		// dialog is of another class.
		Host.idle();
		HowToDialog dialog = (HowToDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** One finger swipe on the page shown, from x to x (raw screen pixels). */
	private static void swipe(HowToDialog dialog, float fromX, float toX) {
		// Events go to the page the flipper currently shows, so each swipe acts on the visible
		// page.
		View page = ((ViewFlipper) dialog.findViewById(R.id.view_flipper_help_img)).getCurrentView();
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		// Down at fromX, then move and up at toX, 10 ms apart at y 100, so the whole move is toX
		// minus fromX.
		float[] xs = { fromX, toX, toX };
		for (int i = 0; i < 3; i++) {
			MotionEvent e = MotionEvent.obtain(t, t + i * 10, actions[i], xs[i], 100, 0);
			page.dispatchTouchEvent(e);
			e.recycle();
		}
		// Idle so any work posted by the touch runs before the next check.
		Host.idle();
	}

	/** The page shown and its label the only one highlighted. */
	private static void assertPage(HowToDialog dialog, int page) {
		ViewFlipper flipper = dialog.findViewById(R.id.view_flipper_help_img);
		// Pages count from 1 and children from 0: page 3 must be displayed child 2, whose view id
		// is img_ge_cut3.
		assertEquals(page - 1, flipper.getDisplayedChild());
		int[] pages = { R.id.img_ge_cut1, R.id.img_ge_cut2, R.id.img_ge_cut3, R.id.img_ge_cut4, R.id.img_ge_cut5 };
		assertEquals(pages[page - 1], flipper.getCurrentView().getId());
		int[] labels = { R.id.selected_cut1, R.id.selected_cut2, R.id.selected_cut3, R.id.selected_cut4, R.id.selected_cut5 };
		// All five labels are checked: the shown page's label has R.color.text and the other four
		// R.color.text_lightgray.
		for (int i = 0; i < 5; i++) {
			int color = ((TextView) dialog.findViewById(labels[i])).getCurrentTextColor();
			assertEquals("label " + (i + 1), app().getColor(i == page - 1 ? R.color.text : R.color.text_lightgray), color);
		}
	}

	/**
	 * Static access to the application for the static assertPage, which cannot read the instance
	 * field.
	 */
	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
