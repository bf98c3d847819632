/*
 * Downloads images into an "images" folder under the app's files directory, naming each file by
 * AppUtil.MD5 of its URL. A download call wraps the URL list in an AsyncTask that fetches the URLs
 * one by one on a background thread, forwarding the task's lifecycle callbacks to a listener.
 * Before fetching, each URL is checked against the file already on disk, and a file younger than a
 * minute is kept as is. Errors are printed and swallowed per URL, so one bad URL does not stop the
 * rest.
 */
package jp.minodex.jcc.net;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import jp.minodex.core.application.AppUtil;

public class JCCAsyncImageDownloader {

    public final static String SAVE_DIR = "images";
    Context context;

    /**
     * Creates the save directory up front so later FileOutputStreams have a parent folder. If the
     * directory already exists, mkdirs simply returns false.
     */
    public JCCAsyncImageDownloader(Context context) {
        this.context = context;
        try {
            new File(this.context.getFilesDir() + File.separator + SAVE_DIR).mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(AppUtil.getTag(), e.getMessage());
        }
    }

    /**
     * Each call builds a new task, since an AsyncTask instance can run only once. If construction
     * or execute throws, the listener is told through cancel instead.
     */
    public void download(List<String> URLStrings, JCCAsyncImageDownloaderListener listener) {
        try {
            JCCAsyncImageDownloaderTask task = new JCCAsyncImageDownloaderTask(URLStrings, listener);
            task.execute();
        } catch (Exception e){
            e.printStackTrace();
            if (listener != null) {
                listener.cancel();
            }
        }

    }

    /**
     * The file is named by the hash of the full URL string, so the same URL always maps to the
     * same file. Two URLs that differ only in a query string map to different files.
     */
    public void downloadTheImageIfRequired(String URLString) {
        try {
            String saveDir = this.context.getFilesDir() + File.separator + SAVE_DIR + File.separator;
            String filename = saveDir + AppUtil.MD5(URLString);
            File file = new File(filename);
            Boolean shouldDownload = true;
            // A cached file older than one minute is downloaded again
            if (file.exists()) {
                shouldDownload = false;
                long modified_in_past = file.lastModified();
                long now = System.currentTimeMillis();
                long dt = (now - modified_in_past);
                // For example, a file modified 90000 ms ago gives dt 90000, which is more than
                // 60000, so it is deleted and fetched again. A file exactly 60000 ms old is kept.
                if (dt > 1000 * 60) {
                    file.delete();
                    shouldDownload = true;
                }
            }

            if (shouldDownload) {
                URL url = new URL(URLString);
                URLConnection connection = url.openConnection();
                connection.connect();
                // Copies in 1024-byte chunks. If a read fails partway, the partial file stays on
                // disk and is counted as cached until it is a minute old.
                InputStream in = new BufferedInputStream(url.openStream());
                try {
                    OutputStream out = new FileOutputStream(filename);
                    try {
                        byte[] data = new byte[1024];
                        int count;
                        while ((count = in.read(data)) != -1) {
                            out.write(data, 0, count);
                        }

                        out.flush();
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The lifecycle callbacks run on the UI thread and call the listener without a null check, so
     * a listener must be supplied to download.
     */
    public class JCCAsyncImageDownloaderTask extends AsyncTask<Void, Integer, Void> {
        List<String> URLStrings;
        JCCAsyncImageDownloaderListener listener;

        public JCCAsyncImageDownloaderTask(List<String> URLStrings, JCCAsyncImageDownloaderListener listener) {
            this.URLStrings = URLStrings;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            listener.preExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            listener.postExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Forwards only the first value passed to onProgressUpdate.
            listener.progressUpdate(values[0]);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            listener.cancel();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Runs sequentially on the task's background thread. Each URL's errors are already
                // handled inside downloadTheImageIfRequired.
                for (int i = 0; i < URLStrings.size(); i++) {
                    downloadTheImageIfRequired(URLStrings.get(i));
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }
    }

    public interface JCCAsyncImageDownloaderListener {
        public void preExecute();
        public void postExecute();
        public void progressUpdate(int i);
        public void cancel();
    }
}
