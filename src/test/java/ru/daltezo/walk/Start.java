package ru.daltezo.walk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: WalkActivity under Robolectric, with this class doing the device's part only. It
 * runs the outside servers (the chat and release stand-ins), fires the surface callbacks, runs the
 * renderer's calls on the GL thread, draws a frame whenever doFrame asked for one and the HUD each
 * frame, gives the window focus to the top window, and has the speech engine, the package
 * installer and the media player answer as a device's do. It plays the script in start.keys,
 * prints what the player reads and hears and writes the window to start.png. Run only when asked
 * (see README.md).
 *
 * Script words, separated by spaces: a key name (W, SPACE, M, ESCAPE …) taps it; KEY*N holds it
 * for N frames and A+B*N holds both; wait*N lets N frames pass; tap@x,y touches the window at
 * pixel x, y; drag@x1,y1,x2,y2*N drags over N frames; rdrag@x1,y1,x2,y2*N does it with the
 * mouse's secondary button; pinch@x,y,FROM,TO*N moves two fingers around x, y from FROM to TO px
 * apart; item@N picks the open panel's item N, button@LABEL presses its button so labelled and
 * text@WORDS types into its text field (an underscore for a space); close dismisses it; allow
 * grants the microphone when asked; relaunch leaves the game and launches it again; recreate
 * has the system recreate the activity from its saved state.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land-hdpi", shadows = {Start.DeviceSurface.class,
        Start.DeviceSpeech.class, Start.DeviceInstaller.class})
public final class Start {
    /** The chat key the chat stand-in accepts unless start.chat.key names another. */
    static final String CHAT_KEY = "sk-aitunnel-stand-in";

    @Test public void run() throws Exception {
        File servers = Files.createTempDirectory("start-servers").toFile();
        try (NpcChatStandIn chat = NpcChatStandIn.start(System.getProperty("start.chat.key", CHAT_KEY));
                ReleaseServerStandIn releases = new ReleaseServerStandIn(servers)) {
            System.setProperty("walk.release.server", releases.address());
            System.setProperty("walk.release.certificate", releases.certificate.getPath());
            String release = System.getProperty("start.release");
            if (release != null) {
                int colon = release.indexOf(':');
                releases.publish(release.substring(0, colon), "", new File(release.substring(colon + 1)));
            }
            Device device = new Device(Boolean.getBoolean("start.debug"));
            device.paced = true;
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
        } finally {
            System.clearProperty("walk.release.server");
            System.clearProperty("walk.release.certificate");
        }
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

    /**
     * The device's speech engine: it has a Russian voice, reports ready once its service is bound,
     * on the next turn of the main thread, and speaks a line in real time. Every engine made is
     * kept, for its spoken lines.
     */
    @Implements(TextToSpeech.class)
    public static final class DeviceSpeech extends ShadowTextToSpeech {
        static final List<TextToSpeech> ENGINES = new ArrayList<>();
        @RealObject private TextToSpeech engine;

        @Implementation @Override protected void __constructor__(Context context,
                TextToSpeech.OnInitListener listener, String name, String packageName,
                boolean fallback) {
            super.__constructor__(context, listener, name, packageName, fallback);
            addVoice(new Voice("ru-RU-x-device", new Locale("ru", "RU"), Voice.QUALITY_HIGH,
                    Voice.LATENCY_NORMAL, false, Collections.emptySet()));
            ENGINES.add(engine);
            new Handler(Looper.getMainLooper()).post(() -> listener.onInit(TextToSpeech.SUCCESS));
        }

        /** A line is spoken at about 60 ms a character, its start and end reported. */
        @Implementation @Override protected int speak(CharSequence text, int queueMode, Bundle params,
                String id) {
            int result = super.speak(text, queueMode, params, id);
            UtteranceProgressListener progress = getUtteranceProgressListener();
            if (progress != null) {
                Handler main = new Handler(Looper.getMainLooper());
                main.post(() -> progress.onStart(id));
                main.postDelayed(() -> progress.onDone(id), 60L * text.length());
            }
            return result;
        }
    }

    /**
     * The device's package installer: a committed session asks the user to confirm, as an app
     * that may not install silently is answered, with the installer's confirmation intent.
     */
    @Implements(PackageInstaller.Session.class)
    public static final class DeviceInstaller extends ShadowPackageInstaller.ShadowSession {
        @Implementation @Override protected void commit(IntentSender receiver) {
            int session = ReflectionHelpers.getField(this, "sessionId");
            Intent confirmation = new Intent("android.content.pm.action.CONFIRM_INSTALL")
                    .putExtra(PackageInstaller.EXTRA_SESSION_ID, session);
            Intent answer = new Intent()
                    .putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                    .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                    .putExtra(Intent.EXTRA_INTENT, confirmation);
            try {
                receiver.sendIntent(RuntimeEnvironment.getApplication(), 0, answer, null, null);
            } catch (IntentSender.SendIntentException error) {
                throw new IllegalStateException(error);
            }
        }
    }

    /** A canvas that keeps the texts drawn on it, in order. */
    private static final class TextCanvas extends Canvas {
        final List<String> texts = new ArrayList<>();

        TextCanvas(Bitmap bitmap) {
            super(bitmap);
        }

        @Override public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
            texts.add(new String(text, index, count));
            super.drawText(text, index, count, x, y, paint);
        }

        @Override public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            super.drawText(text, x, y, paint);
        }

        @Override public void drawText(String text, int start, int end, float x, float y, Paint paint) {
            texts.add(text.substring(start, end));
            super.drawText(text, start, end, x, y, paint);
        }

        @Override public void drawText(CharSequence text, int start, int end, float x, float y,
                Paint paint) {
            texts.add(text.subSequence(start, end).toString());
            super.drawText(text, start, end, x, y, paint);
        }

        @Override public void drawTextRun(char[] text, int index, int count, int contextIndex,
                int contextCount, float x, float y, boolean isRtl, Paint paint) {
            texts.add(new String(text, index, count));
            super.drawTextRun(text, index, count, contextIndex, contextCount, x, y, isRtl, paint);
        }

        @Override public void drawTextRun(CharSequence text, int start, int end, int contextStart,
                int contextEnd, float x, float y, boolean isRtl, Paint paint) {
            texts.add(text.subSequence(start, end).toString());
            super.drawTextRun(text, start, end, contextStart, contextEnd, x, y, isRtl, paint);
        }
    }

    /** WalkActivity with a pretend device around it; the tests use it too. */
    static final class Device {
        ActivityController<WalkActivity> controller;
        WalkActivity activity;
        GLSurfaceView surface;
        WalkActivity.Controls controls;
        Scene scene;
        int drawn;
        /** Frames keep the display's pace in real time, as the other threads' work does. */
        boolean paced;
        private ViewGroup frame;
        private Window focused;
        private ShadowActivity.PermissionsRequest answered;
        private TextCanvas hudCanvas;
        private int toasts, spoken;

        Device(boolean debuggable) {
            this(debuggable, null);
        }

        Device(boolean debuggable, Bundle saved) {
            if (debuggable) {
                RuntimeEnvironment.getApplication().getApplicationInfo().flags
                        |= ApplicationInfo.FLAG_DEBUGGABLE;
            }
            // A vsync every 16 ms, as on a 60 Hz display.
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
            // The device's key store, where NpcKeyStore keeps the chat key.
            AndroidKeyStoreStandIn.install();
            // The device's decoder: the app's own clips play for their length.
            ShadowMediaPlayer.setMediaInfoProvider(Device::clip);
            launch(saved);
        }

        /**
         * What the decoder knows of a source: a res/raw clip of the app lasts its last Ogg page's
         * granule position over the Vorbis header's sample rate; any other source is not found.
         */
        private static ShadowMediaPlayer.MediaInfo clip(DataSource source) {
            Context app = RuntimeEnvironment.getApplication();
            String prefix = "android.resource://" + app.getPackageName() + "/";
            String name = ReflectionHelpers.getField(source, "dataSource");
            if (!name.startsWith(prefix)) return null;
            byte[] ogg;
            try (InputStream in = app.getResources().openRawResource(
                    Integer.parseInt(name.substring(prefix.length())))) {
                ogg = in.readAllBytes();
            } catch (IOException | RuntimeException missing) {
                return null;
            }
            String text = new String(ogg, StandardCharsets.ISO_8859_1);
            ByteBuffer bytes = ByteBuffer.wrap(ogg).order(ByteOrder.LITTLE_ENDIAN);
            long samples = bytes.getLong(text.lastIndexOf("OggS") + 6);
            int rate = bytes.getInt(text.indexOf("\u0001vorbis") + 12);
            return new ShadowMediaPlayer.MediaInfo((int) (samples * 1000 / rate), 0);
        }

        /** The game is launched, with its saved instance state or none. */
        private void launch(Bundle saved) {
            controller = Robolectric.buildActivity(WalkActivity.class);
            if (saved == null) controller.setup(); else controller.setup(saved);
            // The window has the focus, as a shown activity's window has on a device.
            controller.windowFocusChanged(true);
            activity = controller.get();
            focused = activity.getWindow();
            ViewGroup root = activity.findViewById(android.R.id.content);
            frame = (ViewGroup) root.getChildAt(0);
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
         * Each frame is one vsync of the main looper, then a draw if doFrame asked for one, then
         * the HUD's. The looper runs task by task: a frame loop always has its next vsync due,
         * which idling would chase forever. The GL thread's queue is drained each frame, as a
         * device's GL thread keeps up with its events between vsyncs. The top window then has
         * the focus.
         */
        void frames(int count) throws Exception {
            ShadowLooper looper = ShadowLooper.shadowMainLooper();
            for (int frame = 0; frame < count; frame++) {
                long started = System.nanoTime();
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
                drawHud();
                focus();
                long left = started + 16_000_000 - System.nanoTime();
                if (paced && left > 0) Thread.sleep(left / 1_000_000, (int) (left % 1_000_000));
            }
        }

        /**
         * Frames until what a panel's button, item or dismissal posted has run: a message held
         * behind a traversal's barrier waits for the next vsync.
         */
        private void settle() throws Exception {
            for (int frame = 0; frame < 10; frame++) {
                frames(1);
                if (!postedWorkDue()) return;
            }
        }

        /** A message posted to the main thread is due: one not of the display's vsync. */
        private static boolean postedWorkDue() throws Exception {
            Field head = MessageQueue.class.getDeclaredField("mMessages");
            Field next = Message.class.getDeclaredField("next");
            head.setAccessible(true);
            next.setAccessible(true);
            long now = SystemClock.uptimeMillis();
            for (Message message = (Message) head.get(Looper.getMainLooper().getQueue());
                    message != null; message = (Message) next.get(message)) {
                if (message.getTarget() != null && !message.isAsynchronous()
                        && message.getWhen() <= now) {
                    return true;
                }
            }
            return false;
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

        /** The HUD views over the GL layer are drawn, as the display's compositor draws them. */
        private void drawHud() {
            if (frame.getWidth() == 0) return;
            if (hudCanvas == null) {
                hudCanvas = new TextCanvas(Bitmap.createBitmap(frame.getWidth(), frame.getHeight(),
                        Bitmap.Config.ARGB_8888));
            }
            hudCanvas.texts.clear();
            frame.draw(hudCanvas);
        }

        /** The panel shown last that is still showing, or null. */
        Dialog panel() {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0; i--) {
                if (shown.get(i).isShowing()) return shown.get(i);
            }
            return null;
        }

        /**
         * The window manager gives the focus to the top window: an open panel, else the game's;
         * none while the permission prompt is up.
         */
        private void focus() {
            Dialog panel = panel();
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            Window top = asked != null && asked != answered ? null
                    : panel != null ? panel.getWindow() : activity.getWindow();
            if (top == focused) return;
            if (focused != null) windowFocus(focused, false);
            if (top != null) windowFocus(top, true);
            focused = top;
        }

        private static void windowFocus(Window window, boolean focus) {
            Object root = window.getDecorView().getViewRootImpl();
            if (root != null) ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(focus);
        }

        /** Keys go to the focused window: an open panel's, else the game's. */
        void key(int code, int action) {
            long now = SystemClock.uptimeMillis();
            KeyEvent event = new KeyEvent(now, now, action, code, 0);
            Dialog panel = panel();
            if (panel != null) panel.dispatchKeyEvent(event); else activity.dispatchKeyEvent(event);
        }

        void touch(int action, float x, float y) {
            long now = SystemClock.uptimeMillis();
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            dispatch(event);
        }

        /**
         * A pointer event goes to the top window, in that window's coordinates: touches and
         * moves as touch events, a mouse button's press and release as generic motion.
         */
        private void dispatch(MotionEvent event) {
            Dialog panel = panel();
            Window.Callback window = panel != null ? panel : activity;
            if (panel != null) {
                int[] at = new int[2];
                panel.getWindow().getDecorView().getLocationOnScreen(at);
                event.offsetLocation(-at[0], -at[1]);
            }
            if (event.isTouchEvent()) window.dispatchTouchEvent(event);
            else window.dispatchGenericMotionEvent(event);
            event.recycle();
        }

        /** Two fingers, or a mouse with its secondary button held (source and button given). */
        private void pointers(int action, float[] xy, int source, int buttons) {
            long now = SystemClock.uptimeMillis();
            int count = xy.length / 2;
            MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
            for (int i = 0; i < count; i++) {
                properties[i] = new MotionEvent.PointerProperties();
                properties[i].id = i;
                properties[i].toolType = source == InputDevice.SOURCE_MOUSE
                        ? MotionEvent.TOOL_TYPE_MOUSE : MotionEvent.TOOL_TYPE_FINGER;
                coords[i] = new MotionEvent.PointerCoords();
                coords[i].x = xy[i * 2];
                coords[i].y = xy[i * 2 + 1];
                coords[i].pressure = 1;
            }
            MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0,
                    buttons, 1, 1, 0, 0, source, 0);
            if (action == MotionEvent.ACTION_BUTTON_PRESS || action == MotionEvent.ACTION_BUTTON_RELEASE) {
                event.setActionButton(MotionEvent.BUTTON_SECONDARY);
            }
            dispatch(event);
        }

        void play(String word) throws Exception {
            int star = word.lastIndexOf('*');
            int count = star < 0 ? 1 : Integer.parseInt(word.substring(star + 1));
            String body = star < 0 ? word : word.substring(0, star);
            String value = body.substring(body.indexOf('@') + 1).replace('_', ' ');
            Dialog before = panel();
            if (body.equals("wait")) {
                frames(count);
            } else if (body.equals("close")) {
                shown().dismiss();
            } else if (body.startsWith("item@")) {
                shadowOf((AlertDialog) shown()).clickOnItem(Integer.parseInt(value));
            } else if (body.startsWith("button@")) {
                Button button = find(shown().getWindow().getDecorView(), Button.class, value);
                if (button == null) throw new IllegalArgumentException(word);
                button.performClick();
            } else if (body.startsWith("text@")) {
                EditText field = find(shown().getWindow().getDecorView(), EditText.class, null);
                if (field == null) throw new IllegalArgumentException(word);
                field.setText(value);
            } else if (body.equals("allow")) {
                ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
                if (asked == null || asked == answered) throw new IllegalStateException("nothing asked");
                answered = asked;
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
                int[] results = new int[asked.requestedPermissions.length];
                for (int i = 0; i < results.length; i++) {
                    results[i] = activity.checkSelfPermission(asked.requestedPermissions[i]);
                }
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
            } else if (body.equals("relaunch")) {
                controller.pause().stop().destroy();
                launch(null);
                surface();
            } else if (body.equals("recreate")) {
                Bundle saved = new Bundle();
                controller.pause().saveInstanceState(saved).stop().destroy();
                launch(saved);
                surface();
            } else if (body.startsWith("tap@") || body.startsWith("drag@") || body.startsWith("rdrag@")) {
                String[] numbers = value.split(",");
                float[] at = new float[numbers.length];
                for (int i = 0; i < at.length; i++) at[i] = Float.parseFloat(numbers[i]);
                boolean mouse = body.startsWith("rdrag@");
                int source = mouse ? InputDevice.SOURCE_MOUSE : InputDevice.SOURCE_TOUCHSCREEN;
                int buttons = mouse ? MotionEvent.BUTTON_SECONDARY : 0;
                pointers(MotionEvent.ACTION_DOWN, new float[] {at[0], at[1]}, source, buttons);
                if (mouse) pointers(MotionEvent.ACTION_BUTTON_PRESS, new float[] {at[0], at[1]}, source, buttons);
                for (int step = 1; at.length == 4 && step <= count; step++) {
                    frames(1);
                    pointers(MotionEvent.ACTION_MOVE, new float[] {at[0] + (at[2] - at[0]) * step / count,
                            at[1] + (at[3] - at[1]) * step / count}, source, buttons);
                }
                frames(1);
                float[] last = {at[at.length - 2], at[at.length - 1]};
                if (mouse) pointers(MotionEvent.ACTION_BUTTON_RELEASE, last, source, 0);
                pointers(MotionEvent.ACTION_UP, last, source, 0);
                frames(1);
            } else if (body.startsWith("pinch@")) {
                String[] numbers = value.split(",");
                float x = Float.parseFloat(numbers[0]), y = Float.parseFloat(numbers[1]);
                float from = Float.parseFloat(numbers[2]), to = Float.parseFloat(numbers[3]);
                int source = InputDevice.SOURCE_TOUCHSCREEN;
                pointers(MotionEvent.ACTION_DOWN, new float[] {x - from / 2, y}, source, 0);
                pointers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                        new float[] {x - from / 2, y, x + from / 2, y}, source, 0);
                float apart = from;
                for (int step = 1; step <= count; step++) {
                    frames(1);
                    apart = from + (to - from) * step / count;
                    pointers(MotionEvent.ACTION_MOVE, new float[] {x - apart / 2, y, x + apart / 2, y}, source, 0);
                }
                pointers(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                        new float[] {x - apart / 2, y, x + apart / 2, y}, source, 0);
                pointers(MotionEvent.ACTION_UP, new float[] {x - apart / 2, y}, source, 0);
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
            // A panel's words, and any word that opened or closed one, wait for its listeners.
            boolean panelWord = body.startsWith("item@") || body.startsWith("button@")
                    || body.startsWith("text@") || body.equals("close") || body.equals("allow");
            if (panelWord || panel() != before) settle();
        }

        /**
         * The open panel, waited for while it is on its way (a panel may open after work on
         * another thread, as the chat key's lookup).
         */
        private Dialog shown() throws Exception {
            for (int frame = 0; frame < 300 && panel() == null; frame++) {
                frames(1);
                Thread.sleep(5);
            }
            if (panel() == null) throw new IllegalStateException("no panel is open");
            return panel();
        }

        private static <T extends View> T find(View view, Class<T> type, String text) {
            if (type.isInstance(view) && view.isShown()
                    && (text == null || text.equals(((TextView) view).getText().toString()))) {
                return type.cast(view);
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    T found = find(group.getChildAt(i), type, text);
                    if (found != null) return found;
                }
            }
            return null;
        }

        /**
         * What the player reads and hears now: the HUD's state and the texts it drew last, the
         * toasts, an open panel, the lines spoken and the activities started outside the game.
         */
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
            line.setLength(0);
            for (String text : hudCanvas == null ? Collections.<String>emptyList() : hudCanvas.texts) {
                append(line, text);
            }
            System.out.println("  hud:" + line);
            List<Toast> shownToasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            for (; toasts < shownToasts.size(); toasts++) {
                System.out.println("  toast: " + ReflectionHelpers.getField(
                        Shadow.extract(shownToasts.get(toasts)), "text"));
            }
            Dialog panel = panel();
            if (panel != null) {
                CharSequence message = shadowOf(panel).getTitle();
                TextView body = panel.findViewById(android.R.id.message);
                System.out.println("  panel: " + message + (body == null || body.getText().length() == 0
                        ? "" : " · " + body.getText()));
                ListView list = panel instanceof AlertDialog ? ((AlertDialog) panel).getListView() : null;
                for (int i = 0; list != null && i < list.getCount(); i++) {
                    System.out.println("    item@" + i + ": " + list.getItemAtPosition(i));
                }
                View custom = panel.findViewById(android.R.id.custom);
                if (custom != null) views(custom);
            }
            List<String> lines = new ArrayList<>();
            for (TextToSpeech engine : DeviceSpeech.ENGINES) lines.addAll(shadowOf(engine).getSpokenTextList());
            for (; spoken < lines.size(); spoken++) System.out.println("  spoken: " + lines.get(spoken));
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication())
                    .getNextStartedActivity()) != null; ) {
                System.out.println("  started: " + started);
            }
        }

        /** The texts of a panel's own views; a field shows its error, not what was typed. */
        private static void views(View view) {
            if (view instanceof EditText) {
                CharSequence error = ((EditText) view).getError();
                if (error != null) System.out.println("    error: " + error);
            } else if (view instanceof TextView && view.isShown()) {
                System.out.println("    text: " + ((TextView) view).getText());
            } else if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) views(group.getChildAt(i));
            }
        }

        private static void append(StringBuilder line, String caption) {
            if (caption != null) line.append("  «").append(caption).append('»');
        }

        /** The window as drawn: the HUD over the GL layer, which stays empty here, and a panel's window over it. */
        void picture(String path) throws Exception {
            View window = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            window.draw(canvas);
            Dialog panel = panel();
            if (panel != null) {
                View decor = panel.getWindow().getDecorView();
                int[] at = new int[2];
                decor.getLocationOnScreen(at);
                canvas.translate(at[0], at[1]);
                decor.draw(canvas);
            }
            try (FileOutputStream out = new FileOutputStream(path)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
