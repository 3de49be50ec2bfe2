package ru.daltezo.walk;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The start: WalkActivity under Robolectric, with this class doing the device's part only. It
 * fires the surface callbacks, runs the renderer's calls on the GL thread and draws a frame
 * whenever doFrame asked for one. It plays the script in start.keys, prints what the player
 * reads and writes the window to start.png. Run only when asked (see README.md).
 *
 * Script words, separated by spaces: a key name (W, SPACE, M, ESCAPE …) taps it; KEY*N holds it
 * for N frames and A+B*N holds both; wait*N lets N frames pass; tap@x,y touches the window at
 * pixel x, y; drag@x1,y1,x2,y2*N drags over N frames; item@N picks the open panel's item N,
 * button@LABEL presses its button so labelled (an underscore for a space); close dismisses it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land-hdpi", shadows = Start.DeviceSurface.class)
public final class Start {
    @Test public void run() throws Exception {
        Device device = new Device(Boolean.getBoolean("start.debug"));
        System.out.println("loading: " + (device.scene.ready ? "ready" : "Загружаем квартал…"));
        device.surface();
        device.report("start");
        String script = System.getProperty("start.keys", "wait*10 ESCAPE wait*40 W*90 SPACE wait*60 M");
        for (String word : script.trim().split("\\s+")) {
            device.play(word);
            device.report(word);
        }
        String png = System.getProperty("start.png", "target/start.png");
        device.picture(png);
        System.out.println("picture: " + png);
    }

    /**
     * Robolectric's holder has no Surface, and WalkActivity asks it for a frame rate. This one
     * has an empty Surface, which is not valid, so the frame-rate hint waits as it would for a
     * surface not yet ready.
     */
    @Implements(GLSurfaceView.class)
    public static final class DeviceSurface extends ShadowGLSurfaceView {
        private final ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            private final Surface surface = new Surface();

            @Override public Surface getSurface() {
                return surface;
            }
        };

        @Implementation @Override protected SurfaceHolder getHolder() {
            return holder;
        }

        @Override public ShadowSurfaceView.FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }
    }

    /** WalkActivity with a pretend device around it; the tests use it too. */
    static final class Device {
        final ActivityController<WalkActivity> controller;
        final WalkActivity activity;
        final GLSurfaceView surface;
        final WalkActivity.Controls controls;
        final Scene scene;
        int drawn;

        Device(boolean debuggable) {
            this(debuggable, null);
        }

        Device(boolean debuggable, android.os.Bundle saved) {
            if (debuggable) {
                RuntimeEnvironment.getApplication().getApplicationInfo().flags
                        |= ApplicationInfo.FLAG_DEBUGGABLE;
            }
            // A vsync every 16 ms, as on a 60 Hz display.
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
            // The device's key store, where NpcKeyStore keeps the chat key.
            AndroidKeyStoreStandIn.install();
            controller = Robolectric.buildActivity(WalkActivity.class);
            if (saved == null) controller.setup(); else controller.setup(saved);
            // The window has the focus, as a shown activity's window has on a device.
            controller.windowFocusChanged(true);
            activity = controller.get();
            ViewGroup root = activity.findViewById(android.R.id.content);
            ViewGroup frame = (ViewGroup) root.getChildAt(0);
            surface = (GLSurfaceView) frame.getChildAt(0);
            controls = (WalkActivity.Controls) frame.getChildAt(1);
            scene = controls.scene;
        }

        /** The surface comes up: the activity's holder callbacks, then the renderer's own. */
        void surface() throws Exception {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
            int width = surface.getWidth(), height = surface.getHeight();
            // GLSurfaceView's own callback would start EGL, which there is none of here.
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                if (callback == surface) continue;
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
            }
            onGl(() -> {
                scene.onSurfaceCreated(null, null);
                scene.onSurfaceChanged(null, width, height);
            });
            frames(2);
        }

        /** Runs on the GLSurfaceView's thread and waits for it. */
        void onGl(Runnable work) throws InterruptedException {
            CountDownLatch done = new CountDownLatch(1);
            Throwable[] failure = new Throwable[1];
            surface.queueEvent(() -> {
                try {
                    work.run();
                } catch (Throwable error) {
                    failure[0] = error;
                }
                done.countDown();
            });
            if (!done.await(20, TimeUnit.SECONDS)) throw new IllegalStateException("GL thread stuck");
            if (failure[0] != null) throw new IllegalStateException(failure[0]);
        }

        /**
         * Each frame is one vsync of the main looper, then a draw if doFrame asked for one. The
         * looper runs task by task: a frame loop always has its next vsync due, which idling
         * would chase forever. The GL thread's queue is drained each frame, as a device's GL
         * thread keeps up with its events between vsyncs.
         */
        void frames(int count) throws Exception {
            ShadowLooper looper = ShadowLooper.shadowMainLooper();
            for (int frame = 0; frame < count; frame++) {
                long end = SystemClock.uptimeMillis() + 16;
                while (SystemClock.uptimeMillis() < end) {
                    if (looper.getNextScheduledTaskTime().isZero()) {
                        looper.idleFor(Duration.ofMillis(end - SystemClock.uptimeMillis()));
                    } else {
                        looper.runOneTask();
                    }
                }
                if (takeRenderRequest()) {
                    onGl(() -> scene.onDrawFrame(null));
                    drawn++;
                } else {
                    onGl(() -> { });
                }
            }
        }

        /** GLSurfaceView's GL thread keeps requestRender as a flag it would draw on. */
        private boolean takeRenderRequest() throws Exception {
            Field threadField = GLSurfaceView.class.getDeclaredField("mGLThread");
            threadField.setAccessible(true);
            Object thread = threadField.get(surface);
            Field request = thread.getClass().getDeclaredField("mRequestRender");
            request.setAccessible(true);
            boolean asked = request.getBoolean(thread);
            request.setBoolean(thread, false);
            return asked;
        }

        void key(int code, int action) {
            long now = SystemClock.uptimeMillis();
            activity.dispatchKeyEvent(new KeyEvent(now, now, action, code, 0));
        }

        void touch(int action, float x, float y) {
            long now = SystemClock.uptimeMillis();
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            activity.dispatchTouchEvent(event);
            event.recycle();
        }

        void play(String word) throws Exception {
            int star = word.lastIndexOf('*');
            int count = star < 0 ? 1 : Integer.parseInt(word.substring(star + 1));
            String body = star < 0 ? word : word.substring(0, star);
            if (body.equals("wait")) {
                frames(count);
            } else if (body.equals("close")) {
                ShadowDialog.getLatestDialog().dismiss();
                frames(1);
            } else if (body.startsWith("item@")) {
                shadowOf(ShadowAlertDialog.getLatestAlertDialog())
                        .clickOnItem(Integer.parseInt(body.substring(5)));
                frames(1);
            } else if (body.startsWith("button@")) {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE,
                        AlertDialog.BUTTON_NEUTRAL}) {
                    Button button = dialog.getButton(which);
                    if (button != null && button.getText().toString().equals(body.substring(7).replace('_', ' '))) {
                        button.performClick();
                    }
                }
                frames(1);
            } else if (body.startsWith("tap@") || body.startsWith("drag@")) {
                String[] numbers = body.substring(body.indexOf('@') + 1).split(",");
                float[] at = new float[numbers.length];
                for (int i = 0; i < at.length; i++) at[i] = Float.parseFloat(numbers[i]);
                touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
                for (int step = 1; at.length == 4 && step <= count; step++) {
                    frames(1);
                    touch(MotionEvent.ACTION_MOVE, at[0] + (at[2] - at[0]) * step / count,
                            at[1] + (at[3] - at[1]) * step / count);
                }
                frames(1);
                touch(MotionEvent.ACTION_UP, at[at.length - 2], at[at.length - 1]);
                frames(1);
            } else {
                String[] names = body.split("\\+");
                int[] codes = new int[names.length];
                for (int i = 0; i < names.length; i++) {
                    codes[i] = KeyEvent.keyCodeFromString("KEYCODE_" + names[i].toUpperCase(Locale.ROOT));
                    if (codes[i] == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException(word);
                    key(codes[i], KeyEvent.ACTION_DOWN);
                }
                frames(count);
                for (int code : codes) key(code, KeyEvent.ACTION_UP);
                frames(1);
            }
        }

        /** What the player reads now: the HUD's texts and fields, and an open panel. */
        void report(String after) {
            Runner runner = scene.runner;
            StringBuilder line = new StringBuilder(String.format(Locale.ROOT,
                    "%-12s frame %d  x %.2f y %.2f z %.2f heading %.2f  %s  health %d",
                    after, scene.frames, runner.x, runner.y, runner.z, runner.heading,
                    scene.day.clockText(), scene.vitals.health()));
            if (!scene.ready) line.append("  «Загружаем квартал…»");
            LiveCutscene cutscene = scene.liveCutscene;
            if (cutscene != null) {
                append(line, "clip " + cutscene.shot.id);
                append(line, cutscene.title());
                append(line, cutscene.caption());
            }
            BirthdayScenario.Stage stage = scene.birthday.stage();
            append(line, stage.progress + " · " + stage.objective);
            append(line, scene.birthday.subtitle());
            append(line, scene.rideNotice);
            append(line, scene.atEdge ? "Граница тестового участка" : null);
            append(line, scene.territoryStatus);
            append(line, scene.actionLabel);
            System.out.println(line);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                CharSequence message = shadowOf(dialog).getMessage();
                System.out.println("  panel: " + shadowOf(dialog).getTitle()
                        + (message == null || message.length() == 0 ? "" : " · " + message));
            }
        }

        private static void append(StringBuilder line, String caption) {
            if (caption != null) line.append("  «").append(caption).append('»');
        }

        /** The window as drawn: the HUD over the GL layer, which stays empty here. */
        void picture(String path) throws Exception {
            View window = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                    Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(path)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
