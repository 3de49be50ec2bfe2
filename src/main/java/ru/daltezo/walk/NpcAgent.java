/*
 * Interprets a player's Russian phrase and limits what a model-driven resident may say and do in
 * reply. Static helpers normalize text: clean truncates it and strips control characters, and
 * words lowercases it, turns ё into е and turns punctuation into spaces. They also blank out
 * quoted speech and match regular expressions to detect jump, drive, drive-cancellation, threat,
 * space and apology intents and a leading resident name. A caller builds a Story, often from a
 * BirthdayScenario stage, and a Context from the phrase and the current state, and the Context
 * constructor works out which request is ready and whether a hint may be offered.
 * Context.authorize then accepts or rejects a model Plan, trims guide lines, refuses replies that
 * claim a request already happened or drift to the plot, and keeps the hint, memory note and
 * gesture only when each passes its own check.
 */
package ru.daltezo.walk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Makes an embodied friend converse and move only through constrained intents. */
final class NpcAgent {
    /**
     * Context.allows(Action) picks the permitted subset. In most states it allows exactly one of
     * these, and in the default state it allows TALK plus, conditionally, CLARIFY and GOODBYE.
     */
    enum Action { TALK, JUMP, GOODBYE, GUIDE, DRIVE_TO, GATHER, CLARIFY, JOIN_OUTING }
    /**
     * Any mood other than CALM clears every ready flag, the jump and the hint in Context, and
     * leaves only NONE and SHAKE_HEAD as allowed gestures.
     */
    enum Mood { CALM, WARY, DEFENSIVE, SCARED }
    enum Gesture { NONE, NOD, SHAKE_HEAD, WAVE, POINT }

    /** A resident named at the start of a phrase and the message addressed to them. */
    static final class NamedAddress {
        /**
         * The message is the text after the name with one leading comma removed. namedListener
         * builds it from the raw phrase, so it keeps its original case and punctuation.
         */
        final NpcDialogue.Actor resident; final String message;
        NamedAddress(NpcDialogue.Actor resident, String message) {
            this.resident = resident; this.message = message;
        }
    }
    /**
     * clean cuts input to this many characters before it replaces control characters and trims, so
     * the result can be shorter than 240 but never longer.
     */
    private static final int MAX_PHRASE = 240;

    /** Model output; once authorized, [egg] is set only for a verified hint. */
    static final class Plan {
        /**
         * egg and hint travel together. authorize keeps egg only when clueFor confirms hint, and
         * it sets hint to empty otherwise.
         */
        final Action action; final EasterEggCheckpoint egg; final String line;
        final String hint; final String remember; final Gesture gesture;
        /**
         * Defaults the gesture to NONE.
         */
        Plan(Action action, EasterEggCheckpoint egg, String line, String hint, String remember) {
            this(action, egg, line, hint, remember, Gesture.NONE);
        }
        Plan(Action action, EasterEggCheckpoint egg, String line, String hint, String remember,
            Gesture gesture) {
            this.action = action; this.egg = egg; this.line = line; this.hint = hint;
            this.remember = remember; this.gesture = gesture;
        }
    }

    /** Current story state shared with the resident. */
    static final class Story {
        /**
         * The target coordinates are NaN when the stage has no marker, and hasPointTarget tests
         * targetX with Float.isFinite to tell whether a story target exists.
         */
        final String chapter; final String objective; final String destination;
        final String interaction; final int friends; final boolean territories;
        final List<String> facts; final float targetX, targetY, targetZ;

        /**
         * Only the objective is given, so chapter, destination and interaction are empty, there
         * are no facts and no target. The objective passes through clean, so null becomes "".
         */
        Story(String objective) {
            this("", clean(objective), "", "", 0, false, Collections.emptyList(),
                Float.NaN, Float.NaN, Float.NaN);
        }

        private Story(String chapter, String objective, String destination, String interaction,
                int friends, boolean territories, List<String> facts,
                float targetX, float targetY, float targetZ) {
            this.chapter = chapter; this.objective = objective;
            this.destination = destination; this.interaction = interaction;
            this.friends = friends; this.territories = territories; this.facts = facts;
            this.targetX = targetX; this.targetY = targetY; this.targetZ = targetZ;
        }

        /**
         * Facts build up with the collected count. For example, collected 3 without the pocket
         * flag adds three facts (the first friend, the generic Seryoga fact through the else
         * branch, and Artyom). The pocket flag replaces only the Seryoga fact.
         */
        static Story fromBirthday(BirthdayScenario.Stage stage, boolean territories) {
            List<String> facts = new ArrayList<String>();
            if (stage.collected >= 1) facts.add("Денис уже приручил Марка.");
            // The pocket fact is checked first, so the generic "found" fact is added only when
            // Seryoga is not in the pocket.
            if (stage.hasPocketSeryoga()) facts.add("Денис нашёл Серёгу. Серёга сейчас в нагрудном кармане Дениса.");
            else if (stage.collected >= 2) facts.add("Денис уже нашёл Серёгу.");
            if (stage.collected >= 3) facts.add("Артём уже проснулся и присоединился к друзьям.");
            if (stage.collected >= 4) facts.add("Денис уже собрал всех четверых друзей, включая Гришу.");
            // The serpent fact belongs only to the three canal stages, whatever the collected
            // count.
            if (stage == BirthdayScenario.Stage.CANAL_BUCKET
                    || stage == BirthdayScenario.Stage.CANAL_DOUSE
                    || stage == BirthdayScenario.Stage.CANAL_POUR) {
                facts.add("У канала Денис попытался поднять Ёрмунганда. "
                    + "Серёга сказал, что змей весит 35 тонн.");
            }
            // Coordinates are copied only for stages with a marker. Otherwise they stay NaN, which
            // hasPointTarget treats as "nothing to point at".
            boolean hasMarker = stage.hasMarker();
            // The chapter is the enum constant's name in lower case under Locale.ROOT, so it does
            // not depend on the device language.
            return new Story(stage.name().toLowerCase(Locale.ROOT),
                stage.objective, stage.marker,
                stage.action == null ? "" : stage.action, stage.collected, territories, facts,
                hasMarker ? stage.x : Float.NaN, hasMarker ? stage.y : Float.NaN,
                hasMarker ? stage.z : Float.NaN);
        }
    }

    /** Conversation state that decides which actions and gestures a reply may use. */
    static final class Context {
        final String phrase; final Story story; final int discovered;
        final boolean hintGiven; final boolean hesitated; final Action previous;
        final NpcMemory.Snapshot memory; final Mood mood; final String activity;
        final int familiarity; final String driveRequest; final boolean driveReady;
        final String escortRequest; final boolean escortReady; final boolean jumpRequested;
        final boolean jumpPossible;
        final String gatheringRequest; final boolean gatheringReady;
        final NpcPlaceTopic mapPlace;
        final NpcOuting outing; final boolean outingReady; final boolean opening;
        final EasterEggCheckpoint hint;

        /**
         * Shortest form: mood CALM, no activity, familiarity 0, and jumpPossible true. A jump
         * still needs jumpRequested, which comes from the phrase.
         */
        Context(String phrase, Story story, int discovered, boolean hintGiven,
                boolean hesitated, Action previous, NpcMemory.Snapshot memory,
                EasterEggCheckpoint assignedHint) {
            this(phrase, story, discovered, hintGiven, hesitated, previous, memory,
                assignedHint, Mood.CALM, "", 0, true);
        }

        Context(String phrase, Story story, int discovered, boolean hintGiven,
                boolean hesitated, Action previous, NpcMemory.Snapshot memory,
                EasterEggCheckpoint assignedHint, Mood mood, String activity,
                int familiarity, boolean jumpPossible) {
            // Each shorter constructor passes empty or false defaults for the parameters it lacks,
            // down to the full constructor below.
            this(phrase, story, discovered, hintGiven, hesitated, previous, memory,
                assignedHint, mood, activity, familiarity, jumpPossible, "", false);
        }

        Context(String phrase, Story story, int discovered, boolean hintGiven,
                boolean hesitated, Action previous, NpcMemory.Snapshot memory,
                EasterEggCheckpoint assignedHint, Mood mood, String activity,
                int familiarity, boolean jumpPossible, String escortRequest,
                boolean escortReady) {
            this(phrase, story, discovered, hintGiven, hesitated, previous, memory,
                assignedHint, mood, activity, familiarity, jumpPossible, escortRequest,
                escortReady, "", false);
        }

        Context(String phrase, Story story, int discovered, boolean hintGiven,
                boolean hesitated, Action previous, NpcMemory.Snapshot memory,
                EasterEggCheckpoint assignedHint, Mood mood, String activity,
                int familiarity, boolean jumpPossible, String escortRequest,
                boolean escortReady, String driveRequest, boolean driveReady) {
            // No map place by default, so allows never takes the map-place branch for this form.
            this(phrase, story, discovered, hintGiven, hesitated, previous, memory,
                assignedHint, mood, activity, familiarity, jumpPossible, escortRequest,
                escortReady, driveRequest, driveReady, null);
        }

        Context(String phrase, Story story, int discovered, boolean hintGiven,
                boolean hesitated, Action previous, NpcMemory.Snapshot memory,
                EasterEggCheckpoint assignedHint, Mood mood, String activity,
                int familiarity, boolean jumpPossible, String escortRequest,
                boolean escortReady, String driveRequest, boolean driveReady,
                NpcPlaceTopic mapPlace) {
            this(phrase, story, discovered, hintGiven, hesitated, previous, memory,
                assignedHint, mood, activity, familiarity, jumpPossible, escortRequest,
                escortReady, driveRequest, driveReady, mapPlace, "", false);
        }

        Context(String phrase, Story story, int discovered, boolean hintGiven,
                boolean hesitated, Action previous, NpcMemory.Snapshot memory,
                EasterEggCheckpoint assignedHint, Mood mood, String activity,
                int familiarity, boolean jumpPossible, String escortRequest,
                boolean escortReady, String driveRequest, boolean driveReady,
                NpcPlaceTopic mapPlace, String gatheringRequest, boolean gatheringReady) {
            // No outing, not ready and not an opening, so the outing branch of allows is skipped.
            this(phrase, story, discovered, hintGiven, hesitated, previous, memory,
                assignedHint, mood, activity, familiarity, jumpPossible, escortRequest,
                escortReady, driveRequest, driveReady, mapPlace, gatheringRequest,
                gatheringReady, null, false, false);
        }

        Context(String phrase, Story story, int discovered, boolean hintGiven,
                boolean hesitated, Action previous, NpcMemory.Snapshot memory,
                EasterEggCheckpoint assignedHint, Mood mood, String activity,
                int familiarity, boolean jumpPossible, String escortRequest,
                boolean escortReady, String driveRequest, boolean driveReady,
                NpcPlaceTopic mapPlace, String gatheringRequest, boolean gatheringReady,
                NpcOuting outing, boolean outingReady, boolean opening) {
            // Phrase, activity and the request strings are cleaned here, so null arguments become
            // "" and every emptiness check below is reliable.
            this.phrase = NpcAgent.clean(phrase); this.story = story; this.mapPlace = mapPlace; this.discovered = discovered; this.hintGiven = hintGiven;
            this.hesitated = hesitated; this.previous = previous; this.memory = memory;
            this.mood = mood; this.activity = NpcAgent.clean(activity);
            // Negative familiarity is clamped to 0.
            this.familiarity = Math.max(0, familiarity);
            this.driveRequest = NpcAgent.clean(driveRequest);
            // A request counts as ready only when the mood is CALM, the cleaned request is
            // non-empty and the caller's flag is true. The escort, gathering and outing flags
            // follow the same pattern.
            this.driveReady = mood == Mood.CALM && !this.driveRequest.isEmpty() && driveReady;
            // A drive request takes precedence: when one is present the escort request is
            // discarded, so escortReady and driveReady can never both be true.
            this.escortRequest = this.driveRequest.isEmpty() ? NpcAgent.clean(escortRequest) : "";
            this.escortReady = mood == Mood.CALM && !this.escortRequest.isEmpty()
                && escortReady;
            // A gathering request is kept even when a drive request exists. allows then checks
            // driveReady before gatheringReady.
            this.gatheringRequest = NpcAgent.clean(gatheringRequest);
            this.gatheringReady = mood == Mood.CALM && !this.gatheringRequest.isEmpty()
                && gatheringReady;
            this.outing = outing;
            this.outingReady = mood == Mood.CALM && outing != null && outingReady;
            this.opening = opening;
            // Jump intent comes from the cleaned phrase and the previous action, so a bare "да"
            // counts only right after a JUMP reply. An outing suppresses it entirely.
            this.jumpRequested = outing == null && permitsJump(this.phrase, previous);
            // True when an outing or a drive, escort or gathering request is present. Any of these
            // blocks both the jump and the hint.
            boolean otherRequestPending = outing != null || !this.driveRequest.isEmpty()
                || !this.escortRequest.isEmpty() || !this.gatheringRequest.isEmpty();
            // jumpPossible requires that the player asked, the caller allows it, the mood is CALM
            // and no other request competes.
            this.jumpPossible = mood == Mood.CALM && !otherRequestPending && jumpRequested
                && jumpPossible;
            // A hint survives only in a calm exchange with no competing request, no jump, no map
            // place and no hint given yet, and only while its bit is absent from discovered. For
            // example, bit 4 with discovered 5 (binary 101) gives 4 & 5 = 4, so there is no hint,
            // while discovered 3 gives 0 and the hint is kept.
            this.hint = mood == Mood.CALM && !otherRequestPending && !jumpRequested && mapPlace == null && !hintGiven
                && assignedHint != null && (assignedHint.egg.bit & discovered) == 0
                ? assignedHint : null;
        }

        /**
         * Branches are checked in order (outing, escort, drive, gathering, jump, map place,
         * default), and the first that applies fixes the allowed action set.
         */
        boolean allows(Action action) {
            // During an outing the only action allowed is JOIN_OUTING when it is ready and this is
            // not the opening turn, and TALK otherwise.
            if (outing != null) return action == (outingReady && !opening
                ? Action.JOIN_OUTING : Action.TALK);
            if (escortReady) return action == Action.GUIDE;
            if (driveReady) return action == Action.DRIVE_TO;
            if (gatheringReady) return action == Action.GATHER;
            if (jumpPossible) return action == Action.JUMP;
            // A phrase about a known map place or destination limits the reply to TALK.
            if (mapPlace != null && (mapPlace.place != null || mapPlace.destination != null)) {
                return action == Action.TALK;
            }
            // && binds tighter than ||: TALK is always allowed, CLARIFY only when no jump was
            // requested, and GOODBYE only when there is no direct request.
            return action == Action.TALK || action == Action.CLARIFY && !jumpRequested
                || action == Action.GOODBYE && !directRequest();
        }

        boolean directRequest() {
            // An outing counts as a direct request only after the opening turn. A requested jump
            // counts even when jumpPossible is false.
            return outing != null && !opening || !driveRequest.isEmpty()
                || !escortRequest.isEmpty() || !gatheringRequest.isEmpty()
                || jumpRequested;
        }

        /** True when the phrase asks about the story and carries no direct request. */
        boolean storyQuestion() {
            // Person and progress words are found anywhere in the phrase, but NEXT_STEP must match
            // the whole phrase after the leading address is removed.
            return !directRequest() && !opening && (STORY_PERSON.matcher(words(phrase)).find()
                || STORY_PROGRESS.matcher(words(phrase)).find()
                || NEXT_STEP.matcher(ADDRESS.matcher(words(phrase)).replaceFirst("")).matches());
        }
        /**
         * NONE and SHAKE_HEAD stay allowed in every mood. The other gestures need CALM.
         */
        boolean allows(Gesture gesture) {
            if (gesture == Gesture.NONE || gesture == Gesture.SHAKE_HEAD) return true;
            if (mood != Mood.CALM) return false;
            // POINT is refused while an escort or drive request is pending. Otherwise it needs
            // either a hint or a point target. NOD and WAVE need only CALM.
            return gesture == Gesture.POINT
                ? (escortRequest.isEmpty() && driveRequest.isEmpty()
                    && (hint != null || hasPointTarget()))
                : gesture == Gesture.NOD || gesture == Gesture.WAVE;
        }

        /** Rejects plans that are not allowed or contradict the request; keeps only verified hints. */
        Plan authorize(Plan plan) {
            // A null plan or an action that allows rejects ends authorization with null.
            if (plan == null || !allows(plan.action)) return null;
            // Guide replies are cut to their first sentence unless that sentence gives route
            // directions.
            String line = plan.action == Action.GUIDE
                ? guideConfirmation(plan.line) : plan.line;
            // A line that is empty after trimming is rejected.
            if (line.isEmpty()) return null;
            // Patterns run on the normalized text, while the returned Plan keeps the original
            // line.
            String spoken = words(line);
            // While the player asks for something, or on an opening turn, any reply that brings up
            // plot progress or a story person the player did not name is rejected.
            if ((directRequest() || opening) && switchesToStory(spoken)) return null;
            if (jumpRequested && COMPLETED_JUMP.matcher(spoken).find()) return null;
            if (!escortRequest.isEmpty() && COMPLETED_ESCORT.matcher(spoken).find()) return null;
            // Every reply to a drive request is rejected if it claims the ride happened or makes
            // an excuse. A DRIVE_TO reply also may not mention other transport or ask the player
            // to drive. Any other action may not promise a ride, since no ride is being started.
            if (!driveRequest.isEmpty() && (COMPLETED_DRIVE.matcher(spoken).find()
                    || DRIVE_EXCUSE.matcher(spoken).find()
                    || (plan.action == Action.DRIVE_TO
                        ? OTHER_TRANSPORT.matcher(spoken).find()
                            || PLAYER_DRIVER.matcher(spoken).find()
                        : DRIVE_PROMISE.matcher(spoken).find()))) return null;
            // The hint text is re-checked with clueFor against the current discovered mask, and
            // the egg is kept only when that check returns text.
            String verifiedHint = clueFor(plan, discovered);
            EasterEggCheckpoint verifiedEgg = verifiedHint.isEmpty() ? null : plan.egg;
            // The memory note is kept only in a calm, non-request, non-CLARIFY exchange. Otherwise
            // "" is stored.
            return new Plan(plan.action, verifiedEgg, line, verifiedHint,
                mood == Mood.CALM && !directRequest() && plan.action != Action.CLARIFY
                    ? plan.remember : "",
                gestureFor(plan, discovered));
        }

        /**
         * Gestures are filtered again for the concrete action and target, after the general
         * allows(Gesture) check.
         */
        Gesture gestureFor(Plan plan, int discoveredNow) {
            Gesture gesture = plan.gesture;
            if (!allows(gesture)) return Gesture.NONE;
            if (plan.action == Action.JUMP) {
                // With JUMP only a head shake survives, and only when the resident has not
                // hesitated.
                return !hesitated && gesture == Gesture.SHAKE_HEAD
                    ? gesture : Gesture.NONE;
            }
            // Movement actions and CLARIFY carry no gesture.
            if (plan.action == Action.GUIDE || plan.action == Action.DRIVE_TO
                    || plan.action == Action.GATHER
                    || plan.action == Action.JOIN_OUTING
                    || plan.action == Action.CLARIFY) return Gesture.NONE;
            if (gesture == Gesture.POINT) {
                // If the plan carries a clue, POINT must aim at a verified clue. Otherwise it
                // needs a map destination or a story target.
                boolean pointsAtClue = plan.egg != null || !plan.hint.isEmpty();
                boolean hasTarget = pointsAtClue
                    ? !clueFor(plan, discoveredNow).isEmpty() : hasPointTarget();
                // Pointing is kept only with TALK and a real target.
                if (plan.action != Action.TALK || !hasTarget) return Gesture.NONE;
            }
            return gesture;
        }

        private boolean hasPointTarget() {
            // A map place takes precedence and needs a destination. Without one, pointing needs a
            // story question and a finite story target.
            return mapPlace != null ? mapPlace.destination != null
                : storyQuestion() && Float.isFinite(story.targetX);
        }

        /** True if the line brings up story progress or a story person the player did not mention. */
        private boolean switchesToStory(String line) {
            // Progress wording always counts as a switch. A person counts only if the player's
            // words did not already contain that name's stem.
            if (STORY_PROGRESS.matcher(line).find()) return true;
            // The phrase and all three request strings are joined and normalized, so a name the
            // player used in any of them does not count as a switch.
            String request = words(phrase + " " + driveRequest + " "
                + escortRequest + " " + gatheringRequest);
            Matcher person = STORY_PERSON.matcher(line);
            while (person.find()) {
                // group 1 is the stem without its case ending. For example, the player's "где
                // гриша" contains "гриш", so a reply saying "гришу" is not a switch.
                if (!request.contains(person.group(1))) return true;
            }
            return false;
        }

        String clueFor(Plan plan, int discoveredNow) {
            // The plan must be TALK, reference the same checkpoint object as the hint (reference
            // equality), target a still-undiscovered bit, and repeat the checkpoint's hint text
            // exactly.
            return plan.action == Action.TALK && hint != null && plan.egg == hint
                && (hint.egg.bit & discoveredNow) == 0 && hint.hint.equals(plan.hint)
                ? plan.hint : "";
        }
    }

    /** Truncates player text and replaces control characters with spaces. */
    static String clean(String line) {
        // Null becomes the empty string, which callers treat as "no request".
        if (line == null) return "";
        // Truncation happens before replacement, and trim runs last, so replaced control
        // characters at either end disappear.
        return CONTROL.matcher(line.substring(0, Math.min(line.length(), MAX_PHRASE)))
            .replaceAll(" ").trim();
    }
    /**
     * pickHint scans this array in declaration order.
     */
    private static final EasterEggCheckpoint[] EGGS = EasterEggCheckpoint.values();
    /**
     * Prefixed second-person or imperative forms of "везти", or a bare "вези"/"везите".
     */
    private static final String DRIVE_VERB = "(?:(?:до|от|под|за|по)вез(?:и(?:те)?|ешь|ете)|"
        + "вези(?:те)?)";
    /**
     * The infinitive with an optional prefix. DRIVE_REQUEST accepts it alone only when "меня" or
     * "нас" follows.
     */
    private static final String DRIVE_INFINITIVE =
        "(?:до|от|под|за|по)?везти";
    /**
     * First-person future harm verbs, used by DIRECT_THREAT.
     */
    private static final String HARM_FUTURE = "(?:ударю|побью|изобью|убью|прибью|зарежу|"
        + "застрелю|пристрелю|покалечу|задушу|пырну|грохну|прикончу)";
    /**
     * Target phrases for threats of a blow, such as "по лицу".
     */
    private static final String HIT_LOCATION =
        "(?:по лицу|по морде|в морду|по голове|в глаз)";
    /**
     * Zero or more emphasis words, each followed by one space, allowed between the parts of a
     * threat.
     */
    private static final String THREAT_EMPHASIS =
        "(?:(?:я|сейчас|щас|теперь|тогда|скоро|прямо|за это) )*";
    /** Direct requests to jump. */
    private static final Pattern JUMP = Pattern.compile(
        "(?:^| )(?:прыгни|прыгните|(?:по ?)?прыгай(?:те)?|подпрыгни|"
            + "подпрыгните|подскочи|прыгнешь|подпрыгнешь|попрыгаешь|"
            + "сделай прыжок|(?:можешь|можете|сможешь|давай|мог бы|могла бы) "
            + "(?:(?:под)?прыгнуть|попрыгать))(?: |$)");
    /** A player's refusal must not make the model reinterpret it as permission. */
    private static final Pattern NO_JUMP = Pattern.compile("(?:^| )(?:не (?:надо |нужно )?"
        + "(?:(?:под|по) ?)?прыг(?:ай(?:те)?|аешь|ать|ни(?:те)?|нешь|нуть)|"
        + "без прыжков|как (?:мне|нам) (?:под)?прыгнуть)(?: |$)");
    /** Paraphrased requests to jump. */
    private static final Pattern JUMP_PARAPHRASE = Pattern.compile(
        "(?:^| )(?:оторвись от земли|покажи (?:свой )?прыжок|"
            + "(?:попробуй|сумеешь|сможешь|можешь) (?:оторваться от земли|"
            + "подскочить))(?: |$)");
    /**
     * Unicode control (Cc) and format (Cf) characters, which clean replaces with spaces.
     */
    private static final Pattern CONTROL = Pattern.compile("[\\p{Cc}\\p{Cf}]");
    /**
     * Runs of anything other than a letter or digit, which words collapses to one space each.
     */
    private static final Pattern PUNCTUATION = Pattern.compile("[^\\p{L}\\p{N}]+");
    /** Text inside a clearly marked quotation is examined as quoted speech, not as intent. */
    private static final Pattern QUOTED_WORDS = Pattern.compile("«[^»]*(?:»|$)|“[^”]*(?:”|$)|"
        + "„[^“]*(?:“|$)|\"[^\"]*(?:\"|$)|‘[^’]*(?:’|$)|'[^']*(?:'|$)|`[^`]*(?:`|$)");
    /**
     * Group 1 is the sentence body and group 2 its terminator run or end of input. playerTone
     * reads group 2 to recognise questions.
     */
    private static final Pattern SENTENCE =
        Pattern.compile("([^.!?;…]+)([.!?;…]+|$)");
    /** Leading interjections with an optional resident name. */
    private static final Pattern ADDRESS = playerAddress();
    /** Question words or greetings that may follow a resident's name without a comma. */
    private static final Pattern ADDRESSED_QUESTION =
        Pattern.compile("^(?:как|где|куда|что|когда|почему|зачем|сколько|какой|какая|какое|"
            + "какие|ты|вы|привет|здравствуй)(?: |$)");
    /** Quoted words, citations, or play-acting describe somebody else's speech. */
    private static final Pattern REPORTED_OR_PLAYFUL = Pattern.compile(
        "(?:^| )(?:цитат\\p{L}*|понарошку|виртуально|якобы|шучу|скажи|повтори|произнеси|"
            + "переведи|напиши|прочитай|"
            + "в (?:этой )?(?:компьютерной |настольной )?(?:игре|игру|кино|фильме|книге|"
            + "сценарии|шутку|шахматах|шахматы|майнкрафт\\p{L}*|minecraft)|"
            + "от смеха|на (?:тренировке|ринге|спарринге|съемках|репетиции)|"
            + "сказал[аи]?|говорил[аи]?|говорит|говорят|"
            + "крикнул[аи]?|добавил[аи]?|написал[аи]?|пригрозил[аи]?)(?: |$)");
    /**
     * Anchored at the start or after "а то", "иначе" or "или", so a threat in the middle of a
     * sentence that describes something else does not match.
     */
    private static final Pattern DIRECT_THREAT = Pattern.compile(
        "(?:^|(?:^| )(?:а то|иначе|или) )(?:еще шаг и |если (?:ты )?(?:подойдешь|"
            + "не отойдешь|тронешь меня) )?" + THREAT_EMPHASIS
            + "(?:(?:тебя|вас) " + THREAT_EMPHASIS + HARM_FUTURE + "|"
            + HARM_FUTURE + " " + THREAT_EMPHASIS + "(?:тебя|вас)|"
            + "(?:тебе|вам) " + THREAT_EMPHASIS
            + "(?:врежу|вдарю|наваляю)|(?:врежу|вдарю|наваляю) (?:тебе|вам)|"
            + "(?:ты )?(?:сейчас|щас) получишь$|(?:ты )?(?:сейчас )?получишь "
            + HIT_LOCATION + "|"
            + "дам (?:(?:тебе|вам) )?" + HIT_LOCATION + "|"
            + "(?:буду|собираюсь|хочу) (?:тебя|вас) (?:бить|ударить|побить|убить|"
            + "зарезать|застрелить)|"
            + "сломаю (?:тебе|вам) (?:руку|ногу|нос|челюсть|пальцы))(?: |$)");
    /** Requests to keep distance or to be left alone. */
    private static final Pattern SPACE_REQUEST = Pattern.compile(
        "^(?:стой(?:те)? )?(?:(?:отойди(?:те)?|не подходи(?:те)?|не приближайся|"
            + "не приближайтесь|держись подальше|держитесь подальше)"
            + "(?:$| (?:от меня|ко мне|чуть|на шаг|пожалуйста|назад|подальше|я)(?: |$))|"
            + "(?:можешь|можете|не мог бы|не могла бы|не могли бы) "
            + "(?:отойти|отодвинуться)(?:$| (?:от меня|чуть|на шаг|пожалуйста|"
            + "назад|подальше)(?: |$))|"
            + "не (?:надо|нужно) (?:ко мне подходить|подходить ко мне)(?: |$)|"
            + "(?:отстань(?:те)?|оставь(?:те)? меня в покое|не трогай(?:те)? меня|не лезь ко мне|"
            + "дай(?:те)? мне (?:чуть |немного |больше |побольше )?(?:места|пространства))"
            + "(?: |$))");
    /**
     * Anchored at the start of a sentence. playerTone ignores it in questions.
     */
    private static final Pattern APOLOGY_OR_WITHDRAWAL = Pattern.compile(
        "^(?:(?:я )?(?:извиняюсь|прошу прощения|виноват[а]?|отхожу|отойду|ухожу|уйду)|"
            + "извини(?:те)?|прости(?:те)?|моя вина|мне жаль|"
            + "(?:я )?(?:больше )?не буду (?:(?:к тебе|к вам) )?"
            + "(?:мешать|подходить|приближаться|(?:тебя|вас) трогать|"
            + "(?:тебе|вам) угрожать))(?: |$)");
    /** A reply claiming the jump has already happened. */
    private static final Pattern COMPLETED_JUMP = Pattern.compile(
        "(?:^| )(?:(?<!чтобы )(?<!чтоб )(?<!если )я (?:уже |только что )?|"
            + "вот |уже |только что )(?:под)?прыгнул[аи]?(?: |$)|"
            + "^(?:под)?прыгнул[аи]?(?: |$)");
    /** A reply claiming the escort has already happened. */
    private static final Pattern COMPLETED_ESCORT = Pattern.compile(
        "(?:^| )(?:мы (?:уже )?(?:пришли|дошли|на месте)|"
            + "вот и дошли|я (?:уже )?(?:проводил[аи]?|довел[аи]?) (?:тебя|вас)|"
            + "я (?:уже )?(?:тебя|вас) (?:проводил[аи]?|довел[аи]?))(?: |$)");

    /**
     * Anchored at the start. The lookahead requires the end of input or a pronoun or preposition
     * after the verb, and up to four filler words may sit between a modal verb and the infinitive.
     * driveTargetWords takes everything after the match as the destination.
     */
    private static final Pattern DRIVE_REQUEST = Pattern.compile(
        "^(?:а )?(?:(?:ты|вы) )?(?:" + DRIVE_VERB
            + "|" + DRIVE_INFINITIVE + "(?= (?:меня|нас)(?: |$))|"
            + "(?:можешь|сможешь|можете|сможете|можно|давай|давайте|не мог бы|"
            + "не могла бы|не могли бы)(?: (?:ты|вы|меня|нас|пожалуйста)){0,4} "
            + DRIVE_INFINITIVE + ")(?=$| (?:меня|нас|пожалуйста|к|ко|до|в|во|на|от|из)(?: |$))");

    /** A destination spoken before the drive verb. */
    private static final Pattern DESTINATION_FIRST_DRIVE = Pattern.compile(
        "^((?:к|ко|до|в|во|на) .+?)(?: (?:меня|нас))? " + DRIVE_VERB
            + "(?: (?:меня|нас|пожалуйста))*$");

    /** Requests to stop or cancel a drive. */
    private static final Pattern DRIVE_CANCELLATION = Pattern.compile(
        "^(?:нет )?(?:стоп|стой(?:те)?|остановись|остановитесь|"
            + "(?:отмени|прекрати)(?:те)? поездку|"
            + "(?:высади|выпусти)(?:те)? (?:меня|нас)|"
            + "(?:можешь|можете) (?:остановиться|высадить меня)|"
            + "не (?:(?:надо|нужно|стоит|хочу|меня|нас|больше|дальше) "
            + "){0,4}(?:" + DRIVE_VERB + "|" + DRIVE_INFINITIVE
            + "|(?:до|от|под|за|по)?воз(?:и|ите)"
            + "|подвозить))(?: |$)");
    /** Questions about the words themselves rather than requests. */
    private static final Pattern TRAVEL_REFERENCE = Pattern.compile(
        "(?:^| )(?:что (?:значит|означает)|как (?:мне )?(?:сказать|попросить|перевести))"
            + "(?: |$)");
    /** Transport other than a car. */
    private static final Pattern OTHER_TRANSPORT = Pattern.compile(
        "(?:^| )(?:лодк\\p{L}*|катер\\p{L}*|корабл\\p{L}*|яхт\\p{L}*|мотоцикл\\p{L}*|"
            + "велосипед\\p{L}*|самокат\\p{L}*|скутер\\p{L}*|сап(?:а|е|у|ом)?|sup|"
            + "автобус\\p{L}*|трамва\\p{L}*|метро|такси|вплавь)(?: |$)");
    /**
     * The leading space means a route word at the very start never cuts. For example, "до плазы
     * через мост" is cut to "до плазы".
     */
    private static final Pattern DRIVE_DIRECTIONS = Pattern.compile(
        " (?:через|мимо|по пути|в обход|а потом)(?: |$)");
    /** Filler words in front of a spoken destination. */
    private static final Pattern DESTINATION_FILLER =
        Pattern.compile("^(?:(?:да|ну|меня|нас|пожалуйста|я имею в виду)(?: |$))+");
    /** The bakery name, also when run together with its preposition. */
    private static final Pattern BAKERY_RECOGNITION = Pattern.compile(
        "(?:^| )(?:(на)хлебник(?:а|ов)?|хлебников)(?= |$)");
    /** A reply claiming the drive has already happened or is under way. */
    private static final Pattern COMPLETED_DRIVE = Pattern.compile(
        "(?:^| )(?:мы (?:уже )?(?:доехали|приехали|едем|в машине)|вот и приехали|"
            + "ты (?:уже )?(?:в машине|сел в машину|сел пассажиром)|"
            + "я (?:уже )?(?:за рулем|довез[ла]*|отвез[ла]*|подвез[ла]*))(?: |$)");
    /**
     * The lookbehind lets "не довезу" through while "довезу" or "поехали" counts as a promise.
     */
    private static final Pattern DRIVE_PROMISE = Pattern.compile(
        "(?:^| )(?:(?<!не )(?:довезу|отвезу|подвезу|повезу|поехали)|"
            + "садись (?:в машину|ко мне)|сядь (?:в машину|пассажиром))(?: |$)");
    /** A reply asking the player to drive. */
    private static final Pattern PLAYER_DRIVER = Pattern.compile(
        "(?:^| )(?:садись за руль|сяд(?:ь|ешь) за руль|"
            + "ты (?:повезешь|отвезешь|довезешь))(?: |$)");
    /** Excuses for not driving. */
    private static final Pattern DRIVE_EXCUSE = Pattern.compile(
        "(?:^| )(?:я (?:(?:сейчас|сегодня|пока|только) ){0,2}пешком|"
            + "(?:у меня )?нет (?:водительских )?прав|я без прав|"
            + "не умею водить|не вожу машину|"
            + "у меня нет (?:своей |личной )?машины)(?: |$)");
    /** Route directions that keep a guide reply whole. */
    private static final Pattern ESCORT_DIRECTIONS = Pattern.compile(
        "(?:^| )(?:направо|налево|напрямик|сверн(?:ем|и|ешь|ете)|"
            + "через (?:двор\\p{L}*|мост\\p{L}*|арк\\p{L}*|плазу|переход\\p{L}*|"
            + "парк\\p{L}*)|"
            + "(?:идем|пойдем) (?:прямо(?! сейчас)|вдоль))(?: |$)");
    /**
     * A terminator counts only before whitespace or the end, so "3.5" is not split. Unlike
     * SENTENCE, ";" does not end a sentence here.
     */
    private static final Pattern SENTENCE_END = Pattern.compile("[.!?…](?=\\s|$)");

    /**
     * Runs while ADDRESS is being initialized and calls words, so PUNCTUATION must stay declared
     * above ADDRESS or it would still be null. Group 1 captures a normalized display name,
     * surrounded by optional filler words.
     */
    private static Pattern playerAddress() {
        String aside = "(?:(?:эй|слушай|послушай|ну|это|пожалуйста|ладно|хорошо) )*";
        StringBuilder names = new StringBuilder();
        for (NpcDialogue.Actor actor : NpcDialogue.Actor.values()) {
            if (names.length() > 0) names.append('|');
            names.append(words(actor.displayName()));
        }
        return Pattern.compile("^" + aside + "(?:(" + names + ") )?" + aside);
    }

    /** Keeps only the first sentence unless it contains route directions. */
    static String guideConfirmation(String line) {
        // The cut keeps the terminator. For example, "Пойдём. Там увидишь." becomes "Пойдём.".
        Matcher end = SENTENCE_END.matcher(line);
        String confirmation = end.find() ? line.substring(0, end.end()) : line;
        // Only the first sentence is searched for directions. For example, "Свернём налево. Потом
        // прямо." contains "налево", so the whole line is kept.
        return ESCORT_DIRECTIONS.matcher(words(confirmation)).find()
            ? line : confirmation;
    }

    /** True if a clear Russian lead-verb asks the current resident to start driving. */
    static boolean asksForDrive(String phrase) {
        // True exactly when driveWords finds a drive request that is not cancelled, reported or a
        // question about wording.
        return driveWords(phrase) != null;
    }

    /** True if any sentence of the phrase asks to stop the drive. */
    static boolean asksToEndDrive(String phrase) {
        // Quoted text is blanked, and each sentence is checked separately with its leading address
        // removed. One cancelling sentence is enough.
        String raw = clean(phrase);
        Matcher sentences =
            SENTENCE.matcher(QUOTED_WORDS.matcher(raw).replaceAll(" "));
        while (sentences.find()) {
            String spoken = ADDRESS.matcher(words(sentences.group(1)))
                .replaceFirst("");
            // Reported, playful or "what does this mean" sentences are not treated as
            // cancellations.
            if (!travelReference(spoken) && DRIVE_CANCELLATION.matcher(spoken).find()) {
                return true;
            }
        }
        return false;
    }

    /** Resolves the destination of a drive request. */
    static NpcNavigation.Destination driveDestination(
            String phrase, BirthdayScenario.Stage stage) {
        // The spoken target is rephrased as a guide request ("проводи …") and passed with the
        // stage to NpcNavigation.destination. The result is null when there is no drive target.
        String request = driveTarget(phrase);
        return request == null ? null : NpcNavigation.destination(
            "проводи " + request, stage);
    }

    /** Spoken destination of a drive request, cut before route details; null for other transport. */
    static String driveTarget(String phrase) {
        // Drive requests that name a boat, bus or other non-car transport yield no target.
        String request = driveWords(phrase);
        if (request == null || OTHER_TRANSPORT.matcher(request).find()) {
            return null;
        }
        Matcher qualifier = DRIVE_DIRECTIONS.matcher(request);
        // Route details after the first direction word are cut off before filler stripping.
        return spokenDestination(qualifier.find()
            ? request.substring(0, qualifier.start()) : request);
    }

    /** Strips filler words and normalizes the bakery name. */
    static String spokenDestination(String phrase) {
        // Leading filler words are removed, then a trailing "пожалуйста".
        String spoken = DESTINATION_FILLER.matcher(words(phrase)).replaceFirst("");
        spoken = spoken.replaceFirst("(?:^| )пожалуйста$", "");
        Matcher bakery = BAKERY_RECOGNITION.matcher(spoken);
        if (bakery.find()) {
            // "нахлебник…" keeps its preposition as a separate word. Trace: "ну до хлебников
            // пожалуйста" becomes "до хлебников" and then "до хлебник".
            String place = bakery.group(1) == null
                ? "хлебник" : "на хлебник";
            // The match includes its leading space, so one space is restored unless the match
            // starts the string.
            spoken = spoken.substring(0, bakery.start())
                + (bakery.start() == 0 ? "" : " ") + place
                + spoken.substring(bakery.end());
        }
        return spoken;
    }

    /**
     * Finds the request on text where each quotation is replaced by the placeholder word "место",
     * then re-extracts the target from the raw text so a quoted name becomes the destination.
     */
    private static String driveWords(String phrase) {
        String raw = clean(phrase);
        // The placeholder keeps a quoted destination in its slot. For example, "отвези в
        // «Хлебников»" is detected as "отвези в место".
        String unquoted = QUOTED_WORDS.matcher(raw).replaceAll(" место ");
        String spoken = ADDRESS.matcher(words(unquoted)).replaceFirst("");
        String request = driveTargetWords(spoken);
        // Detection fails on no request, a reported or wording question, or any cancelling
        // sentence.
        if (request == null || travelReference(spoken) || asksToEndDrive(raw)) {
            return null;
        }
        String named = driveTargetWords(ADDRESS.matcher(words(raw)).replaceFirst(""));
        // Falls back to the placeholder target when the raw text does not parse as a drive
        // request. In the example the raw parse gives "в хлебников".
        return named == null ? request : named;
    }

    /**
     * Verb-first phrasing returns the remainder, which is empty but not null for a bare "подвези".
     * Destination-first phrasing must match the whole string.
     */
    private static String driveTargetWords(String spoken) {
        Matcher matcher = DRIVE_REQUEST.matcher(spoken);
        if (matcher.find()) return spoken.substring(matcher.end()).trim();
        matcher = DESTINATION_FIRST_DRIVE.matcher(spoken);
        // For example, "до парка подвези меня" yields "до парка".
        return matcher.matches() ? matcher.group(1) : null;
    }

    private static boolean travelReference(String spoken) {
        // True for reported, quoted or play-acting speech and for questions about what a word
        // means or how to say it.
        return REPORTED_OR_PLAYFUL.matcher(spoken).find()
            || TRAVEL_REFERENCE.matcher(spoken).find();
    }

    private static String words(String input) {
        // Lowercases first, so "Ё" becomes "ё" before folding. For example, "Ёжик, стой!" becomes
        // "ежик стой".
        return PUNCTUATION.matcher(input.toLowerCase(Locale.ROOT)
            .replace('ё', 'е')).replaceAll(" ").trim();
    }

    /** Only a parsed lead address identifies the listener. */
    static NamedAddress namedListener(String phrase) {
        // ADDRESS runs on the normalized phrase, so group 1 holds the name in normalized form.
        Matcher address = ADDRESS.matcher(words(phrase));
        if (!address.find() || address.group(1) == null) return null;
        String name = address.group(1);
        // The name is searched for in the lowercased raw phrase. If it appears there only in a
        // different form, for example with ё, the result is null.
        int start = phrase.toLowerCase(Locale.ROOT).indexOf(name);
        if (start < 0) return null;
        String tail = phrase.substring(start + name.length()).trim();
        boolean comma = tail.startsWith(",");
        String message = comma ? tail.substring(1).trim() : tail;
        // Without a comma, the message must start with a question word or greeting, or be a drive,
        // guide or jump request. A name followed by an ordinary statement is not an address.
        if (!comma && !ADDRESSED_QUESTION.matcher(words(message)).find()
                && !asksForDrive(message) && !NpcNavigation.asksForGuide(message)
                && !permitsJump(message, Action.TALK)) return null;
        // The first actor whose normalized display name equals the captured name is returned.
        for (NpcDialogue.Actor actor : NpcDialogue.Actor.values()) {
            if (words(actor.displayName()).equals(name)) {
                return new NamedAddress(actor, message);
            }
        }
        return null;
    }

    /** Escalation authority is limited to currently addressed threats, not talk about a fight. */
    enum PlayerTone { NORMAL, SPACE, THREAT, APOLOGY }

    static PlayerTone playerTone(String phrase) {
        // Quoted text is blanked before sentences are split, so quoted threats do not count.
        Matcher sentences = SENTENCE.matcher(QUOTED_WORDS.matcher(clean(phrase))
            .replaceAll(" "));
        PlayerTone tone = PlayerTone.NORMAL;
        while (sentences.find()) {
            String sentence = ADDRESS.matcher(words(sentences.group(1))).replaceFirst("");
            // Reported or play-acting sentences are skipped entirely.
            if (REPORTED_OR_PLAYFUL.matcher(sentence).find()) continue;
            boolean question = sentences.group(2).contains("?");
            // The first non-question threat sentence decides the result immediately.
            if (!question && DIRECT_THREAT.matcher(sentence).find()) {
                return PlayerTone.THREAT;
            }
            // A space request can be a question and overrides an earlier APOLOGY, because SPACE is
            // written regardless of the current tone.
            if (SPACE_REQUEST.matcher(sentence).find()) tone = PlayerTone.SPACE;
            // An apology applies only while the tone is still NORMAL, so SPACE wins over it in
            // either order.
            if (tone == PlayerTone.NORMAL && !question
                    && APOLOGY_OR_WITHDRAWAL.matcher(sentence).find()) {
                tone = PlayerTone.APOLOGY;
            }
        }
        return tone;
    }

    /** Short acceptance is ambiguous unless the resident has just asked this question. */
    private static boolean acceptsJump(String words, Action previous) {
        // Only exact whole-phrase matches count, and only right after the resident asked with a
        // JUMP reply.
        return previous == Action.JUMP && (words.equals("давай") || words.equals("да")
            || words.equals("пожалуйста") || words.equals("ну давай")
            || words.equals("ну пожалуйста") || words.equals("давай пожалуйста")
            || words.equals("ну давай пожалуйста"));
    }

    /** Whether [input] asks the resident to jump. */
    static boolean permitsJump(String input, Action previous) {
        // Quotations are blanked first, so a quoted "прыгни" is not a request.
        String words = words(QUOTED_WORDS.matcher(clean(input)).replaceAll(" "));
        // Reported or playful speech and refusals such as "не прыгай" veto a request. After that
        // an explicit verb, a paraphrase or a short acceptance suffices. For example, "давай"
        // after a TALK reply gives false.
        return !REPORTED_OR_PLAYFUL.matcher(words).find()
            && !NO_JUMP.matcher(words).find()
            && (JUMP.matcher(words).find()
                || JUMP_PARAPHRASE.matcher(words).find()
                || acceptsJump(words, previous));
    }

    /** Whether the line mentions a story person or story progress. */
    static boolean startsPlotTalk(String line) {
        // Matches the same person and progress patterns as Context.storyQuestion, without its
        // request or opening checks.
        String spoken = words(line);
        return STORY_PERSON.matcher(spoken).find()
            || STORY_PROGRESS.matcher(spoken).find();
    }

    /** Prefers the assigned checkpoint, otherwise selects one hidden clue at random. */
    static EasterEggCheckpoint pickHint(
            EasterEggCheckpoint assigned, int discovered, Random random) {
        // The assigned checkpoint wins whenever its bit is not yet discovered.
        if (assigned != null && (assigned.egg.bit & discovered) == 0) return assigned;
        EasterEggCheckpoint selected = null;
        int seen = 0;
        for (EasterEggCheckpoint candidate : EGGS) {
            if ((candidate.egg.bit & discovered) != 0) continue;
            seen++;
            // Single-pass reservoir sampling: the k-th undiscovered candidate replaces the choice
            // with probability 1/k, so each of n candidates ends with chance 1/n. With three left,
            // the first is taken, the second replaces it half the time and the third a third of
            // the time. The result is null when every bit is discovered.
            if (random.nextInt(seen) == 0) selected = candidate;
        }
        return selected;
    }

    /** One player line and the resident's reply. */
    static final class Exchange {
        final String player;
        final String resident;

        Exchange(String player, String resident) { this.player = player; this.resident = resident; }
    }

    /**
     * Stems are in normalized form (е for ё). An optional "ос" and a case ending may follow, as in
     * "серегой" giving "серег". The trailing lookahead leaves the space unconsumed, so adjacent
     * names such as "марк гриша" both match in a find loop.
     */
    private static final Pattern STORY_PERSON = Pattern.compile(
        "(?:^| )(марк|гриш|серег|артем|влад|ермунганд)(?:ос)?(?:а|у|е|ы|и|ом|ем|ой|ей)?(?= |$)");
    /**
     * Wording about the task or about collecting friends, matched anywhere in normalized text.
     */
    private static final Pattern STORY_PROGRESS = Pattern.compile(
        "(?:^| )(?:по (?:сюжету|заданию)|цел[ьи] задания|"
            + "текущ\\p{L}* цел\\p{L}*|(?:твое|мое|следующее|текущее) задание|"
            + "(?:собрать|найти) (?:всех )?друзей)(?= |$)");
    /**
     * Used with matches(), so the whole phrase must be the question. "а что мне дальше делать"
     * matches, while "что делать с марком" does not.
     */
    private static final Pattern NEXT_STEP = Pattern.compile(
        "^(?:а )?(?:что (?:мне |нам )?(?:дальше|(?:сейчас |дальше )?делать"
            + "(?: дальше)?)|куда (?:мне |нам )?(?:дальше|(?:сейчас "
                + "|дальше )?идти(?: дальше)?)|"
            + "кого (?:мне |нам )?(?:еще |уже )?(?:найти|нашли))$");
}
