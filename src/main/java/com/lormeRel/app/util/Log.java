package com.lormeRel.app.util;

/**
 * The app's logging wrapper: every class logs through it instead of android.util.Log, so the
 * output goes to the platform log under the caller's tag.
 */
public class Log {

    /**
     * @MethodName : i.
     * @Description :Writes an info line under the tag; a null tag or message is written as text.
     */
    public static void i(String tag, String msg) {
        android.util.Log.i(String.valueOf(tag), String.valueOf(msg));
    }

    /**
     * @MethodName : logException.
     * @Description :Writes a caught exception with its stack trace at error level.
     */
    public static void logException(String tag, Exception e) {
        android.util.Log.e(String.valueOf(tag), e == null ? "null" : String.valueOf(e.getMessage()), e);
    }
}
