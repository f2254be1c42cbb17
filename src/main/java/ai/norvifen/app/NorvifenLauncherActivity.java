package ai.norvifen.app;

import androidx.browser.customtabs.CustomTabsClient;

import com.google.androidbrowserhelper.trusted.LauncherActivity;
import com.google.androidbrowserhelper.trusted.SessionStore;
import com.google.androidbrowserhelper.trusted.SharedPreferencesTokenStore;
import com.google.androidbrowserhelper.trusted.TwaLauncher;

import java.util.Collections;

/**
 * Opens the app in a Trusted Web Activity, pinned to Chrome when Chrome is the
 * preferred Custom Tabs provider.
 */
public class NorvifenLauncherActivity extends LauncherActivity {
    private static final String CHROME = "com.android.chrome";

    @Override
    protected TwaLauncher createTwaLauncher() {
        String provider = null;
        try {
            // Null or an exception means Chrome cannot serve Custom Tabs, so the default launcher
            // is used.
            provider = CustomTabsClient.getPackageName(this, Collections.singletonList(CHROME), true);
        } catch (Throwable ignored) {
        }
        if (!CHROME.equals(provider)) {
            // Other providers use the default launcher behaviour.
            return super.createTwaLauncher();
        }
        // Session id comes from the task id, so each task keeps its own session; tokens persist in
        // shared preferences.
        return new TwaLauncher(this, CHROME,
                SessionStore.makeSessionId(getTaskId()),
                new SharedPreferencesTokenStore(this));
    }
}
