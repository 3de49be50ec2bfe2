/*
 * Checks that NpcVoiceEcho.playerWords removes the NPC's line as heard back from the speaker
 * despite its capitals and punctuation, keeps other words, and returns empty when only that line
 * was heard.
 */
package ru.daltezo.walk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NpcVoiceEchoTest {
    @Test
    public void theNpcLineHeardFromTheSpeakerIsLeftOut() {
        String line = "Привет, путник! Ищешь кого-то?";
        assertEquals("а ты кто", NpcVoiceEcho.playerWords("привет путник а ты кто", line));
        assertEquals("где магазин", NpcVoiceEcho.playerWords("где магазин", line));
        assertEquals("", NpcVoiceEcho.playerWords("привет путник ищешь кого-то", line));
        assertEquals("привет путник", NpcVoiceEcho.playerWords("привет путник", ""));
    }
}
