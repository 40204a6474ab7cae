package jp.belmelia.android.katsuuramate.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static jp.belmelia.android.katsuuramate.Host.ADMIN_PASSWORD;
import static jp.belmelia.android.katsuuramate.Host.BASE;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import jp.belmelia.android.katsuuramate.Host;
import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.LoginActivity;
import jp.belmelia.android.katsuuramate.activity.MainActivity;
import jp.belmelia.android.katsuuramate.activity.TabLayoutActivity;
import jp.belmelia.android.katsuuramate.activity.WebViewActivity;
import jp.belmelia.android.katsuuramate.activity.qrcode.QrcodeJoinedResultActivity;
import jp.belmelia.android.katsuuramate.activity.qrcode.ScanQrcodeActivity;
import jp.belmelia.android.katsuuramate.client.JavascriptInterface.NavigationBarJavaScriptInterface;
import jp.belmelia.android.katsuuramate.dialog.HowToDialog;
import jp.belmelia.android.katsuuramate.dialog.WebViewDialog;
import jp.belmelia.android.katsuuramate.fragment.evacuation.EvacuationAreaFragment;
import jp.belmelia.android.katsuuramate.fragment.evacuation.EvacuationCategoryHelpFragment;
import jp.belmelia.android.katsuuramate.fragment.evacuation.EvacuationPlaceFragment;
import jp.belmelia.android.katsuuramate.fragment.evacuation.EvacuationSelectTypeFragment;
import jp.belmelia.android.katsuuramate.fragment.group.MyGroupListFragment;
import jp.belmelia.android.katsuuramate.fragment.group.WardGroupMenuFragment;
import jp.belmelia.android.katsuuramate.fragment.menu.MenuPartMemberMenuListFragment;
import jp.belmelia.android.katsuuramate.fragment.menu.MenuSelectGroupTypeFragment;
import jp.belmelia.android.katsuuramate.fragment.menu.NewMenuFragment;
import jp.belmelia.android.katsuuramate.fragment.menu.WithdrawHomeGroupFragment;
import jp.belmelia.android.katsuuramate.fragment.menu.WithdrawSelectFragment;
import jp.belmelia.android.katsuuramate.fragment.official.OfficialGroupListFragment;
import jp.belmelia.android.katsuuramate.fragment.schedule.ScheduleListFragment;
import jp.belmelia.android.katsuuramate.fragment.user.WithdrawFragment;
import jp.belmelia.android.katsuuramate.provider.ImageCacheProvider;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.server.Store;
import jp.belmelia.android.katsuuramate.util.DatabaseUtil;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;

/**
 * The menu tab (notices, shortcuts, settings, moving out, withdrawal), the evacuation map, joining a group by
 * its QR code, and the web screens (jobs G, H, I, J).
 */
@RunWith(RobolectricTestRunner.class)
public class MenuMapJobsTest {

	private static final int ADMIN = 1;
	private static final String MOVING_OUT = "勝浦市関連のグループから退会手続をおこないます";

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Host.server().reset();
	}

	// ---- evacuation places

	@Test
	public void evacuationMapShowsTheTsunamiPlacesAroundTheDevice() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(35.1500);
		here.setLongitude(140.3100);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		Activity a = tabs(3);
		tap(a, NewMenuFragment.class, R.id.buttonEvacuationArea);

		GoogleMap map = map(a, R.id.buttonOnlyTsunami);
		assertEquals(Arrays.asList("市立第一小学校 35.1522,140.3208 hue 120", "高台公園 35.1555,140.3101 hue 120"), markers(map));
		assertEquals("35.1500,140.3100 zoom 15", camera(map));
		assertTrue(Host.texts(a).contains("津波避難場所案内"));
		assertEquals(3, new JSONArray(ResourceUtil.getInstance(app).getPreferenceString("EVACUATION", "")).length());
	}

	@Test
	public void withoutLocationPermissionTheMapShowsEveryPlaceAroundCityHall() {
		Activity a = tabs(3);
		tap(a, NewMenuFragment.class, R.id.buttonEvacuationArea);
		AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("位置情報取得について", shadowOf(explain).getTitle().toString());
		explain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		// the user refuses the system's request
		String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
		assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(asked));
		a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, asked,
				new int[] { PackageManager.PERMISSION_DENIED });

		GoogleMap map = map(a, R.id.buttonIncludeOther);
		assertEquals(Arrays.asList("市立第一小学校 35.1522,140.3208 hue 120", "市民会館 35.1490,140.3150 hue 0",
				"高台公園 35.1555,140.3101 hue 120"), markers(map));
		assertEquals("35.1522,140.3208 zoom 15", camera(map));
		assertTrue(Host.texts(a).contains("避難場所案内"));
	}

	@Test
	public void evacuationMapTellsWhenThePlacesCannotBeLoaded() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Activity a = tabs(3);
		Host.server().reset(); // the session is gone: the server refuses the list
		tap(a, NewMenuFragment.class, R.id.buttonEvacuationArea);
		tap(a, EvacuationSelectTypeFragment.class, R.id.buttonOnlyTsunami);
		assertTrue(Host.idleUntil(() -> "避難場所情報の取得に失敗しました".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals(new ArrayList<String>(), markers(field(screen(a, EvacuationAreaFragment.class), "map")));
	}

	@Test
	public void aPlacesPageShowsItAndHandsWalkingDirectionsToTheMapsApp() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Activity a = tabs(3);
		tap(a, NewMenuFragment.class, R.id.buttonEvacuationArea);
		EvacuationPlaceFragment place = place(a, map(a, R.id.buttonOnlyTsunami), "市立第一小学校");
		assertEquals("収容人数 500人", ((TextView) place.getView().findViewById(R.id.textPlace)).getText().toString());
		// its photo comes from the server (and is kept in the image cache)
		Uri photo = Uri.parse(ImageCacheProvider.CONTENT_URI_FILTER + "key=" + Uri.encode(BASE + "/files/evacuation/1.png"));
		assertTrue(Host.idleUntil(() -> Host.count(photo, null) == 1, 10000));

		tap(a, EvacuationPlaceFragment.class, R.id.buttonNavigation);
		Intent nav = shadowOf(app).getNextStartedActivity();
		assertEquals("com.google.android.maps.driveabout.app.NavigationActivity", nav.getComponent().getClassName());
		assertEquals("google.navigation:///?ll=35.152200,140.320800&mode=w", nav.getDataString());

		tap(a, EvacuationPlaceFragment.class, R.id.buttonCategory);
		TextView help = screen(a, EvacuationCategoryHelpFragment.class).getView().findViewById(R.id.textEvacuationCategory);
		assertTrue(help.getText().toString(), help.getText().toString().startsWith("避難場所の種類\n\n● 緑のマーク"));
	}

	@Test
	public void withoutTheNavigationAppWalkingDirectionsOpenInMaps() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Activity a = tabs(3);
		tap(a, NewMenuFragment.class, R.id.buttonEvacuationArea);
		EvacuationPlaceFragment place = place(a, map(a, R.id.buttonOnlyTsunami), "高台公園");
		assertEquals(View.GONE, place.getView().findViewById(R.id.imagePlace).getVisibility()); // it has no photo
		// the maps app is there, without its navigation screen
		shadowOf(app).checkActivities(true);
		PackageInfo maps = new PackageInfo();
		maps.packageName = "com.google.android.apps.maps";
		maps.applicationInfo = new ApplicationInfo();
		maps.applicationInfo.packageName = maps.packageName;
		shadowOf(app.getPackageManager()).installPackage(maps);
		ComponentName mapsActivity = new ComponentName(maps.packageName, "com.google.android.maps.MapsActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(mapsActivity);
		IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
		links.addCategory(Intent.CATEGORY_DEFAULT);
		links.addDataScheme("http");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(mapsActivity, links);

		tap(a, EvacuationPlaceFragment.class, R.id.buttonNavigation);
		Intent nav = shadowOf(app).getNextStartedActivity();
		assertEquals(mapsActivity, nav.getComponent());
		assertEquals("http://maps.google.com/maps?daddr=35.155500,140.310100&dirflg=w", nav.getDataString());
	}

	// ---- QR codes

	@Test
	public void scanningAGroupsQrCodeJoinsIt() throws Exception {
		int group = invitation("fish01", "釣り仲間");
		Activity a = tabs(2);
		ScanQrcodeActivity scan = scanner(a);
		Host.scan(scan, BASE + "/qr/invite/fish01");
		returnScan(a, scan);

		dialog("釣り仲間にグループ参加します。よろしいですか？").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] next = new Intent[1];
		assertTrue(Host.idleUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null, 10000));
		Activity result = Host.launch(QrcodeJoinedResultActivity.class, next[0]);
		assertEquals("【所属グループ】\n釣り仲間", ((TextView) result.findViewById(R.id.textJoinedGroup)).getText().toString());
		result.findViewById(R.id.buttonClose).performClick();
		assertTrue(result.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(result).getResultCode());

		assertTrue(Host.server().isMember(group, ADMIN));
		assertEquals("釣り仲間", DatabaseUtil.getGroupBean(app, group).name);
	}

	@Test
	public void theScannerReturnsOnlyAReadCodeAndForeignOrUnknownCodesJoinNothing() throws Exception {
		int group = invitation("fish01", "釣り仲間");
		Activity a = tabs(2);
		ScanQrcodeActivity scan = scanner(a);
		// the close button cancels
		scan.findViewById(R.id.buttonClose).performClick();
		assertTrue(scan.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());

		scan = scanner(a); // a code that is no invitation of this app
		Host.scan(scan, "https://example.com/qr/invite/fish01");
		returnScan(a, scan);
		assertEquals("QRコードが正しくありません", ShadowToast.getTextOfLatestToast());

		scan = scanner(a); // an invitation the server does not know
		Host.scan(scan, BASE + "/qr/invite/nosuch");
		returnScan(a, scan);
		Host.settle(null, 1500, 5000);
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog(); // no offer to join
		assertTrue(last == null || !String.valueOf(shadowOf(last).getMessage()).contains("グループ参加"));
		assertFalse(Host.server().isMember(group, ADMIN));
	}

	// ---- menu tab

	@Test
	public void theMenuListsTheCitysNoticesAndOpensEach() throws Exception {
		Activity a = tabs(3);
		ListView list = notices(a, Arrays.asList("システムメンテナンスのお知らせ", "アプリを公開しました"));
		assertEquals(2, Host.count(KatsuuraProvider.Informations.CONTENT_URI, null));
		list.performItemClick(list, 0, list.getItemIdAtPosition(0));
		webScreen(shadowOf(app).getNextStartedActivity(), BASE + "/pages/info/2");
	}

	@Test
	public void leavingTheAppBeforeTheNoticesArriveEndsQuietly() {
		Activity a = tabs(0);
		synchronized (Host.server()) {
			((TabLayout) a.findViewById(R.id.tabs)).getTabAt(3).select();
			screen(a, NewMenuFragment.class);
			a.onBackPressed();
			assertTrue(a.isFinishing());
			Instrumentation host = InstrumentationRegistry.getInstrumentation();
			host.callActivityOnPause(a);
			host.callActivityOnStop(a);
			host.callActivityOnDestroy(a);
			assertEquals(0, Host.count(KatsuuraProvider.Informations.CONTENT_URI, null));
		}
		assertTrue(Host.idleUntil(() -> Host.count(KatsuuraProvider.Informations.CONTENT_URI, null) == 2, 10000));
		Host.settle(null, 500, 5000);
	}

	@Test
	public void noticesFollowTheServerAndOneWithoutAPageOpensNothing() {
		Activity a = tabs(3);
		notices(a, Arrays.asList("システムメンテナンスのお知らせ", "アプリを公開しました"));
		onServer(st -> { // the city withdraws notice 1 and posts one without a page
			st.informations.remove(0);
			Map<String, Object> bare = new LinkedHashMap<>();
			bare.put("id", 3);
			bare.put("title", "防災訓練のお知らせ");
			bare.put("url", "");
			st.informations.add(bare);
		});
		// leaving the menu and coming back loads them again
		tap(a, NewMenuFragment.class, R.id.buttonSettings);
		screen(a, MenuPartMemberMenuListFragment.class);
		a.onBackPressed();
		ListView list = notices(a, Arrays.asList("防災訓練のお知らせ", "システムメンテナンスのお知らせ"));
		assertEquals(2, Host.count(KatsuuraProvider.Informations.CONTENT_URI, null));
		list.performItemClick(list, 0, list.getItemIdAtPosition(0));
		Host.idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void theMenuShortcutsOpenTheirScreens() throws Exception {
		Activity a = tabs(3);
		tap(a, NewMenuFragment.class, R.id.buttonCity);
		screen(a, MenuSelectGroupTypeFragment.class);
		a.onBackPressed();
		tap(a, NewMenuFragment.class, R.id.buttonMySchedule);
		screen(a, ScheduleListFragment.class);
		a.onBackPressed();
		tap(a, NewMenuFragment.class, R.id.buttonSettings);
		screen(a, MenuPartMemberMenuListFragment.class);
		a.onBackPressed();
		tap(a, NewMenuFragment.class, R.id.buttonHowToUse);
		assertTrue(ShadowDialog.getLatestDialog() instanceof HowToDialog && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		tap(a, NewMenuFragment.class, R.id.buttonFAQ);
		webScreen(shadowOf(app).getNextStartedActivity(), BASE + "/pages/faq");
	}

	@Test
	public void theSettingsMenuClearsTheCachesAndShowsTheTerms() throws Exception {
		Activity a = tabs(3);
		tap(a, NewMenuFragment.class, R.id.buttonSettings);
		View settings = screen(a, MenuPartMemberMenuListFragment.class).getView();
		ListView list1 = settings.findViewById(R.id.list1);
		ListView list2 = settings.findViewById(R.id.list2);
		assertEquals(Arrays.asList("登録情報変更", "転居・退会", "ログアウト", "画像キャッシュ削除", "データキャッシュ削除"), Host.rowTexts(list1));

		ContentValues image = new ContentValues();
		image.put(ImageCacheProvider.FIELD_KEY, Uri.encode(BASE + "/files/groups/1.png"));
		image.put(ImageCacheProvider.FIELD_IMAGE, new byte[] { 1, 2, 3 });
		image.put(ImageCacheProvider.FIELD_CREATED, "2030-01-01 00:00:00");
		app.getContentResolver().insert(ImageCacheProvider.CONTENT_URI, image);
		File picture = new File(app.getCacheDir(), "images/1.png");
		assertTrue(picture.getParentFile().mkdirs() && picture.createNewFile());
		list1.performItemClick(list1, 3, 3);
		assertEquals(0, Host.count(ImageCacheProvider.CONTENT_URI, null));
		assertFalse(picture.exists());

		assertTrue(Host.idleUntil(() -> Host.count(KatsuuraProvider.Group.CONTENT_URI, null) > 0
				&& Host.count(KatsuuraProvider.Informations.CONTENT_URI, null) > 0, 10000));
		list1.performItemClick(list1, 4, 4);
		assertEquals(0, Host.count(KatsuuraProvider.Group.CONTENT_URI, null));
		assertEquals(0, Host.count(KatsuuraProvider.Informations.CONTENT_URI, null));

		list2.performItemClick(list2, 0, 0);
		webScreen(shadowOf(app).getNextStartedActivity(), BASE + "/pages/terms_of_member");
		list2.performItemClick(list2, 1, 1);
		webScreen(shadowOf(app).getNextStartedActivity(), BASE + "/pages/terms_of_use");
	}

	@Test
	public void movingOutLeavesTheHomeWardAfterConfirmation() {
		Activity a = tabs(3);
		withdrawScreen(a, R.id.buttonMovingOut, WithdrawHomeGroupFragment.class);
		dialog(MOVING_OUT).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		assertTrue(Host.idleUntil(() -> "退会処理が完了しました".equals(ShadowToast.getTextOfLatestToast()), 10000));
		screen(a, NewMenuFragment.class);
		assertFalse(Host.server().isMember(1021, ADMIN));
		assertEquals(Store.OUTSIDE, Host.server().user(ADMIN).homeGroupId);
		assertTrue(Host.server().isMember(Store.CITY, ADMIN));

		// the ward tab's screen, made again when the tab is shown, is the group outside the city
		((TabLayout) a.findViewById(R.id.tabs)).getTabAt(1).select();
		assertEquals("市外", Host.text(Host.await(a, WardGroupMenuFragment.class).getView(), R.id.groupHeader1TextView));
	}

	@Test
	public void movingOutIsNotDoneWhenDeclinedOrRefused() {
		Activity a = tabs(3);
		WithdrawHomeGroupFragment screen = withdrawScreen(a, R.id.buttonMovingOut, WithdrawHomeGroupFragment.class);
		dialog(MOVING_OUT).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.settle(null, 1000, 5000);
		assertTrue(Host.server().isMember(1021, ADMIN));

		// already outside the city: the server refuses, and nothing is reported as done
		onServer(st -> st.setHome(st.users.get(ADMIN), -1));
		tap(a, WithdrawHomeGroupFragment.class, R.id.withdrawButton);
		dialog(MOVING_OUT).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle(null, 1500, 5000);
		assertNotEquals("退会処理が完了しました", ShadowToast.getTextOfLatestToast());
		assertTrue(screen(a, WithdrawHomeGroupFragment.class) == screen);
	}

	@Test
	public void withdrawingDeletesTheAccountAndReturnsToLogin() {
		Activity a = tabs(3);
		withdrawScreen(a, R.id.buttonWithdraw, WithdrawFragment.class);

		assertTrue(Host.idleUntil(() -> "退会しました".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertNull(Host.server().user(ADMIN));
		assertNull(Host.server().userByMail("admin@katsuura.example"));
		assertNotEquals(ADMIN, ResourceUtil.getInstance(app).getUserId());
		assertNull(ResourceUtil.getInstance(app).getPreferenceStringCrypted("Cookie", null));
		assertEquals(0, Host.count(KatsuuraProvider.Group.CONTENT_URI, null));
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void withdrawalWithoutASessionKeepsTheAccount() {
		Activity a = tabs(3);
		Host.server().reset(); // the session is gone
		withdrawScreen(a, R.id.buttonWithdraw, WithdrawFragment.class);
		Host.settle(null, 1500, 5000);
		assertTrue(Host.server().user(ADMIN) != null);
		assertEquals(ADMIN, ResourceUtil.getInstance(app).getUserId());
		assertFalse(a.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	// ---- web screens

	@Test
	public void theOfficialGroupHelpIsAWebPage() {
		Activity a = tabs(3);
		tap(a, NewMenuFragment.class, R.id.buttonCity);
		tap(a, MenuSelectGroupTypeFragment.class, R.id.buttonRecognisedGroup);
		tap(a, OfficialGroupListFragment.class, R.id.navigationBarRightButton);
		webScreen(shadowOf(app).getNextStartedActivity(), BASE + "/pages/what_is_official");
	}

	@Test
	public void aWebPageSetsTheNavigationBarThroughItsJavaScriptInterface() throws Exception {
		Activity a = tabs(3);
		tap(a, NewMenuFragment.class, R.id.buttonFAQ);
		Activity faq = webScreen(shadowOf(app).getNextStartedActivity(), BASE + "/pages/faq");
		WebView view = faq.findViewById(R.id.layout_webview);
		NavigationBarJavaScriptInterface page = (NavigationBarJavaScriptInterface) shadowOf(view).getJavascriptInterface("NavigationBar");
		// the page's script calls it on the WebView's own thread
		Thread script = new Thread(() -> {
			page.showTitle("よくある質問");
			page.setRightButtonTitle("利用規約");
			page.setRightButtonAction("goto", "/pages/terms_of_use");
		});
		script.start();
		script.join();
		Host.idle();

		View bar = ((FragmentActivity) faq).getSupportFragmentManager().findFragmentByTag("content").getView()
				.findViewById(R.id.navigationBar);
		assertTrue(Host.texts(bar).toString(), Host.texts(bar).contains("よくある質問"));
		TextView right = bar.findViewById(R.id.navigationBarRightButton);
		assertEquals("利用規約", right.getText().toString());
		assertTrue(right.isShown());
		Host.click(right);
		assertEquals(BASE + "/pages/terms_of_use", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void aForeignLanguageUserSeesThePressReleaseOnEveryStart() {
		ResourceUtil.getInstance(app).putPreferenceString("language", "ko");
		Activity top = Host.settle(Host.launch(MainActivity.class, null), 1000, 20000);
		assertTrue(top.getClass().getName(), top instanceof WebViewActivity);
		String url = shadowOf((WebView) top.findViewById(R.id.layout_webview)).getLastLoadedUrl();
		assertEquals(BASE + "/pr/index.php?l=ko", url);
	}

	@Test
	public void theTermsDuringRegistrationOpenInADialog() {
		ResourceUtil.getInstance(app).putPreferenceString("language", "ja");
		Activity top = Host.settle(Host.launch(MainActivity.class, null), 1000, 20000);
		top.findViewById(R.id.button_regist_link).performClick();
		top = Host.settle(top, 1000, 20000);
		top.findViewById(R.id.useOfTermsButton).performClick();
		Host.idle();
		WebViewDialog dialog = (WebViewDialog) ShadowDialog.getLatestDialog();
		String url = shadowOf((WebView) dialog.findViewById(R.id.dialogWebView)).getLastLoadedUrl();
		assertEquals(BASE + "/pages/terms_of_use", url);
	}

	@Test
	public void webScreenLinksFollowTheAppsRules() {
		Intent intent = new Intent(app, WebViewActivity.class).putExtra("URL", "/og/list").putExtra("BACK", true);
		FragmentActivity web = Host.launch(WebViewActivity.class, intent);
		WebView view = web.findViewById(R.id.layout_webview);
		ShadowWebView shadow = shadowOf(view);
		WebViewClient client = shadow.getWebViewClient();
		assertEquals(BASE + "/og/list", shadow.getLastLoadedUrl());

		// links out of the app
		assertTrue(client.shouldOverrideUrlLoading(view, BASE + "/external/https://www.city.example/"));
		Intent out = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " https://www.city.example/", out.getAction() + " " + out.getDataString());
		assertTrue(client.shouldOverrideUrlLoading(view, "mailto:info@city.example"));
		out = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO + " mailto:info@city.example", out.getAction() + " " + out.getDataString());
		// the app's own links
		assertTrue(client.shouldOverrideUrlLoading(view, BASE + "/"));
		assertTrue(client.shouldOverrideUrlLoading(view, "katsuuramate://og/list"));
		assertEquals(BASE + "/og/list", shadow.getLastLoadedUrl());
		assertFalse(client.shouldOverrideUrlLoading(view, BASE + "/g/5/"));
		// a page opened from the group list: Back returns to the list
		client.onPageStarted(view, BASE + "/pages/what_is_official", null);
		view.loadUrl(BASE + "/pages/what_is_official");
		web.onBackPressed();
		assertEquals(BASE + "/og/list", shadow.getLastLoadedUrl());
		assertFalse(web.isFinishing());

		// a page that fails shows the error page, whose retry link leads back to it
		client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "refused", BASE + "/pages/faq");
		assertEquals(BASE + "/pages/faq", shadow.getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(shadow.getLastLoadDataWithBaseURL().data.contains("id=\"retry\""));
		assertTrue(shadow.getLastLoadedUrl().contains("\\u003a\\u002f\\u002flocalhost\\u003a18080\\u002fpages\\u002ffaq"));

		web.getSupportFragmentManager().findFragmentByTag("content").getView()
				.findViewById(R.id.navigationBarLeftButton).performClick();
		assertTrue(web.isFinishing());
	}

	// ---- helpers

	/** Logs in as the seeded administrator (who allows the camera) and opens a tab; returns the tabs. */
	private Activity tabs(int tab) {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		Activity a = Host.login(Host.ADMIN, ADMIN_PASSWORD);
		assertTrue(a.getClass().getName(), a instanceof TabLayoutActivity);
		((TabLayout) a.findViewById(R.id.tabs)).getTabAt(tab).select();
		Host.idle();
		return a;
	}

	/** The screen on top of a tab, once it is one of this class and resumed. */
	private static <T extends Fragment> T screen(Activity a, Class<T> cls) {
		List<Fragment> found = new ArrayList<>();
		assertTrue(cls.getSimpleName(), Host.idleUntil(() -> {
			for (Fragment root : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
				Fragment f = root.isAdded() ? root.getChildFragmentManager().findFragmentById(R.id.content) : null;
				if (cls.isInstance(f) && f.isResumed()) {
					return found.add(f);
				}
			}
			return false;
		}, 10000));
		return cls.cast(found.get(0));
	}

	/** Taps a view of the screen on top of a tab. */
	private static void tap(Activity a, Class<? extends Fragment> on, int id) {
		screen(a, on).getView().findViewById(id).performClick();
	}

	/** Picks the kind of places and returns the map once its markers are drawn. */
	private static GoogleMap map(Activity a, int shelterType) {
		tap(a, EvacuationSelectTypeFragment.class, shelterType);
		EvacuationAreaFragment area = screen(a, EvacuationAreaFragment.class);
		assertTrue(Host.idleUntil(() -> field(area, "map") != null
				&& field(field(area, "map"), "mOnInfoWindowClickListener") != null, 10000));
		return field(area, "map");
	}

	/** Taps the info window of the marker with this title. */
	private static EvacuationPlaceFragment place(Activity a, GoogleMap map, String title) {
		for (Marker m : markerList(map)) {
			if (title.equals(field(m, "mTitle"))) {
				((GoogleMap.OnInfoWindowClickListener) field(map, "mOnInfoWindowClickListener")).onInfoWindowClick(m);
			}
		}
		return screen(a, EvacuationPlaceFragment.class);
	}

	private static List<Marker> markerList(GoogleMap map) {
		return field(map, "mMarkers");
	}

	private static List<String> markers(GoogleMap map) {
		List<String> out = new ArrayList<>();
		for (Marker m : markerList(map)) {
			LatLng p = field(m, "mPosition");
			float hue = field(field(m, "mIcon"), "mHue");
			out.add(String.format("%s %.4f,%.4f hue %.0f", field(m, "mTitle"), p.latitude, p.longitude, hue));
		}
		return out;
	}

	private static String camera(GoogleMap map) {
		CameraPosition c = field(map, "mCameraPosition");
		return String.format("%.4f,%.4f zoom %.0f", c.target.latitude, c.target.longitude, c.zoom);
	}

	/** Another townsman's group, with an invitation code for its QR code; returns the group id. */
	private static int invitation(String code, String name) {
		Store.Group g = new Store.Group();
		g.id = 50001;
		g.uuid = Store.uuid();
		g.name = name;
		g.groupType = 100;
		g.joinable = 0;
		g.created = Store.now();
		Store.Invite inv = new Store.Invite();
		inv.code = code;
		inv.groupId = g.id;
		inv.created = g.created;
		onServer(st -> {
			st.groups.put(g.id, g);
			st.invites.put(code, inv);
		});
		return g.id;
	}

	/** Taps the QR button under My groups and starts the scanner the app asks for. */
	private static ScanQrcodeActivity scanner(Activity a) {
		ListView groups = screen(a, MyGroupListFragment.class).getListView();
		assertTrue(Host.idleUntil(() -> groups.findViewById(R.id.buttonQrcode) != null, 10000));
		groups.findViewById(R.id.buttonQrcode).performClick();
		Host.idle();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(ScanQrcodeActivity.class.getName(), intent.getComponent().getClassName());
		return Host.launch(ScanQrcodeActivity.class, intent);
	}

	/** Hands the scanner's result back to the tabs, as Android does when it finishes. */
	private static void returnScan(Activity a, ScanQrcodeActivity scan) {
		shadowOf(a).receiveResult(scan.getIntent(), shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		Host.idle();
	}

	/** Settings, "転居・退会", one of its two buttons, then the button of the screen it opens. */
	private static <T extends Fragment> T withdrawScreen(Activity a, int button, Class<T> cls) {
		tap(a, NewMenuFragment.class, R.id.buttonSettings);
		ListView list1 = screen(a, MenuPartMemberMenuListFragment.class).getView().findViewById(R.id.list1);
		list1.performItemClick(list1, 1, 1);
		tap(a, WithdrawSelectFragment.class, button);
		tap(a, cls, R.id.withdrawButton);
		return screen(a, cls);
	}

	/** The alert dialog with this message, once it shows. */
	private static AlertDialog dialog(String message) {
		assertTrue(message, Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The menu's notice list, once it shows these titles. */
	private static ListView notices(Activity a, List<String> titles) {
		ListView list = screen(a, NewMenuFragment.class).getView().findViewById(R.id.listInformation);
		assertTrue(Host.idleUntil(() -> Host.rowTexts(list).equals(titles), 10000));
		return list;
	}

	/** A web screen the app started, once it loads the page. */
	private static Activity webScreen(Intent intent, String url) {
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		Activity web = Host.launch(WebViewActivity.class, intent);
		assertEquals(url, shadowOf((WebView) web.findViewById(R.id.layout_webview)).getLastLoadedUrl());
		return web;
	}

	/** Changes the server's state (between the app's calls, as another user or the city would). */
	private static void onServer(Consumer<Store> change) {
		synchronized (Host.server()) {
			change.accept(field(Host.server(), "store"));
		}
	}

	/** A private field: the map stand-in keeps what it is given only there, as the app keeps its map. */
	@SuppressWarnings("unchecked")
	private static <T> T field(Object o, String name) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				// declared higher up
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException(name);
	}
}
