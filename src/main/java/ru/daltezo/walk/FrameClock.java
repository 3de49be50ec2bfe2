package ru.daltezo.walk;

final class FrameClock {
    // Allowed mismatch between a target frame interval and a whole number of vsyncs.
    private static final long TOLERANCE_NS = 600_000;

    private long vsyncPeriod = 16_666_667L;
    private long lastVsync;
    private long next;
    private int rate;

    static float simulationSeconds(long previousNanos, long frameTimeNanos) {
        return Math.min(0.1f, presentationSeconds(previousNanos, frameTimeNanos));
    }

    static float presentationSeconds(long previousNanos, long frameTimeNanos) {
        if (previousNanos == 0 || frameTimeNanos <= previousNanos) return 0f;
        return (frameTimeNanos - previousNanos) * 1e-9f;
    }

    static float movementSeconds(float elapsedSeconds, int targetFps) {
        // Caps a step at two target frames and at 0.1 s. At 30 fps the cap is 0.0667 s.
        float cap = 2f / Math.max(1, targetFps);
        return Math.min(elapsedSeconds, Math.min(0.1f, cap));
    }

    void reset() {
        rate = 0;
    }

    void setRefreshRate(float hz) {
        // Also rejects NaN. A changed period resets the rate, so draw restarts its cadence.
        if (!(hz > 0f)) return;
        long period = Math.max(1L, Math.round(1e9 / hz));
        if (period == vsyncPeriod) return;
        vsyncPeriod = period;
        reset();
    }

    // Wake one vsync plus a millisecond before the next scheduled frame, but only for rates of
    // 30 fps or less whose interval is close to a whole number (at least three) of vsyncs.
    long callbackDelayMillis(long frameTimeNanos) {
        if (rate <= 0 || rate > 30) return 0;
        long period = 1_000_000_000L / rate;
        // Vsyncs per frame, rounded to nearest. 60 Hz at 20 fps gives (8.33 + 50) / 16.67 ms = 3.
        long divisor = (vsyncPeriod / 2 + period) / vsyncPeriod;
        if (divisor < 3 || Math.abs(vsyncPeriod * divisor - period) > TOLERANCE_NS) return 0;
        return Math.max(0L, (next - frameTimeNanos - vsyncPeriod - 1_000_000L) / 1_000_000L);
    }

    boolean draw(long frameTimeNanos, int targetFps) {
        int fps = Math.max(1, targetFps);
        long period = 1_000_000_000L / fps;
        // A new target draws now and schedules from here. This includes the first draw after
        // reset, since a rate of 0 never matches.
        if (fps != rate) {
            next = frameTimeNanos;
            lastVsync = frameTimeNanos;
            rate = fps;
        }
        // A gap longer than one and a half vsyncs means a frame was missed. Do not
        // "catch up" by drawing a burst of late cadence slots in the following callbacks.
        boolean missed = frameTimeNanos - lastVsync > vsyncPeriod + vsyncPeriod / 2;
        lastVsync = frameTimeNanos;
        // A frame up to TOLERANCE_NS early still draws, which absorbs vsync jitter.
        if (frameTimeNanos + TOLERANCE_NS < next) return false;
        if (missed || frameTimeNanos - next >= period) next = frameTimeNanos;
        next += period;
        return true;
    }
}
