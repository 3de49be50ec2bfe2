/*
 * Turns Russian text into phoneme token ids and matching stress flags for the NPC voice. encode
 * normalizes the text and splits it with a regex into words and single punctuation marks, grouping
 * consecutive words into phrases. Each word is stressed by, in order: an existing '+' mark, the
 * clitic lists, a fixed name table, the gzip stress dictionary loaded in the constructor, or a
 * vowel-position fallback. Stressed phrases go to NpcRussianPhonemes, and tokenize maps phones to
 * symbol ids, inserts word spaces and collapses punctuation into pauses and one sentence end
 * between BOS and EOS.
 */
package ru.daltezo.walk;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/** Converts Russian speech text to phoneme token ids for the NPC voice. */
final class NpcNeuralText {
    /**
     * Caps the whole output, BOS and EOS included; TokenBuffer throws once this many tokens are
     * already stored.
     */
    static final int MAX_TOKENS = 512;

    static final String STRESS_ASSET = "npc_neural/stress.dict";
    /**
     * Limit on the decompressed dictionary size, checked before each chunk is appended.
     */
    private static final int MAX_LEXICON_BYTES = 10_000_000;
    private static final int BOS = 1;
    private static final int EOS = 2;
    private static final int SPACE = 3;
    /**
     * Ids from here up are phones; lower ids are special markers and punctuation, which tokenize
     * uses to decide where word spaces go.
     */
    private static final int FIRST_PHONE = 17;
    /**
     * A symbol's array index is its token id. tokenize refers to several of them by number (4
     * unknown, 5 comma, 6 to 8 sentence ends, 9 and 10 semicolon and colon, 11 double quote, 15
     * dash), so reordering this array changes its behaviour.
     */
    private static final String[] SYMBOLS = {
            "<pad>", "<bos>", "<eos>", "<sp>", "<unk>", ",", ".", "?", "!", ";", ":",
            "\"", "'", "(", ")", "—", "…", "p", "p\u02b2", "b", "b\u02b2", "t",
            "t\u02b2", "d", "d\u02b2", "k", "k\u02b2", "\u0261", "\u0261\u02b2", "f",
            "f\u02b2", "v", "v\u02b2", "s", "s\u02b2", "z", "z\u02b2", "\u0282",
            "\u0290", "\u0255", "x", "x\u02b2", "ts", "t\u0255", "m", "m\u02b2", "n",
            "n\u02b2", "l", "l\u02b2", "r", "r\u02b2", "j", "a", "o", "e", "i",
            "u", "\u0268", "\u0250", "\u0259"
    };
    private static final Map<String, Integer> IDS = new HashMap<>();
    static {
        for (int i = 0; i < SYMBOLS.length; i++) IDS.put(SYMBOLS[i], i);
    }

    /**
     * A word is a run of the listed lowercase letters and '+' stress marks, optionally
     * hyphen-joined. Any other match is one punctuation character, and find() skips characters
     * outside both classes.
     */
    private static final Pattern TOKEN = Pattern.compile(
            "[а-яё+]+(?:-[а-яё+]+)*|[.,!?;:\"'()—…]");
    /**
     * Function words that are returned unmarked, with no stress added.
     */
    private static final Set<String> CLITICS = new HashSet<>(Arrays.asList(
            "без безо в во для до за из изо к ко на над о об обо от ото по под подо пред предо при про с со у и а но ни не же ж ли ль бы б"
                    .split(" ")));
    /**
     * Particles that stay unmarked when they are parts of a hyphenated word.
     */
    private static final Set<String> HYPHEN_CLITICS = new HashSet<>(Arrays.asList(
            "то", "ка", "либо", "нибудь", "таки", "кое", "кой"));
    /**
     * Preferred readings that pick one variant among a dictionary entry's homographs; keys are
     * folded forms.
     */
    private static final Map<String, String> PREFERRED = readings(
            "п+осле г+ода год+у д+ома вр+емени вод+ы г+ости с+амого с+амом " +
                    "с+амой пот+ом пор+а сад+у берег+у в+ечера моём нём с+емью лес+у " +
                    "семь+и объём подъём п+ятой пол+у ед+ы в+ека так+ая том+у должн+о " +
                    "м+ало н+ачал п+ередал светл+о широк+о ч+асти с+оли б+оли к+ости " +
                    "ж+еня");
    /**
     * Fixed stresses for names, checked before the dictionary so they override it.
     */
    private static final Map<String, String> DISTRICT_NAMES = readings(
            "ден+ис ден+иса ден+ису ден+исом ден+исе адмир+ала тр+ибуца " +
                    "черок+ова пл+аза пл+азы пл+азе пл+азу пл+азой " +
                    "жемч+ужная жемч+ужной мат+исов мат+исова мат+исову " +
                    "мат+исовом мат+исове хл+ебник хл+ебника хл+ебнике хл+ебнику " +
                    "декатл+он декатл+она декатл+оне м+ира ж+анна рин+ат т+ихон " +
                    "ол+еся з+оя ёрмунг+анд");

    private final AccentLexicon accents;

    NpcNeuralText(AssetManager assets) throws IOException {
        this(assets.open(STRESS_ASSET));
    }

    NpcNeuralText(InputStream compressedDictionary) throws IOException {
        accents = new AccentLexicon(compressedDictionary);
    }

    /**
     * Throws IllegalArgumentException on null or empty text, when nothing is pronounceable, or
     * when the result exceeds MAX_TOKENS.
     */
    Tokens encode(String text) {
        if (text == null || text.isEmpty()) throw new IllegalArgumentException("Voice text is empty");
        text = NpcRussianNormalization.normalize(text);
        List<Piece> pieces = new ArrayList<>();
        List<String> phrase = new ArrayList<>();
        Matcher token = TOKEN.matcher(text);
        while (token.find()) {
            String value = token.group();
            // One-character symbol matches are punctuation and close the current phrase.
            // One-letter words such as "в" are not in IDS, so they stay in the phrase.
            if (value.length() == 1 && IDS.containsKey(value)) {
                flush(pieces, phrase);
                pieces.add(new Piece(value, null));
            } else {
                phrase.add(value);
            }
        }
        flush(pieces, phrase);
        return tokenize(pieces);
    }

    private void flush(List<Piece> pieces, List<String> phrase) {
        if (phrase.isEmpty()) return;
        for (int i = 0; i < phrase.size(); i++) {
            String word = phrase.get(i);
            // Before был, было or были, "не" gets the stress itself instead of a lookup.
            if (word.equals("не") && i + 1 < phrase.size()
                    && ("был".equals(phrase.get(i + 1)) || "было".equals(phrase.get(i + 1))
                    || "были".equals(phrase.get(i + 1)))) {
                phrase.set(i, "н+е");
            } else {
                phrase.set(i, accent(word));
            }
        }
        // The phrase is converted in one call; each inner list holds one word's segments, and an
        // empty result adds no piece.
        List<List<NpcRussianPhonemes.Segment>> words = NpcRussianPhonemes.phrase(phrase);
        if (!words.isEmpty()) pieces.add(new Piece(null, words));
        phrase.clear();
    }

    private String accent(String word) {
        // Words that already carry a '+' from the input are kept as written.
        if (word.indexOf('+') >= 0) return word;
        String known = known(word);
        if (known != null) return known;
        // A hyphenated word not found whole is stressed part by part, and particle parts stay
        // bare: "кто-то" becomes stressWord("кто") followed by "-то".
        if (word.indexOf('-') < 0) return stressUnknown(word);
        String[] parts = word.split("-");
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i != 0) joined.append('-');
            joined.append(HYPHEN_CLITICS.contains(parts[i]) ? parts[i] : stressWord(parts[i]));
        }
        return joined.toString();
    }

    private String stressWord(String word) {
        String known = known(word);
        return known != null ? known : stressUnknown(word);
    }

    private String known(String word) {
        if (word.isEmpty() || CLITICS.contains(word)) return word;
        String key = fold(word);
        String district = DISTRICT_NAMES.get(key);
        if (district != null) return district;
        // Returns null when the folded word is not in the dictionary.
        return accents.reading(key, word, PREFERRED.get(key));
    }

    /**
     * Fallback: a word with ё is returned unmarked; otherwise the second-to-last vowel is
     * stressed, or the only vowel. For "мама", vowels sit at 1 and 3, so stress goes before index
     * 1, giving "м+ама". A word with no vowels is unchanged.
     */
    private static String stressUnknown(String word) {
        if (word.indexOf('ё') >= 0) return word;
        int last = -1;
        int previous = -1;
        for (int i = 0; i < word.length(); i++) {
            if (NpcRussianPhonemes.isVowelLetter(word.charAt(i))) {
                previous = last;
                last = i;
            }
        }
        if (last < 0) return word;
        int stress = previous >= 0 ? previous : last;
        return word.substring(0, stress) + '+' + word.substring(stress);
    }

    private static Tokens tokenize(List<Piece> pieces) {
        // The index of the last speech piece decides which punctuation counts as final.
        int lastSpeech = -1;
        for (int i = 0; i < pieces.size(); i++) {
            if (pieces.get(i).phones != null) lastSpeech = i;
        }
        if (lastSpeech < 0) throw new IllegalArgumentException("Voice text has nothing to pronounce");

        TokenBuffer out = new TokenBuffer();
        boolean seenSpeech = false;
        out.add(BOS, false);
        for (int i = 0; i < pieces.size(); i++) {
            Piece piece = pieces.get(i);
            if (piece.phones != null) {
                for (List<NpcRussianPhonemes.Segment> word : piece.phones) {
                    // A space goes in only when the previous token is a phone, so none follows BOS
                    // or punctuation.
                    if (out.last() >= FIRST_PHONE) out.add(SPACE, false);
                    for (NpcRussianPhonemes.Segment phone : word) {
                        Integer id = IDS.get(phone.phone);
                        // Phones missing from SYMBOLS become id 4.
                        out.add(id == null ? 4 : id, phone.stressed);
                    }
                }
                seenSpeech = true;
                continue;
            }

            String value = piece.punctuation;
            // Apostrophes are dropped entirely.
            if (value.equals("'")) continue;
            boolean finalPause = i >= lastSpeech;
            // Brackets, dashes and mid-text sentence ends become a single comma pause.
            if (value.equals("(") || value.equals(")") || value.equals("—")
                    || (!finalPause && (value.equals("…") || terminal(IDS.get(value))))) {
                // Example: "да. нет." gives pieces speech, ".", speech, "."; the first "." lies
                // before lastSpeech, so it becomes a comma between the two words. Such pauses are
                // dropped before any speech, at the end, or right after another pause or sentence
                // end.
                if (!seenSpeech || finalPause || pauseOrTerminal(out.lastSignificant())) continue;
                value = ",";
            } else if (value.equals("…")) {
                // A trailing ellipsis is dropped when a later ? or ! follows, and otherwise ends
                // the sentence as ".".
                if (laterQuestionOrExclamation(pieces, i)) continue;
                value = ".";
            }

            int mapped = IDS.get(value);
            if (pause(mapped)) {
                if (!seenSpeech) continue;
                // A semicolon or colon replaces a comma that directly precedes it.
                if ((mapped == 9 || mapped == 10) && out.last() == 5) out.size--;
                if (pauseOrTerminal(out.lastSignificant())) continue;
            } else if (terminal(mapped)) {
                while (pause(out.last())) out.size--;
                if (terminal(out.lastSignificant())) continue;
            }
            // A mark equal to the previous token is not repeated.
            if (out.last() != mapped) out.add(mapped, false);
        }

        while (pause(out.last())) out.size--;
        if (!terminal(out.lastSignificant())) out.add(6, false);
        out.add(EOS, false);
        // Both arrays are trimmed to the used length.
        return new Tokens(Arrays.copyOf(out.ids, out.size), Arrays.copyOf(out.stress, out.size));
    }

    private static boolean laterQuestionOrExclamation(List<Piece> pieces, int after) {
        for (int i = after + 1; i < pieces.size(); i++) {
            String value = pieces.get(i).punctuation;
            if ("?".equals(value) || "!".equals(value)) return true;
        }
        return false;
    }

    private static boolean pause(int id) {
        return id == 5 || id == 9 || id == 10 || id == 15;
    }

    private static boolean terminal(int id) {
        return id >= 6 && id <= 8;
    }

    private static boolean pauseOrTerminal(int id) {
        return pause(id) || terminal(id);
    }

    /**
     * Lookup key: stress marks removed and ё folded to е, so "ёж" and "е+ж" share a key.
     */
    private static String fold(String word) {
        return word.replace("+", "").replace('ё', 'е');
    }

    /**
     * Builds a map from each marked word's folded key to the marked word.
     */
    private static Map<String, String> readings(String source) {
        Map<String, String> out = new HashMap<>();
        for (String word : source.split(" ")) out.put(fold(word), word);
        return out;
    }

    static final class Tokens {
        final long[] ids;
        final long[] stress;

        Tokens(long[] ids, long[] stress) {
            this.ids = ids;
            this.stress = stress;
        }
    }

    private static final class Piece {
        final String punctuation;
        final List<List<NpcRussianPhonemes.Segment>> phones;

        Piece(String punctuation, List<List<NpcRussianPhonemes.Segment>> phones) {
            this.punctuation = punctuation;
            this.phones = phones;
        }
    }

    /**
     * Keeps the decompressed dictionary as raw bytes, one entry per line with space-separated
     * marked variants. An open-addressing table of line offsets is keyed by the folded first word
     * of each line.
     */
    private static final class AccentLexicon {
        private final byte[] text;
        private final int[] slots;

        AccentLexicon(InputStream raw) throws IOException {
            try (InputStream source = raw;
                 GZIPInputStream compressed = new GZIPInputStream(source);
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int count; (count = compressed.read(buffer)) != -1; ) {
                    if (out.size() + count > MAX_LEXICON_BYTES) {
                        throw new IOException("Russian stress dictionary is too large");
                    }
                    out.write(buffer, 0, count);
                }
                text = out.toByteArray();
            }
            int lines = 1;
            for (byte value : text) if (value == '\n') lines++;
            // The table size is a power of two at least twice the line count, so the mask in
            // slot() works and the table stays at most half full; 3 lines give 8 slots.
            int size = 1;
            while (size < lines * 2) size <<= 1;
            slots = new int[size];
            for (int start = 0; start < text.length; ) {
                int end = start;
                while (end < text.length && text[end] != '\n') end++;
                // Blank lines get no index entry.
                if (text[start] != '\n') putIndex(start);
                start = end + 1;
            }
        }

        /**
         * Returns null when the key is absent. Otherwise the first variant is returned unless a
         * preferred reading or an input containing ё applies. With ё, only variants whose unmarked
         * spelling equals the original are accepted, and the original is returned unmarked if none
         * matches.
         */
        String reading(String key, String original, String preferred) {
            int slot = slot(key.hashCode());
            while (slots[slot] != 0) {
                int start = slots[slot] - 1;
                String word = first(start);
                // A slot for a different word means a collision, so probing continues linearly
                // with wrap-around.
                if (!fold(word).equals(key)) { slot = (slot + 1) & (slots.length - 1); continue; }
                boolean exact = original.indexOf('ё') >= 0;
                if (preferred == null && !exact) return word;
                int end = start;
                while (end < text.length && text[end] != '\n') end++;
                String line = new String(text, start, end - start, StandardCharsets.UTF_8);
                for (String alternative : line.split(" ")) {
                    if (!alternative.equals(preferred)) continue;
                    if (exact && !alternative.replace("+", "").equals(original)) continue;
                    return alternative;
                }
                if (!exact) return word;
                for (String alternative : line.split(" ")) {
                    if (alternative.replace("+", "").equals(original)) return alternative;
                }
                return original;
            }
            return null;
        }

        private void putIndex(int start) {
            String word = first(start);
            int slot = slot(fold(word).hashCode());
            while (slots[slot] != 0) slot = (slot + 1) & (slots.length - 1);
            // Slots hold the line offset plus one so that zero marks an empty slot.
            slots[slot] = start + 1;
        }

        private int slot(int hash) {
            // Mixes the high hash bits into the low ones before masking.
            return (hash ^ (hash >>> 16)) & (slots.length - 1);
        }

        /**
         * Reads the first space- or newline-delimited word of the line as UTF-8.
         */
        private String first(int start) {
            int end = start;
            while (end < text.length && text[end] != ' ' && text[end] != '\n') end++;
            return new String(text, start, end - start, StandardCharsets.UTF_8);
        }
    }

    /**
     * Fixed-capacity buffer; tokenize also decrements size directly to pop trailing pauses.
     */
    private static final class TokenBuffer {
        final long[] ids = new long[MAX_TOKENS];
        final long[] stress = new long[MAX_TOKENS];
        int size;

        void add(int id, boolean stressed) {
            if (size == MAX_TOKENS) {
                throw new IllegalArgumentException("Voice text exceeds the phoneme limit");
            }
            ids[size] = id;
            stress[size++] = stressed ? 1 : 0;
        }

        int last() {
            // Requires size above zero, which tokenize ensures by adding BOS first.
            return (int) ids[size - 1];
        }

        /**
         * Skips double-quote tokens so quotes do not hide a preceding pause; returns BOS if only
         * quotes remain.
         */
        int lastSignificant() {
            for (int i = size - 1; i >= 0; i--) {
                if (ids[i] != 11) return (int) ids[i];
            }
            return BOS;
        }
    }
}
