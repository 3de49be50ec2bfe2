/*
 * Runs one clock that drives a three-line boat conversation. The clock runs only while rowing
 * until ROWING_SECONDS have passed, then keeps running until the last line ends. line and
 * lineSeconds map the clock to the current line and its local time, and snapshot and restore save
 * and reload progress.
 */
package ru.daltezo.walk;

/** Timed exchange between the rower and the boat passenger. */
final class BoatDialogue {
    private static final double ROWING_SECONDS = 8.0;
    private static final float COMPLETED = -1f;
    private static final Line[] LINES = Line.values();
    /**
     * END is 3.18 + 8 + 2.00 + 2.95 = 16.13 seconds.
     */
    private static final double END = LINES[0].duration + ROWING_SECONDS
            + LINES[1].duration + LINES[2].duration;

    private double elapsed;

    void step(float dt, boolean rowing) {
        if (rowing || elapsed >= ROWING_SECONDS) {
            elapsed = Math.min(END, elapsed + dt);
        }
    }

    Line line() {
        double local = elapsed - ROWING_SECONDS;
        if (local < 0.0 || elapsed >= END) return null;
        // Walks the lines by subtracting durations: elapsed 12 gives local 4, which is past
        // QUESTION's 3.18 and leaves 0.82, and that falls inside REPLY.
        for (Line line : LINES) {
            if (local < line.duration) return line;
            local -= line.duration;
        }
        return null;
    }

    float lineSeconds() {
        double local = elapsed - ROWING_SECONDS;
        if (local < 0.0 || elapsed >= END) return 0f;
        for (Line line : LINES) {
            if (local < line.duration) return (float) local;
            local -= line.duration;
        }
        return 0f;
    }

    boolean finished() {
        return elapsed >= END;
    }

    float snapshot() {
        // -1 marks completion; restore maps it back to END and clamps any other value into 0..END.
        return finished() ? COMPLETED : (float) elapsed;
    }

    void restore(float saved) {
        elapsed = saved == COMPLETED ? END
                : Math.max(0.0, Math.min(END, saved));
    }

    enum Line {
        QUESTION("Антон", "А тебе когда-нибудь веслом по пизде давали?", 3.18),
        REPLY("Пассажирка", "Что вы себе позволяете?", 2.00),
        ANSWER("Антон", "Да я так разговор поддержать хотел.", 2.95);

        final String speaker;
        final String text;
        final double duration;

        Line(String speaker, String text, double duration) {
            this.speaker = speaker;
            this.text = text;
            this.duration = duration;
        }
    }
}
