/*
 * Reads the external storage state and derives a path separator and a directory prefix from it.
 * When storage is mounted read-write, prefix returns the app's files directory under external
 * storage, creating it if needed, and the separator is "/"; otherwise prefix is empty and the
 * separator is "#".
 */
package jp.minodex.core.application;

import android.os.Environment;

import java.io.File;

public class StorageUtil {
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isExternalStorageReadOnly() {
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
    }

    public static String seperator() {
        if (!isExternalStorageAvailable() || isExternalStorageReadOnly()) {
            return "#";
        } else {
            return "/";
        }
    }

    public static String prefix(String packageName) {
        if (!isExternalStorageAvailable() || isExternalStorageReadOnly()) {
            return "";
        } else {
            // For package "com.example", this gives the external storage root followed by
            // "/Android/data/com.example/files/".
            String path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + packageName + "/files/";
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return path;
        }
    }
}
