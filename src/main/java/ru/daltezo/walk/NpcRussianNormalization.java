/*
 * Turns free Russian text into lowercase Cyrillic words with '+' stress marks through the fixed
 * chain of rewrites in normalize(). Characters and punctuation are unified first. Then clock
 * times, numbers with sign, fraction, unit and ordinal ending, capital-letter abbreviations and
 * Latin words are each spelled out by their own matcher loop. The order matters: each step relies
 * on digits, capitals or Latin letters not yet having been rewritten or lowercased by an earlier
 * one. A last pass replaces every character outside Russian letters, stress marks and a small
 * punctuation set with a space.
 */
package ru.daltezo.walk;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class NpcRussianNormalization {
    /**
     * Letter order matches RUSSIAN_NAMES, so a lowercase letter's index in this string selects its
     * spoken name in abbreviations().
     */
    private static final String RUSSIAN_ALPHABET = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";

    // A '+' in the word tables marks the stressed vowel that follows it.
    private static final String[] ONES = {
        "н+оль", "од+ин", "дв+а", "тр+и", "чет+ыре",
        "п+ять", "ш+есть", "с+емь", "в+осемь", "д+евять", "д+есять",
        "од+иннадцать", "двен+адцать", "трин+адцать", "чет+ырнадцать",
        "пятн+адцать", "шестн+адцать", "семн+адцать", "восемн+адцать", "девятн+адцать"
    };
    private static final String[] TENS = {
        "", "", "дв+адцать", "тр+идцать", "с+орок", "пятьдес+ят",
        "шестьдес+ят", "с+емьдесят", "в+осемьдесят", "девян+осто"
    };
    private static final String[] HUNDREDS = {
        "", "ст+о", "дв+ести", "тр+иста", "чет+ыреста", "пятьс+от",
        "шестьс+от", "семьс+от", "восемьс+от", "девятьс+от"
    };
    private static final String[] GENITIVE_ONES = {
        "нол+я", "одног+о", "дв+ух", "трёх",
        "четырёх", "пят+и", "шест+и", "сем+и", "восьм+и", "девят+и",
        "десят+и", "од+иннадцати", "двен+адцати", "трин+адцати",
        "чет+ырнадцати", "пятн+адцати", "шестн+адцати", "семн+адцати",
        "восемн+адцати", "девятн+адцати"
    };
    /**
     * Only tens up to fifty are needed, because genitiveClock() receives hours up to 23 and
     * minutes up to 59.
     */
    private static final String[] GENITIVE_TENS = {
        "", "", "дв+адцати", "тр+идцати", "сорок+а", "пятидес+яти"
    };
    private static final String[] ORDINALS = {
        "нулев+ой", "п+ервый", "втор+ой", "тр+етий", "четвёртый",
        "п+ятый", "шест+ой", "седьм+ой", "восьм+ой", "дев+ятый",
        "дес+ятый", "од+иннадцатый", "двен+адцатый", "трин+адцатый",
        "чет+ырнадцатый", "пятн+адцатый", "шестн+адцатый", "семн+адцатый",
        "восемн+адцатый", "девятн+адцатый"
    };
    /**
     * Indexed by the three-digit group's scale, then by plural(). Row 0 is empty because the
     * lowest group has no scale word. Five rows limit cardinal() to 15 digits, the bound numbers()
     * checks.
     */
    private static final String[][] SCALES = {
        {}, {"т+ысяча", "т+ысячи", "т+ысяч"}, {"милли+он", "милли+она", "милли+онов"},
        {"милли+ард", "милли+арда", "милли+ардов"}, {"трилли+он", "трилли+она", "трилли+онов"},
    };
    private static final String[] LATIN_NAMES =
        "эй би си ди и эф джи эйч ай джей кей эл эм эн о пи кью ар эс ти ю ви дабл-ю экс уай зэд".split(" ");
    private static final String[] RUSSIAN_NAMES =
        "а бэ вэ гэ дэ е ё жэ зэ и и-краткое ка эл эм эн о пэ эр эс тэ у эф ха цэ че ша ща твёрдый-знак ы мягкий-знак э ю я"
        .split(" ");
    /**
     * One Cyrillic approximation per Latin letter a to z, used by latin() only after letter
     * combinations are replaced.
     */
    private static final String[] LATIN_LETTERS = {
        "а", "б", "к", "д", "е", "ф", "г", "х", "и", "дж", "к", "л", "м", "н",
        "о", "п", "к", "р", "с", "т", "у", "в", "в", "кс", "й", "з"
    };

    private static final Pattern ACUTE = Pattern.compile(
        "([аеёиоуыэюяАЕЁИОУЫЭЮЯ])[\\u0300\\u0301]");
    /**
     * The digit lookarounds stop matches inside longer runs such as "123:45".
     */
    private static final Pattern TIME = Pattern.compile(
        "(?<![0-9])([01]?[0-9]|2[0-3]):([0-5][0-9])(?![0-9])");
    private static final Pattern GENITIVE_TIME = Pattern.compile(
        "(?iu)(?:^|\\s)(?:до|с|после|около)\\s+$");
    private static final Pattern RANGE = Pattern.compile(
        "([0-9]+)\\s*[–—-]\\s*([0-9]+)(?![0-9])");
    /**
     * Group 1 is a sign with no letter before it. Group 2 is the integer, as plain digits or as
     * thousands split by single spaces; the spaced form is tried first, so "1 000" is one number.
     * Groups 3-4 hold a decimal fraction, group 5 a percent or currency sign, and group 6 an
     * ordinal ending after a hyphen.
     */
    private static final Pattern NUMBER = Pattern.compile(
        "((?<!\\p{L})[+\\u2212-]|)([0-9]{1,3}(?: [0-9]{3})+|[0-9]+)(?:([,.])([0-9]+))?"
            + "(?:\\s*(%|₽|€|\\$)|-(й|я|е|го|му|м|ю|ую)(?![а-яё]))?",
        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern LATIN = Pattern.compile(
        "[A-Za-z]+(?:[-'][A-Za-z]+)*");
    private static final Pattern ABBREVIATION = Pattern.compile(
        "(?<![а-яёА-ЯЁ])[А-ЯЁ]{2,8}(?![а-яёА-ЯЁ])");
    private static final Pattern OUTPUT = Pattern.compile("[^а-яё+.,!?;:\"'()—…\\s-]");
    /**
     * A hyphen counts as a dash unless letters or '+' stand on both sides, so "кто-то" keeps it.
     */
    private static final Pattern HYPHEN = Pattern.compile(
        "(?<![а-яё+])-|-(?![а-яё+])");

    static String normalize(String text) {
        // NFC first, so that 'е' plus a combining diaeresis becomes the single 'ё' that later
        // patterns list.
        text = Normalizer.normalize(text, Normalizer.Form.NFC);
        // Combining accents after a vowel become '+' stress marks before it.
        text = ACUTE.matcher(text).replaceAll("+$1");

        // Quotes and brackets are folded into the forms OUTPUT keeps. No-break and thin spaces
        // become plain spaces so NUMBER can join "1 000", and Unicode hyphens become '-' for
        // RANGE, NUMBER and HYPHEN.
        text = text.replace('«', '"').replace('»', '"').replace('„', '"')
            .replace('“', '"').replace('”', '"').replace('‘', '\'')
            .replace('’', '\'').replace('[', '(').replace(']', ')')
            .replace('{', '(').replace('}', ')').replace('\u00A0', ' ')
            .replace('\u202F', ' ').replace('\u2009', ' ').replace('\u2011', '-')
            .replace('\u2010', '-').replaceAll("\\.{3,}", "…");

        text = text.replaceAll("(?iu)(?<!\\p{L})т\\s*\\.\\s*д\\s*\\.", " и так далее ");
        text = text.replaceAll("(?iu)(?<!\\p{L})т\\s*\\.\\s*п\\s*\\.", " и тому подобное ");
        // Only the dot is dropped, so it is not read as a sentence end; the words are expanded
        // after lowercasing.
        text = text.replaceAll(
            "(?iu)(?<!\\p{L})(ул|наб|пл|просп|мин|сек|км|руб)\\.(?=\\s|$)", "$1 ");

        // A few fixed Latin words get set Cyrillic spellings before latin() would spell or
        // transliterate them.
        text = text.replaceAll("(?iu)(?<!\\p{L})(?:wi-fi|wifi)(?!\\p{L})", "вай-фай");
        text = text.replaceAll("(?iu)(?<!\\p{L})sup(?!\\p{L})", "сап");
        text = text.replaceAll("(?iu)(?<!\\p{L})decathlon(?!\\p{L})", "декатлон");
        text = text.replace("№", " н+омер ");
        // Times go before numbers; otherwise "9:30" would be read as two separate numbers.
        text = times(text);

        // Ranges become "a — b" first. Otherwise NUMBER would take the dash in "5-7" as a minus
        // sign, since a sign only needs no letter before it.
        text = numbers(RANGE.matcher(text).replaceAll("$1 — $2"));
        // Both steps need the original capitals, so they run before lowercasing.
        text = abbreviations(text);
        text = latin(text).toLowerCase(Locale.ROOT);

        // Short forms are expanded as whole words, and '+' in the lookarounds keeps stressed words
        // from matching. Units always take the genitive plural, e.g. "5 мин." ends as "п+ять
        // мин+ут".
        text = text.replaceAll("(?<![а-яё+])ул(?![а-яё+])", "+улица");
        text = text.replaceAll("(?<![а-яё+])наб(?![а-яё+])", "н+абережная");
        text = text.replaceAll("(?<![а-яё+])пл(?![а-яё+])", "пл+ощадь");
        text = text.replaceAll("(?<![а-яё+])просп(?![а-яё+])", "просп+ект");
        text = text.replaceAll("(?<![а-яё+])мин(?![а-яё+])", "мин+ут");
        text = text.replaceAll("(?<![а-яё+])сек(?![а-яё+])", "сек+унд");
        text = text.replaceAll("(?<![а-яё+])км(?![а-яё+])", "килом+етров");
        text = text.replaceAll("(?<![а-яё+])руб(?![а-яё+])", "рубл+ей");

        // En dashes become em dashes so one dash form reaches the output.
        text = HYPHEN.matcher(text.replace('–', '—')).replaceAll(" — ");
        // Removed characters can leave runs of spaces, which are collapsed and trimmed.
        return OUTPUT.matcher(text).replaceAll(" ").replaceAll("\\s+", " ").trim();
    }

    /**
     * Minutes of 00 are omitted: "14:00" gives "чет+ырнадцать", "9:05" gives "д+евять п+ять".
     */
    private static String times(String text) {
        Matcher matcher = TIME.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            int hours = Integer.parseInt(matcher.group(1));
            int minutes = Integer.parseInt(matcher.group(2));
            // After "до", "с", "после", "около" the time is read in the genitive case.
            boolean genitive = GENITIVE_TIME.matcher(text.substring(0, matcher.start())).find();
            // Example: "до 9:30" reads "девят+и тр+идцати", while "9:30" alone reads "д+евять
            // тр+идцать".
            String spoken = genitive ? genitiveClock(hours) : cardinal(hours);
            if (minutes > 0) {
                spoken += " " + (genitive ? genitiveClock(minutes) : cardinal(minutes));
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(spoken));
        }
        return matcher.appendTail(result).toString();
    }

    private static String genitiveClock(int value) {
        if (value < 20) return GENITIVE_ONES[value];
        // From 20 up this gives tens plus any nonzero unit; for example, 45 gives "сорок+а пят+и".
        return GENITIVE_TENS[value / 10] + (value % 10 == 0 ? "" : " " + GENITIVE_ONES[value % 10]);
    }

    private static String numbers(String text) {
        StringBuffer result = new StringBuffer();
        Matcher matcher = NUMBER.matcher(text);
        while (matcher.find()) {
            String signText = matcher.group(1);
            String number = matcher.group(2);
            String sign = "";
            // Grouping spaces are removed, so digits is the plain integer used for the length
            // check, parsing and the unit's plural.
            String digits = number.replace(" ", "");
            String fraction = matcher.group(4);
            String unit = matcher.group(5);
            String ordinal = matcher.group(6);
            if (!signText.isEmpty()) {
                sign = signText.equals("+") ? "пл+юс " : "м+инус ";
            }
            String spoken;
            // Very long numbers and numbers with leading zeros are read digit by digit.
            if (digits.length() > 15 || (digits.length() > 1 && digits.startsWith("0"))) {
                // The ordinal ending applies only to the last digit: "007-й" gives "н+оль н+оль
                // седьм+ой".
                spoken = ordinal == null ? digitNames(digits)
                    : digitNames(digits.substring(0, digits.length() - 1)) + " "
                        + ordinal(digits.charAt(digits.length() - 1) - '0', ordinal);
            } else {
                // At most 15 digits reach here, which fits a long and the five SCALES rows.
                long value = Long.parseLong(digits);
                spoken = ordinal == null ? cardinal(value) : ordinal(value, ordinal);
            }
            if (fraction != null) {
                // The fraction is read digit by digit: "3,14" gives "тр+и з+апятая од+ин чет+ыре".
                spoken += " з+апятая " + digitNames(fraction);
            }
            if (unit != null) {
                // The plural comes from the integer's last two digits, ignoring the fraction:
                // "21%" gives "проц+ент", "2,5%" gives "проц+ента". Euro has one form.
                int form = plural(Long.parseLong(digits.substring(Math.max(0, digits.length() - 2))));
                spoken += " " + (unit.equals("%")
                    ? new String[]{"проц+ент", "проц+ента", "проц+ентов"}[form]
                    : unit.equals("₽")
                        ? new String[]{"руб+ль", "рубл+я", "рубл+ей"}[form]
                        : unit.equals("$")
                            ? new String[]{"д+оллар", "д+оллара", "д+олларов"}[form]
                            : "+евро");
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(sign + spoken));
        }
        return matcher.appendTail(result).toString();
    }

    private static String digitNames(String digits) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) append(out, ONES[digits.charAt(i) - '0']);
        return out.toString();
    }

    /**
     * Splits value into three-digit groups from the lowest, skips zero groups and prepends each
     * group with its scale word. Example 2021: 21 gives "дв+адцать од+ин", 2 gives "дв+е т+ысячи",
     * so the result is "дв+е т+ысячи дв+адцать од+ин".
     */
    private static String cardinal(long value) {
        if (value == 0) return ONES[0];
        String result = "";
        for (int scale = 0; value != 0 && scale < SCALES.length; scale++, value /= 1000) {
            int group = (int) (value % 1000);
            if (group == 0) continue;
            // Thousands are feminine: "одна тысяча", "две тысячи".
            String words = group(group, scale == 1);
            if (scale != 0) words += " " + SCALES[scale][plural(group)];
            result = result.isEmpty() ? words : words + " " + result;
        }
        return result;
    }

    /**
     * Names 0-999 as hundreds word, tens word from 20 up, then the teen word for 1-19 or the
     * nonzero unit. Example: 512 gives "пятьс+от двен+адцать".
     */
    private static String group(int value, boolean feminine) {
        int tens = value % 100;
        int units = tens % 10;
        StringBuilder result = new StringBuilder();
        if (value >= 100) append(result, HUNDREDS[value / 100]);
        if (tens >= 20) append(result, TENS[tens / 10]);
        if ((tens > 0 && tens < 20) || (tens >= 20 && units != 0)) {
            int wordIndex = tens < 20 ? tens : units;
            String word = feminine && wordIndex == 1 ? "одн+а"
                : feminine && wordIndex == 2 ? "дв+е" : ONES[wordIndex];
            append(result, word);
        }
        return result.toString();
    }

    private static void append(StringBuilder out, String word) {
        if (out.length() > 0) out.append(' ');
        out.append(word);
    }

    // Russian plural form index: 0 for 1, 21...; 1 for 2-4, 22-24...; 2 otherwise.
    private static int plural(long value) {
        long last = value % 10;
        long lastTwo = value % 100;
        // 11-14 fall through to form 2, so 111 and 112 take the third form while 101 and 102 take
        // the first and second.
        if (last == 1 && lastTwo != 11) return 0;
        if (last >= 2 && last <= 4 && (lastTwo < 12 || lastTwo > 14)) return 1;
        return 2;
    }

    /**
     * Takes the masculine table word, swaps its two-letter ending for the suffix's form and puts
     * the cardinal of the rest in front. Example 23-я: index 3, "тр+етий" ends in "ий", so it
     * becomes "тр+етья", giving "дв+адцать тр+етья".
     */
    private static String ordinal(long value, String suffix) {
        // The last two digits are used when below 20, so 113 uses "трин+адцатый"; otherwise only
        // the last digit is used.
        long index = value % 100 < ORDINALS.length ? value % 100 : value % 10;
        // Round values from 20 up, such as 30 or 100, are returned as cardinal words with the
        // suffix ignored.
        if (value >= 20 && index == 0) return cardinal(value);
        String base = ORDINALS[(int) index];
        String ending = suffix.toLowerCase(Locale.ROOT);
        if (!ending.equals("й")) {
            boolean softVowel = base.endsWith("ий");
            String stem = base.substring(0, base.length() - 2);
            base = switch (ending) {
                case "я" -> stem + (softVowel ? "ья" : "ая");
                case "е" -> stem + (softVowel ? "ье" : "ое");
                case "го" -> stem + (softVowel ? "ьего" : "ого");
                case "му" -> stem + (softVowel ? "ьему" : "ому");
                case "м" -> stem + (softVowel ? "ьем" : "ом");
                case "ю", "ую" -> stem + (softVowel ? "ью" : "ую");
                default -> base;
            };
        }
        // The digit-by-digit path in numbers() always passes a single digit, so it returns here.
        if (value < 20) return base;
        return cardinal(value - index) + " " + base;
    }

    /**
     * Runs of 2-8 Cyrillic capitals with a letter that NpcRussianPhonemes.isVowelLetter accepts
     * are skipped. They stay in the text because appendReplacement copies them with the next gap.
     * The rest are read as letter names, e.g. "ЖКХ" gives "жэ ка ха".
     */
    private static String abbreviations(String text) {
        StringBuffer result = new StringBuffer();
        Matcher matcher = ABBREVIATION.matcher(text);
        while (matcher.find()) {
            String source = matcher.group().toLowerCase(Locale.ROOT);
            // Only vowel-less capitals are spelled letter by letter.
            if (containsVowel(source)) continue;
            StringBuilder spoken = new StringBuilder();
            for (int i = 0; i < source.length(); i++) {
                append(spoken, RUSSIAN_NAMES[RUSSIAN_ALPHABET.indexOf(source.charAt(i))]);
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(spoken.toString()));
        }
        return matcher.appendTail(result).toString();
    }

    private static boolean containsVowel(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (NpcRussianPhonemes.isVowelLetter(text.charAt(i))) return true;
        }
        return false;
    }

    /**
     * All-caps words of up to six characters are spelled by English letter names, e.g. "OK" gives
     * "о кей". Other words go through letter-combination replacements, with "shch" before "sch",
     * "ch" and "sh", then get one Cyrillic letter per Latin letter, e.g. "Shop" gives "шоп".
     * Hyphens and apostrophes are dropped when spelling but kept when transliterating.
     */
    private static String latin(String text) {
        Matcher matcher = LATIN.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String word = matcher.group();
            String lower = word.toLowerCase(Locale.ROOT);
            StringBuilder spoken = new StringBuilder();
            // Short all-caps words are spelled by English letter names, others transliterated.
            if (word.length() <= 6 && word.equals(word.toUpperCase(Locale.ROOT))) {
                for (int i = 0; i < lower.length(); i++) {
                    char c = lower.charAt(i);
                    if (c >= 'a' && c <= 'z') append(spoken, LATIN_NAMES[c - 'a']);
                }
            } else {
                String work = lower.replace("shch", "щ").replace("sch", "ш")
                    .replace("ch", "ч").replace("sh", "ш").replace("zh", "ж")
                    .replace("kh", "х").replace("ph", "ф").replace("yo", "ё")
                    .replace("yu", "ю").replace("ya", "я").replace("th", "т")
                    .replace("ck", "к").replace("qu", "кв");
                for (int i = 0; i < work.length(); i++) {
                    char c = work.charAt(i);
                    spoken.append(c >= 'a' && c <= 'z' ? LATIN_LETTERS[c - 'a'] : String.valueOf(c));
                }
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(spoken.toString()));
        }
        return matcher.appendTail(result).toString();
    }

    private NpcRussianNormalization() {}
}
