/*
 * Turns Russian words carrying '+' stress marks into lists of phone strings, one list per stress
 * group. phrase splits tokens at hyphens into units and gathers unstressed units around the
 * stressed word they lean on. Each group then passes in a fixed order through spellGroup, velar,
 * assimilateVoice, soften, merge and reduce, all of which rewrite the same mutable Segment
 * objects. respell and spell turn spelling into segments using the static letter tables and word
 * lists at the end of the class.
 */
package ru.daltezo.walk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

final class NpcRussianPhonemes {
    /**
     * One output phone that every pass after spelling edits in place; word is the unit's index
     * inside its own group, so it only separates words within one group.
     */
    static final class Segment {
        String phone;
        /**
         * Source letter, or 0 for a j inserted before an iotated vowel; assimilateVoice checks it
         * for 'в'.
         */
        char letter;
        boolean stressed;
        /**
         * Exempts the vowel from reduce; set for unstressed ё and for o in NONREDUCING words.
         */
        boolean full;
        boolean initial;
        boolean last;
        boolean lastVowel;
        boolean loan;
        int word;
        /**
         * Records what precedes a vowel, and reduced picks the vowel quality from it; INITIAL
         * stays for a vowel at word start or after another vowel without iotation, such as э in
         * "поэт".
         */
        Context context = Context.INITIAL;

        Segment(String phone, char letter) {
            this.phone = phone;
            this.letter = letter;
        }
    }

    /**
     * HUSH means after ж, ш or ц; ч and щ give soft phones, so vowels after them get SOFT.
     */
    private enum Context { INITIAL, HARD, SOFT, HUSH }

    /**
     * One hyphen-separated piece of an input token; a ё makes it stressed even without a '+'.
     */
    private static final class Unit {
        final String marked;
        final String plain;
        final boolean hyphen;
        final boolean stressed;

        Unit(String marked, boolean hyphen) {
            this.marked = marked;
            this.hyphen = hyphen;
            this.plain = marked.replace("+", "");
            this.stressed = marked.indexOf('+') >= 0 || marked.indexOf('ё') >= 0;
        }
    }

    /**
     * Unstressed units met before a stressed one collect in current and join it. For "в до+ме же",
     * "в" waits in current, "до+ме" closes the group, and the enclitic "же" is appended to it,
     * giving one group.
     */
    static List<List<Segment>> phrase(List<String> markedWords) {
        List<List<Unit>> groups = new ArrayList<>();
        List<Unit> current = new ArrayList<>();
        for (String token : markedWords) {
            String[] parts = token.split("-");
            for (int i = 0; i < parts.length; i++) {
                // A '+' not followed by a vowel letter is dropped, so "на+" becomes the unstressed
                // unit "на".
                Unit unit = new Unit(STRAY_STRESS.matcher(parts[i]).replaceAll(""), i > 0);
                // Pieces made empty this way, or by doubled or edge hyphens, are skipped.
                if (unit.plain.isEmpty()) {
                    continue;
                } else if (unit.stressed) {
                    current.add(unit);
                    groups.add(current);
                    current = new ArrayList<>();
                } else if (!groups.isEmpty() && current.isEmpty()) {
                    List<Unit> previous = groups.get(groups.size() - 1);
                    Unit last = previous.get(previous.size() - 1);
                    // Unstressed words after a stressed proclitic, enclitics and hyphenated parts join the previous group.
                    boolean detached = (!last.stressed || !PROCLITICS.contains(last.plain)) && !unit.hyphen;
                    if (detached && !ENCLITICS.contains(unit.plain)) {
                        current.add(unit);
                    } else {
                        previous.add(unit);
                    }
                } else {
                    current.add(unit);
                }
            }
        }
        // Unstressed units left over after the last stressed word join the final group; input with
        // no stress at all becomes a single group.
        if (!current.isEmpty()) {
            if (groups.isEmpty()) { groups.add(current); }
            else { groups.get(groups.size() - 1).addAll(current); }
        }
        List<List<Segment>> result = new ArrayList<>();
        // velar must run before assimilateVoice, or ɡ would already be k; reduce runs last because
        // it reads the softness of the segment after each vowel.
        for (List<Unit> group : groups) {
            List<Segment> segments = spellGroup(group);
            velar(segments);
            assimilateVoice(segments);
            soften(segments);
            segments = merge(segments);
            reduce(segments);
            // A group whose letters are all outside the letter tables yields no segments and is
            // dropped.
            if (!segments.isEmpty()) { result.add(segments); }
        }
        return result;
    }

    private static List<Segment> spellGroup(List<Unit> group) {
        List<Segment> out = new ArrayList<>();
        for (int index = 0; index < group.size(); index++) {
            Unit unit = group.get(index);
            String word = respell(unit);
            List<Segment> part = spell(word);
            // Only whole words keep o unreduced, never pieces after a hyphen.
            boolean full = !unit.hyphen && NONREDUCING.contains(unit.plain);
            boolean loan = LOAN.matcher(word).find();
            for (Segment segment : part) {
                segment.word = index;
                segment.loan = loan;
                segment.full |= full && segment.phone.equals("o");
            }
            // Sandhi.
            if (!part.isEmpty() && !out.isEmpty()) {
                Segment first = part.get(0), previous = out.get(out.size() - 1);
                // Sandhi across words: a vowel-initial word after a hard consonant takes HARD
                // context, so "в игре" gets ɨ; an inserted j is not a vowel, so iotated words are
                // untouched.
                if (isVowel(first.phone) && !isVowel(previous.phone) && !isSoft(previous.phone)) {
                    first.context = Context.HARD;
                    if (first.phone.equals("i")) { first.phone = "ɨ"; }
                }
            }
            out.addAll(part);
        }
        return out;
    }

    /**
     * An exact exception wins; otherwise splits run from the longest stem down. For "тесты", cut 4
     * gives stem "тест" and ending "ы", so NOUN_STEMS gives "тэсты".
     */
    private static String respell(Unit unit) {
        String word = unit.plain;
        String exception = EXCEPTIONS.get(word);
        if (exception != null) { word = exception; }
        else {
            for (int cut = unit.plain.length(); cut > 0; cut--) {
                String stem = unit.plain.substring(0, cut);
                String ending = unit.plain.substring(cut);
                String replacement = null;
                if (NOUN_ENDINGS.contains(ending)) { replacement = NOUN_STEMS.get(stem); }
                if (replacement == null && (ending.isEmpty() || ADJECTIVE_ENDINGS.contains(ending))) { replacement = ADJECTIVE_STEMS.get(stem); }
                if (replacement != null) { word = replacement + ending; break; }
            }
        }
        // Cluster rules run in table order on every word, exception results included.
        for (int index = 0; index < CLUSTERS.length; index++) {
            word = CLUSTERS[index].matcher(word).replaceAll(CLUSTER_REPLACEMENTS[index]);
        }
        // Genitive g becomes v: "красного" loses "го" and gains "во", giving "красново"; KEEP_G is
        // checked against the original spelling.
        if ((word.endsWith("ого") || word.endsWith("его")) && !KEEP_G.contains(unit.plain)) {
            word = word.substring(0, word.length() - 2) + "во";
        }
        if (word.equals(unit.plain)) { return unit.marked; }
        // Stress moves by vowel order: the nth vowel of the new spelling gets '+' if the nth vowel
        // of the marked form had one. This requires every respelling to keep the same vowel
        // sequence, as "ться" to "ца" and "ого" to "ово" do.
        boolean[] vowelStress = new boolean[unit.marked.length()];
        int vowelIndex = 0;
        for (int index = 0; index < unit.marked.length(); index++) {
            if (isVowelLetter(unit.marked.charAt(index))) {
                vowelStress[vowelIndex++] = index > 0 && unit.marked.charAt(index - 1) == '+';
            }
        }
        StringBuilder marked = new StringBuilder(word.length() + 1);
        vowelIndex = 0;
        for (int index = 0; index < word.length(); index++) {
            char letter = word.charAt(index);
            if (isVowelLetter(letter)) {
                if (vowelStress[vowelIndex++]) { marked.append('+'); }
            }
            marked.append(letter);
        }
        return marked.toString();
    }

    /**
     * '+' marks the next letter; only when the word has no '+' at all is a ё taken as stressed.
     */
    private static List<Segment> spell(String word) {
        String plain = word.replace("+", "");
        boolean[] stress = new boolean[plain.length()];
        boolean marked = word.indexOf('+') >= 0;
        boolean mark = false;
        for (int index = 0, plainIndex = 0; index < word.length(); index++) {
            char letter = word.charAt(index);
            if (letter == '+') {
                mark = true;
            } else {
                stress[plainIndex++] = mark || (!marked && letter == 'ё');
                mark = false;
            }
        }
        List<Segment> out = new ArrayList<>();
        Segment lastVowel = null;
        for (int index = 0; index < plain.length(); index++) {
            char letter = plain.charAt(index);
            char before = index > 0 ? plain.charAt(index - 1) : 0;
            char after = index + 1 < plain.length() ? plain.charAt(index + 1) : 0;
            int consonant = CONSONANTS.indexOf(letter);
            int vowel = VOWELS.indexOf(letter);
            if (consonant >= 0) {
                String phone = CONSONANT_PHONES[consonant];
                // Only hard consonants in SOFTENABLE take ʲ, so ж, ш and ц stay hard whatever
                // follows.
                if (SOFTENABLE.contains(phone) && "еёиюяь".indexOf(after) >= 0) { phone += "ʲ"; }
                out.add(new Segment(phone, letter));
            } else if (vowel >= 0) {
                Segment segment = new Segment(VOWEL_PHONES[vowel], letter);
                // The consonant's segment is the last one added, since ь and ъ make no segment and
                // are not in CONSONANTS.
                if (CONSONANTS.indexOf(before) >= 0) {
                    if ("жшц".indexOf(before) >= 0) {
                        segment.context = letter == 'э' ? Context.HARD : Context.HUSH;
                        if (letter == 'и') { segment.phone = "ɨ"; }
                    } else {
                        segment.context = isSoft(out.get(out.size() - 1).phone) ? Context.SOFT : Context.HARD;
                    }
                } else if ("яюеё".indexOf(letter) >= 0 || ((before == 'ь' || before == 'ъ') && (letter == 'и' || letter == 'о'))) {
                    out.add(new Segment("j", (char) 0));
                    segment.context = Context.SOFT;
                }
                segment.stressed = stress[index];
                // An unstressed ё, for example when '+' sits on another vowel, stays a full o.
                segment.full = letter == 'ё' && !stress[index];
                out.add(segment);
                lastVowel = segment;
            }
        }
        if (lastVowel != null) { lastVowel.lastVowel = true; }
        if (!out.isEmpty()) {
            out.get(0).initial = true;
            out.get(out.size() - 1).last = true;
        }
        return out;
    }

    /**
     * Within one word ɡ before k, kʲ or tɕ becomes x, so "лёгкий" gets x before kʲ.
     */
    private static void velar(List<Segment> out) {
        for (int index = 0; index + 1 < out.size(); index++) {
            Segment current = out.get(index), next = out.get(index + 1);
            if (current.word != next.word) { continue; }
            if ((current.phone.equals("ɡ") || current.phone.equals("ɡʲ")) && (next.phone.equals("k") || next.phone.equals("kʲ") || next.phone.equals("tɕ"))) {
                current.phone = current.phone.equals("ɡ") ? "x" : "xʲ";
            }
        }
    }

    /**
     * Scans right to left: direction -1 devoices, 1 voices, 0 leaves alone. Starting at -1
     * devoices a group-final obstruent, so "дуб" ends in p. Any vowel, sonorant or j resets the
     * direction to 0. Phones with no voiced partner, such as x, ts, tɕ and ɕ, still devoice what
     * precedes them.
     */
    private static void assimilateVoice(List<Segment> out) {
        int direction = -1;
        for (int index = out.size() - 1; index >= 0; index--) {
            Segment segment = out.get(index);
            if (!VOICELESS.contains(segment.phone) && !DEVOICED.containsKey(segment.phone)) { direction = 0; continue; }
            if (direction != 0) {
                Map<String, String> map = direction < 0 ? DEVOICED : VOICED;
                String replaced = map.get(segment.phone);
                if (replaced != null) { segment.phone = replaced; }
            }
            // в takes on voicing from its right but passes the direction from its right on
            // unchanged, so "в кот" gives f while "к вам" keeps k.
            if (segment.letter != 'в') { direction = VOICELESS.contains(segment.phone) ? -1 : 1; }
        }
    }

    /**
     * Scans right to left so softness set on one consonant can pass to the one before it. In
     * "гвоздь", devoicing first gives tʲ, and s before it then becomes sʲ.
     */
    private static void soften(List<Segment> out) {
        for (int index = out.size() - 2; index >= 0; index--) {
            Segment current = out.get(index), next = out.get(index + 1);
            if (!SOFTENABLE.contains(current.phone)) { continue; }
            // n before tɕ or ɕ in the same word softens, as in "пончик".
            boolean assimilateDental = current.word == next.word && current.phone.equals("n") && (next.phone.equals("tɕ") || next.phone.equals("ɕ"));
            // s or z softens before tʲ, dʲ or nʲ unless it starts the word or the word is a loan:
            // "гости" gets sʲ, "стена" keeps s.
            if (assimilateDental || current.word == next.word && (current.phone.equals("s") || current.phone.equals("z")) && !current.initial && !current.loan && (next.phone.equals("tʲ") || next.phone.equals("dʲ") || next.phone.equals("nʲ"))) { assimilateDental = true; }
            // A consonant followed by its own soft twin softens even across words; in "ванне" this
            // gives nʲ nʲ, which merge then collapses.
            if (assimilateDental || next.phone.equals(current.phone + "ʲ")) { current.phone += "ʲ"; }
        }
    }

    /**
     * Joins neighbouring consonants: "счастье" s plus tɕ becomes one ɕ, and "отца" t plus ts
     * becomes ts. Across a word boundary the first consonant takes the second's phone and both
     * stay, so "из школы" ends up as ʂ ʂ.
     */
    private static List<Segment> merge(List<Segment> segments) {
        List<Segment> out = new ArrayList<>(segments.size());
        for (Segment segment : segments) {
            Segment previous = out.isEmpty() ? null : out.get(out.size() - 1);
            if (previous == null || isVowel(previous.phone) || isVowel(segment.phone)) {
                out.add(segment);
                continue;
            }
            String a = previous.phone, b = segment.phone;
            boolean spirant = a.equals("s") || a.equals("sʲ") || a.equals("ʂ");
            boolean merge = (spirant && (b.equals("tɕ") || b.equals("ɕ")))
                    || ((a.equals("s") || a.equals("sʲ")) && b.equals("ʂ"))
                    || ((a.equals("z") || a.equals("zʲ")) && b.equals("ʐ"));
            boolean affricate = (a.equals("t") || a.equals("tʲ") || a.equals("d") || a.equals("dʲ"))
                    && (b.equals("ts") || b.equals("tɕ"));
            // Identical consonants inside one word collapse into one.
            if (previous.word == segment.word && a.equals(b)) { continue; }
            if (merge || (previous.word == segment.word && affricate)) {
                previous.phone = spirant && b.equals("tɕ") ? "ɕ" : b;
                if (previous.word == segment.word) { continue; }
            }
            out.add(segment);
        }
        return out;
    }

    /**
     * Only the group's first stressed vowel counts, and preceding is the last vowel before it. In
     * "молоко", stress is at index 5 and preceding at 3, giving məlɐko. A group with no stressed
     * vowel is left unreduced.
     */
    private static void reduce(List<Segment> segments) {
        int stress = -1, preceding = -1;
        for (int index = 0; index < segments.size(); index++) {
            Segment segment = segments.get(index);
            if (!isVowel(segment.phone)) { continue; }
            if (segment.stressed) { stress = index; break; }
            preceding = index;
        }
        if (stress < 0) { return; }
        for (int index = 0; index < segments.size(); index++) {
            Segment segment = segments.get(index);
            if (!isVowel(segment.phone) || segment.stressed || segment.full) { continue; }
            Segment next = index + 1 < segments.size() ? segments.get(index + 1) : null;
            Segment after = index + 2 < segments.size() ? segments.get(index + 2) : null;
            // True for a vowel followed by j and then a word-final letter е in the same word, such
            // as the first е of "синее".
            boolean finalJe = next != null && next.phone.equals("j") && after != null && after.last && after.letter == 'е' && after.word == segment.word;
            // index > stress marks post-tonic vowels.
            segment.phone = reduced(segment, index > stress, index == preceding, next != null && isSoft(next.phone), finalJe);
        }
    }

    /**
     * u, i and ɨ never change. After a soft consonant, pretonic я in "пятак" gives i, while a
     * final post-tonic я not before a soft segment, as in "дыня", gives ə. HUSH е gives ɨ
     * ("жена"); other е stay e. a and o give ɐ when immediately pretonic or pretonic with INITIAL
     * context, and ə otherwise.
     */
    private static String reduced(Segment segment, boolean postTonic, boolean immediatelyPreceding, boolean beforeSoft, boolean finalJe) {
        switch (segment.phone) {
        case "u":
        case "i":
        case "ɨ":
            return segment.phone;
        default:
            if (segment.phone.equals("e") && postTonic && ((segment.last && segment.context == Context.HUSH) || (finalJe && (segment.context == Context.SOFT || segment.context == Context.HUSH)))) {
                return "ə";
            }
            if (segment.context == Context.SOFT) { return segment.phone.equals("a") && postTonic && segment.lastVowel && !beforeSoft ? "ə" : "i"; }
            if (segment.phone.equals("e")) { return segment.context == Context.HUSH ? "ɨ" : "e"; }
            return immediatelyPreceding || (!postTonic && segment.context == Context.INITIAL) ? "ɐ" : "ə";
        }
    }

    private static boolean isSoft(String phone) {
        // j counts as soft, so vowels after й get SOFT context.
        return phone.endsWith("ʲ") || phone.equals("tɕ") || phone.equals("ɕ") || phone.equals("j");
    }

    private static boolean isVowel(String phone) {
        // ɐ and ə count as vowels, so already reduced phones are still seen as vowels; phones
        // longer than one character never are.
        return phone.length() == 1 && "aoeiuɨɐə".indexOf(phone.charAt(0)) >= 0;
    }

    static boolean isVowelLetter(char letter) {
        return VOWELS.indexOf(letter) >= 0;
    }

    // Lookups.
    private static Set<String> words(String list) { return new HashSet<>(Arrays.asList(list.split(" "))); }

    /**
     * Reads alternate tokens as key and value; a later duplicate key replaces an earlier one.
     */
    private static Map<String, String> pairs(String list) {
        String[] names = list.split(" ");
        Map<String, String> out = new HashMap<>();
        for (int index = 0; index < names.length; index += 2) { out.put(names[index], names[index + 1]); }
        return out;
    }

    /**
     * Index-aligned with CONSONANT_PHONES; letters in neither table, such as ь, ъ or non-Cyrillic
     * ones, produce no segment.
     */
    private static final String CONSONANTS = "бвгджзйклмнпрстфхцчшщ";
    private static final String VOWELS = "аеёиоуыэюя";
    /**
     * Iotated letters map to their base vowel; their j or the softening of the consonant before
     * them comes from spell.
     */
    private static final String[] VOWEL_PHONES = {
        "a", "e", "o", "i", "o", "u", "ɨ", "e", "u", "a"
    };
    private static final String[] CONSONANT_PHONES = {
        "b", "v", "ɡ", "d", "ʐ", "z", "j", "k", "l", "m", "n",
        "p", "r", "s", "t", "f", "x", "ts", "tɕ", "ʂ", "ɕ"
    };
    /**
     * Hard phones that can take ʲ.
     */
    private static final Set<String> SOFTENABLE = words("p b t d k ɡ f v s z x m n l r");
    /**
     * Includes phones with no voiced partner, which still set the voicing direction.
     */
    private static final Set<String> VOICELESS = words("p pʲ t tʲ k kʲ f fʲ s sʲ ʂ ɕ x xʲ ts tɕ");
    private static final Map<String, String> VOICED = pairs("p b pʲ bʲ t d tʲ dʲ k ɡ kʲ ɡʲ f v fʲ vʲ s z sʲ zʲ ʂ ʐ");
    private static final Map<String, String> DEVOICED = pairs("b p bʲ pʲ d t dʲ tʲ ɡ k ɡʲ kʲ v f vʲ fʲ z s zʲ sʲ ʐ ʂ");
    /**
     * Words ending in -ого that keep g; matched against the unmarked spelling.
     */
    private static final Set<String> KEEP_G = words(
        "ого много немного строго нестрого убого дорого недорого полого отлого разлого"
    );
    private static final Set<String> NONREDUCING = words(
        "но то что чтоб радио какао трио кредо боа"
    );
    /**
     * Only a stressed proclitic pulls the following unstressed word into its group.
     */
    private static final Set<String> PROCLITICS = words(
        "без безо в во для до за из изо к ко на над надо о об обо от ото по под подо пред "
            + "предо при про с со у через сквозь между перед передо не ни"
    );
    private static final Set<String> ENCLITICS = words("бы б же ж ли ль");
    /**
     * Whole-word respellings that skip the stem search; cluster rules still apply to them.
     */
    private static final Map<String, String> EXCEPTIONS = pairs(
        "что што чтоб штоб чтобы штобы ничто ништо нечто нешто конечно конешно нарочно нарошно "
            + "бог бох кафе кафэ шоссе шоссэ пюре пюрэ купе купэ тире тирэ турне турнэ пенсне пенснэ "
            + "кабаре кабарэ реле рэлэ резюме резюмэ ателье атэлье фрикасе фрикасэ безе безэ"
    );
    /**
     * Stems without endings; an э after a consonant both keeps the consonant hard and marks the
     * word as a loan through LOAN.
     */
    private static final Map<String, String> NOUN_STEMS = pairs(
        "тест тэст интернет интэрнэт модел модэл отел отэл компьютер компьютэр менеджер мэнэджэр "
            + "менеджмент мэнэджмэнт бизнес бизнэс тенденци тэндэнци теннис тэннис темп тэмп "
            + "стенд стэнд свитер свитэр детектив дэтэктив антенн антэнн лидер лидэр рейтинг рэйтинг "
            + "бренд брэнд тренд трэнд сленг слэнг гаджет гаджэт хакер хакэр тостер тостэр постер "
            + "постэр кластер кластэр бартер бартэр блогер блогэр кетчуп кэтчуп кемпинг кэмпинг "
            + "фейк фэйк модем модэм тембр тэмбр партер партэр диспансер диспансэр бутерброд бутэрброд "
            + "интервал интэрвал интерфейс интэрфэйс тезис тэзис пастел пастэл модерн модэрн демпинг дэмпинг "
            + "бестселлер бэстсэллэр тент тэнт тестировани тэстировани тестировщик тэстировщик "
            + "сегодн севодн яичниц яишниц скворечник скворешник"
    );
    private static final Map<String, String> ADJECTIVE_STEMS = pairs(
        "скучн скушн прачечн прачешн сегодняшн севодняшн тестов тэстов "
            + "компьютерн компьютэрн модельн модэльн теннисн тэннисн"
    );
    /**
     * The leading space yields an empty token, so a bare noun stem with no ending also matches.
     */
    private static final Set<String> NOUN_ENDINGS = words(
        " а у ом е ы и ов ам ами ах ь ей ю ью я ем ям ями ях"
    );
    private static final Set<String> ADJECTIVE_ENDINGS = words(
        "о а ы ый ий ой ая яя ое ее ые ие ого его ому ему ом ем ую юю их ых им ым ими ей"
    );
    /**
     * Applied in this order with CLUSTER_REPLACEMENTS at the same index; "стск" is rewritten
     * before the [тд]ск rule can turn it into "сцк".
     */
    private static final Pattern[] CLUSTERS = {
        Pattern.compile("ть?ся$"), Pattern.compile("вств"), Pattern.compile("стск"),
        Pattern.compile("н[тд](?=ск|ц)"), Pattern.compile("нтг"), Pattern.compile("ндш"),
        Pattern.compile("стн"), Pattern.compile("здн"), Pattern.compile("стл"),
        Pattern.compile("лнц"), Pattern.compile("рдц"), Pattern.compile("[тд]ств"),
        Pattern.compile("[тд]ск(?=(ий|ая|ое|ие|ого|ому|ом|ой|ую|их|им|ими|а|у|е)?$)")
    };
    private static final String[] CLUSTER_REPLACEMENTS = {
        "ца", "ств", "ск", "н", "нг", "нш", "сн", "зн", "сл", "нц", "рц", "цтв", "цк"
    };

    /**
     * Matches a '+' not followed by a vowel letter, so stress marks only ever precede vowels.
     */
    private static final Pattern STRAY_STRESS = Pattern.compile("\\+(?![аеёиоуыэюя])");
    /**
     * Tested on the respelled word, so a word counts as a loan when a consonant letter is followed
     * by э, with or without '+' between them.
     */
    private static final Pattern LOAN = Pattern.compile("[бвгджзклмнпрстфхц]\\+?э");

    private NpcRussianPhonemes() {}
}
