package ru.daltezo.walk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Checks for a newer official release, downloads and verifies its APK in app storage, offers it
 * once through the activity's panel and hands it to PackageInstaller when accepted. The result of
 * the install reaches UpdateInstallReceiver.
 */
final class GameUpdates {
    /**
     * Unset on a device. Set to host:port, it sends every release request to the local release
     * stand-in there, as /host/path, trusting only the certificate named by SERVER_CERTIFICATE.
     */
    private static final String SERVER = "walk.release.server";
    private static final String SERVER_CERTIFICATE = "walk.release.certificate";
    /**
     * A resume checks again only when the last check started this long ago (6 hours).
     */
    private static final long RECHECK_MILLIS = 6L * 60 * 60 * 1000;
    private static final long STATUS_MILLIS = 5000;

    private final Activity activity;
    private final Consumer<AlertDialog> openPanel;
    private final Consumer<String> status;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService work =
            Executors.newSingleThreadExecutor(task -> new Thread(task, "game-updates"));
    private final Runnable hideStatus;
    private final File directory;
    /**
     * Read and written on the UI thread only; the worker hands its results over through main.
     */
    private long lastCheck = -RECHECK_MILLIS;
    private AndroidRelease ready;
    private File readyApk;
    private boolean offerPending;

    GameUpdates(Activity activity, Consumer<AlertDialog> openPanel, Consumer<String> status) {
        this.activity = activity;
        this.openPanel = openPanel;
        this.status = status;
        hideStatus = () -> status.accept(null);
        directory = new File(activity.getFilesDir(), "updates");
    }

    void start() {
        check(false);
    }

    void onResume() {
        if (SystemClock.elapsedRealtime() - lastCheck >= RECHECK_MILLIS) check(false);
    }

    void checkManually() {
        check(true);
    }

    /**
     * Opens the offer for a verified release once; true when the dialog went up.
     */
    boolean offerIfReady() {
        if (!offerPending) return false;
        offerPending = false;
        AndroidRelease release = ready;
        File apk = readyApk;
        openPanel.accept(new AlertDialog.Builder(activity)
                .setTitle("Обновление игры")
                .setMessage("Версия " + release.versionName + " загружена и проверена. "
                        + "Установить её сейчас?")
                .setPositiveButton("Установить",
                        (dialog, which) -> work.execute(() -> install(release, apk)))
                .setNegativeButton("Позже", null)
                .create());
        return true;
    }

    void close() {
        // Interrupting the worker stops AndroidRelease at its next check; nothing posted after
        // this point is shown.
        work.shutdownNow();
        main.removeCallbacksAndMessages(null);
    }

    /**
     * A quiet check shows only a download and its failure; a manual one also shows the lookup
     * and its outcome.
     */
    private void check(boolean manual) {
        lastCheck = SystemClock.elapsedRealtime();
        if (manual) show("Проверяем обновления…", false);
        work.execute(() -> {
            AndroidRelease release;
            AndroidRelease.ConnectionFactory transport;
            try {
                transport = transport();
                release = transport == null ? AndroidRelease.query(installedVersionCode())
                        : AndroidRelease.query(installedVersionCode(), transport);
            } catch (IOException error) {
                if (manual) post("Не удалось проверить обновления", true);
                return;
            }
            File apk = release == null ? null : new File(directory,
                    String.format(Locale.ROOT, "update-%d.apk", release.versionCode));
            // Only the file of the release found now is kept; older downloads go, for example once
            // their update is installed.
            File[] stored = directory.listFiles();
            if (stored != null) {
                for (File file : stored) if (!file.equals(apk)) file.delete();
            }
            if (release == null) {
                if (manual) post("Установлена последняя версия", true);
                return;
            }
            try {
                // A file kept from an earlier check is used again when it still matches.
                if (!release.matches(apk)) {
                    post("Загружаем версию " + release.versionName + "…", false);
                    directory.mkdirs();
                    if (transport == null) release.downloadTo(apk, (AndroidRelease.Progress) null);
                    else release.downloadTo(apk, transport);
                }
            } catch (IOException error) {
                post("Не удалось загрузить обновление", true);
                return;
            }
            main.post(() -> {
                if (work.isShutdown()) return;
                show(null, false);
                ready = release;
                readyApk = apk;
                offerPending = true;
            });
        });
    }

    private void install(AndroidRelease release, File apk) {
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(activity.getPackageName());
        int sessionId = -1;
        try {
            // Checked again because the file waited in storage since the offer was made.
            if (!release.matches(apk)) throw new IOException("The stored APK changed");
            sessionId = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream input = new FileInputStream(apk);
                     OutputStream output = session.openWrite("base.apk", 0, apk.length())) {
                    byte[] buffer = new byte[64 * 1024];
                    for (int read; (read = input.read(buffer)) > 0; ) output.write(buffer, 0, read);
                    session.fsync(output);
                }
                // Mutable from API 31 so the installer can add its status and confirmation intent.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_MUTABLE : 0);
                Intent result = new Intent(activity, UpdateInstallReceiver.class)
                        .setAction(UpdateInstallReceiver.RESULT);
                session.commit(PendingIntent.getBroadcast(activity, sessionId, result, flags)
                        .getIntentSender());
            }
        } catch (IOException | RuntimeException error) {
            if (sessionId != -1) installer.abandonSession(sessionId);
            post("Установка обновления не началась", true);
        }
    }

    private long installedVersionCode() throws IOException {
        try {
            PackageInfo info = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException error) {
            throw new IOException(error);
        }
    }

    /**
     * Null on a device, so AndroidRelease opens its own pinned addresses.
     */
    private static AndroidRelease.ConnectionFactory transport() throws IOException {
        String server = System.getProperty(SERVER);
        if (server == null) return null;
        SSLSocketFactory sockets = StandInTrust.only(System.getProperty(SERVER_CERTIFICATE));
        return uri -> {
            String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://" + server
                    + "/" + uri.getHost() + uri.getRawPath() + query).openConnection();
            connection.setSSLSocketFactory(sockets);
            return connection;
        };
    }

    private void post(String text, boolean brief) {
        main.post(() -> {
            if (!work.isShutdown()) show(text, brief);
        });
    }

    /**
     * Runs on the UI thread. A brief text hides itself after STATUS_MILLIS; null hides the banner.
     */
    private void show(String text, boolean brief) {
        main.removeCallbacks(hideStatus);
        status.accept(text);
        if (brief) main.postDelayed(hideStatus, STATUS_MILLIS);
    }
}
