/*
 * Runs NpcSystem on FLOOR, where every position can be occupied, the floor is at height 0
 * everywhere and every line of sight is clear. Tests spawn actors, step the simulation with fixed
 * time steps, and check reaction cues and states, a rival's hit on the hero, a traffic rider's
 * slot, and the reuse of a street route after its resident dies.
 */
package ru.daltezo.walk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NpcSystemTest {
    /** Open flat ground at height 0. */
    private static final NpcSystem.Environment FLOOR = new NpcSystem.Environment() {
        @Override
        public boolean canOccupy(float x, float z, float radius, float feetY) {
            return true;
        }

        @Override
        public float floor(float x, float z) {
            return 0.0f;
        }

        @Override
        public boolean lineClear(float startX, float startY, float startZ,
                float endX, float endY, float endZ) {
            return true;
        }
    };

    @Test
    public void residentsStartleWithTheCueOfWhatHappened() {
        NpcSystem npcs = new NpcSystem(FLOOR);
        // spawn returns an id, which find turns into the actor.
        NpcSystem.Actor bumped = npcs.find(npcs.spawn(NpcSystem.Kind.HUMAN, 0.0f, 0.0f, 0.0f, 0));
        // reactHuman returns true when the resident reacts, and the cue passed in is recorded on
        // the actor.
        assertTrue(npcs.reactHuman(bumped, 0.5f, 0.0f, 0.9f, 2.0f, 1.0f, NpcSystem.Cue.BUMP));
        assertEquals(NpcSystem.Cue.BUMP, bumped.cue);
        assertEquals(NpcSystem.State.STARTLED, bumped.state);
        // A resident already startled does not react again.
        assertFalse(npcs.reactHuman(bumped, 0.5f, 0.0f, 0.9f, 2.0f, 1.0f, NpcSystem.Cue.STARTLE));

        // The witness stands 5 m from the rival spawned next, while the hero passed to step is far
        // away at 200, 200.
        NpcSystem.Actor witness = npcs.find(npcs.spawn(NpcSystem.Kind.HUMAN, 40.0f, 0.0f, 0.0f, 0));
        npcs.spawn(NpcSystem.Kind.RIVAL, 45.0f, 0.0f, 0.0f, 0);
        // At most 20 steps of 0.02 s, which is 0.4 s, for the witness to flee.
        for (int i = 0; i < 20 && witness.cue == NpcSystem.Cue.NONE; i++) {
            npcs.step(0.02f, 200.0f, 0.0f, 200.0f, false);
        }
        assertEquals(NpcSystem.Cue.FLEE, witness.cue);
        assertEquals(NpcSystem.State.STARTLED, witness.state);
    }

    @Test
    public void rivalThatReachesTheHeroHitsWithItsDamageAndPosition() {
        NpcSystem npcs = new NpcSystem(FLOOR);
        NpcSystem.Actor rival = npcs.find(npcs.spawn(NpcSystem.Kind.RIVAL, 0.0f, 0.0f, 0.0f, 0));
        float[] hit = null;
        // Up to 600 steps of 0.02 s, which is 12 s. Each step gets a fresh array, so hit holds
        // only a hit reported in that step.
        for (int i = 0; i < 600 && hit == null; i++) {
            float[][] seen = new float[1][];
            npcs.step(0.02f, 0.0f, 0.0f, -3.0f, true, 0.0f, Float.NaN, true,
                    (damage, sourceX, sourceZ) -> seen[0] = new float[]{damage, sourceX, sourceZ});
            hit = seen[0];
        }
        assertNotNull(hit);
        assertEquals(25.0f, hit[0], 0.0f);
        assertEquals(rival.x, hit[1], 0.0f);
        assertEquals(rival.z, hit[2], 0.0f);
        // The rival stopped within 1.04 of the hero at z -3 when it hit.
        assertTrue(Math.hypot(rival.x, rival.z + 3.0f) <= 1.04);
    }

    @Test
    public void trafficRiderTakesARiderSlotUntilItLeavesTheBike() {
        NpcSystem npcs = new NpcSystem(FLOOR);
        NpcSystem.Actor rider = npcs.createTrafficRider(2, 1);
        // The rider lands in slot 39.
        assertSame(rider, npcs.actorAt(39));
        assertSame(rider, npcs.find(rider.id));
        assertEquals(NpcSystem.Kind.TRAFFIC, rider.kind);
        assertTrue(rider.onBicycle);
        // Rival clean-up leaves riders alone.
        npcs.clearRivals();
        npcs.removeRival(rider.id);
        assertSame(rider, npcs.find(rider.id));

        // The rider is set down at the given x 3 and z 4.
        npcs.leaveBicycle(rider, 3.0f, 0.0f, 4.0f, 1.0f, false, 0.0f, 0.0f);
        assertFalse(rider.onBicycle);
        assertEquals(3.0f, rider.x, 0.0f);
        assertEquals(4.0f, rider.z, 0.0f);
    }

    @Test
    public void aStreetResidentKilledByARivalGivesItsRouteToANewResident() throws Exception {
        // One street route 20 to 26 m from the hero, in the "NPR1" file format.
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        // DataOutputStream writes big-endian, in the order the loader reads: the header int, a
        // short, a byte, then four floats.
        out.writeInt(0x4E505231);
        out.writeShort(1);
        out.writeByte(2);
        out.writeFloat(20.0f); out.writeFloat(0.0f); out.writeFloat(26.0f); out.writeFloat(0.0f);
        NpcSystem npcs = new NpcSystem(FLOOR);
        npcs.loadStreetRoutes(new ByteArrayInputStream(file.toByteArray()));
        // The first step, with the hero at the origin, puts a resident on the route.
        npcs.step(0.05f, 0.0f, 0.0f, 0.0f, false);
        NpcSystem.Actor walker = streetResident(npcs);
        int first = walker.id;

        // A rival is spawned 1 m from the walker.
        npcs.spawn(NpcSystem.Kind.RIVAL, walker.x - 1.0f, 0.0f, walker.z, 0);
        int now = first;
        // Up to 3000 steps of 0.05 s, which is 150 s. The loop stops once a living resident with
        // another id walks the route.
        for (int i = 0; i < 3000 && (now == first || now < 0); i++) {
            npcs.step(0.05f, 0.0f, 0.0f, 0.0f, false, 0.0f, Float.NaN, false, (damage, x, z) -> { });
            NpcSystem.Actor resident = streetResident(npcs);
            now = resident == null ? -1 : resident.id;
        }
        // The first resident died and another took its route.
        assertNull(npcs.find(first));
        assertTrue(now >= 0 && now != first);
    }

    /** The living resident, who walks the one street route here, or null. */
    private static NpcSystem.Actor streetResident(NpcSystem npcs) {
        // Returns the first HUMAN in slots 0 to 36. The traffic rider's slot 39 lies outside this
        // range.
        for (int slot = 0; slot < 37; slot++) {
            NpcSystem.Actor actor = npcs.actorAt(slot);
            if (actor != null && actor.kind == NpcSystem.Kind.HUMAN) return actor;
        }
        return null;
    }
}
