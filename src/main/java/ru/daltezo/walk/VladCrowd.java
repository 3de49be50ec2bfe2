/*
 * Keeps a crowd of five story spectators around a fixed stage point while the given actor is
 * within load range of the runner, and has them cheer one at a time with a caption while the
 * runner is close and at almost the same height. Each update despawns the crowd when the runner
 * leaves range or the actor changes, spawns missing spectators, and counts down to the next call.
 * The cheering spectator's gesture weight is set each update. takeCall hands the last speaker
 * index to the caller once. takeGuest detaches the GUEST spectator, and callers pass guestGone to
 * keep its slot from being refilled.
 */
package ru.daltezo.walk;

import java.util.Arrays;

final class VladCrowd {
    /**
     * COUNT must equal the length of SIDE, BACK, MODELS and CAPTIONS, which are all indexed by
     * spectator slot.
     */
    static final int COUNT = 5;
    static final int GUEST = 1;
    private static final float LOAD_RANGE = 56f;
    private static final float HEAR_RANGE = 18f;
    private static final float CALL_INTERVAL = 3.45f;
    private static final float CALL_LENGTH = 1.8f;
    private static final float[] SIDE = {-2.27f, -1.22f, -0.25f, 1.04f, 2.07f};
    private static final float[] BACK = {0.88f, 1.13f, 1.49f, 1.17f, 0.53f};
    private static final int[] MODELS = {1, 3, 5, 1, 3};
    private static final String[] CAPTIONS = {
            "Девушка: Король свитипса!",
            "Девушка: Мясная дубина!",
            "Девушка: Мистер бизнес!",
            "Девушка: Влад, держи ритм!",
            "Девушка: Ещё один заход!"
    };

    private final NpcSystem cast;
    private final int[] ids = new int[COUNT];
    /**
     * Id of the actor the spawned crowd belongs to, or -1 when no crowd is spawned.
     */
    private int owner = -1;
    /**
     * Slot currently cheering; pending holds the same slot until takeCall collects it.
     */
    private int speaker = -1;
    private int pending = -1;
    /**
     * Round-robin cursor for the slot tried first on the next call.
     */
    private int nextSpeaker;
    /**
     * Seconds left in the current call; countdown is the seconds until the next call attempt.
     */
    private float callTime;
    private float countdown;
    private volatile String caption;

    VladCrowd(NpcSystem cast) {
        this.cast = cast;
        Arrays.fill(ids, -1);
    }

    static int model(int index) { return MODELS[index]; }

    NpcSystem.Actor girl(int index) { return cast.find(ids[index]); }
    String caption() { return caption; }

    /**
     * Returns null if the guest slot is empty. Otherwise it forgets the actor without despawning
     * it and cancels any call that involves it.
     */
    NpcSystem.Actor takeGuest() {
        NpcSystem.Actor guest = girl(GUEST);
        if (guest == null) return null;
        ids[GUEST] = -1;
        guest.storyCheer = 0f;
        if (pending == GUEST) pending = -1;
        if (speaker == GUEST) { speaker = -1; callTime = 0f; caption = null; }
        return guest;
    }

    int takeCall() { int value = pending; pending = -1; return value; }

    void update(float dt, Runner runner, NpcSystem.Actor vlad, boolean active, boolean guestGone) {
        // A null actor gives infinite distance and takes the early return, so vlad is non-null
        // past it.
        float distanceSq = vlad == null ? Float.POSITIVE_INFINITY : distanceSquared(runner, vlad);
        if (distanceSq > LOAD_RANGE * LOAD_RANGE) {
            if (owner >= 0) clear();
            return;
        }
        if (owner != vlad.id) {
            clear();
            owner = vlad.id;
        }
        spawnAudience(vlad, guestGone);

        // Audible means active, within 18 units on the ground plane (324 squared), and at most
        // 0.45 apart in height.
        boolean audible = active && distanceSq <= HEAR_RANGE * HEAR_RANGE
                && Math.abs(runner.y - vlad.y) <= 0.45f;
        callTime = audible ? Math.max(0f, callTime - dt) : 0f;
        if (!audible) {
            // The first call then comes 0.28 s after the runner becomes audible.
            countdown = 0.28f;
            pending = -1;
        } else {
            countdown = Math.max(0f, countdown - dt);
            if (countdown == 0f) call(runner);
        }

        caption = speaker >= 0 && callTime > 0f ? CAPTIONS[speaker] : null;
        // Gesture ramps up quickly at the start of a call and fades out near its end.
        float gesture = Math.max(0f, Math.min(1f,
                Math.min(callTime / 0.24f, (CALL_LENGTH - callTime) / 0.12f)));
        // Only the speaker gets the gesture. For example, 0.06 s into a call callTime is 1.74,
        // giving min(7.25, 0.5) = 0.5. The weight is fully 1 between 1.68 and 0.24 s left.
        for (int index = 0; index < COUNT; index++) {
            NpcSystem.Actor girl = girl(index);
            if (girl != null) girl.storyCheer = index == speaker ? gesture : 0f;
        }
    }

    /**
     * Spectators are placed relative to the stage centre, not the actor, and turned to face the
     * actor. A failed spawn leaves the slot at -1, so it is retried on the next update.
     */
    private void spawnAudience(NpcSystem.Actor vlad, boolean guestGone) {
        BirthdayScenario.Stage center = BirthdayScenario.Stage.VLAD;
        for (int index = 0; index < COUNT; index++) {
            if (index == GUEST && guestGone || girl(index) != null) continue;
            float x = center.x + SIDE[index], z = center.z + BACK[index];
            float yaw = (float) Math.atan2(vlad.x - x, z - vlad.z);
            int id = cast.spawn(NpcSystem.Kind.STORY, x, z, yaw, 0);
            NpcSystem.Actor girl = cast.find(id);
            if (girl != null) {
                ids[index] = id;
                girl.storySpectator = index;
            }
        }
    }

    /**
     * Tries each slot at most once, starting at nextSpeaker. The first slot in reach speaks for
     * 1.8 s, and the next attempt follows 3.45 s later, which leaves 1.65 s of silence. If no slot
     * is in reach, it retries after 0.5 s.
     */
    private void call(Runner runner) {
        for (int attempt = 0; attempt < COUNT; attempt++) {
            int index = nextSpeaker;
            nextSpeaker = (nextSpeaker + 1) % COUNT;
            if (!cast.storyActorInReach(girl(index), runner, HEAR_RANGE)) continue;
            pending = speaker = index;
            callTime = CALL_LENGTH;
            countdown = CALL_INTERVAL;
            return;
        }
        countdown = 0.5f;
    }

    private void clear() {
        for (int id : ids) cast.removeStoryActor(id);
        Arrays.fill(ids, -1);
        pending = speaker = owner = -1;
        nextSpeaker = 0;
        callTime = 0f;
        countdown = 0.3f;
        caption = null;
    }

    /**
     * Distance on the ground plane only; height is ignored here.
     */
    private static float distanceSquared(Runner runner, NpcSystem.Actor actor) {
        float dx = runner.x - actor.x, dz = runner.z - actor.z;
        return dx * dx + dz * dz;
    }

}
