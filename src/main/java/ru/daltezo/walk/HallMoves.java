/*
 * Runs two single-button hero moves as a small state machine. A landing strike starts in the air
 * and hits on the first grounded frame. A resonance starts on the ground, costs a recharge and
 * hits after a fixed windup. Each frame, advance ages the move, calls targets.hit exactly once at
 * contact, then runs the move's recovery. A separate wave record outlives the move for WAVE_TIME
 * so that waveRadius, waveAlpha and the impact coordinates can be drawn. movementScale and
 * applyPose read the same phase state.
 */
package ru.daltezo.walk;

/** Single-button hero reactions for the hallway brawl. */
final class HallMoves {
    /**
     * Counted down by the dt passed to advance, so it is in the same time units as dt.
     */
    private static final float RESONANCE_RECHARGE = 5.0f;

    /**
     * radius sets both the hit reach and the full wave size, damage goes to targets.hit, and
     * recovery is how long the move lasts after contact.
     */
    enum Move {
        LANDING(1.35f, 20, 0.38f),
        RESONANCE(2.20f, 28, 0.44f);

        final float radius;
        final int damage;
        final float recovery;

        Move(float radius, int damage, float recovery) {
            this.radius = radius;
            this.damage = damage;
            this.recovery = recovery;
        }
    }

    private static final float WAVE_TIME = 0.36f;
    private static final float MAX_AIR_TIME = 1.20f;
    private static final float RESONANCE_CONTACT = 0.29f;
    private Move active;
    private float age;
    private boolean contact;
    private float recharge;
    private Move wave;
    private float waveAge;
    float impactX;
    float impactY;
    float impactZ;

    boolean active() {
        return active != null;
    }

    boolean resonanceReady() {
        return active == null && recharge <= 0f;
    }

    /**
     * A grounded hero can only start a ready resonance and an airborne hero only a landing;
     * anything else returns false with no state change. Recharge is charged here, so a resonance
     * cancelled before contact still costs the full recharge.
     */
    boolean start(Runner hero, boolean wantsResonance) {
        if (active != null || hero.fallen || hero.climb.active()) return false;
        if (hero.grounded) {
            if (!wantsResonance || !resonanceReady()) return false;
            active = Move.RESONANCE;
            recharge = RESONANCE_RECHARGE;
        } else {
            if (wantsResonance) return false;
            active = Move.LANDING;
        }
        age = 0f;
        contact = false;
        return true;
    }

    /** Returns the active move once, at the moment of contact, after hitting the targets. */
    Move advance(float dt, boolean availableInSection, Runner hero, HeroMelee.Contact targets) {
        // Cancelling before the dt check stops the move even on a rejected frame, but it keeps the
        // recharge and any wave.
        if (!availableInSection || hero.fallen) cancel();
        // A non-finite dt is rejected so that age and recharge never become NaN.
        if (dt <= 0f || !Float.isFinite(dt)) return null;
        recharge = Math.max(0f, recharge - dt);
        // The wave ages on its own, so the ring keeps growing after recovery has cleared the
        // active move.
        if (wave != null && (waveAge += dt) >= WAVE_TIME) wave = null;
        if (active == null) return null;
        age += dt;
        // After contact, age restarted from zero and now measures recovery; for example, a landing
        // ends once age reaches 0.38.
        if (contact) {
            if (age >= active.recovery) cancel();
            return null;
        }
        // Landing waits for ground contact, but gives up after MAX_AIR_TIME in the air.
        if ((active == Move.RESONANCE && !hero.grounded) || (active == Move.LANDING && age > MAX_AIR_TIME)) {
            cancel();
            return null;
        }
        // A resonance hits at age 0.29 if the hero stays grounded that long; a landing hits on the
        // first grounded frame.
        boolean impact = active == Move.LANDING ? hero.grounded : age >= RESONANCE_CONTACT;
        if (!impact) return null;
        contact = true;
        age = 0f;
        waveAge = 0f;
        wave = active;
        impactX = hero.x;
        impactY = hero.y + 0.026f;
        impactZ = hero.z;
        // Targets are hit before returning, so the caller gets the move back with its damage
        // already applied.
        targets.hit(hero, active.radius, active.damage);
        return active;
    }

    /**
     * Only the active move is cleared; the wave and recharge continue, and reset clears them too.
     */
    void cancel() {
        active = null;
    }

    void reset() {
        cancel();
        wave = null;
        recharge = 0f;
    }

    float movementScale() {
        if (active == null) return 1f;
        // During recovery the scale eases from 0.46 up to 1, for example 0.73 halfway through.
        // Before contact, a landing moves at full speed and a resonance windup at 0.43.
        if (contact) return 0.46f + ease(age / active.recovery) * 0.54f;
        return active == Move.LANDING ? 1f : 0.43f;
    }

    float waveRadius() {
        // The ring grows from 16% to 100% of the move radius; at half of WAVE_TIME, ease gives
        // 0.5, so a resonance wave is 2.20 × 0.58 ≈ 1.28.
        return wave == null ? 0f : wave.radius * (0.16f + ease(waveAge / WAVE_TIME) * 0.84f);
    }

    float waveAlpha() {
        if (wave == null) return 0f;
        // Alpha falls off quadratically, for example 0.25 at half of WAVE_TIME.
        float t = 1f - waveAge / WAVE_TIME;
        return t * t;
    }

    boolean resonanceWave() {
        return wave == Move.RESONANCE;
    }

    void applyPose(float[] rotations) {
        if (active == null) return;
        // The pose blends in over the first 0.12 of windup, then blends back out across recovery.
        float blend = contact ? 1f - ease(age / active.recovery) : ease(age / 0.12f);
        if (active == Move.LANDING) {
            float shoulder = contact ? 1.27f : 1.96f;
            float elbow = contact ? 0.32f : 1.39f;
            float out = 0.16f;
            arms(rotations, shoulder, elbow, out, blend);
            rotations[9] -= (contact ? 0.13f : 0.038f) * blend;
            rotations[12] += (contact ? 0.38f : -0.13f) * blend;
        } else {
            float shoulder = contact ? 1.53f : 0.84f;
            float elbow = contact ? 0.29f : 1.95f;
            float out = contact ? 0.68f : -0.16f;
            arms(rotations, shoulder, elbow, out, blend);
            rotations[9] -= 0.085f * blend;
            rotations[12] += (contact ? 0.21f : -0.10f) * blend;
        }
    }

    /**
     * Each entry moves toward its target by the blend fraction: 1 sets it exactly and 0 leaves it
     * unchanged. The second triple mirrors the first with the out value negated.
     */
    private static void arms(float[] r, float shoulder, float elbow, float out, float blend) {
        r[16] += (shoulder - r[16]) * blend;
        r[17] += (elbow - r[17]) * blend;
        r[18] += (out - r[18]) * blend;
        r[20] += (shoulder - r[20]) * blend;
        r[21] += (elbow - r[21]) * blend;
        r[22] += (-out - r[22]) * blend;
    }

    /**
     * Smoothstep on an input clamped to [0,1]; ease(0.5) = 0.5 and ease(0.25) = 0.15625.
     */
    private static float ease(float value) {
        float t = Math.max(0f, Math.min(1f, value));
        return t * t * (3f - 2f * t);
    }
}
