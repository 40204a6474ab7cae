/*
 * Drives the app's start flow under Robolectric from the launcher activity. The Japanese path goes
 * through login to the tabbed screen and checks its server-filled content; the English path opens
 * a web page and checks the push-token registration. Each step clicks a view, then lets Host
 * settle on the new top activity before asserting its type.
 */
package jp.belmelia.android.katsuuramate.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static jp.belmelia.android.katsuuramate.Host.ADMIN;
import static jp.belmelia.android.katsuuramate.Host.ADMIN_PASSWORD;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import jp.belmelia.android.katsuuramate.Host;
import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.LoginActivity;
import jp.belmelia.android.katsuuramate.activity.MainActivity;
import jp.belmelia.android.katsuuramate.activity.SelectLanguageActivity;
import jp.belmelia.android.katsuuramate.activity.TabLayoutActivity;
import jp.belmelia.android.katsuuramate.activity.WebViewActivity;
import jp.belmelia.android.katsuuramate.fragment.RootCityFragment;

/** The start flow: launcher, language choice, login, the four tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

	@Before
	public void setUp() {
		// Resets the shared server before each test, so neither test depends on the other's server
		// state.
		Host.server().reset();
	}

	@Test
	public void japaneseThenLoginOpensTheFourTabsFilledFromTheServer() {
		Activity top = Host.settle(Host.launch(MainActivity.class, null), 1000, 20000);
		assertTrue(top instanceof SelectLanguageActivity);

		top.findViewById(R.id.buttonJapanese).performClick();
		top = Host.settle(top, 1000, 20000);
		// The class name is the failure message, naming whichever activity came up instead.
		assertTrue(top.getClass().getName(), top instanceof LoginActivity);

		top = Host.submitLogin(top, ADMIN, ADMIN_PASSWORD);
		assertTrue(top.getClass().getName(), top instanceof TabLayoutActivity);

		TabLayout tabs = top.findViewById(R.id.tabs);
		assertEquals(4, tabs.getTabCount());
		// A final copy of top, because the lambdas below cannot capture top, which is reassigned.
		final Activity tabsActivity = top;
		// the city tab (group 1, whose administrator this is) and the home ward tab, filled from the server
		assertTrue(Host.idleUntil(() -> Host.texts(tabsActivity).contains("勝浦市 管理者")
				&& Host.texts(tabsActivity).contains("中央地区 本町区"), 10000));

		// the city tab, shown again after the MENU tab, keeps its one first screen
		ViewPager pager = top.findViewById(R.id.pager);
		// Moves to the fourth page and back to the first, idling after each move so the page
		// switch and its fragment transactions are processed before the count below.
		pager.setCurrentItem(3);
		Host.idle();
		pager.setCurrentItem(0);
		Host.idle();
		// get() throws if no RootCityFragment is attached, which fails the test. A single child
		// fragment means returning to the tab did not add a second first screen.
		Fragment city = ((FragmentActivity) top).getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof RootCityFragment).findFirst().get();
		assertEquals(1, city.getChildFragmentManager().getFragments().size());
	}

	@Test
	public void anotherLanguageOpensThePressReleasePage() {
		Activity top = Host.settle(Host.launch(MainActivity.class, null), 1000, 20000);
		top.findViewById(R.id.buttonEnglish).performClick();
		top = Host.settle(top, 1000, 20000);
		assertTrue(top.getClass().getName(), top instanceof WebViewActivity);
		ShadowWebView web = org.robolectric.Shadows.shadowOf((android.webkit.WebView) top.findViewById(R.id.layout_webview));
		assertEquals("http://localhost:18080/pr/first.php?l=en", web.getLastLoadedUrl());
		// the device's push token is registered on the server with the chosen language
		String token = com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken();
		// Registration may not be done yet, so the device list is polled until a matching entry
		// appears or the timeout passes.
		assertTrue(Host.idleUntil(() -> Host.server().devices().stream()
				.anyMatch(d -> d.token.equals(token) && "en".equals(d.language) && "google".equals(d.type)), 10000));
	}
}
