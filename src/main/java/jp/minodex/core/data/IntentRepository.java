/*
 * Holds one pending Intent for the app across foreground and background changes, through a single
 * shared instance. Each applicationWillEnterForeground call replaces the instance, which drops any
 * stored Intent, and applicationDidEnterBackground clears it.
 */
package jp.minodex.core.data;

import android.content.Context;
import android.content.Intent;

public class IntentRepository {

    // --------------------------------------------------------------------------------
    // Instance Properties
    // --------------------------------------------------------------------------------
    private final Context context;
    /**
     * The stored Intent, null until setURLScheme stores one.
     */
    private Intent URLScheme;

    // --------------------------------------------------------------------------------
    // Static Properties
    // --------------------------------------------------------------------------------
    private static IntentRepository instance;

    // --------------------------------------------------------------------------------
    // Static Lifecycle
    // --------------------------------------------------------------------------------
    public static IntentRepository getInstance() { return instance; }
    /**
     * getInstance returns null until this has run once, and applicationDidEnterBackground needs it
     * to have run or it throws NullPointerException.
     */
    public static void applicationWillEnterForeground(Context context) { instance = new IntentRepository(context); }
    public static void applicationDidEnterBackground(Context context) {

        instance.setURLScheme(null);
    }

    // --------------------------------------------------------------------------------
    // Lifecycle
    // --------------------------------------------------------------------------------
    private IntentRepository(Context context) {

        this.context = context;
    }

    // --------------------------------------------------------------------------------
    // Public method
    // --------------------------------------------------------------------------------
    public Intent getURLScheme() {

        // Null if nothing was set since the last foreground or background change.
        return URLScheme;
    }

    public void setURLScheme(Intent intent) {

        URLScheme = intent;
    }
}
