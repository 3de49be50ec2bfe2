/*
 * Runs the game screen: it builds a Scene over a World, renders it into a GLSurfaceView on demand,
 * and lays a Controls view on top that draws the HUD and turns touches into scene input. Progress
 * is restored in onCreate, key by key, from the instance-state Bundle when there is one, with
 * activity preferences as the fallback. doFrame, a Choreographer callback, paces rendering, opens
 * and closes live cutscenes, writes changed progress, and drives audio, NPC speech and microphone
 * listening. Dialogs go through openPanel, which halts frames and sound until dismissal. In debug
 * builds, checkpoint jumps park the ordinary run in a Bundle and hold back progress writes until
 * it is restored.
 */
package ru.daltezo.walk;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Choreographer;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Registers itself as a display listener in onResume and unregisters in onPause; the frame
 * callback is posted only through nextFrame and doFrame.
 */
public final class WalkActivity extends Activity implements Choreographer.FrameCallback, DisplayManager.DisplayListener {
    /**
     * The two request codes let onRequestPermissionsResult tell a prompt from the microphone test
     * dialog apart from one raised during play.
     */
    private static final int VOICE_PERMISSION = 41;
    private static final int MICROPHONE_CHECK_PERMISSION = 42;
    /**
     * Choreographer frame times are in nanoseconds, so voice input is re-evaluated every 200 ms at
     * most, unless scene.voiceNearby changes first.
     */
    private static final long VOICE_CHECK_NANOS = 200_000_000L;
    /**
     * Holds LiveCutscene.TIMELINE_REVISION at save time; onCreate reads the older boolean key as
     * revision 1 when true and 0 when false or absent.
     */
    private static final String LIVE_TIMELINE = "birthdayTimelineRevision";
    private static final String LEGACY_TIMELINE = "birthdayLiveTimeline";
    /**
     * Stores the story tag the saved pose belongs to; each pose value sits under this key plus "."
     * plus a field name, e.g. "birthdayLivePose.pitch".
     */
    private static final String LIVE_POSE_CLIP = "birthdayLivePose";
    /**
     * Tag that storyPoseTag returns when there is no cutscene shot but the progress still carries
     * an unread note.
     */
    private static final String SERYOGA_NOTE_POSE = "mark_note";
    private static final String SERYOGA_NOTE_TITLE = "Записка от Серёги";
    /**
     * These keys match the ones saveRun writes into a Bundle, so persistRun can copy them and
     * readLivePose can rebuild a pose Bundle that restoreRunnerPose understands.
     */
    private static final String[] LIVE_POSE_FIELDS = {
            "x", "y", "z", "yaw", "heading", "pitch", "cameraDistance"
    };
    /**
     * Keys shared by saveRun, persistRun, onCreate and returnToBirthdayRun; the same names are
     * used in both the Bundle and the preferences.
     */
    private static final String BIRTHDAY_PROGRESS = "birthdayProgress";
    private static final String BIRTHDAY_CUTSCENE = "birthdayFilm";
    private static final String CUTSCENE_POSITION = "birthdayFilmPosition";
    private static final String EASTER_EGGS = "completedEasterEggs";
    private static final String TRAVERSAL = "plazaTraversal";
    private static final String MARK_CHASE = "birthdayMarkChase";

    private Scene scene;
    private GLSurfaceView surface;
    private Controls controls;
    private RenderProfile profile;
    /**
     * The dialog most recently opened through openPanel, or null. While it is set, doFrame returns
     * at once, nextFrame posts nothing and applyProfile hints 0 fps.
     */
    private AlertDialog panel;
    /**
     * True from onResume until onPause; the thermal listener and several UI-thread callbacks check
     * it before acting.
     */
    private boolean active;
    private boolean hasSurface;
    private final DesktopInput.MouseDrag mouseDrag = new DesktopInput.MouseDrag();
    /**
     * Uptime in millis at which frames last restarted or focus returned. onKeyUp ignores a space
     * release whose press began earlier. Long.MAX_VALUE rejects every release until the first
     * nextFrame.
     */
    private long spaceReadySince = Long.MAX_VALUE;
    /**
     * Down time of the latest space press already acted on. A release climbs only if its down time
     * is strictly greater, so a press that already jumped in onKeyDown never climbs on release.
     */
    private long handledSpaceTime = -1L;
    private DisplayManager displayManager;
    /**
     * -1 until refreshDisplay first sees a display; moving to another display id resets touch and
     * frame-pacing state.
     */
    private int displayId = -1;
    /**
     * The fixed surface size last applied, 0 until then; applyProfile compares against these so
     * setFixedSize is called only on change.
     */
    private int bufferWidth;
    private int bufferHeight;
    /**
     * -1 means no frame-rate hint has been sent for the current surface, so the next applyProfile
     * sends one even if the target is unchanged.
     */
    private int hintedFps = -1;
    private final FrameClock frameClock = new FrameClock();
    private BirthdayStageAudio birthdayAudio;
    private DenisStoryVoice denisVoice;
    private MotorcycleAmbience motorcycleAmbience;
    private HallMusic hallMusic;
    private HallDoorAudio hallDoorAudio;
    /**
     * Set in onResume on API 29 and later; running it removes the thermal listener, and onPause
     * then clears it.
     */
    private Runnable stopThermal;
    /**
     * Last birthday progress written to preferences; doFrame compares it with scene state so it
     * writes only on change.
     */
    private int savedBirthdayProgress;
    /**
     * Clip id queued or playing. It is cleared by finishBirthdayCutscene, a successful checkpoint
     * placement, or returnToBirthdayRun.
     */
    private String pendingCutscene;
    /**
     * Start offset for the next LiveCutscene built from pendingCutscene; reset to 0 when that clip
     * finishes.
     */
    private int restoredCutscenePosition;
    private int savedEasterEggs;
    private int savedTraversal;
    private boolean voiceEnabled;
    private boolean voiceAutomatic;
    private boolean voiceTranscriptEnabled;
    private boolean playerSpeaking;
    private boolean lastVoiceNearby;
    /**
     * In automatic mode the permission is requested at most once until setVoiceEnabled or the
     * automatic toggle clears this flag.
     */
    private boolean voicePermissionPrompted;
    /**
     * Choreographer time (ns) after which doFrame re-runs updateVoiceInput. Setting it to 0 forces
     * a check on the next frame.
     */
    private long nextVoiceCheck;
    /**
     * Snapshot of the normal run taken before the first checkpoint jump. While it is non-null,
     * progress writes to preferences are skipped, and onPause and onSaveInstanceState keep this
     * snapshot instead of the jumped state.
     */
    private Bundle ordinaryRun;
    private Button checkpointButton;
    private Button easterEggButton;
    /**
     * True while a checkpoint placement or return runs on the GL thread; it blocks frames, desktop
     * input, new checkpoint panels and cutscene skipping paths that check it.
     */
    private boolean checkpointBusy;
    /**
     * NPC listener id captured when a hold-to-talk begins, mirrored into scene.heldVoiceListener;
     * -1 when no hold is active.
     */
    private int heldVoiceListener = -1;
    /**
     * The spoken reply currently or last played. restartNpcSpeech asks updateNpcSpeech to replay
     * it from the start after an interruption.
     */
    private NpcEncounters.Speech playingNpcSpeech;
    private boolean restartNpcSpeech;
    private NpcSpokenOutput npcOutput;
    private NpcVoiceInput voiceInput;
    private TextView updateStatus;
    private GameUpdates updates;
    private TextView voiceTranscript;
    /**
     * Non-null from showMicrophoneCheck until that dialog's afterClose runs; checkingMicrophone
     * also requires it to be the current panel.
     */
    private MicrophoneCheck microphoneCheck;
    /**
     * Kept as one instance so removeCallbacks can cancel the pending auto-hide before a new one is
     * posted.
     */
    private final Runnable expireVoiceTranscript = this::clearVoiceTranscript;
    /**
     * Single background thread for key store reads, writes and deletes; results always come back
     * through runOnUiThread. Shut down in onDestroy.
     */
    private final ExecutorService keyWork = Executors.newSingleThreadExecutor();

    /**
     * Applied at creation and again after panels close, checkpoints finish, cutscenes end and
     * focus returns.
     */
    private void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        immersive();
        displayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Created before GameUpdates, whose status callback writes into this banner: 11sp text, at
        // most 236dp wide, one line.
        updateStatus = createHudBanner(11, 236, 1);
        // Given openPanel so update dialogs stop frames and audio like every other panel.
        updates = new GameUpdates(this, this::openPanel, this::showUpdateStatus);
        updates.start();
        // Any checked failure while loading the world or scene is rethrown unchecked, so creation
        // fails instead of going on without a scene.
        try {
            scene = new Scene(this, new World(this));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
        birthdayAudio = new BirthdayStageAudio(this);
        denisVoice = new DenisStoryVoice(this);
        motorcycleAmbience = new MotorcycleAmbience(this);
        hallMusic = new HallMusic(this);
        hallDoorAudio = new HallDoorAudio(this);
        SharedPreferences saves = getPreferences(Context.MODE_PRIVATE);
        int easterEggs = saves.getInt(EASTER_EGGS, 0);
        int traversal = saves.getInt(TRAVERSAL, 0);
        // Traversal is restored first because easterEggs.restore takes the restored traversal
        // value. savedTraversal is read back from the scene so it matches what the scene accepted.
        scene.restoreTraversalProgress(saved == null ? traversal : saved.getInt(TRAVERSAL, traversal));
        savedTraversal = scene.traversalProgress();
        scene.easterEggs.restore(saved == null ? easterEggs
                : saved.getInt(EASTER_EGGS, easterEggs), savedTraversal);
        // Set to the preference value, not the possibly newer Bundle mask, so the first
        // storeEasterEggProgress writes a differing restored mask back to preferences.
        savedEasterEggs = easterEggs;
        int birthdayProgress = saves.getInt(BIRTHDAY_PROGRESS, 0);
        scene.birthday.restoreState(saved == null ? birthdayProgress
                : saved.getInt(BIRTHDAY_PROGRESS, birthdayProgress));
        savedBirthdayProgress = scene.birthday.saveState();
        String unfinishedCutscene;
        // containsKey is checked rather than the value, since saveRun stores an explicit null for
        // a finished clip; in that case the preference clip is not used.
        if (saved != null && saved.containsKey(BIRTHDAY_CUTSCENE)) {
            unfinishedCutscene = saved.getString(BIRTHDAY_CUTSCENE);
        } else {
            unfinishedCutscene = saves.getString(BIRTHDAY_CUTSCENE, null);
        }
        LiveCutscene.Shot unfinishedShot = LiveCutscene.Shot.forClip(unfinishedCutscene);
        // Easter-egg shots are resumed as stored. Any other clip goes through
        // birthday.restorableClip, which decides what, if anything, to resume for the restored
        // progress.
        pendingCutscene = unfinishedShot != null && unfinishedShot.easterEgg() != null
                ? unfinishedCutscene : scene.birthday.restorableClip(unfinishedCutscene);
        // The position is read only when a clip is pending. With a Bundle, the Bundle value wins
        // and the preference value is its fallback.
        restoredCutscenePosition = pendingCutscene == null ? 0 : saved == null
                ? saves.getInt(CUTSCENE_POSITION, 0)
                : saved.getInt(CUTSCENE_POSITION, saves.getInt(CUTSCENE_POSITION, 0));
        LiveCutscene.Shot pendingShot = LiveCutscene.Shot.forClip(pendingCutscene);
        // Example: an old save with only the legacy flag set to true yields revision 1, and a save
        // with neither key yields 0. resumePosition then maps the stored position for that shot
        // from that revision.
        int savedTimeline = saved == null
                ? saves.getInt(LIVE_TIMELINE, saves.getBoolean(LEGACY_TIMELINE, false) ? 1 : 0)
                : saved.getInt(LIVE_TIMELINE, saved.getBoolean(LEGACY_TIMELINE, false) ? 1 : 0);
        restoredCutscenePosition = LiveCutscene.resumePosition(
                pendingShot, restoredCutscenePosition, savedTimeline);
        // Only a true first launch (no Bundle and progress never stored) queues the arrival
        // sequence.
        if (saved == null && !saves.contains(BIRTHDAY_PROGRESS)) {
            scene.birthday.queueArrival();
        }
        scene.inventory.restoreState(saved == null ? saves.getInt("inventory", 0)
                : saved.getInt("inventory", saves.getInt("inventory", 0)));
        // Territory mode comes from preferences only, falling back to the older "apocalypse" key
        // and then to on.
        scene.setTerritoryMode(saves.getBoolean("territoryMode", saves.getBoolean("apocalypse", true)));
        int territoryProgress = saves.getInt("territoryProgress", 0);
        scene.couriers.progress.restore(saved == null
                ? territoryProgress
                : saved.getInt("territoryProgress", territoryProgress));
        voiceEnabled = saves.getBoolean("voiceInputEnabled", true);
        voiceAutomatic = saves.getBoolean("voiceAutomatic", false);
        voiceTranscriptEnabled = saves.getBoolean("voiceTranscript", false);
        scene.voiceDetectionEnabled = true;
        float savedHour = saves.getFloat("dayHour", 12F);
        scene.day.setHour(saved == null ? savedHour : saved.getFloat("dayHour", savedHour));
        int savedHealth = saves.getInt("health", 100);
        scene.vitals.restore(saved == null ? savedHealth : saved.getInt("health", savedHealth));
        // readLivePose relies on pendingCutscene and the restored birthday state, so it must run
        // after them. With a Bundle, the Bundle itself supplies x, y, z and the other pose keys.
        Bundle savedPose = saved == null ? readLivePose(saves) : saved;
        if (savedPose != null) {
            restoreRunnerPose(savedPose);
        }
        // Rides and water exist only in the instance Bundle. If water restore accepts the
        // snapshot, rides come back parked; otherwise rides restore relative to the runner.
        if (saved != null) {
            scene.birthday.restoreMarkChase(saved.getFloatArray(MARK_CHASE));
            if (scene.water.restore(saved.getFloatArray("water"), scene.runner)) {
                scene.rides.restoreParked(saved.getFloatArray("rides"));
            } else {
                scene.rides.restore(saved.getFloatArray("rides"), scene.runner);
            }
        }
        // A runner restored with no health is put straight into the collapsed state at its own
        // position.
        if (!scene.vitals.alive()) {
            scene.runner.collapseAwayFrom(scene.runner.x, scene.runner.z);
        }
        scene.cameraY = scene.runner.y + 1.1F;
        FrameLayout root = new FrameLayout(this);
        surface = new GLSurfaceView(this);
        // Renders with GLES 2 and the depth-capable config and context from DepthConfig. The
        // context survives pauses, and a frame is drawn only when doFrame calls requestRender.
        surface.setEGLContextClientVersion(2);
        surface.setEGLConfigChooser(new DepthConfig());
        surface.setEGLContextFactory(new DepthConfig.ContextFactory());
        surface.setPreserveEGLContextOnPause(true);
        surface.setRenderer(scene);
        surface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Low-RAM devices get a different render profile; the saved detail preference is applied
        // on top.
        profile = new RenderProfile(activityManager.isLowRamDevice());
        profile.setDetailMode(saves.getBoolean("detailGraphics", false));
        controls = new Controls(this, scene);
        npcOutput = new NpcSpokenOutput(this);
        voiceInput = new NpcVoiceInput(this, new NpcVoiceInput.Listener() {
            // Any status other than LISTENING, PROCESSING, or LOADING during an active hold ends
            // the hold. It clears the listener id in the activity, the scene and the mic pointer,
            // then ends player speech.
            @Override public void onStatus(NpcVoiceInput.Status status) {
                controls.voiceStatus = status;
                if (checkingMicrophone()) microphoneCheck.showStatus(status);
                if (status != NpcVoiceInput.Status.LISTENING
                        && status != NpcVoiceInput.Status.PROCESSING
                        && (status != NpcVoiceInput.Status.LOADING || heldVoiceListener < 0)) {
                    heldVoiceListener = -1;
                    scene.heldVoiceListener = -1;
                    controls.micId = -1;
                    finishPlayerSpeech();
                }
                controls.invalidate();
            }

            @Override public void onSpeechStarted() {
                // Speech detected by the recognizer silences any NPC playback, but only if talking
                // is allowed right now and permission is still held.
                if (canOpenVoice() && hasVoicePermission()) takeVoiceFloor();
            }

            @Override public void onPhrase(String text) {
                // Phrases are dropped once the result can no longer be used or permission was
                // revoked. In automatic mode heldVoiceListener is -1.
                if (!canUseVoiceResult() || !hasVoicePermission()) return;
                scene.queueVoicePhrase(text, heldVoiceListener);
            }

            @Override public void onSpeechEnded() {
                finishPlayerSpeech();
            }

            @Override public void onTranscript(String spoken, String accepted) {
                // While the microphone test is showing, the raw transcript goes to its dialog;
                // otherwise it goes to the HUD banner only if the transcript setting is on.
                if (checkingMicrophone()) {
                    microphoneCheck.transcript.setText(spoken);
                } else if (voiceTranscriptEnabled && canUseVoiceResult() && hasVoicePermission()) {
                    showVoiceTranscript(spoken, accepted);
                }
            }
        });
        root.addOnLayoutChangeListener((view, left, top, right, bottom, ol, ot, orr, ob) -> {
            // profile.resize reports whether the size changed; only then are touches reset and the
            // buffer size and fps hint reapplied.
            if (profile.resize(right - left, bottom - top)) {
                resetInteraction();
                applyProfile();
            }
        });
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {
                hasSurface = true;
                // A new surface has received no frame-rate hint yet, so -1 forces applyProfile to
                // send one.
                hintedFps = -1;
                scene.resetPresentationTime();
                refreshDisplay();
                resetInteraction();
                applyProfile();
                nextFrame();
            }

            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override public void surfaceDestroyed(SurfaceHolder holder) {
                // With hasSurface false, nextFrame only removes the pending frame callback.
                hasSurface = false;
                hintedFps = -1;
                birthdayAudio.stop();
                denisVoice.pause();
                motorcycleAmbience.pause();
                hallMusic.stop();
                hallDoorAudio.pause();
                stopVoice();
                stopNpcSpeech();
                resetInteraction();
                nextFrame();
            }
        });
        root.addView(surface, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(controls, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        boolean debugBuild = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Checkpoint buttons are added only in debuggable builds; setCheckpointButtonsVisibility
        // tolerates their absence.
        if (debugBuild) addCheckpointButtons(root);
        FrameLayout.LayoutParams updateParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        updateParams.topMargin = Math.round(getResources().getDisplayMetrics().density * 3F);
        root.addView(updateStatus, updateParams);
        // Transcript banner: 13sp text, up to 420dp wide and 4 lines, placed 59dp from the top
        // with 14dp side margins.
        voiceTranscript = createHudBanner(13, 420, 4);
        FrameLayout.LayoutParams transcriptParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        float density = getResources().getDisplayMetrics().density;
        transcriptParams.topMargin = Math.round(59 * density);
        transcriptParams.leftMargin = transcriptParams.rightMargin = Math.round(14 * density);
        root.addView(voiceTranscript, transcriptParams);
        setContentView(root);
    }

    /**
     * Builds a rounded, semi-opaque banner that starts GONE; text size is in sp, widths and
     * padding in dp converted with display density.
     */
    private TextView createHudBanner(int textSize, int maxWidthDp, int maxLines) {
        float d = getResources().getDisplayMetrics().density;
        TextView banner = new TextView(this);
        banner.setTextColor(0xfffff3df);
        banner.setTextSize(textSize);
        banner.setIncludeFontPadding(false);
        if (maxLines == 1) banner.setSingleLine(true);
        else banner.setMaxLines(maxLines);
        banner.setEllipsize(TextUtils.TruncateAt.END);
        banner.setMaxWidth(Math.round(maxWidthDp * d));
        int horizontal = Math.round(9 * d);
        int vertical = Math.round(2 * d);
        banner.setPadding(horizontal, vertical, horizontal, vertical);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xeb2d4141);
        background.setCornerRadius(6 * d);
        banner.setBackground(background);
        banner.setVisibility(View.GONE);
        return banner;
    }

    /**
     * A null status hides the banner; any other text shows it.
     */
    private void showUpdateStatus(String status) {
        updateStatus.setText(status);
        updateStatus.setVisibility(status == null ? View.GONE : View.VISIBLE);
    }

    private void addCheckpointButtons(FrameLayout root) {
        // Buttons sit 104dp and 192dp from the start edge, 84dp and 96dp wide, 4dp from the top.
        checkpointButton = addCheckpointButton(root, "Этапы", 104, 84, view -> showBirthdayCheckpoints());
        easterEggButton = addCheckpointButton(root, "Пасхалки", 192, 96, view -> showEasterEggCheckpoints());
    }

    private Button addCheckpointButton(FrameLayout root, String label, int leftDp, int widthDp,
            View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(12);
        button.setTextColor(0xffffffff);
        button.setBackgroundTintList(ColorStateList.valueOf(0xe6324444));
        // Both minimum heights are zeroed so the explicit 40dp height from the layout params is
        // not enlarged.
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(0, 0, 0, 0);
        button.setOnClickListener(listener);
        float density = getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Math.round(widthDp * density), Math.round(40 * density), Gravity.TOP | Gravity.START);
        params.setMarginStart(Math.round(leftDp * density));
        params.topMargin = Math.round(4 * density);
        root.addView(button, params);
        return button;
    }

    private void setCheckpointButtonsVisibility(int visibility) {
        if (checkpointButton != null) checkpointButton.setVisibility(visibility);
        if (easterEggButton != null) easterEggButton.setVisibility(visibility);
    }

    /**
     * Merges two enum lists into one menu. Birthday checkpoints come first and traversal
     * checkpoints follow. Example: with 5 birthday entries, item 6 maps to movement[1].
     */
    private void showBirthdayCheckpoints() {
        BirthdayCheckpoint[] checkpoints = BirthdayCheckpoint.values();
        TraversalCheckpoint[] movement = TraversalCheckpoint.values();
        String[] labels = new String[checkpoints.length + movement.length];
        for (int index = 0; index < checkpoints.length; index++) {
            labels[index] = checkpoints[index].label;
        }
        for (int index = 0; index < movement.length; index++) {
            labels[checkpoints.length + index] = movement[index].label;
        }
        showCheckpointPanel("Этапы сценария", labels, (dialog, index) -> {
            if (index < checkpoints.length) {
                beginBirthdayCheckpoint(checkpoints[index]);
            } else {
                TraversalCheckpoint checkpoint = movement[index - checkpoints.length];
                beginCheckpoint(() -> scene.jumpToTraversalCheckpoint(checkpoint));
            }
        });
    }

    private void showEasterEggCheckpoints() {
        EasterEggCheckpoint[] checkpoints = EasterEggCheckpoint.values();
        String[] labels = new String[checkpoints.length];
        for (int index = 0; index < checkpoints.length; index++) labels[index] = checkpoints[index].label;
        showCheckpointPanel("Пасхалки", labels, (dialog, index) ->
                beginEasterEggCheckpoint(checkpoints[index]));
    }

    private void showCheckpointPanel(String title, String[] labels,
            DialogInterface.OnClickListener listener) {
        boolean debugBuild = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // The panel opens only in debug builds, after the scene is ready, and never during a jump
        // or a non-gameplay cutscene.
        if (!debugBuild || !scene.ready || checkpointBusy || inCutscene()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title).setItems(labels, listener)
                .setNegativeButton("Закрыть", null);
        // The return option appears only while an ordinary-run snapshot exists.
        if (ordinaryRun != null) {
            builder.setNeutralButton("Вернуться к прохождению",
                    (dialog, which) -> returnToBirthdayRun());
        }
        openPanel(builder.create());
    }

    private void beginBirthdayCheckpoint(BirthdayCheckpoint checkpoint) {
        beginCheckpoint(() -> scene.jumpToBirthdayCheckpoint(checkpoint));
    }

    private void beginEasterEggCheckpoint(EasterEggCheckpoint checkpoint) {
        beginCheckpoint(() -> scene.jumpToEasterEggCheckpoint(checkpoint));
    }

    /**
     * Sets checkpointBusy and cancels the frame callback before touching the scene. The first jump
     * snapshots the current run and writes it to preferences. The placement then runs on the GL
     * thread, and the result is handled on the UI thread.
     */
    private void beginCheckpoint(CheckpointPlacement placement) {
        if (checkpointBusy || inCutscene()) {
            return;
        }
        checkpointBusy = true;
        resetInteraction();
        nextFrame();
        boolean firstCheckpoint = ordinaryRun == null;
        if (firstCheckpoint) {
            ordinaryRun = new Bundle();
            saveRun(ordinaryRun);
            persistRun(ordinaryRun);
        }
        surface.queueEvent(() -> {
            boolean placed = placement.place();
            runOnUiThread(() -> {
                // The activity can be destroyed while the GL event is queued or running, so the
                // result is dropped then.
                if (isDestroyed()) {
                    return;
                }
                if (placed) {
                    // A successful placement discards any queued or resumable clip so it does not
                    // start at the new spot.
                    pendingCutscene = null;
                    restoredCutscenePosition = 0;
                } else {
                    // When the first placement fails, the snapshot is discarded so the run
                    // continues as an ordinary one with progress writes enabled.
                    if (firstCheckpoint) ordinaryRun = null;
                    Toast.makeText(this, "У цели сейчас нет свободного подхода",
                            Toast.LENGTH_SHORT).show();
                }
                resumeAfterCheckpoint();
            });
        });
    }

    /**
     * Replays the stored snapshot into the scene on the GL thread. Missing pose keys (saveRun
     * skips them while the scene is not ready) fall back to pitch 0.035 and camera distance 3.85.
     */
    private void returnToBirthdayRun() {
        if (ordinaryRun == null || checkpointBusy || inCutscene()) {
            return;
        }
        checkpointBusy = true;
        resetInteraction();
        nextFrame();
        Bundle source = ordinaryRun;
        surface.queueEvent(() -> {
            scene.birthday.restoreState(source.getInt(BIRTHDAY_PROGRESS));
            scene.easterEggs.restore(source.getInt(EASTER_EGGS), source.getInt(TRAVERSAL));
            scene.restoreTraversalProgress(source.getInt(TRAVERSAL));
            scene.birthday.restoreMarkChase(source.getFloatArray(MARK_CHASE));
            scene.inventory.restoreState(source.getInt("inventory"));
            scene.vitals.restore(source.getInt("health", 100));
            scene.couriers.progress.restore(source.getInt("territoryProgress"));
            scene.setTerritoryMode(source.getBoolean("territoryMode", true));
            scene.day.setHour(source.getFloat("dayHour", 12F));
            scene.restoreBirthdayPosition(source.getFloat("x"), source.getFloat("y"),
                    source.getFloat("z"), source.getFloat("yaw"), source.getFloat("heading"),
                    source.getFloat("pitch", 0.035F),
                    source.getFloat("cameraDistance", 3.85F),
                    source.getFloatArray("rides"), source.getFloatArray("water"));
            runOnUiThread(() -> {
                if (isDestroyed()) {
                    return;
                }
                pendingCutscene = source.getString(BIRTHDAY_CUTSCENE);
                restoredCutscenePosition = source.getInt(CUTSCENE_POSITION);
                savedBirthdayProgress = source.getInt(BIRTHDAY_PROGRESS);
                // Read from the scene after restore rather than from the Bundle, so the next
                // storeEasterEggProgress compares against the mask actually in effect.
                savedEasterEggs = scene.easterEggs.mask();
                savedTraversal = source.getInt(TRAVERSAL);
                // Clearing the snapshot switches progress writes back on for the frames that
                // follow.
                ordinaryRun = null;
                resumeAfterCheckpoint();
            });
        });
    }

    /**
     * checkpointBusy is cleared first because applyProfile and nextFrame both check it before
     * hinting fps and posting the frame callback.
     */
    private void resumeAfterCheckpoint() {
        checkpointBusy = false;
        denisVoice.stop();
        nextVoiceCheck = 0;
        resetInteraction();
        applyProfile();
        nextFrame();
        immersive();
    }

    /**
     * controls.reset also cancels any held voice session; the frame clock and fps samples restart
     * so the pause is not counted as a slow frame.
     */
    private void resetInteraction() {
        mouseDrag.reset();
        controls.reset();
        frameClock.reset();
        profile.resetSamples();
    }

    /**
     * The fixed buffer size is applied only when both sides are positive and differ from the last
     * applied size. The fps hint is 0 while inactive, while a panel is open or during a jump. It
     * needs API 30 and is recorded only once delivered to a valid surface.
     */
    private void applyProfile() {
        int width = profile.bufferWidth();
        int height = profile.bufferHeight();
        if (width > 0 && height > 0 && (width != bufferWidth || height != bufferHeight)) {
            bufferWidth = width;
            bufferHeight = height;
            surface.getHolder().setFixedSize(width, height);
        }
        int targetFps = active && panel == null && !checkpointBusy ? profile.targetFps() : 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && hasSurface && hintedFps != targetFps) {
            Surface outputSurface = surface.getHolder().getSurface();
            if (outputSurface.isValid()) {
                outputSurface.setFrameRate(targetFps, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
                hintedFps = targetFps;
            }
        }
    }

    /**
     * The callback is always removed first so repeated calls never queue it twice; it is reposted
     * only when every run condition holds.
     */
    private void nextFrame() {
        Choreographer choreographer = Choreographer.getInstance();
        choreographer.removeFrameCallback(this);
        if (active && hasSurface && panel == null && !checkpointBusy) {
            spaceReadySince = SystemClock.uptimeMillis();
            choreographer.postFrameCallback(this);
        }
    }

    private void openPanel(AlertDialog dialog) {
        openPanel(dialog, null);
    }

    /**
     * Marks the dialog as the current panel and silences all audio and voice input before showing
     * it. Escape dismisses on its first down event and every Escape event is consumed.
     */
    private void openPanel(AlertDialog dialog, Runnable afterClose) {
        panel = dialog;
        dialog.setOnKeyListener((sheet, code, event) -> {
            if (code != KeyEvent.KEYCODE_ESCAPE) return false;
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                sheet.dismiss();
            }
            return true;
        });
        birthdayAudio.stop();
        denisVoice.pause();
        motorcycleAmbience.pause();
        hallMusic.stop();
        hallDoorAudio.pause();
        stopVoice();
        stopNpcSpeech();
        resetInteraction();
        applyProfile();
        nextFrame();
        dialog.setOnDismissListener(sheet -> {
            // When a button in this dialog opened another panel, panel already points to the new
            // dialog, so this late dismissal must not resume the game.
            if (panel != dialog) {
                return;
            }
            panel = null;
            // afterClose runs before frames resume, so its work, such as queuing a phrase or
            // marking a note read, is in place for the first frame.
            if (afterClose != null && !isFinishing() && !isDestroyed()) {
                afterClose.run();
            }
            scene.resetPresentationTime();
            nextVoiceCheck = 0;
            resetInteraction();
            applyProfile();
            nextFrame();
            immersive();
        });
        dialog.show();
    }

    private void sources() {
        float[] boundary = scene.world.boundary;
        // Shoelace formula over the boundary ring; the result is twice the area in square metres.
        double area = 0;
        // boundary holds flat x,z pairs; i starts at the last pair so the first term closes the
        // ring. Example: a 1000 m square sums to 2,000,000, giving 1.000 km² after dividing by 2
        // and by 1,000,000.
        for (int i = boundary.length - 2, j = 0; j < boundary.length; i = j, j += 2) {
            area += boundary[i] * (double) boundary[j + 1] - boundary[i + 1] * (double) boundary[j];
        }
        String size = String.format(new Locale("ru", "RU"), "%.3f км²",
                Math.abs(area) / 2_000_000);
        openPanel(new AlertDialog.Builder(this)
                .setTitle("Об участке")
                .setMessage("Жемчужная Плаза, Петергофское шоссе, 51А. "
                        + "Площадь игрового района — " + size + ".\n\n"
                        + "Карта © участники OpenStreetMap, ODbL 1.0.\n"
                        + "www.openstreetmap.org/copyright\n\n"
                        + "Фотографии Плазы, улиц Катерников и Адмирала Трибуца "
                        + "и делового центра © Илья Сергеев, 2014. "
                        + "Балконы у Матисова канала © Марина Лебедева, 2016. "
                        + "Фотографии с Wikimedia Commons выправлены по "
                        + "перспективе для игровых фасадов. CC BY-SA 4.0.\n"
                        + "creativecommons.org/licenses/by-sa/4.0/\n\n"
                        + "Небо и покрытия — Poly Haven и ambientCG, CC0. "
                        + "Шаги — stepsound и walknoise, CC BY 3.0. "
                        + "Ходьба и бег — CMU Motion Capture Database. "
                        + "Контроллер использует части three.js, MIT.")
                .setPositiveButton("К игре", null)
                .create());
    }

    private void showMap() {
        String clock = scene.day.clockText();
        View overview = scene.map.overview(this, scene.world.boundary,
                scene.hudX, scene.hudZ, scene.hudHeading,
                scene.territoryMode() ? scene.couriers.progress : null, scene.birthday.stage(),
                scene.markGoalX, scene.markGoalZ, scene.npcGuidance());
        openPanel(new AlertDialog.Builder(this)
                .setTitle("Балтийская жемчужина · " + clock)
                .setView(overview)
                .setNeutralButton("Источники", (dialog, which) -> sources())
                .setNegativeButton("День", (dialog, which) -> {
                    // Resets the clock to noon and stores it only during an ordinary run.
                    scene.day.setHour(12F);
                    if (ordinaryRun == null) {
                        getPreferences(MODE_PRIVATE).edit()
                                .putFloat("dayHour", 12F)
                                .apply();
                    }
                })
                .setPositiveButton("К игре", null)
                .create());
    }

    private void showBirthdayChecklist() {
        openPanel(new AlertDialog.Builder(this)
                .setTitle("Собрать пацанов")
                .setMessage(scene.birthday.checklist())
                .setPositiveButton("К игре", null)
                .create());
    }

    private void toggleBlades() {
        // Preferences are written only when setEquipped returns true and no checkpoint snapshot is
        // active.
        if (scene.inventory.setEquipped(!scene.inventory.isEquipped()) && ordinaryRun == null) {
            getPreferences(MODE_PRIVATE).edit()
                    .putInt("inventory", scene.inventory.saveState())
                    .apply();
        }
    }

    /**
     * When called from doFrame for an unread note, gameIsSuspended is true. Closing the dialog
     * then marks the note read and stores progress. Touches outside the dialog do not close it.
     */
    private void showSeryogaNote(boolean gameIsSuspended) {
        float d = getResources().getDisplayMetrics().density;
        TextView note = new TextView(this);
        note.setText("Денис, без вопросов, подойди к КБ, нужна твоя помощь. быстро.");
        note.setTextSize(22);
        note.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        note.setTextColor(0xff3b2b24);
        note.setLineSpacing(3 * d, 1);
        int padding = Math.round(22 * d);
        note.setPadding(padding, padding, padding, padding);
        GradientDrawable paper = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] {0xfffbf1d8, 0xffead7a9});
        paper.setCornerRadius(4 * d);
        paper.setStroke(Math.max(1, Math.round(d)), 0xffbca376);
        note.setBackground(paper);

        ScrollView paperView = new ScrollView(this);
        int inset = Math.round(18 * d);
        paperView.setPadding(inset, Math.round(6 * d), inset, Math.round(8 * d));
        paperView.addView(note, new FrameLayout.LayoutParams(-1, -2));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(SERYOGA_NOTE_TITLE)
                .setView(paperView)
                .setPositiveButton(gameIsSuspended ? "К КБ" : "К игре", null)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        openPanel(dialog, gameIsSuspended ? () -> {
            if (scene.birthday.readSeryogaNote()) storeBirthdayProgress();
        } : null);
    }

    private void showInventory() {
        String bladeLabel = scene.inventory.hasItem()
                ? (scene.inventory.isEquipped() ? "Рукопашный бой · убрать клинки" : "Приливные клинки · экипировать")
                : "Пусто · клинки в центральной галерее";
        String territoryLabel = scene.territoryMode()
                ? "Захват территорий · включён" : "Захват территорий · выключен";
        boolean remoteEnabled = getPreferences(MODE_PRIVATE).getBoolean("npcAgentSpeech", false);
        String npcLabel = "DeepSeek · " + (remoteEnabled ? "подключён"
                : "настройки");
        String voiceLabel = "Микрофон рядом · "
                + (!voiceEnabled ? "выключен" : voiceAutomatic ? "автоматически" : "по удержанию");
        // Options 0 to 5 are fixed. The note entry is appended as option 6 only when hasTamedMark
        // is true, and the final else handles it.
        String[] options = {bladeLabel, territoryLabel, npcLabel, voiceLabel, "Графика", "Обновления игры"};
        if (scene.birthday.hasTamedMark()) {
            options = Arrays.copyOf(options, options.length + 1);
            options[options.length - 1] = SERYOGA_NOTE_TITLE;
        }
        openPanel(new AlertDialog.Builder(this)
                .setTitle("Денис Максимыч · инвентарь")
                .setItems(options, (dialog, option) -> {
                    if (option == 0) {
                        toggleBlades();
                    } else if (option == 1) {
                        scene.setTerritoryMode(!scene.territoryMode());
                        if (ordinaryRun == null) {
                            getPreferences(MODE_PRIVATE).edit()
                                    .putBoolean("territoryMode", scene.territoryMode())
                                    .apply();
                        }
                    } else if (option == 2) {
                        showNpcSettings();
                    } else if (option == 3) {
                        showVoiceSettings();
                    } else if (option == 4) {
                        showGraphics();
                    } else if (option == 5) {
                        updates.checkManually();
                    } else {
                        showSeryogaNote(false);
                    }
                })
                .setPositiveButton("К игре", null)
                .create());
    }

    private void showGraphics() {
        // Shows a dash until the profile has measured a frame rate.
        String fps = profile.measuredFps() > 0
                ? String.format(new Locale("ru", "RU"), "%.1f", profile.measuredFps())
                : "—";
        String panelTitle = profile.detailMode() ? "Детализация" : "Авто";
        String details = String.format(Locale.ROOT,
                "%s\n3D-буфер %d×%d · экран %d×%d\n"
                        + "Рендер %s кадров/с · цель %d\n%s\n%s\n"
                        + "Текстуры до %d · глубина %d бит · сглаживание %d×",
                panelTitle, scene.width, scene.height,
                profile.displayWidth(), profile.displayHeight(), fps,
                profile.targetFps(), scene.gpuName, scene.glVersion,
                scene.textureLimit, scene.depthBits, scene.samples);
        openPanel(new AlertDialog.Builder(this)
                .setTitle("Графика")
                .setMessage(details)
                .setPositiveButton("Детализация",
                        (dialog, which) -> setDetailGraphics(true))
                .setNegativeButton("Авто",
                        (dialog, which) -> setDetailGraphics(false))
                .setNeutralButton("К игре", null)
                .create());
    }

    private void setDetailGraphics(boolean detailed) {
        // Preferences are written and the profile reapplied only when setDetailMode reports a
        // change.
        if (profile.setDetailMode(detailed)) {
            getPreferences(MODE_PRIVATE).edit().putBoolean("detailGraphics", detailed).apply();
            applyProfile();
        }
    }

    /**
     * Each checkbox takes effect and persists as soon as it is toggled; the positive button only
     * closes the dialog.
     */
    private void showVoiceSettings() {
        String[] labels = {
                "Микрофон в игре",
                "Автоматически слушать рядом с NPC",
                "Показывать расшифровку в игре"
        };
        boolean[] values = {voiceEnabled, voiceAutomatic, voiceTranscriptEnabled};
        openPanel(new AlertDialog.Builder(this)
                .setTitle("Микрофон рядом")
                .setMultiChoiceItems(labels, values, (dialog, option, state) -> {
                    if (option == 0) {
                        setVoiceEnabled(state);
                    } else if (option == 1) {
                        voiceAutomatic = state;
                        // Switching listening mode allows one new permission prompt in automatic
                        // mode.
                        voicePermissionPrompted = false;
                        getPreferences(MODE_PRIVATE).edit()
                                .putBoolean("voiceAutomatic", voiceAutomatic)
                                .apply();
                    } else {
                        voiceTranscriptEnabled = state;
                        getPreferences(MODE_PRIVATE).edit()
                                .putBoolean("voiceTranscript", voiceTranscriptEnabled)
                                .apply();
                        if (!voiceTranscriptEnabled) clearVoiceTranscript();
                    }
                })
                .setNeutralButton("Проверить микрофон",
                        (dialog, which) -> showMicrophoneCheck())
                .setPositiveButton("Готово", null)
                .create());
    }

    /**
     * True only while the test dialog is both the current panel and on screen.
     */
    private boolean checkingMicrophone() {
        return microphoneCheck != null && panel == microphoneCheck.dialog
                && microphoneCheck.dialog.isShowing();
    }

    /**
     * The dialog's own focus listener starts listening when the dialog gains focus and stops when
     * it loses it, for example behind the permission prompt. On close the check is cleared and
     * voice input stopped.
     */
    private void showMicrophoneCheck() {
        MicrophoneCheck check = new MicrophoneCheck(this);
        microphoneCheck = check;
        openPanel(check.dialog, () -> {
            microphoneCheck = null;
            stopVoice();
        });
        check.dialog.getWindow().getDecorView().getViewTreeObserver()
                .addOnWindowFocusChangeListener(focused -> {
                    if (!checkingMicrophone() || microphoneCheck != check) return;
                    if (focused) updateMicrophoneCheck();
                    else stopVoice();
                });
        if (hasVoicePermission()) {
            updateMicrophoneCheck();
        } else {
            check.showStatus(NpcVoiceInput.Status.PERMISSION_REQUIRED);
            requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO},
                    MICROPHONE_CHECK_PERMISSION);
        }
    }

    /**
     * Listening starts only with permission granted and the test dialog holding window focus.
     */
    private void updateMicrophoneCheck() {
        if (checkingMicrophone() && active && hasVoicePermission()
                && microphoneCheck.dialog.getWindow().getDecorView().hasWindowFocus()) {
            voiceInput.setListening(true);
        }
    }

    /**
     * Compares the recognized text with the cleaned text sent onward. When equal, one line is
     * shown. When the cleaned text is empty, a not-sent line is added; otherwise the sent text is
     * added. The banner hides after 9.5 s.
     */
    private void showVoiceTranscript(String spoken, String accepted) {
        String outgoing = NpcAgent.clean(accepted);
        String detail;
        if (spoken.equals(outgoing)) {
            detail = "";
        } else if (outgoing.isEmpty()) {
            detail = "\nРеплика не передана";
        } else {
            detail = "\nВ диалог · " + outgoing;
        }
        voiceTranscript.setText("Распознано · " + spoken + detail);
        voiceTranscript.setVisibility(View.VISIBLE);
        voiceTranscript.removeCallbacks(expireVoiceTranscript);
        voiceTranscript.postDelayed(expireVoiceTranscript, 9_500);
    }

    private void clearVoiceTranscript() {
        if (voiceTranscript == null) return;
        voiceTranscript.removeCallbacks(expireVoiceTranscript);
        voiceTranscript.setText(null);
        voiceTranscript.setVisibility(View.GONE);
    }

    /**
     * Resets the prompt flag and forces a voice check on the next frame; turning off also stops
     * any listening.
     */
    private void setVoiceEnabled(boolean enabled) {
        voiceEnabled = enabled;
        voicePermissionPrompted = false;
        nextVoiceCheck = 0;
        getPreferences(MODE_PRIVATE).edit()
                .putBoolean("voiceInputEnabled", voiceEnabled)
                .apply();
        if (!voiceEnabled) stopVoice();
    }

    /**
     * NPC speech may play only while the game runs visibly with focus, no panel, no non-gameplay
     * cutscene, a ready scene and a living runner.
     */
    private boolean canPlayNpcSpeech() {
        return active && hasSurface && panel == null && !inCutscene()
                && hasWindowFocus() && scene.ready && scene.vitals.alive();
    }

    private boolean canTalkToNpc() {
        return canPlayNpcSpeech() && scene.voiceNearby;
    }

    private boolean canOpenVoice() {
        return voiceEnabled && canTalkToNpc();
    }

    /**
     * In automatic mode results are used whenever voice may open. In hold mode a hold must be
     * active, and proximity to an NPC is not rechecked.
     */
    private boolean canUseVoiceResult() {
        return voiceAutomatic
                ? canOpenVoice()
                : voiceEnabled && heldVoiceListener >= 0 && canPlayNpcSpeech();
    }

    private boolean showsHoldMicrophone() {
        return voiceEnabled && !voiceAutomatic;
    }

    /**
     * Starts hold-to-talk only in hold mode near a listener, with no hold already active. Without
     * permission it requests it and returns false, so a new press is needed. A failed startHold is
     * rolled back through cancelHeldVoice.
     */
    private boolean beginHeldVoice() {
        if (!showsHoldMicrophone() || !canTalkToNpc() || heldVoiceListener >= 0
                || scene.voiceListenerId < 0) return false;
        if (!hasVoicePermission()) {
            requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, VOICE_PERMISSION);
            return false;
        }
        // The listener id is captured at press time, so phrases stay addressed to this NPC even if
        // another becomes nearest during the hold.
        heldVoiceListener = scene.voiceListenerId;
        scene.heldVoiceListener = heldVoiceListener;
        clearVoiceTranscript();
        takeVoiceFloor();
        motorcycleAmbience.pause();
        if (voiceInput.startHold()) return true;
        cancelHeldVoice();
        return false;
    }

    private void endHeldVoice() {
        // On release, the recording is finished and processed only if its result could still be
        // used; otherwise the session is dropped.
        if (canUseVoiceResult()) {
            voiceInput.finishHold();
        } else {
            cancelHeldVoice();
        }
    }

    private void cancelHeldVoice() {
        // controls.reset calls this on every reset, so it acts only while a hold is active.
        if (heldVoiceListener >= 0) stopVoice();
    }

    /**
     * Opens a typed-message dialog for the nearby NPC, limited to 240 characters. The phrase is
     * kept in a one-element array for the lambda and queued in afterClose only if non-empty.
     */
    private void showNpcMessage() {
        if (!canTalkToNpc()) return;
        takeVoiceFloor();
        EditText field = new EditText(this);
        field.setHint("Денис Максимыч");
        field.setSingleLine();
        field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(240)});
        field.setSaveEnabled(false);
        String[] clickedPhrase = new String[1];
        String listener = scene.voiceListener;
        AlertDialog phone = new AlertDialog.Builder(this)
                .setTitle(listener == null ? "Поговорить с прохожим" : "Разговор · " + listener)
                .setView(field)
                .setPositiveButton("Сказать", (dialog, which) ->
                        clickedPhrase[0] = field.getText().toString().trim())
                .setNegativeButton("К игре", null)
                .create();
        openPanel(phone, () -> {
            if (clickedPhrase[0] != null && !clickedPhrase[0].isEmpty()) {
                // Posted to the controls view so the phrase is queued on a later UI message, after
                // dismissal handling has finished.
                controls.post(() -> scene.queueVoicePhrase(clickedPhrase[0]));
            }
        });
        field.requestFocus();
        // Keeps the soft keyboard open while the dialog is shown.
        phone.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Marks the player as speaking and cancels the current NPC reply, clearing restartNpcSpeech so
     * updateNpcSpeech does not replay it.
     */
    private void takeVoiceFloor() {
        playerSpeaking = true;
        scene.playerVoiceSpeaking(true);
        if (playingNpcSpeech != null) {
            playingNpcSpeech.cancelled = true;
        }
        npcOutput.stop();
        playingNpcSpeech = null;
        restartNpcSpeech = false;
        voiceInput.setNpcPlayback(null);
        controls.invalidate();
    }

    private void finishPlayerSpeech() {
        if (!playerSpeaking) return;
        playerSpeaking = false;
        scene.playerVoiceSpeaking(false);
    }

    /**
     * Called each focused frame. It keeps NPC speech paused while the player speaks. When story
     * audio is silent, it reports progress on the line playing, finishes a played line, or starts
     * the next one; otherwise it interrupts playback.
     */
    private void updateNpcSpeech(boolean storyVoiceCanPlay) {
        if (playerSpeaking || scene.voiceFloorPending()) return;
        if (storyVoiceCanPlay && canPlayNpcSpeech()) {
            if (playingNpcSpeech != null && playingNpcSpeech.cancelled) {
                npcOutput.stop();
                playingNpcSpeech = null;
                restartNpcSpeech = false;
            }
            if (npcOutput.isSpeaking()) {
                playingNpcSpeech.reportPlayback(npcOutput.playbackProgress());
                return;
            }
            // A line that finished playing is reported as complete (1) every frame until the
            // speech object marks it handled.
            if (playingNpcSpeech != null && !restartNpcSpeech && !playingNpcSpeech.playbackHandled) {
                playingNpcSpeech.reportPlayback(1);
                return;
            }
            boolean continuingSpeech = restartNpcSpeech;
            NpcEncounters.Speech speech = continuingSpeech
                    ? playingNpcSpeech
                    : scene.encounters.pollSpokenReply();
            restartNpcSpeech = false;
            playingNpcSpeech = speech;
            if (speech == null) return;
            // -1 marks the line as not yet audibly started; progress values follow once npcOutput
            // is speaking.
            speech.reportPlayback(-1);
            npcOutput.play(speech.line, speech.actor.ordinal(), speech.mood);
        } else {
            stopNpcSpeech();
        }
    }

    /**
     * Interrupting a non-cancelled line sets it to replay from the start, and its reported
     * progress returns to -1.
     */
    private void stopNpcSpeech() {
        if (npcOutput != null && npcOutput.isSpeaking()) {
            npcOutput.stop();
            restartNpcSpeech = playingNpcSpeech != null && !playingNpcSpeech.cancelled;
            if (restartNpcSpeech) {
                playingNpcSpeech.reportPlayback(-1);
            }
        }
    }

    /**
     * A caption is shown only once audio has actually started. It is hidden while another spoken
     * reply waits in the queue; otherwise the encounter's current speech is shown if it was
     * spoken.
     */
    private NpcEncounters.Speech npcCaption() {
        if (playerSpeaking || scene.voiceFloorPending()) return null;
        if (npcOutput.isSpeaking() && playingNpcSpeech != null && !playingNpcSpeech.cancelled) {
            return npcOutput.playbackStarted() ? playingNpcSpeech : null;
        }
        if (scene.encounters.hasSpokenReply()) return null;
        NpcEncounters.Speech current = scene.encounters.speech();
        return current != null && current.spoken ? current : null;
    }

    private boolean hasVoicePermission() {
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Tolerates running before controls or voiceInput exist, since resets can happen during setup.
     */
    private void stopVoice() {
        clearVoiceTranscript();
        heldVoiceListener = -1;
        scene.heldVoiceListener = -1;
        if (controls != null) controls.micId = -1;
        if (voiceInput == null) return;
        voiceInput.setListening(false);
        voiceInput.setNpcPlayback(null);
        finishPlayerSpeech();
        scene.clearVoicePhrase();
    }

    /**
     * Hold mode drops an active hold once its result is unusable or permission is gone. Automatic
     * mode listens whenever voice may open. Without permission it stops voice and prompts once.
     */
    private void updateVoiceInput() {
        if (!voiceAutomatic) {
            if (heldVoiceListener >= 0 && (!canUseVoiceResult() || !hasVoicePermission())) {
                cancelHeldVoice();
            }
            return;
        }
        if (!canOpenVoice()) {
            voiceInput.setListening(false);
        } else if (hasVoicePermission()) {
            voiceInput.setListening(true);
        } else {
            stopVoice();
            if (!voicePermissionPrompted) {
                voicePermissionPrompted = true;
                requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO},
                        VOICE_PERMISSION);
            }
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        if (requestCode == MICROPHONE_CHECK_PERMISSION) {
            if (checkingMicrophone()) {
                if (hasVoicePermission()) updateMicrophoneCheck();
                else microphoneCheck.showStatus(NpcVoiceInput.Status.PERMISSION_REQUIRED);
            }
            return;
        }
        if (requestCode != VOICE_PERMISSION) return;
        // In automatic mode a denial or an empty result turns the microphone feature off and
        // stores that choice.
        if (voiceAutomatic && (results.length == 0 || results[0] != PackageManager.PERMISSION_GRANTED)) {
            setVoiceEnabled(false);
        }
        // Forces updateVoiceInput on the next frame to act on the new permission state.
        nextVoiceCheck = 0;
    }

    private void setNpcRemote(boolean enabled) {
        getPreferences(MODE_PRIVATE).edit()
                .putBoolean("npcAgentSpeech", enabled).apply();
        // The choice is always stored, but remote speech is enabled in the scene only while the
        // activity is active.
        scene.encounters.setRemoteEnabled(active && enabled, enabled);
    }

    private void showNpcSettings() {
        // Remembers the panel open at click time; the result is shown only if that panel or none
        // is still current.
        AlertDialog source = panel;
        // Reads the key status on keyWork and builds the matching dialog on the UI thread. With no
        // key it goes straight to key entry. An unreadable personal key offers replace or delete.
        // Otherwise it shows whether remote speech is on, with an on/off button.
        keyWork.execute(() -> {
            NpcKeyStore.Source status = scene.npcKeys.source();
            runOnUiThread(() -> {
                if (!active || isFinishing() || isDestroyed()
                        || (panel != null && panel != source)) return;
                if (status == NpcKeyStore.Source.NONE) {
                    showNpcKeyEntry();
                    return;
                }
                AlertDialog.Builder origin = new AlertDialog.Builder(this)
                        .setTitle("DeepSeek V4 Flash");
                boolean hasLocalKey = status == NpcKeyStore.Source.PERSONAL_UNAVAILABLE;
                if (hasLocalKey) {
                    origin.setMessage("Не удалось прочитать сохранённый ключ.")
                            .setPositiveButton("Заменить ключ", (dialog, id) -> showNpcKeyEntry())
                            .setNegativeButton("Удалить ключ", (dialog, id) -> deleteNpcKey())
                            .setNeutralButton("К игре", null);
                    openPanel(origin.create());
                    return;
                }
                boolean enabled = getPreferences(MODE_PRIVATE)
                        .getBoolean("npcAgentSpeech", false);
                boolean personalSource = status == NpcKeyStore.Source.PERSONAL;
                if (personalSource) {
                    origin.setMessage(enabled
                                    ? "Подключён через AITunnel. Игра использует личный ключ."
                                    : "Личный ключ сохранён. Можно подключить "
                                    + "DeepSeek одним нажатием.")
                            .setNeutralButton("Заменить ключ", (dialog, id) -> showNpcKeyEntry())
                            .setNegativeButton("Удалить ключ", (dialog, id) -> deleteNpcKey());
                } else {
                    boolean personalProblem =
                            status == NpcKeyStore.Source.PUBLIC_TEST_WITH_UNAVAILABLE_PERSONAL;
                    String shared = enabled ? "Подключён общий доступ через AITunnel."
                            : "Общий доступ выключен.";
                    if (personalProblem) {
                        shared += " Сохранённый личный ключ недоступен.";
                    }
                    origin.setMessage(shared + "\n\n"
                                    + "DeepSeek выбирает занятия ближайшим жителям и "
                                    + "отвечает на реплики Дениса. Получает этап сюжета, "
                                    + "вымышленное имя, занятия и историю разговора. "
                                    + "Микрофон распознаёт речь на устройстве.")
                            .setNeutralButton(personalProblem ? "Заменить свой ключ" : "Ввести свой ключ",
                                    (dialog, id) -> showNpcKeyEntry())
                            .setNegativeButton(enabled ? "Отключить" : "К игре",
                                    (dialog, id) -> {
                                if (enabled) setNpcRemote(false);
                            });
                }
                openPanel(origin.setPositiveButton(enabled ? "К игре" : "Подключить",
                                (dialog, id) -> {
                            if (!enabled) setNpcRemote(true);
                        }).create());
            });
        });
    }

    /**
     * Turns remote speech off before the key is removed in the background, then reports the result
     * if the activity still exists.
     */
    private void deleteNpcKey() {
        setNpcRemote(false);
        keyWork.execute(() -> {
            boolean removed = scene.npcKeys.clear();
            runOnUiThread(() -> {
                if (!isDestroyed()) {
                    Toast.makeText(this, removed
                            ? "Ключ удалён" : "Не удалось удалить ключ",
                            Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    /**
     * The key dialog is marked FLAG_SECURE, and the key field is a password field excluded from
     * saved state.
     */
    private void showNpcKeyEntry() {
        EditText field = new EditText(this);
        field.setHint("Ключ AITunnel");
        field.setSingleLine();
        field.setSaveEnabled(false);
        field.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AlertDialog entry = new AlertDialog.Builder(this)
                .setTitle("DeepSeek V4 Flash через AITunnel")
                .setMessage("Введите ключ один раз. При подключении DeepSeek выбирает "
                        + "занятия ближайшим жителям и отвечает на реплики Дениса. "
                        + "Получает этап сюжета, вымышленное имя, занятия и историю "
                        + "разговора. Микрофон распознаёт речь на устройстве.")
                .setView(field)
                .setPositiveButton("Подключить", null)
                .setNegativeButton("Закрыть", null)
                .create();
        openPanel(entry);
        entry.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // The button listener is set after show so invalid input or a failed save leaves the
        // dialog open. Both buttons and cancelling are disabled while the save runs.
        entry.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            String value = field.getText().toString().trim();
            if (value.isEmpty()) {
                field.setError("Введите ключ AITunnel");
                return;
            }
            entry.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            entry.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
            entry.setCancelable(false);
            keyWork.execute(() -> {
                boolean saved = scene.npcKeys.save(value);
                runOnUiThread(() -> {
                    // After a successful save, the enable flag is written directly if the activity
                    // was destroyed; otherwise setNpcRemote both stores it and applies it.
                    if (saved) {
                        if (isDestroyed()) {
                            getPreferences(MODE_PRIVATE).edit()
                                    .putBoolean("npcAgentSpeech", true)
                                    .apply();
                        } else {
                            setNpcRemote(true);
                        }
                    }
                    if (isDestroyed() || !entry.isShowing()) return;
                    if (saved) {
                        // The field is cleared before dismissal on success; on failure the dialog
                        // is unlocked and shows an error.
                        field.getText().clear();
                        entry.dismiss();
                    } else {
                        entry.setCancelable(true);
                        entry.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        entry.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                        field.setError("Ключ не сохранён. Проверьте формат.");
                    }
                });
            });
        });
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // During a checkpoint jump the ordinary snapshot is saved, so a recreated activity comes
        // back to the normal run with no snapshot pending.
        if (ordinaryRun != null) out.putAll(ordinaryRun);
        else saveRun(out);
    }

    /**
     * A known shot yields its clip id. Otherwise the unread-note tag is used if the progress still
     * holds that note, else null, meaning no pose is worth keeping.
     */
    private static String storyPoseTag(String cutscene, int birthdayProgress) {
        if (LiveCutscene.Shot.forClip(cutscene) != null) return cutscene;
        return BirthdayScenario.savesUnreadSeryogaNote(birthdayProgress)
                ? SERYOGA_NOTE_POSE : null;
    }

    /**
     * Returns a stored pose only if its tag matches the current story tag. The NaN default makes
     * any missing or non-finite field reject the whole pose.
     */
    private Bundle readLivePose(SharedPreferences saves) {
        String tag = storyPoseTag(pendingCutscene, scene.birthday.saveState());
        if (tag == null || !tag.equals(saves.getString(LIVE_POSE_CLIP, null))) return null;
        Bundle pose = new Bundle();
        for (String field : LIVE_POSE_FIELDS) {
            float value = saves.getFloat(LIVE_POSE_CLIP + "." + field, Float.NaN);
            if (!Float.isFinite(value)) return null;
            pose.putFloat(field, value);
        }
        return pose;
    }

    private void restoreRunnerPose(Bundle pose) {
        float exactX = pose.getFloat("x", scene.world.spawnX);
        float exactZ = pose.getFloat("z", scene.world.spawnZ);
        float exactY = pose.getFloat("y", scene.world.floor(exactX, exactZ));
        // The saved position is applied only where the world has a walkable floor near the saved
        // height; otherwise the runner keeps the position set before the call.
        float support = scene.world.floorNear(exactX, exactZ, exactY);
        if (Float.isFinite(support) && scene.world.walkable(exactX, exactZ, support)) {
            scene.runner.x = exactX;
            scene.runner.z = exactZ;
            scene.runner.y = support;
        }
        scene.yaw = pose.getFloat("yaw", scene.world.spawnYaw);
        scene.runner.heading = pose.getFloat("heading", scene.yaw);
        // Pitch and camera distance are restored only for a story pose; an ordinary resume keeps
        // the scene's own camera defaults.
        boolean conversationPose = storyPoseTag(pendingCutscene,
                scene.birthday.saveState()) != null;
        if (conversationPose) {
            scene.pitch = pose.getFloat("pitch", 0.035F);
            scene.desiredDistance = pose.getFloat("cameraDistance",
                    3.85F);
        }
    }

    /**
     * Writes the full run into the Bundle while holding the scene.rides monitor. A cutscene that
     * finished but was not yet collected counts as completed, so its clip and position are saved
     * cleared.
     */
    private void saveRun(Bundle out) {
        synchronized (scene.rides) {
            LiveCutscene playing = scene.liveCutscene;
            boolean runComplete = playing != null && playing.finishedForSave();
            out.putInt(BIRTHDAY_PROGRESS,
                    scene.birthday.saveAfterCutscene(runComplete ? pendingCutscene : null));
            out.putInt(EASTER_EGGS, scene.easterEggs.mask());
            out.putInt(TRAVERSAL, scene.traversalProgress());
            out.putFloatArray(MARK_CHASE, scene.birthday.saveMarkChase());
            out.putString(BIRTHDAY_CUTSCENE, runComplete ? null : pendingCutscene);
            out.putInt(CUTSCENE_POSITION, runComplete ? 0 : birthdayCutscenePosition());
            out.putInt(LIVE_TIMELINE, LiveCutscene.TIMELINE_REVISION);
            out.putFloat("dayHour", scene.day.hour());
            out.putInt("inventory", scene.inventory.saveState());
            out.putInt("health", scene.vitals.health());
            out.putInt("territoryProgress", scene.couriers.progress.snapshot());
            out.putBoolean("territoryMode", scene.territoryMode());
            // Before the scene is ready no pose, ride or water keys are written; readers then fall
            // back to their defaults.
            if (!scene.ready) return;
            Runner location = scene.locationForSave();
            FenceClimb climb = location.climb;
            // While climbing a fence, the climb's safe position and heading are saved instead of
            // the mid-climb pose.
            boolean climbing = climb.active();
            out.putFloat("x", climbing ? climb.safeX() : location.x);
            out.putFloat("z", climbing ? climb.safeZ() : location.z);
            out.putFloat("y", climbing ? climb.safeY() : location.y);
            out.putFloat("yaw", scene.hudYaw);
            out.putFloat("heading", climbing ? climb.safeHeading() : location.heading);
            out.putFloat("pitch", scene.pitch);
            out.putFloat("cameraDistance", scene.desiredDistance);
            out.putFloatArray("rides", scene.rides.snapshot());
            out.putFloatArray("water", scene.water.snapshot());
        }
    }

    /**
     * Copies a run Bundle into preferences. Egg and traversal values fall back to the last stored
     * ones if the Bundle lacks them.
     */
    private void persistRun(Bundle run) {
        String clip = run.getString(BIRTHDAY_CUTSCENE);
        SharedPreferences.Editor edit = getPreferences(MODE_PRIVATE).edit()
                .putFloat("dayHour", run.getFloat("dayHour"))
                .putInt("inventory", run.getInt("inventory"))
                .putInt("health", run.getInt("health"))
                .putInt("territoryProgress", run.getInt("territoryProgress"))
                .putInt(BIRTHDAY_PROGRESS, run.getInt(BIRTHDAY_PROGRESS))
                .putInt(EASTER_EGGS, run.getInt(EASTER_EGGS, savedEasterEggs))
                .putInt(TRAVERSAL, run.getInt(TRAVERSAL, savedTraversal))
                .putString(BIRTHDAY_CUTSCENE, clip)
                .putInt(CUTSCENE_POSITION, run.getInt(CUTSCENE_POSITION))
                .putInt(LIVE_TIMELINE, LiveCutscene.TIMELINE_REVISION);
        String pose = storyPoseTag(clip, run.getInt(BIRTHDAY_PROGRESS));
        // The pose is stored only for a story tag and only if the run holds a position; otherwise
        // the tag is removed, so readLivePose finds no match.
        if (pose != null && run.containsKey("x")) {
            edit.putString(LIVE_POSE_CLIP, pose);
            for (String field : LIVE_POSE_FIELDS) {
                edit.putFloat(LIVE_POSE_CLIP + "." + field, run.getFloat(field));
            }
        } else {
            edit.remove(LIVE_POSE_CLIP);
        }
        edit.apply();
    }

    /**
     * Same gate as frames, plus no non-gameplay cutscene and window focus.
     */
    private boolean acceptsDesktopInput() {
        return active && hasSurface && panel == null && !inCutscene()
                && !checkpointBusy && hasWindowFocus();
    }

    private void requestMountedPocketHint() {
        // Runs on the GL thread through the surface event queue.
        surface.queueEvent(scene::askMountedPocketHint);
    }

    private void showDesktopPause() {
        openPanel(new AlertDialog.Builder(this)
                .setTitle("Пауза")
                .setNeutralButton("Карта", (sheet, which) -> showMap())
                .setNegativeButton("Инвентарь", (sheet, which) -> showInventory())
                .setPositiveButton("К игре", null)
                .create());
    }

    /**
     * Escape is consumed whenever the game is active with a surface. It skips a cutscene first,
     * then cancels a mouse drag, and only then opens the pause panel. Space jumps on its first
     * press and records the press time for onKeyUp.
     */
    @Override public boolean onKeyDown(int code, KeyEvent event) {
        if (code == KeyEvent.KEYCODE_ESCAPE && active && hasSurface) {
            if (event.getRepeatCount() == 0 && !skipCutscene() && !mouseDrag.cancel()
                    && acceptsDesktopInput()) {
                showDesktopPause();
            }
            return true;
        }
        if (code == KeyEvent.KEYCODE_SPACE && active && hasSurface
                && panel == null && !checkpointBusy && !inCutscene()) {
            handledSpaceTime = Math.max(handledSpaceTime, event.getDownTime());
            if (event.getRepeatCount() == 0) scene.jump();
            return true;
        }
        if (acceptsDesktopInput()) {
            // Scene key bindings get the first chance; the letters below handle only keys the
            // scene did not take.
            if (scene.desktopKeyDown(code, event.getRepeatCount())) return true;
            switch (code) {
                case KeyEvent.KEYCODE_F:
                    if (event.getRepeatCount() == 0) scene.attack();
                    return true;
                case KeyEvent.KEYCODE_M:
                    if (event.getRepeatCount() == 0) showMap();
                    return true;
                case KeyEvent.KEYCODE_Q:
                    // Q and Y fall through to the default handling when their action is
                    // unavailable instead of being consumed.
                    if (!scene.mountedPocketHintAvailable()) break;
                    if (event.getRepeatCount() == 0) requestMountedPocketHint();
                    return true;
                case KeyEvent.KEYCODE_R:
                    if (event.getRepeatCount() == 0) toggleBlades();
                    return true;
                case KeyEvent.KEYCODE_Y:
                    if (!canTalkToNpc()) break;
                    if (event.getRepeatCount() == 0) showNpcMessage();
                    return true;
                case KeyEvent.KEYCODE_F2:
                    if (event.getRepeatCount() == 0) showBirthdayCheckpoints();
                    return true;
                case KeyEvent.KEYCODE_I:
                    if (event.getRepeatCount() == 0) showInventory();
                    return true;
            }
        }
        return super.onKeyDown(code, event);
    }

    @Override public boolean onKeyUp(int code, KeyEvent event) {
        // Key releases go to the scene before any other check, even while a panel is open.
        if (scene != null && scene.desktopKeyUp(code)) return true;
        if (code == KeyEvent.KEYCODE_ESCAPE && active && hasSurface) return true;
        if (code == KeyEvent.KEYCODE_SPACE && active && hasSurface && panel == null
                && !checkpointBusy && !inCutscene()) {
            long keyTime = event.getDownTime();
            // A release climbs only for a press not handled by onKeyDown, started after frames
            // last resumed, in a focused window and not cancelled.
            if (keyTime > handledSpaceTime
                    && keyTime >= spaceReadySince
                    && hasWindowFocus()
                    && !event.isCanceled()) {
                handledSpaceTime = keyTime;
                scene.climbOnSpaceRelease();
            }
            return true;
        }
        return super.onKeyUp(code, event);
    }

    // Dragging with the secondary mouse button turns the camera.
    private boolean desktopMouse(MotionEvent event) {
        if (!event.isFromSource(InputDevice.SOURCE_MOUSE) || !acceptsDesktopInput()) {
            return false;
        }
        int action = event.getActionMasked();
        // Aiming starts from the current button state, then explicit secondary press or release
        // events, and any up or cancel, override it.
        boolean aimingWithMouse = (event.getButtonState()
                & MotionEvent.BUTTON_SECONDARY) != 0;
        boolean buttonChanged = action == MotionEvent.ACTION_BUTTON_PRESS
                || action == MotionEvent.ACTION_BUTTON_RELEASE;
        boolean secondaryChanged = buttonChanged
                && event.getActionButton() == MotionEvent.BUTTON_SECONDARY;
        if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL
                || (secondaryChanged && action == MotionEvent.ACTION_BUTTON_RELEASE)) {
            aimingWithMouse = false;
        } else if (secondaryChanged) {
            aimingWithMouse = true;
        }
        boolean pressed = action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_BUTTON_PRESS;
        boolean move = action == MotionEvent.ACTION_MOVE
                || action == MotionEvent.ACTION_HOVER_MOVE;
        boolean controlsOwnMouse = mouseDrag.update(
                aimingWithMouse, pressed, move, event.getX(), event.getY());
        // Movement is scaled by view height. Example: at 1000 px, a 100 px drag turns by 0.34
        // horizontally, and vertically by 0.34 times CAMERA_Y_SCALE.
        if (controlsOwnMouse && (mouseDrag.dx() != 0 || mouseDrag.dy() != 0)) {
            float scale = Controls.LOOK_SENSITIVITY / Math.max(1, controls.getHeight());
            scene.look(mouseDrag.dx() * scale, mouseDrag.dy() * scale * Controls.CAMERA_Y_SCALE);
        }
        // Secondary press and release events are consumed even when the drag helper does not claim
        // the event.
        return controlsOwnMouse || secondaryChanged;
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // Mouse events are tried first; touches and non-claimed mouse events reach the views.
        return desktopMouse(event) || super.dispatchTouchEvent(event);
    }

    @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return desktopMouse(event) || super.dispatchGenericMotionEvent(event);
    }

    @Override public void onBackPressed() {
        // Back skips a running non-gameplay cutscene instead of leaving the activity.
        if (!skipCutscene()) super.onBackPressed();
    }

    /**
     * A cutscene in its gameplay phase does not count, so input and panels stay available then.
     */
    private boolean inCutscene() {
        LiveCutscene cutscene = scene.liveCutscene;
        return cutscene != null && !cutscene.inGameplay();
    }

    /**
     * Requests a skip only for a non-gameplay cutscene and stops its audio at once; returns
     * whether a skip was requested.
     */
    private boolean skipCutscene() {
        LiveCutscene cutscene = scene.liveCutscene;
        if (cutscene == null || cutscene.inGameplay()) return false;
        cutscene.requestSkip();
        birthdayAudio.stop();
        scene.audio.stopVladVoice();
        return true;
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus refreshes the space-release cutoff, forces a voice check and reapplies
        // immersive mode.
        if (hasFocus) {
            spaceReadySince = SystemClock.uptimeMillis();
            nextVoiceCheck = 0;
            immersive();
        } else if (controls != null) {
            denisVoice.pause();
            motorcycleAmbience.pause();
            // Loss of focus to the test dialog must not stop its listening; that dialog's own
            // focus listener handles it.
            if (!checkingMicrophone()) stopVoice();
            stopNpcSpeech();
            mouseDrag.reset();
            controls.reset();
        }
    }

    /**
     * Reads the surface's current display. A new display id resets touch and pacing state, and its
     * refresh rate feeds both the frame clock and the profile.
     */
    private void refreshDisplay() {
        Display display = surface.getDisplay();
        if (display == null) return;
        if (displayId != display.getDisplayId()) {
            displayId = display.getDisplayId();
            resetInteraction();
        }
        float refreshRate = display.getRefreshRate();
        frameClock.setRefreshRate(refreshRate);
        profile.setRefreshRate(refreshRate);
    }

    /**
     * Every display event, for any id, rechecks the surface's own display.
     */
    @Override public void onDisplayAdded(int id) {
        refreshDisplay();
    }

    @Override public void onDisplayRemoved(int id) {
        refreshDisplay();
    }

    @Override public void onDisplayChanged(int id) {
        refreshDisplay();
    }

    /**
     * Resumes rendering and state, then applies the stored remote-speech choice. If that choice
     * was never stored, a saved key found in the background turns it on. Thermal hints start, and
     * frames and a pending microphone test resume.
     */
    @Override protected void onResume() {
        super.onResume();
        updates.onResume();
        scene.resetPresentationTime();
        surface.onResume();
        active = true;
        nextVoiceCheck = 0;
        resetInteraction();
        displayManager.registerDisplayListener(this, null);
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        boolean npcRemote = preferences.getBoolean("npcAgentSpeech", false);
        scene.encounters.setRemoteEnabled(npcRemote, npcRemote);
        if (!preferences.contains("npcAgentSpeech")) {
            keyWork.execute(() -> {
                if (scene.npcKeys.hasKey()) {
                    runOnUiThread(() -> {
                        // The choice may have been made, or the activity paused, while the key
                        // check ran, so auto-enabling is skipped then.
                        if (!active || isFinishing() || isDestroyed()
                                || preferences.contains("npcAgentSpeech")) return;
                        setNpcRemote(true);
                    });
                }
            });
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            stopThermal = ThermalApi29.start(this);
        }
        refreshDisplay();
        applyProfile();
        nextFrame();
        updateMicrophoneCheck();
    }

    /**
     * Silences all audio and voice and sets active false before applyProfile and nextFrame, so the
     * fps hint becomes 0 and the frame callback is removed. Then it saves the ordinary snapshot if
     * one exists, or the live run.
     */
    @Override protected void onPause() {
        birthdayAudio.stop();
        denisVoice.pause();
        motorcycleAmbience.pause();
        hallMusic.stop();
        hallDoorAudio.pause();
        active = false;
        stopVoice();
        stopNpcSpeech();
        displayManager.unregisterDisplayListener(this);
        scene.encounters.setRemoteEnabled(false);
        if (stopThermal != null) {
            stopThermal.run();
            stopThermal = null;
        }
        applyProfile();
        nextFrame();
        resetInteraction();
        surface.onPause();
        Bundle run = ordinaryRun;
        if (run == null) {
            run = new Bundle();
            saveRun(run);
        }
        persistRun(run);
        storeEasterEggProgress();
        scene.audio.pause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Each release is null-checked since onCreate may have failed before these objects were
        // created.
        if (birthdayAudio != null) birthdayAudio.stop();
        if (denisVoice != null) denisVoice.stop();
        if (motorcycleAmbience != null) motorcycleAmbience.release();
        if (hallMusic != null) hallMusic.stop();
        if (hallDoorAudio != null) hallDoorAudio.release();
        if (updates != null) updates.close();
        clearVoiceTranscript();
        if (voiceInput != null) voiceInput.close();
        if (npcOutput != null) npcOutput.close();
        if (scene != null) {
            scene.audio.release();
            scene.encounters.close();
        }
        keyWork.shutdown();
        super.onDestroy();
    }

    // Thermal throttling hints, available from API 29.
    private static final class ThermalApi29 {
        /**
         * Applies the current thermal status at once, then follows changes. MODERATE and above
         * sets the first flag, SEVERE and above sets both. The returned Runnable removes the
         * listener.
         */
        static Runnable start(WalkActivity activity) {
            PowerManager power = (PowerManager) activity.getSystemService(POWER_SERVICE);
            PowerManager.OnThermalStatusChangedListener listener = status -> {
                if (!activity.active) return;
                activity.profile.setThermalState(
                        status >= PowerManager.THERMAL_STATUS_MODERATE,
                        status >= PowerManager.THERMAL_STATUS_SEVERE);
                activity.applyProfile();
            };
            listener.onThermalStatusChanged(power.getCurrentThermalStatus());
            power.addThermalStatusListener(listener);
            return () -> power.removeThermalStatusListener(listener);
        }
    }

    private int birthdayCutscenePosition() {
        LiveCutscene playing = scene.liveCutscene;
        // The live cutscene's position, or the restored start position when none is playing.
        return playing != null ? playing.position() : restoredCutscenePosition;
    }

    /**
     * Writes story progress unless a snapshot is active. With an unread note or the hat-shop clip
     * pending, the whole run including pose is persisted. Otherwise only progress, clip, position,
     * revision and inventory are written, and the pose tag is dropped when no shot is pending.
     */
    private void storeBirthdayProgress() {
        if (ordinaryRun != null) return;
        savedBirthdayProgress = scene.birthday.saveState();
        if (scene.ready && (scene.birthday.hasUnreadSeryogaNote()
                || LiveCutscene.Shot.HAT_SHOP.id.equals(pendingCutscene))) {
            Bundle run = new Bundle();
            saveRun(run);
            persistRun(run);
            return;
        }
        SharedPreferences.Editor edit = getPreferences(MODE_PRIVATE).edit()
                .putInt(BIRTHDAY_PROGRESS, savedBirthdayProgress)
                .putString(BIRTHDAY_CUTSCENE, pendingCutscene)
                .putInt(CUTSCENE_POSITION, birthdayCutscenePosition())
                .putInt(LIVE_TIMELINE, LiveCutscene.TIMELINE_REVISION)
                .putInt("inventory", scene.inventory.saveState());
        if (LiveCutscene.Shot.forClip(pendingCutscene) == null) {
            edit.remove(LIVE_POSE_CLIP);
        }
        edit.apply();
    }

    /**
     * Returns true when doFrame should stop this frame: a non-gameplay cutscene just ended, or a
     * pending clip with no shot was completed at once. Otherwise it takes the next clip, first
     * from birthday and then from easter eggs, saves progress, pauses sounds and starts the
     * cutscene.
     */
    private boolean showBirthdayCutscene() {
        LiveCutscene playing = scene.liveCutscene;
        if (playing != null) {
            // An unfinished cutscene leaves the frame to run normally.
            if (!playing.finished()) return false;
            scene.liveCutscene = null;
            setCheckpointButtonsVisibility(View.VISIBLE);
            finishBirthdayCutscene(!playing.inGameplay());
            return !playing.inGameplay();
        }
        if (pendingCutscene == null) pendingCutscene = scene.birthday.pollClip();
        if (pendingCutscene == null) {
            pendingCutscene = scene.pollEasterCutscene();
        }
        if (pendingCutscene == null) return false;
        LiveCutscene.Shot shot = LiveCutscene.Shot.forClip(pendingCutscene);
        // A pending clip waits, still set, until the scene is ready.
        if (!scene.ready) return false;
        if (shot == null) {
            finishBirthdayCutscene(true);
            return true;
        }
        // Progress is stored with the clip still pending so an interrupted cutscene is resumed
        // after a restart.
        storeBirthdayProgress();
        denisVoice.pause();
        motorcycleAmbience.pause();
        stopVoice();
        LiveCutscene opened = new LiveCutscene(shot, restoredCutscenePosition,
                scene.markRiding);
        if (opened.poursWater() || shot.easterEgg() != null
                || shot == LiveCutscene.Shot.GRISHA_BALCONY
                || shot == LiveCutscene.Shot.CANAL_LIFT
                || shot == LiveCutscene.Shot.EPILOGUE) {
            opened.followAudio();
        }
        // Cutscenes that take over the screen reset touches, pause scene audio and hide the debug
        // buttons; the buttons return when the cutscene finishes.
        if (!opened.inGameplay()) {
            resetInteraction();
            scene.audio.pause();
            setCheckpointButtonsVisibility(View.GONE);
        }
        scene.liveCutscene = opened;
        return false;
    }

    /**
     * Easter-egg shots complete through the scene and store the egg mask; any other clip completes
     * in the birthday scenario. Then pending state is cleared and progress stored.
     */
    private void finishBirthdayCutscene(boolean shouldResumePlay) {
        birthdayAudio.stop();
        LiveCutscene.Shot finishedShot = LiveCutscene.Shot.forClip(pendingCutscene);
        EasterEggProgress.Egg easterEgg = finishedShot == null
                ? null : finishedShot.easterEgg();
        if (easterEgg != null) {
            scene.completeEasterCutscene(easterEgg);
            storeEasterEggProgress();
        } else {
            scene.birthday.completeClip(pendingCutscene);
        }
        pendingCutscene = null;
        restoredCutscenePosition = 0;
        storeBirthdayProgress();
        if (shouldResumePlay) {
            resumeAfterBirthdayCutscene();
        }
    }

    private void resumeAfterBirthdayCutscene() {
        nextVoiceCheck = 0;
        resetInteraction();
        applyProfile();
        nextFrame();
        immersive();
    }

    private void storeEasterEggProgress() {
        // Writes only outside checkpoint runs and only when the mask differs from the last stored
        // one.
        if (ordinaryRun != null) return;
        int mask = scene.easterEggs.mask();
        if (mask == savedEasterEggs) return;
        savedEasterEggs = mask;
        getPreferences(MODE_PRIVATE).edit().putInt(EASTER_EGGS, mask).apply();
    }

    /**
     * Exits without reposting when inactive, surfaceless, behind a panel or during a jump;
     * nextFrame restarts it later. Returning early in the other cases below also skips the repost
     * until something calls nextFrame.
     */
    @Override public void doFrame(long now) {
        if (!active || !hasSurface || panel != null || checkpointBusy) return;
        if (showBirthdayCutscene()) return;
        storeEasterEggProgress();
        int traversal = scene.traversalProgress();
        if (ordinaryRun == null && savedTraversal != traversal) {
            savedTraversal = traversal;
            getPreferences(MODE_PRIVATE).edit().putInt(TRAVERSAL, traversal).apply();
        }
        // An unread note suspends the game behind its dialog until it is closed.
        if (scene.ready && scene.liveCutscene == null && scene.birthday.hasUnreadSeryogaNote()) {
            showSeryogaNote(true);
            return;
        }
        // Update offers appear only in ordinary, ready, focused play with no cutscene pending and
        // outside the hall.
        if (scene.ready && ordinaryRun == null && scene.liveCutscene == null
                && pendingCutscene == null && !scene.insideGrishaHall()
                && hasWindowFocus() && updates.offerIfReady()) return;
        if (hasWindowFocus()) {
            PoliceWindow.Playback policeDialogue = scene.policeWindow.playback();
            boolean liveCutscene = scene.liveCutscene != null || pendingCutscene != null;
            // Caption priority: police dialogue, a live or pending cutscene, or a door caption
            // suppresses the rest. Otherwise the birthday subtitle, then a boat line as "speaker:
            // text", then the ambient story caption.
            String cutscenePrompt = policeDialogue != null || liveCutscene
                    || scene.hallDoorCaption != null
                    ? null : scene.birthday.subtitle();
            BoatDialogue.Line boatLine = cutscenePrompt == null
                    && policeDialogue == null && !liveCutscene
                    && scene.hallDoorCaption == null ? scene.boatSpeech : null;
            if (cutscenePrompt == null && boatLine != null) {
                cutscenePrompt = boatLine.speaker + ": " + boatLine.text;
            }
            if (cutscenePrompt == null && policeDialogue == null && !liveCutscene
                    && scene.hallDoorCaption == null) {
                cutscenePrompt = scene.ambientStoryCaption();
            }
            // NPC replies play only when none of these story sources is active.
            updateNpcSpeech(policeDialogue == null
                    && !liveCutscene
                    && scene.hallDoorCaption == null
                    && cutscenePrompt == null);
            voiceInput.setNpcPlayback(
                    npcOutput.playbackStarted() && playingNpcSpeech != null
                            ? playingNpcSpeech.line : null);
            if (policeDialogue != null && liveCutscene) {
                denisVoice.pause();
            } else {
                denisVoice.update(cutscenePrompt, boatLine,
                        scene.boatSpeechOffset, policeDialogue);
            }
            // Motor sound plays only when no hold-to-talk pointer is down, no cutscene is live or
            // pending, and the runner is outside the hall.
            if (controls.micId < 0 && scene.liveCutscene == null
                    && pendingCutscene == null && !scene.insideGrishaHall()) {
                motorcycleAmbience.update(scene.motorVolumeLeft,
                        scene.motorVolumeRight, scene.motorPitch);
            } else {
                motorcycleAmbience.pause();
            }
        }
        birthdayAudio.update(scene.liveCutscene);
        hallMusic.update(scene.insideGrishaHall(), scene.hallFighting);
        hallDoorAudio.update(scene.insideGrishaHall(), scene.hallDoorAudioLevel,
                scene.hallDoorCue);
        int progress = scene.birthday.saveState();
        if (ordinaryRun == null && progress != savedBirthdayProgress) {
            savedBirthdayProgress = progress;
            getPreferences(MODE_PRIVATE).edit()
                    .putInt(BIRTHDAY_PROGRESS, progress).apply();
        }
        boolean voiceNearby = scene.voiceNearby;
        // Voice input is re-evaluated when NPC proximity changes or at least every 200 ms.
        if (voiceNearby != lastVoiceNearby || now >= nextVoiceCheck) {
            lastVoiceNearby = voiceNearby;
            nextVoiceCheck = now + VOICE_CHECK_NANOS;
            updateVoiceInput();
        }
        if (scene.softwareGpu && profile.useSoftwareRenderer()) {
            applyProfile();
        }
        // frameClock decides whether this vsync should produce a frame for the target fps. Only
        // then is the scene timed, rendered and the HUD redrawn.
        if (frameClock.draw(now, profile.targetFps())) {
            scene.presentAt(now, profile.targetFps());
            surface.requestRender();
            controls.invalidate();
            if (scene.ready && profile.record(now, scene.frames)) {
                applyProfile();
            }
        }
        Choreographer choreographer = Choreographer.getInstance();
        // At targets of 30 fps or less the next callback may be delayed to skip vsyncs; otherwise
        // it runs every vsync.
        long delay = profile.targetFps() <= 30 ? frameClock.callbackDelayMillis(System.nanoTime()) : 0;
        if (delay > 0) {
            choreographer.postFrameCallbackDelayed(this, delay);
        } else {
            choreographer.postFrameCallback(this);
        }
    }

    /**
     * Implementations run on the GL thread and return whether the runner was placed.
     */
    @FunctionalInterface private interface CheckpointPlacement {
        boolean place();
    }

    /**
     * HUD overlay drawn on a Canvas over the 3D view. It turns multi-touch into scene input, and
     * each role (stick, look, pinch, buttons, mic) holds at most one pointer id at a time.
     */
    static final class Controls extends View {
        /**
         * The resting stick center sits 1.62 stick radii from the left edge.
         */
        private static final float STICK_REST_X = 1.62F;
        /**
         * A look drag across the full view height turns by 3.4 horizontally; vertical movement is
         * scaled by a further 0.72.
         */
        private static final float LOOK_SENSITIVITY = 3.4F;
        private static final float CAMERA_Y_SCALE = 0.72F;

        final Scene scene;
        final float density;
        private final TextPaint speechPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private StaticLayout speechLayout;
        private String lastSpeech;
        private int speechWidth;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Typeface bold = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        final Typeface plain = Typeface.create("sans-serif", Typeface.NORMAL);
        final Path arrow = new Path();
        boolean touched;
        float stickRadius, jumpR, jumpX, jumpY, baseX, baseY, kx, ky;
        float lastX, lastY, previousSpan;
        /**
         * Pointer ids owning each role; -1 means the role is free.
         */
        int moveId = -1, lookId = -1, jumpId = -1;
        int attackId = -1;
        int guardId = -1;
        int interactId = -1;
        int pocketHintId = -1;
        int webId = -1;
        int micId = -1;
        int pinchId = -1;
        /**
         * Copied from scene.rideInputGeneration. When the scene bumps it, the stick pointer is
         * dropped and the stick re-centered.
         */
        int stickGeneration;
        NpcVoiceInput.Status voiceStatus = NpcVoiceInput.Status.IDLE;
        /**
         * Uptime of the first drawn gameplay HUD; the bottom hints are timed from it.
         */
        long firstReady = -1;

        Controls(Context context, Scene game) {
            super(context);
            scene = game;
            density = getResources().getDisplayMetrics().density;
            setFocusable(true);
        }

        /**
         * Stick radius is the smaller of 48dp and 15% of the height. Example: 400 px tall at
         * density 2.75 gives min(132, 60) = 60 px, so the jump radius is 41.4 px.
         */
        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            stickRadius = Math.min(48 * density, height * 0.15f);
            jumpR = stickRadius * 0.69f;
            jumpX = width - stickRadius * 1.43f;
            jumpY = height - stickRadius * 1.29f;
            rest();
        }

        void rest() {
            kx = ky = 0;
            baseX = stickRadius * STICK_REST_X;
            baseY = getHeight() - stickRadius * 1.42f;
        }

        void reset() {
            ((WalkActivity) getContext()).cancelHeldVoice();
            micId = -1;
            webId = pocketHintId = interactId = pinchId = guardId = attackId = jumpId = lookId = moveId = -1;
            previousSpan = 0;
            rest();
            scene.release();
        }

        void syncRideInput() {
            int generation = scene.rideInputGeneration;
            if (stickGeneration != generation) {
                stickGeneration = generation;
                moveId = -1;
                rest();
            }
        }

        /**
         * Button stack: the action button sits two jump radii above the jump button, the pocket
         * hint 1.5 radii above that, and the web button above whichever of those is shown.
         */
        float actionY() {
            return jumpY - jumpR * 2f;
        }

        float actionX() {
            return getWidth() - stickRadius * 2.1f;
        }

        float pocketHintY() {
            return actionY() - jumpR * 1.5f;
        }

        float webY() {
            if (scene.mountedPocketHintAvailable()) return pocketHintY() - jumpR * 1.5f;
            return scene.actionLabel == null ? actionY() : pocketHintY();
        }

        /**
         * Attack and guard step left of the jump button in 2.16-radius steps so the circles do not
         * overlap.
         */
        float attackX() {
            return jumpX - jumpR * 2.16f;
        }

        float guardX() {
            return attackX() - jumpR * 2.16f;
        }

        /**
         * The hit box is 1.72 by 0.70 jump radii either side of center, a little larger than the
         * drawn 1.67 by 0.55.
         */
        boolean actionHit(float x, float y, float buttonY) {
            return Math.abs(x - actionX()) <= jumpR * 1.72f
                    && Math.abs(y - buttonY) <= jumpR * 0.70f;
        }

        void drawActionButton(Canvas canvas, String action, float buttonY, boolean pressed) {
            float buttonX = actionX();
            fill(pressed ? 0xd28a7352 : 0xc3314945);
            canvas.drawRoundRect(buttonX - jumpR * 1.67f, buttonY - jumpR * .55f,
                    buttonX + jumpR * 1.67f, buttonY + jumpR * .55f, jumpR * .45f,
                    jumpR * .45f, paint);
            paint.setTypeface(bold);
            paint.setTextSize(11 * density);
            // Text shrinks when wider than 3.02 jump radii. Example: text measuring twice that
            // width is drawn at half of 11dp.
            float fitted = 11 * density * Math.min(1f, jumpR * 3.02f
                    / paint.measureText(action));
            label(canvas, action, buttonX, buttonY + fitted * .31f, fitted,
                    0xfffaf3dd, true, true);
        }

        void drawFightButton(Canvas canvas, float buttonX, String action, boolean pressed) {
            fill(pressed ? 0xd28a7352 : 0xaf34433e);
            canvas.drawCircle(buttonX, jumpY, jumpR, paint);
            ring(canvas, buttonX, jumpY, jumpR, 0xa4f4edcf, 1.2f * density);
            label(canvas, action, buttonX, jumpY + density * 3.4f, density * 10f,
                    0xfffbf4df, true, true);
        }

        void fill(int color) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
        }

        /**
         * Restores FILL style after stroking, since the other helpers assume it.
         */
        void ring(Canvas canvas, float x, float y, float radius, int color, float width) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(width);
            paint.setColor(color);
            canvas.drawCircle(x, y, radius, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        void label(Canvas canvas, String text, float x, float y, float size, int color,
                boolean strong, boolean centered) {
            fill(color);
            paint.setTypeface(strong ? bold : plain);
            paint.setTextSize(size);
            paint.setTextAlign(centered ? Paint.Align.CENTER : Paint.Align.LEFT);
            canvas.drawText(text, x, y, paint);
        }

        /**
         * Draws the HUD. A loading screen, a full-screen cutscene and the down screen each replace
         * the HUD entirely. Otherwise it draws radar, health, voice controls, story banners, the
         * stick, ride or jump controls, fight and action buttons, NPC speech and bottom hints.
         */
        @Override protected void onDraw(Canvas canvas) {
            float d = density, width = getWidth(), height = getHeight();
            if (!scene.ready) {
                canvas.drawColor(0xff253b40);
                label(canvas, getContext().getString(R.string.game_title), width / 2, height / 2,
                        24 * d, 0xfff3eee2, true, true);
                label(canvas, "Загружаем квартал…", width / 2, height / 2 + 27 * d,
                        13 * d, 0xffd1d9d2, false, true);
                return;
            }
            LiveCutscene cutscene = scene.liveCutscene;
            if (cutscene != null && !cutscene.inGameplay()) {
                drawCutscene(canvas, cutscene, width, height, d);
                return;
            }
            int health = scene.vitals.health();
            if (health == 0) {
                drawDown(canvas, width, height, d);
                return;
            }
            if (firstReady < 0) firstReady = SystemClock.uptimeMillis();
            float radar = Math.min(40 * d, height * .095f), left = 13 * d, top = 12 * d;
            BirthdayScenario.Stage birthday = scene.birthday.stage();
            NpcSystem.GuideView contactGuide = scene.npcGuidance();
            scene.map.drawRadar(canvas, left + radar, top + radar, radar, scene.hudX, scene.hudZ,
                    scene.hudYaw, scene.hudHeading, scene.world.boundary,
                    scene.territoryMode() ? scene.couriers.progress : null, birthday,
                    scene.markGoalX, scene.markGoalZ, contactGuide);
            drawHealth(canvas, health, top + radar * 2 + 10 * d, d);
            if (scene.voiceNearby) {
                drawVoiceStatus(canvas, voiceTop(), d);
            }
            // The hold microphone stays visible while a hold or processing is still under way,
            // even after leaving the NPC.
            boolean holdToTalk = ((WalkActivity) getContext()).showsHoldMicrophone()
                    && (scene.voiceNearby || micId >= 0
                    || voiceStatus == NpcVoiceInput.Status.PROCESSING);
            if (holdToTalk) drawHoldMicrophone(canvas, d);
            String territoryStatus = scene.territoryStatus;
            if (territoryStatus != null) {
                paint.setTypeface(bold);
                paint.setTextSize(11 * d);
                float half = paint.measureText(territoryStatus) / 2 + 8 * d;
                fill(0xcd2d4141);
                canvas.drawRoundRect(width / 2 - half, 42 * d, width / 2 + half,
                        61 * d, 7 * d, 7 * d, paint);
                label(canvas, territoryStatus, width / 2, 55 * d, 11 * d,
                        0xfffaf4e4, true, true);
            }
            drawBirthday(canvas, birthday, width / 2, d);
            if (scene.webNotice) {
                drawWebNotice(canvas, width / 2, d);
            } else {
                drawEasterEggNotice(canvas, width / 2, d);
            }

            fill(0x862a383a);
            canvas.drawRoundRect(width - 122 * d, 13 * d, width - 14 * d, 34 * d, 8 * d, 8 * d, paint);
            label(canvas, "Карта района  ⓘ", width - 68 * d, 27 * d, 11 * d,
                    0xfff6f3e5, false, true);
            fill(0x862a383a);
            canvas.drawRoundRect(width - 212 * d, 13 * d, width - 130 * d, 34 * d, 8 * d, 8 * d, paint);
            label(canvas, "Инвентарь", width - 171 * d, 27 * d, 11 * d, 0xfff6f3e5, false, true);

            syncRideInput();
            fill(0x63313d3c);
            canvas.drawCircle(baseX, baseY, stickRadius, paint);
            ring(canvas, baseX, baseY, stickRadius, 0x94fff9df, 1.25f * d);
            fill(0xb5f7f3e0);
            canvas.drawCircle(baseX + kx * stickRadius * .68F,
                    baseY + ky * stickRadius * .68F, stickRadius * .31F, paint);

            RideSystem.Kind ride = scene.riding;
            boolean onFoot = ride == null && !scene.inWater;
            String actionLabel = scene.actionLabel;
            if (ride != null) {
                String rideLabel = scene.npcPassenger
                        ? "Пассажир" : ride.label;
                label(canvas, rideLabel + "  ·  " + scene.rideKph + " км/ч",
                        width / 2, 29 * d, 13 * d, 0xfffaf6e8, true, true);
            } else if (onFoot) {
                fill(jumpId >= 0 ? 0xb3a9986a : 0x90364342);
                canvas.drawCircle(jumpX, jumpY, jumpR, paint);
                ring(canvas, jumpX, jumpY, jumpR, 0x9cf4edcf, 1.2f * d);
                float a = jumpR * .32f;
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2.5f * d);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setColor(0xfffbf4d9);
                arrow.reset();
                arrow.moveTo(jumpX - a, jumpY + a * .16F);
                arrow.lineTo(jumpX, jumpY - a * .86F);
                arrow.lineTo(jumpX + a, jumpY + a * .16F);
                canvas.drawPath(arrow, paint);
                canvas.drawLine(jumpX, jumpY - a * .72F, jumpX, jumpY + a, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            if (scene.markRiding) {
                label(canvas, "Марк  ·  " + scene.rideKph + " км/ч", width / 2, 29 * d,
                        13 * d, 0xfffaf6e8, true, true);
            }
            if (scene.inWater) {
                label(canvas, scene.paddling ? "SUP" : "Силы  " + Math.round(scene.swimStamina * 100)
                        + "%", width / 2, 29 * d, 13 * d, 0xfffaf6e8, true, true);
            }
            if (onFoot && scene.attackAvailable) {
                String hallMoveLabel = scene.hallMoveLabel;
                drawFightButton(canvas, attackX(), scene.hallGrabbed
                        ? "Вырваться" : hallMoveLabel != null ? hallMoveLabel
                        : scene.inventory.isEquipped() ? "Клинки" : "Удар", attackId >= 0);
                if (!scene.hallGrabbed) {
                    drawFightButton(canvas, guardX(), "Блок", guardId >= 0);
                }
            }
            NpcEncounters.Speech caption = ((WalkActivity) getContext()).npcCaption();
            String voiceMessage = scene.encounters.voiceStatus();
            // The encounter status overrides a caption only when there is none, or the caption is
            // unspoken and calm.
            if (voiceMessage != null && (caption == null
                    || !caption.spoken && caption.emotion == NpcDialogue.Emotion.CALM)) {
                drawSpeech(canvas, voiceMessage, width, height, d);
            } else if (caption != null) {
                drawSpeech(canvas, caption.caption, width, height, d);
            } else if (contactGuide != null) {
                drawSpeech(canvas, contactGuide.caption, width, height, d);
            }

            if (scene.mountedPocketHintAvailable()) {
                drawActionButton(canvas, "Спросить Серёгу", pocketHintY(), pocketHintId >= 0);
            }
            if (scene.webAvailable) {
                drawActionButton(canvas, "Паутина", webY(), webId >= 0);
            }
            if (actionLabel != null) {
                float buttonX = actionX(), buttonY = actionY();
                drawActionButton(canvas, actionLabel, buttonY, interactId >= 0);
                float progress = scene.paintProgress;
                if (progress > 0) {
                    float x0 = buttonX - jumpR * 1.35F, x1 = buttonX + jumpR * 1.35F;
                    float y = buttonY + jumpR * .42F;
                    fill(0xff243d45); canvas.drawRoundRect(x0, y, x1, y + 3 * d, 1.5F * d, 1.5F * d, paint);
                    fill(0xff75c8ff); canvas.drawRoundRect(x0, y, x0 + (x1 - x0) * progress, y + 3 * d,
                            1.5F * d, 1.5F * d, paint);
                }
            }
            String note = scene.rideNotice;
            long readyFor = SystemClock.uptimeMillis() - firstReady;
            // Without a ride notice or edge warning, the hint shows for the first 9 s until the
            // stick is pushed past 0.35. Controls hints cover the first 4.5 s and the ride hint
            // the rest.
            if (note != null || scene.atEdge || (ride == null && !scene.markRiding && !touched && readyFor < 9000)) {
                String text = note != null ? note : scene.atEdge
                        ? "Граница тестового участка" : readyFor < 4500
                        ? "Слева — бег     •     Справа — обзор     •     ↑ Прыжок"
                        : "Подойдите к велосипеду или самокату рядом со стартом";
                paint.setTypeface(plain); paint.setTextSize(12 * d);
                float half = paint.measureText(text) / 2 + 12 * d;
                fill(0xb02c3939); canvas.drawRoundRect(width / 2 - half, height - 38 * d,
                        width / 2 + half, height - 12 * d, 12 * d, 12 * d, paint);
                label(canvas, text, width / 2, height - 20 * d, 12 * d, 0xfffcf6e7, false, true);
            }
        }

        private void drawWebNotice(Canvas canvas, float centerX, float d) {
            String text = "Новый вид перемещения — паутина";
            String detail = "Удерживай кнопку «Паутина» или T";
            paint.setTypeface(bold);
            paint.setTextSize(12 * d);
            float width = paint.measureText(text) * .5F + 14 * d;
            fill(0xdd253f43);
            canvas.drawRoundRect(centerX - width, 111 * d, centerX + width, 152 * d, 8 * d, 8 * d, paint);
            label(canvas, text, centerX, 128 * d, 12 * d, 0xfffaf6e7, true, true);
            label(canvas, detail, centerX, 144 * d, 10 * d, 0xffd3e5e2, false, true);
        }

        /**
         * Letterbox bars take 6.5% of the height scaled by cameraWeight. fade sets overlay alpha,
         * for example 0.5 gives alpha 128. The skip box drawn here lies inside the 115dp by 52dp
         * corner that onTouchEvent accepts.
         */
        private void drawCutscene(Canvas canvas, LiveCutscene cutscene, float width, float height, float d) {
            float bar = height * .065F * cutscene.cameraWeight();
            fill(0xff14201f); canvas.drawRect(0, 0, width, bar, paint);
            canvas.drawRect(0, height - bar, width, height, paint);
            String title = cutscene.title();
            if (title != null) {
                paint.setTypeface(bold); paint.setTextSize(25 * d);
                float half = Math.min(width * .48f, paint.measureText(title) / 2 + 18 * d);
                fill(0xe520302e); canvas.drawRoundRect(width / 2 - half, height * .18F,
                        width / 2 + half, height * .18F + 43 * d, 8 * d, 8 * d, paint);
                label(canvas, title, width / 2, height * .18F + 28 * d, 25 * d, 0xfff9eedb,
                        true, true);
            }
            String subtitle = cutscene.caption();
            if (subtitle == null && cutscene.atVlad()) {
                subtitle = scene.vladCrowd.caption();
            }
            if (subtitle != null) {
                drawCutsceneCaption(canvas, subtitle, width, height - bar - 15 * d, d);
            }
            float fade = cutscene.fade();
            if (fade > 0) {
                fill(Math.round(255 * fade) << 24 | 0x141e1e); canvas.drawRect(0, 0, width, height, paint);
            }
            if (!cutscene.finished()) {
                fill(0xe52d4140); canvas.drawRoundRect(width - 112 * d, 12 * d,
                        width - 12 * d, 43 * d, 8 * d, 8 * d, paint);
                label(canvas, "Пропустить", width - 62 * d, 32 * d, 12 * d, 0xfffbf4df, true, true);
            }
        }

        /**
         * Splits a caption into two lines at the last space within the fitted length, or
         * hard-splits if none. The fit width is the smaller of the view width minus 42dp and
         * 540dp. The box grows upward from y for the second line.
         */
        private void drawCutsceneCaption(Canvas canvas, String caption, float width, float y, float d) {
            paint.setTypeface(bold);
            paint.setTextSize(14 * d);
            String first = caption;
            String second = null;
            int fitted = paint.breakText(caption, true,
                    Math.min(width - 42 * d, 540 * d), null);
            if (fitted > 0 && fitted < caption.length()) {
                int split = caption.lastIndexOf(' ', fitted);
                if (split <= 0) split = fitted;
                first = caption.substring(0, split);
                second = caption.substring(split).trim();
            }
            float half = Math.max(paint.measureText(first),
                    second == null ? 0F : paint.measureText(second)) / 2 + 13 * d;
            float top = y - (second == null ? 19 : 37) * d;
            fill(0xe31e2d2c);
            canvas.drawRoundRect(width / 2 - half, top, width / 2 + half, y + 8 * d,
                    8 * d, 8 * d, paint);
            label(canvas, first, width / 2, y - (second == null ? 0 : 18) * d, 14 * d,
                    0xfffff3df, true, true);
            if (second != null) {
                label(canvas, second, width / 2, y, 14 * d, 0xfffff3df, true, true);
            }
        }

        private void drawEasterEggNotice(Canvas canvas, float centerX, float d) {
            String notice = scene.easterEggs.notice(SystemClock.uptimeMillis());
            if (notice == null) return;
            paint.setTypeface(bold);
            paint.setTextSize(13 * d);
            float half = paint.measureText(notice) * .5F + 12 * d;
            float y = canvas.getHeight() - 52 * d;
            fill(0xde203332);
            canvas.drawRoundRect(centerX - half, y - 27 * d, centerX + half, y,
                    8 * d, 8 * d, paint);
            label(canvas, notice, centerX, y - 9 * d, 13 * d, 0xffffdd96, true, true);
        }

        /**
         * Door caption wins, then a gameplay-phase cutscene caption, then the birthday subtitle.
         * An ambient caption is used only with no cutscene at all, and the crowd caption last.
         */
        private void drawBirthday(Canvas canvas, BirthdayScenario.Stage birthday,
                float centerX, float d) {
            LiveCutscene cutscene = scene.liveCutscene;
            String doorMessage = scene.hallDoorCaption;
            String direct = doorMessage != null ? doorMessage
                    : cutscene != null && cutscene.inGameplay() ? cutscene.caption()
                    : scene.birthday.subtitle();
            String ambient = direct == null && cutscene == null ? scene.ambientStoryCaption() : null;
            String message = direct == null ? ambient : direct;
            if (message == null && cutscene == null) {
                message = scene.vladCrowd.caption();
            }
            float half = Math.min(centerX - 6 * d, 144 * d);
            fill(0xca293b39);
            canvas.drawRoundRect(centerX - half, 66 * d, centerX + half, 105 * d, 7 * d, 7 * d, paint);
            label(canvas, birthday.progress, centerX, 81 * d, 13 * d, 0xffffdd96, true, true);
            int enemies = scene.hallRemaining;
            String doorObjective = scene.hallDoorObjective;
            // hallRemaining below 0 means no hall fight, so the stage objective shows. At 0 the
            // door objective shows, otherwise the count of 5.
            String mission = scene.hallGrabbed ? "Захват · дважды нажми «Вырваться»"
                    : enemies < 0 ? birthday.objective
                    : enemies == 0 ? doorObjective
                    : "Соперников осталось " + enemies + " из 5";
            if (mission != null) {
                label(canvas, mission, centerX, 97 * d, 11 * d, 0xfff8f5e7, false, true);
            }
            // Ambient captions sit lower (153dp) and door or gameplay-cutscene captions at 138dp;
            // other messages use a one-line strip clipped to its box.
            if (ambient != null) drawCutsceneCaption(canvas, ambient, centerX * 2,
                    153 * d, d);
            else if (message != null
                    && (doorMessage != null || cutscene != null && cutscene.inGameplay())) {
                drawCutsceneCaption(canvas, message, centerX * 2, 138 * d, d);
            } else if (message != null) {
                paint.setTypeface(plain); paint.setTextSize(12 * d);
                float cue = Math.min(centerX - 6 * d, paint.measureText(message) / 2 + 9 * d);
                fill(0xde203332); canvas.drawRoundRect(centerX - cue, 112 * d,
                        centerX + cue, 136 * d, 7 * d, 7 * d, paint);
                canvas.save(); canvas.clipRect(centerX - cue, 112 * d, centerX + cue, 136 * d);
                label(canvas, message, centerX, 128 * d, 12 * d, 0xfffcf4df, false, true);
                canvas.restore();
            }
        }

        /**
         * The bar fill is health/100 of the inner width, and its color turns red at 25 or below.
         * Example: health 50 fills half.
         */
        private void drawHealth(Canvas canvas, int health, float y, float d) {
            float x = 13 * d, width = 82 * d;
            fill(0xb5283532); canvas.drawRoundRect(x, y, x + width, y + 23 * d, 6 * d, 6 * d, paint);
            label(canvas, "Здоровье", x + 6 * d, y + 11 * d, 10 * d, 0xfff9f5e8, true, false);
            label(canvas, Integer.toString(health), x + 69 * d, y + 11 * d, 10 * d, 0xfff9f5e8, true, true);
            fill(0xff52615a); canvas.drawRoundRect(x + 6 * d, y + 15 * d, x + width - 6 * d,
                    y + 19 * d, 2 * d, 2 * d, paint);
            fill(health > 25 ? 0xff89ad93 : 0xffeb9989);
            canvas.drawRoundRect(x + 6 * d, y + 15 * d,
                    x + 6 * d + (width - 12 * d) * health / 100F, y + 19 * d,
                    2 * d, 2 * d, paint);
        }

        /**
         * Below the radar and health box: two radar radii plus 50dp, the same offset the touch
         * handler uses for the talk box.
         */
        float voiceTop() {
            return Math.min(40 * density, getHeight() * .095f) * 2f + 50 * density;
        }

        float microphoneTop() {
            return voiceTop() + 31 * density;
        }

        float microphoneX() {
            return 37 * density;
        }

        private void drawHoldMicrophone(Canvas canvas, float d) {
            float centerX = microphoneX(), centerY = microphoneTop() + 24 * d;
            // Recording needs a held pointer while LISTENING; busy covers processing or any held
            // pointer, and is drawn in a separate color.
            boolean recording = micId >= 0
                    && voiceStatus == NpcVoiceInput.Status.LISTENING;
            boolean busy = voiceStatus == NpcVoiceInput.Status.PROCESSING
                    || micId >= 0;
            fill(recording ? 0xf28a453b : busy ? 0xec615745 : 0xdc2f4540);
            canvas.drawCircle(centerX, centerY, 23 * d, paint);
            ring(canvas, centerX, centerY, 23 * d, 0xa4f4edcf, 1.2f * d);
            fill(busy && !recording ? 0xfff2cf93 : 0xfff9f5e8);
            canvas.drawRoundRect(centerX - 3.5f * d, centerY - 10 * d,
                    centerX + 3.5f * d, centerY + 3 * d, 3.5f * d, 3.5f * d, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(1.6f * d);
            canvas.drawArc(centerX - 7 * d, centerY - 5 * d, centerX + 7 * d,
                    centerY + 8 * d, 0, 180, false, paint);
            canvas.drawLine(centerX, centerY + 8 * d, centerX, centerY + 12 * d, paint);
            canvas.drawLine(centerX - 4 * d, centerY + 12 * d,
                    centerX + 4 * d, centerY + 12 * d, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        private void drawVoiceStatus(Canvas canvas, float top, float d) {
            boolean listening = voiceStatus == NpcVoiceInput.Status.LISTENING;
            fill(0xd72f4540); canvas.drawRoundRect(13 * d, top, 109 * d, top + 25 * d,
                    6 * d, 6 * d, paint);
            String listener = scene.voiceListener;
            label(canvas, listener == null ? "Поговорить" : listener, 23 * d, top + 17 * d, 11 * d,
                    0xfff9f5e8, true, false);
            if (listening) {
                fill(0xff89dca2); canvas.drawCircle(99 * d, top + 12 * d, 2.5F * d, paint);
            }
        }

        private void drawDown(Canvas canvas, float width, float height, float d) {
            canvas.drawColor(0x88262c2b);
            label(canvas, "Денис Максимыч потерял сознание", width / 2,
                    height / 2 - 12 * d, 19 * d, 0xfff9f5e8, true, true);
            float buttonX = width / 2, buttonY = height / 2 + 30 * d;
            fill(0xef36504a);
            canvas.drawRoundRect(buttonX - 91 * d, buttonY - 20 * d, buttonX + 91 * d,
                    buttonY + 20 * d, 8 * d, 8 * d, paint);
            label(canvas, "Вернуться на старт", buttonX, buttonY + 5 * d,
                    14 * d, 0xfff9f5e8, true, true);
        }

        /**
         * A leading speaker prefix is expanded. The layout is rebuilt only when the message or the
         * allowed width changes: the smaller of 420dp and 62% of the width, narrowed to the text
         * so the box fits it.
         */
        private void drawSpeech(Canvas canvas, String message, float width, float height, float d) {
            if (message.startsWith("Денис:")) {
                message = "Денис Максимыч" + message.substring("Денис".length());
            }
            int maxWidth = Math.max(1, Math.round(Math.min(420 * d, width * .62F)));
            if (!message.equals(lastSpeech) || speechWidth != maxWidth) {
                speechPaint.setTypeface(plain);
                speechPaint.setTextSize(13 * d);
                speechPaint.setColor(0xfff9f4e6);
                int layoutWidth = Math.max(1, Math.min(maxWidth,
                        (int) Math.ceil(speechPaint.measureText(message))));
                speechLayout = StaticLayout.Builder.obtain(message, 0, message.length(),
                        speechPaint, layoutWidth).setAlignment(Layout.Alignment.ALIGN_CENTER)
                        .setIncludePad(false).build();
                lastSpeech = message;
                speechWidth = maxWidth;
            }
            float left = (width - speechLayout.getWidth()) * .5F, bottom = height - 54 * d,
                    top = bottom - speechLayout.getHeight();
            fill(0xcf252f2f);
            canvas.drawRoundRect(left - 12 * d, top - 7 * d, width - left + 12 * d,
                    bottom + 7 * d, 8 * d, 8 * d, paint);
            canvas.save();
            canvas.translate(left, top);
            speechLayout.draw(canvas);
            canvas.restore();
        }

        /**
         * The finger offset is converted to stick radii and clamped to the unit circle. Example:
         * two radii to the right gives kx 1. Below 0.09 it sends zero, and y is negated for the
         * scene.
         */
        void move(float x, float y) {
            float dx = (x - baseX) / stickRadius, dy = (y - baseY) / stickRadius;
            float length = (float) Math.hypot(dx, dy), scale = Math.max(1, length);
            kx = dx / scale; ky = dy / scale;
            if (length < .09f) scene.stick(stickGeneration, 0F, 0F);
            else scene.stick(stickGeneration, kx, -ky);
        }

        private boolean doorHit(float x, float y) {
            GrishaHall.DoorTarget target = scene.hallDoorTarget;
            // Touch is passed in view-relative 0..1 coordinates for the door target's hit test.
            return target != null && target.hits(x / getWidth(), y / getHeight());
        }

        /**
         * Cancel resets every role. During a full-screen cutscene only the skip corner responds,
         * and while down only the respawn button does. Otherwise a down claims the first matching
         * role: pocket hint, mic, talk box, checklist, inventory, map, web, action, door, guard,
         * attack, jump, stick on the left 47%, look, then pinch.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_CANCEL) { reset(); return true; }
            LiveCutscene cutscene = scene.liveCutscene;
            if (cutscene != null && !cutscene.inGameplay()) {
                if (action == MotionEvent.ACTION_DOWN && event.getX() >= getWidth() - 115 * density
                        && event.getY() <= 52 * density) {
                    ((WalkActivity) getContext()).skipCutscene();
                }
                return true;
            }
            if (!scene.vitals.alive()) {
                if (action == MotionEvent.ACTION_DOWN && Math.abs(event.getX() - getWidth() / 2)
                        <= 91 * density && Math.abs(event.getY() - getHeight() / 2 - 30 * density)
                        <= 20 * density) { reset(); scene.requestRespawn(); }
                return true;
            }
            syncRideInput();

            int index = event.getActionIndex(), id = event.getPointerId(index); float x = event.getX(index), y = event.getY(index);
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                if (scene.mountedPocketHintAvailable() && actionHit(x, y, pocketHintY())) {
                    if (pocketHintId < 0) {
                        pocketHintId = id;
                        ((WalkActivity) getContext()).requestMountedPocketHint();
                    }
                    return true;
                }
                WalkActivity activity = (WalkActivity) getContext();
                float microphoneTop = microphoneTop();
                if (activity.showsHoldMicrophone() && scene.voiceNearby
                        && Math.abs(x - microphoneX()) <= 24 * density
                        && y >= microphoneTop && y <= microphoneTop + 48 * density) {
                    if (micId < 0 && activity.beginHeldVoice()) micId = id;
                    invalidate();
                    return true;
                }
                float radar = Math.min(40 * density, getHeight() * .095f), top = voiceTop();
                // These panel shortcuts react only to the first finger down, never to extra
                // pointers.
                if (action == MotionEvent.ACTION_DOWN && scene.voiceNearby && x >= 13 * density
                        && x <= 109 * density && y >= top && y <= top + 25 * density) {
                    reset(); ((WalkActivity) getContext()).showNpcMessage(); return true;
                }
                boolean overviewMap = Math.hypot(x - radar - 13 * density, y - radar - 12 * density) <= radar;
                if (action == MotionEvent.ACTION_DOWN && y >= 66 * density && y <= 105 * density
                        && Math.abs(x - getWidth() / 2) <= 144 * density) {
                    reset(); ((WalkActivity) getContext()).showBirthdayChecklist(); return true;
                }
                if (action == MotionEvent.ACTION_DOWN && y < 44 * density && x >= getWidth()
                        - 220 * density && x < getWidth() - 127 * density) {
                    reset(); ((WalkActivity) getContext()).showInventory(); return true;
                }
                if (action == MotionEvent.ACTION_DOWN && (overviewMap
                        || x > getWidth() - 125 * density && y < 42 * density)) {
                    reset(); ((WalkActivity) getContext()).showMap(); return true;
                }
                boolean atFoot = scene.riding == null && !scene.inWater;
                if (scene.webAvailable && actionHit(x, y, webY())) {
                    if (webId < 0) { webId = id; scene.holdWeb(true); }
                } else if (scene.actionLabel != null && actionHit(x, y, actionY())) {
                    if (interactId < 0) { interactId = id; scene.interact(); }
                } else if (doorHit(x, y)) {
                    scene.knockHallDoor();
                } else if (atFoot && scene.attackAvailable && !scene.hallGrabbed
                        && Math.hypot(x - guardX(), y - jumpY) <= jumpR * 1.08f) {
                    if (guardId < 0) { guardId = id; scene.guard(true); }
                } else if (atFoot && scene.attackAvailable
                        && Math.hypot(x - attackX(), y - jumpY) <= jumpR * 1.08f) {
                    if (attackId < 0) { attackId = id; scene.attack(); }
                } else if (atFoot && Math.hypot(x - jumpX, y - jumpY) < jumpR * 1.24f && jumpId == -1) {
                    jumpId = id; scene.jump();
                } else if (x < getWidth() * .47F && moveId == -1) {
                    moveId = id; baseX = x; baseY = y; move(x, y);
                } else if (lookId == -1) {
                    lookId = id; lastX = x; lastY = y;
                } else if (x >= getWidth() * .47F && pinchId == -1) {
                    int primary = event.findPointerIndex(lookId);
                    if (primary >= 0) {
                        pinchId = id;
                        previousSpan = (float) Math.hypot(x - event.getX(primary), y - event.getY(primary));
                    }
                }
                return true;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                int lookIndex = lookId < 0 ? -1 : event.findPointerIndex(lookId);
                int pinchIndex = pinchId < 0 ? -1 : event.findPointerIndex(pinchId);
                if (lookIndex >= 0 && pinchIndex >= 0) {
                    float span = (float) Math.hypot(event.getX(lookIndex) - event.getX(pinchIndex),
                            event.getY(lookIndex) - event.getY(pinchIndex));
                    // Zoom uses the ratio of successive spans, and only once the previous span
                    // exceeds 6dp, to avoid huge ratios.
                    if (previousSpan > 6 * density) scene.zoom(span / previousSpan);
                    previousSpan = span;
                }
                for (int pointer = 0; pointer < event.getPointerCount(); pointer++) {
                    int pointerId = event.getPointerId(pointer);
                    float px = event.getX(pointer), py = event.getY(pointer);
                    if (pointerId == moveId) { move(px, py); if (Math.hypot(kx, ky) > .35) touched = true; }
                    if (pointerId == lookId) {
                        float factor = LOOK_SENSITIVITY / Math.max(1, getHeight());
                        // Looking pauses while a pinch is active so zooming does not also turn the
                        // camera.
                        if (pinchId == -1) scene.look((px - lastX) * factor,
                                (py - lastY) * factor * CAMERA_Y_SCALE);
                        lastX = px;
                        lastY = py;
                    }
                }
                return true;
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                if (id == micId) {
                    micId = -1;
                    ((WalkActivity) getContext()).endHeldVoice();
                    invalidate();
                }
                if (id == moveId) { moveId = -1; rest(); scene.stick(stickGeneration, 0F, 0F); }
                if (id == lookId) {
                    // When the look finger lifts, the pinch finger takes over looking from its
                    // current position instead of jumping.
                    lookId = pinchId; pinchId = -1;
                    int remainingIndex = lookId < 0 ? -1 : event.findPointerIndex(lookId);
                    if (remainingIndex >= 0) { lastX = event.getX(remainingIndex); lastY = event.getY(remainingIndex); }
                }
                if (id == pinchId) pinchId = -1;
                if (id == jumpId) jumpId = -1;
                if (id == attackId) attackId = -1;
                if (id == guardId) { guardId = -1; scene.guard(false); }
                if (id == pocketHintId) pocketHintId = -1;
                if (id == webId) { webId = -1; scene.holdWeb(false); }
                if (id == interactId) { interactId = -1; scene.endInteraction(); }
                return true;
            }
            return true;
        }
    }
}
