/*
 * Helpers that fake a Custom Tabs browser in Robolectric's package manager, start the launcher
 * activity and read back the intent it started, and raise an uncaught exception on another thread.
 * AppTest imports them statically. The start test chains them from the system properties chrome,
 * url and crash, and prints what was opened.
 */
package ai.norvifen.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.TrustedWebUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The start (see README); the tests share its host part. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * The signature is the package name's bytes, so each fake browser gets a fixed signature. The
     * service named Tabs has a filter for the Custom Tabs connection action, so provider lookups
     * can match this package.
     */
    static void installBrowser(String packageName) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature(packageName.getBytes())});
        packages.installPackage(info);
        ComponentName tabs = new ComponentName(packageName, "Tabs");
        packages.addServiceIfNotPresent(tabs);
        packages.addIntentFilterForService(tabs, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
    }

    /** Starts the app as the launcher does, or as a shortcut with its page. */
    static Intent launch(String page) {
        Intent intent = page == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(page));
        intent.setClass(RuntimeEnvironment.getApplication(), NorvifenLauncherActivity.class);
        // setup() drives the activity through create, start and resume; getNextStartedActivity
        // then returns the intent passed to startActivity, or null if none was started.
        return shadowOf(Robolectric.buildActivity(NorvifenLauncherActivity.class, intent).setup().get())
                .getNextStartedActivity();
    }

    static boolean trusted(Intent opened) {
        // Defaults to false, so a plain VIEW intent without the extra reads as untrusted.
        return opened.getBooleanExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY, false);
    }

    static void crash(String message) throws InterruptedException {
        Thread thread = new Thread(() -> {
            // The thread has no handler of its own, so the exception goes to the default uncaught
            // handler.
            throw new IllegalStateException(message);
        });
        thread.start();
        // Returns once the app has handled the crash.
        thread.join();
    }

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean is true only when the property's value is "true", ignoring case, e.g.
        // -Dchrome=true.
        if (Boolean.getBoolean("chrome")) installBrowser("com.android.chrome");
        // Without the url property this passes null and starts the app as the launcher does.
        Intent opened = launch(System.getProperty("url"));
        System.out.println(opened.getAction() + " " + opened.getData() + " in " + opened.getPackage()
                + ", trusted web activity: " + trusted(opened));
        if (System.getProperty("crash") != null) crash(System.getProperty("crash"));
    }
}
