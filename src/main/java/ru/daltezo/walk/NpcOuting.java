/*
 * Recognizes which outing a player proposes in a chat line. `invitation` normalizes the line and
 * rejects it if it has a cancellation phrase. It then requires an invitation word, and finally
 * tests each constant's subject pattern in declaration order, so the first match wins. Each
 * constant also carries a title, a request phrase and a follow-up scene text. Every pattern goes
 * through `words`, so lexemes match only as whole words bounded by non-letters.
 */
package ru.daltezo.walk;

/**
 * An outing that the player can propose during a conversation, recognized
 * from the player's own wording.
 */
enum NpcOuting {
    /**
     * This pattern requires both a jump word and a roof or haystack word, in either order.
     * Normalization turns line breaks into spaces, so `.*` can span the whole line.
     */
    HAY_LEAP("Прыжок в стог",
            "прыгнуть вместе в стог у Коновалова",
            "(?:прыг\\p{L}*|спрыг\\p{L}*).*(?:крыш\\p{L}*|стог\\p{L}*)"
                    + "|крыш\\p{L}*.*стог\\p{L}*"
                    + "|стог\\p{L}*.*(?:прыг\\p{L}*|спрыг\\p{L}*)"),
    /**
     * Because `values()` is scanned in declaration order, a line naming both coffee and a bench
     * yields COFFEE, which is declared before BENCH.
     */
    COFFEE("Кофе в Плазе",
            "выпить кофе в кофейне на первом этаже Плазы",
            "кофе(?:йн\\p{L}*|шоп\\p{L}*)?|капучино|латте|эспрессо"),
    /**
     * The invitation word посидим also matches посид here. So "Посидим?" alone passes both checks
     * in `invitation` and yields BENCH.
     */
    BENCH("Отдых на скамейке",
            "посидеть на скамейке у южного входа",
            "посид\\p{L}*|сядем|присядем|скамей\\p{L}*|лавочк\\p{L}*"),
    STRETCH("Разминка",
            "размяться на площадке у Плазы",
            "размин\\p{L}*|разомн\\p{L}*|растяж\\p{L}*|зарядк\\p{L}*"),
    /**
     * The word побежали is both an invitation word and a subject here, so that single word selects
     * JOG.
     */
    JOG("Пробежка",
            "пробежаться по району",
            "пробеж\\p{L}*|побег\\p{L}*|бегать"
                    + "|побежали|бегом"),
    SWIM("Купание в канале",
            "вместе поплавать у спуска к Матисову каналу",
            "поплав\\p{L}*|поплыв\\p{L}*|купать\\p{L}*|искупа\\p{L}*"
                    + "|плавани\\p{L}*|нырн\\p{L}*"),
    DANCE("Танец на площади",
            "потанцевать на площади у Плазы",
            "танц\\p{L}*|потанц\\p{L}*|станцу\\p{L}*"),
    ELEPHANT("Визит к слону",
            "сходить ко слону во дворе школы №547",
            "слон\\p{L}*"),
    /**
     * Like HAY_LEAP, this pattern needs two parts: a listening or music word together with a
     * window or police word, in either order.
     */
    WINDOW("Музыка у окна",
            "послушать запись у светящегося окна отдела полиции",
            "(?:послуш\\p{L}*|музык\\p{L}*|запис\\p{L}*).*"
                    + "(?:окн\\p{L}*|полиц\\p{L}*|участк\\p{L}*)"
                    + "|(?:окн\\p{L}*|полиц\\p{L}*|участк\\p{L}*).*"
                    + "(?:послуш\\p{L}*|музык\\p{L}*|запис\\p{L}*)"),
    WALK("Прогулка у канала",
            "прогуляться вдоль Матисова канала",
            "прогул\\p{L}*|прогуля\\p{L}*|погуля\\p{L}*|пройдемся");

    private static final java.util.regex.Pattern INVITATION = words(
            "дава(?:й|йте)|вместе|пошли|пойдем(?:те)?|погнали|хочешь|будешь"
                    + "|сходим|со мной|компани\\p{L}*|посидим|прогуляемся"
                    + "|поплаваем|потанцуем|пробежимся|побежали|го|айда"
                    + "|идем|составишь");

    private static final java.util.regex.Pattern CANCELLATION = words(
            "отмен\\p{L}*|передумал\\p{L}*|давай не будем|закончим на этом"
                    + "|с меня хватит|не пойду");

    final String title;
    final String request;

    private final java.util.regex.Pattern subject;

    NpcOuting(final String title, final String request, final String subject) {
        this.title = title;
        this.request = request;
        this.subject = words(subject);
    }

    /**
     * Returns null when the line cancels, has no invitation word, or names no known subject.
     * Cancellation is checked first, so a line containing both an invitation and a cancellation
     * phrase is never taken as an invitation.
     */
    static NpcOuting invitation(final String playerLine) {
        final String normalized = normalized(playerLine);
        if (CANCELLATION.matcher(normalized).find()) return null;
        if (!INVITATION.matcher(normalized).find()) return null;
        for (final NpcOuting outing : values()) {
            if (outing.subject.matcher(normalized).find()) return outing;
        }
        return null;
    }

    /**
     * Applies the same normalization and cancellation pattern as `invitation`, so the two methods
     * agree on what counts as stopping.
     */
    static boolean asksToStop(final String playerLine) {
        return CANCELLATION.matcher(normalized(playerLine)).find();
    }

    String conversationScene() {
        switch (this) {
            case HAY_LEAP:
                return "Вы вдвоём приземлились в стог у Коновалова. "
                        + "Можно поговорить об ощущениях в полёте.";
            case COFFEE:
                return "Вы пьёте кофе у двух стоек в Плазе. "
                        + "Можно спросить о вкусах или любимом месте для встреч.";
            case BENCH:
                return "Вы отдохнули на скамье у входа. "
                        + "Можно обсудить, где приятно делать паузу в районе.";
            case STRETCH:
                return "Вы только что сделали разминку. "
                        + "Можно обсудить, какие упражнения помогают взбодриться.";
            case JOG:
                return "Вы пробежались по району. "
                        + "Можно спросить, где собеседник любит бегать или как выбирает темп.";
            case SWIM:
                return "Вы вместе поплавали и вернулись на берег канала. "
                        + "Можно поговорить о плавании.";
            case DANCE:
                return "Вы вместе потанцевали на площади. "
                        + "Можно спросить, под какую музыку потанцевать в следующий раз.";
            case ELEPHANT:
                return "Вы только что побывали у слона во дворе школы. "
                        + "Слон спросил, как настроение.";
            case WINDOW:
                return "Вы дослушали запись у светящегося окна. "
                        + "Можно спросить, какая музыка обычно поднимает настроение.";
            case WALK:
                return "Вы дошли до набережной Матисова канала. "
                        + "Можно обсудить любимые маршруты для прогулки.";
            // This branch is unreachable while every constant has a case. It fails loudly if a
            // constant is added without a scene.
            default:
                throw new AssertionError(this);
        }
    }

    /**
     * Lowercasing with the root locale and folding ё to е let the patterns list only lowercase е
     * spellings. Each run of characters that are neither letters nor digits becomes one space; for
     * example, "Давай, кофе?!" becomes "давай кофе".
     */
    private static String normalized(final String raw) {
        return NpcAgent.clean(raw)
                .toLowerCase(java.util.Locale.ROOT)
                .replace('ё', 'е')
                .replaceAll("[^\\p{L}\\p{N}]+", " ")
                .trim();
    }

    /**
     * The letter lookbehind and lookahead stop a short lexeme such as го from matching inside a
     * longer word. Digits are not letters, so they do not block a match.
     */
    private static java.util.regex.Pattern words(final String lexemes) {
        return java.util.regex.Pattern.compile(
                "(?<!\\p{L})(?:" + lexemes + ")(?!\\p{L})");
    }
}
