/*
 * Calls UpdateInstallReceiver.onReceive directly under Robolectric with PackageInstaller result
 * intents and checks its three outcomes: starting the installer's confirmation activity, staying
 * silent, or showing a long toast saying the update installation did not finish. Robolectric
 * records started activities and toasts, and the assertions read them back.
 */
package ru.daltezo.walk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateInstallReceiverTest {
    /**
     * The application is the context for every call, so any activity start goes through a
     * non-activity context.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the intent the installer sends back: the RESULT action with the status in
     * EXTRA_STATUS.
     */
    private Intent result(int status) {
        return new Intent(UpdateInstallReceiver.RESULT).putExtra(PackageInstaller.EXTRA_STATUS, status);
    }

    @Test
    public void pendingUserActionStartsTheConfirmationInANewTask() {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // The installer's own confirmation intent travels in EXTRA_INTENT and is the one expected
        // to be started.
        new UpdateInstallReceiver().onReceive(app, result(PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", started.getAction());
        // Starting an activity from an application context needs FLAG_ACTIVITY_NEW_TASK, so the
        // receiver must add it.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void successAndAbortEndSilently() {
        new UpdateInstallReceiver().onReceive(app, result(PackageInstaller.STATUS_SUCCESS));
        // A success and an abort are both expected to show nothing and start nothing.
        new UpdateInstallReceiver().onReceive(app, result(PackageInstaller.STATUS_FAILURE_ABORTED));
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void failureAndMissingStatusShowTheToast() {
        new UpdateInstallReceiver().onReceive(app, result(PackageInstaller.STATUS_FAILURE_CONFLICT));
        assertEquals("Установка обновления не завершилась", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        // Clears the recorded toast so the next assertion cannot pass on the previous one.
        ShadowToast.reset();
        // An intent with no status extra at all is expected to be handled as a failure.
        new UpdateInstallReceiver().onReceive(app, new Intent(UpdateInstallReceiver.RESULT));
        assertEquals("Установка обновления не завершилась", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // A pending user action with no EXTRA_INTENT has nothing to start and falls back to the
        // failure toast.
        new UpdateInstallReceiver().onReceive(app, result(PackageInstaller.STATUS_PENDING_USER_ACTION));
        assertEquals("Установка обновления не завершилась", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherActionsAreIgnored() {
        // Only the RESULT action is acted on; a failure status under another action shows no
        // toast.
        new UpdateInstallReceiver().onReceive(app, new Intent("other.ACTION")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
        assertNull(ShadowToast.getLatestToast());
    }
}
