/*
 * Drives NpcVoiceInput under Robolectric with a scripted microphone and checks the exact order of
 * status and speech events its listener receives. microphone installs a ShadowAudioRecord source
 * that plays a 200 Hz tone for one second at 16 kHz, then silence, counting samples in served.
 * await idles the main looper until an event shows up or three seconds of audio have been served.
 * withSpeechModel gives a context whose assets hold the model file names, while the plain
 * application context ends in UNAVAILABLE.
 */
package ru.daltezo.walk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class NpcVoiceInputTest {
    @Rule public final TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Listener callbacks append here in arrival order; the tests compare whole lists, so an extra
     * or reordered event fails them.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Shared by the audio source and await, which may read it from different threads.
     */
    private final AtomicInteger served = new AtomicInteger();

    @After
    public void clearSource() {
        // The shadow's source is static state; clearing it keeps one test's tone from feeding the
        // next.
        ShadowAudioRecord.clearSource();
    }

    private NpcVoiceInput.Listener listener() {
        return new NpcVoiceInput.Listener() {
            @Override public void onStatus(NpcVoiceInput.Status status) {
                events.add(status.name());
            }

            @Override public void onSpeechStarted() {
                events.add("started");
            }

            @Override public void onPhrase(String phrase) {
                events.add("phrase " + phrase);
            }

            @Override public void onSpeechEnded() {
                events.add("ended");
            }
        };
    }

    /** The microphone hears a 200 Hz tone of the given amplitude for one second, then nothing. */
    private void microphone(int amplitude) {
        // Resetting the count restarts the one-second tone for each new recorder.
        served.set(0);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int index = 0; index < size; index++) {
                    int sample = served.getAndIncrement();
                    // Sample n is amplitude*sin(2π·200·n/16000), one cycle every 80 samples; from
                    // sample 16000, one second in, it is 0.
                    data[offset + index] = sample >= 16_000 ? 0
                            : (short) (amplitude * Math.sin(2 * Math.PI * 200 * sample / 16_000.0));
                }
                try {
                    // Each read takes at least 2 ms of wall time, so served grows at a bounded
                    // pace while await idles the looper.
                    Thread.sleep(2);
                } catch (InterruptedException stopped) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /** Runs the main looper until the event arrives or the microphone has served three seconds. */
    private void await(String event) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        // 48,000 samples is three seconds at 16 kHz, two of them silent; the 10 s deadline ends
        // the loop if reads stall.
        while (!events.contains(event) && served.get() < 48_000
                && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle delivers any callback posted after the final check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A context whose assets hold the speech model files (empty: the stand-in runs no model). */
    private Context withSpeechModel() throws Exception {
        File apk = folder.newFile("speech.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String file : new String[] {"tokens.txt", "encoder.int8.onnx", "decoder.onnx",
                    "joiner.int8.onnx"}) {
                zip.putNextEntry(new ZipEntry("assets/speech_recognition/" + file));
                zip.closeEntry();
            }
        }
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = "speech.model";
        info.sourceDir = apk.getPath();
        info.publicSourceDir = apk.getPath();
        // Resources for a package whose source is the zip give an AssetManager that lists the
        // zip's assets/ entries.
        AssetManager assets = app.getPackageManager().getResourcesForApplication(info).getAssets();
        return new ContextWrapper(app) {
            // Returning the wrapper itself keeps code that asks for the application context on
            // these assets.
            @Override public Context getApplicationContext() {
                return this;
            }

            @Override public AssetManager getAssets() {
                return assets;
            }
        };
    }

    @Test
    public void speechOnTheMicrophoneIsReportedAndSilenceIsNot() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Context context = withSpeechModel();
        microphone(8_000);
        NpcVoiceInput input = new NpcVoiceInput(context, listener());
        input.setListening(true);
        await("ended");
        input.close();
        // A loud tone, amplitude 8000, yields started and ended after the two statuses.
        assertEquals(List.of("LOADING", "LISTENING", "started", "ended"), events);

        events.clear();
        microphone(100);
        input = new NpcVoiceInput(context, listener());
        input.setListening(true);
        await("ended");
        input.close();
        // At amplitude 100 no speech is reported, so only the two statuses arrive.
        assertEquals(List.of("LOADING", "LISTENING"), events);
    }

    @Test
    public void withoutTheSpeechModelListeningIsUnavailable() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        microphone(8_000);
        NpcVoiceInput input = new NpcVoiceInput(app, listener());
        input.setListening(true);
        await("UNAVAILABLE");
        input.close();
        assertEquals(List.of("LOADING", "UNAVAILABLE"), events);
    }
}
