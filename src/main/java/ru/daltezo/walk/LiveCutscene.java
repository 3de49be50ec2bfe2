/*
 * Plays back one scripted scene: the Shot enum fixes each clip's id, length in seconds, whether it
 * counts as authored, and its timed caption cues, while an instance tracks how far playback has
 * got. A caller creates an instance at a saved position, calls advance each frame and then
 * frameRendered, which is the only place that marks the scene finished. Every other query (fade,
 * camera weight, captions, the compose and blend helpers) derives its eased values from the same
 * time and skip age. Time advances by frame delta, or by a reported audio position while following
 * audio, and a requested skip starts a fixed-length return blend. The volatile fields make the
 * time, skip and audio flags visible across threads.
 */
package ru.daltezo.walk;

final class LiveCutscene {
    /**
     * Length in seconds of the blend back after a skip; fade, cameraWeight and markTrust ease over
     * it, and frameRendered finishes once skipAge reaches it.
     */
    private static final float RETURN_SECONDS = 0.48f;
    /**
     * Seconds of audio that does not move forward before advance stops following audio and falls
     * back to frame time.
     */
    private static final float AUDIO_STALL_TIMEOUT = 3.0f;
    /**
     * Current revision of the cue timings; resumePosition rewrites positions recorded under lower
     * revisions, and 13 is the highest threshold it checks.
     */
    static final int TIMELINE_REVISION = 13;

    /**
     * Cue start and end are seconds from the start of the shot, and each shot lists its cues in
     * start order, which currentCue relies on because it returns the first match.
     */
    enum Shot {
        OPENING("arrival", 8.6f,
                new Cue(0.8f, 4.5f, Speaker.NONE, "У Дениса день рождения. Собрать четырёх друзей."),
                new Cue(4.65f, 8.44f, Speaker.NONE,
                        "Влад у заднего входа Плазы. Он подскажет, где искать Марка.")),

        VLAD_FIRST("vlad_dance", 9.2f,
                new Cue(2.25f, 4.45f, Speaker.DENIS, "Денис: Ты не знаешь, где пацаны?"),
                new Cue(4.65f, 8.15f, Speaker.VLAD, "Влад: В парке много собак. Посмотри, не затерялся ли там Марк.")),

        VLAD_RETURN("vlad_again", 12.5f,
                new Cue(1.38f, 4.94f, Speaker.DENIS, "Денис: Влад, одолжи мне одну девушку. Надо выманить Гришу."),
                new Cue(5.07f, 7.46f, Speaker.VLAD, "Влад: Садись с Денисом, помоги ему."),
                new Cue(7.59f, 10.07f, Speaker.GIRL, "Подруга Влада: Хорошо, Денис. На Марке сяду за тобой.")),

        MARK_MEET("park_mark", 4.3f,
                new Cue(0.36f, 2.15f, Speaker.DENIS, "Денис: Марк? Иди сюда!"),
                new Cue(2.24f, 4.23f, Speaker.DENIS, "Денис: Опять рванёт. За ним!")),

        MARK_BOND("mark_bond", 9.05f,
                new Cue(0.33f, 2.82f, Speaker.DENIS, "Денис: Спокойно, Марк. Видишь, я свой."),
                new Cue(2.97f, 5.49f, Speaker.DENIS, "Денис: Молодец. Поедем вместе за Серёгой."),
                new Cue(5.72f, 8.91f, Speaker.MARK, "Марк: Серёга просил передать тебе записку. Держи.")),

        SERYOGA("seryoga_ashtray", 34.5f,
                new Cue(0.8f, 2.95f, Speaker.NONE, "Улица Кленовая, 7"),
                new Cue(2.98f, 5.7f, Speaker.SERYOGA, "Серёга: Ну ёбаный в рот! Я тут, блять, сижу нахуй!"),
                new Cue(5.76f, 7.71f, Speaker.PASSERBY, "Прохожий: Ебать, пепельница разговаривает."),
                new Cue(7.8f, 9.63f, Speaker.DENIS, "Денис: Серёга? Ты куда пропал?"),
                new Cue(9.8f, 13.3f, Speaker.SERYOGA, "Серёга: Да я джинна нахуй послал. Он меня и уменьшил."),
                new Cue(13.52f, 15.33f, Speaker.SERYOGA, "Серёга: Ну, за удачу."),
                new Cue(16.27f, 18.27f, Speaker.DENIS, "Денис: Как тебе вернуть рост?"),
                new Cue(18.49f, 21.99f, Speaker.SERYOGA, "Серёга: Артём навайбкодит зелье. Он у поликлиники."),
                new Cue(22.19f, 25.83f, Speaker.SERYOGA, "Серёга: У него медкомиссия. Ищи у входа, возле лавочки."),
                new Cue(26.07f, 28.87f, Speaker.DENIS, "Денис: Лезь в нагрудный карман. Вместе его найдём."),
                new Cue(29.08f, 31.74f, Speaker.SERYOGA, "Серёга: Меня спроси, если собьёшься."),
                new Cue(31.95f, 33.93f, Speaker.SERYOGA, "Серёга: Карман только не застёгивай!")),

        /**
         * Constants that pass true here are authored: fade only works for them, cameraWeight pins
         * them to full weight, and resumePosition restarts them for revision 0.
         */
        POCKET_ROUTE("pocket_route", 8.96f, true,
                new Cue(0.06f, 2.28f, Speaker.SERYOGA, "Серёга: Захвати все «ВкусВиллы» и «Ozon Fresh»."),
                new Cue(2.35f, 3.55f, Speaker.DENIS, "Денис: А если не захвачу?"),
                new Cue(3.63f, 6.43f, Speaker.SERYOGA, "Серёга: Уволят, и меня из кармана вытряхнут."),
                new Cue(6.51f, 8.65f, Speaker.SERYOGA, "Серёга: Стой-стой-стой-стой, я перепутал поворот.")),

        CLINIC_BENCH("clinic_bench", 6.64f, true,
                new Cue(0.83f, 2.52f, Speaker.DENIS, "Денис: Артём? Ты меня слышишь?"),
                new Cue(2.61f, 3.58f, Speaker.PASSERBY, "Медсестра: С утра лежит."),
                new Cue(3.65f, 6.33f, Speaker.SERYOGA, "Серёга: Возьми хлеб у Лизы. От запаха проснётся.")),

        BAKERY_LIZA("bakery_liza", 6.7f, true,
                new Cue(0.75f, 2.54f, Speaker.LIZA, "Лиза: Артём снова ебало топит?"),
                new Cue(2.7f, 5.47f, Speaker.DENIS, "Денис: Да он уже в сиськи сопли напускал.")),

        ARTEM_WAKES("artem_wakes", 13.2f, true,
                new Cue(0.6667f, 2.375f, Speaker.DENIS, "Денис: Артём, я хлеб принёс."),
                new Cue(2.53f, 5.03f, Speaker.ARTEM, "Артём: Поднимите мои сиськи."),
                new Cue(5.09f, 6.53f, Speaker.ARTEM, "Артём: О, вот теперь и вижу."),
                new Cue(6.85f, 10.69f, Speaker.ARTEM, "Артём: Пройду медкомиссию и навайбкодю зелье."),
                new Cue(10.81f, 13.05f, Speaker.ARTEM, "Артём: На дне рождения излечу этого пиздюшка.")),

        GRISHA_CALL("grisha_call", 8.9f,
                new Cue(0.22f, 3.99f, Speaker.DENIS, "Денис: Гриш, я от поликлиники иду к тебе. Давай навстречу."),
                new Cue(4.24f, 5.97f, Speaker.GRISHA, "Гриша: Да, щас выйду. Погоди."),
                new Cue(6.26f, 8.23f, Speaker.GRISHA, "Гриша: Пятнадцать минут — и я буду.")),

        GRISHA_WAIT("grisha_wait", 7.27f, true,
                new Cue(0.0f, 1.5f, Speaker.NONE, "15 минут спустя"),
                new Cue(1.67f, 4.55f, Speaker.SERYOGA, "Серёга: Этот пидор, блять, как всегда опаздывает нахуй."),
                new Cue(4.79f, 6.97f, Speaker.SERYOGA, "Серёга: Пятый подъезд, шестой этаж.")),

        GRISHA_HALL("grisha_hall", 3.9f,
                new Cue(0.18f, 3.68f, Speaker.SERYOGA, "Серёга: Гриша девушек до паники боится. Разъеби их.")),

        GRISHA_BALCONY("grisha_balcony", 14.1f, true,
                new Cue(0.0f, 1.9583f, Speaker.NONE, "Берёзовая, 22 · Подъезд 5 · 6-й этаж"),
                new Cue(2.68f, 6.47f, Speaker.WOMAN, "Женщина: А-а-а!"),
                new Cue(7.72f, 9.31f, Speaker.GRISHA, "Гриша: Да ну нахуй!"),
                new Cue(12.24f, 14.1f, Speaker.GRISHA, "Гриша: Денис, ну ты что, совсем ебанутый, что ли?")),

        CANAL_LIFT("canal_lift", 18.876001f, true,
                new Cue(0.18f, 4.56f, Speaker.SERYOGA, "Серёга: Это Ёрмунганд из God of War. Денис, попробуй его поднять."),
                new Cue(4.8f, 5.95f, Speaker.DENIS, "Денис: Раз… два…"),
                new Cue(6.4f, 9.06f, Speaker.SERYOGA, "Серёга: Хули ты думал? 35 тонн."),
                new Cue(9.14f, 10.91f, Speaker.GRISHA, "Гриша: Марк, ну-ка подойди, понюхай."),
                new Cue(12.125999f, 13.776001f, Speaker.MARK, "Марк: Это хуй!"),
                new Cue(14.676001f, 18.516f, Speaker.SERYOGA, "Серёга: Чтобы его уменьшить, полей холодной водой. Стопроцентная тактика.")),

        CANAL_BUCKET("canal_bucket", 10.25f, true,
                new Cue(1.125f, 2.375f, Speaker.DENIS, "Денис: Сейчас наберу воды."),
                new Cue(5.78f, 6.56f, Speaker.GRISHA, "Гриша: Держи ровно."),
                new Cue(6.63f, 8.08f, Speaker.SERYOGA, "Серёга: Теперь обратно к змею.")),

        CANAL_SNAKE("canal_snake", 6.95f, true,
                new Cue(0.15f, 1.68f, Speaker.SERYOGA, "Серёга: Ведро наготове?"),
                new Cue(2.11f, 3.49f, Speaker.DENIS, "Денис: Сейчас полью."),
                new Cue(5.16f, 6.88f, Speaker.PASSERBY, "Рыбак: Теперь на удочку можно.")),

        DENIS_DOOR("denis_door", 7.95f, true,
                new Cue(0.0f, 3.25f, Speaker.NONE, "Кленовая, 10 · Подъезд 6"),
                new Cue(3.25f, 4.7083f, Speaker.DENIS, "Денис: Ну вот, пришли."),
                new Cue(5.8f, 6.97f, Speaker.MARK, "Марк: Все на месте?"),
                new Cue(7.04f, 7.94f, Speaker.DENIS, "Денис: Заходите.")),

        DENIS_PARTY("denis_party", 6.7f, true,
                new Cue(0.0f, 1.7083f, Speaker.NONE, "Квартира Дениса"),
                new Cue(1.7083f, 3.4583f, Speaker.DENIS, "Денис: Все собрались. Начинаем!"),
                new Cue(3.4583f, 5.2083f, Speaker.GRISHA, "Гриша: Я даже уши не задел в дверях."),
                new Cue(5.2083f, 6.67f, Speaker.NONE, "Все: С днём рождения!")),

        ENDING_DIRECTOR("ending_director", 14.6f, true,
                new Cue(0.2f, 1.85f, Speaker.NONE, "Все территории собраны"),
                new Cue(2.15f, 5.78f, Speaker.DENIS, "Денис: Все точки наши. Я всё ещё директор «Яндекс Лавки»!")),

        ENDING_FIRED("ending_fired", 15.0f, true,
                new Cue(0.13f, 2.3f, Speaker.NONE, "Территории собраны не все"),
                new Cue(2.34f, 5.44f, Speaker.DENIS, "Денис: Меня уволили. Из запасов батон и водка."),
                new Cue(11.14f, 14.2f, Speaker.DENIS, "Денис: Марк! Я не про это занюхивать говорил.")),

        EPILOGUE("epilogue", 17.968f, true,
                new Cue(0.4583f, 2.9583f, Speaker.ARTEM, "Артём: Я же говорил, что я навайбкодю зелье."),
                new Cue(2.9583f, 5.625f, Speaker.DENIS, "Денис: Погоди. Ты его прямо сейчас сцеживаешь?"),
                new Cue(5.625f, 7.9583f, Speaker.ARTEM, "Артём: Да. Держи, Серёга, пока свежее."),
                new Cue(13.0347f, 14.96f, Speaker.SERYOGA, "Серёга: Да мне и в кармане заебись было."),
                new Cue(15.0f, 17.33f, Speaker.GRISHA, "Гриша: Да ты бы к Денису в очко залез.")),

        CREDITS("credits", 9.45f, true,
                new Cue(0.1f, 2.42f, Speaker.NONE, "Жемчужная Плаза · Собрать пацанов")),

        POST_CREDITS("post_credits", 7.0f, true,
                new Cue(0.1f, 1.2f, Speaker.NONE, "Чуть раньше, у КБ"),
                new Cue(1.2f, 3.86f, Speaker.SERYOGA, "Серёга: Джинна встретите? Пошлите его нахуй!"),
                new Cue(4.0f, 6.86f, Speaker.SERYOGA, "Серёга: Ну что, до встречи во второй части!")),

        HAT_SHOP("hat_shop", 11.5f,
                new Cue(0.62f, 5.08f, Speaker.DENIS, "Денис: Я хочу какую-то шапку, там не въебательскую, необычную очень."),
                new Cue(5.52f, 7.74f, Speaker.HAT_VENDOR, "Продавщица: Может вам папаху?"),
                new Cue(8.31f, 10.55f, Speaker.DENIS, "Денис: По пизде себе дай, дура.")),

        CHALK_CIRCLE("chalk_circle", 5.6f,
                new Cue(2.25f, 3.85f, Speaker.WOMAN, "Женщина: Ну ты и тряпка")),

        CANAL_FISHERMAN("canal_fisherman", 6.125f, true,
                new Cue(3.14f, 4.86f, Speaker.PASSERBY, "Рыбак: Хуй вам, а не каноэ!"));

        /**
         * values() is cached once so forClip does not copy the constant array on every lookup.
         */
        private static final Shot[] ALL = values();

        final String id;
        final float duration;
        /**
         * False for every constant built with the three-argument constructor.
         */
        final boolean authored;
        /**
         * The varargs array is stored as given; each cue covers start inclusive to end exclusive.
         */
        final Cue[] cues;

        Shot(String id, float duration, Cue... cues) {
            this(id, duration, false, cues);
        }

        Shot(String id, float duration, boolean authored, Cue... cues) {
            this.id = id;
            this.duration = duration;
            this.authored = authored;
            this.cues = cues;
        }

        /**
         * Only these three shots map to an easter egg; every other shot returns null.
         */
        EasterEggProgress.Egg easterEgg() {
            switch (this) {
                case HAT_SHOP:
                    return EasterEggProgress.Egg.HAT_SHOP;
                case CHALK_CIRCLE:
                    return EasterEggProgress.Egg.CHALK_CIRCLE;
                case CANAL_FISHERMAN:
                    return EasterEggProgress.Egg.FISHERMAN;
                default:
                    return null;
            }
        }

        /**
         * Linear search by clip id; an unknown id, or null, matches nothing and returns null.
         */
        static Shot forClip(String id) {
            for (Shot shot : ALL) {
                if (shot.id.equals(id)) {
                    return shot;
                }
            }
            return null;
        }
    }

    enum Speaker {
        NONE,
        DENIS,
        VLAD,
        GIRL,
        SERYOGA,
        PASSERBY,
        ARTEM,
        GRISHA,
        LIZA,
        MARK,
        WOMAN,
        HAT_VENDOR
    }

    /**
     * Immutable timing and text of one caption line.
     */
    static final class Cue {
        final float start;
        final float end;
        final Speaker speaker;
        final String caption;

        Cue(float start, float end, Speaker speaker, String caption) {
            this.start = start;
            this.end = end;
            this.speaker = speaker;
            this.caption = caption;
        }
    }

    final Shot shot;
    /**
     * Only ever true for POCKET_ROUTE, whatever the caller passes.
     */
    private final boolean mountedPocketRoute;
    /**
     * Playback time in seconds, kept between 0 and the shot duration.
     */
    private volatile float time;
    private volatile boolean skipRequested;
    /**
     * Negative means no skip is in progress; advance sets it to 0 on the first frame after
     * requestSkip and then adds frame time.
     */
    private volatile float skipAge = -1.0f;
    /**
     * Camera weight captured when the skip began, which cameraWeight eases down to 0.
     */
    private float skipWeight;
    private volatile boolean finished;
    private volatile boolean followsAudio;
    /**
     * Last reported audio position in milliseconds.
     */
    private volatile int audioPosition;
    private volatile boolean firstFrameDrawn;
    /**
     * Seconds during which the audio did not move past the current time, with each frame's share
     * capped.
     */
    private float audioStall;
    /**
     * NaN until blendView first runs; afterwards it holds the previous frame's unwrapped turn.
     */
    private double cameraTurn = Double.NaN;

    LiveCutscene(Shot shot, int positionMillis) {
        this(shot, positionMillis, false);
    }

    LiveCutscene(Shot shot, int positionMillis, boolean mountedPocketRoute) {
        this.shot = shot;
        this.mountedPocketRoute = mountedPocketRoute && shot == Shot.POCKET_ROUTE;
        // The start is held at least 50 ms before the end so the first frameRendered does not
        // finish at once; with a duration of 8.6 s, 9000 ms becomes 8.55 s and -200 ms becomes 0.
        this.time = Math.max(0.0f, Math.min(shot.duration - 0.05f, positionMillis / 1000f));
    }

    // Maps a position saved under an older timeline revision onto the current
    // timeline; 0 restarts the shot from the beginning.
    static int resumePosition(Shot shot, int position, int timelineRevision) {
        // Null shots return 0. The blocks that follow restart the listed shots when the saved
        // revision is below each threshold; a shot listed under several thresholds restarts for
        // the highest one that applies.
        if (shot == null || (timelineRevision == 0 && (shot.authored || shot == Shot.SERYOGA))) {
            return 0;
        }
        if (timelineRevision < 3
                && (shot == Shot.OPENING || shot == Shot.VLAD_RETURN || shot == Shot.GRISHA_CALL
                || shot == Shot.GRISHA_HALL || shot == Shot.CANAL_LIFT)) {
            return 0;
        }
        if (timelineRevision < 4
                && (shot == Shot.SERYOGA || shot == Shot.POCKET_ROUTE || shot == Shot.CLINIC_BENCH
                || shot == Shot.ARTEM_WAKES || shot == Shot.GRISHA_WAIT)) {
            return 0;
        }
        if (timelineRevision < 5
                && (shot == Shot.ARTEM_WAKES || shot == Shot.DENIS_DOOR || shot == Shot.DENIS_PARTY)) {
            return 0;
        }
        if (timelineRevision < 6
                && (shot == Shot.GRISHA_WAIT || shot == Shot.DENIS_DOOR)) {
            return 0;
        }
        if (timelineRevision < 7
                && (shot == Shot.CANAL_LIFT || shot == Shot.CANAL_BUCKET || shot == Shot.CANAL_SNAKE
                || shot == Shot.DENIS_DOOR || shot == Shot.DENIS_PARTY)) {
            return 0;
        }
        if (timelineRevision < 8
                && (shot == Shot.CANAL_LIFT || shot == Shot.POST_CREDITS)) {
            return 0;
        }
        if (timelineRevision < 10
                && (shot == Shot.GRISHA_BALCONY || shot == Shot.ARTEM_WAKES)) {
            return 0;
        }
        if (timelineRevision < 11
                && (shot == Shot.OPENING || shot == Shot.GRISHA_BALCONY || shot == Shot.ENDING_FIRED)) {
            return 0;
        }
        // Calls saved below revision 13 keep their position but are capped at 4130 ms.
        if (timelineRevision < 13 && shot == Shot.GRISHA_CALL) {
            return Math.min(position, 4130);
        }
        // Positions past the old lift start are shifted by the 2176 ms added there.
        if (timelineRevision < 12 && shot == Shot.CANAL_LIFT && position > 8960) {
            // For example, revision 11 at 10000 ms becomes 12176 ms, and 18000 ms is capped to
            // 16700 before the shift, giving 18876 ms, the full current duration.
            return Math.min(position, 16700) + 2176;
        }
        // The drink beat grew from 560 ms by 2368 ms; scale positions inside it.
        if (timelineRevision < 9 && shot == Shot.EPILOGUE && position > 8120) {
            // For example, 8400 ms gives completed 0.5 and an old duration of 15600 ms, so the
            // result is 8400 + 1184 = 9584 ms; any position from 8680 ms gains the full 2368 ms.
            float completed = Math.min(1.0f, (position - 8120) / 560f);
            int oldDuration = Math.round((shot.duration - 2.368f) * 1000f);
            return Math.min(position, oldDuration) + Math.round(2368f * completed);
        }
        // Reached only after the earlier checks, so a shot they already reset never gets this far.
        if (timelineRevision < 2) {
            switch (shot) {
                case CREDITS:
                case BAKERY_LIZA:
                case GRISHA_BALCONY:
                case ENDING_DIRECTOR:
                case ENDING_FIRED:
                    return 0;
                default:
            }
        }
        // Positions with no matching rule are returned unchanged.
        return position;
    }

    boolean atVlad() {
        return shot == Shot.VLAD_FIRST || shot == Shot.VLAD_RETURN;
    }

    boolean atMark() {
        return shot == Shot.MARK_MEET || shot == Shot.MARK_BOND;
    }

    boolean atSeryoga() {
        return shot == Shot.SERYOGA;
    }

    boolean atHatShop() {
        return shot == Shot.HAT_SHOP;
    }

    boolean poursWater() {
        return shot == Shot.CANAL_SNAKE;
    }

    /**
     * Shots in this state give 0 from both fade and cameraWeight, so the regular game view stays
     * in control.
     */
    boolean inGameplay() {
        return mountedPocketRoute
                || poursWater() || shot == Shot.GRISHA_CALL || shot == Shot.GRISHA_HALL;
    }

    float seconds() {
        return time;
    }

    /**
     * The crowd is only allowed during the first 1.35 s of either Vlad shot, and only while no
     * skip has been requested.
     */
    boolean allowsCrowd() {
        return atVlad() && !skipRequested && time < 1.35f;
    }

    int position() {
        return Math.round(time * 1000f);
    }

    boolean finished() {
        return finished;
    }

    /**
     * A requested skip already counts as done for saving, even while its return blend is still
     * running.
     */
    boolean finishedForSave() {
        return finished || skipRequested;
    }

    /**
     * Only raises a flag; the next advance turns it into a running skip age.
     */
    void requestSkip() {
        skipRequested = true;
    }

    /**
     * Seeds the audio position with the current one, so advance holds time still and counts a
     * stall until a later position is reported.
     */
    void followAudio() {
        audioPosition = position();
        followsAudio = true;
    }

    boolean followsAudio() {
        return followsAudio;
    }

    /**
     * While following audio, audio waits until frameRendered has run at least once.
     */
    boolean readyToStartAudio() {
        return !followsAudio || firstFrameDrawn;
    }

    void setAudioPosition(int positionMillis) {
        audioPosition = positionMillis;
    }

    /**
     * From then on advance moves time by frame delta instead.
     */
    void continueWithoutAudio() {
        followsAudio = false;
    }

    /**
     * Unauthored and gameplay shots never fade. During a skip the fade rises from 0 to 1 over
     * RETURN_SECONDS; otherwise it is the larger of a fade-in over the first 0.22 s (at 0.11 s, 1
     * - 0.5 = 0.5) and a fade-out over the last 0.30 s.
     */
    float fade() {
        if (!shot.authored || inGameplay()) {
            return 0.0f;
        }
        if (skipAge >= 0.0f) {
            return smooth(skipAge / RETURN_SECONDS);
        }
        float in = 1.0f - smooth(time / 0.22f);
        // GRISHA_BALCONY gets no fade-out at its end.
        float out = shot == Shot.GRISHA_BALCONY
                ? 0.0f
                : smooth((time - shot.duration + 0.30f) / 0.30f);
        return Math.max(in, out);
    }

    /**
     * Exactly one clock applies per call: skip age while skipping, the audio position while
     * following audio, and frame delta otherwise.
     */
    void advance(float dt) {
        // The weight is captured before skipAge becomes non-negative, because cameraWeight
        // switches to the skip branch once it is; in the other order it would read the still-zero
        // skipWeight.
        if (skipRequested && skipAge < 0.0f) {
            skipWeight = cameraWeight();
            skipAge = 0.0f;
        }
        if (skipAge >= 0.0f) {
            skipAge += dt;
        } else if (followsAudio) {
            // Time only moves forward, so an audio position that stays put or goes back never
            // rewinds playback.
            float audioTime = Math.min(shot.duration, audioPosition / 1000f);
            if (audioTime > time) {
                time = audioTime;
                audioStall = 0.0f;
            } else {
                // Each frame adds at most 0.25 s, so a single long hitch cannot reach the 3 s
                // timeout; at least 12 stalled frames are needed.
                audioStall += Math.min(dt, 0.25f);
                if (audioStall >= AUDIO_STALL_TIMEOUT) {
                    continueWithoutAudio();
                }
            }
        } else {
            time = Math.min(shot.duration, time + dt);
        }
    }

    /**
     * Finishing is decided here rather than in advance, so the last state is drawn once before
     * finished becomes true.
     */
    void frameRendered() {
        if (followsAudio) {
            firstFrameDrawn = true;
        }
        if (time >= shot.duration || skipAge >= RETURN_SECONDS) {
            finished = true;
        }
    }

    /**
     * Gameplay shots give 0 and authored shots 1. Other shots ease in over 0.95 s (0.5 at 0.475 s)
     * and out over their final 1.25 s, or 0.50 s for MARK_BOND. SERYOGA starts at full weight, and
     * during a skip the captured weight eases down to 0.
     */
    float cameraWeight() {
        if (inGameplay()) {
            return 0.0f;
        }
        if (shot.authored) {
            return 1.0f;
        }
        if (skipAge >= 0.0f) {
            return skipWeight * (1.0f - smooth(skipAge / RETURN_SECONDS));
        }
        float in = shot == Shot.SERYOGA ? 1.0f : smooth(time / 0.95f);
        float out = smooth((time - (shot.duration - (shot == Shot.MARK_BOND ? 0.50f : 1.25f)))
                / (shot == Shot.MARK_BOND ? 0.50f : 1.25f));
        return in * (1.0f - out);
    }

    /**
     * Only OPENING walks: the value ramps in between 1.05 and 1.85 s, ramps out between 5.35 and
     * 6.25 s, and peaks at 0.64.
     */
    float walk() {
        if (shot != Shot.OPENING || skipAge >= 0.0f) {
            return 0.0f;
        }
        float entry = smooth((time - 1.05f) / 0.80f);
        float exit = 1.0f - smooth((time - 5.35f) / 0.90f);
        return 0.64f * entry * exit;
    }

    /**
     * VLAD_FIRST drops to 0.04 between 2.0 and 2.72 s. Any other shot takes the second curve,
     * dipping to 0.28 between 1.1 and 1.75 s and climbing back to 1 from 9.8 to 10.25 s.
     */
    float dance() {
        return shot == Shot.VLAD_FIRST
                ? 1.0f - 0.96f * smooth((time - 2.0f) / 0.72f)
                : 1.0f - 0.72f * smooth((time - 1.1f) / 0.65f)
                        * (1.0f - smooth((time - 9.8f) / 0.45f));
    }

    /**
     * Does not check the shot. Trust rises between 2.12 and 4.0 s, and during a skip it eases from
     * that value up to 1.
     */
    float markTrust() {
        float entry = smooth((time - 2.12f) / 1.88f);
        return skipAge < 0.0f ? entry : mix(entry, 1.0f, smooth(skipAge / RETURN_SECONDS));
    }

    float markPet() {
        if (shot != Shot.MARK_BOND || skipAge >= 0.0f) {
            return 0.0f;
        }
        return smooth((time - 0.6f) / 0.75f) * (1.0f - smooth((time - 2.42f) / 0.7f));
    }

    /**
     * Peaks at 0.64 between 6.35 and 9.70 s, and is 0 during a skip.
     */
    float seryogaApproach() {
        if (skipAge >= 0.0f) {
            return 0.0f;
        }
        return 0.64f * span(time, 5.80f, 6.35f, 9.70f, 10.30f);
    }

    float seryogaReach() {
        return skipAge >= 0.0f ? 0.0f : span(time, 27.05f, 28.0f, 30.53f, 31.6f);
    }

    /**
     * Jumps to complete during a skip, so the transfer never plays halfway.
     */
    float seryogaTransfer() {
        return skipAge >= 0.0f ? 1.0f : smooth((time - 28.12f) / 2.78f);
    }

    /**
     * Unlike the approach and reach, these two curves keep following time during a skip.
     */
    float seryogaStartled() {
        return span(time, 2.93f, 3.23f, 4.19f, 5.70f);
    }

    float seryogaToast() {
        return span(time, 13.54f, 15.04f, 15.32f, 16.12f);
    }

    // Rises from 0 to 1 between rise and full, then falls back to 0 between fall and end.
    private static float span(float value, float rise, float full, float fall, float end) {
        // Every caller passes rise below full and fall below end. For example, span(6.075, 5.80,
        // 6.35, 9.70, 10.30) gives smooth(0.5) * 1 = 0.5.
        return smooth((value - rise) / (full - rise)) * (1.0f - smooth((value - fall) / (end - fall)));
    }

    /**
     * The title only shows during the first 2.6 s of OPENING and disappears as soon as a skip is
     * running.
     */
    String title() {
        return shot == Shot.OPENING && skipAge < 0.0f && time < 2.6f
                ? "Жемчужный переполох"
                : null;
    }

    String caption() {
        Cue cue = currentCue();
        return cue == null ? null : cue.caption;
    }

    Speaker speaker() {
        Cue cue = currentCue();
        return cue == null ? Speaker.NONE : cue.speaker;
    }

    /**
     * No cue shows during a skip. Otherwise the first cue in array order whose half-open range
     * holds the time is returned, and times that fall in a gap return null.
     */
    private Cue currentCue() {
        if (skipAge >= 0.0f) {
            return null;
        }
        float current = time;
        for (Cue cue : shot.cues) {
            if (current >= cue.start && current < cue.end) {
                return cue;
            }
        }
        return null;
    }

    /**
     * Writes a camera position into camera[0..2] and the point it aims at into camera[3..5], so
     * the array needs at least six slots. Everything is offset from the player, and one eased
     * progress drifts the camera across the whole shot.
     */
    void composition(float playerX, float playerY, float playerZ, float[] camera) {
        float progress = smooth(time / shot.duration);
        if (shot == Shot.OPENING) {
            camera[0] = playerX - 1.45f - 0.65f * progress;
            camera[1] = 1.90f + playerY + 0.33f * progress;
            camera[2] = 4.48f + playerZ;
            camera[3] = playerX + 0.18f;
            camera[4] = 1.46f + playerY + 0.28f * progress;
            camera[5] = playerZ - 2.80f;
        } else {
            camera[0] = playerX - 1.65f + 0.88f * progress;
            camera[1] = 2.16f + playerY - 0.23f * progress;
            camera[2] = playerZ - 5.62f + 0.50f * progress;
            camera[3] = playerX - (shot == Shot.VLAD_RETURN ? 0.58f : 0.24f);
            camera[4] = 1.03f + playerY;
            camera[5] = 0.56f + playerZ;
        }
    }

    /**
     * The aim point sits 48% of the way from the player to Mark. The floor of 0.20 on the distance
     * keeps the normalisation finite when the two overlap.
     */
    void composeMark(float playerX, float playerY, float playerZ,
                     float markX, float markZ, float[] camera) {
        float dx = markX - playerX;
        float dz = markZ - playerZ;
        float distance = Math.max(0.20f, (float)Math.hypot(dx, dz));
        float progress = smooth(time / shot.duration);
        float standoff = 3.36f + 0.30f * progress;
        float shoulder = (shot == Shot.MARK_BOND ? -0.74f : 0.65f) + 0.30f * progress;
        camera[3] = playerX + dx * 0.48f;
        camera[4] = playerY + (shot == Shot.MARK_BOND ? 1.05f : 0.92f);
        camera[5] = playerZ + dz * 0.48f;
        // The camera is placed at aim + shoulder * dir + standoff * perp, where dir = (dx, dz)/d
        // and perp = (dz, -dx)/d. For example, with dx 0, dz 2 and MARK_MEET at progress 0, the
        // offset is (3.36, 0.65).
        camera[0] = camera[3] + (dx * shoulder + dz * standoff) / distance;
        camera[1] = playerY + 1.49f + 0.22f * progress;
        camera[2] = camera[5] + (-dx * standoff + dz * shoulder) / distance;
    }

    /**
     * bargain moves from a wide framing to a close one between 5.80 and 9.55 s and back out
     * between 25.78 and 28.12 s. freeze pulls up to 0.66 of the way toward a two-shot around
     * 16.2–18.4 s, and handoff ramps in from 26.04 s and then stays.
     */
    void composeSeryoga(float playerX, float playerY, float playerZ,
                        float spotX, float spotY, float spotZ, float[] camera) {
        float bargain = span(time, 5.80f, 9.55f, 25.78f, 28.12f);
        float freeze = span(time, 16.18f, 16.61f, 17.96f, 18.43f) * 0.66f;
        float handoff = smooth((time - 26.04f) / 2.08f);
        float drift = smooth(time / 25.8f);
        camera[0] = mix(playerX + 2.52f, playerX + 0.16f + 0.07f * drift, bargain);
        camera[1] = mix(playerY + 1.78f, playerY + 1.072f + 0.103f, bargain);
        camera[2] = mix(playerZ + 4.85f, playerZ + 0.43f - 0.027f * drift, bargain);
        camera[3] = mix(playerX - 1.35f, playerX + 0.012f, bargain);
        camera[4] = mix(playerY + 1.92f, playerY + 1.072f, bargain);
        camera[5] = mix(playerZ - 0.87f, playerZ, bargain);
        // Blend towards a two-shot framing both characters.
        float twoShot = Math.max(freeze, handoff);
        camera[0] = mix(camera[0], playerX + 1.72f, twoShot);
        camera[1] = mix(camera[1], playerY + 1.53f, twoShot);
        // As handoff completes, the depth offset swings from +1.60 to -0.65.
        camera[2] = mix(camera[2], playerZ + mix(1.60f, -0.65f, handoff), twoShot);
        camera[3] = mix(camera[3], (playerX + spotX) * 0.5f, twoShot);
        camera[4] = mix(camera[4], (playerY + spotY) * 0.5f + 1.18f + 0.13f * freeze, twoShot);
        camera[5] = mix(camera[5], (playerZ + spotZ) * 0.5f, twoShot);
    }

    /**
     * Interpolates by amount from a view standing at the player and aiming at the spot toward the
     * composed camera. Yaw, horizontal distance and height are mixed separately around the aim
     * point, so the camera arcs rather than cutting straight across. At amount 0 the result is
     * exactly the player position, and at 1 it is the composed camera.
     */
    void blendView(float[] camera, float amount,
                   float playerX, float playerY, float playerZ,
                   float spotX, float spotY, float spotZ) {
        float priorX = playerX - spotX;
        float priorZ = playerZ - spotZ;
        float focusX = camera[0] - camera[3];
        float focusZ = camera[2] - camera[5];
        double priorYaw = Math.atan2(priorX, priorZ);
        double focusYaw = Math.atan2(focusX, focusZ);
        // IEEEremainder brings the raw turn into the range -π to π.
        double turn = Math.IEEEremainder(focusYaw - priorYaw, Math.PI * 2.0);
        // Keep the turn continuous with the previous frame instead of wrapping
        // to the shorter path.
        if (Double.isFinite(cameraTurn)) {
            // Adds the multiple of 2π that brings this frame's turn closest to the previous one,
            // so the turn does not flip sides when the difference crosses ±π.
            turn += Math.rint((cameraTurn - turn) / (Math.PI * 2.0)) * Math.PI * 2.0;
        }
        cameraTurn = turn;
        double yaw = priorYaw + amount * turn;
        float priorDistance = (float)Math.hypot(priorX, priorZ);
        float focusDistance = (float)Math.hypot(focusX, focusZ);
        float distance = mix(priorDistance, focusDistance, amount);
        float height = mix(playerY - spotY, camera[1] - camera[4], amount);
        camera[3] = mix(spotX, camera[3], amount);
        camera[4] = mix(spotY, camera[4], amount);
        camera[5] = mix(spotZ, camera[5], amount);
        camera[0] = camera[3] + (float)Math.sin(yaw) * distance;
        camera[1] = camera[4] + height;
        camera[2] = camera[5] + (float)Math.cos(yaw) * distance;
    }

    /**
     * Linear and unclamped; callers pass amounts that are already eased into 0–1.
     */
    private static float mix(float start, float end, float amount) {
        return start + (end - start) * amount;
    }

    /**
     * Clamps to 0–1 and then applies 3t² − 2t³; for example 0.25 gives 0.15625, 0.5 gives 0.5, and
     * any negative value gives 0.
     */
    private static float smooth(float value) {
        float t = Math.max(0.0f, Math.min(1.0f, value));
        return t * t * (3.0f - 2.0f * t);
    }

}
