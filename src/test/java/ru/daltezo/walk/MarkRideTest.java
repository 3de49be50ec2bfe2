/*
 * Plays Mark's ride from start to finish through Start.Device. Each test makes a device, brings up
 * its surface, advances frames and feeds named keys or raw W key codes. It then reads the Scene's
 * riding flag, action label, ride notice, speed, and the runner's and Mark's positions.
 */
package ru.daltezo.walk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Mark as the story's ride, played through WalkActivity and its Scene with a desktop player's
 * keys.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land-hdpi", shadows = Start.DeviceSurface.class)
public final class MarkRideTest {
    /**
     * The birthdayProgress value is committed before Start.Device is built, so the scene starts
     * with the story already at SERYOGA. Ten frames then let Mark come up, and the action label
     * offers MOUNT.
     */
    @Test public void tamedMarkMountsFromTheActionButtonRunsOnWAndLetsTheRiderDownStopped()
            throws Exception {
        // A returning player who has tamed Mark: he trots up beside the runner.
        RuntimeEnvironment.getApplication().getSharedPreferences("WalkActivity",
                Context.MODE_PRIVATE).edit().putInt("birthdayProgress",
                BirthdayScenario.Stage.SERYOGA.saveCode).commit();
        Start.Device device = new Start.Device(false);
        Scene scene = device.scene;
        device.surface();
        device.frames(10);
        assertEquals(MarkEncounter.MOUNT, scene.actionLabel);
        // E is the action key, so it mounts Mark.
        device.play("E");
        assertTrue(scene.markRiding);
        assertEquals(MarkEncounter.DISMOUNT, scene.actionLabel);
        NpcSystem.Actor mark = scene.birthday.mark.actor();
        assertNotNull(mark);

        // The start position is kept so the distance W carries the pair can be measured.
        float fromX = scene.runner.x, fromZ = scene.runner.z;
        device.key(KeyEvent.KEYCODE_W, KeyEvent.ACTION_DOWN);
        // W is held for 60 frames.
        device.frames(60);
        // Still trotting, Mark will not let the rider down.
        device.play("E");
        assertTrue(scene.markRiding);
        assertEquals("Сначала остановитесь", scene.rideNotice);
        device.key(KeyEvent.KEYCODE_W, KeyEvent.ACTION_UP);
        // Only ground-plane distance is measured, so height changes do not count. The trot has to
        // cover more than 1.5 m.
        float moved = (float) Math.hypot(scene.runner.x - fromX, scene.runner.z - fromZ);
        assertTrue("a second's trot carries the rider on: " + moved, moved > 1.5F);
        // While riding, Mark shares the runner's x and z to within 0.01.
        assertEquals(scene.runner.x, mark.x, 0.01F);
        assertEquals(scene.runner.z, mark.z, 0.01F);

        // After W is released, 90 frames give Mark time to stop, so E now dismounts.
        device.frames(90);
        device.play("E");
        assertFalse(scene.markRiding);
        assertTrue("the rider steps off beside Mark",
                Math.hypot(scene.runner.x - mark.x, scene.runner.z - mark.z) > 1F);
    }

    @Test public void markCheckpointSeatsTheRiderOnMarkOnTheDeck() throws Exception {
        Start.Device device = new Start.Device(true);
        Scene scene = device.scene;
        device.surface();
        device.play("ESCAPE");
        device.frames(40);
        device.play("F2");
        // The menu lists the birthday checkpoints first and then the traversal ones. So
        // FOOD_COURT_MARK's item index is its ordinal plus the number of BirthdayCheckpoint
        // values.
        device.play("item@" + (BirthdayCheckpoint.values().length
                + TraversalCheckpoint.FOOD_COURT_MARK.ordinal()));
        device.frames(3);
        assertTrue(scene.markRiding);
        NpcSystem.Actor mark = scene.birthday.mark.actor();
        // The runner stands at the checkpoint's height, and Mark at the same y.
        assertEquals(TraversalCheckpoint.FOOD_COURT_MARK.y, scene.runner.y, 0.01F);
        assertEquals(scene.runner.y, mark.y, 0.01F);
        device.key(KeyEvent.KEYCODE_W, KeyEvent.ACTION_DOWN);
        device.frames(30);
        // After 30 frames with W held, the reported ride speed is above zero.
        assertTrue("Mark runs on the deck: " + scene.rideKph + " km/h", scene.rideKph > 0);
        device.key(KeyEvent.KEYCODE_W, KeyEvent.ACTION_UP);
        // Mark's height stays at the deck's y while he runs.
        assertEquals(TraversalCheckpoint.FOOD_COURT_MARK.y, mark.y, 0.01F);
    }
}
