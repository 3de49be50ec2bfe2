package ru.daltezo.walk;

/**
 * Capture progress of the courier territories. Each site goes GUARDED (six guards to defeat) →
 * PAINT_HIDDEN (find the spray can) → PAINT_READY (paint at the sign) → CAPTURED.
 */
final class TerritorySystem {
    private static final int GUARDS = 6;
    /**
     * Each site takes 8 bits of the packed state: bits 0..5 are the defeated guards and bits 6..7
     * the stage ordinal. Three sites use the low 24 bits.
     */
    private static final int SITE_BITS = 8;
    private static final int GUARD_MASK = (1 << GUARDS) - 1;

    /**
     * Centres sit inside the ring of each site's patrol circuits and foot paths, so every path
     * point lies within the 86-unit range that CourierTerritories and NpcSystem use.
     */
    private static final Site[] SITES = {
            new Site(-50.0f, 505.0f, -41.5f, 497.0f, 0xFF3BAA34, "ВкусВилл"),
            new Site(-342.0f, 520.0f, -349.0f, 528.5f, 0xFFF1117E, "Ozon Fresh"),
            new Site(480.0f, 480.0f, 471.5f, 487.0f, 0xFF3BAA34, "ВкусВилл")
    };
    private static final int VALID_MASK = (1 << SITE_BITS * SITES.length) - 1;

    /**
     * Packed as snapshot() returns it. Volatile so that snapshot() can read it without the lock.
     */
    private volatile int state;

    static int count() {
        return SITES.length;
    }

    static Site site(int index) {
        return SITES[index];
    }

    /**
     * Returns the site whose centre is closest and within range, or -1 when none is.
     */
    static int nearest(float x, float z, float range) {
        int best = -1;
        float bestDistance = range * range;
        for (int i = 0; i < SITES.length; i++) {
            float dx = SITES[i].x - x;
            float dz = SITES[i].z - z;
            float distance = dx * dx + dz * dz;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    Stage stage(int site) {
        return Stage.values()[(state >>> site * SITE_BITS + GUARDS) & 3];
    }

    boolean isDefeated(int site, int guard) {
        return (guards(state, site) & 1 << guard) != 0;
    }

    int remaining(int site) {
        return GUARDS - Integer.bitCount(guards(state, site));
    }

    /**
     * The last guard defeated hides the paint.
     */
    synchronized void defeat(int site, int guard) {
        if (stage(site) != Stage.GUARDED) {
            return;
        }
        int defeated = guards(state, site) | 1 << guard;
        set(site, defeated == GUARD_MASK ? Stage.PAINT_HIDDEN : Stage.GUARDED, defeated);
    }

    /**
     * PAINT_HIDDEN → PAINT_READY; true if it changed.
     */
    synchronized boolean pickUpPaint(int site) {
        return advance(site, Stage.PAINT_HIDDEN, Stage.PAINT_READY);
    }

    /**
     * Called when painting at the sign finishes: PAINT_READY → CAPTURED; true if it changed.
     */
    synchronized boolean capture(int site) {
        return advance(site, Stage.PAINT_READY, Stage.CAPTURED);
    }

    int snapshot() {
        return state;
    }

    /**
     * A value with bits outside the layout is a broken save and starts over. Past the guards
     * every guard counts as defeated, and six defeated guards leave the paint hidden.
     */
    synchronized void restore(int saved) {
        if ((saved & ~VALID_MASK) != 0) {
            saved = 0;
        }
        int restored = 0;
        for (int site = 0; site < SITES.length; site++) {
            int defeated = guards(saved, site);
            int stage = (saved >>> site * SITE_BITS + GUARDS) & 3;
            if (stage != Stage.GUARDED.ordinal() || defeated == GUARD_MASK) {
                defeated = GUARD_MASK;
                stage = Math.max(stage, Stage.PAINT_HIDDEN.ordinal());
            }
            restored |= (stage << GUARDS | defeated) << site * SITE_BITS;
        }
        state = restored;
    }

    private boolean advance(int site, Stage from, Stage to) {
        if (stage(site) != from) {
            return false;
        }
        set(site, to, GUARD_MASK);
        return true;
    }

    private void set(int site, Stage stage, int defeated) {
        int shift = site * SITE_BITS;
        state = state & ~(0xff << shift)
                | (stage.ordinal() << GUARDS | defeated) << shift;
    }

    private static int guards(int packed, int site) {
        return (packed >>> site * SITE_BITS) & GUARD_MASK;
    }

    enum Stage {
        GUARDED,
        PAINT_HIDDEN,
        PAINT_READY,
        CAPTURED
    }

    static final class Site {
        /** Centre, where the sign is painted. */
        final float x, z;
        /** Where the spray can lies hidden. */
        final float paintX, paintZ;
        /** ARGB; captured sites draw in the Яндекс Лавка blue instead. */
        final int color;
        final String name;
        /** Status line, indexed by the number of guards remaining (0..6). */
        final String[] guardCounts = new String[GUARDS + 1];

        Site(float x, float z, float paintX, float paintZ, int color, String name) {
            this.x = x;
            this.z = z;
            this.paintX = paintX;
            this.paintZ = paintZ;
            this.color = color;
            this.name = name;
            for (int i = 0; i <= GUARDS; i++) {
                guardCounts[i] = name + "  ·  Охрана: " + i + " из " + GUARDS;
            }
        }
    }
}
