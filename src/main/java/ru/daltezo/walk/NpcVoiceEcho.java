package ru.daltezo.walk;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Removes from a recognised phrase the words of the NPC line that the microphone picked up from
 * the speaker, so only what the player said is sent on.
 */
final class NpcVoiceEcho {
    private NpcVoiceEcho() {
    }

    /**
     * A recognised word is echo when it and a neighbouring word also follow each other in the NPC
     * line, or when the NPC line is that single word. Returns "" when nothing of the player's is
     * left, and the text unchanged when the line is empty or none of it was heard.
     */
    static String playerWords(String recognized, String npcLineHeard) {
        List<String> line = new ArrayList<>();
        for (String token : npcLineHeard.split("\\s+")) {
            String word = normal(token);
            if (!word.isEmpty()) line.add(word);
        }
        if (line.isEmpty()) return recognized;
        Set<String> pairs = new HashSet<>();
        for (int index = 1; index < line.size(); index++) {
            pairs.add(line.get(index - 1) + ' ' + line.get(index));
        }
        List<String> tokens = new ArrayList<>();
        List<String> words = new ArrayList<>();
        for (String token : recognized.split("\\s+")) {
            String word = normal(token);
            if (word.isEmpty()) continue;
            tokens.add(token);
            words.add(word);
        }
        boolean[] echo = new boolean[words.size()];
        boolean heard = false;
        for (int index = 0; index < words.size(); index++) {
            if (line.size() == 1 && words.get(index).equals(line.get(0))) echo[index] = true;
            if (index > 0 && pairs.contains(words.get(index - 1) + ' ' + words.get(index))) {
                echo[index - 1] = true;
                echo[index] = true;
            }
            heard |= echo[index];
        }
        if (!heard) return recognized;
        StringBuilder player = new StringBuilder();
        for (int index = 0; index < tokens.size(); index++) {
            if (echo[index]) continue;
            if (player.length() > 0) player.append(' ');
            player.append(tokens.get(index));
        }
        return player.toString();
    }

    /** Lower case, ё read as е, letters and digits only. */
    private static String normal(String token) {
        return token.toLowerCase(Locale.ROOT).replace('ё', 'е').replaceAll("[^\\p{L}\\p{N}]", "");
    }
}
