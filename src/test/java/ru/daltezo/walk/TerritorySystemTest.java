/*
 * Checks TerritorySystem's per-site progress through the stages GUARDED, PAINT_HIDDEN, PAINT_READY
 * and CAPTURED, its int snapshot and restore, and lookup of the nearest site within a radius. Each
 * test makes its own TerritorySystem, so no progress carries from one test to another.
 */
package ru.daltezo.walk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TerritorySystemTest {
    @Test
    public void guardsThenPaintThenSignCaptureOneSite() {
        TerritorySystem progress = new TerritorySystem();
        // With no guard down, picking up paint and capturing are both refused.
        assertFalse(progress.pickUpPaint(1));
        assertFalse(progress.capture(1));
        // Defeats guards 0 to 4 of site 1; one guard is still left afterwards, so these assertions
        // hold only while site 1 has six guards.
        for (int guard = 0; guard < 5; guard++) {
            progress.defeat(1, guard);
        }
        assertEquals(TerritorySystem.Stage.GUARDED, progress.stage(1));
        assertEquals(1, progress.remaining(1));
        assertTrue(progress.isDefeated(1, 4));
        assertFalse(progress.isDefeated(1, 5));

        // The sixth guard, index 5, is the last one, so the site moves from GUARDED to
        // PAINT_HIDDEN.
        progress.defeat(1, 5);
        assertEquals(TerritorySystem.Stage.PAINT_HIDDEN, progress.stage(1));
        assertEquals(0, progress.remaining(1));
        assertFalse(progress.capture(1));
        assertTrue(progress.pickUpPaint(1));
        // Paint is picked up only once; a second call returns false and the stage stays
        // PAINT_READY.
        assertFalse(progress.pickUpPaint(1));
        assertEquals(TerritorySystem.Stage.PAINT_READY, progress.stage(1));
        assertTrue(progress.capture(1));
        assertEquals(TerritorySystem.Stage.CAPTURED, progress.stage(1));
        // Progress on site 1 leaves its neighbours untouched.
        assertEquals(TerritorySystem.Stage.GUARDED, progress.stage(0));
        assertEquals(TerritorySystem.Stage.GUARDED, progress.stage(2));
    }

    @Test
    public void snapshotRestoresTheSameProgressAndABrokenValueStaysValid() {
        TerritorySystem progress = new TerritorySystem();
        // Site 0 is left part-way, with guards 1 and 3 down, and site 2 reaches PAINT_READY, so
        // the snapshot holds more than one kind of state.
        progress.defeat(0, 1);
        progress.defeat(0, 3);
        for (int guard = 0; guard < 6; guard++) {
            progress.defeat(2, guard);
        }
        progress.pickUpPaint(2);

        TerritorySystem restored = new TerritorySystem();
        restored.restore(progress.snapshot());
        for (int site = 0; site < TerritorySystem.count(); site++) {
            assertEquals(progress.stage(site), restored.stage(site));
            assertEquals(progress.remaining(site), restored.remaining(site));
        }
        assertTrue(restored.isDefeated(0, 3));
        assertFalse(restored.isDefeated(0, 2));

        // A value with every bit set is accepted without throwing, and the snapshot taken
        // afterwards is 0.
        restored.restore(-1);
        assertEquals(0, restored.snapshot());
        // Captured with guards left, and all guards down but still guarded.
        restored.restore(3 << 6 | 0x3f << 8);
        // 3 << 6 is 192 and 0x3f << 8 is 16128, so the value restored is 16320; site 0 is read as
        // captured with none remaining and site 1 as paint hidden.
        assertEquals(TerritorySystem.Stage.CAPTURED, restored.stage(0));
        assertEquals(0, restored.remaining(0));
        assertEquals(TerritorySystem.Stage.PAINT_HIDDEN, restored.stage(1));
    }

    @Test
    public void nearestFindsOnlySitesInRange() {
        TerritorySystem.Site site = TerritorySystem.site(1);
        // Site 1 lies 80 units away along x, inside the radius of 86; at 90 it is outside, and -1
        // means no site is in range.
        assertEquals(1, TerritorySystem.nearest(site.x + 80.0f, site.z, 86.0f));
        assertEquals(-1, TerritorySystem.nearest(site.x + 90.0f, site.z, 86.0f));
    }
}
