package ru.daltezo.walk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Carries Denis's phrases to the resident who listens and the residents' lines back to the
 * speaker. A phrase goes to DeepSeek through NpcDialogue while remote chat is on, and to the
 * resident's own local line when it is off or fails. Ambient cues from NpcSystem give short
 * reactions, and NpcAutonomy picks daily activities while remote chat is on. A phrase that invites
 * the listener out asks it to join one of NpcOutings, and the companion opens the talk once the
 * outing is done. update runs on the GL thread; the phrase inbox, the reply queue and the
 * published listener are read and written across threads.
 */
final class NpcEncounters {
    /** One resident line for the speaker and the caption. */
    static final class Speech {
        final String line;
        final String caption;
        final NpcDialogue.Actor actor;
        final NpcAgent.Mood mood;
        final NpcDialogue.Emotion emotion;
        /** The NpcSystem actor id of the speaker, and the gesture it makes once audio starts. */
        final int speakerId;
        final NpcAgent.Gesture gesture;
        final float pointX, pointZ;
        /** True once playback has started, so the caption follows the voice. */
        volatile boolean spoken;
        /** Set by the UI when the player takes the floor; the line is then dropped. */
        volatile boolean cancelled;
        /** True once the finished playback was reported. */
        volatile boolean playbackHandled;
        private volatile float progress = -1f;
        private volatile long finishedAt;
        private final long queuedAt = SystemClock.uptimeMillis();
        /** GL thread only. */
        private boolean gestureStarted;

        Speech(NpcSystem.Actor speaker, NpcDialogue.Actor actor, String line, NpcDialogue.Emotion emotion,
               NpcAgent.Gesture gesture, float pointX, float pointZ) {
            this.line = line;
            this.caption = actor.displayName() + "  ·  " + line;
            this.actor = actor;
            this.mood = speaker.mood;
            this.emotion = emotion;
            this.speakerId = speaker.id;
            this.gesture = gesture;
            this.pointX = pointX;
            this.pointZ = pointZ;
        }

        /**
         * -1 means (re)started or a restart is pending, 0..1 is the playback position and 1 means
         * the line finished.
         */
        void reportPlayback(float progress) {
            this.progress = progress;
            if (progress >= 0f) spoken = true;
            if (progress >= 1f) {
                finishedAt = SystemClock.uptimeMillis();
                playbackHandled = true;
            } else {
                playbackHandled = false;
            }
        }

        boolean playing() {
            float now = progress;
            return now >= 0f && now < 1f && !cancelled;
        }
    }

    /** One player phrase waiting for its plan. The plan and answered are written on the dialogue thread. */
    private static final class Turn {
        final NpcSystem.Actor speaker;
        final NpcDialogue.Actor persona;
        final String phrase;
        final NpcDialogue.Ticket ticket = new NpcDialogue.Ticket();
        NpcAgent.Context context;
        NpcNavigation.Destination escort, drive, gathering;
        NpcOutings.Plan outing;
        float[] route;
        float pointX = Float.NaN, pointZ = Float.NaN;
        float age;
        volatile NpcAgent.Plan plan;
        volatile boolean answered;

        Turn(NpcSystem.Actor speaker, NpcDialogue.Actor persona, String phrase) {
            this.speaker = speaker;
            this.persona = persona;
            this.phrase = phrase;
        }
    }

    /** What one persona said last to Denis, for the next turn's context. */
    private static final class Partner {
        NpcAgent.Action previous = NpcAgent.Action.TALK;
        boolean hesitated, hintGiven, met;
        EasterEggCheckpoint hint;
    }

    private static final float TALK_RANGE = 4.5f;
    private static final float TALK_HEIGHT = 1.2f;
    private static final float AMBIENT_RANGE = 12f;
    private static final float AMBIENT_WAIT = 3f;
    private static final float AMBIENT_SPACING = 4f;
    /** A turn the dialogue never answers falls back after its lifetime and a short margin. */
    private static final float TURN_LIMIT = NpcDialogue.REPLY_TIMEOUT_SECONDS + 0.5f;
    private static final float STATUS_SECONDS = 6f;
    /** After the player stops speaking, the floor stays his while the recogniser finishes. */
    private static final float FLOOR_GRACE = 1.5f;
    private static final long CAPTION_MILLIS = 3500L;
    private static final long STALE_REPLY_MILLIS = 15000L;
    private static final int MAX_QUEUED = 3;

    private final NpcSystem npcs;
    private final NpcDialogue dialogue;
    private final NpcMemory memory;
    private final NpcPlaces places;
    private final NpcAutonomy autonomy;
    /** Null for a crowd without the district's outings. */
    private final NpcOutings outings;
    private final Partner[] partners = new Partner[NpcDialogue.Actor.values().length];
    private final int[] cueSeen = new int[NpcSystem.CAPACITY];
    private final int[] cueOwner = new int[NpcSystem.CAPACITY];
    private final Random random = new Random();
    private final ConcurrentLinkedDeque<Speech> replies = new ConcurrentLinkedDeque<>();

    /** The inbox from the UI thread, guarded by this lock. */
    private final Object inbox = new Object();
    private String queuedPhrase;
    private int queuedListener = -1;
    private volatile boolean playerSpeaking;
    private volatile float floorGrace;

    private volatile boolean remoteActive, remoteChosen;
    private volatile Speech current;
    private volatile String status;
    private float statusLeft;

    /** Published for Scene and the UI each update. */
    private volatile boolean nearby;
    private volatile String listenerName;
    private volatile int listenerId = -1;

    /** Written on the GL thread; floorPending reads it on the UI thread. */
    private volatile Turn turn;
    private NpcSystem.Actor ambientSpeaker;
    private NpcDialogue.Event ambientEvent;
    private NpcDialogue.Ticket ambientTicket;
    private volatile NpcDialogue.Reply ambientReply;
    private float ambientWait, ambientQuiet;
    private int energyId = -1;
    /**
     * A resident's own greeting from NpcAutonomy, said when nothing else is; during an outing only
     * the companion greets.
     */
    private final NpcAutonomy.Greeting greeting = this::greet;

    NpcEncounters(Context context, NpcSystem npcs, NpcKeyStore keys, NpcPlaces places, NpcOutings outings) {
        SharedPreferences store = context.getSharedPreferences("npc-memory", Context.MODE_PRIVATE);
        this.npcs = npcs;
        this.dialogue = new NpcDialogue(keys);
        this.memory = new NpcMemory(key -> store.getString(key, ""),
                (key, value) -> store.edit().putString(key, value).apply());
        this.places = places;
        this.outings = outings;
        this.autonomy = new NpcAutonomy(npcs, dialogue);
        for (int i = 0; i < partners.length; i++) partners[i] = new Partner();
        Arrays.fill(cueOwner, -1);
    }

    /** UI thread. A negative listener means whoever listens when the GL thread takes the phrase. */
    void queuePhrase(String text, int listenerId) {
        synchronized (inbox) {
            queuedPhrase = text;
            queuedListener = listenerId;
        }
    }

    /** UI thread. Drops a phrase the GL thread has not taken yet. */
    void clearPhrase() {
        synchronized (inbox) {
            queuedPhrase = null;
            queuedListener = -1;
        }
    }

    /** UI thread. */
    void playerSpeaking(boolean speaking) {
        synchronized (inbox) {
            if (playerSpeaking && !speaking) floorGrace = FLOOR_GRACE;
        }
        playerSpeaking = speaking;
    }

    /** True while the player speaks or his phrase waits to be taken or answered. */
    boolean floorPending() {
        synchronized (inbox) {
            if (queuedPhrase != null) return true;
        }
        return playerSpeaking || floorGrace > 0f || turn != null;
    }

    boolean nearby() { return nearby; }
    String listenerName() { return listenerName; }
    int listenerId() { return listenerId; }

    void setRemoteEnabled(boolean active, boolean stored) {
        remoteChosen = stored;
        setRemoteEnabled(active);
    }

    void setRemoteEnabled(boolean active) {
        remoteActive = active;
        dialogue.setEnabled(active);
    }

    Speech pollSpokenReply() {
        Speech speech = replies.pollFirst();
        if (speech != null) current = speech;
        return speech;
    }

    boolean hasSpokenReply() {
        return !replies.isEmpty();
    }

    /** The line on screen: the last polled one until it was cancelled or a while after it ended. */
    Speech speech() {
        Speech speech = current;
        if (speech == null || speech.cancelled) return null;
        boolean handled = speech.playbackHandled;
        long finished = speech.finishedAt;
        return handled && SystemClock.uptimeMillis() - finished > CAPTION_MILLIS ? null : speech;
    }

    /** The player's phrase while its answer is awaited, then a failure note for a few seconds. */
    String voiceStatus() {
        return status;
    }

    void close() {
        autonomy.cancelPending();
        dialogue.close();
    }

    /**
     * GL thread, once a frame after the residents stepped. canTalk is false while Denis cannot
     * talk (down, in a cutscene, riding); heldListener is the id the held microphone aims at, or
     * -1; stage may be null outside the birthday story.
     */
    void update(float dt, float heroX, float heroY, float heroZ, boolean canTalk, int heldListener,
                BirthdayScenario.Stage stage, boolean territories, int discovered, int worldMinutes) {
        synchronized (inbox) {
            floorGrace = Math.max(0f, floorGrace - dt);
        }
        if (status != null && turn == null && (statusLeft -= dt) <= 0f) status = null;
        while (replies.size() > MAX_QUEUED) replies.pollFirst();
        Speech oldest = replies.peekFirst();
        if (oldest != null && SystemClock.uptimeMillis() - oldest.queuedAt > STALE_REPLY_MILLIS) {
            replies.remove(oldest);
        }
        NpcSystem.Actor listener = canTalk ? listener(heroX, heroY, heroZ) : null;
        nearby = listener != null;
        listenerName = listener == null ? null
                : NpcDialogue.Actor.forIndex(listener.dialoguePersona).displayName();
        listenerId = listener == null ? -1 : listener.id;
        // The resident the player holds the microphone for keeps listening until he lets go.
        if (heldListener >= 0) npcs.focusConversation(npcs.find(heldListener), heroX, heroZ);

        String phrase;
        int addressed;
        synchronized (inbox) {
            phrase = queuedPhrase;
            addressed = queuedListener;
            queuedPhrase = null;
            queuedListener = -1;
        }
        if (phrase != null && canTalk && turn == null) {
            startTurn(phrase, addressed, listener, heroX, heroY, heroZ, stage, territories, discovered);
        }
        if (turn != null) advanceTurn(dt, heroX, heroY, heroZ);
        if (outings != null && outings.wantsToTalk() && turn == null) openOuting(heroX, heroZ, discovered);
        ambient(dt, heroX, heroZ);
        autonomy.update(dt, heroX, heroY, heroZ, remoteActive && canTalk, worldMinutes, stage, greeting);
        animate(dt, heroX, heroZ);
    }

    /** The resident who drives, guides or goes out with Denis, or else the nearest one ready to talk. */
    private NpcSystem.Actor listener(float heroX, float heroY, float heroZ) {
        NpcSystem.Actor escort = npcs.driveListener();
        if (escort == null) escort = npcs.guideListener();
        if (escort == null && outings != null) escort = outings.companion();
        if (escort != null && escort.livingHuman()) return escort;
        return nearestReady(null, heroX, heroY, heroZ);
    }

    private void startTurn(String phrase, int addressed, NpcSystem.Actor listener,
                           float heroX, float heroY, float heroZ,
                           BirthdayScenario.Stage stage, boolean territories, int discovered) {
        NpcSystem.Actor speaker = addressed >= 0 ? npcs.find(addressed) : listener;
        String message = phrase;
        // A resident named at the start of the phrase is the one addressed, if near enough.
        NpcAgent.NamedAddress named = NpcAgent.namedListener(phrase);
        if (named != null && addressed < 0) {
            NpcSystem.Actor namedActor = nearestReady(named.resident, heroX, heroY, heroZ);
            if (namedActor != null) {
                speaker = namedActor;
                message = named.message;
            }
        }
        if (speaker == null || !speaker.livingHuman()) return;
        NpcDialogue.Actor persona = NpcDialogue.Actor.forIndex(speaker.dialoguePersona);
        Partner partner = partners[persona.ordinal()];
        Turn next = new Turn(speaker, persona, message);
        npcs.focusConversation(speaker, heroX, heroZ);
        NpcAgent.Mood mood = npcs.respondToPlayerTone(speaker, heroX, heroY, heroZ, NpcAgent.playerTone(message));
        if (NpcNavigation.asksToEndGuide(message)) npcs.stopGuideFor(speaker);
        if (NpcAgent.asksToEndDrive(message)) npcs.stopDriveFor(speaker);
        if (outings != null && NpcOuting.asksToStop(message)) outings.stopByPlayer(speaker);
        status = "Денис: " + phrase;
        statusLeft = STATUS_SECONDS;
        turn = next;
        if (!remoteActive) return;

        NpcMemory.Snapshot remembered = memory.recall(persona);
        NpcAgent.Story story = stage == null ? new NpcAgent.Story("")
                : NpcAgent.Story.fromBirthday(stage, territories);
        String escortWords = NpcNavigation.guideTargetWords(message);
        next.escort = escortWords == null ? null : NpcNavigation.destination(message, stage);
        next.route = next.escort == null ? null : npcs.routeForGuide(speaker, next.escort);
        String driveWords = NpcAgent.driveTarget(message);
        next.drive = driveWords == null ? null : NpcAgent.driveDestination(message, stage);
        boolean driveReady = next.drive != null && npcs.canDriveTo(speaker, next.drive, heroX, heroY, heroZ);
        String gatheringWords = NpcPlaceTopic.gatheringTarget(message);
        next.gathering = gatheringWords == null || gatheringWords.isEmpty() ? null
                : NpcNavigation.destination("проводи " + gatheringWords, stage);
        boolean gatheringReady = next.gathering != null && npcs.canGatherResidents(speaker, next.gathering);
        // An invitation is answered with a plan prepared now; the resident joins only if it holds.
        NpcOuting outing = outings == null ? null : NpcOuting.invitation(message);
        next.outing = outing == null ? null : outings.prepare(outing, speaker);
        NpcPlaceTopic mapPlace = placeTopic(message, persona, remembered, heroX, heroY, heroZ);
        if (partner.hint == null) partner.hint = NpcAgent.pickHint(null, discovered, random);
        next.context = new NpcAgent.Context(message, story, discovered, partner.hintGiven,
                partner.hesitated, partner.previous, remembered, partner.hint, mood,
                npcs.currentActivity(speaker), remembered.familiarity,
                npcs.canJumpForConversation(speaker),
                escortWords == null ? "" : escortWords, next.route != null,
                driveWords == null ? "" : driveWords, driveReady, mapPlace,
                gatheringWords == null ? "" : gatheringWords, gatheringReady,
                outing, next.outing != null, false);
        // What a point gesture aims at: the place asked about, else the story marker.
        if (mapPlace != null && mapPlace.destination != null) {
            next.pointX = mapPlace.destination.x;
            next.pointZ = mapPlace.destination.z;
        } else if (next.context.hint != null) {
            next.pointX = next.context.hint.x;
            next.pointZ = next.context.hint.z;
        } else {
            next.pointX = story.targetX;
            next.pointZ = story.targetZ;
        }
        requestPlan(next);
    }

    /**
     * The companion speaks first once the outing is done, on the scene it leaves; going out
     * together makes them better acquainted. With remote chat off there is no opener.
     */
    private void openOuting(float heroX, float heroZ, int discovered) {
        NpcSystem.Actor companion = outings.companion();
        NpcOuting kind = outings.kind();
        outings.openingSent();
        if (!remoteActive || companion == null || !companion.livingHuman()) return;
        NpcDialogue.Actor persona = NpcDialogue.Actor.forIndex(companion.dialoguePersona);
        Partner partner = partners[persona.ordinal()];
        memory.adjustFamiliarity(persona, 1);
        NpcMemory.Snapshot remembered = memory.recall(persona);
        Turn next = new Turn(companion, persona, "");
        npcs.focusConversation(companion, heroX, heroZ);
        next.context = new NpcAgent.Context("", new NpcAgent.Story(""), discovered, partner.hintGiven,
                partner.hesitated, partner.previous, remembered, null, companion.mood,
                kind.conversationScene(), remembered.familiarity, false, "", false, "", false, null,
                "", false, kind, false, true);
        turn = next;
        requestPlan(next);
    }

    /** Asks for the turn's plan; a request that cannot be made leaves the turn answered without one. */
    private void requestPlan(Turn next) {
        if (!dialogue.requestPlan(next.context, next.persona, next.ticket, plan -> {
            next.plan = plan;
            next.answered = true;
        })) {
            next.answered = true;
        }
    }

    /** The nearest resident ready to talk within reach, of the given persona unless it is null. */
    private NpcSystem.Actor nearestReady(NpcDialogue.Actor persona, float heroX, float heroY, float heroZ) {
        NpcSystem.Actor best = null;
        float bestDistance = TALK_RANGE * TALK_RANGE;
        for (int i = 0; i < NpcSystem.CAPACITY; i++) {
            NpcSystem.Actor actor = npcs.actorAt(i);
            if (actor == null || !actor.readyToTalk() || Math.abs(actor.y - heroY) > TALK_HEIGHT
                    || persona != null && NpcDialogue.Actor.forIndex(actor.dialoguePersona) != persona) continue;
            float dx = actor.x - heroX, dz = actor.z - heroZ;
            float distance = dx * dx + dz * dz;
            if (distance <= bestDistance) {
                best = actor;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * A question about a place in the district, answered from the catalogue or the last place
     * talked of; a place named on its own, or a yes to the last one, goes on with it too.
     */
    private NpcPlaceTopic placeTopic(String phrase, NpcDialogue.Actor persona, NpcMemory.Snapshot remembered,
                                     float x, float y, float z) {
        String target = NpcPlaceTopic.questionTarget(phrase);
        NpcPlaces.Place place;
        if (target == null && !NpcPlaceTopic.directionsQuestion(phrase) && !NpcPlaceTopic.confirms(phrase)) {
            // Without a question only a place's own name counts.
            NpcPlaces.Lookup named = places.findNamed(phrase, x, y, z);
            if (!named.handled || named.candidates.isEmpty()) return null;
            place = named.candidates.get(0);
        } else if (target == null || NpcPlaceTopic.previous(target)) {
            // A bare "how do I get there", a yes or a back-reference means the last place.
            if (remembered.placeId.isEmpty()) return null;
            place = places.byId(remembered.placeId);
        } else {
            NpcPlaces.Lookup lookup = places.find(target, x, y, z);
            if (!lookup.handled) return null;
            place = lookup.candidates.isEmpty() ? null : lookup.candidates.get(0);
        }
        memory.rememberPlace(persona, place);
        return new NpcPlaceTopic(place, place == null || place.approaches.isEmpty() ? null : place.approaches.get(0));
    }

    private void advanceTurn(float dt, float heroX, float heroY, float heroZ) {
        Turn open = turn;
        npcs.focusConversation(open.speaker, heroX, heroZ);
        open.age += dt;
        boolean waiting = remoteActive && open.context != null && !open.answered && open.age < TURN_LIMIT;
        if (waiting) return;
        turn = null;
        open.ticket.cancel();
        NpcAgent.Plan plan = open.answered && remoteActive ? open.plan : null;
        Partner partner = partners[open.persona.ordinal()];
        String failure = open.ticket.failure;
        status = plan == null && remoteChosen && failure != null ? failure : null;
        statusLeft = STATUS_SECONDS;
        if (plan == null) {
            // The resident's own greeting is the local line.
            partner.previous = NpcAgent.Action.TALK;
            say(open.speaker, open.persona.greeting, emotion(open.speaker.mood), NpcAgent.Gesture.NONE,
                    Float.NaN, Float.NaN);
            return;
        }
        boolean acted = true;
        switch (plan.action) {
            case JUMP:
                // The first jump plan only asks back; the one after the hesitation jumps.
                acted = !partner.hesitated || npcs.jumpForConversation(open.speaker);
                partner.hesitated = !partner.hesitated;
                break;
            case GUIDE:
                acted = npcs.startGuide(open.speaker, open.escort, open.route, heroX, heroZ);
                break;
            case DRIVE_TO:
                acted = npcs.startDriveTo(open.speaker, open.drive, heroX, heroY, heroZ);
                break;
            case GATHER:
                acted = npcs.gatherResidents(open.speaker, open.gathering);
                break;
            case JOIN_OUTING:
                acted = outings.begin(open.outing, open.speaker, heroX, heroY, heroZ);
                break;
            default:
                partner.hesitated = false;
                break;
        }
        if (!acted) {
            partner.previous = NpcAgent.Action.TALK;
            say(open.speaker, open.persona.greeting, emotion(open.speaker.mood), NpcAgent.Gesture.NONE,
                    Float.NaN, Float.NaN);
            return;
        }
        partner.previous = plan.action;
        if (!plan.hint.isEmpty()) partner.hintGiven = true;
        memory.remember(open.persona, open.phrase, plan, partner.met ? 0 : 1);
        partner.met = true;
        say(open.speaker, plan.line, emotion(open.speaker.mood), plan.gesture, open.pointX, open.pointZ);
    }

    private void greet(NpcSystem.Actor actor, String line) {
        if (outings != null && outings.suppressOtherGreeters() && actor != outings.companion()) return;
        if (turn == null && replies.isEmpty()) {
            say(actor, line, NpcDialogue.Emotion.CALM, NpcAgent.Gesture.WAVE, Float.NaN, Float.NaN);
        }
    }

    private static NpcDialogue.Emotion emotion(NpcAgent.Mood mood) {
        return mood == NpcAgent.Mood.SCARED ? NpcDialogue.Emotion.FEAR
                : mood == NpcAgent.Mood.DEFENSIVE ? NpcDialogue.Emotion.SHOCK : NpcDialogue.Emotion.CALM;
    }

    private void say(NpcSystem.Actor speaker, String line, NpcDialogue.Emotion emotion,
                     NpcAgent.Gesture gesture, float pointX, float pointZ) {
        replies.addLast(new Speech(speaker, NpcDialogue.Actor.forIndex(speaker.dialoguePersona), line,
                emotion, gesture, pointX, pointZ));
    }

    /**
     * A new cue of a resident near Denis gives one short reaction. With remote chat on, the line
     * DeepSeek picks is awaited briefly before the local one is said.
     */
    private void ambient(float dt, float heroX, float heroZ) {
        ambientQuiet -= dt;
        for (int i = 0; i < NpcSystem.CAPACITY; i++) {
            NpcSystem.Actor actor = npcs.actorAt(i);
            if (actor == null) continue;
            if (cueOwner[i] != actor.id) {
                // A slot that changed hands starts from its present cue without a line.
                cueOwner[i] = actor.id;
                cueSeen[i] = actor.cueRevision;
                continue;
            }
            if (cueSeen[i] == actor.cueRevision) continue;
            cueSeen[i] = actor.cueRevision;
            NpcDialogue.Event event = event(actor.cue);
            float dx = actor.x - heroX, dz = actor.z - heroZ;
            if (event == null || !actor.livingHuman() || ambientSpeaker != null || ambientQuiet > 0f
                    || turn != null || !replies.isEmpty() || dx * dx + dz * dz > AMBIENT_RANGE * AMBIENT_RANGE) {
                continue;
            }
            ambientSpeaker = actor;
            ambientEvent = event;
            ambientReply = null;
            ambientTicket = new NpcDialogue.Ticket();
            dialogue.request(event, NpcDialogue.Actor.forIndex(actor.dialoguePersona), ambientTicket,
                    reply -> ambientReply = reply);
            ambientWait = remoteActive ? AMBIENT_WAIT : 0f;
        }
        if (ambientSpeaker == null) return;
        NpcDialogue.Reply remote = ambientReply;
        if (remote == null && (ambientWait -= dt) > 0f) return;
        NpcDialogue.Reply reply = remote != null ? remote : NpcDialogue.fallback(ambientEvent);
        if (ambientSpeaker.livingHuman() && turn == null) {
            say(ambientSpeaker, reply.line, reply.emotion, NpcAgent.Gesture.NONE, Float.NaN, Float.NaN);
        }
        ambientTicket.cancel();
        ambientSpeaker = null;
        ambientQuiet = AMBIENT_SPACING;
    }

    private static NpcDialogue.Event event(NpcSystem.Cue cue) {
        switch (cue) {
            case BUMP: return NpcDialogue.Event.BUMP;
            case STARTLE: return NpcDialogue.Event.STARTLE;
            case RETREAT: return NpcDialogue.Event.DANGER_RETREAT;
            case FLEE: return NpcDialogue.Event.DANGER;
            case WARN: return NpcDialogue.Event.DANGER_WARN;
            case SHELTER: return NpcDialogue.Event.SHELTER;
            case RECOVER: return NpcDialogue.Event.RECOVER;
            default: return null;
        }
    }

    /** The speaker's body follows the voice: speech energy while it plays, its gesture at the start. */
    private void animate(float dt, float heroX, float heroZ) {
        Speech speech = current;
        NpcSystem.Actor previous = energyId < 0 ? null : npcs.find(energyId);
        NpcSystem.Actor speaker = speech == null ? null : npcs.find(speech.speakerId);
        if (previous != null && previous != speaker) previous.speechEnergy = 0f;
        energyId = speaker == null ? -1 : speaker.id;
        if (speaker == null) return;
        boolean playing = speech.playing();
        if (speech.cancelled && speech.gestureStarted) {
            // The player took the floor: the line is dropped, and its gesture with it.
            speech.gestureStarted = false;
            npcs.stopSpeechGesture(speaker);
        }
        if (playing) {
            npcs.focusConversation(speaker, heroX, heroZ);
            if (!speech.gestureStarted) {
                speech.gestureStarted = true;
                npcs.startConversationGesture(speaker, speech.gesture, speech.pointX, speech.pointZ);
            }
        }
        float target = playing ? 1f : 0f;
        speaker.speechEnergy += Math.max(-4f * dt, Math.min(4f * dt, target - speaker.speechEnergy));
        if (speaker.speechEnergy < 0.01f && !playing) speaker.speechEnergy = 0f;
    }
}
