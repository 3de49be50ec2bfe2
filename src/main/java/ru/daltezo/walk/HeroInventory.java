/*
 * Tracks whether the hero owns and has equipped the blades, as bits of one volatile int, plus a
 * fixed pickup spot. Ownership comes only from receiveBlades, directly or through tryPickup, which
 * sets both bits together. setEquipped afterwards toggles only the equip bit.
 */
package ru.daltezo.walk;

/** Состояние подбираемых ладей: владение и экипировка. */
final class HeroInventory {
    private static final int OWNED = 1, EQUIPPED = 2;
    private static final float PICKUP_RADIUS = 1.45f, PICKUP_HEIGHT = 0.68f;

    private volatile int state;
    final float pickupX, pickupY, pickupZ;

    HeroInventory(float pickupX, float pickupY, float pickupZ) {
        this.pickupX = pickupX;
        this.pickupY = pickupY;
        this.pickupZ = pickupZ;
    }

    boolean hasItem() {
        return (state & OWNED) != 0;
    }

    boolean isEquipped() {
        return (state & EQUIPPED) != 0;
    }

    /**
     * Accepts a cylinder around the spot: height within 0.68, and horizontal distance within 1.45,
     * compared squared.
     */
    boolean canPickUp(float x, float y, float z) {
        float dx = x - pickupX, dz = z - pickupZ;
        return !hasItem() && Math.abs(y - pickupY) <= PICKUP_HEIGHT &&
                dx * dx + dz * dz <= PICKUP_RADIUS * PICKUP_RADIUS;
    }

    boolean tryPickup(float x, float y, float z) {
        return canPickUp(x, y, z) && receiveBlades();
    }

    boolean receiveBlades() {
        if (hasItem()) {
            return false;
        }
        state = OWNED | EQUIPPED;
        return true;
    }

    /**
     * Reads state once so both checks see the same value; returns true only when the state
     * changes.
     */
    boolean setEquipped(boolean wanted) {
        int current = state;
        if ((current & OWNED) == 0) {
            return false;
        }
        int next = wanted ? OWNED | EQUIPPED : OWNED;
        if (current == next) {
            return false;
        }
        state = next;
        return true;
    }

    int saveState() {
        return state;
    }

    void restoreState(int saved) {
        // Only owned, or owned and equipped, survive; any other value, including equipped without
        // owned, resets to empty.
        state = saved == OWNED || saved == (OWNED | EQUIPPED) ? saved : 0;
    }
}
