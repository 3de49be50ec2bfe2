/*
 * Loads places from a JSON array and resolves free-form Russian requests to the places they mean,
 * by name, street address with house parts, mall, category, entrance or floor. read builds one
 * Place per row, and rows share one Street object per street key through a map, because street
 * matching compares those objects by identity. Every query, name alias and address passes through
 * Phrase, which normalizes the text, turns spoken numerals into digits and stems each word, so
 * both sides compare in the same form. find pulls qualifiers, a street mention, a mall scope and a
 * category out of the query, filters each place against them, ranks the places that remain and
 * returns those tied with the best; handled reports whether the text read as a place request even
 * when nothing matched.
 */
package ru.daltezo.walk;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NpcPlaces {
    /**
     * Has no places, so find on it returns an unhandled, empty Lookup as soon as the query is
     * parsed.
     */
    static final NpcPlaces EMPTY = new NpcPlaces(Collections.emptyList(), Collections.emptyList());

    /**
     * Splits on anything other than letters, digits, slash and dashes, and also on a slash or dash
     * unless a digit sits on both sides, so "12/3" stays one word while "северо-запад" becomes
     * two.
     */
    private static final Pattern SEPARATORS = Pattern.compile("(?:[^\\p{L}0-9/-]+|(?<![0-9])[/–—-]|[/–—-](?![0-9]))");
    /**
     * Drops spaces around a slash or dash between digits, so "12 / 3" becomes "12/3" before
     * SEPARATORS would otherwise split it.
     */
    private static final Pattern NUMBER_SEPARATOR = Pattern.compile("(?<=[0-9])\\s*([/–—-])\\s*(?=[0-9])");
    /**
     * Strips written endings after a digit and hyphen, so "5-й" and "3-го" become "5" and "3"; it
     * runs after en and em dashes become hyphens.
     */
    private static final Pattern TYPED_ORDINAL = Pattern.compile("(?<=[0-9])-(?:ый|ой|ий|ая|ое|яя|ее|ую|го|му|ом|й|я|е|ю|м)(?!\\p{L})");
    /**
     * Rewrites "д." directly before a number as the word "дом", which must happen while the dot is
     * still there.
     */
    private static final Pattern HOUSE_ABBREVIATION = Pattern.compile("(?<!\\p{L})д\\.\\s*(?=[0-9])");
    /**
     * Inserts a space between a house number and a glued corpus, structure or litera marker, so
     * "5к2" becomes "5 к2" and COMPACT_PART can then split off the "2".
     */
    private static final Pattern COMPACT_HOUSE = Pattern.compile("(?<=[0-9])(?=(?:к(?:орп(?:ус)?)?|с(?:тр(?:оение)?)?)\\.?[0-9]|лит(?:ера)?\\.?[а-яa-z])");
    /**
     * Separates a marker from its value, as in "к2" to "к 2" or "лита" to "лит а"; only one of the
     * two groups matches at a time, and Java appends nothing for the group that did not match.
     */
    private static final Pattern COMPACT_PART = Pattern.compile(
            "(?<!\\p{L})(к(?:орп(?:ус)?)?|с(?:тр(?:оение)?)?)(?=[0-9])|"
                    + "(?<!\\p{L})(лит(?:ера)?)(?=[а-яa-z](?!\\p{L}))");
    /**
     * A house number of up to five digits, optionally with a slash or hyphen part, and up to three
     * trailing letters, such as "12", "12/3" or "12а".
     */
    private static final Pattern NUMBER = Pattern.compile("[0-9]{1,5}(?:[/-][0-9]{1,5})?[а-яa-z]{0,3}");
    private static final Pattern INTEGER = Pattern.compile("[0-9]{1,5}");
    private static final Pattern LETTER = Pattern.compile("[а-яa-z]");
    /**
     * Spoken names of litera letters; house() keeps only the first character, so "бэ" gives "б".
     */
    private static final Pattern SPOKEN_LETTER = Pattern.compile("бэ|вэ|гэ|дэ");
    /**
     * Only words of at least four Cyrillic letters are stemmed, which leaves digits, Latin words
     * and short words like "ул" untouched.
     */
    private static final Pattern RUSSIAN = Pattern.compile("[а-я]{4,}");
    /**
     * Anchored at the end, so the match that starts earliest wins, which is the longest listed
     * ending that still leaves three letters: "улица" gives "улиц", "шоссе" gives "шосс",
     * "проспекта" gives "проспект".
     */
    private static final Pattern ENDING = Pattern.compile(
            "(?<=[а-я]{3})(?:иями|ями|ами|ией|иям|ыми|ими|ого|его|ому|ему|ая|яя|ое|ее|ые|ие|ый|ий|ой|ую|юю"
                    + "|ых|их|ою|ею|ым|им|ом|ем|ям|ам|ах|ях|ия|ью|ей|ев|ов|[аяоыиеуюьй])$");
    /**
     * Matched against stems, not words, which is why the forms are truncated ("улиц", "набережн").
     */
    private static final Pattern ROAD_TYPE = Pattern.compile(
            "ул|улиц|пр|просп|проспект|ш|шосс|наб|набережн|пер|переул|проезд|бульвар|алле|площад|пл");
    private static final Pattern TITLE = Pattern.compile("адмирал|маршал|капитан|летчик|генерал");
    /**
     * Prepositions and address words that may stand between a leading house number and the street,
     * or right after a place name to start a location.
     */
    private static final Pattern BEFORE_ROAD = Pattern.compile("на|по|у|около|возле|к|ко|до|адрес|адресу|адресе");
    /**
     * Words a query may contain besides the recognized spans without making it unexplained;
     * Phrase.filler also accepts road types.
     */
    private static final Pattern FILLER = Pattern.compile(
            "а|и|в|во|на|по|у|к|ко|до|с|со|от|около|возле|внутри|рядом|адрес|адресу|адресе|"
                    + "дом|дома|доме|дому|номер|пожалуйста|спасибо|эй|ну|слушай|ты|вы|мне|нам|меня|нас|мной|вместе|"
                    + "тут|там|здесь|поблизости|близко|ближе|ближайш[а-я]*|недалеко|сам[а-я]{0,3}|точно|"
                    + "скажи(?:те)?|подскажи(?:те)?|покажи(?:те)?|расскажи(?:те)?|где|куда|как|что|какой|"
                    + "какая|какие|наход[ия][а-я]*|расположен[а-я]*|есть|"
                    + "найти|искать|купить|идти|пойти|сходить|добраться|дойти|пройти|попасть|"
                    + "можно|могу|можешь|можете|сможешь|сможете|хочу|хотел|хотела|бы|мог|могла|могли|"
                    + "давай|давайте|веди|пойдем(?:те)?|идем(?:те)?|пошли|"
                    + "помоги(?:те)?|провед[а-я]*|провод[а-я]*|(?:по|от|до|при)вед[а-я]*|(?:по|от|до|при)вест[а-я]*|сопровод[а-я]*");

    /**
     * Built once from word lists: cardinals map each inflected form to its value, while ordinals
     * are keyed by stem.
     */
    private static final Map<String, Integer> NUMERALS = numerals();
    private static final Map<String, Integer> ORDINALS = ordinals();

    /**
     * Kept separately because mallIn uses its terms as optional words between the connector and a
     * mall name.
     */
    private static final Category MALL = new Category(
            "mall plaza",
            "тц|трц|торговый центр|торгово развлекательный центр");

    /**
     * category() keeps the first term with the highest span relevance, so a longer term such as
     * "продуктовый магазин" outranks "магазин", and on equal relevance the earlier entry wins.
     */
    private static final Category[] CATEGORIES = {
            new Category("pharmacy", "аптека|аптечный пункт|лекарства"),
            new Category("atm", "банкомат|atm|снять деньги"),
            new Category("bank", "банк|отделение банка"),
            new Category("supermarket convenience", "супермаркет|гипермаркет|продуктовый|продуктовый магазин|продукты|магазин продуктов"),
            new Category("bakery", "пекарня|булочная"),
            new Category("cafe", "кафе|кофейня"),
            new Category("restaurant", "ресторан"),
            new Category("fast_food", "фастфуд|фаст фуд|бургерная"),
            new Category("bar", "бар|паб"),
            new Category("clinic", "клиника|поликлиника"),
            new Category("hospital", "больница|госпиталь"),
            new Category("laboratory", "лаборатория"),
            new Category("school", "школа"),
            new Category("kindergarten", "садик|детский сад"),
            new Category("stop", "остановка|автобусная остановка"),
            new Category("park", "парк|сквер"),
            new Category("square", "площадь"),
            new Category("bridge", "мост"),
            new Category("canal", "канал|набережная"),
            new Category("parking", "парковка|стоянка"),
            new Category("playground", "детская площадка|игровая площадка"),
            new Category("sport", "спортплощадка|спортивная площадка|стадион"),
            new Category("fitness", "фитнес|фитнес зал|фитнес клуб|тренажерный зал"),
            new Category("outpost", "пвз|пункт выдачи|пункт выдачи заказов"),
            new Category("florist", "цветочный|цветочный магазин|магазин цветов|цветы"),
            new Category("optician", "оптика|магазин оптики"),
            new Category("hairdresser", "парикмахерская|барбершоп"),
            new Category("electronics", "электроника|магазин электроники"),
            new Category("clothing", "магазин одежды"),
            new Category("alcohol", "алкомаркет|винный магазин"),
            new Category("food_court", "фудкорт|фуд корт"),
            new Category("gallery", "галерея"),
            new Category("cinema", "кинотеатр|кино"),
            MALL,
            new Category(
                    "shop supermarket convenience bakery alcohol florist optician electronics clothing",
                    "магазин|магазинчик")
    };

    private final List<Place> places;
    private final List<Place> malls = new ArrayList<>();
    /**
     * Values of the map built by read, in first-seen order; streetIn keeps the first street on
     * equal scores, so this order decides such ties.
     */
    private final Iterable<Street> streets;

    /**
     * Collects places whose category is mall or plaza once, so mallIn only scans those.
     */
    private NpcPlaces(List<Place> places, Iterable<Street> streets) {
        this.places = places;
        this.streets = streets;
        for (Place place : places) {
            if (place.category.equals("mall") || place.category.equals("plaza")) {
                malls.add(place);
            }
        }
    }

    /**
     * Throws on malformed rows or a repeated id; the shared streets map gives all rows naming the
     * same street key one Street instance.
     */
    static NpcPlaces read(String assetJson) throws JSONException {
        JSONArray rows = new JSONArray(assetJson);
        List<Place> places = new ArrayList<>(rows.length());
        Set<String> ids = new HashSet<>();
        Map<String, Street> streets = new LinkedHashMap<>();
        for (int i = 0; i < rows.length(); i++) {
            Place place = new Place(rows.getJSONObject(i), streets);
            if (!ids.add(place.id)) {
                throw new JSONException("Duplicate place " + place.id);
            }
            places.add(place);
        }
        return new NpcPlaces(places, streets.values());
    }

    /**
     * Linear scan over places; an empty id or an unknown id yields null.
     */
    Place byId(String id) {
        if (id.isEmpty()) {
            return null;
        }
        for (Place place : places) {
            if (place.id.equals(id)) {
                return place;
            }
        }
        return null;
    }

    /**
     * Allows category-only matches, so "аптека" alone can return pharmacies.
     */
    Lookup find(String query, float x, float y, float z) {
        return find(query, x, y, z, false);
    }

    /**
     * Requires a place name or a bare street address in the query; a category alone matches
     * nothing.
     */
    Lookup findNamed(String query, float x, float y, float z) {
        return find(query, x, y, z, true);
    }

    /**
     * Parses once, extracts every query feature, then tests each place in turn; a place survives
     * only if all words of the query are explained by its own spans or are filler, and if it
     * satisfies each mentioned street, mall, category, floor and entrance.
     */
    private Lookup find(String query, float x, float y, float z, boolean requireName) {
        Phrase phrase = new Phrase(NpcAgent.clean(query));
        // With no places or no words, nothing is handled.
        if (places.isEmpty() || phrase.size() == 0) {
            return new Lookup(false, Collections.emptyList());
        }
        Qualifier entrance = qualifier(phrase, false);
        Qualifier floor = qualifier(phrase, true);
        // Qualifier spans are passed in so a number belonging to "2 подъезд" is not read as a
        // house number.
        StreetMention street = streetIn(phrase, entrance, floor);
        // Found before the category so words of the mall name are not taken as a category, as with
        // a mall named "Галерея".
        Scope scope = mallIn(phrase);
        CategoryMatch category = category(phrase, scope == null ? null : scope.span);
        // True when the query is only a street with a house plus qualifiers and filler; then names
        // are not matched at all, so only address rows can answer.
        boolean streetQuery = street != null && street.house != null
                && phrase.covered(street.span, span(entrance), span(floor));
        // Marks the query as handled up front when it opens with a street and house, a category,
        // or anything addressShape accepts, even if no place ends up matching.
        boolean handled = street != null && street.house != null && phrase.fillerBefore(street.span.start)
                || category != null && phrase.fillerBefore(category.span.start)
                || phrase.addressShape();
        List<RankedPlace> ranked = new ArrayList<>();
        for (Place place : places) {
            // The best alias of this place found in the query, or null.
            Span name = streetQuery ? null : place.nameIn(phrase);
            // The street counts as a separate condition only when the place's name does not absorb
            // it: with a house the name must cover the whole street span, without a house any
            // overlap is enough.
            boolean namedStreet = street != null
                    && !(name != null && (street.house != null
                    ? name.covers(street.span)
                    : name.overlaps(street.span)));
            // overlaps(null) is false, so with no name match a mentioned mall always applies.
            boolean namedScope = scope != null && !scope.span.overlaps(name);
            // A category word inside the used street span, like "набережная", is part of the
            // address and not a category request.
            boolean namedCategory = category != null && !category.span.overlaps(name)
                    && !(namedStreet && category.span.overlaps(street.span));
            // A place with no name match may still answer as the building at a mentioned street
            // and house.
            boolean streetAddress = name == null && !namedCategory && namedStreet && street.house != null;
            // Without a name, a place needs either a bare address or a category, and a category is
            // not enough in findNamed.
            if (name == null && !streetAddress && (requireName || !namedCategory)) {
                continue;
            }
            // A name preceded only by filler and followed by a preposition or a number marks the
            // request as handled even if coverage fails below.
            if (name != null && phrase.fillerBefore(name.start) && phrase.locationAfter(name.end)) {
                handled = true;
            }
            // Any word outside these spans that is not filler means the query asks for something
            // else, so the place is skipped.
            if (!phrase.covered(
                    name,
                    namedStreet ? street.span : null,
                    namedScope ? scope.span : null,
                    namedCategory ? category.span : null,
                    span(entrance),
                    span(floor))) {
                continue;
            }
            // Reaching here means the query was fully explained, whatever the filters below
            // decide.
            handled = true;
            // The place's address on the mentioned street with a matching house, preferring the
            // one with fewest extra parts.
            Address address = namedStreet ? place.at(street) : null;
            if (namedStreet && address == null) {
                continue;
            }
            // The place must belong to the named mall through its site id.
            if (namedScope && !scope.center.id.equals(place.site)) {
                continue;
            }
            if (namedCategory && !category.category.includes(place.category)) {
                continue;
            }
            // A level of 0 means unknown, so any floor request excludes such a place.
            if (floor != null && (place.level == 0 || floor.number != place.level)) {
                continue;
            }
            if (entrance != null && !entrance.same(place.entranceNumber)) {
                continue;
            }
            // Bare-address matches are limited to rows of category "address", or "entrance" when
            // an entrance was asked for.
            if (streetAddress && !place.category.equals(entrance == null ? "address" : "entrance")) {
                continue;
            }
            // Set only when the query gave a house number and the place has a matching address.
            House exactHouse = address == null || street.house == null ? null : address.house;
            // Never negative, because House.matches needs every part given in the query to exist
            // in the address; "Ленина 5" against "5 к2" gives 1.
            int extraAddressParts = exactHouse == null ? 0 : exactHouse.parts() - street.house.parts();
            int relevance = name == null ? 0 : name.relevance();
            ranked.add(new RankedPlace(place, relevance, exactHouse, extraAddressParts, place.distanceSquared(x, y, z)));
        }
        if (ranked.isEmpty()) {
            return new Lookup(handled, Collections.emptyList());
        }
        // Best first: longer or literal name match, then fewer extra house parts, then nearest
        // approach, then id.
        ranked.sort(RankedPlace.ORDER);
        RankedPlace best = ranked.get(0);
        List<Place> result = new ArrayList<>();
        // Collects the places tied with the best on relevance and extra parts, which may sit at
        // different distances.
        for (RankedPlace candidate : ranked) {
            if (candidate.relevance != best.relevance || candidate.extraAddressParts != best.extraAddressParts) {
                break;
            }
            // When the best needs extra parts and tied candidates are at different buildings, as
            // "5 к1" and "5 к2" for "5", the request is ambiguous and an empty but handled result
            // is returned.
            if (best.extraAddressParts > 0 && !candidate.exactHouse.same(best.exactHouse)) {
                return new Lookup(true, Collections.emptyList());
            }
            result.add(candidate.place);
        }
        return new Lookup(true, result);
    }

    /**
     * Words before the first house number, minus road types and "дом", form the street key, so
     * "2-я Советская улица 5" gives key "2 советская" and house 5; a number before any street word
     * joins the key, and text without a later number yields null.
     */
    private static Address readAddress(String address, Map<String, Street> streets) {
        Phrase phrase = new Phrase(address);
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < phrase.size(); i++) {
            if (NUMBER.matcher(phrase.words[i]).matches() && key.length() > 0) {
                String streetKey = key.toString();
                Street street = streets.get(streetKey);
                if (street == null) {
                    street = new Street(streetKey);
                    streets.put(streetKey, street);
                }
                return new Address(street, house(phrase, i));
            }
            // A key here is not yet non-empty, so a number seen before any street word falls
            // through and is appended as a word.
            if (!ROAD_TYPE.matcher(phrase.stems[i]).matches() && !phrase.stems[i].equals("дом")) {
                if (key.length() > 0) {
                    key.append(' ');
                }
                key.append(phrase.words[i]);
            }
        }
        return null;
    }

    /**
     * Scores every alias of every street found in the query; a mention with a house gets 100 extra
     * points, so any street with a house outranks any bare street.
     */
    private StreetMention streetIn(Phrase phrase, Qualifier entrance, Qualifier floor) {
        StreetMention best = null;
        int bestScore = 0;
        for (Street street : streets) {
            for (Phrase alias : street.aliases) {
                Span found = phrase.find(alias);
                if (found == null) {
                    continue;
                }
                int start = found.start;
                // Widens the span over road-type words on either side, as in "улица Ленина" or
                // "Ленина улица", so they count as part of the address.
                while (start > 0 && ROAD_TYPE.matcher(phrase.stems[start - 1]).matches()) {
                    start--;
                }
                int next = found.end;
                while (next < phrase.size() && ROAD_TYPE.matcher(phrase.stems[next]).matches()) {
                    next++;
                }
                // In "Ленина 2 подъезд" the "2" belongs to the entrance qualifier, so no house is
                // parsed after the street.
                boolean inQualifier = entrance != null && entrance.span.contains(next)
                        || floor != null && floor.span.contains(next);
                // The span then runs to the end of the house parts; without a house it stops after
                // the road-type words.
                House house = inQualifier ? null : house(phrase, next);
                Span span = new Span(start, house == null ? next : house.end, found.literal);
                if (house == null) {
                    // A house number may also come before the street ("дом 5 на ...").
                    for (int index = start - 1; index >= 0; index--) {
                        if (phrase.stems[index].equals("дом")) {
                            House earlier = house(phrase, index);
                            if (earlier != null && earlier.end <= start && roadConnector(phrase, earlier.end, start)) {
                                house = earlier;
                                span = new Span(index, next, found.literal);
                            }
                            break;
                        }
                    }
                }
                // Span relevance is at most twice the word count plus one, so the 100 bonus
                // dominates.
                int score = found.relevance() + (house == null ? 0 : 100);
                if (score > bestScore) {
                    bestScore = score;
                    best = new StreetMention(street, house, span);
                }
            }
        }
        return best;
    }

    /**
     * An empty range counts as connected, as in "дом 5 Ленина"; otherwise every word between must
     * be a road type or a BEFORE_ROAD word.
     */
    private static boolean roadConnector(Phrase phrase, int start, int end) {
        for (int i = start; i < end; i++) {
            if (!ROAD_TYPE.matcher(phrase.stems[i]).matches() && !BEFORE_ROAD.matcher(phrase.words[i]).matches()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads an optional "дом", a house number, an optional separate letter, then any corpus,
     * structure and litera parts; end is the index after the last word consumed.
     */
    private static House house(Phrase phrase, int start) {
        int i = start;
        if (i < phrase.size() && phrase.stems[i].equals("дом")) {
            i++;
        }
        if (i >= phrase.size() || !NUMBER.matcher(phrase.words[i]).matches()) {
            return null;
        }
        String number = addressLetters(phrase.words[i++]);
        String corpus = "";
        String structure = "";
        String letter = "";
        // A lone letter joins the number only at the end of the phrase or before another part, so
        // in "5 в подъезде" the preposition "в" is not taken as a letter.
        if (i < phrase.size() && LETTER.matcher(phrase.words[i]).matches()
                && (i + 1 == phrase.size() || addressPart(phrase, i + 1) != 0)) {
            number += addressLetters(phrase.words[i++]);
        }
        while (i < phrase.size()) {
            int kind = addressPart(phrase, i);
            if (kind == 0) {
                break;
            }
            i++;
            // A marker without a readable value, or a repeated marker, leaves "?", which
            // matchesPart never accepts.
            String value = "?";
            if (i < phrase.size() && (kind == 3 ? LETTER : NUMBER).matcher(phrase.words[i]).matches()) {
                value = addressLetters(phrase.words[i++]);
            } else if (kind == 3 && i < phrase.size() && SPOKEN_LETTER.matcher(phrase.words[i]).matches()) {
                value = phrase.words[i++].substring(0, 1);
            }
            if (kind == 1) {
                corpus = corpus.isEmpty() ? value : "?";
            }
            if (kind == 2) {
                structure = structure.isEmpty() ? value : "?";
            }
            if (kind == 3) {
                letter = letter.isEmpty() ? value : "?";
            }
        }
        return new House(number, corpus, structure, letter, i);
    }

    // 1 = corpus, 2 = structure, 3 = letter, 0 = not an address part.
    private static int addressPart(Phrase phrase, int index) {
        // Compared against stems, so inflected forms like "корпуса" and "строение" reduce to
        // these.
        String stem = phrase.stems[index];
        if (stem.equals("корпус") || stem.equals("корп") || stem.equals("к")) {
            return 1;
        }
        if (stem.equals("строен") || stem.equals("стр") || stem.equals("с")) {
            return 2;
        }
        return stem.equals("литер") || stem.equals("лит") ? 3 : 0;
    }

    // Replaces Latin letters that look like Cyrillic ones with their Cyrillic counterparts.
    private static String addressLetters(String value) {
        // "5a" typed with a Latin letter thus becomes "5а" and matches the Cyrillic data.
        String latin = "abcehkmoptxy";
        String cyrillic = "авсенкмортху";
        StringBuilder result = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char letter = value.charAt(i);
            int matching = latin.indexOf(letter);
            result.append(matching < 0 ? letter : cyrillic.charAt(matching));
        }
        return result.toString();
    }

    /**
     * An empty query part accepts any value, "?" accepts none, otherwise the values must be equal.
     */
    private static boolean matchesPart(String query, String actual) {
        return query.isEmpty() || !query.equals("?") && query.equals(actual);
    }

    /**
     * Returns the first marker word that has an integer right after it, or else right before it;
     * "второй этаж" arrives as "2 этаж" after spokenNumbers and yields floor 2.
     */
    private static Qualifier qualifier(Phrase phrase, boolean floor) {
        for (int i = 0; i < phrase.size(); i++) {
            String kind = phrase.stems[i];
            // Forms of "парадная" stem to "парадн" and count as an entrance.
            if (kind.equals("парадн")) {
                kind = "подъезд";
            }
            if (!(floor ? kind.equals("этаж") : kind.equals("подъезд") || kind.equals("вход"))) {
                continue;
            }
            // INTEGER allows at most five digits, so parseInt cannot overflow.
            if (i + 1 < phrase.size() && INTEGER.matcher(phrase.words[i + 1]).matches()) {
                return new Qualifier(kind, Integer.parseInt(phrase.words[i + 1]), new Span(i, i + 2, true));
            }
            if (i > 0 && INTEGER.matcher(phrase.words[i - 1]).matches()) {
                return new Qualifier(kind, Integer.parseInt(phrase.words[i - 1]), new Span(i - 1, i + 1, true));
            }
        }
        return null;
    }

    private static Span span(Qualifier qualifier) {
        return qualifier == null ? null : qualifier.span;
    }

    /**
     * Needs "в", "во" or "внутри" right before the mall name or before a mall term preceding it;
     * "аптека в тц Галерея" gives a scope covering "в тц Галерея". The first mall in place order
     * that qualifies wins.
     */
    private Scope mallIn(Phrase phrase) {
        for (Place mall : malls) {
            Span name = mall.nameIn(phrase);
            // A name at position 0 has no room for a connector word.
            if (name == null || name.start == 0) {
                continue;
            }
            int before = name.start - 1;
            // The longest mall term that fits before the name pushes the connector position
            // furthest back.
            for (Phrase term : MALL.terms) {
                int start = name.start - term.size();
                if (start > 0 && phrase.at(term, start) != null) {
                    before = Math.min(before, start - 1);
                }
            }
            String connector = phrase.words[before];
            if (connector.equals("в") || connector.equals("во") || connector.equals("внутри")) {
                return new Scope(mall, new Span(before, name.end, name.literal));
            }
        }
        return null;
    }

    private static CategoryMatch category(Phrase query) {
        return category(query, null);
    }

    /**
     * Hits inside the mall scope span are ignored; a strictly higher relevance is needed to
     * replace the current best.
     */
    private static CategoryMatch category(Phrase query, Span scope) {
        CategoryMatch best = null;
        for (Category category : CATEGORIES) {
            for (Phrase term : category.terms) {
                Span hit = query.find(term);
                if (hit != null && !hit.overlaps(scope) && (best == null || hit.relevance() > best.span.relevance())) {
                    best = new CategoryMatch(category, hit);
                }
            }
        }
        return best;
    }

    /**
     * Words that are not at least four Cyrillic letters are returned unchanged.
     */
    private static String stem(String word) {
        return RUSSIAN.matcher(word).matches() ? ENDING.matcher(word).replaceFirst("") : word;
    }

    /**
     * Index arithmetic sets the values: ones by position 0 to 19, tens as (i + 2) * 10 from 20,
     * hundreds as (i + 1) * 100 from 100.
     */
    private static Map<String, Integer> numerals() {
        Map<String, Integer> values = new LinkedHashMap<>();
        String[] ones = {
                "ноль нуль ноля нуля",
                "один одна одно одного одной одному",
                "два две двух двум",
                "три трех трем",
                "четыре четырех четырем",
                "пять пяти",
                "шесть шести",
                "семь семи",
                "восемь восьми",
                "девять девяти",
                "десять десяти",
                "одиннадцать одиннадцати",
                "двенадцать двенадцати",
                "тринадцать тринадцати",
                "четырнадцать четырнадцати",
                "пятнадцать пятнадцати",
                "шестнадцать шестнадцати",
                "семнадцать семнадцати",
                "восемнадцать восемнадцати",
                "девятнадцать девятнадцати"
        };
        String[] tens = {
                "двадцать двадцати",
                "тридцать тридцати",
                "сорок сорока",
                "пятьдесят пятидесяти",
                "шестьдесят шестидесяти",
                "семьдесят семидесяти",
                "восемьдесят восьмидесяти",
                "девяносто девяноста"
        };
        String[] hundreds = {
                "сто ста",
                "двести двухсот",
                "триста трехсот",
                "четыреста четырехсот",
                "пятьсот пятисот",
                "шестьсот шестисот",
                "семьсот семисот",
                "восемьсот восьмисот",
                "девятьсот девятисот"
        };
        for (int i = 0; i < ones.length; i++) {
            addNumeral(values, i, ones[i]);
        }
        for (int i = 0; i < tens.length; i++) {
            addNumeral(values, (i + 2) * 10, tens[i]);
        }
        for (int i = 0; i < hundreds.length; i++) {
            addNumeral(values, (i + 1) * 100, hundreds[i]);
        }
        return values;
    }

    private static void addNumeral(Map<String, Integer> values, int number, String forms) {
        for (String form : forms.split(" ")) {
            values.put(form, number);
        }
    }

    /**
     * Keys are stems, so "первый", "первого" and "первая" all find 1; tens start at 20 as with
     * cardinals.
     */
    private static Map<String, Integer> ordinals() {
        Map<String, Integer> values = new LinkedHashMap<>();
        String[] ones = {
                "нулевой", "первый", "второй", "третий третья", "четвертый", "пятый", "шестой",
                "седьмой", "восьмой", "девятый", "десятый", "одиннадцатый", "двенадцатый",
                "тринадцатый", "четырнадцатый", "пятнадцатый", "шестнадцатый", "семнадцатый",
                "восемнадцатый", "девятнадцатый"
        };
        for (int i = 0; i < ones.length; i++) {
            for (String form : ones[i].split(" ")) {
                // "третий" and "третья" stem differently, so both are added.
                values.put(stem(form), i);
            }
        }
        String[] tens = {
                "двадцатый", "тридцатый", "сороковой", "пятидесятый", "шестидесятый",
                "семидесятый", "восьмидесятый", "девяностый"
        };
        for (int i = 0; i < tens.length; i++) {
            values.put(stem(tens[i]), (i + 2) * 10);
        }
        return values;
    }

    /**
     * Exact cardinal forms are tried first, then the stem against ordinals; -1 means not a number
     * word.
     */
    private static int numberWord(String word) {
        Integer cardinal = NUMERALS.get(word);
        if (cardinal != null) {
            return cardinal;
        }
        Integer ordinal = ORDINALS.get(stem(word));
        return ordinal == null ? -1 : ordinal;
    }

    // Turns spoken numerals into digits and joins "дробь"/"тире"/"дефис" forms into one house number.
    private static String[] spokenNumbers(String[] words) {
        // First pass replaces each run of number words with one digit string; digit words
        // themselves pass through unchanged.
        List<String> result = new ArrayList<>(words.length);
        for (int i = 0; i < words.length; i++) {
            int number = numberWord(words[i]);
            if (number < 0) {
                result.add(words[i]);
                continue;
            }
            int last = number;
            while (i + 1 < words.length) {
                int next = numberWord(words[i + 1]);
                // A run only grows by smaller units: after hundreds any value below 100, after 20
                // to 90 a value below 10; zero ends it. "сто двадцать пять" becomes 125, while
                // "двадцать двадцать" stays 20 and 20.
                if (next <= 0 || !(last >= 100 && next < 100 || last >= 20 && last < 100 && next < 10)) {
                    break;
                }
                number += next;
                last = next;
                i++;
            }
            result.add(Integer.toString(number));
        }
        // Second pass drops "номер" before a house number and joins "12 дробь 3" into "12/3" or
        // "12 тире 3" into "12-3" when both sides are plain integers.
        for (int i = 0; i + 1 < result.size(); i++) {
            String word = result.get(i);
            String right = result.get(i + 1);
            if (word.equals("номер") && NUMBER.matcher(right).matches()) {
                result.remove(i--);
            } else if (i > 0 && (word.equals("дробь") || word.equals("тире") || word.equals("дефис"))
                    && INTEGER.matcher(result.get(i - 1)).matches() && INTEGER.matcher(right).matches()) {
                String left = result.get(i - 1);
                result.set(i - 1, left + (word.equals("дробь") ? "/" : "-") + right);
                result.subList(i, i + 2).clear();
            }
        }
        return result.toArray(new String[0]);
    }

    /**
     * A value that is empty after trimming fails the row.
     */
    private static String requiredText(JSONObject row, String key) throws JSONException {
        String value = row.getString(key).trim();
        if (value.isEmpty() || row.isNull(key)) {
            throw new JSONException("Missing place " + key);
        }
        return value;
    }

    /**
     * Missing keys and JSON null both give an empty string.
     */
    private static String optionalText(JSONObject row, String key) {
        return row.isNull(key) ? "" : row.optString(key, "").trim();
    }

    private static final class RankedPlace {
        /**
         * Higher relevance first, fewer extra address parts next, then smaller squared distance,
         * and id last so equal ranks sort the same way each time.
         */
        static final Comparator<RankedPlace> ORDER = Comparator
                .comparingInt((RankedPlace hit) -> -hit.relevance)
                .thenComparingInt(hit -> hit.extraAddressParts)
                .thenComparingDouble(hit -> hit.distance)
                .thenComparing(hit -> hit.place.id);

        final Place place;
        final int relevance;
        final House exactHouse;
        final int extraAddressParts;
        final double distance;

        RankedPlace(Place place, int relevance, House exactHouse, int extraAddressParts, double distance) {
            this.place = place;
            this.relevance = relevance;
            this.exactHouse = exactHouse;
            this.extraAddressParts = extraAddressParts;
            this.distance = distance;
        }
    }

    /**
     * One row of the asset with its parsed name aliases, addresses and approach points; only find
     * and at read the private parsed data.
     */
    static final class Place {
        final String id;
        final String name;
        final String category;
        final String address;
        final String entrance;
        final String access;
        /**
         * Missing level reads as 0, which find treats as no known floor.
         */
        final int level;
        final List<NpcNavigation.Destination> approaches;

        private final String site;
        /**
         * Parsed from the entrance text with the same rules as a query qualifier, so both compare
         * by kind and number.
         */
        private final Qualifier entranceNumber;
        private final List<Phrase> aliases = new ArrayList<>();
        private final List<Address> addresses = new ArrayList<>();

        /**
         * Rows of category "address" get no name aliases and can only match as bare addresses;
         * approaches must be an array of [x, y, z, radius] with finite values and a non-negative
         * radius.
         */
        private Place(JSONObject row, Map<String, Street> streets) throws JSONException {
            id = requiredText(row, "id");
            name = requiredText(row, "name");
            category = requiredText(row, "category");
            address = optionalText(row, "address");
            entrance = optionalText(row, "entrance");
            access = optionalText(row, "access");
            site = optionalText(row, "site");
            level = row.optInt("level");
            addAddress(address, streets);
            JSONArray addressAliases = row.optJSONArray("addressAliases");
            if (addressAliases != null) {
                for (int i = 0; i < addressAliases.length(); i++) {
                    addAddress(addressAliases.getString(i), streets);
                }
            }
            entranceNumber = qualifier(new Phrase(entrance), false);
            if (!category.equals("address")) {
                addAlias(name);
                JSONArray alternativeNames = row.optJSONArray("aliases");
                if (alternativeNames != null) {
                    for (int i = 0; i < alternativeNames.length(); i++) {
                        addAlias(alternativeNames.getString(i));
                    }
                }
            }
            // Each approach becomes a navigation destination labeled with the place name.
            JSONArray points = row.getJSONArray("approaches");
            List<NpcNavigation.Destination> destinations = new ArrayList<>(points.length());
            for (int i = 0; i < points.length(); i++) {
                JSONArray point = points.getJSONArray(i);
                if (point.length() != 4) {
                    throw new JSONException("Invalid place approach for " + id);
                }
                float x = (float) point.getDouble(0);
                float y = (float) point.getDouble(1);
                float z = (float) point.getDouble(2);
                float radius = (float) point.getDouble(3);
                if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)
                        || !Float.isFinite(radius) || radius < 0f) {
                    throw new JSONException("Invalid place approach for " + id);
                }
                destinations.add(new NpcNavigation.Destination(name, x, y, z, radius));
            }
            approaches = Collections.unmodifiableList(destinations);
        }

        /**
         * Drops empty aliases and aliases made entirely of one category term, so a name like
         * "Аптека" is found through the category instead of as a name.
         */
        private void addAlias(String alias) {
            Phrase phrase = new Phrase(alias);
            // For a numbered entrance, an alias that itself contains an entrance qualifier is
            // skipped, leaving that part of the query to the entrance filter.
            if (category.equals("entrance") && entranceNumber != null && qualifier(phrase, false) != null) {
                return;
            }
            CategoryMatch generic = category(phrase);
            if (phrase.size() > 0 && (generic == null || generic.span.end - generic.span.start != phrase.size())) {
                aliases.add(phrase);
            }
        }

        private void addAddress(String label, Map<String, Street> streets) {
            Address location = readAddress(label, streets);
            if (location != null) {
                addresses.add(location);
            }
        }

        /**
         * Among addresses on the mentioned street whose house matches, picks the one with fewest
         * parts, so plain "5" wins over "5 к2"; null when none match.
         */
        private Address at(StreetMention street) {
            Address best = null;
            for (Address address : addresses) {
                if (street.matches(address) && (best == null || address.house.parts() < best.house.parts())) {
                    best = address;
                }
            }
            return best;
        }

        /**
         * The alias with the highest span relevance, keeping the earlier alias on ties; null if
         * none appear.
         */
        private Span nameIn(Phrase query) {
            Span best = null;
            for (Phrase alias : aliases) {
                Span hit = query.find(alias);
                if (hit != null && (best == null || hit.relevance() > best.relevance())) {
                    best = hit;
                }
            }
            return best;
        }

        /**
         * Infinite when the position lacks a finite x or z, or when the place has no approaches,
         * which sorts such places after measured ones; a non-finite y drops the vertical term.
         */
        private double distanceSquared(float x, float y, float z) {
            double closest = Double.POSITIVE_INFINITY;
            if (!Float.isFinite(x) || !Float.isFinite(z)) {
                return closest;
            }
            for (NpcNavigation.Destination approach : approaches) {
                double dx = approach.x - x;
                double dy = Float.isFinite(y) ? approach.y - y : 0;
                double dz = approach.z - z;
                closest = Math.min(closest, dx * dx + dy * dy + dz * dz);
            }
            return closest;
        }
    }

    private static final class Address {
        final Street street;
        final House house;

        Address(Street street, House house) {
            this.street = street;
            this.house = house;
        }
    }

    /**
     * Extra aliases let a street be named without its title or its "канал" word: "маршала жукова"
     * is also "жукова", "обводного канала" also "обводного".
     */
    private static final class Street {
        final List<Phrase> aliases = new ArrayList<>();

        Street(String key) {
            Phrase full = new Phrase(key);
            aliases.add(full);
            // TITLE is matched against the stem, so the genitive "маршала" reduces to "маршал".
            if (full.size() == 2 && TITLE.matcher(full.stems[0]).matches()) {
                aliases.add(new Phrase(full.words[1]));
            }
            if (full.size() == 2 && full.stems[1].equals("канал")) {
                aliases.add(new Phrase(full.words[0]));
            }
        }
    }

    private static final class StreetMention {
        final Street street;
        final House house;
        final Span span;

        StreetMention(Street street, House house, Span span) {
            this.street = street;
            this.house = house;
            this.span = span;
        }

        /**
         * Street identity works because read shares one Street per key; without a house number any
         * address on that street matches.
         */
        boolean matches(Address address) {
            return street == address.street && (house == null || house.matches(address.house));
        }
    }

    private static final class Scope {
        final Place center;
        final Span span;

        Scope(Place center, Span span) {
            this.center = center;
            this.span = span;
        }
    }

    private static final class CategoryMatch {
        final Category category;
        final Span span;

        CategoryMatch(Category category, Span span) {
            this.category = category;
            this.span = span;
        }
    }

    private static final class Qualifier {
        final String kind;
        final int number;
        final Span span;

        Qualifier(String kind, int number, Span span) {
            this.kind = kind;
            this.number = number;
            this.span = span;
        }

        /**
         * Equal when kind and number both agree; a null other never matches.
         */
        boolean same(Qualifier other) {
            return other != null && kind.equals(other.kind) && number == other.number;
        }
    }

    /**
     * keys are place categories the term list stands for; terms are phrases searched in queries.
     */
    private static final class Category {
        final String[] keys;
        final Phrase[] terms;

        Category(String keys, String terms) {
            this.keys = keys.split(" ");
            String[] labels = terms.split("\\|");
            this.terms = new Phrase[labels.length];
            for (int i = 0; i < labels.length; i++) {
                this.terms[i] = new Phrase(labels[i]);
            }
        }

        boolean includes(String key) {
            for (String current : keys) {
                if (current.equals(key)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static final class House {
        final String number;
        final String corpus;
        final String structure;
        final String letter;
        final int end;

        House(String number, String corpus, String structure, String letter, int end) {
            this.number = number;
            this.corpus = corpus;
            this.structure = structure;
            this.letter = letter;
            this.end = end;
        }

        /**
         * The receiver is the queried house: the number must be equal, and each part must be empty
         * in the query or equal in the address.
         */
        boolean matches(House actual) {
            return actual != null && number.equals(actual.number) && matchesPart(corpus, actual.corpus)
                    && matchesPart(structure, actual.structure) && matchesPart(letter, actual.letter);
        }

        /**
         * Mutual matching requires identical parts, so "5 к1" and "5 к2" differ and so do "5" and
         * "5 к1".
         */
        boolean same(House other) {
            return other != null && matches(other) && other.matches(this);
        }

        /**
         * Counts set parts, including those set to "?".
         */
        int parts() {
            return (corpus.isEmpty() ? 0 : 1) + (structure.isEmpty() ? 0 : 1) + (letter.isEmpty() ? 0 : 1);
        }
    }

    private static final class Phrase {
        final String[] words;
        final String[] stems;

        /**
         * Order matters: "№" and the "пр-т"/"бул-р" abbreviations are handled before hyphens split
         * words, house abbreviations need their dot, and compact parts are split before
         * punctuation is removed. "Д. 5к2" goes to "дом 5к2", then "дом 5 к2", then words [дом, 5,
         * к, 2].
         */
        Phrase(String input) {
            String text = Normalizer.normalize(input.replace('№', ' '), Normalizer.Form.NFKC)
                    .toLowerCase(Locale.ROOT)
                    .replace('ё', 'е')
                    .replace("пр-т", "проспект")
                    .replace("бул-р", "бульвар");
            // $1 keeps the original separator, and en and em dashes are then unified to hyphens
            // for the later patterns.
            text = NUMBER_SEPARATOR.matcher(text).replaceAll("$1")
                    .replace('\u2013', '-')
                    .replace('\u2014', '-');
            text = TYPED_ORDINAL.matcher(text).replaceAll("");
            text = HOUSE_ABBREVIATION.matcher(text).replaceAll("дом ");
            text = COMPACT_HOUSE.matcher(text).replaceAll(" ");
            text = COMPACT_PART.matcher(text).replaceAll("$1$2 ");
            text = SEPARATORS.matcher(text).replaceAll(" ").trim();
            // The split yields no empty words because the text is trimmed first; an empty text
            // gives an empty phrase.
            words = spokenNumbers(text.isEmpty() ? new String[0] : text.split(" +"));
            stems = new String[words.length];
            for (int i = 0; i < words.length; i++) {
                stems[i] = stem(words[i]);
            }
        }

        int size() {
            return words.length;
        }

        /**
         * Matches an alias word by word starting at start, accepting equal words, equal stems, or
         * a word equal to the other side's stem; literal stays true only if all words are equal.
         * Empty or overrunning aliases give null.
         */
        Span at(Phrase alias, int start) {
            if (alias.size() + start > size() || alias.size() == 0) {
                return null;
            }
            boolean literal = true;
            for (int i = 0; i < alias.size(); i++) {
                int offset = start + i;
                if (!words[offset].equals(alias.words[i])) {
                    literal = false;
                    if (!stems[offset].equals(alias.stems[i]) && !words[offset].equals(alias.stems[i])
                            && !stems[offset].equals(alias.words[i])) {
                        return null;
                    }
                }
            }
            return new Span(start, start + alias.size(), literal);
        }

        /**
         * The first literal match wins at once; otherwise the earliest stem-level match is
         * returned.
         */
        Span find(Phrase alias) {
            Span found = null;
            for (int i = 0; i + alias.size() <= size(); i++) {
                Span match = at(alias, i);
                if (match != null && match.literal) {
                    return match;
                }
                if (found == null && match != null) {
                    found = match;
                }
            }
            return found;
        }

        /**
         * Road-type words count as filler so "улица" does not make a query unexplained.
         */
        boolean filler(int i) {
            return FILLER.matcher(words[i]).matches() || ROAD_TYPE.matcher(stems[i]).matches();
        }

        /**
         * True when each word lies in one of the spans or is filler; null spans are skipped.
         */
        boolean covered(Span... hits) {
            for (int i = 0; i < size(); i++) {
                boolean found = false;
                for (Span hit : hits) {
                    if (hit != null && hit.contains(i)) {
                        found = true;
                    }
                }
                if (!found && !filler(i)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * With end 0 this is trivially true.
         */
        boolean fillerBefore(int end) {
            for (int i = 0; i < end; i++) {
                if (!filler(i)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * True when the word at start is a preposition with at least one word after it, or when
         * any later word is a house number.
         */
        boolean locationAfter(int start) {
            if (start + 1 < size() && (BEFORE_ROAD.matcher(words[start]).matches()
                    || words[start].equals("в") || words[start].equals("во") || words[start].equals("внутри"))) {
                return true;
            }
            for (int i = start; i < size(); i++) {
                if (NUMBER.matcher(words[i]).matches()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Recognizes an address-like request: a road type or "дом" preceded only by filler and
         * followed somewhere by a number, or a first non-filler word of four or more Cyrillic
         * letters directly followed by a number, as in "ленина 5".
         */
        boolean addressShape() {
            for (int i = 0; i + 1 < size(); i++) {
                if ((ROAD_TYPE.matcher(stems[i]).matches() || stems[i].equals("дом")) && fillerBefore(i)) {
                    for (int j = i + 1; j < size(); j++) {
                        if (NUMBER.matcher(words[j]).matches()) {
                            return true;
                        }
                    }
                }
            }
            int first = 0;
            while (first < size() && filler(first)) {
                first++;
            }
            return first + 1 < size() && RUSSIAN.matcher(words[first]).matches()
                    && NUMBER.matcher(words[first + 1]).matches();
        }
    }

    /**
     * Word range with exclusive end; literal marks a match of identical words rather than of
     * stems.
     */
    private static final class Span {
        final int start;
        final int end;
        final boolean literal;

        Span(int start, int end, boolean literal) {
            this.start = start;
            this.end = end;
            this.literal = literal;
        }

        boolean contains(int index) {
            return start <= index && index < end;
        }

        boolean overlaps(Span other) {
            return other != null && start < other.end && other.start < end;
        }

        boolean covers(Span other) {
            return start <= other.start && end >= other.end;
        }

        /**
         * Two points per word plus one for a literal match, so a longer match always beats a
         * shorter one and literal only breaks equal lengths.
         */
        int relevance() {
            return (end - start) * 2 + (literal ? 1 : 0);
        }
    }

    /**
     * handled tells whether the text was taken as a place request; candidates are the tied best
     * places and may be empty even when handled.
     */
    static final class Lookup {
        final boolean handled;
        final List<Place> candidates;

        private Lookup(boolean handled, List<Place> candidates) {
            this.handled = handled;
            this.candidates = Collections.unmodifiableList(candidates);
        }
    }
}
