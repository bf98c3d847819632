package jp.minodex.guide.log;

import android.content.Context;

import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.log.LogFileWriter;

import org.json.JSONObject;

/**
 * The log sink of the fetchers and adapters. The form follows UserDefaults' UseFluentdLog flag:
 * one JSON record (time and the set fields of LogData) for Fluentd, else LogData's "key:value,"
 * text. Both go through LogFileWriter; no upload endpoint exists.
 */
public class Logger {
    private static final String TAG = "Logger";
    private static Logger ourInstance = new Logger();

    public static Logger getInstance() {
        return ourInstance;
    }

    private Logger() {
    }

    /**
     * context may be null (a request made with no screen); it only adds the package name.
     */
    public void send(Context context, LogData data) {
        String line = data.toString();
        if (UserDefaults.getInstance().getUseFluentdLog()) {
            try {
                JSONObject record = new JSONObject();
                record.put("time", System.currentTimeMillis() / 1000);
                record.putOpt("package", context == null ? null : context.getPackageName());
                record.putOpt("message", data.message);
                record.putOpt("response", data.response);
                record.putOpt("URL", data.URL);
                record.putOpt("pretty_function", data.prettyFunction);
                record.putOpt("latitude", data.latitude);
                record.putOpt("longitude", data.longitude);
                line = record.toString();
            } catch (Exception e) {
                // keep the text form
            }
        }
        LogFileWriter.getInstance().putString(TAG, line);
    }
}
