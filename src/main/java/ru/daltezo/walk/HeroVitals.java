/*
 * Tracks health from 0 to 100 with a grace timer. A landed hit starts 0.62 s of immunity and
 * respawn grants 1.6 s, while restore clamps health and ends any grace.
 */
package ru.daltezo.walk;

final class HeroVitals {
	static final int MAX_HEALTH = 100;
	private static final float SPAWN_GRACE = 1.6f;
	private static final float CONTACT_GRACE = .62f;
	private volatile int health = MAX_HEALTH;
	private float grace;

	int health() { return health; }
	boolean alive() { return health > 0; }

	void advance(float dt) {
		if (dt > 0f && !Float.isInfinite(dt)) grace = Math.max(0f, grace - dt);
	}

	boolean damage(int amount) {
		if (amount <= 0 || !alive() || grace > 0f) return false;
		health = Math.max(0, health - amount);
		grace = CONTACT_GRACE;
		return true;
	}

	void restore(int amount) {
		health = Math.max(0, Math.min(MAX_HEALTH, amount));
		grace = 0f;
	}

	void respawn() {
		grace = SPAWN_GRACE;
		health = MAX_HEALTH;
	}
}
