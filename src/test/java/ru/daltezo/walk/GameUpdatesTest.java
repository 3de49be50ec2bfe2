package ru.daltezo.walk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameUpdatesTest {
    /**
     * Gives each test fresh folders and files for the server's root and the generated APKs, and
     * deletes them after the test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Every text the status sink receives, in order, with null entries kept; a finished download
     * ends with a null, which clears the banner.
     */
    private final List<String> statuses = new ArrayList<>();
    /**
     * Each dialog that GameUpdates asks to show, so tests can count offers and click their
     * buttons.
     */
    private final List<AlertDialog> panels = new ArrayList<>();
    private ReleaseServerStandIn server;
    private Activity activity;
    private GameUpdates updates;

    @Before
    public void setUp() throws Exception {
        server = new ReleaseServerStandIn(folder.newFolder());
        // Both properties are set before the GameUpdates below is built.
        System.setProperty("walk.release.server", server.address());
        System.setProperty("walk.release.certificate", server.certificate.getPath());
        // setup() takes the Activity through create, start and resume, so GameUpdates has a live
        // Activity for its dialogs and the package installer.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        updates = new GameUpdates(activity, dialog -> {
            panels.add(dialog);
            dialog.show();
        }, statuses::add);
    }

    @After
    public void tearDown() {
        updates.close();
        server.close();
        System.clearProperty("walk.release.server");
        System.clearProperty("walk.release.certificate");
    }

    /**
     * Fills the file with 150,000 pseudo-random bytes seeded by the name's hashCode, so one name
     * always yields the same content. The name carries the version under test, as in
     * Pearl-Plaza-1.1.0-Android.apk.
     */
    private File apk(String name) throws Exception {
        byte[] bytes = new byte[150_000];
        new Random(name.hashCode()).nextBytes(bytes);
        File file = folder.newFile(name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Tries up to 500 times, 20 ms apart, which is about ten seconds, before failing with the
     * statuses seen so far. Each try first idles the main looper so that callbacks posted from
     * background work run.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int tries = 0; tries < 500; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out; statuses " + statuses);
    }

    /** The banner's last text once the check has ended (no text ending in «…»). */
    private String outcome() throws InterruptedException {
        // The check has ended when the last status is null or lacks the trailing ellipsis. For
        // example, "Загружаем версию 1.1.0…" keeps the wait going, and the null that follows it
        // ends the wait.
        await(() -> !statuses.isEmpty() && (statuses.get(statuses.size() - 1) == null
                || !statuses.get(statuses.size() - 1).endsWith("…")));
        return statuses.get(statuses.size() - 1);
    }

    @Test
    public void newerReleaseIsDownloadedVerifiedOfferedOnceAndCommitted() throws Exception {
        // Version 1.1.0 is newer than the 1.0.0 that the next test treats as installed.
        server.publish("plaza-android-2", "", apk("Pearl-Plaza-1.1.0-Android.apk"));
        updates.start();
        updates.onResume();
        assertNull(outcome());
        // The start path shows only the download text and then clears it; the "checking" text
        // appears only with checkManually.
        assertEquals(Arrays.asList("Загружаем версию 1.1.0…", null), statuses);
        // The first call shows the panel; the second finds the offer already made.
        assertTrue(updates.offerIfReady());
        assertFalse(updates.offerIfReady());
        assertEquals(1, panels.size());
        assertTrue(panels.get(0).isShowing());

        // Clicking the positive button opens a PackageInstaller session, and its result comes back
        // as a broadcast addressed to UpdateInstallReceiver.
        panels.get(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty());
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        assertEquals(1, installer.getAllSessions().size());
        Intent result = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(UpdateInstallReceiver.RESULT, result.getAction());
        assertEquals(new ComponentName(activity, UpdateInstallReceiver.class),
                result.getComponent());
    }

    @Test
    public void equalVersionOffersNothing() throws Exception {
        server.publish("plaza-android-1", "", apk("Pearl-Plaza-1.0.0-Android.apk"));
        updates.checkManually();
        assertEquals("Установлена последняя версия", outcome());
        assertEquals("Проверяем обновления…", statuses.get(0));
        assertFalse(updates.offerIfReady());
    }

    @Test
    public void wrongSha256OffersNothingAndShowsTheFailure() throws Exception {
        File apk = apk("Pearl-Plaza-1.1.0-Android.apk");
        server.publish("plaza-android-2", "", apk);
        // Replaced after publishing: same size, other bytes.
        Files.write(apk.toPath(), new byte[(int) apk.length()]);
        // The zeros keep the length the server advertised, so only the SHA-256 comparison can tell
        // that the bytes changed.
        updates.checkManually();
        assertEquals("Не удалось загрузить обновление", outcome());
        assertFalse(updates.offerIfReady());
    }

    @Test
    public void releasesBreakingTheTagNameOrSizeRulesAreSkipped() throws Exception {
        // The all-zero hash and the repeated-digit commit only fill the marker fields; each
        // release below has to be turned down before anything is downloaded.
        String sha = "0".repeat(64);
        String commit = "1".repeat(40);
        // The first two break the name rules: a tag number with a leading zero, and a two-part
        // version in the file name.
        server.publish("plaza-android-03", "", apk("Pearl-Plaza-3.0.0-Android.apk"));
        server.publish("plaza-android-4", "", apk("Pearl-Plaza-4.0-Android.apk"));
        // A raw file over 100 MiB, and parts adding up to 2 GiB.
        server.publish("plaza-android-5", "<!-- pearl-android-apk " + commit + " 104857601 "
                + sha + " Pearl-Plaza-5.0.0-Android.apk -->");
        // 104857601 is 100 MiB plus one byte. 2147483648 is 2^31, one more than Integer.MAX_VALUE.
        server.publish("plaza-android-6", "<!-- pearl-android-parts " + commit + " 2147483648 "
                + sha + " Pearl-Plaza-6.0.0-Android.apk 67108864 -->");
        updates.checkManually();
        // With every release skipped, nothing is newer than the installed version.
        assertEquals("Установлена последняя версия", outcome());
    }

    @Test
    public void rawDeliveryMarkerDownloadsFromItsCommit() throws Exception {
        File apk = apk("Pearl-Plaza-2.0.0-Android.apk");
        // Builds the lowercase hex SHA-256 of the file, two digits per byte, as the marker carries
        // it.
        StringBuilder sha = new StringBuilder();
        byte[] bytes = Files.readAllBytes(apk.toPath());
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            sha.append(String.format("%02x", value));
        }
        server.publish("plaza-android-3", "Notes\n<!-- pearl-android-apk " + server.commit(apk)
                + " " + apk.length() + " " + sha + " " + apk.getName() + " -->\n");
        updates.checkManually();
        // A null banner means the file was downloaded and its hash matched.
        assertNull(outcome());
        assertTrue(updates.offerIfReady());
    }
}
