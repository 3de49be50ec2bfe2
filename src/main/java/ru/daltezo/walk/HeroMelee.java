/*
 * Runs a three-move attack combo and a guard. attack starts the next move, or queues one if the
 * current move is at least 0.06 s old. advance ages the active move and reports a hit only on the
 * frame its contact time is crossed. When a move ends it either chains the queued move or opens a
 * 0.32 s window in which the combo continues. Guarding clears the combo, slows movement and blocks
 * from the front, while applyPose blends either state into the caller's rig array.
 */
package ru.daltezo.walk;

final class HeroMelee {
	/**
	 * Per move: left arm strikes, contact time, duration, reach, damage; applyPose recognises the
	 * third, heavy move by identity.
	 */
	private static final Move[] COMBO = {
			new Move(false, .13f, .33f, 1.11f, 9), new Move(true, .15f, .36f, 1.17f, 11),
			new Move(false, .23f, .56f, 1.27f, 16)
	};
	private Move active;
	private float age, comboWindow;
	private int next;
	private boolean queued;
	private boolean guarding;

	boolean attacking() { return active != null; }
	boolean guarding() { return guarding; }

	void guard(boolean held) {
		guarding = held;
		if (held) clearCombo();
	}

	void cancel() { clearCombo(); guarding = false; }

	private void clearCombo() {
		active = null;
		comboWindow = 0f;
		age = 0f;
		queued = false;
		next = 0;
	}

	void attack() {
		if (guarding) return;
		if (active == null) startMove();
		else if (age >= .06f) queued = true;
	}

	private void startMove() {
		active = COMBO[next];
		next = (next + 1) % COMBO.length;
		age = 0f;
		queued = false;
	}

	boolean advance(float dt, boolean eligible, Runner runner, Contact contact) {
		if (!eligible) {
			clearCombo();
			return false;
		}
		if (dt <= 0f || !Float.isFinite(dt)) return false;
		if (active == null) {
			comboWindow -= dt;
			// Once the window lapses, the combo restarts from the first move.
			if (comboWindow <= 0f) next = 0;
			return false;
		}
		float previous = age;
		age += dt;
		// Because of short-circuiting, contact.hit runs at most once per move, on the frame age
		// first reaches contact.
		boolean hit = previous < active.contact && age >= active.contact
				&& contact.hit(runner, active.reach, active.damage);
		if (age >= active.duration) {
			// A chained move restarts age at zero, dropping this frame's overshoot.
			if (queued) startMove();
			else { active = null; comboWindow = .32f; }
		}
		return hit;
	}

	float movementScale() {
		if (guarding) return .53f;
		if (active == null) return 1f;
		// Speed stays at 0.58 until contact, since ease clamps the negative ratio, then rises to 1
		// by the end; for the first move at age 0.23, t = ease(0.5) = 0.5, which gives 0.79.
		float t = ease((age - active.contact) / (active.duration - active.contact));
		return .58f + .42f * t;
	}

	boolean blocks(Runner runner, float x, float z) {
		return guarding && runner.grounded && !runner.fallen
				&& ahead(runner, x - runner.x, z - runner.z, .5f);
	}

	/**
	 * Forward on the ground plane is (sin, −cos), and the dot product must reach cone times the
	 * distance. With a cone of 0.5 this accepts points within 60° of the heading; a point at zero
	 * distance passes.
	 */
	private static boolean ahead(Runner runner, float dx, float dz, float cone) {
		double sin = Math.sin(runner.heading), cos = Math.cos(runner.heading);
		return sin * dx - cos * dz >= cone * Math.hypot(dx, dz);
	}

	void applyPose(float[] rig) {
		if (guarding) {
			arm(rig, 16, .75f, 1.77f, .28f, 1f);
			arm(rig, 20, .75f, 1.77f, -.28f, 1f);
			rig[12] += .11f;
			return;
		}
		if (active == null) return;
		boolean heavy = active == COMBO[2];
		float anticipation = ease(age / active.contact);
		float anticipationBlend = ease(age / .065f);
		float recovery = ease((age - active.contact) / (active.duration - active.contact));
		float blend = anticipationBlend * (1f - recovery), side = active.left ? -1f : 1f;
		int striker = active.left ? 20 : 16, brace = active.left ? 16 : 20;
		float turn = (heavy ? .83f : .34f) * side * anticipation * blend;
		rig[12] += (heavy ? .25f : .13f) * anticipation * blend;
		rig[13] += turn;
		rig[19] -= .54f * turn;
		arm(rig, striker, .4f + 1.07f * anticipation, 1.89f - (heavy ? 1.4f : 1.73f) * anticipation,
				side * (heavy ? .47f - .51f * anticipation : .13f), blend);
		arm(rig, brace, .58f, 1.62f, -side * .22f, blend * .86f);
	}

	/**
	 * Moves each of the three values a blend fraction toward its target; a blend of 1 overwrites
	 * them.
	 */
	private static void arm(float[] rig, int offset, float pitch, float bend, float yaw, float blend) {
		rig[offset] += (pitch - rig[offset]) * blend;
		rig[offset + 1] += (bend - rig[offset + 1]) * blend;
		rig[offset + 2] += (yaw - rig[offset + 2]) * blend;
	}

	private static float ease(float value) {
		value = Math.max(0f, Math.min(1f, value));
		return value * value * (3f - 2f * value);
	}

	interface Contact { boolean hit(Runner runner, float reach, int damage); }

	private static final class Move {
		final boolean left;
		final float contact, duration, reach;
		final int damage;

		Move(boolean left, float contact, float duration, float reach, int damage) {
			this.left = left;
			this.contact = contact;
			this.duration = duration;
			this.reach = reach;
			this.damage = damage;
		}
	}
}
