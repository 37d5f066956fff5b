/*
 * Static level filter in front of android.util.Log that writes every message under one tag. A
 * message is dropped when its level is below m_MinLogLevel. The level starts at debug, and
 * setDebugFromFlags raises it to info for apps not marked debuggable. Since debug is the lowest
 * level these methods set, verbose messages appear only if m_MinLogLevel is assigned directly.
 */
package com.eltator.pyramidui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

public class PRLog
{
    private static final String TAG = "pyramidui";

    /**
     * Levels rise with severity. A message is written when its level is at least m_MinLogLevel.
     */
    private static final int LOG_VERBOSE = 0;
    private static final int LOG_DEBUG = 1;
    private static final int LOG_INFO = 2;
    private static final int LOG_WARN = 3;
    private static final int LOG_ERROR = 4;

    public static int m_MinLogLevel = LOG_DEBUG;

    public static void setDebugFromFlags(Context context)
    {
        ApplicationInfo info = context.getApplicationInfo();
        if ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            m_MinLogLevel = LOG_INFO;
        } else {
            m_MinLogLevel = LOG_DEBUG;
        }
    }

    public static boolean isDebugEnabled()
    {
        return m_MinLogLevel <= LOG_DEBUG;
    }

    public static void v(String message)
    {
        if (m_MinLogLevel <= LOG_VERBOSE) {
            Log.v(TAG, message);
        }
    }

    public static void d(String message)
    {
        if (m_MinLogLevel <= LOG_DEBUG) {
            Log.d(TAG, message);
        }
    }

    public static void i(String message) {
        if (m_MinLogLevel <= LOG_INFO) {
            Log.i(TAG, message);
        }
    }

    public static void w(String message) {
        if (m_MinLogLevel <= LOG_WARN) {
            Log.w(TAG, message);
        }
    }

    public static void e(String message) {
        if (m_MinLogLevel <= LOG_ERROR) {
            Log.e(TAG, message);
        }
    }

}
