/*
 * Two jobs live here: reading a player's phrase to decide whether it asks an NPC to escort them,
 * stop escorting or go somewhere named, and finding a walking route to that place. Phrases are
 * normalised, then matched against whole-word regular expressions; the escort verb's position
 * splits off the words that name a place, which are resolved against a fixed set of places or the
 * current scenario stage. Routing builds a vertex index on the first route request, from baked
 * route polylines, optional connector polylines and plaza floor points, bucketed in a square grid.
 * A weighted A* search then checks each link by sampling the floor along it, and the path it finds
 * is shortened by skipping vertices wherever a longer straight link is walkable.
 */
package ru.daltezo.walk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Recognises escort requests in phrases and finds walking routes over the recorded route network. */
final class NpcNavigation {
    /**
     * A resolved target point; approachRadius is zero unless a caller supplies one, as stagePlace
     * does for two stages.
     */
    static final class Destination {
        final String label;
        final float x;
        final float y;
        final float z;
        final float approachRadius;

        Destination(String label, float x, float y, float z) {
            this(label, x, y, z, 0.0F);
        }

        Destination(String label, float x, float y, float z, float approachRadius) {
            this.label = label;
            this.x = x;
            this.y = y;
            this.z = z;
            this.approachRadius = approachRadius;
        }
    }

    /**
     * Any run of characters that are neither letters nor digits, collapsed to one space by
     * normalize.
     */
    private static final Pattern SEPARATORS =
            Pattern.compile("[^\\p{L}\\p{N}]+");
    /**
     * Infinitive escort verbs, used after modal words in ESCORT and after a negation in
     * END_ESCORT.
     */
    private static final String INFINITIVE = "прово(?:дить|жать)|провести|(?:от|до|при|по)вести|сопроводить";
    private static final String IMPERATIVE = "провед(?:и|ите|ешь|ете)|провод(?:и|ите|ишь)"
            + "|(?:от|до|при|по)вед(?:и|ите|ешь|ете)|сопровод(?:и|ите|ишь)";
    /**
     * Requests to be escorted; several alternatives end at the verb and only look ahead at the
     * next word, so that word stays in the text after the match, where the target is searched.
     */
    private static final Pattern ESCORT = words(IMPERATIVE
            + "|веди(?= (?:меня|нас|к|до|в|во|на)(?!\\S))"
            + "|(?:можешь|сможешь|можете|сможете|мог бы|могла бы|могли бы|давай|давайте)"
            + "(?: (?:ты|вы|меня|нас|пожалуйста)){0,3} (?:" + INFINITIVE + ")"
            + "|(?:пойдем|пойдемте|пошли|идем|идемте)(?= (?:со мной|со мною|с нами|вместе|к|ко|до|в|во|на|туда)(?!\\S))"
            + "|(?:пройди|пройдись|пройти|сходи|пойди)"
            + " (?:со мной|со мною|с нами|вместе)"
            + "|помоги(?:те)?(?: мне| нам)? дойти");
    /**
     * Requests to stop escorting, including negated escort verbs with up to four words between the
     * negation and the verb, and stop words that are not themselves negated.
     */
    private static final Pattern END_ESCORT = words("не (?:(?:надо|нужно|стоит|хочу|меня|нас|больше|дальше) ){0,4}(?:"
            + IMPERATIVE + "|" + INFINITIVE + "|веди|вести|провожай|провожайте)"
            + "|без сопровождения|я сам(?:а)? дойду|дальше я сам(?:а)?|я дальше сам(?:а)?"
            + "|(?<!не )(?:стоп|стой|остановись|остановитесь)"
            + "|(?:отмени|прекрати)(?:те)? сопровождение");
    /**
     * Wording before an escort phrase that marks it as quoted or asked about rather than
     * requested; such matches are ignored.
     */
    private static final Pattern REPORTED = words("что (?:значит|означает)"
            + "|как (?:мне )?(?:понять|сказать|попросить)"
            + "|(?:он|она|они|друг|подруга|кто то)(?: (?:мне|нам|тебе|вам|ему|ей))?"
            + " (?:сказал[аи]?|говорил[аи]?|попросил[аи]?|просил[аи]?)");
    /**
     * Starts with a space because it is applied to the text just after an escort match; a listed
     * noun there gives the verb a non-walking sense and rejects that match.
     */
    private static final Pattern NON_WALK = Pattern.compile("^ (?:урок|занятие|лекцию|измерение|тест|время|вечер)(?!\\S)");
    private static final Pattern TOWARDS = words("к|ко|до|в|во|на");
    /**
     * Matches only at the end of the text before a place mention, so a place preceded directly by
     * one of these prepositions is treated as a starting point or location, not the target.
     */
    private static final Pattern FROM = Pattern.compile("(?:^| )(?:от|из|с|со|у|возле|около|напротив|в|во|на) $");
    /**
     * Matches text made only of filler words, each with its leading space, including an empty
     * string; used to detect that nothing after the verb names a target.
     */
    private static final Pattern FILLER = Pattern.compile("(?: (?:меня|нас|пожалуйста|со мной|с нами|вместе))*");
    private static final Pattern LEADING_FILLER = Pattern.compile("^(?:(?:меня|нас|пожалуйста|со мной|с нами|вместе)(?: |$))*");
    /**
     * A source preposition at the very start of the target text, which lets guideTargetWords skip
     * past a later TOWARDS word.
     */
    private static final Pattern SOURCE = Pattern.compile("^(?:от|из|с|со|у|возле|около) ");
    private static final Pattern TOKEN = Pattern.compile("[\\p{L}\\p{N}]+");
    /**
     * Phrases that point at the current quest marker instead of a named place.
     */
    private static final Pattern MARKER = words("(?:(?:текущ\\p{L}*|следующ\\p{L}*|мо\\p{L}*) )?"
            + "(?:цел[ьи]|метк[еиуы]|отметк[еиуы]|маркер\\p{L}*|задани\\p{L}*|следующ\\p{L}* точк\\p{L}*)"
            + "|куда (?:мне |нам )?(?:сейчас |дальше )?(?:идти|нужно идти|надо идти)(?: по заданию)?"
            + "|дальше по (?:сюжету|заданию)");

    /**
     * Wraps a pattern so it matches only whole space-separated words in normalized text.
     */
    private static Pattern words(String pattern) {
        return Pattern.compile("(?<!\\S)(?:" + pattern + ")(?!\\S)");
    }

    /**
     * Example: "Проведи, меня!" becomes "проведи меня"; lower-casing uses the root locale and ё is
     * folded to е so the patterns need only one spelling.
     */
    private static String normalize(String phrase) {
        return SEPARATORS.matcher(NpcAgent.clean(phrase).toLowerCase(Locale.ROOT).replace('ё', 'е'))
                .replaceAll(" ").trim();
    }

    /**
     * End requests win over everything; otherwise the first escort match that is neither reported
     * nor followed by a non-walking noun is returned, with the matcher left on that match.
     */
    private static Matcher escort(String phrase) {
        if (endsEscort(phrase)) {
            return null;
        }
        Matcher action = ESCORT.matcher(phrase);
        while (action.find()) {
            if (!reported(phrase, action.start()) && !NON_WALK.matcher(phrase.substring(action.end())).find()) {
                return action;
            }
        }
        return null;
    }

    /**
     * Only the text before the match is searched, so reported wording after the request does not
     * cancel it.
     */
    private static boolean reported(String phrase, int start) {
        return REPORTED.matcher(phrase.substring(0, start)).find();
    }

    /**
     * Any end phrase that is not reported counts, wherever it appears in the phrase.
     */
    private static boolean endsEscort(String phrase) {
        Matcher end = END_ESCORT.matcher(phrase);
        while (end.find()) {
            if (!reported(phrase, end.start())) {
                return true;
            }
        }
        return false;
    }

    static boolean asksForGuide(String phrase) {
        return escort(normalize(phrase)) != null;
    }

    static boolean asksToEndGuide(String phrase) {
        return endsEscort(normalize(phrase));
    }

    /**
     * The words naming the requested target, in their original characters.
     *
     * <p>Returns null when the phrase asks for no guide, and an empty string when it names no target.</p>
     */
    static String guideTargetWords(String phrase) {
        String raw = NpcAgent.clean(phrase);
        String normalized = normalize(raw);
        Matcher action = escort(normalized);
        if (action == null) {
            return null;
        }
        // The target is searched after the verb by default.
        int start = action.end();
        int end = normalized.length();
        // When only filler follows the verb, as in "в парк проведи меня", the target is taken from
        // the text before the verb instead.
        if (FILLER.matcher(normalized.substring(start)).matches()) {
            start = 0;
            end = action.start();
        }
        // Skips the space left between the verb match and the next word.
        while (start < end && normalized.charAt(start) == ' ') {
            start++;
        }
        String target = normalized.substring(start, end);
        // Drops leading filler words so a preposition after them can sit at position 0.
        Matcher filler = LEADING_FILLER.matcher(target);
        if (filler.find()) {
            start += filler.end();
            target = normalized.substring(start, end);
        }
        // A preposition is skipped when it starts the target, or when the target begins with a
        // source word: for "от школы до парка" the first TOWARDS word is "до", so start moves past
        // it and only "парка" remains.
        Matcher towards = TOWARDS.matcher(target);
        if (towards.find() && (towards.start() == 0 || SOURCE.matcher(target).find())) {
            start += towards.end();
        }
        // Normalized and raw tokens are walked in lockstep, relying on both sequences lining up
        // one for one, to map normalized offsets back to raw ones; for "Проведи меня к Парку!"
        // start lands before "парку" and the raw "Парку" is returned.
        Matcher words = TOKEN.matcher(normalized).region(0, end);
        Matcher original = TOKEN.matcher(raw);
        int first = -1;
        int last = 0;
        while (words.find() && original.find()) {
            if (words.start() < start) {
                continue;
            }
            if (first < 0) {
                first = original.start();
            }
            last = original.end();
        }
        // No token at or after start leaves first at -1, giving the empty string for a request
        // without a target.
        return first < 0 ? "" : raw.substring(first, last);
    }

    /** Resolves a requested walking destination, or returns null for ordinary conversation. */
    static Destination destination(String phrase, BirthdayScenario.Stage stage) {
        String normalized = normalize(phrase);
        Matcher action = escort(normalized);
        if (action == null) {
            return null;
        }
        // Unlike guideTargetWords, leading filler is not stripped and the first TOWARDS word
        // anywhere in the request is cut off together with everything before it.
        String request = normalized.substring(action.end());
        if (FILLER.matcher(request).matches()) {
            request = normalized.substring(0, action.start());
        }
        Matcher towards = TOWARDS.matcher(request);
        if (towards.find()) {
            request = request.substring(towards.end());
        }
        // Position of the earliest accepted place mention; starts past the end so any mention
        // beats it.
        int first = request.length();
        Destination result = null;
        for (Place place : Place.values()) {
            Matcher mention = place.alias.matcher(request);
            // Only mentions earlier than the current best are considered, so at equal positions
            // the place declared first in Place wins.
            while (mention.find() && mention.start() < first) {
                // For "отведи меня к выходу из парка" the request is " выходу из парка"; the text
                // before "парка" ends in "из ", so that mention is skipped and no place is found.
                if (FROM.matcher(request.substring(0, mention.start())).find()) {
                    continue;
                }
                first = mention.start();
                result = place.destination;
            }
        }
        // A marker phrase overrides places only when it comes before every accepted place mention
        // and the stage has a marker; an empty marker name falls back to a default label.
        Matcher marker = MARKER.matcher(request);
        if (marker.find() && marker.start() < first && stage != null && stage.hasMarker()) {
            return stagePlace(stage.marker.isEmpty() ? "Цель задания" : stage.marker, stage);
        }
        return result;
    }

    /**
     * Builds a destination from the stage's own coordinates; the enum constants below call this
     * during class initialisation.
     */
    private static Destination stagePlace(String label, BirthdayScenario.Stage stage) {
        // Vlad's stages only need to be reached within a short radius.
        float approachRadius = stage == BirthdayScenario.Stage.VLAD
                || stage == BirthdayScenario.Stage.VLAD_AGAIN ? 1.05F : 0.0F;
        return new Destination(label, stage.x, stage.y, stage.z, approachRadius);
    }

    private static Destination eggPlace(String label, EasterEggCheckpoint checkpoint) {
        return new Destination(label, checkpoint.x, checkpoint.y, checkpoint.z);
    }

    /**
     * Named places a phrase can target; each alias is wrapped by words, so it matches whole words
     * of normalized text, and declaration order breaks ties in destination.
     */
    private enum Place {
        PLAZA(new Destination("Жемчужная Плаза", -48.1781F, 0.0F, 465.2593F),
                "(?:жемчужн(?:ая|ой|ую|ою) )?плаз(?:[аыуе]|ой|ою)" + "|pearl plaza|трц|торгов\\p{L}*"
                        + " центр\\p{L}*"),
        CANAL(new Destination("Матисов канал", -47.9933F, 0.0F, 367.6419F),
                "матисов\\p{L}*(?: канал\\p{L}*)?" + "|канал\\p{L}*|набережн\\p{L}*"),
        VLAD(NpcNavigation.stagePlace("Влад", BirthdayScenario.Stage.VLAD),
                "влад(?:ос)?(?:а|у|ом|е)?"),
        KB(new Destination("КБ", 5.4259F, 0.0F, 199.0005F),
                "кб|к б|красн\\p{L}* (?:и )?бел\\p{L}*|(?:улица )?кленовая 7"),
        BAKERY(NpcNavigation.stagePlace("Хлебник", BirthdayScenario.Stage.BAKERY_LIZA),
                "хлебник\\p{L}*|пекарн\\p{L}*"),
        CLINIC(NpcNavigation.eggPlace("Поликлиника", EasterEggCheckpoint.CLINIC),
                "поликлиник\\p{L}*"),
        SCHOOL(NpcNavigation.eggPlace("Школа №547", EasterEggCheckpoint.ELEPHANT),
                "школ\\p{L}*(?: номер)? 547|547(?: я)? школ\\p{L}*|547"
                        + "|школ(?:[аыеу]|ой|ою)(?! (?:номер )?\\p{N})"),
        PARK(NpcNavigation.stagePlace("Парк", BirthdayScenario.Stage.MARK),
                "парк(?:а|е|у|ом)?"),
        DECATHLON(NpcNavigation.eggPlace("Decathlon", EasterEggCheckpoint.CHALK_CIRCLE),
                "decathlon|декатлон\\p{L}*"),
        GRISHA(NpcNavigation.stagePlace("Двор Гриши", BirthdayScenario.Stage.GRISHA_WAIT),
                "двор\\p{L}* гриш\\p{L}*|гриш[иеуы]|ясеневая 22"),
        HOME(NpcNavigation.stagePlace("Дом Дениса", BirthdayScenario.Stage.DENIS_HOME),
                "дом\\p{L}* денис\\p{L}*|домой|(?:улица )?кленовая 10"),
        FOOD_COURT(NpcNavigation.eggPlace("Фудкорт Плазы", EasterEggCheckpoint.PLAZA_WEB),
                "фудкорт\\p{L}*|фуд корт\\p{L}*|трет\\p{L}* этаж\\p{L}*");

        final Destination destination;
        final Pattern alias;

        Place(Destination destination, String alias) {
            this.destination = destination;
            this.alias = NpcNavigation.words(alias);
        }
    }

    /** A route node on the search grid. */
    private static final class Vertex {
        final int index;
        final float x;
        final float z;
        /** Authored Y, or NaN for a live support-solved vertex. */
        final float referenceY;
        /**
         * Explicit links kept only for consecutive route points farther apart than
         * NEIGHBOUR_RANGE; closer points are found by the grid scan in offerNearby.
         */
        final List<Vertex> bakedNeighbours = new ArrayList<>(2);

        Vertex(int index, float x, float z, float referenceY) {
            this.index = index;
            this.x = x;
            this.z = z;
            this.referenceY = referenceY;
        }

        Vertex(int index, float x, float z) {
            this(index, x, z, Float.NaN);
        }

        /**
         * Horizontal distance only; height is ignored in costs and range checks.
         */
        float distanceTo(Vertex other) {
            return (float) Math.hypot(other.x - x, other.z - z);
        }
    }

    /**
     * Both the radius for grid neighbours during search and the side length of a grid cell, so a
     * scan of neighbouring cells covers this radius.
     */
    private static final float NEIGHBOUR_RANGE = 31.0F;
    /**
     * Limit used for a direct start-to-target link, the first scan around the start, offering the
     * goal, and path shortcuts.
     */
    private static final float APPROACH_RANGE = 78.0F;
    /**
     * Largest height change accepted between a reference height and the floor found near it.
     */
    private static final float STEP = 0.18F;
    /**
     * Greatest spacing between floor samples along a link.
     */
    private static final float SAMPLE = 0.16F;
    /**
     * Caps how many links one search checks; when it is reached the search gives up and returns
     * null.
     */
    private static final int MAX_LINK_CHECKS = 12000;

    /** Crossover corridors between separately recorded route families. */
    private static final float[][] MAP_CONNECTORS = {
            {365.9445F, 155.7177F, 391.1300F, 163.5500F, 408.3300F, 163.3300F, 416.1300F, 163.2300F},
            {-47.9933F, 367.6419F, -48.0350F, 372.3050F, -48.0940F, 384.8050F, -48.0890F, 424.5000F, -48.0890F, 443.2000F, -48.0890F, 450.770F},
            {-475.9701F, 274.2784F, BirthdayScenario.Stage.GRISHA_WAIT.x, BirthdayScenario.Stage.GRISHA_WAIT.z},
            {366.0553F, 222.5625F, 292.0000F, 204.0000F, 278.0000F, 204.0000F, 276.0000F, 202.0000F, 276.0000F, 178.0000F},
            {329.2015F, -487.2295F, 359.8799F, -556.2478F, 400.6498F, -570.4081F},
            {359.8799F, -556.2478F, 358.0000F, -561.0000F, 350.0000F, -580.0000F, 344.5000F, -582.0000F, 347.0000F, -598.0000F, 344.0000F, -614.0000F, 346.0000F, -617.0000F, 368.0000F, -674.0000F, 386.0000F, -682.0000F, 398.0000F, -656.0000F, 435.0000F, -700.0000F},
            {403.1192F, -510.5029F, 403.9000F, -486.2000F, 369.1956F, -453.7181F},
            {505.7156F, -167.4023F, 511.5916F, -115.9368F, 516.0916F, -112.3368F, 520.5916F, -110.5368F, 525.0916F, -111.4368F},
            {501.0646F, 56.1532F, 513.2688F, 23.1404F, 528.5688F, 18.6404F, 560.0688F, 19.5404F},
            {477.4161F, 266.1513F, 511.7489F, 232.6697F, 567.5489F, 188.5697F},
            {488.7848F, 368.3335F, 475.0547F, 372.8332F, 474.1547F, 373.7332F, 470.5547F, 387.2332F, 452.5547F, 462.8332F, 452.5547F, 499.7332F, 453.4547F, 503.3332F, 454.3547F, 503.3332F},
            {594.7145F, 475.7683F, 518.6951F, 489.6765F, 502.4951F, 489.6765F, 501.5951F, 492.3765F, 501.5951F, 557.1765F},
            {-456.3499F, 117.7585F, -429.2785F, 113.9793F, -378.8785F, 115.7793F},
            {-319.7446F, 170.8372F, -335.2657F, 136.5293F, -334.3657F, 116.7293F, -306.4657F, 68.1293F},
            {-244.5203F, 31.6739F, -274.8000F, 19.0000F, -282.9439F, 9.7062F},
    };

    /** When this connector joins the network, the Plaza floor points are indexed too. */
    private static final float[] PLAZA_NORTH_CONNECTOR = {
            -47.9933F, 367.6419F, -48.0350F, 372.3050F, -48.0940F, 384.8050F,
            -48.0890F, 424.5000F, -48.0890F, 443.2000F, -48.0890F, 450.7700F,
    };

    /**
     * Plaza floor points at heights 0, 5.1 and 10.2.
     *
     * <p>Each row begins with its floor height, followed by x, z pairs of points on that floor.</p>
     */
    private static final float[][] PLAZA_FLOOR_POINTS = {
            {
                    0.0F, -48.1570F, 463.2690F, -48.0890F, 456.7700F, -51.8890F, 459.7500F, -51.8890F, 456.7500F, -51.8890F, 450.7500F,
                    -44.2890F, 459.7900F, -44.2890F, 456.7900F, -44.2890F, 450.7900F, -130.7950F, 368.2180F, -130.5410F, 372.2100F,
                    -127.9460F, 377.6190F, -121.8000F, 395.0000F, -114.5000F, 414.5000F, 38.9910F, 471.5630F, 37.2370F, 465.3040F,
                    34.8080F, 459.8180F, 25.0000F, 448.0000F, 14.0000F, 432.0000F, -51.6000F, 442.6000F, -44.4500F, 442.6000F, -51.6000F,
                    404.8000F, -44.4500F, 404.8000F, -116.6000F, 416.0000F, -116.6000F, 419.6500F, 11.2000F, 416.0000F, 11.2000F, 419.6500F,
                    -2.6000F, 396.5000F, -2.6000F, 377.0000F,
            },
            {
                    5.1000F, -51.6000F, 426.2000F, -44.4500F, 426.2000F, -51.6000F, 388.6500F, -44.4500F, 388.6500F, -100.6000F, 416.0000F,
                    -100.6000F, 419.6500F, -4.8000F, 416.0000F, -4.8000F, 419.6500F, -98.2500F, 416.0000F, -98.2500F, 419.6500F, -6.6000F,
                    416.0000F, -6.6000F, 419.6500F, -98.2500F, 412.6000F, -98.2500F, 423.6500F, -6.6000F, 412.6000F, -6.6000F, 423.6500F,
                    -55.6000F, 387.0000F, -40.4000F, 387.0000F, -55.6000F, 408.4000F, -40.4000F, 408.4000F, -55.6000F, 425.6000F, -40.4000F,
                    425.6000F, -55.6000F, 449.3000F, -40.4000F, 449.3000F, -2.1000F, 395.0000F, -2.1000F, 377.0000F,
            },
            {
                    10.2000F, -82.2000F, 416.0000F, -82.2000F, 419.6500F, -22.6000F, 416.0000F, -22.6000F, 419.6500F, -82.2000F, 412.6000F,
                    -82.2000F, 423.6500F, -22.6000F, 412.6000F, -22.6000F, 423.6500F, -58.0000F, 405.0000F, -58.0000F, 391.0000F, -58.0000F,
                    379.3200F, -40.4000F, 387.0000F, -40.4000F, 408.4000F, -55.6000F, 425.6000F, -40.4000F, 425.6000F, -55.6000F, 449.3000F,
                    -40.4000F, 449.3000F,
            },
    };
    /** Gallery columns, each indexed on the north and south gallery lines. */
    private static final float[] PLAZA_GALLERY_X = {-136.0F, -119.0F, -102.0F, -85.0F, -68.0F, -48.0F, -28.0F, -8.0F, 12.0F, 31.0F};
    /** North and south gallery lines. */
    private static final float PLAZA_NORTH_GALLERY_Z = 412.6000F;
    /**
     * Gallery points sit on both lines at each floor height, except where indexPlazaFloors skips
     * outer columns on the ground floor.
     */
    private static final float PLAZA_SOUTH_GALLERY_Z = 423.6500F;

    private final NpcSystem.Environment environment;
    /**
     * Each row holds x, z pairs of one recorded route, in walking order.
     */
    private final float[][] bakedRoutes;
    /**
     * Filled lazily by indexRoutes on the first route that needs a search, then kept; a vertex's
     * index is its position in this list.
     */
    private final List<Vertex> vertices = new ArrayList<>();
    /**
     * Vertices bucketed by grid cell, keyed with pair.
     */
    private final Map<Long, List<Vertex>> cells = new HashMap<>();

    NpcNavigation(NpcSystem.Environment environment, float[][] bakedRoutes) {
        this.environment = environment;
        this.bakedRoutes = bakedRoutes;
    }

    /**
     * x goes to the high 32 bits and z is masked to the low 32, so a negative z does not
     * sign-extend over x: pair(-1, 2) and pair(-1, -2) differ only in the low half.
     */
    private static long pair(int x, int z) {
        return ((long) x << 32) | (z & 0xffffffffL);
    }

    /**
     * Example: with cells of 31, x = 40 lies in cell 1 and x = -5 in cell -1, because floor rounds
     * down.
     */
    private static int cell(float value) {
        return (int) Math.floor(value / NEIGHBOUR_RANGE);
    }

    float[] route(float startX, float startY, float startZ, Destination target) {
        return route(startX, startY, startZ, target, null);
    }

    /**
     * Returns x, z pairs of waypoints, excluding the start, or null when no route is found.
     */
    float[] route(float startX, float startY, float startZ, Destination target, Clearance clearance) {
        if (target == null) {
            return null;
        }
        // Start and target heights are snapped to the floor near their given y; either failing or
        // not leaving room to stand rules out a route.
        float sourceY = support(startX, startZ, startY);
        float targetY = support(target.x, target.z, target.y);
        if (!Float.isFinite(sourceY) || !Float.isFinite(targetY)
                || !standingClear(startX, sourceY, startZ)
                || !standingClear(target.x, targetY, target.z)) {
            return null;
        }
        // A close target with a walkable straight line needs no search and gives a single
        // waypoint.
        if (Math.hypot(target.x - startX, target.z - startZ) <= APPROACH_RANGE
                && walkableLink(startX, sourceY, startZ, target.x, targetY, target.z, clearance)) {
            return new float[]{target.x, target.z};
        }

        if (vertices.isEmpty()) {
            indexRoutes();
        }
        // Source and goal get indices just past the list and are never added to vertices or cells,
        // so the goal can be reached only through the direct offer in Search.run.
        Vertex source = new Vertex(vertices.size(), startX, startZ);
        Vertex goal = new Vertex(vertices.size() + 1, target.x, target.z);
        return new Search(source, sourceY, goal, targetY, clearance).run();
    }

    private void indexRoutes() {
        Map<Long, Vertex> exact = new HashMap<>();
        for (float[] route : bakedRoutes) {
            indexRoute(route, exact);
        }
        // A connector joins only when its first point is bit-for-bit an already indexed point, so
        // connectors attach to routes that are present.
        for (float[] connector : MAP_CONNECTORS) {
            if (exact.containsKey(positionKey(connector[0], connector[1]))) {
                indexRoute(connector, exact);
            }
        }
        // Plaza floor points are indexed only when the plaza connector's first point was indexed
        // by the passes above.
        if (exact.containsKey(positionKey(PLAZA_NORTH_CONNECTOR[0], PLAZA_NORTH_CONNECTOR[1]))) {
            indexPlazaFloors();
        }
    }

    /**
     * Keys on the exact float bits, so only identical coordinates share a vertex; 0.0 and -0.0
     * would differ.
     */
    private static long positionKey(float x, float z) {
        return pair(Float.floatToIntBits(x), Float.floatToIntBits(z));
    }

    private void indexRoute(float[] route, Map<Long, Vertex> exact) {
        Vertex previous = null;
        for (int i = 0; i + 1 < route.length; i += 2) {
            float x = route[i];
            float z = route[i + 1];
            long key = positionKey(x, z);
            // Repeated points across routes reuse one vertex, which is how separate routes join.
            Vertex vertex = exact.get(key);
            if (vertex == null) {
                vertex = indexVertex(x, z, Float.NaN);
                exact.put(key, vertex);
            }
            // A point repeated twice in a row adds no link to itself.
            if (previous != null && previous != vertex && previous.distanceTo(vertex) > NEIGHBOUR_RANGE) {
                if (!previous.bakedNeighbours.contains(vertex)) {
                    previous.bakedNeighbours.add(vertex);
                }
                if (!vertex.bakedNeighbours.contains(previous)) {
                    vertex.bakedNeighbours.add(previous);
                }
            }
            previous = vertex;
        }
    }

    private Vertex indexVertex(float x, float z, float referenceY) {
        Vertex vertex = new Vertex(vertices.size(), x, z, referenceY);
        vertices.add(vertex);
        // Adds the vertex to the bucket of the grid cell holding it.
        cells.computeIfAbsent(pair(cell(x), cell(z)), key -> new ArrayList<>()).add(vertex);
        return vertex;
    }

    /**
     * Plaza vertices carry fixed heights and are not put in the exact map, so they join only
     * through the grid scan, never by bakedNeighbours.
     */
    private void indexPlazaFloors() {
        for (float[] floor : PLAZA_FLOOR_POINTS) {
            // The first value of each row is the floor height and the rest are x, z pairs.
            float y = floor[0];
            for (int i = 1; i < floor.length; i += 2) {
                indexVertex(floor[i], floor[i + 1], y);
            }
            // Ten columns give twenty gallery points per upper floor; the ground floor keeps eight
            // columns, sixteen points.
            for (float x : PLAZA_GALLERY_X) {
                // The ground floor has no gallery points at the outermost columns.
                if (y == 0.0F && (x < -119.0F || x > 12.0F)) {
                    continue;
                }
                indexVertex(x, PLAZA_NORTH_GALLERY_Z, y);
                indexVertex(x, PLAZA_SOUTH_GALLERY_Z, y);
            }
        }
    }

    private float support(float x, float z, float referenceY) {
        if (!Float.isFinite(x) || !Float.isFinite(z) || !Float.isFinite(referenceY)) {
            return Float.NaN;
        }
        // Looks for floor just up to one step above the reference height.
        float y = environment.bodyFloor(x, z, referenceY + STEP, 0.30F);
        // Example: with a reference of 5.1, a floor at 5.25 is accepted and one at 5.4 gives NaN.
        return Math.abs(y - referenceY) <= STEP ? y : Float.NaN;
    }

    /** Checks the body at three heights above the floor. */
    private boolean bodyClear(float x, float y, float z) {
        return environment.bodyClear(x, y + STEP + 0.29F, z, 0.29F)
                && environment.bodyClear(x, y + 1.04F, z, 0.30F)
                && environment.bodyClear(x, y + 1.60F, z, 0.23F);
    }

    /**
     * The occupancy check is made at the floor height y before the three body checks.
     */
    private boolean standingClear(float x, float y, float z) {
        return environment.canOccupy(x, z, 0.30F, y) && bodyClear(x, y, z);
    }

    /** A link is walkable when the line is clear and the traced floor ends at the target height. */
    private boolean walkableLink(float x, float y, float z, float tx, float ty, float tz,
            Clearance clearance) {
        // A NaN trace also fails, because any comparison with NaN is false; the line of sight is
        // tested one unit above both floors.
        return environment.lineClear(x, y + 1.0F, z, tx, ty + 1.0F, tz)
                && Math.abs(traceFloor(x, y, z, tx, tz, clearance) - ty) <= 0.025F;
    }

    /** The floor reached by walking to tx, tz, or NaN when the passage is blocked. */
    float passageFloor(float x, float y, float z, float tx, float tz, Clearance clearance) {
        // Unlike walkableLink it needs no known target height: it returns whatever floor the trace
        // ends on, when the line is also clear.
        if (!Float.isFinite(tx) || !Float.isFinite(tz)) {
            return Float.NaN;
        }
        float endY = traceFloor(x, y, z, tx, tz, clearance);
        return Float.isFinite(endY)
                && environment.lineClear(x, y + 1.0F, z, tx, endY + 1.0F, tz) ? endY : Float.NaN;
    }

    /** Walks the straight line in small samples; NaN when any sample cannot hold the body. */
    private float traceFloor(float x, float y, float z, float tx, float tz, Clearance clearance) {
        // Example: a 1.0 long link gives ceil(1.0 / 0.16) = 7 samples at t = 1/7 through 7/7; a
        // zero length still checks one sample at the end.
        int samples = Math.max(1, (int) Math.ceil(Math.hypot(tx - x, tz - z) / SAMPLE));
        for (int i = 1; i <= samples; i++) {
            float t = i / (float) samples;
            float px = x + (tx - x) * t;
            float pz = z + (tz - z) * t;
            // Each sample is snapped relative to the previous sample's height, so a link can climb
            // or descend at most one step per sample.
            float nextY = support(px, pz, y);
            // Occupancy is tested at the previous height, body and clearance at the new one; a
            // null clearance adds no test.
            if (!Float.isFinite(nextY) || !environment.canOccupy(px, pz, 0.30F, y)
                    || !bodyClear(px, nextY, pz) || clearance != null && !clearance.clear(px, nextY, pz)) {
                return Float.NaN;
            }
            y = nextY;
        }
        return y;
    }

    /**
     * Extra per-point test supplied by callers of route and passageFloor.
     */
    @FunctionalInterface
    interface Clearance {
        boolean clear(float x, float y, float z);
    }

    /**
     * One queued arrival at a vertex, with the chain of previous visits used to rebuild the path.
     */
    private static final class Visit implements Comparable<Visit> {
        final Vertex vertex;
        final Visit previous;
        final float cost;
        final float estimate;
        /**
         * Example: cost 10 and estimate 20 give priority 10 + 1.28 * 20 = 35.6.
         */
        final float priority;

        Visit(Vertex vertex, Visit previous, float cost, float estimate) {
            this.vertex = vertex;
            this.previous = previous;
            this.cost = cost;
            this.estimate = estimate;
            // Weighted A*: the remaining distance counts 1.28 times.
            priority = cost + 1.28F * estimate;
        }

        @Override
        public int compareTo(Visit other) {
            // Ties fall back to estimate, vertex index and parent index so the order is
            // deterministic; the parent is never null because the origin visit itself is never
            // queued.
            int order = Float.compare(priority, other.priority);
            if (order == 0) {
                order = Float.compare(estimate, other.estimate);
            }
            if (order == 0) {
                order = Integer.compare(vertex.index, other.vertex.index);
            }
            if (order == 0) {
                order = Integer.compare(previous.vertex.index, other.previous.vertex.index);
            }
            return order;
        }
    }

    /**
     * One search; its arrays are sized from vertices at construction, so vertices must not grow
     * while it runs.
     */
    private final class Search {
        private final Vertex source;
        private final Vertex goal;
        private final Clearance clearance;
        /**
         * Floor height per vertex index: positive infinity means not yet computed, NaN means no
         * standing place.
         */
        private final float[] heights;
        private final boolean[] settled;
        private final PriorityQueue<Visit> open = new PriorityQueue<>();

        Search(Vertex source, float sourceY, Vertex goal, float goalY, Clearance clearance) {
            this.source = source;
            this.goal = goal;
            this.clearance = clearance;
            // Two extra slots for the source and goal indices.
            heights = new float[vertices.size() + 2];
            Arrays.fill(heights, Float.POSITIVE_INFINITY);
            heights[source.index] = sourceY;
            heights[goal.index] = goalY;
            settled = new boolean[heights.length];
        }

        float[] run() {
            Visit origin = new Visit(source, null, 0.0F, source.distanceTo(goal));
            // The source is settled without being queued, so every queued visit has a parent.
            settled[source.index] = true;
            // The first scan uses the wider approach range so a start away from the network can
            // still join it.
            offerNearby(origin, APPROACH_RANGE);
            int links = 0;
            // A vertex can be queued several times; stale entries for settled vertices are skipped
            // below.
            while (!open.isEmpty() && links < MAX_LINK_CHECKS) {
                Visit visit = open.remove();
                Vertex point = visit.vertex;
                // Vertices with no standing height are dropped without counting as a link check.
                if (settled[point.index] || !Float.isFinite(height(point))) {
                    continue;
                }
                // Check movement from the parent at arrival, not from a scan-time vertex.
                // Thus a cheaper route discovered later cures an earlier tunnel failure.
                links++;
                if (!walkable(visit.previous.vertex, point)) {
                    continue;
                }
                if (point == goal) {
                    return waypoints(visit);
                }
                // Settling comes after the walkability check, so a vertex rejected from one parent
                // can still be reached from another.
                settled[point.index] = true;
                offerNearby(visit, NEIGHBOUR_RANGE);
                // Long baked links beyond the grid scan radius are offered separately.
                for (Vertex neighbour : point.bakedNeighbours) {
                    offer(visit, neighbour, point.distanceTo(neighbour));
                }
                // The goal is offered only from vertices within approach range of it, with the
                // remaining distance as link length.
                if (visit.estimate <= APPROACH_RANGE) {
                    offer(visit, goal, visit.estimate);
                }
            }
            return null;
        }

        private float height(Vertex point) {
            float y = heights[point.index];
            // Computed once and cached, including NaN for failure, so a vertex's floor is queried
            // at most once per search.
            if (y == Float.POSITIVE_INFINITY) {
                // Route vertices have no authored height and take the environment floor; plaza
                // vertices are snapped near their authored height.
                y = Float.isNaN(point.referenceY)
                        ? environment.floor(point.x, point.z)
                        : support(point.x, point.z, point.referenceY);
                if (!Float.isFinite(y) || !standingClear(point.x, y, point.z)) {
                    y = Float.NaN;
                }
                heights[point.index] = y;
            }
            return y;
        }

        private void offerNearby(Visit visit, float range) {
            Vertex point = visit.vertex;
            // Covers every cell overlapping the square around the point; the exact distance check
            // below trims it to a circle.
            int left = cell(point.x - range);
            int right = cell(point.x + range);
            int near = cell(point.z - range);
            int far = cell(point.z + range);
            for (int x = left; x <= right; x++) {
                for (int z = near; z <= far; z++) {
                    List<Vertex> local = cells.get(pair(x, z));
                    if (local == null) {
                        continue;
                    }
                    for (Vertex neighbour : local) {
                        if (!settled[neighbour.index]) {
                            float distance = point.distanceTo(neighbour);
                            if (distance <= range) {
                                offer(visit, neighbour, distance);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Links are not checked here; walkability is tested only when the visit is taken from the
         * queue.
         */
        private void offer(Visit visit, Vertex next, float length) {
            if (!settled[next.index]) {
                open.add(new Visit(next, visit, visit.cost + length, next.distanceTo(goal)));
            }
        }

        /**
         * Uses cached heights, so a vertex without standing height yields NaN and fails the link.
         */
        private boolean walkable(Vertex from, Vertex to) {
            return walkableLink(from.x, height(from), from.z, to.x, height(to), to.z, clearance);
        }

        /**
         * The rebuilt path starts at the source, which is not written out, so at most one pair per
         * later vertex is needed.
         */
        private float[] waypoints(Visit end) {
            List<Vertex> path = new ArrayList<>();
            for (Visit visit = end; visit != null; visit = visit.previous) {
                path.add(visit.vertex);
            }
            Collections.reverse(path);
            float[] result = new float[(path.size() - 1) * 2];
            int written = 0;
            for (int i = 0; i < path.size() - 1;) {
                Vertex from = path.get(i);
                int next = i + 1;
                // From each vertex, tries the farthest of up to six vertices ahead first, down to
                // the one two ahead; if none is walkable the next vertex is used, its link already
                // checked by the search.
                for (int j = Math.min(i + 7, path.size() - 1); j > next; j--) {
                    Vertex candidate = path.get(j);
                    if (from.distanceTo(candidate) <= APPROACH_RANGE && walkable(from, candidate)) {
                        next = j;
                        break;
                    }
                }
                Vertex point = path.get(next);
                // A vertex at the same position as the previous one adds no waypoint, as when a
                // network vertex coincides with the goal.
                if (from.x != point.x || from.z != point.z) {
                    result[written++] = point.x;
                    result[written++] = point.z;
                }
                i = next;
            }
            // Trims the unused tail left by shortcuts and skipped duplicates.
            return Arrays.copyOf(result, written);
        }
    }
}
