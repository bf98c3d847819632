package jp.minodex.jcc.net;

import android.os.Handler;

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
}
