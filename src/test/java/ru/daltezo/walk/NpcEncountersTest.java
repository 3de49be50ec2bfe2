package ru.daltezo.walk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NpcEncountersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private NpcChatStandIn server;
    private NpcKeyStore keys;
    private NpcSystem npcs;
    private NpcSystem.Actor resident;
    private NpcDialogue.Actor persona;
    private NpcEncounters encounters;

    @Before
    public void residentBesideDenis() throws Exception {
        AndroidKeyStoreStandIn.install();
        server = NpcChatStandIn.start("sk-aitunnel-stand-in");
        keys = new NpcKeyStore(app);
        // Clearing first means each test starts without a saved key, whatever an earlier test
        // stored.
        keys.clear();
        npcs = new NpcSystem(new NpcSystem.Environment() {
            @Override public boolean canOccupy(float x, float z, float radius, float feetY) { return true; }
            @Override public float floor(float x, float z) { return 0f; }
            @Override public boolean lineClear(float ax, float ay, float az, float bx, float by, float bz) { return true; }
        });
        // spawn returns an id, and find turns it into the actor.
        resident = npcs.find(npcs.spawn(NpcSystem.Kind.HUMAN, 0f, 1.5f, 3.14f, 0));
        persona = NpcDialogue.Actor.forIndex(resident.dialoguePersona);
        encounters = new NpcEncounters(app, npcs, keys, NpcPlaces.EMPTY, null);
    }

    @After
    public void close() {
        encounters.close();
        server.close();
    }

    /**
     * One update comes first, so there is a listener for the queued phrase. Then the loop runs up
     * to 600 frames, sleeping 5 ms each, until a reply is ready. By then the floor must no longer
     * be pending.
     */
    private NpcEncounters.Speech say(String phrase) throws InterruptedException {
        encounters.update(0.016f, 0f, 0f, 0f, true, -1, null, false, 0, 720);
        encounters.queuePhrase(phrase, -1);
        assertTrue(encounters.floorPending());
        for (int frame = 0; frame < 600 && !encounters.hasSpokenReply(); frame++) {
            encounters.update(0.016f, 0f, 0f, 0f, true, -1, null, false, 0, 720);
            Thread.sleep(5);
        }
        assertFalse(encounters.floorPending());
        return encounters.pollSpokenReply();
    }

    @Test
    public void typedPhraseWithRemoteChatComesBackAsTheListenersSpeechFromTheServer() throws Exception {
        assertTrue(keys.save("sk-aitunnel-stand-in"));
        encounters.setRemoteEnabled(true, true);
        encounters.update(0.016f, 0f, 0f, 0f, true, -1, null, false, 0, 720);
        assertTrue(encounters.nearby());
        assertEquals(resident.id, encounters.listenerId());
        assertEquals(persona.displayName(), encounters.listenerName());

        NpcEncounters.Speech speech = say("Как дела?");
        assertSame(persona, speech.actor);
        assertTrue(speech.line, speech.line.startsWith("Ты говоришь «Как дела?». Я " + persona.displayName() + ", "));
        // The caption is the display name, two spaces, a middle dot, two spaces, then the line.
        assertEquals(persona.displayName() + "  ·  " + speech.line, speech.caption);
        assertNull(encounters.voiceStatus());
        assertEquals(1, server.requests.get());

        // The caption follows the voice, and the speaker's body talks while it plays.
        speech.reportPlayback(-1);
        // A playback report of -1 does not mark the speech as spoken. A report of 0.4 followed by
        // an update does.
        assertFalse(speech.spoken);
        speech.reportPlayback(0.4f);
        encounters.update(0.1f, 0f, 0f, 0f, true, -1, null, false, 0, 720);
        assertTrue(speech.spoken);
        assertSame(speech, encounters.speech());
        // While the voice plays, the resident's speechEnergy rises above zero.
        assertTrue(resident.speechEnergy > 0f);
        speech.reportPlayback(1f);
        assertTrue(speech.playbackHandled);
        // Once the speech is cancelled, encounters stops returning it.
        speech.cancelled = true;
        assertNull(encounters.speech());

        // While remote chat is on, NpcAutonomy asks for the residents' next activities; a greet
        // comes back as the resident's Speech.
        for (int frame = 0; frame < 300 && !encounters.hasSpokenReply(); frame++) {
            // Frames of 0.1 s, up to 300 of them, give up to 30 s of game time for the activity
            // request, which is the server's second request.
            encounters.update(0.1f, 0f, 0f, 0f, true, -1, null, false, 0, 720);
            Thread.sleep(5);
        }
        assertEquals(2, server.requests.get());
        assertEquals("Привет, Денис Максимыч! Я " + persona.displayName() + ".", encounters.pollSpokenReply().line);
    }

    @Test
    public void failuresShowTheNoteAndTheLocalLineIsSaid() throws Exception {
        // setUp cleared the key, so remote chat falls back to the persona's greeting and shows the
        // missing-key note.
        encounters.setRemoteEnabled(true, true);
        assertEquals(persona.greeting, say("Привет").line);
        assertEquals("Ключ AITunnel недоступен.", encounters.voiceStatus());

        assertTrue(keys.save("sk-aitunnel-wrong"));
        assertEquals(persona.greeting, say("Привет еще раз").line);
        assertEquals("AITunnel отклонил доступ (HTTP 401).", encounters.voiceStatus());

        // Remote chat off: the local line at once, no note and no request.
        int sent = server.requests.get();
        // The call with both flags false turns remote chat off.
        encounters.setRemoteEnabled(false, false);
        assertEquals(persona.greeting, say("Ну привет").line);
        assertNull(encounters.voiceStatus());
        assertEquals(sent, server.requests.get());

        // An ambient cue of a nearby resident gives the event's local line.
        assertTrue(npcs.reactHuman(resident, 0f, 0f, 1f, 1f, 1f, NpcSystem.Cue.STARTLE));
        // One update turns the resident's STARTLE cue into a spoken reply.
        encounters.update(0.016f, 0f, 0f, 0f, true, -1, null, false, 0, 720);
        assertEquals(NpcDialogue.fallback(NpcDialogue.Event.STARTLE).line, encounters.pollSpokenReply().line);
    }
}
