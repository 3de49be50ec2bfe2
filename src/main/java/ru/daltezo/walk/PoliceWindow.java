/*
 * Starts a one-shot playback when the runner stands idle close in front of the window, and reports
 * a completed playback once through `pollCompleted`. `update` is polled with the runner's
 * position. Whoever plays the handle from `playback()` ends it with `finish` or `fail`. Both
 * fields are volatile, so a result set on any thread reaches `update`.
 */
package ru.daltezo.walk;

final class PoliceWindow {
	static final float X = -214.70f;
	static final float Y = 1.60f;
	static final float Z = -215.38f;
	private static final float START_RANGE = 8f;
	private static final float REARM_RANGE = 11f;

	private volatile Playback playback;
	private boolean completed;
	private boolean playedHere;

	static final class Playback {
		private volatile Result result = Result.ACTIVE;

		void finish() { result = Result.COMPLETE; }
		void fail() { result = Result.FAILED; }
	}

	Playback playback() { return playback; }

	void rearm() {
		if (playback == null) playedHere = false;
	}

	void update(Runner runner, boolean idle) {
		Playback current = playback;
		if (current != null) {
			Result result = current.result;
			// While the playback is still active, nothing else changes; a failed result clears it
			// without marking completion.
			if (result == Result.ACTIVE) return;
			playback = null;
			if (result == Result.COMPLETE) completed = true;
		}
		float dx = runner.x - X;
		float dz = runner.z - Z;
		float distanceSq = dx * dx + dz * dz;
		// Requires the runner on the +X side, within 11 units horizontally, with `runner.y` + 1.52
		// within 1.5 of the window height.
		boolean within = dx > 0f && distanceSq < REARM_RANGE * REARM_RANGE &&
				Math.abs(runner.y + 1.52f - Y) < 1.5f;
		// Hysteresis: playback starts within 8 units but rearms only after leaving the 11-unit
		// zone, so one visit plays once.
		if (!within) playedHere = false;
		if (within && idle && !playedHere && distanceSq <= START_RANGE * START_RANGE) {
			playedHere = true;
			playback = new Playback();
		}
	}

	boolean pollCompleted() {
		boolean value = completed;
		completed = false;
		return value;
	}

	void reset() {
		playback = null;
		completed = false;
		playedHere = false;
	}

	private enum Result { ACTIVE, COMPLETE, FAILED }
}
