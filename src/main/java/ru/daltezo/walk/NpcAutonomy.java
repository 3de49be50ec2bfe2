/*
 * Periodically picks up to four nearby living residents and lists the actions each may take. It
 * sends them through `dialogue.requestActivities` and polls for the answer on later `update`
 * calls. Shared state ties the steps together: one pending request, countdown timers, a
 * round-robin scan cursor, and per-persona cooldowns and last daily choices. At most seven
 * requests are accepted per 300-second window. `apply` re-checks every decision against current
 * state before it acts or speaks.
 */
package ru.daltezo.walk;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

final class NpcAutonomy {
    @FunctionalInterface
    interface Greeting { void speak(NpcSystem.Actor actor, String line); }

    private static final int BATCH_SIZE = NpcAgency.MAX_BATCH;
    private static final float INTERVAL_SECONDS = 24f;
    private static final float MAX_DISTANCE = 19f;
    private static final float WINDOW_SECONDS = 300f;
    private static final int BATCHES_PER_WINDOW = 7;

    /**
     * One request in flight. `result` is volatile because the callback given to
     * `requestActivities` may set it from another thread. `left` is a 12-second timeout.
     */
    private static final class Request {
        final BirthdayScenario.Stage stage;
        final NpcDialogue.Ticket ticket = new NpcDialogue.Ticket();
        volatile List<NpcAgency.Decision> result;
        float left = 12f;

        Request(BirthdayScenario.Stage stage) { this.stage = stage; }
    }

    private final NpcSystem npcs;
    private final NpcDialogue dialogue;
    /**
     * Both arrays are indexed by `dialoguePersona`, which must be in 0–12.
     */
    private final float[] residentCooldown = new float[13];
    private final NpcAgency.Action[] previousDailyChoices = new NpcAgency.Action[13];
    /**
     * The first scan happens 2 seconds after start; the greeting and window timers start at zero.
     */
    private float interval = 2f, greetingIn, window;
    private int cursor, attempts;
    private Request pending;

    NpcAutonomy(NpcSystem npcs, NpcDialogue dialogue) {
        this.npcs = npcs;
        this.dialogue = dialogue;
    }

    void cancelPending() {
        if (pending != null) pending.ticket.cancel();
        pending = null;
    }

    void update(float dt, float playerX, float playerY, float playerZ, boolean connected,
                int worldMinutes, BirthdayScenario.Stage stage, Greeting greeting) {
        // Ignores zero, negative or non-finite steps so the timers never move backward or become
        // NaN.
        if (dt <= 0f || !Float.isFinite(dt)) return;
        interval -= dt;
        greetingIn -= dt;
        window += dt;
        // A fixed window: the attempt count clears every 300 seconds, not on a sliding basis.
        if (window >= WINDOW_SECONDS) {
            window = 0f;
            attempts = 0;
        }
        // Cooldowns keep running below zero; only values above zero block a persona.
        for (int i = 0; i < residentCooldown.length; i++) residentCooldown[i] -= dt;

        // Timers still advance while disconnected, but any request in flight is dropped.
        if (!connected) {
            cancelPending();
            return;
        }
        if (pending != null) {
            Request request = pending;
            List<NpcAgency.Decision> result = request.result;
            // A stage change or the 12-second timeout cancels; the timeout is only decremented
            // when the stage matches. No new batch starts while a request is pending, even if its
            // result has not arrived.
            if (request.stage != stage || (request.left -= dt) <= 0f) cancelPending();
            else if (result != null) {
                pending = null;
                apply(result, playerX, playerY, playerZ, greeting);
            }
            return;
        }
        if (interval > 0f || attempts >= BATCHES_PER_WINDOW) return;

        List<NpcAgency.Resident> candidates = new ArrayList<>(BATCH_SIZE);
        // The cursor persists between calls, so the scan resumes where it stopped. Each call
        // checks at most `CAPACITY` slots and stops at four candidates.
        for (int scanned = 0; scanned < NpcSystem.CAPACITY && candidates.size() < BATCH_SIZE; scanned++) {
            NpcSystem.Actor actor = npcs.actorAt(cursor);
            cursor = (cursor + 1) % NpcSystem.CAPACITY;
            if (actor == null || !actor.livingHuman()
                    || residentCooldown[actor.dialoguePersona] > 0f) continue;
            float distance = (float) Math.hypot(actor.x - playerX, actor.z - playerZ);
            if (distance > MAX_DISTANCE || !npcs.canActAroundPlayer(actor, playerX, playerY, playerZ))
                continue;
            // The four basic actions are always allowed. APPROACH needs more than 2.4 m and a
            // usable approach; GREET needs 3.1 m or less and an elapsed greeting timer. Daily
            // options need 12 m or less. Example: at 2 m with the timer elapsed, GREET and daily
            // options are added but APPROACH is not.
            EnumSet<NpcAgency.Action> allowed = EnumSet.of(
                    NpcAgency.Action.ROUTE, NpcAgency.Action.HURRY,
                    NpcAgency.Action.WAIT, NpcAgency.Action.LOOK_AROUND);
            if (distance > 2.4f && npcs.canApproachForAgency(actor, playerX, playerZ))
                allowed.add(NpcAgency.Action.APPROACH);
            if (distance <= 3.1f && greetingIn <= 0f) allowed.add(NpcAgency.Action.GREET);
            if (distance <= 12f) allowed.addAll(npcs.dailyOptions(actor));
            allowed.addAll(npcs.mobilityOptions(actor));
            candidates.add(new NpcAgency.Resident(actor.id,
                    NpcDialogue.Actor.forIndex(actor.dialoguePersona),
                    npcs.currentActivity(actor), actor.mood, distance, allowed,
                    previousDailyChoices[actor.dialoguePersona]));
            // The 30-second cooldown starts on selection, even if the request is then refused.
            residentCooldown[actor.dialoguePersona] = 30f;
        }
        if (candidates.isEmpty()) {
            interval = 2f;
            return;
        }
        Request request = new Request(stage);
        // An accepted request counts toward the window limit and waits 24 seconds before the next
        // scan; a refused one retries in 5 seconds and is not counted.
        if (dialogue.requestActivities(candidates, worldMinutes, request.ticket,
                result -> request.result = result)) {
            pending = request;
            attempts++;
            interval = INTERVAL_SECONDS;
        } else {
            interval = 5f;
        }
    }

    /**
     * Decisions arrive later, so each is checked again. The actor must still exist and be within
     * range. Daily actions must be within 12 m and still offered, and mobility actions still
     * offered.
     */
    private void apply(List<NpcAgency.Decision> decisions, float playerX, float playerY,
                       float playerZ, Greeting greeting) {
        for (NpcAgency.Decision decision : decisions) {
            NpcSystem.Actor actor = npcs.find(decision.id);
            if (actor == null) continue;
            double distance = Math.hypot(actor.x - playerX, actor.z - playerZ);
            if (distance > MAX_DISTANCE || !npcs.canActAroundPlayer(actor, playerX, playerY, playerZ))
                continue;
            if (decision.action.daily
                    && (distance > 12.0 || !npcs.dailyOptions(actor).contains(decision.action)))
                continue;
            if (decision.action.mobility
                    && !npcs.mobilityOptions(actor).contains(decision.action)) continue;
            // GREET only speaks, and only with an elapsed timer, within 3.1 m and a non-empty
            // line; it then blocks further greetings for 65 seconds and never reaches
            // `applyAgencyDecision`.
            if (decision.action == NpcAgency.Action.GREET) {
                if (greetingIn <= 0f && distance <= 3.1f && !decision.line.isEmpty()) {
                    greeting.speak(actor, decision.line);
                    greetingIn = 65f;
                }
                continue;
            }
            npcs.applyAgencyDecision(actor, decision.action, playerX, playerZ);
            // Remembered daily choice goes into this persona's next snapshot.
            if (decision.action.daily) previousDailyChoices[actor.dialoguePersona] = decision.action;
        }
    }
}
