/*
 * Plays the district's residents through Start.Device, frame by frame, and checks their routes,
 * bumps, typed talk answered aloud, text normalization, and the errands a resident takes on when
 * the chat service answers: guiding, a car ride, and outings to a bench or the elephant. Each test
 * gets a device from started or invitedOut, moves the runner and residents inside device.onGl
 * between frames, and polls with bounded frame loops. say opens the talk panel and submits a
 * phrase, and spoken finishes the speech engine's start-up and returns what it was asked to say.
 */
package ru.daltezo.walk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The residents of the district and talking with them, through WalkActivity and Scene. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land-hdpi", shadows = Start.DeviceSurface.class)
public final class ResidentsTest {
    /**
     * The same key is saved to NpcKeyStore and given to the chat service started in each chat
     * test.
     */
    private static final String KEY = "sk-aitunnel-stand-in";

    @Before public void device() {
        AndroidKeyStoreStandIn.install();
        // The device's speech engine has one Russian voice.
        ShadowTextToSpeech.addVoice(new Voice("ru-RU-x-device", new Locale("ru", "RU"),
                Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Collections.emptySet()));
    }

    @Test public void residentsWalkTheirRoutesAsTimePasses() throws Exception {
        Start.Device device = started();
        Scene scene = device.scene;
        Map<Integer, float[]> before = new HashMap<>();
        // Records each occupied slot's x-z position by actor id, so the later pass matches the
        // same actors even if they sit in other slots.
        for (int slot = 0; slot < NpcSystem.CAPACITY; slot++) {
            NpcSystem.Actor actor = scene.npcs.actorAt(slot);
            if (actor != null) before.put(actor.id, new float[] {actor.x, actor.z});
        }
        assertTrue(before.size() >= 3);
        // 180 frames pass with no input.
        device.frames(180);
        int walked = 0;
        for (int slot = 0; slot < NpcSystem.CAPACITY; slot++) {
            NpcSystem.Actor actor = scene.npcs.actorAt(slot);
            float[] start = actor == null ? null : before.get(actor.id);
            // Only actors present in both passes count, and only if they moved more than 1 on the
            // ground plane.
            if (start != null && Math.hypot(actor.x - start[0], actor.z - start[1]) > 1.0) walked++;
        }
        assertTrue(walked >= 2);
    }

    @Test public void runningIntoAResidentBumpsIt() throws Exception {
        Start.Device device = started();
        NpcSystem.Actor resident = nearestResident(device.scene);
        beside(device, resident, 3F);
        // Shift runs.
        device.key(KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.ACTION_DOWN);
        device.key(KeyEvent.KEYCODE_W, KeyEvent.ACTION_DOWN);
        boolean bumped = false;
        for (int frame = 0; frame < 90 && !bumped; frame++) {
            // Re-aiming every frame keeps the run pointed at the resident even as it walks its
            // route.
            device.onGl(() -> aim(device.scene, resident));
            device.frames(1);
            bumped = resident.reactingToImpact();
        }
        // Keys are released before the assertions, so the frames run inside spoken have no keys
        // held.
        device.key(KeyEvent.KEYCODE_W, KeyEvent.ACTION_UP);
        device.key(KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.ACTION_UP);
        assertTrue(bumped);
        // The bumped resident says its bump line.
        assertEquals("Ой! Осторожнее.", spoken(device));
    }

    @Test public void aPhraseTypedToTheNearestResidentComesBackSpoken() throws Exception {
        Start.Device device = started();
        NpcSystem.Actor resident = nearestResident(device.scene);
        // At 1.8 the scene marks this resident as the voice listener, as the next asserts check.
        beside(device, resident, 1.8F);
        NpcDialogue.Actor persona = NpcDialogue.Actor.forIndex(resident.dialoguePersona);
        assertTrue(device.scene.voiceNearby);
        assertEquals(persona.displayName(), device.scene.voiceListener);
        assertEquals(resident.id, device.scene.voiceListenerId);

        // say returns the panel's title, which names the resident being addressed.
        assertEquals("Разговор · " + persona.displayName(), say(device, "Привет, как дела?"));
        // With remote chat off the resident answers with its own line, and the device says it.
        assertEquals(persona.greeting, spoken(device));
    }

    @Test public void numbersInAResidentsLineAreReadAsTheyAreWritten() {
        // The model's voice reads the normalized line: an ordinal keeps its case ending, a hyphen
        // after a letter is no minus, and a number with leading zeros keeps its unit.
        assertEquals("встретимся на п+ятом этаже",
                NpcRussianNormalization.normalize("Встретимся на 5-м этаже"));
        assertEquals("самолёт ту-ст+о пятьдес+ят чет+ыре сел",
                NpcRussianNormalization.normalize("Самолёт Ту-154 сел"));
        assertEquals("скидка н+оль н+оль с+емь проц+ентов",
                NpcRussianNormalization.normalize("Скидка 007 %"));
    }

    @Test public void aResidentAskedToGuideLeadsAndTheMapShowsTheMarker() throws Exception {
        try (NpcChatStandIn ignored = NpcChatStandIn.start(KEY)) {
            // The key is saved before started() builds the device; the try block closes the chat
            // service when the test ends.
            assertTrue(new NpcKeyStore(RuntimeEnvironment.getApplication()).save(KEY));
            Start.Device device = started();
            Scene scene = device.scene;
            NpcSystem.Actor resident = nearestResident(scene);
            beside(device, resident, 1.8F);
            String name = NpcDialogue.Actor.forIndex(resident.dialoguePersona).displayName();
            say(device, "Проводи до канала");
            // Polls up to 600 frames; the 5 ms real-time sleep gives the chat reply time to come
            // back between frames.
            for (int frame = 0; frame < 600 && scene.npcGuidance() == null; frame++) {
                device.frames(1);
                Thread.sleep(5);
            }
            NpcSystem.GuideView guide = scene.npcGuidance();
            assertNotNull(guide);
            assertEquals(name + " ведёт тебя · Матисов канал", guide.caption);
            // The resident sets off toward the canal, which lies at lower z than the Plaza.
            float startZ = resident.z;
            // After 120 frames the resident's z must have dropped by more than 1.
            device.frames(120);
            assertTrue(resident.z < startZ - 1F);

            device.play("M");
            AlertDialog map = (AlertDialog) ShadowDialog.getLatestDialog();
            // find matches by exact simple class name, picking the Overview view out of the map
            // dialog.
            View overview = find(map.getWindow().getDecorView(), View.class, "Overview");
            Bitmap drawn = Bitmap.createBitmap(overview.getWidth(), overview.getHeight(),
                    Bitmap.Config.ARGB_8888);
            overview.draw(new Canvas(drawn));
            // The marker check scans the drawn view for this exact ARGB value anywhere.
            assertTrue(shows(drawn, 0xFF9CF3FF));
        }
    }

    @Test public void aResidentAskedForALiftSeatsDenisAndDrivesTowardTheBakery() throws Exception {
        try (NpcChatStandIn ignored = NpcChatStandIn.start(KEY)) {
            assertTrue(new NpcKeyStore(RuntimeEnvironment.getApplication()).save(KEY));
            Start.Device device = started();
            Scene scene = device.scene;
            NpcSystem.Actor resident = nearestResident(scene);
            // The sedan parked north of the street along z 482, the world's first vehicle.
            RideSystem.Vehicle car = scene.rides.vehicles[3];
            assertEquals(RideSystem.Kind.CAR, car.kind);
            // The resident is put 1 along x and 3 along z from the car, with y snapped to the
            // floor there.
            device.onGl(() -> {
                resident.x = car.x + 1F;
                resident.z = car.z + 3F;
                resident.y = scene.world.floor(resident.x, resident.z);
            });
            beside(device, resident, 1.8F);
            say(device, "Довези меня до хлебника");
            // Denis waits where he asked, in sight of the car; once the resident waits at its
            // door, he goes round to the other one, where the button seats him.
            for (int frame = 0; frame < 900 && !"Сесть пассажиром".equals(scene.actionLabel);
                    frame++) {
                NpcMobility.Trip trip = resident.mobilityTrip;
                if (trip != null && trip.phase == NpcMobility.Phase.WAIT_PASSENGER) {
                    // If the resident stands more than 1 from the door given for true, right is
                    // true and the runner goes to that door; otherwise it goes to the other, so
                    // the two never wait at the same door.
                    boolean right = Math.hypot(RideSystem.residentDoorX(car, true) - resident.x,
                            RideSystem.residentDoorZ(car, true) - resident.z) > 1F;
                    device.onGl(() -> {
                        scene.runner.x = RideSystem.residentDoorX(car, right);
                        scene.runner.z = RideSystem.residentDoorZ(car, right);
                    });
                }
                device.frames(1);
                Thread.sleep(2);
            }
            assertEquals("Сесть пассажиром", scene.actionLabel);
            device.play("E");
            // The bakery, Хлебник, lies to the south at (-88.35, 185.1).
            double before = Math.hypot(car.x + 88.35F, car.z - 185.1F);
            device.frames(1200);
            assertEquals(RideSystem.Kind.CAR, scene.riding);
            assertTrue(scene.npcPassenger);
            double after = Math.hypot(car.x + 88.35F, car.z - 185.1F);
            // 1200 frames must bring the car more than 30 closer; on failure the message shows
            // both distances.
            assertTrue(before + " -> " + after, after < before - 30);
        }
    }

    @Test public void aResidentInvitedOutSetsOffWithDenisAndSpeaksFirstOnceThere() throws Exception {
        try (NpcChatStandIn ignored = NpcChatStandIn.start(KEY)) {
            assertTrue(new NpcKeyStore(RuntimeEnvironment.getApplication()).save(KEY));
            Start.Device device = started();
            Scene scene = device.scene;
            NpcSystem.Actor resident = nearestResident(scene);
            // On the canal's embankment the walk goes along it.
            device.onGl(() -> {
                resident.x = -55F;
                resident.z = 368F;
            });
            beside(device, resident, 1.8F);
            String name = NpcDialogue.Actor.forIndex(resident.dialoguePersona).displayName();
            say(device, "Пошли прогуляемся вдоль канала!");
            for (int frame = 0; frame < 600 && scene.npcGuidance() == null; frame++) {
                device.frames(1);
                Thread.sleep(5);
            }
            assertNotNull(scene.npcGuidance());
            assertEquals(name + " ведёт тебя · Прогулка вдоль канала", scene.npcGuidance().caption);
            assertTrue(resident.onOuting);
            // Denis keeps beside the companion; there the outing is done, and the companion
            // opens the talk without a phrase of his to answer.
            NpcEncounters.Speech opener = null;
            // On each of up to 2400 frames the runner is set 1.2 behind the resident along z,
            // keeping pace with it.
            for (int frame = 0; frame < 2400 && opener == null; frame++) {
                device.onGl(() -> {
                    scene.runner.x = resident.x;
                    scene.runner.z = resident.z + 1.2F;
                });
                device.frames(1);
                Thread.sleep(2);
                NpcEncounters.Speech speech = scene.encounters.speech();
                // The opener is recognized by its line starting with Ты говоришь and an empty pair
                // of quotes, since there is no phrase of the player's inside.
                if (speech != null && speech.line.startsWith("Ты говоришь «»")) opener = speech;
            }
            assertNotNull(opener);
            assertEquals(resident.id, opener.speakerId);
            assertEquals("Вместе · Прогулка у канала", scene.npcGuidance().caption);
        }
    }

    @Test public void aBenchOutingSitsDenisBesideTheCompanionThroughTheActionButton()
            throws Exception {
        NpcDailySite bench = NpcDailySite.BENCH;
        // Starts the resident at (bench.x - 2, bench.z + 3) and sends the bench invitation.
        Start.Device device = invitedOut(bench.x - 2F, bench.z + 3F, "Пошли посидим на скамейке!");
        Scene scene = device.scene;
        // Denis waits by the bench, out of the companion's way; once the companion is there, the
        // button seats them both.
        for (int frame = 0; frame < 1200 && !"Сесть рядом".equals(scene.actionLabel); frame++) {
            device.onGl(() -> {
                // The runner is held at (bench.x + 1.2, bench.z + 0.3) every frame until the seat
                // button appears, for up to 1200 frames.
                scene.runner.x = bench.x + 1.2F;
                scene.runner.z = bench.z + 0.3F;
            });
            device.frames(1);
        }
        assertEquals("Сесть рядом", scene.actionLabel);
        device.play("E*2");
        // Seated, the runner sits 0.45 along x from the bench's point at its z, and the button now
        // ends the activity.
        assertEquals(bench.x + 0.45F, scene.runner.x, 0.01F);
        assertEquals(bench.z, scene.runner.z, 0.01F);
        assertEquals("Закончить занятие", scene.actionLabel);
        // The sit runs its course and the outing is done together.
        device.frames(560);
        assertEquals("Вместе · Отдых на скамейке", scene.npcGuidance().caption);
    }

    @Test public void anElephantOutingFindsTheElephantEgg() throws Exception {
        Start.Device device = invitedOut(SchoolElephant.X - 3F, SchoolElephant.Z + 4F,
                "Пошли к слону!");
        Scene scene = device.scene;
        // Denis waits beside the elephant, out of the companion's way, until it is there too.
        for (int frame = 0; frame < 1200 && !"Визит к слону".equals(caption(scene)); frame++) {
            device.onGl(() -> {
                scene.runner.x = SchoolElephant.X - 0.95F;
                scene.runner.z = SchoolElephant.Z + 2.5F;
            });
            device.frames(1);
        }
        assertEquals(SchoolElephant.LABEL, scene.actionLabel);
        device.play("E");
        assertEquals(SchoolElephant.LINE, scene.ambientStoryCaption());
        // 160 frames after the press, the elephant's bit must be set in the egg mask.
        device.frames(160);
        int elephant = EasterEggProgress.Egg.ELEPHANT.bit;
        assertEquals(elephant, scene.easterEggs.mask() & elephant);
        assertEquals("Вместе · Визит к слону", scene.npcGuidance().caption);
    }

    /**
     * A player back in the district: the arrival was seen on an earlier start, and territory
     * mode is off, so no couriers' fighters come out by the spawn.
     */
    private static Start.Device started() throws Exception {
        // commit, unlike apply, writes before returning, so the device made next sees both values.
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("WalkActivity", Context.MODE_PRIVATE)
                .edit().putInt("birthdayProgress", 0).putBoolean("territoryMode", false).commit();
        Start.Device device = new Start.Device(false);
        device.surface();
        device.frames(30);
        return device;
    }

    /**
     * The nearest resident, put at (x, z), is invited out and sets off with Denis; the chat
     * stand-in stays up for the test's run.
     */
    private static Start.Device invitedOut(float x, float z, String invitation) throws Exception {
        // The chat service is held only until the resident is on its outing, then closed, so the
        // rest of the test runs without it.
        NpcChatStandIn chat = NpcChatStandIn.start(KEY);
        assertTrue(new NpcKeyStore(RuntimeEnvironment.getApplication()).save(KEY));
        Start.Device device = started();
        Scene scene = device.scene;
        NpcSystem.Actor resident = nearestResident(scene);
        device.onGl(() -> {
            resident.x = x;
            resident.z = z;
            resident.y = scene.world.floor(x, z);
        });
        beside(device, resident, 1.8F);
        say(device, invitation);
        // Up to 600 frames with 5 ms sleeps for the reply; the assert below fails the test if the
        // outing never starts.
        for (int frame = 0; frame < 600 && !resident.onOuting; frame++) {
            device.frames(1);
            Thread.sleep(5);
        }
        chat.close();
        assertTrue(resident.onOuting);
        return device;
    }

    private static String caption(Scene scene) {
        NpcSystem.GuideView guide = scene.npcGuidance();
        // Null when no guidance is shown, so the loops can compare it with equals on a literal.
        return guide == null ? null : guide.caption;
    }

    private static NpcSystem.Actor nearestResident(Scene scene) {
        NpcSystem.Actor nearest = null;
        for (int slot = 0; slot < NpcSystem.CAPACITY; slot++) {
            NpcSystem.Actor actor = scene.npcs.actorAt(slot);
            if (actor == null || !actor.livingHuman()) continue;
            // Strict < keeps the earlier slot on a tie.
            if (nearest == null
                    || distance(scene.runner, actor) < distance(scene.runner, nearest)) {
                nearest = actor;
            }
        }
        // Fails the test if no slot holds a living human.
        assertNotNull(nearest);
        return nearest;
    }

    private static double distance(Runner runner, NpcSystem.Actor actor) {
        // Ground distance only; the height difference is ignored.
        return Math.hypot(actor.x - runner.x, actor.z - runner.z);
    }

    /** Puts the runner this far south of the resident, the camera looking at it. */
    private static void beside(Start.Device device, NpcSystem.Actor resident, float gap)
            throws Exception {
        device.onGl(() -> {
            Runner runner = device.scene.runner;
            runner.x = resident.x;
            // The runner stands at the resident's x, its z plus gap, and the same height; aim then
            // turns the camera toward it.
            runner.z = resident.z + gap;
            runner.y = resident.y;
            aim(device.scene, resident);
        });
        // Four frames let the scene take in the new positions before the caller asserts on it.
        device.frames(4);
    }

    /** The stick's forward is (sin yaw, -cos yaw). */
    private static void aim(Scene scene, NpcSystem.Actor resident) {
        // yaw = atan2(dx, -dz): with the resident straight ahead at lower z (dx 0, dz -1.8), yaw
        // is atan2(0, 1.8) = 0, and the forward (sin 0, -cos 0) = (0, -1) points at it.
        scene.yaw = (float) Math.atan2(resident.x - scene.runner.x, -(resident.z - scene.runner.z));
    }

    /** Y, the phrase typed into the panel and «Сказать»; returns the panel's title. */
    private static String say(Start.Device device, String phrase) throws Exception {
        device.play("Y");
        AlertDialog panel = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title comes from the panel that Y opened; the phrase then goes into the first
        // EditText a depth-first search finds.
        String title = shadowOf(panel).getTitle().toString();
        find(panel.getWindow().getDecorView(), EditText.class, "EditText").setText(phrase);
        panel.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two frames let the scene take in the submitted phrase.
        device.frames(2);
        return title;
    }

    /** Plays the device's engine: it reports ready once made, then the line it was asked to say. */
    private static String spoken(Start.Device device) throws Exception {
        TextToSpeech engine = null;
        for (int frame = 0; frame < 300; frame++) {
            device.frames(1);
            Thread.sleep(5);
            if (engine == null && ShadowTextToSpeech.getLastTextToSpeechInstance() != null) {
                engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
                // The init listener is fired by hand with SUCCESS, once, on the first frame an
                // engine exists; after that its last spoken text is polled.
                shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            if (engine != null && shadowOf(engine).getLastSpokenText() != null) {
                return shadowOf(engine).getLastSpokenText();
            }
        }
        // Null if nothing was spoken within 300 frames, which fails the caller's assertEquals.
        return null;
    }

    private static <T extends View> T find(View view, Class<T> type, String simpleName) {
        // A view matches only if it is of type and its own class is named simpleName exactly, so
        // subclasses with other names are passed over.
        if (type.isInstance(view) && view.getClass().getSimpleName().equals(simpleName)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first, children in order; the first match wins, and null comes back if none is
            // found.
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, simpleName);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean shows(Bitmap bitmap, int color) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // Exact match including alpha; it returns on the first hit.
                if (bitmap.getPixel(x, y) == color) return true;
            }
        }
        return false;
    }
}
