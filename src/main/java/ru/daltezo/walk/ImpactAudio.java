/*
 * Plays at most one impact sound per frame. offer keeps the loudest candidate, ranked by speed /
 * (1 + squaredDistance/70). frame plays it with stereo gains and pitch, then drops pending sounds
 * for 0.15 s.
 */
package ru.daltezo.walk;

final class ImpactAudio {
	private static final float RANGE_SQUARED = 28f * 28f;
	private static final float MIN_SPEED = 1.4f;
	private static final float QUIET_TIME = .15f;
	private final Playback playback;
	private float x, y, z;
	private float eyeX, eyeY, eyeZ;
	private float speed;
	private float score;
	private float quiet;
	private boolean hasListener;
	private ImpactEffects.Surface pending;

	ImpactAudio(Playback playback) { this.playback = playback; }

	void offer(ImpactEffects.Surface surface, float x, float y, float z, float speed) {
		if (surface == null || speed < MIN_SPEED || !Float.isFinite(speed + x + y + z)) return;
		// Before the first frame there is no listener position, so every offer counts as distance
		// zero.
		float distance = hasListener
				? distanceSquared(x - eyeX, y - eyeY, z - eyeZ) : 0f;
		if (distance >= RANGE_SQUARED) return;
		float audible = speed / (1f + distance / 70f);
		if (pending != null && audible <= score) return;
		pending = surface;
		this.x = x;
		this.y = y;
		this.z = z;
		this.speed = speed;
		score = audible;
	}

	void frame(float dt, float eyeX, float eyeY, float eyeZ, float rightX, float rightZ) {
		this.eyeX = eyeX;
		this.eyeY = eyeY;
		this.eyeZ = eyeZ;
		hasListener = true;
		quiet = Math.max(0f, quiet - dt);
		ImpactEffects.Surface surface = pending;
		pending = null;
		if (surface == null || quiet > 0f) return;
		float dx = x - eyeX, dy = y - eyeY, dz = z - eyeZ;
		float distance = distanceSquared(dx, dy, dz);
		if (distance >= RANGE_SQUARED) return;
		// Speed 11.4 gives strength 0.5, gain 0.52 / (1 + d/70) and pitch 1.0, so faster impacts
		// are louder and lower.
		float strength = Math.min(1f, (speed - MIN_SPEED) / 20f);
		float gain = (.14f + .76f * strength) / (1f + distance / 70f);
		// Positive pan means the sound is to the listener's right, which quiets the left channel.
		float pan = (dx * rightX + dz * rightZ)
				/ Math.max(4f, (float) Math.hypot(dx, dz));
		// Pan divides by at least 4 so close sources stay near the centre; a full pan cuts the far
		// channel to 30%.
		playback.play(surface, gain * (1f - .70f * Math.max(0f, pan)), gain * (1f - .70f * Math.max(0f, -pan)),
				1.12f - .24f * strength);
		quiet = QUIET_TIME;
	}

	private static float distanceSquared(float x, float y, float z) {
		return x * x + y * y + z * z;
	}

	interface Playback {
		void play(ImpactEffects.Surface surface, float left, float right, float pitch);
	}
}
