/*
 * Logs an error with its stack trace under one tag, using toString when it has no message.
 */
package util;

import android.util.Log;

public class ErrorLogger {
    public static void log(Throwable error) {
        Log.e("Forum", error.getMessage() == null ? error.toString() : error.getMessage(), error);
    }
}
