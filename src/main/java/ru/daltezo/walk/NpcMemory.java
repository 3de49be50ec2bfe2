/*
 * Keeps a small memory per NPC actor: the last eight exchanges, up to six short notes, a place id
 * and a familiarity level from 0 to 5. Each actor's record is loaded once through the read
 * function, cached in an EnumMap, and re-encoded as JSON and passed to write after every change,
 * keyed by the actor's name. The public methods are synchronized on the instance, so the cache and
 * the writes stay in order across threads. The no-argument constructor gives a memory that starts
 * empty and stores nothing.
 */
package ru.daltezo.walk;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Small local memory: bounded recent turns plus short NPC-authored carry-forward notes. */
final class NpcMemory {
    private static final int MAX_TURNS = 8;
    private static final int MAX_NOTES = 6;
    private static final int MAX_NOTE_LENGTH = 96;
    private static final int MAX_FAMILIARITY = 5;
    /**
     * decode ignores stored strings longer than this and starts an empty record instead.
     */
    private static final int MAX_RECORD_LENGTH = 32_768;

    static final class Snapshot {
        final List<NpcAgent.Exchange> turns;
        final List<String> notes;
        final String placeId;
        final int familiarity;

        /**
         * Copies the deques into lists, so later changes to the record do not show in a snapshot
         * already handed out.
         */
        Snapshot(Record record) {
            turns = new ArrayList<>(record.turns);
            notes = new ArrayList<>(record.notes);
            placeId = record.placeId;
            familiarity = record.familiarity;
        }
    }

    private static final class Record {
        final ArrayDeque<NpcAgent.Exchange> turns = new ArrayDeque<>(MAX_TURNS);
        final ArrayDeque<String> notes = new ArrayDeque<>(MAX_NOTES);
        String placeId = "";
        int familiarity;
    }

    /**
     * Once an actor is cached, later changes to the stored value are not re-read.
     */
    private final EnumMap<NpcDialogue.Actor, Record> saved = new EnumMap<>(NpcDialogue.Actor.class);
    private final Function<String, String> read;
    private final BiConsumer<String, String> write;

    NpcMemory(Function<String, String> read, BiConsumer<String, String> write) {
        this.read = read;
        this.write = write;
    }

    /** Non-persistent memory that reads nothing and stores nothing. */
    NpcMemory() {
        // The read function returns an empty string, which decode turns into a fresh empty record.
        this(key -> "", (key, value) -> {
        });
    }

    synchronized Snapshot recall(NpcDialogue.Actor actor) {
        return new Snapshot(record(actor));
    }

    synchronized void remember(NpcDialogue.Actor actor, String denis, NpcAgent.Plan plan) {
        remember(actor, denis, plan, 0);
    }

    /** Records one exchange, an optional note and a clamped familiarity change. */
    synchronized void remember(NpcDialogue.Actor actor, String denis, NpcAgent.Plan plan,
                               int familiarityDelta) {
        Record record = record(actor);
        String player = NpcAgent.clean(denis);
        String resident = NpcAgent.clean(plan.line);
        // When either side cleans to empty, the whole call does nothing: no turn, no note and no
        // familiarity change.
        if (player.isEmpty() || resident.isEmpty()) return;
        append(record.turns, new NpcAgent.Exchange(player, resident), MAX_TURNS);
        String note = cleanNote(plan.remember);
        if (!note.isEmpty() && player.contains(note)) {
            record.notes.remove(note);
            append(record.notes, note, MAX_NOTES);
        }
        // Clamped; for example, familiarity 4 with a delta of 3 becomes 5.
        record.familiarity = clampFamiliarity(record.familiarity + familiarityDelta);
        write.accept(actor.name(), encode(record));
    }

    /** Stores the place id for this NPC when it changes. */
    synchronized void rememberPlace(NpcDialogue.Actor actor, NpcPlaces.Place place) {
        Record record = record(actor);
        // A null place or an unchanged id writes nothing.
        if (place == null || place.id.equals(record.placeId)) return;
        record.placeId = place.id;
        write.accept(actor.name(), encode(record));
    }

    /** Changes familiarity, clamped to 0..MAX_FAMILIARITY, and stores it when it changes. */
    synchronized void adjustFamiliarity(NpcDialogue.Actor actor, int delta) {
        Record record = record(actor);
        int updated = clampFamiliarity(record.familiarity + delta);
        if (updated == record.familiarity) return;
        record.familiarity = updated;
        write.accept(actor.name(), encode(record));
    }

    private static int clampFamiliarity(int value) {
        return Math.max(0, Math.min(MAX_FAMILIARITY, value));
    }

    private Record record(NpcDialogue.Actor actor) {
        Record record = saved.get(actor);
        if (record == null) {
            record = decode(read.apply(actor.name()));
            saved.put(actor, record);
        }
        return record;
    }

    private static String cleanNote(String note) {
        String cleaned = NpcAgent.clean(note);
        // Notes over 96 characters are dropped, not shortened.
        return cleaned.length() <= MAX_NOTE_LENGTH ? cleaned : "";
    }

    private static <T> void append(ArrayDeque<T> deque, T value, int limit) {
        // Evicts the oldest entry when full; callers only ever add through here or in decode, so
        // the size never exceeds the limit.
        if (deque.size() == limit) deque.removeFirst();
        deque.addLast(value);
    }

    private static Record decode(String encoded) {
        Record record = new Record();
        if (encoded == null || encoded.isEmpty() || encoded.length() > MAX_RECORD_LENGTH) {
            return record;
        }
        try {
            JSONObject object = new JSONObject(encoded);
            // Out-of-range stored values are clamped; for example, 9 becomes 5 and -2 becomes 0.
            record.familiarity = clampFamiliarity(object.optInt("familiarity", 0));

            String placeId = NpcAgent.clean(object.optString("place_id", ""));
            // A place id longer than 160 characters is discarded and the empty default kept.
            if (placeId.length() <= 160) record.placeId = placeId;

            JSONArray turns = object.optJSONArray("turns");
            // Only the last MAX_TURNS entries are read; with 10 stored, indices 2 to 9. Invalid
            // entries among them are skipped, not replaced by older ones.
            if (turns != null) for (int i = Math.max(0, turns.length() - MAX_TURNS);
                                   i < turns.length(); i++) {
                JSONObject value = turns.optJSONObject(i);
                if (value == null) continue;
                String player = NpcAgent.clean(value.optString("denis"));
                String resident = NpcAgent.clean(value.optString("resident"));
                if (!player.isEmpty() && !resident.isEmpty()) {
                    record.turns.addLast(new NpcAgent.Exchange(player, resident));
                }
            }
            JSONArray notes = object.optJSONArray("notes");
            if (notes != null) for (int i = Math.max(0, notes.length() - MAX_NOTES);
                                   i < notes.length(); i++) {
                String note = cleanNote(notes.optString(i));
                // Stored duplicates are kept only once, at their first position.
                if (!note.isEmpty() && !record.notes.contains(note)) record.notes.addLast(note);
            }
        } catch (JSONException ignored) {
            // A corrupt stored record yields an empty memory.
            return new Record();
        }
        return record;
    }

    private static String encode(Record record) {
        try {
            JSONArray turns = new JSONArray();
            for (NpcAgent.Exchange turn : record.turns) {
                // These field names must match the ones decode reads.
                turns.put(new JSONObject().put("denis", turn.player).put("resident", turn.resident));
            }
            return new JSONObject()
                    .put("turns", turns)
                    .put("notes", new JSONArray(record.notes))
                    .put("familiarity", record.familiarity)
                    .put("place_id", record.placeId)
                    .toString();
        } catch (JSONException impossible) {
            // Reaching this would mean the record itself was malformed, so it is surfaced as an
            // error rather than written.
            throw new IllegalStateException(impossible);
        }
    }
}
