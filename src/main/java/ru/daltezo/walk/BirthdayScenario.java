/*
 * Runs the birthday story as a state machine: `interact` moves the current `Stage` forward,
 * usually queuing a cutscene `Clip` and optional subtitle lines. `pollClip` hands queued clips to
 * the caller one at a time, and `completeClip` advances stages that only end when their clip
 * finishes. `update` runs every frame: it ticks subtitles, spawns or removes Vlad, Grisha and
 * Artem near their spots, and drives the Mark encounter for the current stage. The stage and the
 * pending clips pack into one int through `saveState`, and `restoreState` unpacks that int. Most
 * mutators are synchronized; `stage` and `subtitle` are volatile so that they can be read without
 * the lock.
 */
package ru.daltezo.walk;

/** Birthday story: stage progression, queued cutscene clips, checklist and story NPCs. */
final class BirthdayScenario {
    /**
     * Radius within which a story NPC is spawned around its fixed spot; `update` and `updateArtem`
     * check it with `near`.
     */
    private static final float ACTOR_RANGE = 64f;
    static final float ASHTRAY_BOWL = 0.896f;
    static final float ASHTRAY_X = 8.05f;
    static final float ASHTRAY_Z = 198.62f;
    static final float CANAL_POUR_X = -44.92f;
    static final float CANAL_POUR_Z = 369.25f;
    static final float CANAL_POUR_YAW = 0.52183175f;
    static final float CANAL_POUR_REACH = 0.65f;
    private static final float DENIS_ROUTE_X = -49.25f;
    private static final float DENIS_ROUTE_Z = 369.20f;

    static final String DENIS_ADDRESS = "Полевая, 3 · Подъезд 6";
    private static final float DENIS_ENTRY_X = 344.53723f;
    private static final float DENIS_ENTRY_Z = 166.78078f;
    static final float DENIS_LANDING_HEADING = -1.1509148f;

    private static final float GRISHA_LANDING_X = -555.85f;
    private static final float GRISHA_LANDING_Z = 267.87f;
    private static final float GRISHA_LANDING_HEADING = 1.75666f;
    private static final float GRISHA_ENTRY_X = -558.25f;
    private static final float GRISHA_ENTRY_Z = 267.87f;

    private static final float GRISHA_YARD_X = -548.80f;
    private static final float GRISHA_YARD_Z = 271.80f;
    private static final float GRISHA_BALCONY_APPROACH_X = -553.05f;
    private static final float GRISHA_BALCONY_APPROACH_Z = 269.12f;

    static final float GRISHA_VIEW_HOUR = 12f;
    static final float GRISHA_VIEW_YAW = -1.57079632679f;
    static final float GRISHA_VIEW_PITCH = 0.035f;
    static final float GRISHA_VIEW_DISTANCE = 3.85f;

    private static final float VLAD_X = -45.75f, VLAD_Z = 371.75f;
    private static final float CLINIC_X = -91.35f, CLINIC_Z = -247.5f;
    private static final float SNAKE_X = -44.0f, SNAKE_Z = 367.65f;
    private static final float TALK_RANGE = 2.45f;
    private static final float LEVEL_RANGE = 0.45f;
    /**
     * The low five bits of a save hold `Stage.saveCode`, which therefore must stay within 0..31.
     */
    private static final int STAGE_MASK = 31;
    /**
     * Bit 26 records that the arrival clip was already queued, so a reload does not play it again.
     */
    private static final int ARRIVAL_SEEN = 1 << 26;
    /**
     * Bit 30 tells `restoreState` to read the low five bits as the stage code and the remaining
     * bits as pending clips, rather than treating the whole int as a stage code.
     */
    private static final int SAVE_FORMAT = 1 << 30;
    /**
     * Clearing this mask leaves only the sign bit; `restoreState` rejects any clip-format save
     * with the sign bit set.
     */
    private static final int SAVE_MASK = Integer.MAX_VALUE;
    /**
     * Covers bits 5..25 and 27..29, which are exactly the `Clip` bits; it leaves out the stage
     * bits, bit 26 (arrival), bit 30 (format) and the sign bit.
     */
    private static final int CLIP_MASK = 0x3BFFFFE0;

    /**
     * Stages in story order. `saveCode` is a stable save id and does not follow declaration order,
     * so range checks on `saveCode` name the stages coded 25..31 explicitly.
     */
    enum Stage {
        VLAD(0, 0, "Найди Влада у заднего входа", "Влад", "Поговорить с Владом", VLAD_X, VLAD_Z),
        MARK(1, "Найди Марка в парке", "Позвать Марка", MarkEncounter.ROUTES[0][0]),
        MARK_CHASE(2, "Догони Марка в парке", "Поймать Марка",
                MarkEncounter.ROUTES[0][0]),
        MARK_CHASE_LAST(26, "Догони Марка ещё раз", "Приручить Марка",
                MarkEncounter.ROUTES[1][0]),
        MARK_TAME(25, 0, "Марк начинает доверять Денису", "", null,
                MarkEncounter.bondPlace()[0], MarkEncounter.bondPlace()[1], 0f, Clip.MARK_BOND),
        MARK_NOTE(29, 1, "Прочитай записку Серёги", "", null,
                MarkEncounter.bondPlace()[0], MarkEncounter.bondPlace()[1]),
        SERYOGA(3, 1, "Найди Серёгу у КБ на Трибуца, 7", "КБ · Трибуца, 7",
                "Заглянуть в пепельницу", ASHTRAY_X, ASHTRAY_Z),
        SERYOGA_REVEAL(27, 1, "Поговори с Серёгой", "", null, ASHTRAY_X, ASHTRAY_Z,
                0f, Clip.SERYOGA_ASH_TRAY),
        POCKET_ROUTE(4, 2, "Сверь путь к поликлинике", "Путь к поликлинике",
                "Спросить дорогу", -10.17f, 191.00f),
        CLINIC_BENCH(5, 2, "Найди Артёма у поликлиники", "Лавочка",
                "Попробовать разбудить", CLINIC_X, CLINIC_Z),
        BAKERY_LIZA(6, 2, "Зайди к Лизе за хлебом", "Хлебник",
                "Купить хлеб у Лизы", -88.35f, 185.10f),
        ARTEM_WAKE(7, 2, "Разбуди Артёма хлебом", "Лавочка",
                "Поднести хлеб", CLINIC_X, CLINIC_Z),
        ARTEM_WAKING(30, 2, "Артём просыпается", "", null,
                CLINIC_X, CLINIC_Z, 0f, Clip.ARTEM_WAKES),
        GRISHA_CALL(8, 3, "Позвони Грише", "", "Позвонить Грише",
                0f, 0f),
        GRISHA_WAIT(9, 3, "Дождись Гришу во дворе на Лесникова, 14", "Двор Гриши", "Подождать",
                GRISHA_YARD_X, GRISHA_YARD_Z),
        GRISHA_HALL(10, 3, "Зайди в пятый подъезд", "Подъезд 5 · Лесникова, 14", "Войти в подъезд",
                GRISHA_ENTRY_X, GRISHA_ENTRY_Z),
        VLAD_AGAIN(11, 3, "Найди Владоса у Плазы и попроси помощи", "Влад",
                "Поговорить с Владом", VLAD_X, VLAD_Z),
        GRISHA_BALCONY(12, 3, "Отвези подругу Влада к балкону Гриши", "Балкон · 6-й этаж",
                "Отправить приглашение", GRISHA_BALCONY_APPROACH_X, GRISHA_BALCONY_APPROACH_Z),
        DENIS_ROUTE(31, 4, "Идите до Дениса", "", null,
                DENIS_ROUTE_X, DENIS_ROUTE_Z),
        CANAL_SNAKE(13, 4, "Подойди к змею у канала", "Змей у канала",
                "Попробовать поднять", SNAKE_X, SNAKE_Z),
        CANAL_BUCKET(14, 4, "Возьми ведро с водой", "Ведро", "Взять ведро",
                -54.0f, SNAKE_Z),
        CANAL_DOUSE(15, 4, "Полей змея холодной водой", "Змей у канала",
                "Полить водой", CANAL_POUR_X, CANAL_POUR_Z),
        CANAL_POUR(28, "Денис поливает змея", Clip.CANAL_SNAKE),
        DENIS_HOME(16, 4, "Пора домой на праздник", "Полевая, 3 · Подъезд 6",
                "Начать праздник", DENIS_ENTRY_X, DENIS_ENTRY_Z),
        PARTY_DIRECTOR(17, "Праздник начался", Clip.DENIS_PARTY),
        PARTY_FIRED(18, "Праздник начался", Clip.DENIS_PARTY),
        ENDING_DIRECTOR(19, "Денис остаётся директором", Clip.ENDING_DIRECTOR),
        ENDING_FIRED(20, "У Дениса новая глава", Clip.ENDING_FIRED),
        EPILOGUE(21, "Эпилог", Clip.EPILOGUE),
        CREDITS(22, "Титры", Clip.CREDITS),
        POST_CREDITS(23, "Сцена после титров", Clip.POST_CREDITS),
        COMPLETE(24, "День рождения завершён", null);

        /**
         * Stage id stored in the low five bits of a save; each stage uses a distinct value.
         */
        final int saveCode;
        /**
         * Number of `FRIENDS` already ticked on the checklist; several checks compare against it,
         * such as Artem sleeping while it is below 3.
         */
        final int collected;
        final String progress;
        final String objective;
        final String marker;
        final String action;
        final float x;
        final float z;
        /**
         * Height hint passed to `World.floorNear` when the marker is checked for reach; every
         * stage keeps it at 0.
         */
        final float y;
        /**
         * Clip whose completion moves this stage on in `stageAfterCutscene`; it is null for stages
         * advanced by `interact`.
         */
        private final Clip finishesWith;

        Stage(int saveCode, int collected, String objective, String marker, String action,
                float x, float z) {
            this(saveCode, collected, objective, marker, action, x, z, 0f, null);
        }

        /**
         * Mark stages take their spot from a route point given as {x, z} and always carry the
         * marker label "Марк".
         */
        Stage(int saveCode, String objective, String action, float[] point) {
            this(saveCode, 0, objective, "Марк", action, point[0], point[1]);
        }

        /**
         * Cutscene-only stages: every friend counts as collected, and with no action and no marker
         * the player cannot interact.
         */
        Stage(int saveCode, String objective, Clip finishesWith) {
            this(saveCode, FRIENDS.length, objective, "", null,
                    0f, 0f, 0f, finishesWith);
        }

        Stage(int saveCode, int collected, String objective, String marker, String action,
                float x, float z, float y, Clip finishesWith) {
            this.saveCode = saveCode;
            this.collected = collected;
            // Built once per stage, for example "Собрано: 2/4" for the stages where Seryoga has
            // joined.
            this.progress = "Собрано: " + collected + "/" + FRIENDS.length;
            this.objective = objective;
            this.marker = marker;
            this.action = action;
            this.x = x;
            this.z = z;
            this.y = y;
            this.finishesWith = finishesWith;
        }

        /**
         * `DENIS_ROUTE` has no action text yet still shows a marker, and `approach` triggers it;
         * the phone call has an action but no map marker.
         */
        boolean hasMarker() {
            return this == DENIS_ROUTE || action != null && !phoneAction();
        }
        boolean phoneAction() { return this == GRISHA_CALL; }
        boolean chasingMark() {
            return this == MARK_CHASE || this == MARK_CHASE_LAST;
        }
        int chaseLeg() {
            return this == MARK_CHASE_LAST ? 1 : 0;
        }
        /**
         * True only while `collected` is below 2, which is before Seryoga is counted.
         */
        boolean hasSeatedSeryoga() { return collected < POCKET_ROUTE.collected; }
        /**
         * Covers save codes 4..21 plus three stages whose codes (28, 30, 31) lie outside that
         * range but fall inside the same stretch of story.
         */
        boolean hasPocketSeryoga() {
            return this == CANAL_POUR || this == ARTEM_WAKING || this == DENIS_ROUTE
                    || saveCode >= POCKET_ROUTE.saveCode && saveCode <= EPILOGUE.saveCode;
        }
        boolean hasPocketDestination() {
            return this != DENIS_ROUTE && hasPocketSeryoga() && hasMarker();
        }
        /**
         * True for codes 13..16 (canal through the trip home) plus `DENIS_ROUTE` and `CANAL_POUR`,
         * whose codes lie outside that range.
         */
        boolean hasGrishaCompanion() {
            return this == DENIS_ROUTE || this == CANAL_POUR
                    || saveCode >= CANAL_SNAKE.saveCode && saveCode <= DENIS_HOME.saveCode;
        }

        /** Seryoga's current HUD call for the mounted pocket-route stages. */
        String pocketHint(float fromX, float fromZ, float yaw) {
            // Distance is rounded to whole metres; at under 3 metres the hint only says the place
            // is close.
            if (!hasPocketDestination()) return null;
            long range =
                    Math.round(Math.hypot(x - fromX, z - fromZ));
            String place = "Серёга: «" + marker + "»";
            if (range < 3) return place + " рядом.";
            // The bearing from the player to the target, minus `yaw`, is wrapped by
            // `IEEEremainder` into -π..π. For example, a target 10 m away along −z with yaw 0
            // gives atan2(0, 10) = 0, so the hint reads "10 м прямо". A target along +x gives π/2,
            // which is "справа".
            double turn = Math.IEEEremainder(Math.atan2(x - fromX, fromZ - z) - yaw,
                    Math.PI * 2);
            double offAxis = Math.abs(turn);
            // Within 45° of straight ahead reads as ahead, beyond 135° as behind, and anything
            // between as right when the angle is positive, left otherwise.
            String side = offAxis < Math.PI / 4 ? "прямо"
                    : offAxis > 3 * Math.PI / 4 ? "позади"
                    : turn > 0 ? "справа" : "слева";
            return place + " — " + range + " м " + side + ".";
        }
    }

    /**
     * Cutscenes, each owning one save bit. `pollClip` releases them in declaration order, not bit
     * order, so `CANAL_LIFT` (bit 27) comes out before `CANAL_SNAKE` (bit 19).
     */
    private enum Clip {
        ARRIVAL("arrival", 5),
        VLAD_DANCE("vlad_dance", 6),
        PARK_MARK("park_mark", 7),
        MARK_BOND("mark_bond", 8),
        SERYOGA_ASH_TRAY("seryoga_ashtray", 9),
        POCKET_ROUTE("pocket_route", 10),
        CLINIC_BENCH("clinic_bench", 11),
        BAKERY_LIZA("bakery_liza", 12),
        ARTEM_WAKES("artem_wakes", 13),
        GRISHA_CALL("grisha_call", 14),
        GRISHA_WAIT("grisha_wait", 15),
        GRISHA_HALL("grisha_hall", 16),
        VLAD_AGAIN("vlad_again", 17),
        GRISHA_BALCONY("grisha_balcony", 18),
        CANAL_LIFT("canal_lift", 27),
        CANAL_BUCKET("canal_bucket", 28),
        CANAL_SNAKE("canal_snake", 19),
        DENIS_DOOR("denis_door", 29),
        DENIS_PARTY("denis_party", 20),
        ENDING_DIRECTOR("ending_director", 21),
        ENDING_FIRED("ending_fired", 22),
        EPILOGUE("epilogue", 23),
        CREDITS("credits", 24),
        POST_CREDITS("post_credits", 25);

        final String id;
        final int bit;
        /**
         * Bits must avoid 0..4 (stage code), 26 (arrival) and 30 (format), and must stay inside
         * `CLIP_MASK`.
         */
        Clip(String id, int saveBit) {
            this.id = id;
            this.bit = 1 << saveBit;
        }
    }

    /** Friends shown on the checklist, in collection order. */
    private static final String[] FRIENDS = {
            "Марк · парк",
            "Серёга · пепельница у КБ",
            "Артём · поликлиника",
            "Гриша · Лесникова, 14",
    };
    static final String SERYOGA_NOTE =
            "Денис, без вопросов, подойди к КБ, нужна твоя помощь. быстро.";
    static final int MARK_APPEARANCE = 2, VLAD_APPEARANCE = 0;

    /**
     * Cached once so that `pollClip` and `restorableClip` do not copy the `values()` array on
     * every call.
     */
    private static final Clip[] CLIPS = Clip.values();

    private final NpcSystem cast;
    final MarkEncounter mark;
    /**
     * Volatile so that `stage()`, `checklist()` and `mountedPocketHint` can read it outside the
     * lock.
     */
    private volatile Stage stage = Stage.VLAD;
    /**
     * Actor ids from `NpcSystem.spawn`; -1 means not spawned.
     */
    private int vlad = -1, grisha = -1, artem = -1;
    private String[] dialogue;
    private int line;
    private float lineTime;
    private volatile String subtitle;
    /**
     * Bitmask of queued `Clip.bit` values; it is saved along with the stage.
     */
    private int pendingClips;
    private boolean arrivalSeen, directorEnding;

    BirthdayScenario(NpcSystem cast) {
        this.cast = cast;
        mark = new MarkEncounter(cast);
    }

    Stage stage() { return stage; }
    String subtitle() { return subtitle; }

    NpcSystem.Actor vladActor() { return cast.find(vlad); }
    NpcSystem.Actor grishaActor() { return cast.find(grisha); }

    /**
     * Mark counts as tamed from `MARK_NOTE` onward, the first stage with `collected` at 1 or more.
     */
    boolean hasTamedMark() { return stage.collected >= 1; }

    boolean hasUnreadSeryogaNote() { return stage == Stage.MARK_NOTE; }

    /** True if the saved state is at the unread-note stage. */
    static boolean savesUnreadSeryogaNote(int saved) {
        return (saved & STAGE_MASK) == Stage.MARK_NOTE.saveCode;
    }

    /** Marks Seryoga's note as read and moves on to finding him. */
    synchronized boolean readSeryogaNote() {
        if (!hasUnreadSeryogaNote()) return false;
        advance(Stage.SERYOGA, null);
        return true;
    }

    /** Returns the clip id if it may still be replayed at the current stage, else null. */
    synchronized String restorableClip(String id) {
        // Reloading into Artem's wake-up clip after the stage has already reached `GRISHA_CALL`
        // steps the stage back, so finishing the clip advances it again.
        if (Clip.ARTEM_WAKES.id.equals(id)) {
            if (stage == Stage.GRISHA_CALL) stage = Stage.ARTEM_WAKING;
            if (stage != Stage.ARTEM_WAKING) return null;
        }
        // Likewise, replaying the balcony clip at `CANAL_SNAKE` returns the stage to
        // `DENIS_ROUTE`.
        if (Clip.GRISHA_BALCONY.id.equals(id) && stage == Stage.CANAL_SNAKE)
            stage = Stage.DENIS_ROUTE;
        // Stage-bound clips replay only at their own stage, and the hall clip never replays;
        // `finishHall` drives it instead.
        if ((Clip.PARK_MARK.id.equals(id) && stage != Stage.MARK_CHASE)
                || Clip.MARK_BOND.id.equals(id) && stage != Stage.MARK_TAME
                || Clip.SERYOGA_ASH_TRAY.id.equals(id)
                && stage != Stage.SERYOGA_REVEAL
                && stage != Stage.POCKET_ROUTE
                || Clip.GRISHA_HALL.id.equals(id)) return null;
        for (Clip clip : CLIPS) {
            if (clip.id.equals(id)) return id;
        }
        return null;
    }

    /**
     * Nothing is pending and arrival is unseen, so the save is the bare stage code, which
     * `restoreState` reads in its non-clip branch.
     */
    synchronized int saveState() {
        int clips = pendingClips | (arrivalSeen ? ARRIVAL_SEEN : 0);
        if (clips == 0) return stage.saveCode;
        // Bit 30 marks a save that also carries clip bits.
        return SAVE_FORMAT | clips | stage.saveCode;
    }

    /** Save state as if the given cutscene had already finished. */
    synchronized int saveAfterCutscene(String clip) {
        // Only the stage bits change; the clip bits still include the named clip if it has not
        // been polled, in which case `stageAfterCutscene` keeps the current stage.
        return saveState() & ~STAGE_MASK
                | stageAfterCutscene(clip).saveCode;
    }

    synchronized float[] saveMarkChase() {
        return stage.chasingMark() ? mark.snapshotChase() : null;
    }

    synchronized void restoreMarkChase(float[] saved) {
        if (stage.chasingMark())
            mark.restoreChase(saved, stage.chaseLeg());
    }

    /**
     * Clears every story actor and all transient state first, so an unreadable save leaves a fresh
     * game at `VLAD`.
     */
    synchronized void restoreState(int saved) {
        cast.removeStoryActor(vlad);
        mark.reset();
        cast.removeStoryActor(grisha);
        cast.removeStoryActor(artem);
        artem = grisha = vlad = -1;
        dialogue = null;
        subtitle = null;
        pendingClips = 0;
        directorEnding = arrivalSeen = false;
        stage = Stage.VLAD;
        // A negative clip-format value is rejected, and the fresh state stays in place.
        boolean clipFormat = (saved & SAVE_FORMAT) != 0;
        if (clipFormat && (saved & ~SAVE_MASK) != 0) return;
        // A bare-code save whose value matches no `saveCode` (anything above 31, for instance)
        // also leaves the stage at `VLAD`.
        int code = clipFormat ? (saved & STAGE_MASK) : saved;
        for (Stage candidate : Stage.values()) {
            if (candidate.saveCode != code) continue;
            stage = candidate;
            if (clipFormat) {
                // The hall clip is never restored pending, because only `finishHall` consumes it.
                pendingClips = (saved & CLIP_MASK) & ~Clip.GRISHA_HALL.bit;
                // Only keep stage-bound clips that belong to the restored stage.
                if (candidate != Stage.MARK_TAME)
                    pendingClips &= ~Clip.MARK_BOND.bit;
                if (candidate != Stage.MARK_CHASE)
                    pendingClips &= ~Clip.PARK_MARK.bit;
                if (candidate != Stage.SERYOGA_REVEAL && candidate != Stage.POCKET_ROUTE)
                    pendingClips &= ~Clip.SERYOGA_ASH_TRAY.bit;
                // A save at `GRISHA_CALL` with Artem's clip still pending resumes one stage
                // earlier, so that completing the clip reaches `GRISHA_CALL` again.
                if (candidate == Stage.GRISHA_CALL
                        && (pendingClips & Clip.ARTEM_WAKES.bit) != 0)
                    stage = Stage.ARTEM_WAKING;
                // Tests `stage`, not `candidate`, so the Artem clip survives only when the stage
                // was stepped back on the line before.
                if (stage != Stage.ARTEM_WAKING)
                    pendingClips &= ~Clip.ARTEM_WAKES.bit;
                // The same rollback applies to the balcony clip: if it is still pending at
                // `CANAL_SNAKE`, the restore lands on `DENIS_ROUTE`.
                if (candidate == Stage.CANAL_SNAKE
                        && (pendingClips & Clip.GRISHA_BALCONY.bit) != 0)
                    stage = Stage.DENIS_ROUTE;
                // The arrival flag is read only from clip-format saves; a bare-code save implies
                // it was unset.
                arrivalSeen = (saved & ARRIVAL_SEEN) != 0;
            }
            return;
        }
    }

    /**
     * Queues the opening clip at most once, and only before Vlad has been spoken to.
     */
    synchronized void queueArrival() {
        if (stage != Stage.VLAD || arrivalSeen) return;
        arrivalSeen = true;
        queue(Clip.ARRIVAL);
    }

    /**
     * Returns one clip id and clears its bit; the caller plays it and later reports it through
     * `completeClip`.
     */
    synchronized String pollClip() {
        if (pendingClips == 0) return null;
        for (Clip clip : CLIPS) {
            if ((pendingClips & clip.bit) == 0) continue;
            pendingClips &= ~clip.bit;
            return clip.id;
        }
        return null;
    }

    synchronized void completeClip(String id) {
        stage = stageAfterCutscene(id);
    }

    /**
     * Advances only when `id` matches the stage's `finishesWith` and that clip has already been
     * polled. Otherwise it returns the current stage unchanged, so a mismatched or early report
     * does nothing. The party stages chain from one to the next: party → ending → epilogue →
     * credits → post-credits → complete.
     */
    private Stage stageAfterCutscene(String id) {
        Clip expected = stage.finishesWith;
        if (expected == null || !expected.id.equals(id)
                || (pendingClips & expected.bit) != 0) return stage;
        return switch (stage) {
            case MARK_TAME -> Stage.MARK_NOTE;
            case SERYOGA_REVEAL -> Stage.POCKET_ROUTE;
            case ARTEM_WAKING -> Stage.GRISHA_CALL;
            case CANAL_POUR -> Stage.DENIS_HOME;
            case PARTY_DIRECTOR -> Stage.ENDING_DIRECTOR;
            case PARTY_FIRED -> Stage.ENDING_FIRED;
            case ENDING_DIRECTOR, ENDING_FIRED -> Stage.EPILOGUE;
            case EPILOGUE -> Stage.CREDITS;
            case CREDITS -> Stage.POST_CREDITS;
            case POST_CREDITS -> Stage.COMPLETE;
            default -> stage;
        };
    }

    /** Chooses which ending the party leads to. */
    synchronized void setDirectorEnding(boolean selected) { directorEnding = selected; }

    private void queue(Clip clip) { pendingClips |= clip.bit; }

    /**
     * Reads the volatile stage once, so the tick count and the objective come from the same stage
     * even without the lock.
     */
    String checklist() {
        Stage current = stage;
        StringBuilder text = new StringBuilder(current.progress);
        for (int i = 0; i < FRIENDS.length; i++) {
            text.append('\n').append(i < current.collected ? "☑ " : "☐ ")
                    .append(FRIENDS[i]);
        }
        return text.append("\n\n").append(current.objective).toString();
    }

    synchronized void update(float dt, Runner runner, boolean onFoot) {
        update(dt, runner, onFoot, 1f);
    }

    /**
     * `vladDance` is Vlad's target dance weight; the overload that omits it passes 1.
     */
    synchronized void update(float dt, Runner runner, boolean onFoot,
            float vladDance) {
        updateDialogue(dt);
        updateArtem(runner);
        if (vlad < 0 && near(runner, VLAD_X, VLAD_Z, ACTOR_RANGE))
            vlad = cast.spawn(NpcSystem.Kind.STORY, VLAD_X, VLAD_Z, 0.9f,
                    VLAD_APPEARANCE);
        NpcSystem.Actor standaloneVlad = vladActor();
        // Exponential smoothing toward the target at rate 6 per second, with the factor capped at
        // 1. At dt = 1/60 each frame closes 10% of the gap.
        if (standaloneVlad != null)
            standaloneVlad.storyDance +=
                    (vladDance - standaloneVlad.storyDance)
                            * Math.min(1f, dt * 6f);
        // Mark waits at the first route point, runs the current chase leg, bonds in place, or
        // follows once tamed; before `MARK` he gets no call.
        if (stage == Stage.MARK) {
            mark.waitAtPark(runner, MarkEncounter.ROUTES[0][0]);
        } else if (stage.chasingMark()) {
            mark.pursue(dt, runner, stage.chaseLeg(), onFoot);
        } else if (stage == Stage.MARK_TAME) {
            mark.bond(runner);
        } else if (hasTamedMark()) {
            mark.follow(dt, runner, onFoot);
        }
        // Grisha uses appearance 6 both here and in the spawn below; the check stops a second
        // Grisha from appearing while Mark's guest already has that appearance.
        NpcSystem.Actor escortedGrisha = mark.guest();
        // No standalone Grisha while Mark is already carrying him.
        if (grisha < 0 && stage.hasGrishaCompanion()
                && (escortedGrisha == null || escortedGrisha.appearance != 6)
                && near(runner, GRISHA_LANDING_X, GRISHA_LANDING_Z,
                ACTOR_RANGE))
            grisha = cast.spawn(NpcSystem.Kind.STORY, GRISHA_LANDING_X,
                    GRISHA_LANDING_Z, GRISHA_LANDING_HEADING, 6);
    }

    /** Keeps Artem at the clinic bench: asleep until woken, awake while Grisha is called. */
    private void updateArtem(Runner runner) {
        // Artem sleeps while fewer than three friends are collected, which covers `ARTEM_WAKING`.
        // He stays awake only at `GRISHA_CALL` and is removed at every later stage.
        boolean asleep = stage.collected < FRIENDS.length - 1;
        if (!asleep && stage != Stage.GRISHA_CALL) {
            if (artem >= 0) cast.removeStoryActor(artem);
            artem = -1;
            return;
        }
        NpcSystem.Actor current = cast.find(artem);
        // An existing actor in the right sleep state is kept even when the player is far away; one
        // in the wrong state is replaced.
        if (current != null && current.storyAsleep == asleep) return;
        if (current != null) cast.removeStoryActor(artem);
        artem = -1;
        // Nothing respawns until the player comes within `ACTOR_RANGE` of the clinic.
        if (!near(runner, CLINIC_X, CLINIC_Z, ACTOR_RANGE)) return;
        float x = asleep ? -91.344f : -90.66f;
        float z = asleep ? -248.07f : -247.21f;
        float heading = asleep ? 0f : 1.08f;
        artem = cast.spawn(NpcSystem.Kind.STORY, x, z, heading, 7);
        NpcSystem.Actor spawned = cast.find(artem);
        if (spawned != null) spawned.storyAsleep = asleep;
    }

    synchronized boolean approach(Runner runner, boolean available) {
        // Only these two stages trigger by walking into the marker; every other stage needs an
        // explicit `interact`.
        return (stage == Stage.DENIS_ROUTE || stage == Stage.CANAL_SNAKE)
                && interact(runner, available);
    }

    synchronized String action(Runner runner, boolean available) {
        // Returns the prompt text only when `interact` would succeed right now.
        return canInteract(runner, available) ? stage.action : null;
    }

    /** Action offered while riding Mark on the pocket-route stage. */
    synchronized String mountedPocketRouteAction(Runner runner, boolean available) {
        // This is the only prompt offered while mounted; the unmounted `action` is still subject
        // to `canInteract`'s ground checks.
        return mark.riding() && stage == Stage.POCKET_ROUTE
                && canInteract(runner, available) ? stage.action : null;
    }

    String mountedPocketHint(Runner runner, float yaw, boolean available) {
        // Not synchronized: it reads the volatile stage, and `pocketHint` returns null outside
        // pocket-route stages.
        return available && mark.riding()
                ? stage.pocketHint(runner.x, runner.z, yaw) : null;
    }

    synchronized boolean interact(Runner runner, boolean available) {
        // Fails with no change when the player is out of reach or not on the ground.
        if (!canInteract(runner, available)) return false;
        NpcSystem.Actor actor = speaker();
        // The speaker turns to face the player before the switch, even for a stage the switch then
        // rejects.
        if (actor != null) cast.faceStoryActor(actor, runner);

        switch (stage) {
            case VLAD -> advance(Stage.MARK, Clip.VLAD_DANCE);
            case MARK -> advance(Stage.MARK_CHASE, Clip.PARK_MARK);
            case MARK_CHASE -> {
                mark.startNextRun();
                advance(Stage.MARK_CHASE_LAST, null,
                        "Денис: Вывернулся! Догоню тебя на повороте.");
            }
            case MARK_CHASE_LAST -> {
                mark.bond(runner);
                advance(Stage.MARK_TAME, Clip.MARK_BOND);
            }
            case SERYOGA -> advance(Stage.SERYOGA_REVEAL, Clip.SERYOGA_ASH_TRAY);
            case POCKET_ROUTE -> advance(Stage.CLINIC_BENCH, Clip.POCKET_ROUTE,
                    "Серёга: Справа пепельница. Я там сидел.",
                    "Серёга: Возьми все ВкусВиллы и Ozon Fresh, чтобы остаться директором.");
            case CLINIC_BENCH -> advance(Stage.BAKERY_LIZA, Clip.CLINIC_BENCH,
                    "Денис: Артём, просыпайся!",
                    "Серёга: Так не встанет. Возьми хлеб у Лизы.");
            case BAKERY_LIZA -> advance(Stage.ARTEM_WAKE, Clip.BAKERY_LIZA);
            case ARTEM_WAKE -> advance(Stage.ARTEM_WAKING, Clip.ARTEM_WAKES);
            case GRISHA_CALL -> advance(Stage.GRISHA_WAIT, Clip.GRISHA_CALL);
            case GRISHA_WAIT -> advance(Stage.GRISHA_HALL, Clip.GRISHA_WAIT,
                    "Прошло ещё пятнадцать минут.",
                    "Денис: Пойду постучу.");
            // Queues the hall clip but does not advance; `finishHall` later clears the clip and
            // moves the story on, and clearing the dialogue drops any leftover lines.
            case GRISHA_HALL -> {
                dialogue = null;
                subtitle = null;
                queue(Clip.GRISHA_HALL);
            }
            case VLAD_AGAIN -> advance(Stage.GRISHA_BALCONY, Clip.VLAD_AGAIN);
            case GRISHA_BALCONY -> advance(Stage.DENIS_ROUTE, Clip.GRISHA_BALCONY,
                    "Гриша: Вот что значит летать на ушах!",
                    "Денис: Все в сборе. Поехали ко мне.");
            case DENIS_ROUTE -> advance(Stage.CANAL_SNAKE, null);
            case CANAL_SNAKE -> advance(Stage.CANAL_BUCKET, Clip.CANAL_LIFT);
            case CANAL_BUCKET -> advance(Stage.CANAL_DOUSE, Clip.CANAL_BUCKET,
                    "Денис набрал холодную воду.");
            case CANAL_DOUSE -> advance(Stage.CANAL_POUR, Clip.CANAL_SNAKE);
            // Queues the whole finale at once. Declaration order in `Clip` plays it as door,
            // party, ending, epilogue, credits, post-credits, and each cutscene stage advances as
            // its clip completes.
            case DENIS_HOME -> {
                advance(directorEnding ? Stage.PARTY_DIRECTOR : Stage.PARTY_FIRED,
                        Clip.DENIS_DOOR);
                queue(Clip.DENIS_PARTY);
                queue(directorEnding ? Clip.ENDING_DIRECTOR : Clip.ENDING_FIRED);
                queue(Clip.EPILOGUE);
                queue(Clip.CREDITS);
                queue(Clip.POST_CREDITS);
            }
            default -> { return false; }
        }
        return true;
    }

    private boolean canInteract(Runner runner, boolean available) {
        // The phone call needs only `available`, with no position or ground checks.
        if (stage.phoneAction()) return available;
        // The player must be standing still on the ground, not fallen or climbing, at a stage that
        // has a marker.
        if (!available || !runner.grounded || runner.fallen || runner.climb.active()
                || !stage.hasMarker()) return false;
        // Talk stages measure reach to the actor and chase stages ask Mark; every other stage
        // checks reach to its fixed marker.
        return switch (stage) {
            case VLAD, MARK, VLAD_AGAIN -> cast.storyActorInReach(speaker(), runner, TALK_RANGE);
            case MARK_CHASE, MARK_CHASE_LAST -> mark.canCatch(runner, stage.chaseLeg());
            default -> markerInReach(runner, stage);
        };
    }

    /**
     * Counterpart to the `GRISHA_HALL` case in `interact`. It returns false at any other stage, so
     * it is safe to call repeatedly.
     */
    synchronized boolean finishHall() {
        if (stage != Stage.GRISHA_HALL) return false;
        pendingClips &= ~Clip.GRISHA_HALL.bit;
        advance(Stage.VLAD_AGAIN, null);
        return true;
    }

    private NpcSystem.Actor speaker() {
        return switch (stage) {
            case VLAD, VLAD_AGAIN -> cast.find(vlad);
            case MARK, MARK_CHASE, MARK_CHASE_LAST -> mark.actor();
            default -> null;
        };
    }

    private static boolean markerInReach(Runner runner, Stage target) {
        // Pouring needs the player within 0.65; every other marker accepts 2.45.
        float range = target == Stage.CANAL_DOUSE ? CANAL_POUR_REACH : TALK_RANGE;
        if (!near(runner, target.x, target.z, range)) return false;
        World w = runner.world;
        float goalY = w.floorNear(target.x, target.z, target.y);
        // The floor at the marker must lie within 0.45 of the player's height, and both spots must
        // be walkable.
        if (Math.abs(goalY - runner.y) > LEVEL_RANGE
                || !w.walkable(target.x, target.z, goalY)
                || !w.walkable(runner.x, runner.z, runner.y)) return false;
        float dx = target.x - runner.x, dz = target.z - runner.z;
        // Samples the path about every 0.15 units, starting one step out from the player. For
        // example, a 2.4 distance gives 16 probes, each 0.6 above the interpolated floor with
        // radius 0.08; any solid hit blocks the interaction.
        int probes = Math.max(1, (int) Math.ceil(Math.hypot(dx, dz) / 0.15));
        for (int i = 1; i <= probes; i++) {
            float t = (float) i / probes;
            float y = runner.y + (goalY - runner.y) * t + 0.6f;
            if (w.solidAt(runner.x + dx * t, runner.z + dz * t, 0.08f, y)) return false;
        }
        return true;
    }

    /**
     * Lines start before the stage changes, so the subtitle shows in the same frame as the new
     * objective.
     */
    private void advance(Stage next, Clip clip, String... lines) {
        if (lines.length > 0) speak(lines);
        if (clip != null) queue(clip);
        stage = next;
    }

    private void speak(String[] lines) { dialogue = lines; line = 0; showLine(); }
    /**
     * Each line stays for 0.062 s per character with a 2 s minimum. For example, 20 characters
     * would give 1.24 s, so the line is held for 2 s, while 40 characters give 2.48 s.
     */
    private void showLine() { subtitle = dialogue[line]; lineTime = Math.max(2f, subtitle.length() * 0.062f); }
    private void updateDialogue(float dt) {
        if (dialogue == null) return;
        // Counts down the current line; once it expires, the next line shows, or the subtitle
        // clears after the last one.
        if ((lineTime -= dt) > 0f) return;
        if (++line < dialogue.length) showLine();
        else dialogue = null;
        if (dialogue == null) subtitle = null;
    }

    private static boolean near(Runner runner, float x, float z, float radius) {
        float dx = x - runner.x, dz = z - runner.z;
        // Compares squared distances, which avoids a square root; a point exactly at `radius`
        // counts as near.
        return dx * dx + dz * dz <= radius * radius;
    }
}
