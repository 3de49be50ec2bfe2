package ru.daltezo.walk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Rides, the water, the fence climb and the web, played through WalkActivity and its Scene with
 * the keys a desktop player presses.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land-hdpi", shadows = Start.DeviceSurface.class)
public final class RidesWaterWebTest {
    private static Start.Device start() throws Exception {
        // A returning player: a fresh install would open on the arrival clip.
        RuntimeEnvironment.getApplication().getSharedPreferences("WalkActivity",
                Context.MODE_PRIVATE).edit().putInt("birthdayProgress", 0).commit();
        Start.Device device = new Start.Device(false);
        device.surface();
        assertNull(device.scene.liveCutscene);
        return device;
    }

    private static void place(Start.Device device, float x, float z, float heading)
            throws Exception {
        place(device, x, device.scene.world.floor(x, z), z, heading);
    }

    /** A fresh runner on the floor near x, y, z, facing along heading, with the camera behind. */
    private static void place(Start.Device device, float x, float y, float z, float heading)
            throws Exception {
        Scene scene = device.scene;
        device.onGl(() -> {
            Runner runner = new Runner(scene.world);
            runner.x = x;
            runner.z = z;
            runner.y = scene.world.floorNear(x, z, y);
            runner.heading = heading;
            scene.runner = runner;
            scene.yaw = heading;
        });
        device.frames(2);
    }

    @Test public void bicycleMountsRidesFasterThanWalkingAndDismountsStopped() throws Exception {
        Start.Device device = start();
        Scene scene = device.scene;
        RideSystem.Vehicle bicycle = scene.rides.vehicles[0];
        assertEquals(RideSystem.Kind.BICYCLE, bicycle.kind);
        // Three metres behind the bicycle, walking up to it on the touch stick.
        place(device, bicycle.x + 0.9F, bicycle.z + 3.2F, 0F);
        assertNull(scene.actionLabel);
        float stickX = device.controls.getWidth() * 0.2F;
        float stickY = device.controls.getHeight() * 0.7F;
        device.touch(MotionEvent.ACTION_DOWN, stickX, stickY);
        device.touch(MotionEvent.ACTION_MOVE, stickX, stickY - device.controls.stickRadius * 0.6F);
        device.frames(50);
        assertEquals("Сесть: Велосипед", scene.actionLabel);
        device.play("E");
        assertEquals(RideSystem.Kind.BICYCLE, scene.riding);
        assertSame(bicycle, scene.rides.active);
        // The finger held through the mount does not carry over as pedalling.
        device.frames(30);
        assertEquals(0, scene.rideKph);
        device.touch(MotionEvent.ACTION_UP, stickX, stickY);

        float fromZ = bicycle.z;
        device.play("W*240");
        // Walking covers 1.75 m/s; four seconds on the pedals cover more and read out faster.
        assertTrue("ridden " + (fromZ - bicycle.z), fromZ - bicycle.z > 1.75F * 4F);
        assertTrue("kph " + scene.rideKph, scene.rideKph > 6.3F);
        assertEquals("Слезть", scene.actionLabel);

        // Still rolling: the ride refuses and says why.
        device.play("E");
        assertSame(bicycle, scene.rides.active);
        assertNotNull(scene.rideNotice);
        device.play("W+S*120");
        assertEquals(0, scene.rideKph);
        device.play("E");
        assertNull(scene.riding);
        assertNull(scene.rides.active);
        assertTrue(scene.runner.grounded);
    }

    @Test public void theRampTakesTheRunnerSwimmingAndStaminaFalls() throws Exception {
        Start.Device device = start();
        Scene scene = device.scene;
        // The Plaza slip: dry at z 347.2, the water's edge at 344; the canal lies towards -z.
        place(device, -49.079F, 347.5F, 0F);
        assertFalse(scene.inWater);
        device.play("W+SHIFT_LEFT*400");
        assertTrue(scene.inWater);
        assertTrue(scene.water.swimming());
        assertFalse(scene.paddling);
        assertTrue("stamina " + scene.swimStamina, scene.swimStamina < 1F);
        assertTrue(scene.runner.z < 341F);
        // The rowboat waits off the slip.
        assertEquals("Сесть в лодку", scene.actionLabel);
        device.play("E");
        device.frames(60);
        assertTrue(scene.water.ridingBoat());
        // The boat is rowed: the HUD keeps the stamina line, «SUP» is for the board.
        assertFalse(scene.paddling);
        // Rowing starts the exchange with the passenger; once it has played out the boat's egg
        // is found and kept.
        device.play("W*560");
        assertSame(BoatDialogue.Line.QUESTION, scene.boatSpeech);
        device.play("wait*560");
        assertNull(scene.boatSpeech);
        int boat = EasterEggProgress.Egg.BOAT.bit;
        assertEquals(boat, scene.easterEggs.mask() & boat);
        assertEquals(boat, RuntimeEnvironment.getApplication().getSharedPreferences("WalkActivity",
                Context.MODE_PRIVATE).getInt("completedEasterEggs", 0) & boat);
    }

    @Test public void steppingOffTheBankBesideTheSlipEndsSwimming() throws Exception {
        Start.Device device = start();
        Scene scene = device.scene;
        // West of the slip's width the water's edge at z 344 is a bank.
        place(device, -50.8F, 345F, 0F);
        device.play("W*120");
        assertTrue(scene.inWater);
        assertTrue(scene.water.swimming());
        assertFalse(scene.paddling);
        assertTrue("z " + scene.runner.z, scene.runner.z < 344F);
    }

    @Test public void aJumpAtTheRailingClimbsItAndLandsBeyond() throws Exception {
        Start.Device device = start();
        Scene scene = device.scene;
        // The railing runs along z 500.06, x -29.5 to -18.5; the runner faces it from the south.
        place(device, -24F, 500.75F, 0F);
        device.play("SPACE");
        assertTrue(scene.runner.climb.active());
        device.play("wait*120");
        assertFalse(scene.runner.climb.active());
        assertTrue("z " + scene.runner.z, scene.runner.z < 500.06F - 0.2F);
        assertTrue(scene.runner.grounded);
    }

    @Test public void theRoofDoorLeadsUpAndTheLeapLandsInTheHay() throws Exception {
        Start.Device device = start();
        Scene scene = device.scene;
        place(device, RoofHaySite.ENTRY_X - 0.3F, RoofHaySite.DOOR_Z, 0F);
        assertEquals(RoofHaySite.UP, scene.actionLabel);
        device.play("E");
        assertEquals(RoofHaySite.ROOF_Y, scene.runner.y, 0.01F);
        assertEquals(RoofHaySite.DOWN, scene.actionLabel);
        place(device, RoofHaySite.STANCE_X, RoofHaySite.ROOF_Y, RoofHaySite.STANCE_Z, 0F);
        assertEquals(RoofHaySite.LEAP, scene.actionLabel);
        device.play("E");
        assertTrue(scene.roofHay.active());
        for (int frame = 0; frame < 600 && scene.roofHay.active(); frame++) device.frames(1);
        assertFalse(scene.roofHay.active());
        assertEquals(scene.roofHay.hayFloor, scene.runner.y, 0.05F);
        assertEquals(RoofHaySite.HAY_X, scene.runner.x, 0.5F);
        int hay = EasterEggProgress.Egg.ROOF_HAY.bit;
        assertEquals(hay, scene.easterEggs.mask() & hay);
    }

    @Test public void theWebOnceLearnedPullsTheRunnerTowardAnAnchor() throws Exception {
        Start.Device device = start();
        Scene scene = device.scene;
        // Facing the block at x -175..-140, z 500..530, whose roof edges hold anchors.
        place(device, -157.5F, 484F, (float) Math.PI);
        device.play("T*20");
        assertFalse("not learned yet", scene.web.attached());
        assertFalse(scene.webAvailable);

        // The third-floor dining room: a hop through its glass teaches the web.
        place(device, -58F, 10.2F, 377.9F, 0F);
        assertEquals(10.2F, scene.runner.y, 0.01F);
        device.key(KeyEvent.KEYCODE_W, KeyEvent.ACTION_DOWN);
        device.play("SPACE");
        device.key(KeyEvent.KEYCODE_W, KeyEvent.ACTION_UP);
        device.frames(90);
        assertTrue(scene.world.foodCourtGlass.panes[0].broken());
        assertTrue(scene.world.foodCourtGlass.learned());
        assertEquals(1, scene.traversalProgress() & 1);
        int web = EasterEggProgress.Egg.PLAZA_WEB.bit;
        assertEquals(web, scene.easterEggs.mask() & web);
        assertTrue(scene.webNotice);
        place(device, -157.5F, 484F, (float) Math.PI);
        assertTrue(scene.webAvailable);
        device.key(KeyEvent.KEYCODE_T, KeyEvent.ACTION_DOWN);
        device.frames(3);
        assertTrue(scene.web.attached());
        float anchorX = scene.web.anchorX, anchorZ = scene.web.anchorZ;
        float before = (float) Math.hypot(anchorX - scene.runner.x, anchorZ - scene.runner.z);
        device.frames(40);
        float after = (float) Math.hypot(anchorX - scene.runner.x, anchorZ - scene.runner.z);
        assertFalse(scene.runner.grounded);
        assertTrue(before + " -> " + after, after < before - 2F);
        device.key(KeyEvent.KEYCODE_T, KeyEvent.ACTION_UP);
        device.frames(1);
        assertFalse(scene.web.attached());
    }
}
