/*
 * Recognises Russian phrases said to an NPC: questions about where a place is or how to get there,
 * follow-ups that point back to the previous place, short confirmations, and requests to gather
 * people. Each static method runs its phrase through NpcAgent.clean and then tests it against one
 * compiled pattern. Instances pair a place with a navigation destination.
 */
package ru.daltezo.walk;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class NpcPlaceTopic {
    /**
     * Optional lead-in of filler words and polite request verbs, shared by QUESTION and
     * EXPLICIT_LOCATION; it carries the start anchor, so both patterns apply only from the
     * beginning of the phrase.
     */
    private static final String ASK =
            "^(?:(?:а|ну|пожалуйста)[ ,]+)*"
            + "(?:(?:подскажи(?:те)?|скажи(?:те)?|напомни(?:те)?)(?: мне)?[ ,]+)?";
    private static final Pattern DIRECTIONS = Pattern.compile("(?:"
            + "как (?:мне )?(?:дойти|пройти|добраться|доехать|найти)"
            + "(?: до| к| в| на)?"
            + "|по какому адресу)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern QUESTION = Pattern.compile(ASK + "(?:"
            + DIRECTIONS.pattern() + '|'
            + "где(?: (?:находится|находятся|найти|тут|здесь|есть|поблизости))*"
            + "|какие (?:тут|здесь|рядом|поблизости)"
            + "|адрес"
            + ")[ ,]+(.+)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * The lookahead needs a non-letter after the keyword, so "адресу" does not count as "адрес";
     * because find() is used, any text may follow.
     */
    private static final Pattern EXPLICIT_LOCATION = Pattern.compile(ASK
            + "(?:" + DIRECTIONS.pattern()
            + "|где (?:находится|находятся)"
            + "|адрес)(?!\\p{L})", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern PREVIOUS = Pattern.compile(
            "^(?:а )?(?:туда|там|это место|(?:к )?этому месту|"
            + "до него|до нее|до неё|до них|"
            + "него|не[её]|нему|ней|где это|где он[аои]?|"
            + "(?:какой |точный )?адрес)"
            + "(?:[ ,.?!]+)?$",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Whole-phrase match of a yes-word, optionally followed by words naming the same place, e.g.
     * "да, тот самый магазин".
     */
    private static final Pattern CONFIRM = Pattern.compile(
            "^(?:да(?:[ ,]+да)?|угу|ага|точно|именно|верно|правильно)"
            + "(?:[ ,]+(?:это (?:он|она|тот|та|магазин|точка)|"
            + "(?:тот|этот|тот самый) магазин))?[ ,.!?]*$",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern GATHER = Pattern.compile(
            "^(?:(?:пожалуйста|давай|можешь|помоги)[ ,]+)*"
            + "(?:позови|собери|созови|пригласи|подговори)[ ,]+(?:"
            + "всех(?: (?:жителей|людей|прохожих|нпс))?|"
            + "жителей|людей|ребят|народ|прохожих)"
            + "(?:[ ,]+(.*))?[.!?]*$",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    final NpcPlaces.Place place;
    final NpcNavigation.Destination destination;

    NpcPlaceTopic(NpcPlaces.Place place,
                  NpcNavigation.Destination destination) {
        this.place = place;
        this.destination = destination;
    }

    /**
     * A back-reference such as "туда" is returned unchanged; otherwise the text after the question
     * words, or null. Example: "подскажи, где находится рынок" yields "рынок".
     */
    static String questionTarget(String phrase) {
        String spoken = NpcAgent.clean(phrase);
        if (previous(spoken)) return spoken;
        Matcher question = QUESTION.matcher(spoken);
        return question.matches() ? question.group(1) : null;
    }

    static boolean directionsQuestion(String phrase) {
        return EXPLICIT_LOCATION.matcher(NpcAgent.clean(phrase)).find();
    }

    /**
     * Returns the cleaned text after the verb and the people word, e.g. "позови всех на площадь"
     * yields "на площадь", or null when the phrase is not a gathering request.
     */
    static String gatheringTarget(String phrase) {
        Matcher request = GATHER.matcher(NpcAgent.clean(phrase));
        return request.matches()
                ? NpcAgent.clean(request.group(1))
                : null;
    }

    static boolean confirms(String phrase) {
        return CONFIRM.matcher(NpcAgent.clean(phrase)).matches();
    }

    /**
     * Returns false for null, and trims before the whole-string match.
     */
    static boolean previous(String target) {
        return target != null && PREVIOUS.matcher(target.trim()).matches();
    }
}
