/*
 * Keeps a short-lived ring of edge slices sampled from a blade's transform and turns consecutive
 * slices into triangle quads for drawing. Callers append one slice per swing sample, call advance
 * each frame to age slices and drop those past LIFETIME, and call breakRibbon so the next slice
 * starts a new strip. writeVertices then emits five floats per vertex: position, which side of the
 * width it is on, and remaining life.
 */
package ru.daltezo.walk;

import java.nio.FloatBuffer;

/** CPU-built swing trail. */
final class BladeTrail {
    static final int FLOATS_PER_VERTEX = 5;
    static final int MAX_VERTICES = 198;
    static final float LIFETIME = 0.258f;
    private static final int FLOATS_PER_SAMPLE = 7;
    /**
     * 34 slots allow at most 33 joined pairs of six vertices each, so a full ring writes exactly
     * MAX_VERTICES (198) vertices.
     */
    private static final int CAPACITY = MAX_VERTICES / 6 + 1;

    /**
     * Each slot holds the outer point xyz, then the inner point xyz, then the slice's age in
     * seconds.
     */
    private final float[] samples = new float[CAPACITY * FLOATS_PER_SAMPLE];
    private final boolean[] joinsPrevious = new boolean[CAPACITY];
    private int first;
    private int size;
    private boolean joining;

    boolean empty() {
        return size == 0;
    }

    void clear() {
        size = 0;
        first = 0;
        joining = false;
    }

    void breakRibbon() {
        joining = false;
    }

    void advance(float seconds) {
        // The oldest slices sit at first, so dropping stops at the first slice still young enough;
        // the survivors are then aged.
        while (size > 0 && samples[offset(first) + 6] + seconds >= LIFETIME) {
            dropFirst();
        }
        for (int i = 0; i < size; i++) samples[offset(slot(i)) + 6] += seconds;
    }

    void append(float[] blade, boolean flipped, float sweep) {
        // A slice already as old as LIFETIME would be dropped on the next advance, so it is not
        // stored.
        if (sweep >= LIFETIME) return;
        // When the ring is full, the oldest slice is overwritten rather than the new one being
        // rejected.
        if (size == CAPACITY) dropFirst();
        int slot = slot(size), at = offset(slot);
        float mirror = flipped ? -1f : 1f;
        // blade is read as a column-major 4x4 matrix: the columns at 0, 4 and 8 are its axes and
        // 12 is its translation. mirror flips the across offset for a flipped blade.
        putPoint(at, blade, 0.125f * mirror, 0.357f, 0f);
        putPoint(at + 3, blade, 0.079f * mirror, 0.590f, 0f);
        // These are world-space vertical nudges: the outer point moves down 0.190 and the inner
        // point up 0.340.
        samples[at + 1] -= 0.190f;
        samples[at + 4] += 0.340f;
        samples[at + 6] = sweep;
        // The first slice after clear or breakRibbon never joins, so no quad bridges a gap in the
        // swing.
        joinsPrevious[slot] = joining && size > 0;
        joining = true;
        size++;
    }

    private void putPoint(int at, float[] blade, float across, float along, float depth) {
        for (int axis = 0; axis < 3; axis++) {
            samples[at + axis] = blade[12 + axis]
                    + blade[axis] * across
                    + blade[4 + axis] * along
                    + blade[8 + axis] * depth;
        }
    }

    void writeVertices(FloatBuffer out) {
        for (int i = 1; i < size; i++) {
            int slot = slot(i);
            // The loop starts at 1, so the oldest slice's join flag is never read; after dropFirst
            // the new oldest may still hold true, and that has no effect.
            if (!joinsPrevious[slot]) continue;
            int previous = offset(slot(i - 1)), current = offset(slot);
            // One quad (two triangles) between consecutive edge slices; its
            // width follows the blade's own axes rather than facing the camera.
            vertex(out, previous, false);
            vertex(out, previous, true);
            vertex(out, current, true);
            vertex(out, previous, false);
            vertex(out, current, true);
            vertex(out, current, false);
        }
    }

    private void vertex(FloatBuffer out, int sample, boolean inner) {
        int at = sample + (inner ? 3 : 0);
        out.put(samples[at]).put(samples[at + 1]).put(samples[at + 2]);
        // The fourth float is 0 for outer and 1 for inner; the fifth is remaining life, e.g. age
        // 0.129 gives 1 - 0.129/0.258 = 0.5.
        out.put(inner ? 1f : 0f).put(1f - samples[sample + 6] / LIFETIME);
    }

    private void dropFirst() {
        first = (first + 1) % CAPACITY;
        size--;
    }
    private int slot(int i) { return (first + i) % CAPACITY; }
    private static int offset(int slot) { return slot * FLOATS_PER_SAMPLE; }
}
