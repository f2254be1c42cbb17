/*
 * Installs the crash reporter once, as the application process starts.
 */
package ai.norvifen.app;

import android.app.Application;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        CrashReport.install(this);
    }
}
