/*
 * Builds a dialog with a status line and a selectable text of the last recognized phrase. Its
 * owner updates the status through showStatus and sets transcript text directly.
 */
package ru.daltezo.walk;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

final class MicrophoneCheck {
    final AlertDialog dialog;
    final TextView status;
    /**
     * Starts with a dash placeholder; it is selectable so the phrase can be copied.
     */
    final TextView transcript;

    MicrophoneCheck(Context context) {
        // Converts dp to pixels; for example 24 dp at density 2.0 gives 48 px.
        float density = context.getResources().getDisplayMetrics().density;
        int padding = Math.round(24 * density);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, Math.round(12 * density), padding, 0);
        status = new TextView(context);
        status.setTextSize(14);
        content.addView(status);
        TextView label = new TextView(context);
        label.setText("Последняя фраза");
        label.setPadding(0, Math.round(16 * density), 0, Math.round(4 * density));
        content.addView(label);
        transcript = new TextView(context);
        transcript.setTextSize(18);
        transcript.setTextIsSelectable(true);
        transcript.setMinLines(2);
        transcript.setText("—");
        content.addView(transcript);
        dialog = new AlertDialog.Builder(context)
                .setTitle("Проверка микрофона")
                .setView(content)
                .setPositiveButton("Готово", null)
                .create();
        // The initial status is set here, so the dialog never opens with an empty status line.
        showStatus(NpcVoiceInput.Status.IDLE);
    }

    void showStatus(NpcVoiceInput.Status value) {
        switch (value) {
            case LISTENING:
                status.setText("Говори. Текст появится после паузы.");
                break;
            case LOADING:
                status.setText("Подготовка русского распознавания…");
                break;
            case PERMISSION_REQUIRED:
                status.setText("Разреши доступ к микрофону в настройках Android.");
                break;
            case UNAVAILABLE:
                status.setText("Микрофон или русский пакет распознавания недоступен.");
                break;
            // IDLE and any other unlisted status show the "microphone stopped" text.
            default:
                status.setText("Микрофон остановлен.");
        }
    }
}
