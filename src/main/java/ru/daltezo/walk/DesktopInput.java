/*
 * Keeps keyboard keys as a bitmask of held buttons and derives movement axes and action flags from
 * it. A nested helper tracks drags with the secondary mouse button. press and release change the
 * mask, and the query methods only read it. lateral and forward return -1, 0 or 1 when driving.
 * When walking they scale those values for the shift modifier and for diagonals.
 */
package ru.daltezo.walk;

import android.view.KeyEvent;

final class DesktopInput {
    static final int INTERACT = 64;
    private static final int SHIFT_LEFT = 16, SHIFT_RIGHT = 32, W = 1, A = 2, S = 4, D = 8;
    private static final int GUARD = 128, WEB = 256;
    private static final float WALK_STICK = 0.7f, DIAGONAL = 0.7071068f;
    private int held;

    static int button(int keyCode) {
        // Each key maps to one bit; unmapped keys give 0, which press ignores.
        return switch (keyCode) {
            case KeyEvent.KEYCODE_W -> W;
            case KeyEvent.KEYCODE_A -> A;
            case KeyEvent.KEYCODE_S -> S;
            case KeyEvent.KEYCODE_D -> D;
            case KeyEvent.KEYCODE_SHIFT_LEFT -> SHIFT_LEFT;
            case KeyEvent.KEYCODE_SHIFT_RIGHT -> SHIFT_RIGHT;
            case KeyEvent.KEYCODE_T -> WEB;
            case KeyEvent.KEYCODE_E -> INTERACT;
            case KeyEvent.KEYCODE_G -> GUARD;
            default -> 0;
        };
    }

    boolean press(int button, int repeat) {
        // Returns true only for the first press: auto-repeat events and keys already down are
        // rejected.
        if (button == 0 || repeat != 0 || down(button)) return false;
        held |= button;
        return true;
    }

    void release(int button) { held &= ~button; }
    void reset() { held = 0; }
    boolean moving() { return down(W | A | S | D); }
    /**
     * Holding W and S together counts as braking, and forward then reads 0.
     */
    boolean braking() { return down(W) && down(S); }
    boolean interacting() { return down(INTERACT); }
    boolean guarding() { return down(GUARD); }
    boolean webHeld() { return down(WEB); }

    float lateral(boolean driving) {
        int side = axis(D, A);
        // Walking with W and D and no shift gives 0.7 × 0.7071 ≈ 0.495 on each axis, so a diagonal
        // has the same length as a straight 0.7.
        return driving ? side : side * walkingScale(side, axis(W, S));
    }

    float forward(boolean driving) {
        int drive = axis(W, S);
        return driving ? drive : drive * walkingScale(axis(D, A), drive);
    }

    private boolean down(int mask) { return (held & mask) != 0; }
    /**
     * Opposite keys cancel: A and D together give 0.
     */
    private int axis(int plus, int minus) { return (down(plus) ? 1 : 0) - (down(minus) ? 1 : 0); }
    private float walkingScale(int x, int y) {
        float scale = down(SHIFT_LEFT | SHIFT_RIGHT) ? 1f : WALK_STICK;
        return x != 0 && y != 0 ? scale * DIAGONAL : scale;
    }

    /** Tracks pointer motion while the secondary mouse button drags the view. */
    static final class MouseDrag {
        private boolean dragging, canceled;
        private float lastX, lastY, dx, dy;

        boolean update(boolean secondaryDown, boolean dragSource,
                       boolean moving, float x, float y) {
            // Deltas cover only the latest update; the return value tells the caller whether to
            // consume the event.
            dx = dy = 0;
            if (!secondaryDown) {
                // Releasing the button is consumed if a drag was active or canceled, then all
                // state clears.
                boolean absorb = dragging || canceled;
                reset();
                return absorb;
            }
            // After cancel, events keep being swallowed until the button is released.
            if (canceled) return true;
            if (!dragging) {
                // A drag starts only from a drag source press, and that first event only records
                // the position.
                if (!dragSource) return false;
                dragging = true; lastX = x; lastY = y;
            } else if (moving) {
                dx = x - lastX; dy = y - lastY; lastX = x; lastY = y;
            }
            return true;
        }

        /**
         * Ends the drag but keeps swallowing events until release; returns false when no drag was
         * active.
         */
        boolean cancel() {
            if (!dragging) return false;
            dragging = false; canceled = true; dx = dy = 0;
            return true;
        }

        void reset() { dragging = canceled = false; dx = dy = 0; }
        float dx() { return dx; }
        float dy() { return dy; }
    }
}
