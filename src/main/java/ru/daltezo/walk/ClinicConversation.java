/*
 * Runs a scripted exchange between two story actors standing near a fixed point, driven once per
 * frame by update. Each update measures the player's squared distance from the center. It despawns
 * both actors when the player is far away and respawns any missing actor at a throttled rate. The
 * script plays only while the player can measure and is in reach. Playback time starts at the
 * first close encounter of a visit, and walking SCRIPT by each line's duration plus PAUSE picks
 * the current line and its clip time. speak publishes caption, speaker id, jaw and nod for readers
 * through the accessors, and the completion flag is latched until pollCompleted reads it.
 */
package ru.daltezo.walk;

/**
 * Scripted two-actor conversation in front of the clinic. Both actors are spawned through {@link NpcSystem};
 * mouth motion follows each line's sampled mouth track.
 */
final class ClinicConversation {
    static final float CENTER_X = -90.4f;
    static final float CENTER_Z = -244.15f;
    /**
     * Spawn points sit on either side of the center, and each actor is turned to face the other.
     */
    static final float MAN_X = -91.05f, MAN_Z = -244.05f;
    static final float NURSE_X = -89.75f, NURSE_Z = -244.25f;
    static final int NURSE_APPEARANCE = 8;
    static final String REQUEST = "Мужчина: Мне нужна роженица на восьмой-девятый месяц. Любые деньги плачу вообще.";
    static final String CONFIRMATION = "Мужчина: Прямо вообще любые деньги заплачу.";
    static final String PRICE = "Медсестра: Чё, прям любые?";
    static final String OFFER = "Мужчина: Блядь, даже самые большие деньги готов отдать.";
    static final String REFUSAL = "Медсестра: Да не, не-не. Вы чё? Нельзя.";
    static final String AGREEMENT = "Медсестра: Ладно. Я найду вам вариант.";

    /**
     * All ranges are squared at their use sites, because update compares them with a squared
     * distance.
     */
    private static final float HEAR_RANGE = 8f;
    /**
     * Leaving RETURN_RANGE only re-arms the script, while leaving ACTOR_RANGE also despawns both
     * actors.
     */
    private static final float ACTOR_RANGE = 40f;
    private static final float RETURN_RANGE = 13f;
    /**
     * Seconds of silence inserted after every line, including the last one.
     */
    private static final float PAUSE = 0.32f;
    private final NpcSystem cast;
    private int manId = -1, nurseId = -1;
    private int speakerId = -1;
    private float jaw, nod;
    /**
     * The field is volatile, so a thread calling caption() sees the latest line written by update.
     */
    private volatile String subtitle;
    /**
     * A value of -1 means nothing is playing; otherwise it counts seconds since the first line
     * began.
     */
    private float time = -1f;
    /**
     * Throttles respawn attempts to one every 0.4 s while an actor is missing.
     */
    private float spawnDelay;
    private boolean heardThisVisit;
    private boolean completed;

    ClinicConversation(NpcSystem cast) {
        this.cast = cast;
    }

    String caption() {
        return subtitle;
    }

    boolean speaking(int actorId) {
        return speakerId == actorId;
    }

    float jaw() {
        return jaw;
    }

    float nod() {
        return nod;
    }

    /**
     * Returns true once per finished script, then clears the flag.
     */
    boolean pollCompleted() {
        boolean was = completed;
        completed = false;
        return was;
    }

    void update(float dt, Runner player, boolean canMeasure) {
        float px = player.x - CENTER_X, pz = player.z - CENTER_Z;
        float distance = px * px + pz * pz;
        // Moving beyond 13 units lets the next approach restart the script from the first line.
        if (distance > RETURN_RANGE * RETURN_RANGE) heardThisVisit = false;
        if (distance > ACTOR_RANGE * ACTOR_RANGE) {
            hide();
            return;
        }
        // The value is clamped at zero so that the exact == 0f test below can pass.
        spawnDelay = Math.max(0, spawnDelay - dt);
        NpcSystem.Actor man = cast.find(manId), nurse = cast.find(nurseId);
        if ((man == null || nurse == null) && spawnDelay == 0f) {
            spawnDelay = 0.4f;
            if (man == null) {
                manId = cast.spawn(NpcSystem.Kind.STORY, MAN_X, MAN_Z, facing(MAN_X, MAN_Z, NURSE_X, NURSE_Z), 4);
                man = cast.find(manId);
            }
            if (nurse == null) {
                nurseId = cast.spawn(NpcSystem.Kind.STORY, NURSE_X, NURSE_Z, facing(NURSE_X, NURSE_Z, MAN_X, MAN_Z), NURSE_APPEARANCE);
                nurse = cast.find(nurseId);
            }
        }
        // Cheer is zeroed on both actors every frame, so only the actor passed to speak gets a
        // non-zero value.
        if (man != null) man.storyCheer = 0f;
        if (nurse != null) nurse.storyCheer = 0f;
        // An interruption sets time to -1 while heardThisVisit stays true. The branch below then
        // never restarts playback, so the script resumes only after the player leaves RETURN_RANGE
        // and comes back.
        if (man == null || nurse == null || man.reactingToImpact() || nurse.reactingToImpact()) {
            time = -1f;
            clearLine();
            return;
        }
        man.heading = facing(man.x, man.z, nurse.x, nurse.z);
        nurse.heading = facing(nurse.x, nurse.z, man.x, man.z);
        // 81 is 9 squared, so the player must also be within 9 units of the center.
        boolean intendedListener = canMeasure && distance <= 81f;
        boolean close = intendedListener && (cast.storyActorInReach(man, player, HEAR_RANGE)
                || cast.storyActorInReach(nurse, player, HEAR_RANGE));
        if (!close) {
            time = -1f;
            clearLine();
            return;
        }
        if (!heardThisVisit) { // the first nearby encounter of a visit starts the exchange from its first line
            heardThisVisit = true;
            time = 0f;
        } else if (time >= 0f) time += dt;
        // This return is reached when the script was stopped or already finished in this visit.
        if (time < 0f) return;
        // Example: at time 7.0 the first line uses 6.66 + 0.32 = 6.98, which leaves 0.02, so the
        // second line plays at 0.02 s. At time 6.8 the remainder is -0.18, which falls in the
        // pause, so the caption is cleared.
        float remaining = time;
        for (Line line : SCRIPT) {
            if (remaining < 0f) { clearLine(); return; }
            if (remaining < line.duration) {
                speak(line.nurse ? nurse : man, line.caption, remaining, line.duration, line.mouth(remaining));
                return;
            }
            remaining -= line.duration + PAUSE;
        }
        // Every line has elapsed; heardThisVisit stays true, so the script does not replay until
        // the player leaves and returns.
        clearLine();
        time = -1f;
        completed = true; // wait for fresh proximity before the next voice line
    }

    /**
     * Resetting spawnDelay lets the next approach spawn both actors immediately.
     */
    void hide() {
        cast.removeStoryActor(manId);
        cast.removeStoryActor(nurseId);
        manId = nurseId = -1;
        time = -1f;
        spawnDelay = 0f;
        clearLine();
    }

    /**
     * Unlike hide, this also drops the latched completion and the visit flag.
     */
    void resetVisit() {
        hide();
        completed = false;
        heardThisVisit = false;
    }

    private void clearLine() {
        speakerId = -1;
        jaw = nod = 0f;
        subtitle = null;
    }

    private void speak(NpcSystem.Actor actor, String line, float clipTime, float duration, float mouth) {
        // The envelope fades in and out over the first and last 0.2 s of a line. For example,
        // clipTime 0.1 gives min(0.1, …) * 5 = 0.5.
        float envelope = Math.min(1f, Math.min(clipTime, duration - clipTime) * 5f);
        actor.storyCheer = (0.19f + (float) Math.sin(clipTime * 4.9f) * 0.13f) * envelope;
        speakerId = actor.id;
        jaw = mouth * envelope;
        nod = (0.018f + (float) Math.sin(clipTime * 5.8f) * 0.051f) * envelope;
        subtitle = line;
    }

    private static float facing(float x, float z, float targetX, float targetZ) {
        // This is a yaw angle from atan2 of the x offset and the reversed z offset; a target
        // straight toward -z gives 0.
        return (float) Math.atan2(targetX - x, z - targetZ);
    }

    private static final class Line {
        final String caption;
        final float duration;

        final boolean nurse;
        final int[] mouthSamples;

        Line(String caption, float duration, boolean nurse, int... mouthSamples) {
            this.caption = caption;
            this.duration = duration;
            this.nurse = nurse;
            this.mouthSamples = mouthSamples;
        }

        // samples are percent openings, 20 per second, linearly interpolated
        float mouth(float clipTime) {
            // Example with the PRICE samples: clipTime 0.075 gives position 1.5 and i = 1, so the
            // result is 18 + (83 - 18) * 0.5 = 50.5, which becomes 0.505. The last sample is never
            // reached; the result is 0 from there on.
            float position = clipTime * 20;
            int i = (int) position;
            if (i >= mouthSamples.length - 1) return 0f;
            return (mouthSamples[i] + (mouthSamples[i + 1] - mouthSamples[i]) * (position - i)) * 0.01f;
        }
    }

    /**
     * Lines play in array order; the nurse flag selects which actor speaks, and each duration is
     * the clip length in seconds.
     */
    private static final Line[] SCRIPT = {
            new Line(REQUEST, 6.66f, false, 0, 0, 0, 0, 0, 0,
                    30, 62, 64, 71, 52, 22, 24, 51, 69, 73,
                    47, 100, 100, 52, 32, 47, 55, 51, 30, 53,
                    8, 10, 19, 34, 34, 0, 0, 0, 0, 0,
                    0, 0, 0, 24, 33, 92, 5, 7, 30,
                    73, 97, 95, 52, 22, 70, 71, 100, 100, 5,
                    1, 44, 45, 45, 44, 33, 2, 2, 19, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    23, 45, 57, 83, 91, 77, 50, 47, 100, 100,
                    92, 98, 100, 100, 34, 56, 100, 98, 67, 43,
                    16, 9, 0, 0, 34, 34, 0, 4, 0, 2,
                    13, 0, 0, 0, 0, 0, 17, 13, 100, 23,
                    0, 32, 32, 21, 61, 78, 43, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
            new Line(REFUSAL, 2.60f, true, 0, 20, 54, 100, 100, 94, 100,
                    100, 83, 72, 100, 92, 81, 87, 81, 64, 24,
                    9, 0, 0, 0, 0, 0, 0, 14, 46, 55,
                    52, 75, 68, 80, 58, 34, 15, 7, 1, 0,
                    0, 0, 0, 0, 24, 60, 98, 77, 53, 22,
                    63, 47, 11, 0, 0, 0),
            new Line(OFFER, 4.18f, false, 0, 0, 0, 0, 0, 0,
                    0, 0, 3, 6, 16, 16, 70, 13, 16, 100,
                    57, 100, 80, 56, 33, 29, 15, 46, 100, 100,
                    36, 64, 53, 1, 1, 85, 100, 97, 98, 85,
                    91, 91, 86, 88, 97, 90, 43, 31, 80, 100,
                    74, 21, 31, 17, 90, 92, 88, 35, 43, 100,
                    96, 74, 44, 63, 14, 43, 43, 4, 27, 69,
                    0, 0, 38, 14, 11, 21, 36, 14, 0, 0,
                    0, 0, 0, 0, 0, 0, 14, 0, 0),
            new Line(PRICE, 1.20f, true, 0, 18, 83, 80, 100, 63,
                    15, 13, 100, 100, 53, 56, 91, 59, 21, 31,
                    74, 46, 29, 24, 2, 0, 0, 0, 0),
            new Line(CONFIRMATION, 3.54f, false, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 89, 100, 93, 94, 83,
                    60, 31, 100, 82, 29, 32, 43, 40, 42, 100,
                    100, 98, 88, 100, 49, 16, 57, 45, 48, 28,
                    42, 62, 49, 39, 20, 37, 24, 11, 30, 0,
                    0, 7, 16, 9, 0, 0, 0, 9, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0),
            new Line(AGREEMENT, 2.53f, true, 0, 15, 33, 70, 100, 100,
                    47, 29, 30, 39, 29, 8, 1, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 15, 20, 100, 100,
                    97, 86, 100, 95, 56, 37, 65, 57, 48, 71,
                    48, 40, 29, 66, 51, 43, 44, 67, 51, 38,
                    24, 7, 0, 0, 0, 0)
    };
}
