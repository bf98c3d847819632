/*
 * Stores and reads cached tile images keyed by type, data ID and x/y/z. It uses external storage
 * when that is available and writable, and the app's internal files otherwise. save and load
 * re-test that condition on every call, so load reads from the place save would currently write
 * to. getDirectoryName and getFilePath build the path scheme that TileImageDownloader also uses
 * for DownloadManager destinations. The static helpers measure and clear the whole cache, and
 * treat an empty storage prefix as internal mode, where tiles are flat files in the files
 * directory whose names contain the separator.
 */
package jp.minodex.core.map;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.minodex.core.application.StorageUtil;

/**
 * タイル画像の永続化を行う。
 * 外部ストレージが書き込み可能な場合は外部ストレージ、それ以外は内部ストレージに保存する。
 */
public class TileImageStorage {
    /**
     * 16 KiB chunk size, used only when reading from internal storage.
     */
    private static final int BUFFER_SIZE = (1024 * 16);

    private String mType;
    private String mDataID;

    private Context mContext;

    /**
     * type and dataID become the first two path components after the storage prefix.
     */
    TileImageStorage(Context context, String type, String dataID) {
        mContext = context;
        mType = type;
        mDataID = dataID;
    }

    /**
     * Returns true only if the chosen writer finished without an exception.
     */
    public boolean save(byte[] bytes, int x, int y, int z) {
        if (StorageUtil.isExternalStorageAvailable() && !StorageUtil.isExternalStorageReadOnly()) {
            return writeToExternalStorage(bytes, x, y, z);
        } else {
            return writeToLocalStorage(bytes, x, y, z);
        }
    }

    /**
     * Returns null when the file is missing or cannot be read.
     */
    public byte[] load(int x, int y, int z) {
        if (StorageUtil.isExternalStorageAvailable() && !StorageUtil.isExternalStorageReadOnly()) {
            return readFromExternalStorage(x, y, z);
        } else {
            return readFromLocalStorage(x, y, z);
        }
    }

    /**
     * タイル画像のディレクトリ名を取得する
     */
    public String getDirectoryName(int X, int Y, int Z) {
        String s = StorageUtil.seperator();

        // With separator s, type "map", dataID "std", Z=5, X=6, this is prefix + map s std s 5 s
        // 6.
        return StorageUtil.prefix(mContext.getPackageName()) + mType + s + mDataID + s + Z + s + X;
    }

    /**
     * タイル画像のファイルパスを取得する
     */
    public String getFilePath(int X, int Y, int Z) {
        String s = StorageUtil.seperator();
        // The file name is Y alone, with no extension; the example above gives ...s 5 s 6 s 10 for
        // Y=10.
        return getDirectoryName(X, Y, Z) + s + Y;
    }

    /**
     * タイル画像のファイル名を取得する
     */
    private String getFileName(int Y) {
        return String.valueOf(Y);
    }

    /**
     * タイル画像の保存先のファイルが存在するかどうかを判定する
     * @return ファイルが存在する場合はtrue
     */
    public boolean isFileExists(int X, int Y, int Z) {
        String path = getFilePath(X, Y, Z);
        // In internal-storage mode the path is a bare file name under the app's files directory.
        File file = new File(path).isAbsolute() ? new File(path) : mContext.getFileStreamPath(path);
        return file.exists();
    }

    /**
     * Tileのキャッシュ容量を取得する（バイト）
     */
    public static long getCacheSize(Context context) {
        // Covers every type and data ID under the prefix, not only this instance's.
        String dirPath = StorageUtil.prefix(context.getPackageName());
        // An empty prefix means internal mode, where tiles sit as flat files rather than in a
        // directory tree.
        if (dirPath.isEmpty()) {
            long size = 0;
            for (File file : internalTiles(context)) {
                size += file.length();
            }
            return size;
        }
        return directorySize(new File(dirPath));
    }

    /**
     * In internal-storage mode the tiles are the files of the app's files directory whose names are
     * joined by the separator.
     */
    private static File[] internalTiles(Context context) {
        // listFiles returns null when the directory cannot be listed, so an empty array is
        // substituted and callers loop zero times.
        File[] files = context.getFilesDir().listFiles((dir, name) -> name.contains(StorageUtil.seperator()));
        return files == null ? new File[0] : files;
    }

    /**
     * Tileのキャッシュ容量を取得する（文字列）
     */
    public static String getCacheSizeString(Context context) {
        double bytes = getCacheSize(context);
        // 1048576 is bytes per MiB; e.g. 5,242,880 bytes gives "5.0 MB". String.format uses the
        // default locale, so the decimal mark follows it.
        double mbytes = bytes / 1048576.0;
        String s = " MB";
        return String.format("%.1f%s", mbytes, s);
    }

    /**
     * ディレクトリの配下のファイルの容量を再帰的に計算する（バイト）
     */
    private static long directorySize(File dir) {
        long size = 0;
        // A missing directory counts as 0 bytes.
        if (dir.exists()) {
            File[] children = dir.listFiles();

            for (int i = 0; i < children.length; i++) {
                // Sums subdirectories by recursion and plain files by their length.
                size += children[i].isDirectory() ? directorySize(children[i]) : children[i].length();
            }
        }

        return size;
    }

    /**
     * Tileのキャッシュファイルを削除する
     */
    public static void removeCache(Context context) {
        // Clears the cache of every type and data ID.
        String dirPath = StorageUtil.prefix(context.getPackageName());
        if (dirPath.isEmpty()) {
            for (File file : internalTiles(context)) {
                file.delete();
            }
            return;
        }
        File dir = new File(dirPath);
        removeDirectoryRecursive(dir);
    }

    /**
     * ディレクトリ配下のファイルを再帰的に削除する
     */
    public static void removeDirectoryRecursive(File dir) {
        // Children are deleted first because File.delete does not remove a non-empty directory;
        // dir itself goes last, so the root prefix directory is removed as well.
        if (dir.isDirectory()) {
            for (File child : dir.listFiles()) {
                removeDirectoryRecursive(child);
            }
        }
        dir.delete();
    }

    /**
     * 内部ストレージに永続化する
     */
    private boolean writeToLocalStorage(byte[] bytes, int X, int Y, int Z) {
        try {
            String path = getFilePath(X, Y, Z);
            // MODE_PRIVATE replaces any existing file of that name.
            try (FileOutputStream out = mContext.openFileOutput(path,
                    Context.MODE_PRIVATE)) {
                BufferedOutputStream o = new BufferedOutputStream(out);
                o.write(bytes);
                // flush pushes the buffered bytes into the file stream before it is closed.
                o.flush();
                out.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 外部ストレージに永続化する
     */
    private boolean writeToExternalStorage(byte[] bytes, int X, int Y, int Z) {
        // 書き込みできない場合はスキップ
        if (!(StorageUtil.isExternalStorageAvailable() && !StorageUtil.isExternalStorageReadOnly())) {
            return false;
        }

        String dirName = getDirectoryName(X, Y, Z);
        String fileName = getFileName(Y);

        try {
            // ディレクトリを作る
            File dir = new File(dirName);
            // The result of mkdirs is not checked; if the directory is still missing,
            // FileOutputStream throws below and the method returns false.
            dir.mkdirs();

            // fileName is the same final component Y that getFilePath appends.
            File file = new File(dirName, fileName);
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                outputStream.write(bytes);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("TileImageStorage", e.toString());
            return false;
        }
    }

    /**
     * 内部ストレージからタイル画像を読み込む
     */
    private byte[] readFromLocalStorage(int X, int Y, int Z) {
        FileInputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            String path = getFilePath(X, Y, Z);
            in = mContext.openFileInput(path);
            out = new ByteArrayOutputStream();

            byte[] bytes = new byte[BUFFER_SIZE];
            // Copies in chunks until read returns -1 at end of file, so a tile of any size is read
            // whole.
            for (int l = in.read(bytes, 0, BUFFER_SIZE); l != -1; l = in.read(bytes, 0, BUFFER_SIZE)) {
                out.write(bytes, 0, l);
            }
            out.flush();

            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Each stream is closed in its own try, so a failure closing one still lets the other
            // close.
            try {
                if (in != null) in.close();
            } catch (Exception e) {
                // ignore close failure
            }
            try {
                if (out != null) out.close();
            } catch (Exception e) {
                // ignore close failure
            }
        }
    }

    /**
     * 外部ストレージからタイルイメージを読み込む
     */
    private byte[] readFromExternalStorage(int X, int Y, int Z) {
        // 読み込みできない場合はスキップ
        if (!(StorageUtil.isExternalStorageAvailable() && !StorageUtil.isExternalStorageReadOnly())) {
            return null;
        }

        String dirName = getDirectoryName(X, Y, Z);
        String fileName = getFileName(Y);
        byte[] bytes = new byte[1024];

        if (!StorageUtil.isExternalStorageReadOnly()) {
            try {
                File file = new File(dirName, fileName);
                try (FileInputStream in = new FileInputStream(file)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();

                    // Reads in 1024-byte chunks until end of file.
                    for (int l = in.read(bytes, 0, 1024); l != -1; l = in.read(bytes, 0, 1024)) {
                        out.write(bytes, 0, l);
                    }
                    return out.toByteArray();
                }
            } catch (FileNotFoundException e) {
                // A missing tile file yields null here.
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        return bytes;
    }
}
