package jp.belmelia.android.katsuuramate;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its users do: the stub server on localhost:18080, then, under Robolectric, the launcher
 * activity named by the manifest; lets its background work finish and prints the screen it settles on.
 * Run: mvn -q test-compile exec:exec@start
 */
public final class Start {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(App.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Robolectric boots inside JUnit; surefire skips nested classes. */
	@RunWith(RobolectricTestRunner.class)
	public static class App {
		@Test
		public void run() {
			Host.server();
			Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			Activity top = Host.settle(Host.launch(Start.<Activity>launcherClass(launcher), launcher), 1500, 30000);
			System.out.println("Activity: " + top.getClass().getName());
			for (String text : Host.texts(top)) {
				System.out.println("  " + text);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> Class<T> launcherClass(Intent launcher) {
		try {
			return (Class<T>) Class.forName(launcher.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
