package jp.belmelia.android.katsuuramate;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.belmelia.android.katsuuramate.activity.TabLayoutActivity;
import jp.belmelia.android.katsuuramate.activity.qrcode.ScanQrcodeActivity;
import jp.belmelia.android.katsuuramate.server.StubServer;

/**
 * The host's part under Robolectric: starts the stub server, starts activities as Android would when the app
 * asks for them, and lets the main looper run until the app's background work has settled.
 */
public final class Host {

	public static final int PORT = 18080;
	public static final String BASE = "http://localhost:" + PORT;
	/** The seed's administrator. */
	public static final String ADMIN = "admin@katsuura.example";
	public static final String ADMIN_PASSWORD = "admin1234";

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

	/** Logs in (as {@link #login}) and answers the tabs it opens. */
	public static TabLayoutActivity tabs(String mail, String password) {
		Activity top = login(mail, password);
		assertTrue(top.getClass().getName(), top instanceof TabLayoutActivity);
		return (TabLayoutActivity) top;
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

	/** The texts of every row of a list, built by its adapter (headers included). */
	public static List<String> rowTexts(ListView list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			out.addAll(texts(list.getAdapter().getView(i, null, list)));
		}
		return out;
	}

	/** The position of the first enabled row of a list that shows the text, or -1. */
	public static int row(ListView list, String text) {
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().isEnabled(i) && texts(list.getAdapter().getView(i, null, list)).contains(text)) {
				return i;
			}
		}
		return -1;
	}

	/** Taps the first row showing the text, once there is one, as the list does for a touch. */
	public static void clickRow(ListView list, String text) {
		assertTrue(text + " in " + rowTexts(list), idleUntil(() -> row(list, text) >= 0, 10000));
		int i = row(list, text);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
		idle();
	}

	/** The list of the dialog on top. */
	public static ListView dialogList() {
		return findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	private static ListView findList(View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = findList(((ViewGroup) v).getChildAt(i));
			if (l != null) {
				return l;
			}
		}
		return null;
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Taps a view and lets the looper run. */
	public static void click(View v) {
		assertTrue(v.performClick());
		idle();
	}

	/** Taps a form button that asks for a text in a dialog, and enters the text. */
	public static void type(View button, String value) {
		click(button);
		fill(value);
	}

	/** Enters the text in the text dialog on top and confirms it. */
	public static void fill(String value) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.editText)).setText(value);
		d.findViewById(R.id.submitButton).performClick();
		idle();
	}

	/** The view of the root fragment of the current tab. */
	public static View tabView(Activity tabs) {
		ViewPager pager = tabs.findViewById(R.id.pager);
		Fragment root = ((FragmentActivity) tabs).getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem());
		return root == null ? null : root.getView();
	}

	/** A shown view of the current tab (or of another activity), once it is there. */
	@SuppressWarnings("unchecked")
	public static <T extends View> T find(Activity activity, int id) {
		View[] found = new View[1];
		idleUntil(() -> {
			View root = activity instanceof TabLayoutActivity ? tabView(activity) : activity.getWindow().getDecorView();
			found[0] = root == null ? null : root.findViewById(id);
			return found[0] != null && found[0].isShown();
		}, 10000);
		assertNotNull("view " + id, found[0]);
		return (T) found[0];
	}

	/** The rows of the app's provider that match. */
	public static int count(Uri uri, String selection, Object... args) {
		String[] a = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			a[i] = String.valueOf(args[i]);
		}
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, a, null)) {
			return c == null ? 0 : c.getCount();
		}
	}

	/**
	 * Shows the scanner's camera a QR code of the text: the frame goes to the detector that the scanner's camera
	 * source feeds (the camera is a device). The scanner then finishes with the text.
	 */
	public static void scan(ScanQrcodeActivity scanner, String text) throws WriterException {
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		Bitmap image = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
		for (int y = 0; y < m.getHeight(); y++) {
			for (int x = 0; x < m.getWidth(); x++) {
				image.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
			}
		}
		Detector<?> detector = ReflectionHelpers.getField(ReflectionHelpers.getField(scanner, "cameraSource"), "mDetector");
		detector.receiveFrame(new Frame.Builder().setBitmap(image).build());
		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		assertEquals(text, shadowOf(scanner).getResultIntent().getStringExtra("text"));
	}

	/**
	 * A call to the stub server as another device makes it: with the session's cookie (null for none), and a
	 * multipart POST of the fields when there are any (a field named "name:file" is a file; its value a byte[] or
	 * a text). Answers the session's cookie when the call opens one (login, registration), else the body; an
	 * answer with errors fails the test.
	 */
	public static String call(String cookie, String path, Object... fields) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(server().baseUrl() + path).openConnection();
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		if (fields.length > 0) {
			ByteArrayOutputStream form = new ByteArrayOutputStream();
			for (int i = 0; i < fields.length; i += 2) {
				String[] name = ((String) fields[i]).split(":");
				form.write(("--host\r\nContent-Disposition: form-data; name=\"" + name[0] + "\""
						+ (name.length > 1 ? "; filename=\"" + name[1] + "\"" : "") + "\r\n\r\n").getBytes(UTF_8));
				form.write(fields[i + 1] instanceof byte[] ? (byte[]) fields[i + 1] : ((String) fields[i + 1]).getBytes(UTF_8));
				form.write("\r\n".getBytes(UTF_8));
			}
			form.write("--host--\r\n".getBytes(UTF_8));
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary=host");
			c.getOutputStream().write(form.toByteArray());
		}
		int status = c.getResponseCode();
		String body;
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			body = new String(in.readAllBytes(), UTF_8);
		}
		assertTrue(path + ": " + body, status < 400 && !body.contains("\"errors\""));
		String set = c.getHeaderField("Set-Cookie");
		return set != null ? set.split(";")[0] : body;
	}

	/**
	 * Registers a resident of a ward area, -1 outside the city, as another device does (password: the mail's local
	 * part + "1234"); answers the session's cookie.
	 */
	public static String register(String mail, String name, int wardAreaId) throws IOException {
		return call(null, "/api/user/new", "mail", mail, "password", mail.substring(0, mail.indexOf('@')) + "1234", "name", name,
				"area_id", String.valueOf(wardAreaId / 10), "ward_area_id", String.valueOf(wardAreaId));
	}

	/** Logs in on the server as another device; answers the session's cookie. */
	public static String session(String mail, String password) throws IOException {
		return call(null, "/api/user/login", "username", mail, "password", password);
	}

	/** A value in a JSON answer (the first of that name). */
	public static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]+)").matcher(json);
		assertTrue(json, m.find());
		return m.group(1);
	}

	/** What the server serves at the url, as a browser gets it. */
	public static byte[] get(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
