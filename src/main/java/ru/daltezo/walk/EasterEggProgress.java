/*
 * Keeps the found eggs as a bitmask, one bit per Egg. complete() sets bits, and notice(now) turns
 * any change of the mask since the last call into a found-count message shown for three seconds.
 * restore() loads saved bits with the notice already marked as shown, so a load does not pop a
 * message.
 */
package ru.daltezo.walk;

final class EasterEggProgress {
    private static final long VISIBLE_MILLIS = 3000L;
    private static final int TOTAL = Egg.values().length;
    /**
     * With nine eggs this is 0x1FF, and restore() drops any other bits.
     */
    private static final int VALID_MASK = (1 << TOTAL) - 1;

    /**
     * Volatile so that mask() can read it without taking the lock.
     */
    private volatile int completed;
    private int shown;
    private long hideAt;
    private String activeNotice;

    synchronized void complete(Egg egg) {
        completed |= egg.bit;
    }

    int mask() {
        return completed;
    }

    synchronized void restore(int saved, int traversalMask) {
        // Bit 0 of the traversal mask counts as finding PLAZA_WEB.
        if ((traversalMask & 1) != 0) saved |= Egg.PLAZA_WEB.bit;
        completed = saved & VALID_MASK;
        shown = completed;
        hideAt = 0L;
        activeNotice = null;
    }

    synchronized String notice(long now) {
        int current = completed;
        // Example: finding a third egg gives bitCount 3, so "3 из 9" shows until now + 3000.
        if (current != shown) {
            shown = current;
            activeNotice = "Пасхалки " + Integer.bitCount(current) + " из " + TOTAL;
            hideAt = now + VISIBLE_MILLIS;
        }
        return now < hideAt ? activeNotice : null;
    }

    enum Egg {
        CLINIC(1),
        HAT_SHOP(1 << 1),
        BOAT(1 << 2),
        ELEPHANT(1 << 3),
        CHALK_CIRCLE(1 << 4),
        FISHERMAN(1 << 5),
        POLICE_WINDOW(1 << 6),
        ROOF_HAY(1 << 7),
        PLAZA_WEB(1 << 8);

        final int bit;

        Egg(int bit) {
            this.bit = bit;
        }
    }
}
