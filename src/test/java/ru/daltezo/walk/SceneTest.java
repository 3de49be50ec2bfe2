/*
 * Runs WalkActivity and its Scene on a Robolectric device through Start.Device, checking startup,
 * walking, jumping, guard release on focus loss, save and restore of position, hour and health,
 * and the map panel. Most tests begin with walking(), which skips the arrival clip. Input goes in
 * as script words through Device.play, and time passes only in Device.frames. onScreen() projects
 * world points through the scene's view-projection matrix, so a test can check that the camera
 * kept the runner in the same place on the screen.
 */
package ru.daltezo.walk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.Matrix;
import android.os.Bundle;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The program as the start runs it: WalkActivity and its Scene on a pretend device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land-hdpi", shadows = Start.DeviceSurface.class)
public class SceneTest {
    /** A first start opens with the arrival clip; Escape skips it. */
    private static Start.Device walking() throws Exception {
        Start.Device device = new Start.Device(false);
        device.surface();
        device.play("ESCAPE");
        // The clip may take several frames to clear after Escape; 120 frames is the limit before
        // the null check fails the test.
        for (int frame = 0; frame < 120 && device.scene.liveCutscene != null; frame++) {
            device.frames(1);
        }
        assertNull(device.scene.liveCutscene);
        return device;
    }

    /** Where the point lands on the screen, in normalised device coordinates. */
    private static float[] onScreen(Scene scene, float x, float y, float z) {
        float[] point = new float[4];
        // The point is multiplied by scene.vp as a homogeneous vector with w = 1.
        Matrix.multiplyMV(point, 0, scene.vp, 0, new float[] {x, y, z, 1F}, 0);
        // The perspective divide gives normalised coordinates: a result of {2, 1, 0, 2} becomes
        // {1, 0.5}.
        return new float[] {point[0] / point[3], point[1] / point[3]};
    }

    @Test public void theActivityStartsAndTheSceneBecomesReady() throws Exception {
        Start.Device device = new Start.Device(false);
        // Until the surface callbacks have run, the scene is not ready.
        assertFalse(device.scene.ready);
        device.surface();
        assertTrue(device.scene.ready);
        assertTrue(device.drawn > 0);
        // Equality means every frame Device.frames drew advanced scene.frames exactly once.
        assertEquals(device.drawn, device.scene.frames);
    }

    @Test public void holdingWMovesTheRunnerForwardOverTheFloorAndTheCameraFollows() throws Exception {
        Start.Device device = walking();
        Scene scene = device.scene;
        Runner runner = scene.runner;
        float startX = runner.x, startZ = runner.z;
        float[] startView = onScreen(scene, runner.x, runner.y + 1F, runner.z);
        device.play("W*60");
        // This is the distance along the camera's forward vector (sin yaw, −cos yaw). At yaw 0,
        // moving 2 m toward −z gives forward = 2.
        float forward = (runner.x - startX) * (float) Math.sin(scene.yaw)
                - (runner.z - startZ) * (float) Math.cos(scene.yaw);
        assertTrue("moved " + forward, forward > 1.2F);
        assertTrue(runner.grounded);
        assertEquals(scene.world.floor(runner.x, runner.z), runner.y, 0.01F);
        // The camera came along: the runner holds its place on the screen and the HUD has it.
        float[] view = onScreen(scene, runner.x, runner.y + 1F, runner.z);
        // A 0.05 margin in normalised coordinates is about 2.5% of the screen's half-width.
        assertEquals(startView[0], view[0], 0.05F);
        assertEquals(startView[1], view[1], 0.05F);
        assertEquals(runner.x, scene.hudX, 0.001F);
        assertEquals(runner.z, scene.hudZ, 0.001F);
    }

    @Test public void aGuardHeldWhenThePausePanelTakesTheFocusIsLetGo() throws Exception {
        Start.Device device = walking();
        Runner runner = device.scene.runner;
        float startX = runner.x, startZ = runner.z;
        device.play("W*60");
        // The extra 60 frames after W is let go let the runner coast to a stop, so both runs are
        // measured the same way.
        device.frames(60);
        float free = (float) Math.hypot(runner.x - startX, runner.z - startZ);
        // Блок is held, then the pause panel takes the focus and gives it back.
        device.touch(MotionEvent.ACTION_DOWN, device.controls.guardX(), device.controls.jumpY);
        device.frames(2);
        // The first Escape opens the pause panel and takes the focus; the second closes it and
        // gives the focus back.
        device.play("ESCAPE");
        device.play("ESCAPE");
        startX = runner.x;
        startZ = runner.z;
        device.play("W*60");
        device.frames(60);
        // A guard still up would hold the runner to about half his pace.
        float after = (float) Math.hypot(runner.x - startX, runner.z - startZ);
        // The second run must come within 10% of the free run's distance.
        assertEquals(free, after, free * 0.1F);
    }

    @Test public void aJumpLeavesTheFloorAndComesBack() throws Exception {
        Start.Device device = walking();
        Runner runner = device.scene.runner;
        float floor = runner.y, peak = floor;
        device.play("SPACE");
        // Ninety frames are enough for the jump to rise and land, and the peak is sampled on every
        // frame.
        for (int frame = 0; frame < 90; frame++) {
            device.frames(1);
            peak = Math.max(peak, runner.y);
        }
        assertTrue("peak " + peak, peak > floor + 0.8F);
        assertTrue(runner.grounded);
        assertEquals(floor, runner.y, 0.01F);
    }

    @Test public void pauseAndRelaunchRestorePositionHourAndHealth() throws Exception {
        Start.Device device = walking();
        device.play("W*40");
        Runner runner = device.scene.runner;
        float x = runner.x, z = runner.z;
        Scene scene = device.scene;
        device.onGl(() -> {
            // Hour and health are set on the GL thread so the change does not race a frame.
            scene.day.setHour(18.5F);
            scene.vitals.restore(64);
        });
        Bundle saved = new Bundle();
        // The same lifecycle chain fills the bundle and writes the preferences.
        device.controller.pause().saveInstanceState(saved).stop().destroy();
        SharedPreferences preferences = device.activity.getPreferences(Context.MODE_PRIVATE);
        assertEquals(18.5F, preferences.getFloat("dayHour", 0F), 0.01F);
        assertEquals(64, preferences.getInt("health", 0));
        // Recreated with its instance state, the run comes back where it was.
        Start.Device again = new Start.Device(false, saved);
        assertEquals(x, again.scene.runner.x, 0.001F);
        assertEquals(z, again.scene.runner.z, 0.001F);
        // An hour of 18.5 is shown as 18:30, since half an hour is 30 minutes.
        assertEquals("18:30", again.scene.day.clockText());
        assertEquals(64, again.scene.vitals.health());
        // The recreated activity is torn down before the next launch, so only one activity is live
        // at a time.
        again.controller.pause().stop().destroy();
        // Launched anew, hour and health come from the preferences; an ordinary pose is not kept
        // there, so the runner starts at the spawn.
        Start.Device relaunched = new Start.Device(false);
        assertEquals("18:30", relaunched.scene.day.clockText());
        assertEquals(64, relaunched.scene.vitals.health());
        assertEquals(relaunched.scene.world.spawnX, relaunched.scene.runner.x, 0.001F);
        assertEquals(relaunched.scene.world.spawnZ, relaunched.scene.runner.z, 0.001F);
    }

    @Test public void theMapOpensWithThePlayersPosition() throws Exception {
        Start.Device device = walking();
        device.play("W*20");
        device.play("M");
        // The map is checked as the latest AlertDialog, and its title is built from the name and
        // the current clock text.
        AlertDialog map = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(map.isShowing());
        assertEquals("Балтийская жемчужина · " + device.scene.day.clockText(), shadowOf(map).getTitle());
        assertEquals(device.scene.runner.x, device.scene.hudX, 0.001F);
        assertEquals(device.scene.runner.z, device.scene.hudZ, 0.001F);
    }
}
