package jp.belmelia.android.katsuuramate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.belmelia.android.katsuuramate.server.StubServer;

/**
 * The host's part under Robolectric: starts the stub server, starts activities as Android would when the app
 * asks for them, and lets the main looper run until the app's background work has settled.
 */
public final class Host {

	public static final int PORT = 18080;

	private static StubServer server;

	private Host() {
	}

	/** The stub server on localhost:18080, started once per JVM. */
	public static synchronized StubServer server() {
		if (server == null) {
			server = StubServer.start(PORT);
		}
		return server;
	}

	/** Runs the main looper once. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; false when it did not within the time bound. */
	public static boolean idleUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			sleep(10);
		}
	}

	/** Starts an activity (create, start, resume, visible). */
	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		Intent i = intent != null ? intent : new Intent(RuntimeEnvironment.getApplication(), cls);
		i.setClass(RuntimeEnvironment.getApplication(), cls);
		ActivityController<T> controller = Robolectric.buildActivity(cls, i).setup();
		return controller.get();
	}

	/**
	 * Lets the app run until it is quiet for {@code quietMillis}: the looper is idled, and each activity that the
	 * app starts is started as the host would. Returns the activity on top.
	 */
	public static Activity settle(Activity top, long quietMillis, long maxMillis) {
		long end = System.currentTimeMillis() + maxMillis;
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() < end) {
			idle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next == null && top != null) {
				next = shadowOf(top).getNextStartedActivity();
			}
			if (next != null && next.getComponent() != null) {
				top = launch(activityClass(next), next);
				quietSince = System.currentTimeMillis();
				continue;
			}
			if (System.currentTimeMillis() - quietSince > quietMillis) {
				break;
			}
			sleep(20);
		}
		return top;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Starts the app as a returning Japanese user does and logs in through the login screen; returns the
	 * activity it settles on (the tabs when the login succeeded).
	 */
	public static Activity login(String mail, String password) {
		jp.belmelia.android.katsuuramate.util.ResourceUtil.getInstance(RuntimeEnvironment.getApplication())
				.putPreferenceString("language", RuntimeEnvironment.getApplication().getString(R.string.language_japanese));
		Activity top = settle(launch(jp.belmelia.android.katsuuramate.activity.MainActivity.class, null), 1000, 20000);
		return submitLogin(top, mail, password);
	}

	/** Types the mail address and password into the login screen, taps login and waits for where it leads. */
	public static Activity submitLogin(Activity loginScreen, String mail, String password) {
		((EditText) loginScreen.findViewById(R.id.editText_mailaddress)).setText(mail);
		((EditText) loginScreen.findViewById(R.id.editText_password)).setText(password);
		loginScreen.findViewById(R.id.button_login).performClick();
		long end = System.currentTimeMillis() + 30000;
		Activity top = loginScreen;
		// the login runs in the background: on a loaded machine it can outlast one quiet time
		do {
			top = settle(top, 1500, 30000);
		} while (top instanceof jp.belmelia.android.katsuuramate.activity.LoginActivity
				&& System.currentTimeMillis() < end);
		return top;
	}

	/** The screen on top in the visible tab of the tabs activity. */
	public static Fragment shown(Activity tabs) {
		for (Fragment root : ((FragmentActivity) tabs).getSupportFragmentManager().getFragments()) {
			if (root.isMenuVisible() && root.isAdded()) {
				Fragment f = root.getChildFragmentManager().findFragmentById(R.id.content);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** Waits until the visible tab shows a resumed screen of the class, lets it settle and returns it. */
	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T await(Activity tabs, Class<T> cls) {
		if (!idleUntil(() -> cls.isInstance(shown(tabs)) && shown(tabs).getView() != null && shown(tabs).isResumed(),
				10000)) {
			throw new AssertionError("no " + cls.getSimpleName() + " but " + shown(tabs));
		}
		settle(tabs, 300, 5000);
		return (T) shown(tabs);
	}

	/** The texts of the visible TextViews (buttons included) of an activity's window, in layout order. */
	public static List<String> texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	/** The texts of the visible TextViews (buttons included) in a view and its children, in layout order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		if (v != null && v.getVisibility() == View.VISIBLE) {
			if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0) {
				out.add(((TextView) v).getText().toString().trim());
			}
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					out.addAll(texts(((ViewGroup) v).getChildAt(i)));
				}
			}
		}
		return out;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
