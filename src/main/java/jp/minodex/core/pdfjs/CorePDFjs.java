/*
 * Prepares an in-app pdf.js viewer for a remote PDF. presentPDF first mirrors the bundled asset
 * folder into the app's files directory on the caller's thread. It then downloads the target on an
 * RxJava io thread into a fixed temporary file, and on the main thread encodes that file and hands
 * both strings to the listener. The asset copy walks the tree recursively through
 * duplicatePDFjsDir, duplicatePDFjsFile and duplicateFile, while base64Encode reads the whole PDF
 * into memory. Each call overwrites the same tmp.pdf and the same viewer copy.
 */
package jp.minodex.core.pdfjs;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import jp.minodex.core.application.AppUtil;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Copies the bundled pdf.js viewer out of assets, downloads a PDF, and gives the listener the
 * viewer page URL plus a javascript: URL that loads the PDF into it as base64, or two nulls when
 * the download fails.
 */
public class CorePDFjs {
    private final static String TAG = "CorePDFjs";

    public interface OnPresentPDF {
        void onPresent(String url, String pdf);
    }

    public static void presentPDF(Context v, String target, OnPresentPDF listener){
        File toPath = new File(v.getFilesDir(), "pdfjs");
        // Runs synchronously before the download is scheduled, so the viewer files are in place by
        // the time onNext builds its file URL.
        duplicatePDFjsDir(v.getAssets(), "pdfjs", toPath.getPath());

        Observable
                .fromCallable(() -> {
                    InputStream input = null;
                    OutputStream output = null;
                    try {
                        // get from web
                        URL url = new URL(target);
                        URLConnection conexion = url.openConnection();
                        conexion.connect();

                        input = new BufferedInputStream(conexion.getInputStream());
                        // The leading slash in "/pdf" is treated as a child name, so this resolves
                        // to filesDir/pdf; mkdir is enough because getFilesDir already returns an
                        // existing directory.
                        File contextDir = new File(v.getFilesDir(), "/pdf");
                        contextDir.mkdir();
                        // Fixed name, so each download replaces the previous one.
                        File contextFile = new File(contextDir,"tmp.pdf");

                        output = new FileOutputStream(contextFile);

                        byte data[] = new byte[1024];

                        // total only feeds the byte-count log below.
                        long total = 0;
                        int count;
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            output.write(data, 0, count);
                        }
                        Log.e(TAG, "presentPDF: " + url);
                        Log.e(TAG, "presentPDF: " + total);
                        output.flush();
                        output.close();
                        input.close();
                        return contextFile;
                    } catch (IOException e) {
                        Log.e(AppUtil.getTag(), "call: ", e);
                    } finally {
                        closeQuietly(input);
                        closeQuietly(output);
                    }
                    // Reached only after an IOException has been logged; null is then emitted as
                    // the result.
                    return null;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<File>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Both values null tell the listener there is nothing to show.
                        listener.onPresent(null, null);
                    }

                    @Override
                    public void onNext(File f) {
                        String url = "file:///" + new File(toPath, "web/viewer.html").getAbsolutePath();
                        String pdf = "data:application/pdf;base64," + base64Encode(f);
                        // The base64 alphabet has no quote characters and padding is off, so the
                        // data URI can sit inside the single-quoted JavaScript literal without
                        // breaking it.
                        String jsLoad = "javascript:(function() { window.PDFViewerApplication.loadDataURI('" + pdf + "'); })()";
                        listener.onPresent(url, jsLoad);
                    }
                });
    }

    /**
     * Collects every read and encodes the whole content in one piece. On IOException it returns the
     * encoding of whatever was read before the failure.
     */
    private static String base64Encode(File file){
        String b64 = "";
        InputStream inputStream = null;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            inputStream = new FileInputStream(file);
            // Reads up to 10,000,000 bytes at a time, and this buffer is allocated on every call.
            int max = 10000000;
            byte[] bytes = new byte[max];
            while (true) {
                int read = inputStream.read(bytes);
                if (read <= 0) {
                    break;
                }

                // Copies only the filled part of the buffer, so bytes left over from a longer
                // earlier read are never appended.
                byte[] newBuv = new byte[read];
                for (int i = 0; i < newBuv.length; i++) {
                    newBuv[i] = bytes[i];
                }
                buffer.write(newBuv, 0, newBuv.length);
            }
        } catch (IOException e) {
            Log.e(TAG, "base64Encode: ", e);
        } finally {
            closeQuietly(inputStream);
        }
        // NO_WRAP keeps the output on one line and NO_PADDING drops trailing '=' characters, so
        // the string can be embedded directly in the data URI.
        b64 = Base64.encodeToString(buffer.toByteArray(), Base64.NO_PADDING | Base64.NO_WRAP);
        return b64;
    }

    /**
     * Null-tolerant close that logs instead of throwing, so cleanup in finally blocks never
     * replaces the method's own result.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            Log.e(TAG, "closeQuietly: ", e);
        }
    }

    /**
     * Mirrors an asset folder: a listed name without a dot is recursed into as a directory, and
     * one with a dot is copied as a file; for example, web is descended and viewer.html is copied.
     * The non-short-circuit &= still attempts every entry after a failure, so the result is true
     * only when all copies succeeded. Any exception returns false.
     */
    private static boolean duplicatePDFjsDir(AssetManager am, String path, String toPath){
        try {
            String[] dirs = am.list(path);
            File toDir = new File(toPath);
            toDir.mkdirs();
            boolean isSuccess = true;
            for (String d : dirs){
                if (!d.contains(".")) {
                    isSuccess &= duplicatePDFjsDir(am, path + "/" + d, toPath + "/" + d);
                }else{
                    isSuccess &= duplicatePDFjsFile(am, path + "/" + d, toPath + "/" + d);
                }
            }
            return isSuccess;
        } catch (Exception e) {
            Log.e(TAG, "duplicatePDFjsDir: ", e);
            return false;
        }
    }

    private static boolean duplicatePDFjsFile(AssetManager am, String path, String toPath){
        try {
            InputStream is = am.open(path);
            File toDir = new File(toPath);
            // The FileOutputStream below truncates, so a copy left by an earlier call is
            // overwritten.
            toDir.createNewFile();
            OutputStream os = new FileOutputStream(toPath);
            duplicateFile(is, os);
            is.close();
            os.flush();
            os.close();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "duplicatePDFjsFile: ", e);
            return false;
        }
    }

    /**
     * Copies in 1 KB chunks until end of stream; closing and flushing are left to the caller.
     */
    private static void duplicateFile(InputStream in, OutputStream out) throws IOException{
        byte[] bufer = new byte[1024];
        int length = 0;
        while((length = in.read(bufer)) != -1){
            out.write(bufer, 0, length);
        }
    }
}
