/*
 * Holds a fixed table of resident profiles and maps any resident number onto one of them. A
 * profile picks one of three activities from a minute value shifted by its own offset, and names
 * one checkpoint as its clue. pickHint combines that clue with a retained hint and a bitmask of
 * discovered eggs to choose what an encounter points at, falling back to NpcAgent.pickHint when
 * neither fits. All state is static and final, so no setup or call order is needed.
 */
package ru.daltezo.walk;

import java.util.Random;

final class NpcResidents {
    /**
     * Thirteen profiles, each given as home X and Z, a minute offset, then morning, daytime and
     * evening activities and a clue; some clues, such as PLAZA_WEB or CLINIC, sit on two profiles.
     * Inserting or appending an entry changes which resident number maps to which profile, since
     * profile wraps by the array length.
     */
    private static final Profile[] CAST = {
            new Profile(-49f, 373f, 0,
                    activity("гуляет в спокойном темпе", "осматривает окрестности", 0.89f, 1.3f, 0.36f),
                    activity("идёт неспешно, смотрит по сторонам", "прислушивается", 0.92f, 1.4f, -0.28f),
                    activity("заканчивает прогулку", "на минуту задержалась", 0.96f, 1.15f, 0.2f),
                    EasterEggCheckpoint.FISHERMAN),
            new Profile(-65f, 466f, 24,
                    activity("неспешно идёт к месту встречи", "ждёт знакомого", 0.86f, 1.7f, -0.22f),
                    activity("разминает ноги, пока ждёт", "высматривает знакомого", 0.91f, 1.55f, 0.43f),
                    activity("собирается уходить", "в последний раз оглядывается", 1.02f, 1.12f, 0.32f),
                    EasterEggCheckpoint.PLAZA_WEB),
            new Profile(-54f, 453f, -34,
                    activity("идёт, замечая вывески", "присматривается к ориентирам", 0.97f, 1.14f, 0.35f),
                    activity("идёт по делам", "сверяется, куда дальше идти", 1.07f, 0.94f, -0.32f),
                    activity("идёт размеренно", "осматривается перед уходом", 0.93f, 1.21f, 0.21f),
                    EasterEggCheckpoint.HAT_SHOP),
            new Profile(-45f, 438f, 11,
                    activity("идёт проверить велостойки", "осматривает проход", 1.03f, 1.07f, 0.19f),
                    activity("идёт спокойным шагом", "даёт другим пройти", 0.98f, 1.12f, -0.2f),
                    activity("заканчивает дела на сегодня", "смотрит, свободно ли впереди", 1.01f, 1.04f, 0.24f),
                    EasterEggCheckpoint.BOAT),
            new Profile(-65f, 421f, 43,
                    activity("выбирает удобный проход", "прикидывает, куда свернуть", 1.11f, 0.96f, 0.33f),
                    activity("движется бодро, осматривая повороты", "изучает развилку", 1.08f, 1.05f, -0.4f),
                    activity("идёт знакомым путём", "на секунду остановилась", 0.98f, 1.1f, 0.19f),
                    EasterEggCheckpoint.PLAZA_WEB),
            new Profile(-79f, 507f, -18,
                    activity("идёт вдоль проезда", "смотрит, свободна ли дорога", 0.94f, 1.2f, -0.34f),
                    activity("идёт размеренно", "пропускает движение", 0.97f, 1.18f, 0.38f),
                    activity("смотрит вдоль дороги на ходу", "выбирает свободный проход", 0.95f, 1.31f, -0.27f),
                    EasterEggCheckpoint.POLICE_WINDOW),
            new Profile(-10f, 191f, 51,
                    activity("торопится к остановке", "оценивает время ожидания", 1.12f, 0.96f, 0.2f),
                    activity("идёт по запланированному маршруту", "ждёт следующего отправления", 0.99f, 1.55f, 0.29f),
                    activity("идёт быстро, поглядывая вперёд", "проверяет, пора ли идти", 1.1f, 1.07f, -0.22f),
                    EasterEggCheckpoint.CLINIC),
            new Profile(-45f, 466f, -42,
                    activity("вышел пройтись после кофе", "передохнул по дороге", 0.91f, 1.29f, 0.21f),
                    activity("идёт и обдумывает дальнейшие дела", "на коротком перерыве", 0.96f, 1.27f, -0.18f),
                    activity("идёт домой", "минуту стоит в стороне", 1.04f, 1.11f, 0.18f),
                    EasterEggCheckpoint.HAT_SHOP),
            new Profile(-88f, 185f, 9,
                    activity("идёт за покупками", "даёт встречным пройти", 1.04f, 1.14f, -0.19f),
                    activity("возвращается с покупок", "ненадолго остановилась", 0.94f, 1.29f, 0.24f),
                    activity("направляется домой", "прикидывает, что приготовить", 0.98f, 1.18f, 0.19f),
                    EasterEggCheckpoint.CLINIC),
            new Profile(421f, 159f, 3,
                    activity("движется быстрым шагом после пробежки", "восстанавливает дыхание", 1.28f, 0.89f, 0.15f),
                    activity("идёт энергичным шагом", "переводит дух", 1.17f, 0.93f, -0.14f),
                    activity("заканчивает прогулку в лёгком темпе", "отдыхает после ходьбы", 1.1f, 1.17f, 0.17f),
                    EasterEggCheckpoint.ELEPHANT),
            new Profile(8f, 200f, -12,
                    activity("ищет свободный проход", "осматривает дорожку", 1.05f, 1.09f, -0.3f),
                    activity("идёт к крытому проходу", "смотрит, где удобнее пройти", 0.98f, 1.13f, 0.38f),
                    activity("идёт по знакомым тропинкам", "проверяет поворот", 0.94f, 1.22f, 0.28f),
                    EasterEggCheckpoint.POLICE_WINDOW),
            new Profile(58f, -237f, -40,
                    activity("идёт по своим делам", "выжидает у края прохода", 1.01f, 1.12f, 0.2f),
                    activity("вышел пройтись в обед", "остановился передохнуть", 0.88f, 1.61f, -0.2f),
                    activity("гуляет после работы", "на минуту задержался", 0.92f, 1.39f, 0.22f),
                    EasterEggCheckpoint.CHALK_CIRCLE),
            new Profile(-548f, 272f, 32,
                    activity("идёт через двор", "высматривает знакомых", 0.97f, 1.27f, 0.42f),
                    activity("возвращается через двор", "смотрит, кто идёт навстречу", 0.94f, 1.37f, -0.36f),
                    activity("идёт домой привычной дорогой", "оглядывается перед уходом", 0.99f, 1.2f, 0.29f),
                    EasterEggCheckpoint.ROOF_HAY)
    };

    /**
     * Keeps the table compact; arguments pass straight to the Activity constructor in the same
     * order.
     */
    private static Activity activity(String walking, String resting, float pace, float pause, float glance) {
        return new Activity(walking, resting, pace, pause, glance);
    }

    /**
     * floorMod keeps the index in 0..12 for any int, negatives included: resident 13 gives the
     * first profile and resident -1 the last, so callers need no range check.
     */
    static Profile profile(int resident) {
        return CAST[Math.floorMod(resident, CAST.length)];
    }

    /**
     * Precedence is fixed: a still-undiscovered retained hint wins, then possibly the resident's
     * own clue, then the shared picker. discovered is a bitmask tested against each checkpoint's
     * egg.bit; zero means nothing has been found yet.
     */
    static EasterEggCheckpoint pickHint(
            int resident, EasterEggCheckpoint retained, int discovered, Random random) {
        // A null retained hint, or one whose egg bit is already set in discovered, is dropped
        // here, so a found egg is not kept as the hint.
        if (retained != null && (retained.egg.bit & discovered) == 0) {
            return retained;
        }
        // Because of short-circuiting, random.nextInt(3) is drawn only when this clue is still
        // undiscovered, so how many values the fallback sees consumed from random depends on that.
        EasterEggCheckpoint familiar = profile(resident).clue;
        // One encounter in three points at the resident's own undiscovered clue.
        if ((familiar.egg.bit & discovered) == 0 && random.nextInt(3) == 0) {
            return familiar;
        }
        // Reached when the retained hint was unusable and the resident's clue was either found or
        // lost the draw; null is passed because the retained hint was already rejected above.
        return NpcAgent.pickHint(null, discovered, random);
    }

    private NpcResidents() {}

    /**
     * One resident's fixed data; every field is final and set only by the constructor.
     */
    static final class Profile {
        final float homeX;
        final float homeZ;
        /**
         * Minutes added to the clock in at, so residents given the same minute can be in different
         * phases; it may be negative.
         */
        final int offset;
        final Activity morning;
        final Activity daytime;
        final Activity evening;
        final EasterEggCheckpoint clue;

        Profile(float homeX, float homeZ, int offset,
                Activity morning, Activity daytime, Activity evening, EasterEggCheckpoint clue) {
            this.homeX = homeX;
            this.homeZ = homeZ;
            this.offset = offset;
            this.morning = morning;
            this.daytime = daytime;
            this.evening = evening;
            this.clue = clue;
        }

        /**
         * Any int is accepted because floorMod wraps it onto a 1440-minute day, e.g. minute -30
         * with offset 0 gives 1410, which is hour 23.
         */
        Activity at(int minute) {
            // Worked case: offset 24 and minute 1000 give 1024, integer-divided by 60 to hour 17,
            // which selects evening.
            int hour = Math.floorMod(offset + minute, 1440) / 60;
            // Hours 0 to 5 reuse the evening activity, so the evening text also covers the night.
            if (hour < 6) {
                return evening;
            }
            if (hour < 11) {
                return morning;
            }
            // Hours 11 to 16 are daytime; 17 to 23 fall back to evening again.
            return hour < 17 ? daytime : evening;
        }
    }

    /**
     * Holds a walking line, a resting line and three numbers; nothing in this file reads pace,
     * pause or glance.
     */
    static final class Activity {
        final String walking;
        final String resting;
        final float pace;
        final float pause;
        final float glance;

        Activity(String walking, String resting, float pace, float pause, float glance) {
            this.walking = walking;
            this.resting = resting;
            this.pace = pace;
            this.pause = pause;
            this.glance = glance;
        }
    }
}
