/*
 * Drives the app end to end under Robolectric for account creation and profile editing. Each test
 * starts from the login or settings screen, taps real views, and then checks three things: the
 * screen shown, the in-process server's user records reached through Host.server(), and the
 * preferences read through ResourceUtil. The helpers at the bottom click a view and then idle the
 * main looper until a fragment, dialog, toast or activity appears. The server is reset before
 * every test. The class-wide system property makes spinner selections wait for a layout, so pick
 * must idle after every setSelection.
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

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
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
import jp.belmelia.android.katsuuramate.activity.qrcode.ScanQrcodeActivity;
import jp.belmelia.android.katsuuramate.activity.user.EditUserActivity;
import jp.belmelia.android.katsuuramate.activity.user.RegisterActivity;
import jp.belmelia.android.katsuuramate.fragment.dialog.WebViewDialogFragment;
import jp.belmelia.android.katsuuramate.fragment.user.RegisterByMail01Fragment;
import jp.belmelia.android.katsuuramate.fragment.user.RegisterByMail02Fragment;
import jp.belmelia.android.katsuuramate.fragment.user.RegisterByMail03Fragment;
import jp.belmelia.android.katsuuramate.fragment.user.RegisterByMail05Fragment;
import jp.belmelia.android.katsuuramate.fragment.user.RegisterByMail06Fragment;
import jp.belmelia.android.katsuuramate.fragment.user.RegisteredFragment;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.server.Store;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;

/**
 * Registration and the user's settings: mail registration (5 steps), provisional account, quick
 * registration by QR code, editing the user's settings (with the logout after a ward change).
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationJobsTest {

	/**
	 * On a device Spinner.setSelection only asks for a layout, and onItemSelected follows it; Robolectric's
	 * spinner shadow calls the listener at once unless told to use the real selection.
	 */
	private static final String REAL_SPINNER = "robolectric.useRealSpinnerSelection";

	/**
	 * Set once for the whole class, before any activity is created, so every spinner built in
	 * these tests uses the real selection path.
	 */
	@BeforeClass
	public static void realSpinners() {
		System.setProperty(REAL_SPINNER, "true");
	}

	/**
	 * Clears the property so test classes run after this one get Robolectric's default spinner
	 * behaviour again.
	 */
	@AfterClass
	public static void restoreSpinners() {
		System.clearProperty(REAL_SPINNER);
	}

	/**
	 * The later checks that the server holds exactly one user rely on each test starting from this
	 * reset rather than from what an earlier test registered.
	 */
	@Before
	public void setUp() {
		Host.server().reset();
	}

	// ---- mail registration ----------------------------------------------------------------------------------

	@Test
	public void registerByMailThroughFiveStepsThenStartLoggedIn() {
		// loginScreen also switches the app to Japanese, which the literal Japanese texts asserted
		// below depend on.
		Activity login = loginScreen();
		login.findViewById(R.id.button_regist_link).performClick();
		// The class name is the assertion message, so a failure reports which activity was reached
		// instead.
		FragmentActivity reg = (FragmentActivity) Host.settle(login, 500, 10000);
		assertTrue(reg.getClass().getName(), reg instanceof RegisterActivity);
		Fragment step = content(reg);
		assertTrue(step instanceof RegisterByMail01Fragment);

		// the terms of use open in a web dialog
		step.getView().findViewById(R.id.useOfTermsButton).performClick();
		Host.idle();
		// The dialog is found by its tag, not by content(), because it is shown over the wizard's
		// content fragment rather than replacing it.
		Fragment terms = reg.getSupportFragmentManager().findFragmentByTag("WebViewDialogFragment");
		assertTrue(terms instanceof WebViewDialogFragment);
		assertEquals("http://localhost:18080/pages/terms_of_use", terms.getArguments().getString("URL"));
		((WebViewDialogFragment) terms).dismiss();

		// stepOne waits for the server's mail check, so reaching the second step here shows the
		// address was accepted as new.
		step = stepOne(reg, "taro@katsuura.example", "taro1234");
		assertTrue(step instanceof RegisterByMail02Fragment);
		// The ward spinner's items depend on the chosen area, which is why the area is picked
		// first.
		pick((Spinner) step.getView().findViewById(R.id.spinnerArea), "中央地区");
		pick((Spinner) step.getView().findViewById(R.id.spinnerWardArea), "港区");
		// pick waits for the selection listener, after which this label shows the chosen ward.
		assertEquals("港区", text(step, R.id.textWardArea));
		step = next(reg, step, RegisterByMail03Fragment.class);
		((EditText) step.getView().findViewById(R.id.editName)).setText("勝浦太郎");
		step = next(reg, step, RegisterByMail05Fragment.class);
		pick((Spinner) step.getView().findViewById(R.id.spinnerBirthYear), "1985");
		assertEquals("1985", text(step, R.id.textBirthYear));
		step = next(reg, step, RegisterByMail06Fragment.class);
		// Auto-play is switched on here; the confirmation then starts with the auto-play message,
		// and the stored user has autoPlay 1.
		step.getView().findViewById(R.id.buttonAutoPlayOn).performClick();
		step.getView().findViewById(R.id.buttonNext).performClick();
		AlertDialog confirm = dialog();
		assertTrue(shadowOf(confirm).getMessage().toString().startsWith("自動再生機能を使用します。"));
		click(confirm, DialogInterface.BUTTON_POSITIVE);
		// The final submit goes to the server, so the wait is longer than the 5-second waits
		// between local steps.
		assertTrue(Host.idleUntil(() -> content(reg) instanceof RegisteredFragment, 15000));

		Store.User u = Host.server().userByMail("taro@katsuura.example");
		assertNotNull(u);
		assertTrue(Store.checkPassword(u, "taro1234"));
		assertEquals("勝浦太郎", u.name);
		assertEquals(1985, u.birthYear);
		assertEquals(1, u.autoPlay);
		// The asserts pair ward 22 with home group 1022 and with membership in group 1022; the
		// ward-change test shows the same pairing for ward 31 and group 1031.
		assertEquals(22, u.wardAreaId);
		assertEquals(1022, u.homeGroupId);
		assertTrue(Host.server().isMember(1022, u.id));
		// A completed mail registration keeps the credentials in the encrypted preferences and
		// sets LOGIN_METHOD to 1; the QR test expects 99 instead.
		assertEquals("taro@katsuura.example", res().getPreferenceStringCrypted("mailaddress", null));
		assertEquals("taro1234", res().getPreferenceStringCrypted("password", null));
		assertEquals(1, res().getPreferenceInteger("LOGIN_METHOD", 0));

		// "はじめる": the launcher finds the registration's session and opens the tabs
		content(reg).getView().findViewById(R.id.mygroupButton).performClick();
		// Allows up to 30 seconds for the tabbed screen to become the top activity.
		Activity top = Host.settle(reg, 1500, 30000);
		assertTrue(top.getClass().getName(), top instanceof TabLayoutActivity);
		// The area and ward names chosen in step two appear together, separated by a space, on the
		// tabbed screen.
		assertTrue(Host.idleUntil(() -> Host.texts(top).contains("中央地区 港区"), 10000));
	}

	@Test
	public void stepOneRefusesRegisteredAddressBadFormatsAndMissingFields() {
		// Each refused input below keeps the wizard on RegisterByMail01Fragment, so every stepOne
		// call reuses the same first step.
		FragmentActivity reg = registerScreen();
		// an address the server already has
		assertTrue(stepOne(reg, "admin@katsuura.example", "abcd1234") instanceof RegisterByMail01Fragment);
		// A taken address shows an inline error view rather than a toast.
		assertEquals(View.VISIBLE, content(reg).getView().findViewById(R.id.textErrorAlreadyRegistered).getVisibility());
		// a mail the server finds malformed
		assertTrue(stepOne(reg, "no-at-sign", "abcd1234") instanceof RegisterByMail01Fragment);
		assertEquals("メールアドレスが正しくありません", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, content(reg).getView().findViewById(R.id.textErrorAlreadyRegistered).getVisibility());
		// the app's own rules, before asking the server
		assertTrue(stepOne(reg, "new@katsuura.example", "short") instanceof RegisterByMail01Fragment);
		assertEquals("パスワードが正しくありません", ShadowToast.getTextOfLatestToast());
		// The short password and the empty mail are both refused with toasts, and the wizard does
		// not move on.
		assertTrue(stepOne(reg, "", "abcd1234") instanceof RegisterByMail01Fragment);
		assertEquals("メールアドレスを入力してください", ShadowToast.getTextOfLatestToast());
		// Only the user that existed before the test remains, so none of the four refused attempts
		// created an account.
		assertEquals(1, Host.server().users().size());
	}

	@Test
	public void areaStepNeedsAWardAndTheServerRefusalKeepsTheLastStep() throws Exception {
		FragmentActivity reg = registerScreen();
		Fragment step = stepOne(reg, "jiro@katsuura.example", "jiro1234");
		// Only an area is chosen here; pressing next without a ward shows the ward prompt toast
		// and keeps step two.
		pick((Spinner) step.getView().findViewById(R.id.spinnerArea), "北部地区");
		step.getView().findViewById(R.id.buttonNext).performClick();
		Host.idle();
		assertEquals("行政区を選択してください", ShadowToast.getTextOfLatestToast());
		assertTrue(content(reg) instanceof RegisterByMail02Fragment);
		// The refusal left step two in place, so that step's ward spinner is used.
		pick((Spinner) step.getView().findViewById(R.id.spinnerWardArea), "北二区");
		step = next(reg, step, RegisterByMail03Fragment.class);
		step.getView().findViewById(R.id.buttonNext).performClick();
		Host.idle();
		// The exact toast text is compared, including its spelling, so changing that string
		// resource breaks this assert.
		assertEquals("ニックネームが入力されいてません", ShadowToast.getTextOfLatestToast());
		((EditText) step.getView().findViewById(R.id.editName)).setText("次郎");
		step = next(reg, step, RegisterByMail05Fragment.class);
		step = next(reg, step, RegisterByMail06Fragment.class);

		// someone takes the address meanwhile: the server's message shows and the wizard stays
		registerOnServer("jiro@katsuura.example");
		step.getView().findViewById(R.id.buttonNext).performClick();
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		// Waits on the toast because the refusal comes back asynchronously from the server after
		// the confirm button is pressed.
		assertTrue(Host.idleUntil(() -> "このメールアドレスは既に登録されています".equals(ShadowToast.getTextOfLatestToast()), 15000));
		Host.idle();
		// The wizard stays on its last step and no mail address was saved in the preferences, so
		// nothing from the refused registration is kept locally.
		assertTrue(content(reg) instanceof RegisterByMail06Fragment);
		assertNull(res().getPreferenceStringCrypted("mailaddress", null));
	}

	// ---- provisional account ----------------------------------------------------------------------------------

	@Test
	public void emptyStepOneThenYesRegistersAProvisionalAccount() {
		FragmentActivity reg = registerScreen();
		// Step one is left with empty mail and password, which makes the app offer a provisional
		// account instead of a field error.
		content(reg).getView().findViewById(R.id.buttonNext).performClick();
		AlertDialog ask = dialog();
		assertTrue(((TextView) ask.findViewById(R.id.textMessage)).getText().toString().startsWith("登録情報変更画面にて"));
		click(ask, DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.idleUntil(() -> content(reg) instanceof RegisterByMail02Fragment, 5000));
		Fragment step = content(reg);
		// Choosing outside skips the area and ward spinners and goes straight to the name step;
		// the stored user later has Store.OUTSIDE as its home group.
		step.getView().findViewById(R.id.buttonOutside).performClick();
		assertTrue(Host.idleUntil(() -> content(reg) instanceof RegisterByMail03Fragment, 5000));
		step = content(reg);
		((EditText) step.getView().findViewById(R.id.editName)).setText("おためし");
		step = next(reg, step, RegisterByMail05Fragment.class);
		step = next(reg, step, RegisterByMail06Fragment.class);
		step.getView().findViewById(R.id.buttonNext).performClick();
		AlertDialog confirm = dialog();
		// Auto-play was not switched on in this run; the confirmation starts with a different
		// message, and the stored user has autoPlay 0.
		assertTrue(shadowOf(confirm).getMessage().toString().startsWith("災害時など緊急時には"));
		click(confirm, DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.idleUntil(() -> content(reg) instanceof RegisteredFragment, 15000));

		// The default "" rather than null lets matches run without a null check; a missing value
		// fails the pattern.
		String mail = res().getPreferenceStringCrypted("mailaddress", "");
		String password = res().getPreferenceStringCrypted("password", "");
		// The generated address is one lowercase letter followed by nine lowercase letters or
		// digits, ten characters before the fixed domain; the password is exactly eight digits.
		assertTrue(mail, mail.matches("^[a-z][a-z0-9]{9}@trial\\.example\\.invalid$"));
		assertTrue(password, password.matches("^[0-9]{8}$"));
		Store.User u = Host.server().userByMail(mail);
		assertNotNull(u);
		// The server marks the account provisional, and the generated password kept on the device
		// must match it.
		assertTrue(u.provisional);
		assertTrue(Store.checkPassword(u, password));
		assertEquals(Store.OUTSIDE, u.homeGroupId);
		assertEquals(0, u.autoPlay);
	}

	// ---- quick registration ----------------------------------------------------------------------------------

	@Test
	public void scanningARegistrationQrCodeRegistersQuickly() throws Exception {
		LoginActivity login = (LoginActivity) loginScreen();
		// scan opens the scanner from the login screen and hands the scanned text back as the
		// scanner's result.
		scan(login, "http://localhost:18080/qr/register/qr0001");
		AlertDialog confirm = dialog();
		// The confirmation names the ward tied to the QR key before anything is registered.
		assertEquals("北一区に簡易登録を行います。よろしいですか？", shadowOf(confirm).getMessage().toString());
		click(confirm, DialogInterface.BUTTON_POSITIVE);
		Activity top = Host.settle(login, 1000, 20000);
		assertTrue(top.getClass().getName(), top instanceof RegisterActivity);
		assertTrue(content((FragmentActivity) top) instanceof RegisteredFragment);
		// 99 marks a QR-registered login; the password test below uses this value to make the
		// settings screen demand a new password.
		assertEquals(99, res().getPreferenceInteger("LOGIN_METHOD", 0));

		// The name, birth year and credentials come from the QR key on the server, since nothing
		// was typed on the device.
		Store.User u = Host.server().userByMail("hanako@trial.katsuura.invalid");
		assertNotNull(u);
		assertEquals("勝浦花子", u.name);
		assertEquals(1980, u.birthYear);
		assertEquals(1011, u.homeGroupId);
		assertTrue(Store.checkPassword(u, "12345678"));
		assertEquals("hanako@trial.katsuura.invalid", res().getPreferenceStringCrypted("mailaddress", null));
		assertEquals("12345678", res().getPreferenceStringCrypted("password", null));
	}

	@Test
	public void aForeignQrCodeOrAnUnknownKeyRegistersNobody() throws Exception {
		LoginActivity login = (LoginActivity) loginScreen();
		// This URL has a different path from the registration one and is refused with a toast
		// right after the scan returns.
		scan(login, "http://localhost:18080/qr/invite/abc");
		assertEquals("QRコードが正しくありません", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// This one has the registration path, so it goes to the server, which refuses the unknown
		// key.
		scan(login, "http://localhost:18080/qr/register/nosuchkey");
		Host.settle(login, 1000, 5000);
		// No confirmation dialog appears for the unknown key, unlike the valid key above.
		assertNull(shownAlert());
		// the server's refusal is shown
		assertTrue(Host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null
				&& ShadowToast.getTextOfLatestToast().endsWith("QRコードが正しくありません"), 5000));
		// The server still holds only the one user that existed before the test.
		assertEquals(1, Host.server().users().size());
	}

	// ---- the user's settings ---------------------------------------------------------------------------

	@Test
	public void editUserSettingsAreSavedOnTheServer() {
		FragmentActivity edit = editUserScreen();
		// The screen is filled with the admin account's stored values, which editUserScreen waits
		// for.
		assertEquals("勝浦市 管理者", ((EditText) edit.findViewById(R.id.nameEditText)).getText().toString());
		assertEquals("admin@katsuura.example", ((EditText) edit.findViewById(R.id.editText_mailaddress)).getText().toString());
		assertEquals("中央地区", ((TextView) edit.findViewById(R.id.areaTextView)).getText().toString());
		assertEquals("本町区", ((TextView) edit.findViewById(R.id.wardAreaTextView)).getText().toString());
		assertEquals("1975", ((TextView) edit.findViewById(R.id.birthYearTextView)).getText().toString());

		((EditText) edit.findViewById(R.id.nameEditText)).setText("勝浦 市長");
		pick((Spinner) edit.findViewById(R.id.birthYearSpinner), "1966");
		assertEquals("1966", ((TextView) edit.findViewById(R.id.birthYearTextView)).getText().toString());
		// The tab chosen here is saved as KEY_INITIAL_TAB 2.
		pick((Spinner) edit.findViewById(R.id.initialTabSpinner), "Ｍｙグループ");
		// Each of these two buttons is clicked once; saving then stores receiveScheduleMail 1 on
		// the server and follow_media_volume true locally.
		edit.findViewById(R.id.receiveScheduleMailButton).performClick();
		edit.findViewById(R.id.followSilentModeButton).performClick();
		// auto-play needs the overlay permission on Android 10 and later: the app leads to its settings screen
		edit.findViewById(R.id.enableAutoPlayButton).performClick();
		AlertDialog overlay = dialog();
		assertEquals("自動再生の許可", shadowOf(overlay).getTitle().toString());
		click(overlay, DialogInterface.BUTTON_POSITIVE);
		// The overlay dialog's positive button starts the system settings screen for this package,
		// for a result, rather than saving anything itself.
		Intent settings = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
		assertEquals("package:" + edit.getPackageName(), settings.getDataString());
		// the heartbeat is switched on after its warning
		edit.findViewById(R.id.enableHeartBeat).performClick();
		AlertDialog warning = dialog();
		assertEquals("注意", shadowOf(warning).getTitle().toString());
		click(warning, DialogInterface.BUTTON_POSITIVE);
		// The toggle is checked only after the warning is accepted.
		assertTrue(((ToggleButton) edit.findViewById(R.id.enableHeartBeatToggleButton)).isChecked());
		save(edit);
		assertTrue(Host.idleUntil(edit::isFinishing, 15000));
		// A successful save finishes the activity and shows the success toast.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.success_edit_user), ShadowToast.getTextOfLatestToast());

		Store.User u = Host.server().user(1);
		assertEquals("勝浦 市長", u.name);
		assertEquals(1966, u.birthYear);
		assertEquals(1, u.receiveScheduleMail);
		assertEquals(1, u.autoPlay);
		// Ward 21 and the password are unchanged because neither was edited here.
		assertEquals(21, u.wardAreaId);
		assertTrue(Store.checkPassword(u, "admin1234"));
		assertEquals(2, res().getPreferenceInteger("KEY_INITIAL_TAB", 0));
		assertTrue(res().getPreferenceBoolean("heart_beat", false));
		assertTrue(res().getPreferenceBoolean("follow_media_volume", false));
		// Switching the heartbeat on schedules an alarm, checked through AlarmManager's shadow.
		assertNotNull(shadowOf((android.app.AlarmManager) edit.getSystemService(android.content.Context.ALARM_SERVICE))
				.getNextScheduledAlarm());
		// A normal account keeps LOGIN_METHOD 1 and its stored mail after saving.
		assertEquals(1, res().getPreferenceInteger("LOGIN_METHOD", 0));
		assertEquals("admin@katsuura.example", res().getPreferenceStringCrypted("mailaddress", null));
	}

	@Test
	public void aQuicklyRegisteredUserMustSetAMatchingPasswordTheServerAccepts() {
		// a user registered by QR code has LOGIN_METHOD 99 until the settings are saved once
		res().putPreferenceInteger("LOGIN_METHOD", 99);
		// The preference is set before the screen opens, so the screen is built for a
		// QR-registered user.
		FragmentActivity edit = editUserScreen();
		// With LOGIN_METHOD 99, an empty password is refused locally even though nothing else
		// changed.
		save(edit);
		assertEquals(edit.getString(R.string.error_empty_password), ShadowToast.getTextOfLatestToast());
		setPasswords(edit, "newpass12", "newpass13");
		save(edit);
		assertEquals(edit.getString(R.string.error_not_equal_password), ShadowToast.getTextOfLatestToast());
		// Both fields match, so the app's own checks pass and the refusal is awaited as a toast;
		// the screen stays open and the server's password is unchanged.
		setPasswords(edit, "bad", "bad");
		save(edit);
		assertTrue(Host.idleUntil(() -> "パスワードは半角英数字8〜16文字で入力してください".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(edit.isFinishing());
		assertTrue(Store.checkPassword(Host.server().user(1), "admin1234"));

		// An accepted password finishes the screen, switches LOGIN_METHOD back to 1 and replaces
		// the stored password.
		setPasswords(edit, "newpass12", "newpass12");
		save(edit);
		assertTrue(Host.idleUntil(edit::isFinishing, 15000));
		assertTrue(Store.checkPassword(Host.server().user(1), "newpass12"));
		assertEquals(1, res().getPreferenceInteger("LOGIN_METHOD", 0));
		assertEquals("newpass12", res().getPreferenceStringCrypted("password", null));
	}

	@Test
	public void changingTheWardAsksThenSavesAndLogsOut() {
		FragmentActivity edit = editUserScreen();
		// Changing the area clears the ward choice, so the ward label falls back to its prompt and
		// saving is refused with the ward toast.
		pick((Spinner) edit.findViewById(R.id.areaSpinner), "南部地区");
		assertEquals("選択してください", ((TextView) edit.findViewById(R.id.wardAreaTextView)).getText().toString());
		save(edit);
		assertEquals("行政区を選択してください", ShadowToast.getTextOfLatestToast());
		pick((Spinner) edit.findViewById(R.id.wardAreaSpinner), "南浜区");
		save(edit);
		// A ward change is not saved at once; the app first asks with this titled dialog.
		AlertDialog ask = dialog();
		assertEquals("行政区の変更", shadowOf(ask).getTitle().toString());
		click(ask, DialogInterface.BUTTON_POSITIVE);
		// After confirming, the save is followed by a logout that lands on the login screen.
		Activity top = Host.settle(edit, 1000, 20000);
		assertTrue(top.getClass().getName(), top instanceof LoginActivity);

		Store.User u = Host.server().user(1);
		// Ward 31 brings home group 1031, the same pairing as ward 22 and group 1022 in the mail
		// registration.
		assertEquals(31, u.wardAreaId);
		assertEquals(1031, u.homeGroupId);
		// After the logout the server has no session for user 1, and the stored mail address is
		// cleared.
		assertEquals(0, Host.server().sessionCount(1));
		assertNull(res().getPreferenceStringCrypted("mailaddress", null));
	}

	// ---- helpers --------------------------------------------------------------------------------

	private static ResourceUtil res() {
		// Every preference read and write in these tests goes through this instance for the
		// Robolectric application.
		return ResourceUtil.getInstance(RuntimeEnvironment.getApplication());
	}

	/** The login screen of a Japanese user, once it has fetched the areas. */
	private static Activity loginScreen() {
		// Forces the Japanese language setting so the texts compared in every test are the
		// Japanese ones.
		res().putPreferenceString("language", RuntimeEnvironment.getApplication().getString(R.string.language_japanese));
		// The launcher is expected to lead to LoginActivity when no one is logged in; settle
		// returns the activity reached.
		Activity login = Host.settle(Host.launch(MainActivity.class, null), 1000, 20000);
		assertTrue(login.getClass().getName(), login instanceof LoginActivity);
		// The login screen is returned only once the provider's area table holds 8 rows.
		assertTrue(Host.idleUntil(() -> Host.count(KatsuuraProvider.Area.CONTENT_URI, null) == 8, 10000));
		return login;
	}

	/**
	 * Same path as the start of the mail-registration test, without its asserts.
	 */
	private static FragmentActivity registerScreen() {
		Activity login = loginScreen();
		login.findViewById(R.id.button_regist_link).performClick();
		return (FragmentActivity) Host.settle(login, 500, 10000);
	}

	/** Logs in, opens MENU, its settings list and the first row: the user's settings, filled from the server. */
	private static FragmentActivity editUserScreen() {
		// Logs in with the admin account, which the later asserts read back as user 1 on the
		// server.
		Activity tabs = Host.login(ADMIN, ADMIN_PASSWORD);
		assertTrue(tabs instanceof TabLayoutActivity);
		((TabLayout) tabs.findViewById(R.id.tabs)).getTabAt(3).select();
		assertTrue(Host.idleUntil(() -> tabs.findViewById(R.id.buttonSettings) != null
				&& tabs.findViewById(R.id.buttonSettings).isShown(), 10000));
		tabs.findViewById(R.id.buttonSettings).performClick();
		assertTrue(Host.idleUntil(() -> tabs.findViewById(R.id.list1) != null, 10000));
		ListView list = tabs.findViewById(R.id.list1);
		// Robolectric does not lay out list rows by itself; populateItems creates them so
		// getChildAt(0) has a view to click.
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity top = Host.settle(tabs, 1000, 20000);
		assertTrue(top.getClass().getName(), top instanceof EditUserActivity);
		// filled once by the fragment and once by the activity's loader
		assertTrue(Host.idleUntil(() -> ((EditText) top.findViewById(R.id.nameEditText)).length() > 0
				&& androidx.loader.app.LoaderManager.getInstance((FragmentActivity) top).getLoader(100) == null, 10000));
		// A final idle lets any work queued by the fills finish before the test starts editing.
		Host.idle();
		return (FragmentActivity) top;
	}

	private static void save(Activity edit) {
		// Resetting the toast means every toast assert after a save sees only what this save
		// produced.
		ShadowToast.reset();
		edit.findViewById(R.id.navigationBarRightButton).performClick();
		Host.idle();
	}

	private static void setPasswords(Activity edit, String password, String confirmation) {
		((EditText) edit.findViewById(R.id.passwordEditText)).setText(password);
		((EditText) edit.findViewById(R.id.confirmPasswordEditText)).setText(confirmation);
	}

	/**
	 * The wizard's steps are hosted in R.id.content; returns whichever fragment is there now, or
	 * null.
	 */
	private static Fragment content(FragmentActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	private static String text(Fragment f, int id) {
		// Fails with a ClassCastException if the view with that id is not a TextView.
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	/** Fills step 1 and presses next; returns the screen shown once the mail check has answered. */
	private static Fragment stepOne(FragmentActivity reg, String mail, String password) {
		Fragment step = content(reg);
		((EditText) step.getView().findViewById(R.id.editMail)).setText(mail);
		((EditText) step.getView().findViewById(R.id.editPassword)).setText(password);
		// Cleared so the wait below can tell a new toast from one left by an earlier call.
		ShadowToast.reset();
		step.getView().findViewById(R.id.buttonNext).performClick();
		// Waits for any of three outcomes: a new step, a toast or the inline already-registered
		// error. The result is not asserted, so a timeout falls through to the caller's instanceof
		// check.
		Host.idleUntil(() -> content(reg) != step || ShadowToast.getTextOfLatestToast() != null
				|| step.getView().findViewById(R.id.textErrorAlreadyRegistered).getVisibility() == View.VISIBLE, 10000);
		// One more idle lets work queued by the outcome finish before the current step is read.
		Host.idle();
		return content(reg);
	}

	private static Fragment next(FragmentActivity reg, Fragment step, Class<?> expected) {
		step.getView().findViewById(R.id.buttonNext).performClick();
		// Fails the test if the expected step class does not appear within five seconds.
		assertTrue(Host.idleUntil(() -> expected.isInstance(content(reg)), 5000));
		return content(reg);
	}

	/** Chooses the spinner item whose text is the given one, as its list does, and lets the layout run. */
	private static void pick(Spinner spinner, String item) {
		// Idling first lets an adapter that is filled after an earlier selection, such as the ward
		// list after an area, receive its items.
		Host.idle();
		for (int i = 0; i < spinner.getCount(); i++) {
			// Matches by containment and takes the first hit, so a string that is part of an
			// earlier item's text selects that earlier item.
			if (String.valueOf(spinner.getItemAtPosition(i)).contains(item)) {
				int position = i;
				// With the class's property set, this only requests the selection; the position
				// changes at the next layout.
				spinner.setSelection(position);
				// the selection takes effect at the next layout, and its listener runs just after
				assertTrue(Host.idleUntil(() -> spinner.getSelectedItemPosition() == position, 5000));
				// Lets the onItemSelected listener that follows the layout finish before the
				// caller reads dependent views.
				Host.idle();
				return;
			}
		}
		throw new AssertionError(item + " is not in the list");
	}

	/** The alert dialog on screen (the loading dialogs aside), once it shows. */
	private static AlertDialog dialog() {
		// Fails after ten seconds without an alert.
		assertTrue(Host.idleUntil(() -> shownAlert() != null, 10000));
		return shownAlert();
	}

	private static AlertDialog shownAlert() {
		java.util.List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
		// The search runs from the newest dialog backwards, so the most recently shown alert wins
		// when several are open.
		for (int i = shown.size() - 1; i >= 0; i--) {
			android.app.Dialog d = shown.get(i);
			// ProgressDialog extends AlertDialog and is excluded; isShowing filters out dialogs
			// already dismissed.
			if (d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog) && d.isShowing()) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	private static void click(AlertDialog d, int which) {
		// Throws a NullPointerException if the dialog has no button of that kind; the idle lets
		// the click's consequences run.
		d.getButton(which).performClick();
		Host.idle();
	}

	/** Another client registers the address on the server. */
	private static void registerOnServer(String mail) throws Exception {
		// Area and ward ids of -1 are sent as given; what matters is that the address exists on
		// the server before the wizard submits it.
		Host.call(null, "/api/user/new", "mail", mail, "password", "other1234", "name", "x", "area_id", "-1", "ward_area_id", "-1");
	}

	/** The login screen's QR button opens the scanner, which is shown a QR code of the text; its result goes back. */
	private static void scan(LoginActivity login, String text) throws Exception {
		ShadowToast.reset();
		// The QR button starts the scanner for a result, which the shadow records instead of
		// starting it.
		login.findViewById(R.id.button_qrcode).performClick();
		Host.idle();
		org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
		// Confirms the recorded request targets the scanner before launching it by hand with that
		// same intent.
		assertEquals(ScanQrcodeActivity.class.getName(), request.intent.getComponent().getClassName());
		ScanQrcodeActivity scanner = Host.launch(ScanQrcodeActivity.class, request.intent);
		// Host.scan feeds the given text to the scanner as if a code had been read.
		Host.scan(scanner, text);
		// The scanner's result intent is delivered to the login screen with RESULT_OK, as the
		// system would do on return.
		shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
		Host.idle();
	}
}
