/*
 * Each restart point pairs a menu label with the story stage it resumes at, and the two endings
 * also record which ending applies. approach finds where to stand a Runner for that stage. It
 * tries rings of radius around the stage position, with 16 evenly spaced angles per ring. It
 * returns the first spot on near-level walkable ground that is clear of solids, parked rides and
 * water fences, and faces it toward the stage. When a story is given, a spot also counts only if
 * the story offers an action there; cutsceneApproach skips that test.
 */
package ru.daltezo.walk;

/** Labeled restart points along the birthday story. */
enum BirthdayCheckpoint {
    OPENING("Предисловие", BirthdayScenario.Stage.VLAD),
    VLAD("Олег у Плазы", BirthdayScenario.Stage.VLAD),
    MARK("Тимур в парке", BirthdayScenario.Stage.MARK),
    VLAD_RETURN("Снова к Олегу", BirthdayScenario.Stage.VLAD_AGAIN),
    SERYOGA("Толик у КБ", BirthdayScenario.Stage.SERYOGA),
    BENCH("Лавочка у поликлиники", BirthdayScenario.Stage.CLINIC_BENCH),
    BAKERY("Хлебник", BirthdayScenario.Stage.BAKERY_LIZA),
    ARTEM("Разбуди Бориса хлебом", BirthdayScenario.Stage.ARTEM_WAKE),
    GRISHA_PHONE("Звонок Мише", BirthdayScenario.Stage.GRISHA_CALL),
    GRISHA_YARD("Двор Миши", BirthdayScenario.Stage.GRISHA_WAIT),
    GRISHA_ENTRANCE("Подъезд Миши", BirthdayScenario.Stage.GRISHA_HALL),
    GRISHA_BALCONY("Миша на балконе", BirthdayScenario.Stage.GRISHA_BALCONY),
    SNAKE("Змей у канала", BirthdayScenario.Stage.CANAL_SNAKE),
    BUCKET("Взять ведро", BirthdayScenario.Stage.CANAL_BUCKET),
    DOUSE("Полить змея", BirthdayScenario.Stage.CANAL_DOUSE),
    HOME("Дом Игоря", BirthdayScenario.Stage.DENIS_HOME),
    DIRECTOR(
            "Концовка · Игорь остаётся директором",
            BirthdayScenario.Stage.DENIS_HOME,
            true
    ),
    FIRED(
            "Концовка · Игоря увольняют",
            BirthdayScenario.Stage.DENIS_HOME,
            false
    );

    private static final float[] APPROACH_DISTANCES = {1.35f, 1.10f, 1.65f};
    private static final float[] BUCKET_APPROACH_DISTANCES = {0.45f};

    final String label;
    final BirthdayScenario.Stage stage;
    /**
     * Null for every checkpoint but the two endings, where true and false pick the ending on their
     * shared final stage.
     */
    final Boolean directorEnding;

    BirthdayCheckpoint(
            String label,
            BirthdayScenario.Stage stage
    ) {
        this(label, stage, null);
    }

    BirthdayCheckpoint(
            String label,
            BirthdayScenario.Stage stage,
            Boolean directorEnding
    ) {
        this.label = label;
        this.stage = stage;
        this.directorEnding = directorEnding;
    }

    Runner approach(
            World world,
            RideSystem rides,
            WaterSystem water,
            BirthdayScenario story
    ) {
        // Phone stages need no place to stand, so the Runner keeps its constructor position.
        if (stage.phoneAction()) return new Runner(world);
        // These stages start the ring search half a turn round.
        int openSide = this == VLAD || this == VLAD_RETURN ? 8 : 0;
        return approach(world, rides, water, stage, story, openSide);
    }

    static Runner cutsceneApproach(
            World world,
            RideSystem rides,
            WaterSystem water,
            BirthdayScenario.Stage stage
    ) {
        return approach(world, rides, water, stage, null, 0);
    }

    private static Runner approach(
            World world, RideSystem rides, WaterSystem water,
            BirthdayScenario.Stage stage, BirthdayScenario story, int openSide
    ) {
        Runner candidate = new Runner(world);
        // The douse stage searches one tight 0.45 ring; all others try 1.35, then 1.10, then 1.65.
        float[] distances = stage == BirthdayScenario.Stage.CANAL_DOUSE
                ? BUCKET_APPROACH_DISTANCES : APPROACH_DISTANCES;
        for (float distance : distances) {
            for (int index = 0; index < 16; index++) {
                // Steps are 22.5 degrees; with openSide 0, index 0 lies distance along +z from the
                // stage, and openSide 8 starts on the -z side.
                double angle = (index + openSide) * Math.PI / 8.0;
                float x = stage.x - (float) Math.sin(angle) * distance;
                float z = stage.z + (float) Math.cos(angle) * distance;
                float y = world.floorNear(x, z, stage.y);
                if (Math.abs(y - stage.y) > 0.3f) continue;
                if (!world.walkable(x, z, y)
                        || world.solidAt(x, z, 0.3f, 0.4f + y)
                        || rides.overlapsParked(x, z, 0.3f)
                        || water.blocksFenceClimb(x, z, 0.3f)) continue;
                candidate.x = x;
                candidate.y = y;
                candidate.z = z;
                // The result equals the ring angle, so the +z spot gets heading 0.
                candidate.heading =
                        (float) Math.atan2(stage.x - x, z - stage.z);
                if (story != null) {
                    // A zero-time update lets the story react to the candidate's position before
                    // it is asked for an action there.
                    story.update(0f, candidate, false);
                    if (story.action(candidate, true) == null) continue;
                }
                // One Runner is overwritten on every try and only the first passing spot is
                // returned; null means none fit.
                return candidate;
            }
        }
        return null;
    }
}
