/*
 * Drives the game through Robolectric the way a player would. Each test builds its own
 * Start.Device, either fresh or from a saved Bundle, and makes its surface. It then advances
 * frames and sends scripted input strings, touches and button clicks, and checks the Scene, the
 * dialogs and the saved preferences. Clips and story stages only move as frames run, so each check
 * on a clip's start or end follows enough frames for it. The tests share no state.
 */
package ru.daltezo.walk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The birthday story as the player meets it: the arrival clip, the checklist, talking to Vlad
 * from a debug checkpoint and back to the real run, Mark's bond clip ending in Seryoga's note,
 * and an easter egg found and kept.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land-hdpi", shadows = Start.DeviceSurface.class)
public final class BirthdayStoryTest {
    @Test public void arrivalPlaysAndSkipsThenVladCheckpointAdvancesTheStoryAndReturns()
            throws Exception {
        Start.Device device = new Start.Device(true);
        Scene scene = device.scene;
        device.surface();
        device.frames(20);
        LiveCutscene arrival = scene.liveCutscene;
        assertNotNull("a fresh start plays the arrival", arrival);
        assertEquals(LiveCutscene.Shot.OPENING, arrival.shot);
        assertTrue("the clip runs with the frames", arrival.position() > 0);
        // ESCAPE skips the arrival clip, and the following 40 frames let the scene drop the clip
        // and settle on the VLAD stage.
        device.play("ESCAPE");
        device.frames(40);
        assertNull("the skip ends the clip", scene.liveCutscene);
        assertEquals(BirthdayScenario.Stage.VLAD, scene.birthday.stage());

        // The checklist under the top bar shows the goal.
        float density = device.activity.getResources().getDisplayMetrics().density;
        // The 85 dp offset is scaled by the display density so the touch lands under the top bar
        // on any screen; at hdpi the density is 1.5, so the touch is 127.5 px down.
        device.touch(MotionEvent.ACTION_DOWN, device.surface.getWidth() / 2F, 85 * density);
        assertTrue(message().contains(BirthdayScenario.Stage.VLAD.objective));
        ShadowDialog.getLatestDialog().dismiss();
        device.frames(2);

        // The real run's position is kept here so the return from the checkpoint can be checked
        // against it at the end.
        float startX = scene.runner.x, startZ = scene.runner.z;
        clickButton(device, "Этапы");
        device.play("item@" + BirthdayCheckpoint.VLAD.ordinal());
        device.frames(3);
        BirthdayScenario.Stage vlad = BirthdayScenario.Stage.VLAD;
        assertTrue("the runner stands by Vlad",
                Math.hypot(scene.runner.x - vlad.x, scene.runner.z - vlad.z) < 2F);
        assertEquals(vlad.action, scene.actionLabel);
        // The checkpoint run moves on to MARK here, yet the real run comes back at VLAD below, so
        // checkpoint progress is not carried into it.
        device.play("E*3");
        assertEquals(BirthdayScenario.Stage.MARK, scene.birthday.stage());
        assertEquals(LiveCutscene.Shot.VLAD_FIRST, scene.liveCutscene.shot);
        device.play("ESCAPE");
        device.frames(40);
        assertNull(scene.liveCutscene);

        clickButton(device, "Этапы");
        device.play("button@Вернуться_к_прохождению");
        device.frames(3);
        assertEquals("the real run is back", BirthdayScenario.Stage.VLAD,
                scene.birthday.stage());
        assertEquals(startX, scene.runner.x, 0.01F);
        assertEquals(startZ, scene.runner.z, 0.01F);
    }

    @Test public void openingClipWalksDenisOnAlongHisHeading() throws Exception {
        Start.Device device = new Start.Device(false);
        Scene scene = device.scene;
        device.surface();
        assertEquals(LiveCutscene.Shot.OPENING, scene.liveCutscene.shot);
        float x = scene.runner.x, z = scene.runner.z, heading = scene.runner.heading;
        device.frames(330);
        float alongX = scene.runner.x - x, alongZ = scene.runner.z - z;
        // Projects the walked displacement onto the heading direction (sin h, -cos h). At heading
        // 0, forward is -z, so moving from z 10 to z 6 gives 4.
        float ahead = alongX * (float) Math.sin(heading) - alongZ * (float) Math.cos(heading);
        assertTrue("he walks a few metres on: " + ahead, ahead > 3F);
    }

    @Test public void fishermanEggPlaysItsClipAndKeepsItsBit() throws Exception {
        Start.Device device = new Start.Device(false);
        Scene scene = device.scene;
        device.surface();
        device.play("ESCAPE");
        device.frames(40);
        // Puts the runner at the fisherman's approach, so two frames later the scene offers his
        // action.
        device.onGl(() -> scene.runner = EasterEggCheckpoint.FISHERMAN.approach(scene.world,
                scene.rides, scene.water));
        device.frames(2);
        assertEquals(CanalFisherman.ACTION, scene.actionLabel);
        device.play("E*2");
        assertEquals(LiveCutscene.Shot.CANAL_FISHERMAN, scene.liveCutscene.shot);
        // While the clip plays, the egg's bit is still clear; it is only set once the clip ends.
        assertEquals(0, scene.easterEggs.mask() & EasterEggProgress.Egg.FISHERMAN.bit);
        // The clip runs to its end this time.
        device.frames(Math.round(CanalFisherman.DURATION * 60F) + 30);
        assertNull(scene.liveCutscene);
        // Reads the activity's preferences rather than the scene's mask, so the test checks that
        // the egg bit was actually saved.
        int saved = device.activity.getPreferences(Context.MODE_PRIVATE)
                .getInt("completedEasterEggs", 0);
        assertNotEquals(0, saved & EasterEggProgress.Egg.FISHERMAN.bit);
    }

    @Test public void markBondClipPlaysToItsEndAndGivesSeryogasNote() throws Exception {
        // A run saved as Mark's second chase ends: he waits at the bond place, caught up.
        float[] bond = MarkEncounter.bondPlace();
        Bundle saved = new Bundle();
        saved.putInt("birthdayProgress", BirthdayScenario.Stage.MARK_CHASE_LAST.saveCode);
        saved.putFloatArray("birthdayMarkChase", new float[] {bond[0], bond[1], 0F,
                MarkEncounter.ROUTES[1].length});
        // The runner starts 1.2 units from Mark's bond place along x, close enough for the scene
        // to offer taming him.
        saved.putFloat("x", bond[0] - 1.2F);
        saved.putFloat("z", bond[1]);
        Start.Device device = new Start.Device(false, saved);
        Scene scene = device.scene;
        device.surface();
        device.frames(2);
        assertEquals("Приручить Марка", scene.actionLabel);
        device.play("E*2");
        assertEquals(LiveCutscene.Shot.MARK_BOND, scene.liveCutscene.shot);
        // Frames run at 60 per second, plus 30 spare frames for the clip to end; a 10 s clip would
        // get 630 frames.
        device.frames(Math.round(LiveCutscene.Shot.MARK_BOND.duration * 60F) + 30);
        assertNull(scene.liveCutscene);
        assertEquals("Записка от Серёги", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Choosing the note's button closes it and moves the story on to the SERYOGA stage.
        device.play("button@К_КБ");
        device.frames(2);
        assertEquals(BirthdayScenario.Stage.SERYOGA, scene.birthday.stage());
    }

    private static String message() {
        TextView text = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return text.getText().toString();
    }

    /**
     * After the click, one frame runs so the scene can apply what the click queued.
     */
    private static void clickButton(Start.Device device, String label) throws Exception {
        View button = find(device.activity.getWindow().getDecorView(), label);
        assertNotNull(label, button);
        button.performClick();
        device.frames(1);
    }

    /**
     * Searches the view tree depth first and returns the first Button whose text equals the label,
     * in child order, or null if none matches.
     */
    private static View find(View view, String label) {
        if (view instanceof Button button && label.contentEquals(button.getText())) return view;
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                View found = find(group.getChildAt(index), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
