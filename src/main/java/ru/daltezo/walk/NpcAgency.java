/*
 * Defines the shared vocabulary for batched resident decisions: the action set, an immutable
 * resident snapshot, a decision record and a batch check. Each action's family sets at most one of
 * two flags, so callers test `daily` or `mobility` instead of the family. A batch is valid only
 * when it holds between one and `MAX_BATCH` non-null residents with distinct ids.
 */
package ru.daltezo.walk;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

final class NpcAgency {
    static final int MAX_BATCH = 4;

    enum Action {
        ROUTE, HURRY, WAIT, LOOK_AROUND, APPROACH, GREET,
        COFFEE(Family.DAILY), BENCH(Family.DAILY), PHONE(Family.DAILY), STRETCH(Family.DAILY),
        MEET(Family.DAILY), READ_SIGN(Family.DAILY),
        DRIVE_CAR(Family.MOBILITY), RIDE_MOTORCYCLE(Family.MOBILITY),
        RIDE_BIKE(Family.MOBILITY), RIDE_SCOOTER(Family.MOBILITY),
        SWIM(Family.MOBILITY), PADDLE(Family.MOBILITY);

        /**
         * Basic actions leave both flags false; no action sets both.
         */
        final boolean daily;
        final boolean mobility;

        Action() {
            this(Family.BASIC);
        }

        Action(Family family) {
            this.daily = family == Family.DAILY;
            this.mobility = family == Family.MOBILITY;
        }
    }

    /**
     * Private, so the family is visible outside only through the two flags.
     */
    private enum Family { BASIC, DAILY, MOBILITY }

    static final class Resident {
        final int id;
        final NpcDialogue.Actor actor;
        final String activity;
        final NpcAgent.Mood mood;
        final float distance;
        final Set<Action> allowed;
        final Action previousDailyChoice;

        Resident(int id, NpcDialogue.Actor actor, String activity, NpcAgent.Mood mood,
                 float distance, EnumSet<Action> allowed) {
            this(id, actor, activity, mood, distance, allowed, null);
        }

        Resident(int id, NpcDialogue.Actor actor, String activity, NpcAgent.Mood mood,
                 float distance, EnumSet<Action> allowed, Action previousDailyChoice) {
            // Rejects negative ids, non-finite or negative distances, and empty allowed sets;
            // `allowed` and `actor` must not be null.
            if (id < 0 || !Float.isFinite(distance) || distance < 0f || allowed.isEmpty())
                throw new IllegalArgumentException("Invalid resident snapshot");
            this.id = id;
            this.actor = Objects.requireNonNull(actor);
            this.activity = NpcAgent.clean(activity);
            this.mood = Objects.requireNonNull(mood);
            this.distance = distance;
            // Clones the set first, so later changes to the caller's `EnumSet` do not reach the
            // snapshot.
            this.allowed = Collections.unmodifiableSet(allowed.clone());
            // A previous choice that is not a daily action is stored as null.
            this.previousDailyChoice = previousDailyChoice != null && previousDailyChoice.daily
                    ? previousDailyChoice : null;
        }
    }

    static final class Decision {
        final int id;
        final Action action;
        final String line;

        Decision(int id, Action action, String line) {
            this.id = id;
            this.action = action;
            this.line = line;
        }
    }

    /**
     * Returns false for a null or empty list, more than four entries, a null entry, or an id that
     * `HashSet.add` reports as already seen.
     */
    static boolean validBatch(List<Resident> residents) {
        if (residents == null || residents.isEmpty() || residents.size() > MAX_BATCH) return false;
        Set<Integer> ids = new HashSet<>();
        for (Resident resident : residents) {
            if (resident == null || !ids.add(resident.id)) return false;
        }
        return true;
    }

    private NpcAgency() {}
}
