// Stand-in for ActiveAndroid's com.activeandroid.ActiveAndroid (the library is not served by any
// registry): holds the app's SQLite database and runs transactions on it.
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

public final class ActiveAndroid {

    private static volatile SQLiteDatabase database;

    private ActiveAndroid() {
    }

    /**
     * Opens the database named by the manifest's AA_DB_NAME / AA_DB_VERSION meta-data. Tables are
     * created when a model is first used (there is no class scanning on Android).
     */
    public static synchronized void initialize(Context context) {
        Bundle metaData = null;
        try {
            metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // No meta-data: an in-memory database below.
        }
        String name = (metaData == null) ? null : metaData.getString("AA_DB_NAME");
        Object version = (metaData == null) ? null : metaData.get("AA_DB_VERSION");
        int versionNumber = (version instanceof Number) ? ((Number) version).intValue()
                : (version == null) ? 1 : Integer.parseInt(version.toString());
        if (database != null) {
            // Opened again (a new Application in the same process, as under test): drop the old one.
            database.close();
        }
        database = new SQLiteOpenHelper(context, name, null, versionNumber) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    public static SQLiteDatabase getDatabase() {
        SQLiteDatabase db = database;
        if (db == null) {
            throw new IllegalStateException("ActiveAndroid is not initialised: the Application must extend com.activeandroid.app.Application");
        }
        return db;
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }
}
