/*
 * Keeps the time of day as minutes in the range 0 to 1440, advanced one game minute per real
 * second. It turns that time into an hour, HH:MM text and four lighting factors. Writes are
 * synchronized, and each reader takes a single read of the volatile field.
 */
package ru.daltezo.walk;

/** Game clock advancing one game minute per real second. */
final class DayCycle {
    static final float DEFAULT_HOUR = 12.0f;

    private static final int MINUTES_PER_DAY = 24 * 60;
    private static final double MINUTES_PER_REAL_SECOND = 1.0;
    private static final int MINUTES_PER_HOUR = 60;

    /**
     * Starts at 720 minutes, which is noon.
     */
    private volatile double minutes = DEFAULT_HOUR * MINUTES_PER_HOUR;

    synchronized void advance(float seconds) {
        // Ignores non-positive, NaN and infinite steps.
        if (!(seconds > 0.0f) || Float.isInfinite(seconds)) {
            return;
        }
        // Wraps past midnight, e.g. 1439.5 plus 1 second gives 0.5.
        minutes = (minutes + seconds * MINUTES_PER_REAL_SECOND) % MINUTES_PER_DAY;
    }

    synchronized void setHour(float hour) {
        if (Float.isNaN(hour) || Float.isInfinite(hour)) {
            hour = DEFAULT_HOUR;
        }
        // Java's % keeps the sign, so -1 hour gives -60 and then 1380 (23:00) after the correction
        // below.
        double normalized = (hour % 24.0) * MINUTES_PER_HOUR;
        if (normalized < 0.0) {
            normalized += MINUTES_PER_DAY;
        }
        // Guards against rounding that would land exactly on a full day.
        minutes = normalized >= MINUTES_PER_DAY ? 0.0 : normalized;
    }

    float hour() {
        double stored = minutes;
        float value = (float) (stored / MINUTES_PER_HOUR);
        int whole = (int) stored;
        // Nudge by one ulp so the minute read back from the hour matches
        // the stored minute.
        int readBack = (int) (value * 60.0);
        if (readBack < whole) {
            return Math.nextAfter(value, Double.POSITIVE_INFINITY);
        }
        if (readBack > whole) {
            return Math.nextAfter(value, Double.NEGATIVE_INFINITY);
        }
        return value;
    }

    int minuteOfDay() {
        return (int) minutes;
    }

    String clockText() {
        int total = minuteOfDay();
        int hour = total / MINUTES_PER_HOUR;
        int minute = total % MINUTES_PER_HOUR;
        char[] text = new char[] {
                (char) ('0' + hour / 10),
                (char) ('0' + hour % 10),
                ':',
                (char) ('0' + minute / 10),
                (char) ('0' + minute % 10)
        };
        return new String(text);
    }

    void sampleLighting(float[] out) {
        // The phase is 0 at 06:00 and π at 18:00, so at noon (720 minutes) it is π/2 and sun is 1.
        double phase = (minutes - 6.0 * MINUTES_PER_HOUR)
                * (Math.PI / (MINUTES_PER_DAY / 2.0));
        float sun = (float) Math.sin(phase);
        float dawn = smoothstep(-0.24f, 0.36f, sun);
        float dusk = smoothstep(-0.31f, -0.04f, sun)
                * (1.0f - smoothstep(0.05f, 0.36f, sun));
        float moon = 1.0f - dawn;

        // out must hold at least four elements.
        out[0] = moon;                                // night amount
        out[1] = dusk;                                // warm sunset/sunrise
        out[2] = (float) Math.cos(phase);             // horizontal sun direction
        out[3] = sun;                                 // height; negative = night
    }

    /**
     * Clamped Hermite ease from 0 at from to 1 at to.
     */
    private static float smoothstep(float from, float to, float value) {
        float t = Math.max(0.0f, Math.min(1.0f,
                (value - from) / (to - from)));
        return t * t * (3.0f - 2.0f * t);
    }
}
