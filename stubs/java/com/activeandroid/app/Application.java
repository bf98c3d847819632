// Stand-in for ActiveAndroid's com.activeandroid.app.Application (the library is not served by
// any registry): an Application that opens the app's SQLite database on start.
package com.activeandroid.app;

import com.activeandroid.ActiveAndroid;

public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
    }
}
