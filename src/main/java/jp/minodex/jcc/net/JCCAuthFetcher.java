/*
 * Runs the authentication flow against the server, reporting generic outcomes to a FetchListener
 * and auth-specific outcomes to a per-call AuthListener. check GETs an auth-check URL; when the
 * result is true it either authenticates with the password from JCCUserDefaults or asks the caller
 * for one. auth first obtains a CSRF token through fetchCSRF, then POSTs that token together with
 * the password. Every network step runs on a new thread, and its outcome is posted back through a
 * Handler, where the fragment's indicator is also shown and hidden. Network exceptions always go
 * to the FetchListener, never to the AuthListener.
 */
package jp.minodex.jcc.net;

import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.net.HttpClient;
import jp.minodex.jcc.application.JCCUserDefaults;
import jp.minodex.jcc.fragment.JCCBaseFragment;
import jp.minodex.jcc.json.auth.JCCJSONAuth;
import jp.minodex.jcc.json.auth_check.JCCJSONAuthCheck;
import jp.minodex.jcc.json.csrf.JCCJSONCSRF;

public class JCCAuthFetcher {

    /****************************************************************
     * Fields
     ****************************************************************/
    protected JCCBaseFragment fragment = null;
    /**
     * A Handler made with no arguments binds to the looper of the thread that builds this object.
     * That means the fetcher must be created on a thread with a looper, normally the UI thread.
     */
    protected final Handler handler = new Handler();
    /**
     * Receives onFailed for network or setup errors and onAuthenticated after a successful login.
     * It may be null.
     */
    private JCCPageFetcher.FetchListener listener;


    /****************************************************************
     * Constructor
     ****************************************************************/
    public JCCAuthFetcher(JCCBaseFragment fragment, JCCPageFetcher.FetchListener listener) {
        super();
        this.fragment = fragment;
        this.listener = listener;
    }


    /****************************************************************
     * Public methods
     ****************************************************************/
    public void check(final AuthListener authenticationListener) {
        final String URLString = JCCURLStringFactory.JCCCheckAuth();
        if (URLString == null) {
            return;
        }

        if (this.fragment != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    fragment.presentIndicator();
                }
            });
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String responseText = HttpClient.getString(URLString);
                        // A null parse result falls into the else branch and is reported as
                        // onCompleted.
                        final JCCJSONAuthCheck content = new Gson().fromJson(responseText, JCCJSONAuthCheck.class);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A true result leads to the stored password, or to onNeeded when
                                // none is saved. A false or missing result means no login step is
                                // taken.
                                if (content != null && content.result == true) {
                                    String authenticationPassword = JCCUserDefaults.getInstance().getJCCAuthenticatePassword();
                                    if (authenticationPassword != null) {
                                        // auth queues its own presentIndicator, so the
                                        // hideIndicator below runs first and the indicator then
                                        // reappears for the CSRF request.
                                        auth(authenticationPassword, authenticationListener);
                                    } else {
                                        if (authenticationListener != null) {
                                            authenticationListener.onNeeded();
                                        }
                                    }
                                } else {
                                    if (authenticationListener != null) {
                                        authenticationListener.onCompleted();
                                    }
                                }
                                fragment.hideIndicator();
                            }
                        });
                    } catch (final Exception e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onFailed(e);
                                }
                                fragment.hideIndicator();
                            }
                        });
                    }
                }
            }).start();
        } else {
            if (this.listener != null) {
                this.listener.onFailed(new Exception(AppUtil.getTag() + ": Fragment isn't set."));
            }
        }
    }

    /**
     * The login always needs a fresh CSRF token, so all the work happens inside the token
     * callback. Nothing is sent until fetchCSRF succeeds.
     */
    public void auth(final String password, final AuthListener authenticationListener) {
        CSRFListener csrfListener = new CSRFListener() {
            @Override
            public void onSucceeded(String csrf) {
                final String URLString = JCCURLStringFactory.JCCAuth();
                final String parameter = JCCURLParameterFactory.JCCAuth(csrf, password);

                // Checked again here because the fragment is read when the callback fires, not
                // when auth was called.
                if (fragment == null) {
                    if (listener != null) {
                        listener.onFailed(new Exception(AppUtil.getTag() + ": Fragment isn't set."));
                    }
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        fragment.presentIndicator();
                    }
                });

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.e(AppUtil.getTag(), URLString);
                            // The third argument is passed on to JCCHttpClient.post; the
                            // two-argument form is what the other fetchers use.
                            String responseText = JCCHttpClient.post(URLString, parameter, true);
                            final JCCJSONAuth content = new Gson().fromJson(responseText, JCCJSONAuth.class);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Only the exact string "ok" counts as success. Any other
                                    // value, or a null parse, makes the caller ask for credentials
                                    // again through onNeeded.
                                    if (content != null && "ok".equals(content.auth)) {
                                        if (listener != null) {
                                            listener.onAuthenticated();
                                        }
                                        if (authenticationListener != null) {
                                            authenticationListener.onCompleted();
                                        }
                                    } else {
                                        if (authenticationListener != null) {
                                            authenticationListener.onNeeded();
                                        }
                                    }
                                    fragment.hideIndicator();
                                }
                            });
                        } catch (final Exception e) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onFailed(e);
                                    }
                                    fragment.hideIndicator();
                                }
                            });
                        }

                    }
                }).start();
            }

            @Override
            public void onFailed(Exception e) {
                if (listener != null) {
                    listener.onFailed(e);
                }
                fragment.hideIndicator();
            }
        };
        this.fetchCSRF(csrfListener);
    }

    /**
     * Unlike auth, a transport or parse exception here skips csrfListener and goes straight to the
     * FetchListener, so auth's token callback never runs.
     */
    private void fetchCSRF(final CSRFListener csrfListener) {
        final String URLString = JCCURLStringFactory.JCCCSRF();

        if (this.fragment == null) {
            if (this.listener != null) {
                this.listener.onFailed(new Exception(AppUtil.getTag() + ": Fragment isn't set."));
            }
            return;
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                fragment.presentIndicator();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String responseText = HttpClient.getString(URLString);
                    final JCCJSONCSRF content = new Gson().fromJson(responseText, JCCJSONCSRF.class);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A token counts as valid only if it is non-null and non-empty. For
                            // example, {"csrf":""} reaches onFailed with "Invalid response."
                            if (content != null && content.csrf != null && content.csrf.length() > 0) {
                                if (csrfListener != null) {
                                    csrfListener.onSucceeded(content.csrf);
                                }
                            } else {
                                if (csrfListener != null) {
                                    csrfListener.onFailed(new Exception(AppUtil.getTag() + ": Invalid response."));
                                }
                            }
                            // Runs after csrfListener.onSucceeded has queued auth's
                            // presentIndicator, so the indicator is hidden briefly and then shown
                            // again for the login POST.
                            fragment.hideIndicator();
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onFailed(e);
                            }
                            fragment.hideIndicator();
                        }
                    });
                }

            }
        }).start();
    }


    /****************************************************************
     * Interface
     ****************************************************************/
    public interface AuthListener {
        void onCompleted();
        void onNeeded();
    }
    /**
     * An internal step of auth: it receives either the token or the reason fetchCSRF rejected the
     * reply.
     */
    public interface CSRFListener {
        void onSucceeded(String CSRF);
        void onFailed(Exception e);
    }

}
