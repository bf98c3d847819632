package jp.minodex.jcc.net;

import android.os.Handler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.minodex.jcc.fragment.JCCBaseFragment;

/**
 * JCCFetcher
 * JCC用取得クラスの基底。fetch は各サブクラスが実装する。
 */
public abstract class JCCFetcher implements JCCFetcherInterface {
    protected JCCBaseFragment fragment = null;
    // Bound to the looper of the creating thread, so fetchers are made on the main thread.
    protected final Handler handler = new Handler();

    public JCCFetcher(JCCBaseFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Turns each empty JSON array into null before parsing. Text inside JSON strings is copied
     * unchanged, so a "[]" written in a title or an article stays.
     */
    public static String emptyArraysToNull(String json) {
        Matcher matcher = Pattern.compile("\"(?:[^\"\\\\]++|\\\\.)*+\"|\\[\\]", Pattern.DOTALL).matcher(json);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            String found = matcher.group();
            matcher.appendReplacement(buffer, found.equals("[]") ? "null" : Matcher.quoteReplacement(found));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }
}
