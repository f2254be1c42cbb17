/*
 * Installs a process-wide handler that turns an uncaught exception into a JSON report holding the
 * stack trace and the app, device, Android, Chrome and WebView versions. Each report is written to
 * a private file first and then posted on a worker thread, and the file is deleted only after a
 * post succeeds. At install time, a file left by an earlier run is read back and posted again on a
 * background thread. After reporting, the handler that was installed before still runs, so the
 * platform's normal crash handling carries on.
 */
package ai.norvifen.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Saves uncaught exceptions and sends them to the crash log endpoint. */
final class CrashReport {
    private static final String ENDPOINT = "https://app.example/api/log";
    private static final String FILE = "crash-report.json";

    private CrashReport() {}

    static void install(Context context) {
        final Context app = context.getApplicationContext();
        // The earlier default handler is captured before it is replaced, so it can be chained to
        // afterwards.
        final Thread.UncaughtExceptionHandler fallback = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                String payload = build(app, throwable);
                // Saving before sending keeps the report on disk if the post fails or runs past
                // its 4000 ms wait, so resendPending can pick it up on the next start.
                save(app, payload);
                if (send(payload, 4000)) delete(app);
            } catch (Throwable ignored) {
                // Reporting must never hide or replace the application's real crash.
            }
            // Runs even when reporting failed, because the catch above swallows every Throwable.
            if (fallback != null) fallback.uncaughtException(thread, throwable);
        });
        // The handler is set before this call, so a crash on the resend thread is caught and
        // reported as well.
        resendPending(app);
    }

    private static String build(Context context, Throwable throwable) throws Exception {
        StringWriter buffer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(buffer));
        String stack = buffer.toString();

        JSONObject meta = new JSONObject();
        meta.put("app", BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
        meta.put("device", Build.MANUFACTURER + " " + Build.MODEL);
        meta.put("android", Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        meta.put("chrome", versionOf(context, "com.android.chrome"));
        meta.put("webview", webViewVersion());

        JSONObject message = new JSONObject();
        message.put("kind", "ui");
        message.put("level", "error");
        message.put("message",
                "\u0627\u067e \u0627\u0646\u062f\u0631\u0648\u06cc\u062f \u0628\u0633\u062a\u0647 \u0634\u062f: "
                + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
        // Caps the trace at 6000 characters, so a 9000-character trace keeps only its first 6000.
        message.put("stack", stack.length() > 6000 ? stack.substring(0, 6000) : stack);
        message.put("url", "android-app://" + BuildConfig.VERSION_NAME);
        message.put("meta", meta);
        return message.toString();
    }

    private static String versionOf(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            // A package that is installed but disabled gets " (disabled)" after its version name,
            // and any lookup failure, including a missing package, gives "none".
            return info.versionName + ((info.applicationInfo != null && !info.applicationInfo.enabled) ? " (disabled)" : "");
        } catch (Throwable ignored) {
            return "none";
        }
    }

    private static String webViewVersion() {
        try {
            // WebView.getCurrentWebViewPackage exists only from API 26 (O), so older releases
            // report "unknown".
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return "unknown";
            PackageInfo info = WebView.getCurrentWebViewPackage();
            return info == null ? "none" : info.packageName + " " + info.versionName;
        } catch (Throwable throwable) {
            return "error: " + throwable.getClass().getSimpleName();
        }
    }

    /** Returns true only when the endpoint answered with a status below 500 before the timeout. */
    private static boolean send(String body, long timeoutMillis) {
        // A one-element array lets the lambda record the result, which the caller reads after
        // join.
        final boolean[] ok = {false};
        Thread worker = new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                // A setting may point reports elsewhere.
                connection = (HttpURLConnection) new URL(System.getProperty("norvifen.log.endpoint", ENDPOINT)).openConnection();
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(3000);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("User-Agent", "NorvifenAndroid/" + BuildConfig.VERSION_NAME
                        + " (" + Build.MANUFACTURER + " " + Build.MODEL + "; Android " + Build.VERSION.RELEASE + ")");
                byte[] data = body.getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(data);
                }
                // Any status below 500, including 4xx, counts as delivered, so the saved file is
                // deleted and not retried. A 5xx status or an exception leaves ok false.
                ok[0] = connection.getResponseCode() < 500;
            } catch (Throwable ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "norvifen-crash-report");
        worker.start();
        // Waits at most timeoutMillis and does not stop the worker, so a success that arrives
        // later is not seen and the file stays to be sent again.
        try { worker.join(timeoutMillis); } catch (InterruptedException ignored) {}
        return ok[0];
    }

    private static void save(Context context, String body) throws Exception {
        // MODE_PRIVATE replaces any earlier file, so only the latest report is kept.
        try (FileOutputStream output = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            output.write(body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void delete(Context context) {
        context.deleteFile(FILE);
    }

    private static void resendPending(Context context) {
        File pending = context.getFileStreamPath(FILE);
        if (pending == null || !pending.exists()) return;
        new Thread(() -> {
            try (FileInputStream input = new FileInputStream(pending)) {
                // The buffer is the file length capped at 16000 bytes, and a single read call
                // fills it.
                byte[] buffer = new byte[(int) Math.min(pending.length(), 16000)];
                int read = input.read(buffer);
                // The resend waits up to 8000 ms and deletes the file only when send returns true.
                if (read > 0 && send(new String(buffer, 0, read, StandardCharsets.UTF_8), 8000)) {
                    delete(context);
                }
            } catch (Throwable ignored) {
            }
        }, "norvifen-crash-resend").start();
    }
}
