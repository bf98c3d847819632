/*
 * Singleton that passes debug messages to Android's error-priority log, and does so only while
 * AppConfig.DEBUG is true; getInstance returns the one instance that is created when the class
 * loads.
 */
package jp.minodex.core.log;

import android.location.Location;
import android.util.Log;

import jp.minodex.core.application.AppConfig;

public class LogFileWriter {
    private static String LOG_FILE_NAME = "jp.minodex.GGShelter.log";
    private static LogFileWriter ourInstance = new LogFileWriter();

    public static LogFileWriter getInstance() {
        return ourInstance;
    }

    public void putString(final String tag, final String message) {
        if (!AppConfig.DEBUG) return;
        Log.e(tag, message);
    }

    public void putLocation(final String tag, final Location location) {
        if (!AppConfig.DEBUG) return;
    }
}
