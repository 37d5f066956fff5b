/*
 * Wraps android.util.Log with one shared, changeable tag. Debug messages are dropped unless
 * m_EnableDebug is set, while info, warning and error messages always log.
 */
package calritec;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

public class MyLog {
	public final static  String DEFAULT_LOG_TAG = "f@h";
	/**
	 * MainActivity replaces this tag at start-up; anything logged earlier uses the default.
	 */
	public static String LOG_TAG = DEFAULT_LOG_TAG;

	public static boolean m_EnableDebug = false;

	public static void setDebugFromFlags(Context context)
	{
		// Enables debug output only when the app is built debuggable.
		int flags = context.getApplicationInfo().flags;
		if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
			m_EnableDebug = false;
		} else {
			m_EnableDebug = true;
		}
	}

	public static boolean isDebugEnabled()
	{
		return m_EnableDebug;
	}

	public static void d(String s) {
		if (m_EnableDebug) {
			Log.d(LOG_TAG, s);
		}
	}
	public static void i(String s) {
		Log.i(LOG_TAG, s);
	}
	public static void w(String s) {
		Log.w(LOG_TAG, s);
	}
	public static void e(String s) {
		Log.e(LOG_TAG, s);
	}
};
