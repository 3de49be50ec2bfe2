/*
 * Drives the running game through fights, a territory capture and the hall fight on a Robolectric
 * device, and checks the state of Scene, NpcSystem, TerritorySystem and HeroVitals. Each test
 * begins with started(), which launches a Start.Device and puts the runner near the first site.
 * at() and facing() then move the runner on the GL thread, so a move never lands in the middle of
 * a frame, and nearestGuard() or nearestStanding() pick the next target by ground distance. Input
 * goes in through Device.play, key and touch, and time passes only through Device.frames, so each
 * check reads state after a whole number of frames.
 */
package ru.daltezo.walk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Combat, the territories and Grisha's hall as the running program plays them: WalkActivity and
 * Scene on the pretend device. The runner is put by the first territory, whose guards come out
 * at once in territory mode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land-hdpi", shadows = Start.DeviceSurface.class)
public class SceneCombatTest {
    @Test public void punchesInReachDownARival() throws Exception {
        Start.Device device = started();
        NpcSystem.Actor rival = nearestGuard(device.scene.npcs, device.scene.runner);
        assertNotNull(rival);
        assertTrue(device.scene.attackAvailable);
        boolean staggered = false;
        // Eight attempts bound the test: a rival that never falls fails the later asserts instead
        // of looping forever.
        for (int attempt = 0; attempt < 8 && !rival.defeated(); attempt++) {
            // The runner is put back in front of the rival before every punch, since the rival may
            // have moved or been knocked back.
            facing(device, rival, 0.8F);
            device.play("F");
            // The nine frames after the tap come before the stagger check and the thirteen after
            // it, so the check reads the state partway through the punch. The |= keeps a stagger
            // seen on any attempt.
            device.frames(9);
            // The first punch that lands staggers it; the second fells it.
            staggered |= rival.state == NpcSystem.State.STAGGER;
            device.frames(13);
        }
        assertTrue(staggered);
        assertTrue(rival.defeated());
        assertTrue(rival.state == NpcSystem.State.FALL || rival.state == NpcSystem.State.DOWN);

        // The blades in the Plaza gallery are taken on reaching them, and strike the same way.
        Scene scene = device.scene;
        // Standing on the pickup spot for two frames is the only step taken to equip the blades;
        // no key is pressed.
        at(device, scene.inventory.pickupX, scene.inventory.pickupZ, 0F);
        device.frames(2);
        assertTrue(scene.inventory.isEquipped());
        NpcSystem.Actor next = nearestGuard(scene.npcs, scene.runner);
        // Forty frames per attempt give each blade swing time to finish before the runner is
        // placed again.
        for (int attempt = 0; attempt < 8 && !next.defeated(); attempt++) {
            facing(device, next, 0.9F);
            device.play("F");
            device.frames(40);
        }
        assertTrue(next.defeated());
    }

    @Test public void aRivalsHitDownsTheRunnerAndRespawnRestoresFullHealth() throws Exception {
        Start.Device device = started();
        Scene scene = device.scene;
        // Health is set on the GL thread, where the scene reads it during frames.
        device.onGl(() -> scene.vitals.restore(30));
        NpcSystem.Actor rival = nearestGuard(scene.npcs, scene.runner);
        // Frames advance ten at a time, up to 900. The runner is faced to the rival again each
        // time frame is a multiple of 100 (0, 100, 200 …), so the rival keeps reaching him.
        for (int frame = 0; frame < 900 && scene.vitals.alive(); frame += 10) {
            if (frame % 100 == 0) facing(device, rival, 0.9F);
            device.frames(10);
        }
        assertFalse(scene.vitals.alive());
        assertFalse(scene.attackAvailable);
        float density = device.activity.getResources().getDisplayMetrics().density;
        // The down screen's respawn button.
        device.touch(MotionEvent.ACTION_DOWN, device.controls.getWidth() / 2F,
                device.controls.getHeight() / 2F + 30 * density);
        device.frames(3);
        assertEquals(HeroVitals.MAX_HEALTH, scene.vitals.health());
        assertEquals(scene.world.spawnX, scene.runner.x, 0.5F);
        assertEquals(scene.world.spawnZ, scene.runner.z, 0.5F);
        assertFalse(scene.runner.fallen);
    }

    @Test public void guardsPaintAndTheSignCaptureTheSiteOnTheMap() throws Exception {
        Start.Device device = started();
        Scene scene = device.scene;
        TerritorySystem progress = scene.couriers.progress;
        TerritorySystem.Site site = TerritorySystem.site(0);
        // Up to 80 rounds, and the loop ends as soon as site 0 leaves the GUARDED stage.
        for (int attempt = 0; attempt < 80
                && progress.stage(0) == TerritorySystem.Stage.GUARDED; attempt++) {
            NpcSystem.Actor guard = nearestGuard(scene.npcs, scene.runner);
            // The territory counts a guard down on the frame after it falls.
            if (guard == null) {
                device.frames(1);
                continue;
            }
            // Health is restored each round so the runner outlasts every guard's hits.
            device.onGl(() -> scene.vitals.restore(HeroVitals.MAX_HEALTH));
            facing(device, guard, 0.8F);
            device.play("F");
            device.frames(20);
        }
        assertEquals(TerritorySystem.Stage.PAINT_HIDDEN, progress.stage(0));
        assertEquals("Найдите баллончик рядом с точкой", scene.territoryStatus);

        at(device, site.paintX, site.paintZ, 0F);
        device.frames(2);
        assertEquals(TerritorySystem.Stage.PAINT_READY, progress.stage(0));
        // Half a metre east of the sign puts the runner in reach of it, and the action label is
        // checked before painting starts.
        at(device, site.x + 0.5F, site.z, 0F);
        device.frames(2);
        assertEquals("Красить", scene.actionLabel);
        // E*60 holds E for 60 frames, then releases it and runs one more frame.
        device.play("E*60");
        // Letting go before the sign is done starts the painting over.
        assertEquals(TerritorySystem.Stage.PAINT_READY, progress.stage(0));
        assertEquals(0F, scene.paintProgress, 0F);
        // A longer hold of 160 frames completes the sign.
        device.play("E*160");
        assertEquals(TerritorySystem.Stage.CAPTURED, progress.stage(0));
        assertEquals("Яндекс Лавка  ·  Точка захвачена", scene.territoryStatus);

        // Ten metres south of the sign with the camera facing north, the radar shows the site
        // ten metres up, in the captured blue.
        at(device, site.x, site.z + 10F, 0F);
        device.onGl(() -> scene.yaw = 0F);
        device.frames(2);
        Bitmap hud = Bitmap.createBitmap(device.controls.getWidth(), device.controls.getHeight(),
                Bitmap.Config.ARGB_8888);
        device.controls.draw(new Canvas(hud));
        float density = device.activity.getResources().getDisplayMetrics().density;
        // The radar radius is the smaller of 40 dp and 9.5% of the controls' height. If the
        // controls were 600 px tall at density 1.5, the radius would be min(60, 57) = 57 px.
        float radar = Math.min(40 * density, device.controls.getHeight() * .095F);
        // Ten metres on the ground become 10 × scale pixels on the radar; with a radius of 57 px,
        // scale is about 1.096.
        float scale = radar / 52F;
        // The radar centre is at (13 dp + radius, 12 dp + radius), and the site's pixel sits 10 ×
        // scale above it. In the 600 px case that is (round(76.5), round(64.04)) = (77, 64).
        assertEquals(0xFF237FEF, hud.getPixel(Math.round(13 * density + radar),
                Math.round(12 * density + radar - 10F * scale)));
    }

    @Test public void aGuardOnFootStopsTheRunnerWalkingIntoIt() throws Exception {
        Start.Device device = started();
        Scene scene = device.scene;
        NpcSystem.Actor guard = nearestGuard(scene.npcs, scene.runner);
        // Starting 1.5 m out with the camera yaw matched to the heading makes W walk the runner
        // straight at the guard.
        facing(device, guard, 1.5F);
        device.onGl(() -> scene.yaw = scene.runner.heading);
        // W is pressed and never released, so the runner keeps pushing into the guard for all 90
        // frames.
        device.key(KeyEvent.KEYCODE_W, KeyEvent.ACTION_DOWN);
        float closest = Float.MAX_VALUE;
        for (int frame = 0; frame < 90; frame++) {
            device.frames(1);
            closest = Math.min(closest, distance(guard, scene.runner));
        }
        // The smallest gap over every frame is tested, so briefly passing through the guard fails
        // the test even if he is pushed back out later.
        assertTrue("the runner stops at the guard: " + closest, closest > 0.5F);
    }

    @Test public void theHallFightCountsItsRivalsDown() throws Exception {
        Start.Device device = started();
        Scene scene = device.scene;
        // The hall clip starts as the activity starts it once the story queues it.
        scene.liveCutscene = new LiveCutscene(LiveCutscene.Shot.GRISHA_HALL, 0);
        device.frames(2);
        assertTrue(scene.insideGrishaHall());
        assertEquals(5, scene.hallRemaining);
        assertEquals(GrishaHall.FLOOR, scene.runner.y, 0.3F);
        // Up to 240 attempts, and the loop stops once one of the five opponents is counted down.
        for (int attempt = 0; attempt < 240 && scene.hallRemaining == 5; attempt++) {
            NpcSystem.Actor opponent = nearestStanding(scene.hall.cast, scene.runner);
            device.onGl(() -> scene.vitals.restore(HeroVitals.MAX_HEALTH));
            // While scene.hallGrabbed is set, an extra F tap is played before the runner is
            // re-faced and punches.
            if (scene.hallGrabbed) device.play("F");
            facing(device, opponent, 0.7F);
            device.play("F");
            device.frames(8);
        }
        assertEquals(4, scene.hallRemaining);
        assertTrue(scene.hallFighting);
        assertTrue(scene.insideGrishaHall());
    }

    /**
     * A player back in the district, the arrival seen on an earlier start, who has walked up to
     * the first territory.
     */
    private static Start.Device started() throws Exception {
        // commit() writes the preference synchronously, so the activity launched next reads
        // birthdayProgress 0.
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("WalkActivity", Context.MODE_PRIVATE)
                .edit().putInt("birthdayProgress", 0).commit();
        Start.Device device = new Start.Device(false);
        device.surface();
        TerritorySystem.Site site = TerritorySystem.site(0);
        // The runner starts 2 m east and 13 m north of site 0. The five frames that follow let the
        // guards come out before the tests look for them.
        at(device, site.x + 2F, site.z - 13F, 0F);
        device.frames(5);
        return device;
    }

    /**
     * Puts the runner at distance in front of the actor, facing it.
     */
    private static void facing(Start.Device device, NpcSystem.Actor actor, float distance)
            throws Exception {
        float heading = device.scene.runner.heading;
        // The runner is placed distance back along the heading's forward vector (sin h, −cos h),
        // so the actor is exactly distance ahead. For heading 0 the runner sits at (actor.x,
        // actor.z + distance), facing −z.
        float x = actor.x - distance * (float) Math.sin(heading);
        float z = actor.z + distance * (float) Math.cos(heading);
        at(device, x, z, heading);
    }

    private static void at(Start.Device device, float x, float z, float heading) throws Exception {
        device.onGl(() -> {
            Runner runner = device.scene.runner;
            runner.x = x;
            runner.z = z;
            // floorNear puts the runner's feet on the floor under the new spot, searching from his
            // current height.
            runner.y = runner.world.floorNear(x, z, runner.y);
            // Clearing velocity keeps leftover motion from carrying him off the spot on the next
            // frame.
            runner.vx = runner.vz = runner.vy = 0F;
            runner.heading = heading;
        });
    }

    /**
     * A territory fighter on foot that is still standing, within the first site's guard ring.
     */
    private static NpcSystem.Actor nearestGuard(NpcSystem npcs, Runner runner) {
        TerritorySystem.Site site = TerritorySystem.site(0);
        NpcSystem.Actor best = null;
        // This scans every slot up to CAPACITY; empty slots are null. If no rival qualifies, the
        // method returns null, and the territory test waits a frame when that happens.
        for (int slot = 0; slot < NpcSystem.CAPACITY; slot++) {
            NpcSystem.Actor actor = npcs.actorAt(slot);
            if (actor != null && actor.kind == NpcSystem.Kind.RIVAL && !actor.defeated()
                    && Math.hypot(actor.x - site.x, actor.z - site.z) < 14F
                    && !actor.onBicycle && actor.mountedMotorcycle == null
                    && (best == null || distance(actor, runner) < distance(best, runner))) {
                best = actor;
            }
        }
        return best;
    }

    private static NpcSystem.Actor nearestStanding(NpcSystem cast, Runner runner) {
        NpcSystem.Actor best = null;
        for (int slot = 0; slot < NpcSystem.CAPACITY; slot++) {
            NpcSystem.Actor actor = cast.actorAt(slot);
            // Only DOWN is skipped, so an actor still in FALL counts as standing. The method
            // returns null when every slot is empty or down.
            if (actor != null && actor.state != NpcSystem.State.DOWN
                    && (best == null || distance(actor, runner) < distance(best, runner))) {
                best = actor;
            }
        }
        return best;
    }

    private static float distance(NpcSystem.Actor actor, Runner runner) {
        // Only the horizontal x/z distance is measured; height is ignored.
        return (float) Math.hypot(actor.x - runner.x, actor.z - runner.z);
    }
}
