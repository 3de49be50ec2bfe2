/*
 * Checks NpcTravelPose's per-part transforms against the rig points that RideSystem and the water
 * session produce. Each pose call fills travel.parts with twelve floats per part, a 3x4 row-major
 * matrix whose last column is the translation. map pushes a rest-mesh point through one part's
 * matrix, and rig turns a vehicle-local grip slot into world space, so each assertion compares the
 * two. The rider test turns the bike's cranks, and the water test steps a session from a shore
 * ramp into swimming and then onto a board before posing the paddle.
 */
package ru.daltezo.walk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NpcTravelPoseTest {
    private final NpcTravelPose travel = new NpcTravelPose();

    @Test
    public void riderKeepsFeetOnThePedalsAndHandsOnTheGrips() throws Exception {
        World world = new World(RuntimeEnvironment.getApplication());
        RideSystem rides = new RideSystem(world);
        RideSystem.Vehicle bike = rides.vehicles[0];
        float[] grips = new float[32];
        rides.residentRiderPose(bike, grips);
        travel.vehicle(bike, grips, 1f, 1f);
        // Part 11 spans floats 132 to 143; this copy must stay bit-identical after the crank turn.
        float[] head = Arrays.copyOfRange(travel.parts, 11 * 12, 12 * 12);
        float[] foot = Arrays.copyOfRange(travel.parts, 6 * 12, 7 * 12);
        assertArrayEquals(rig(bike, grips, 0), map(6, .102f, .112f, 0f), 1e-4f);
        // Slot 16 must meet the point part 10 carries at (.196, .841, 0), since 1.112 - .271 =
        // .841.
        assertArrayEquals(rig(bike, grips, 16), map(10, .196f, 1.112f - .271f, 0f), 1e-4f);
        // A quarter turn of the cranks moves the feet, not the head.
        bike.pedal += (float) Math.PI / 2f;
        rides.residentRiderPose(bike, grips);
        travel.vehicle(bike, grips, 1f, 1f);
        assertArrayEquals(rig(bike, grips, 4), map(3, -.102f, .112f, 0f), 1e-4f);
        assertFalse(Arrays.equals(foot, Arrays.copyOfRange(travel.parts, 6 * 12, 7 * 12)));
        assertArrayEquals(head, Arrays.copyOfRange(travel.parts, 11 * 12, 12 * 12), 0f);
    }

    @Test
    public void swimmerLiesInTheCanalAndPaddlerHoldsThePaddleBetweenItsHands() throws Exception {
        World world = new World(RuntimeEnvironment.getApplication());
        WaterSystem water = new WaterSystem(world, world.waterData);
        WaterSystem session = water.residentSession();
        Runner craft = new Runner(world);
        WaterSystem.ShoreTransition ramp = session.residentShoreTransitions(-49.079f, 347.195f, 1f)[0];
        craft.x = ramp.landX; craft.y = ramp.landY; craft.z = ramp.landZ; craft.heading = 0f;
        assertTrue(session.enterResidentWater(craft, ramp));
        SwimPose swim = new SwimPose();
        float[] standing = new float[32];
        // Every even index from 6 to 22 is set to 1, nine entries, and the rest stay zero.
        for (int i = 6; i < 24; i += 2) standing[i] = 1f;
        float[] arm = null;
        // 330 steps of 1/60 s cover 5.5 s; the arms copied at frame 300 are compared with the last
        // frame's.
        for (int frame = 0; frame < 330; frame++) {
            session.step(craft, 0f, -1f, 1f / 60f);
            travel.water(session, craft, swim, 1f / 60f, standing, 1f, 1f);
            if (frame == 300) arm = Arrays.copyOfRange(travel.parts, 7 * 12, 9 * 12);
        }
        assertTrue(session.swimming());
        // The torso lies forward (its up axis points along -z) and the head is at the surface.
        assertTrue(travel.parts[2 * 4 + 1] < -.5f);
        assertEquals(water.level(), map(11, 0f, 1.52f, -.014f)[1], .35f);
        // The stroke goes on, and the arms with it.
        assertFalse(Arrays.equals(arm, Arrays.copyOfRange(travel.parts, 7 * 12, 9 * 12)));

        craft.x = -40.9f; craft.z = 320f;
        assertTrue(session.interactBoard(craft, 0));
        for (int frame = 0; frame < 120; frame++) {
            session.step(craft, 0f, 0f, 1f / 60f);
            travel.water(session, craft, swim, 1f / 60f, standing, 1f, 1f);
        }
        float[] right = map(10, .196f, 1.112f - .271f, 0f), left = map(8, -.196f, 1.112f - .271f, 0f);
        // Floats 12 to 143 are parts 1 to 11; paddle must leave them untouched and rewrite only
        // part 0.
        float[] body = Arrays.copyOfRange(travel.parts, 12, 12 * 12);
        travel.paddle();
        // The paddle's origin sits between the hands and its blade runs from the left hand to the right.
        assertArrayEquals(new float[]{(right[0] + left[0]) / 2f, (right[1] + left[1]) / 2f,
                (right[2] + left[2]) / 2f}, new float[]{travel.parts[3], travel.parts[7], travel.parts[11]}, 1e-4f);
        // Nested hypot gives the 3D hand-to-hand distance, so parts[0] must equal the x component
        // of the unit vector from the left hand to the right.
        float span = (float) Math.hypot(right[0] - left[0], Math.hypot(right[1] - left[1], right[2] - left[2]));
        assertEquals((right[0] - left[0]) / span, travel.parts[0], 1e-4f);
        assertArrayEquals(body, Arrays.copyOfRange(travel.parts, 12, 12 * 12), 0f);
    }

    /** World position of the rider-pose point at slot. */
    private static float[] rig(RideSystem.Vehicle ride, float[] grips, int slot) {
        // Rotation about y by heading: x' = c*gx - s*gz and z' = s*gx + c*gz; at heading 0 the
        // slot offsets add straight onto the vehicle's position.
        float c = (float) Math.cos(ride.heading), s = (float) Math.sin(ride.heading);
        return new float[]{ride.x + c * grips[slot] - s * grips[slot + 2], ride.y + grips[slot + 1],
                ride.z + s * grips[slot] + c * grips[slot + 2]};
    }

    /** Where the given part carries a rest mesh point. */
    private float[] map(int part, float x, float y, float z) {
        float[] out = new float[3];
        for (int row = 0; row < 3; row++) {
            // Row r of a part starts at part*12 + r*4; for part 6, row 1 is floats 76 to 79.
            int at = part * 12 + row * 4;
            out[row] = travel.parts[at] * x + travel.parts[at + 1] * y + travel.parts[at + 2] * z + travel.parts[at + 3];
        }
        return out;
    }
}
