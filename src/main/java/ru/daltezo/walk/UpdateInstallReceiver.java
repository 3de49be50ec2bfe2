/*
 * Reacts to PackageInstaller status broadcasts sent under the RESULT action: a pending user action
 * opens the system confirmation screen, success or an aborted install stays silent, and any other
 * status shows a failure toast.
 */
package ru.daltezo.walk;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

public final class UpdateInstallReceiver extends BroadcastReceiver {
    static final String RESULT = "ru.daltezo.walk.UPDATE_INSTALL_RESULT";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!RESULT.equals(intent.getAction())) return;
        // A missing status defaults to STATUS_FAILURE, which ends in the toast.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmation != null) {
                try {
                    // NEW_TASK is needed to start an activity from a receiver; if there is no
                    // intent or the launch throws, control falls through to the toast.
                    context.startActivity(confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return;
                } catch (ActivityNotFoundException | SecurityException ignored) {
                }
            }
        } else if (status == PackageInstaller.STATUS_SUCCESS
                || status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            return;
        }
        Toast.makeText(context, "Установка обновления не завершилась",
                Toast.LENGTH_LONG).show();
    }
}
