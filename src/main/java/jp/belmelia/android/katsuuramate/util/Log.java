package jp.belmelia.android.katsuuramate.util;

/**
 * The app's logging facade over android.util.Log. trace() logs the name of the method that calls
 * it, under the calling class's simple name.
 */
public class Log {

	private Log() {
	}

	public static void v(String tag, String msg) {
		android.util.Log.v(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, String.valueOf(msg), tr);
	}

	/**
	 * Method-entry trace: logs "Class.method(File:line)" of the caller at verbose level.
	 */
	public static void trace() {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		// The VM puts one or two frames of its own first, so the caller is the frame right after
		// this method's own.
		int index = -1;
		for (int i = 0; i < stack.length - 1; i++) {
			if (Log.class.getName().equals(stack[i].getClassName())
					&& "trace".equals(stack[i].getMethodName())) {
				index = i + 1;
				break;
			}
		}
		if (index < 0) {
			return;
		}
		StackTraceElement caller = stack[index];
		String className = caller.getClassName();
		String simpleName = className.substring(className.lastIndexOf('.') + 1);
		android.util.Log.v(simpleName, caller.getMethodName() + "(" + caller.getFileName() + ":"
				+ caller.getLineNumber() + ")");
	}
}
