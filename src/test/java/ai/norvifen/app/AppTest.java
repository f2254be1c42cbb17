/*
 * Robolectric tests of the app's start and its crash reporting. Before each test a local HTTP
 * server is started on a free loopback port and its URL is put into the norvifen.log.endpoint
 * property. A recording default handler is then installed, and the application's onCreate runs
 * again, so a handler set there can hand crashes on to the recorder. Launch tests drive the
 * launcher activity through StartExample and check the intent it starts. Crash tests throw on a
 * thread, then read the captured request body, the pending crash-report.json file and the
 * recorder's slot.
 */
package ai.norvifen.app;

import static ai.norvifen.app.StartExample.crash;
import static ai.norvifen.app.StartExample.installBrowser;
import static ai.norvifen.app.StartExample.launch;
import static ai.norvifen.app.StartExample.trusted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.browser.customtabs.CustomTabsIntent;

import com.google.androidbrowserhelper.trusted.SharedPreferencesTokenStore;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests expect a report to stay in this file after a failed delivery and to be gone after a
     * successful one.
     */
    private final File pending = app.getFileStreamPath("crash-report.json");
    private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * Slot the recording handler fills with the throwable handed to it; it stays null until a
     * crash reaches it.
     */
    private final Throwable[] handedOn = new Throwable[1];
    private HttpServer endpoint;
    /**
     * Volatile because the server's handler thread writes it and the test thread reads it.
     */
    private volatile String received;
    /**
     * Read on every request, so a test can change the endpoint's answer between two crashes.
     */
    private int status = 200;

    @Before
    public void serveTheLogEndpoint() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below; backlog 0 means the
        // system default.
        endpoint = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        endpoint.createContext("/api/log", exchange -> {
            received = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        endpoint.start();
        System.setProperty("norvifen.log.endpoint", "http://127.0.0.1:" + endpoint.getAddress().getPort() + "/api/log");
        // Restarted over a recording handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn[0] = throwable);
        // Robolectric already created the application before the test, so onCreate runs again to
        // see the property and the recorder.
        app.onCreate();
    }

    @After
    public void putTheHandlerBack() {
        Thread.setDefaultUncaughtExceptionHandler(before);
        // A delay of 0 stops the server at once, without waiting for exchanges still in progress.
        endpoint.stop(0);
    }

    @Test
    public void chromeOpensTheSiteAsTrustedWebActivityWithTaskSessionAndStoredToken() {
        // Registers a fake Chrome with a Custom Tabs service so a provider can be found; the next
        // test skips this and has none.
        installBrowser("com.android.chrome");
        Intent opened = launch(null);

        assertEquals("https://app.example/", opened.getDataString());
        assertEquals("com.android.chrome", opened.getPackage());
        assertTrue(trusted(opened));
        // The task id, which is 0 under Robolectric.
        assertEquals(0, shadowOf((PendingIntent) opened.getParcelableExtra(CustomTabsIntent.EXTRA_SESSION_ID)).getRequestCode());
        // A stored token is expected only when a provider was found and the trusted path was
        // taken.
        assertNotNull(new SharedPreferencesTokenStore(app).load());
    }

    @Test
    public void withoutChromeThePlainBrowserOpensTheSite() {
        Intent opened = launch(null);

        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://app.example/", opened.getDataString());
        assertFalse(trusted(opened));
    }

    @Test
    public void aShortcutOpensItsPage() {
        installBrowser("com.android.chrome");
        Intent opened = launch("https://app.example/chat");

        assertEquals("https://app.example/chat", opened.getDataString());
    }

    @Test
    public void aCrashIsReportedAndRemovedOnDeliveryAndHandedOn() throws Exception {
        crash("boom");

        // crash returns after the thread ends, and by then the report is expected to have been
        // posted and captured here.
        JSONObject report = new JSONObject(received);
        assertEquals("ui", report.getString("kind"));
        assertEquals("error", report.getString("level"));
        assertTrue(report.getString("message").endsWith("IllegalStateException: boom"));
        assertTrue(report.getString("stack").startsWith("java.lang.IllegalStateException: boom"));
        assertEquals("android-app://1.0.4", report.getString("url"));
        assertEquals("1.0.4 (5)", report.getJSONObject("meta").getString("app"));
        // The endpoint answered 200, so the pending file is expected to be deleted.
        assertFalse(pending.exists());
        assertEquals("boom", handedOn[0].getMessage());
    }

    @Test
    public void aReportKeptOnServerErrorIsResentAndRemovedByTheNextStart() throws Exception {
        // A 500 answer is expected to leave the report on disk.
        status = 500;
        crash("boom");
        assertTrue(pending.exists());

        status = 200;
        // A second start is expected to find the kept file and send it again.
        app.onCreate();
        // Sent in the background.
        for (int i = 0; i < 100 && pending.exists(); i++) Thread.sleep(50);
        assertFalse(pending.exists());
    }
}
