/*
 * Decides when the runner may start the fisherman's dialogue and supplies a mouth-opening curve
 * for the recorded line. request stops the runner and raises a one-shot flag; poll later consumes
 * that flag and returns the ID once, and clear drops a pending request.
 */
package ru.daltezo.walk;

/** Dialogue-only fisherman beside the canal. */
final class CanalFisherman {
    static final String ID = "canal_fisherman";
    static final String ACTION = "Поговорить с рыбаком";
    static final String CAPTION = "Рыбак: Хуй вам, а не каноэ!";

    static final float X = -39.25f;
    static final float Y = -3.65f;
    static final float Z = 349.32f;
    private static final float REACH = 2.20f;
    private static final float RECORDING_START = 3.00f;
    static final float LINE_START = 3.14f;
    static final float LINE_END = 4.86f;
    static final float DURATION = 6.125f;

    // Mouth opening in percent, sampled at 20 Hz from RECORDING_START.
    private static final int[] MOUTH = {
            0, 0, 0, 0, 10, 37, 60, 65, 49,
            100, 100, 100, 100, 63, 85, 56, 43, 63, 74,
            81, 80, 18, 31, 80, 52, 79, 99, 100, 84,
            58, 46, 22, 0, 0, 0, 0, 0
    };

    static float mouth(float seconds) {
        float frame = (seconds - RECORDING_START) * 20f;
        // The 37 samples span 1.8 s, and past the last full interval the mouth stays shut. E.g.
        // 3.225 s gives frame 4.5, halfway from 10 to 37, which is 23.5 percent or 0.235.
        if (frame < 0f || frame >= MOUTH.length - 1) return 0f;
        int index = (int) frame;
        float mix = frame - index;
        return (MOUTH[index] + (MOUTH[index + 1] - MOUTH[index]) * mix)
                * 0.01f;
    }

    private boolean requested;

    static boolean inReach(Runner runner) {
        // Only a grounded, upright, non-climbing runner within 0.28 of the fisherman's height and
        // within 2.20 horizontally counts.
        if (!runner.grounded || runner.fallen || runner.climb.active()
                || Math.abs(runner.y - Y) > 0.28f) return false;
        float dx = runner.x - X, dz = runner.z - Z;
        return dx * dx + dz * dz <= REACH * REACH;
    }

    /**
     * The flag is read and changed only inside these synchronized methods, so the check-and-set
     * here can't interleave with poll's read-and-reset.
     */
    synchronized boolean request(Runner runner, boolean allowed) {
        if (requested || !allowed || !inReach(runner)) return false;
        // Zeroing speed and velocity and dropping any buffered jump hold the runner in place for
        // the talk.
        runner.speed = 0f;
        runner.vz = 0f;
        runner.vx = 0f;
        runner.clearBufferedJump();
        requested = true;
        return true;
    }

    synchronized String poll() {
        if (!requested) return null;
        requested = false;
        return ID;
    }

    synchronized void clear() {
        requested = false;
    }
}
