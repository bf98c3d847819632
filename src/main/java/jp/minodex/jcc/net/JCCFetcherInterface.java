package jp.minodex.jcc.net;

/**
 * The two fetch calls of the JCC fetchers. The listener is called on the fetcher's handler.
 */
public interface JCCFetcherInterface {

    void fetch(JCCFetcherInterfaceListener listener);

    void fetch(String URLString, String parameter, JCCFetcherInterfaceListener listener);

    interface JCCFetcherInterfaceListener {
        void onSucceeded(JCCResponse response);
        void onFailed(Exception e);
    }
}
