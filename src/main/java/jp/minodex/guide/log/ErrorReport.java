/*
 * Saves uncaught crashes to a private file and, on a later call, offers to mail that report. setup
 * must run first: it stores the application context and package info, then installs an instance as
 * the default uncaught exception handler. When a thread dies, uncaughtException writes a header,
 * memory and device details and the stack trace to the BUG file, then passes the crash to the
 * handler that was there before. bugreport turns an existing BUG file into a dialog whose positive
 * button opens a mail composer.
 */
package jp.minodex.guide.log;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jp.minodex.core.application.AppConfig;
import jp.minodex.guide.R;

public class ErrorReport implements Thread.UncaughtExceptionHandler {

    private static ActivityManager.MemoryInfo memoryInfo;
    private static PackageInfo packageInfo;
    private static Context context;
    /**
     * Captured in the static initializer. That runs when setup is first called, before setup
     * replaces the default handler, so this holds the previous handler.
     */
    private static final Thread.UncaughtExceptionHandler defaultHandler;
    private static final String BUG_FILE = "BUG";
    private static String MAIL_TO;

    static {
        memoryInfo = new ActivityManager.MemoryInfo();
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public static void setup(Context ctx) {
        if (ctx != null) {
            ctx = ctx.getApplicationContext();
        }
        // The mailto: prefix lets ACTION_SENDTO open a mail composer addressed to the configured
        // report address.
        MAIL_TO = "mailto:" + AppConfig.ERROR_REPORT_MAIL;
        try {
            // If the package is not found, packageInfo stays null and crash reports use the
            // unknown-package header.
            packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException exception) {
            exception.printStackTrace();
        }
        context = ctx;
        Thread.setDefaultUncaughtExceptionHandler(new ErrorReport());
    }

    public static void bugreport(final Activity activity) {
        String subject = null;
        final File bugFile = activity.getFileStreamPath(BUG_FILE);
        if (!bugFile.exists()) {
            return;
        }
        final File bugTextFile = activity.getFileStreamPath(BUG_FILE + ".txt");
        // Renaming to BUG.txt consumes the report, so the next call finds no BUG file and shows
        // nothing until another crash writes one.
        bugFile.renameTo(bugTextFile);
        final StringBuilder body = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(bugTextFile));
            String lineString;
            while ((lineString = reader.readLine()) != null) {
                // The first line, which is the header written by uncaughtException, becomes the
                // mail subject. Each later line goes into the body with its newline restored.
                if (subject == null) {
                    subject = lineString;
                    continue;
                }
                body.append(lineString).append("\n");
            }
            reader.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // A final copy so the click listener can capture it. It stays null if the file was empty
        // or unreadable.
        final String finalSubject = subject;
        new AlertDialog.Builder(activity).setIcon(R.drawable.application_icon).setTitle(R.string.error_report_title).setMessage(R.string.error_report_message).setPositiveButton(R.string.error_report_positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (AppConfig.getInstance().getMainActivity() != null) {
                    // Flags the main activity, when there is one, before the mail activity is
                    // started.
                    AppConfig.getInstance().getMainActivity().willStartOtherActivity = true;
                }
                activity.startActivity(
                        new Intent(Intent.ACTION_SENDTO, Uri.parse(ErrorReport.MAIL_TO))
                                .putExtra(Intent.EXTRA_SUBJECT, finalSubject)
                                .putExtra(Intent.EXTRA_TEXT, body.toString())
                );
            }
        }).setNegativeButton(R.string.error_report_negative_button, (DialogInterface.OnClickListener) null).show();
    }

    public static String getBuildDateTime() {
        long timestamp = 0L;
        String dateString = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            // The APK at sourceDir is opened as a zip, and the modification time of its
            // classes.dex entry is used as the build time. It is formatted in the default locale's
            // short date and time style.
            ZipFile zipFile = new ZipFile(appInfo.sourceDir);
            ZipEntry zen = zipFile.getEntry("classes.dex");
            timestamp = zen.getTime();
            dateString = SimpleDateFormat
                    .getInstance()
                    .format(new Date(timestamp));
            zipFile.close();
        } catch (Exception e) {}
        return dateString;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        e.printStackTrace();
        String buildDateTime = getBuildDateTime();
        try {
            // Mode 0 opens the app-private BUG file for overwriting, so only the latest crash is
            // kept.
            final PrintWriter writer = new PrintWriter(context.openFileOutput(BUG_FILE, 0));
            if (packageInfo != null) {
                if (buildDateTime.length() > 0) {
                    writer.printf("[Error report][%s] buildDateTime:%s, versionName:%s, versionCode:%d\n", packageInfo.packageName, buildDateTime, packageInfo.versionName, packageInfo.versionCode);
                } else {
                    writer.printf("[Error report][%s] versionName:%s, versionCode:%d\n", packageInfo.packageName, packageInfo.versionName, packageInfo.versionCode);
                }
            } else {
                writer.printf("[Error report][Unkown]\n");
            }
            try {
                // Sizes are in kilobytes. With 16,777,216 bytes total and 4,194,304 free, this
                // prints total 16384KB, free 4096KB and used 12288KB. Each query has its own
                // catch, so a failure still lets the rest of the report be written.
                writer.printf("Runtime Memory: total: %dKB, free: %dKB, used: %dKB\n", Runtime.getRuntime().totalMemory() / 1024L, Runtime.getRuntime().freeMemory() / 1024L, (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024L);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
                writer.printf("availMem: %dKB, lowMemory: %b\n", memoryInfo.availMem / 1024L, memoryInfo.lowMemory);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            writer.printf("DEVICE: %s\n", Build.DEVICE);
            writer.printf("MODEL: %s\n", Build.MODEL);
            writer.printf("VERSION.SDK: %s\n", Build.VERSION.SDK);
            writer.println("");
            // Closing the writer flushes the whole report to the file before the crash is passed
            // on.
            e.printStackTrace(writer);
            writer.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Forwarded after the file is written, so the previous handler still does its normal crash
        // handling.
        defaultHandler.uncaughtException(t, e);
    }

}
