package ru.daltezo.walk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NpcKeyStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File record = new File(app.getNoBackupFilesDir(), "npc-dialogue-key");

    @Before
    public void deviceKeyStore() {
        // Installed before every test, since each test creates an NpcKeyStore.
        AndroidKeyStoreStandIn.install();
    }

    @Test
    public void savedKeyIsStoredEncryptedLoadedAgainAndCleared() throws Exception {
        NpcKeyStore keys = new NpcKeyStore(app);
        assertEquals(NpcKeyStore.Source.NONE, keys.source());
        assertTrue(keys.save("  sk-aitunnel-Abc123_x\n"));
        assertEquals(NpcKeyStore.Source.PERSONAL, keys.source());
        // A fresh instance reads the key from the file rather than from memory, and the
        // surrounding spaces and newline are gone.
        assertEquals("sk-aitunnel-Abc123_x", new NpcKeyStore(app).load());
        byte[] stored = Files.readAllBytes(record.toPath());
        // For this 20-character key the record is 1 + 12 + 20 + 16 = 49 bytes.
        assertEquals(1 + 12 + "sk-aitunnel-Abc123_x".length() + 16, stored.length);
        // ISO-8859-1 maps each byte to one char, so contains searches the raw bytes for the plain
        // text.
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("Abc123"));
        // A second save picks a fresh nonce, so the record changes even for the same key.
        assertTrue(keys.save("sk-aitunnel-Abc123_x"));
        assertFalse(java.util.Arrays.equals(stored, Files.readAllBytes(record.toPath())));

        assertTrue(keys.clear());
        assertFalse(record.exists());
        assertNull(keys.load());
        assertEquals(NpcKeyStore.Source.NONE, keys.source());
    }

    @Test
    public void malformedKeysAreRefusedAndATamperedRecordReadsAsUnavailable() throws Exception {
        NpcKeyStore keys = new NpcKeyStore(app);
        // Refused keys: null, empty, the bare prefix, another prefix, an inner space, non-ASCII
        // letters, and a 513-character key.
        for (String bad : new String[] {null, "", "sk-aitunnel-", "sk-other-123", "sk-aitunnel-a b",
                "sk-aitunnel-ключ", "sk-aitunnel-" + "x".repeat(501)}) {
            assertFalse(bad, keys.save(bad));
        }
        assertFalse(record.exists());
        assertFalse(keys.hasKey());

        assertTrue(keys.save("sk-aitunnel-123"));
        byte[] stored = Files.readAllBytes(record.toPath());
        // Flips the lowest bit of the last byte, keeping the file's length.
        stored[stored.length - 1] ^= 1;
        Files.write(record.toPath(), stored);
        assertEquals(NpcKeyStore.Source.PERSONAL_UNAVAILABLE, keys.source());
        assertNull(keys.load());
        assertTrue(keys.clear());
        // No file whose name starts with the record's name is left behind.
        assertArrayEquals(new String[0], app.getNoBackupFilesDir().list((dir, name) -> name.startsWith("npc-dialogue-key")));
    }
}
