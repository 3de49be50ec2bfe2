/*
 * Keeps one API token encrypted on disk under an AES-GCM key held in the Android Keystore, and
 * falls back to a token bundled as an app asset. Reads go through readCredential, which tries the
 * personal file first and then the asset, and reports which one supplied the token and whether a
 * personal record exists but could not be used. save encrypts, writes atomically and reads the
 * file back to check it; clear removes both the file and the key. Every read, save and clear holds
 * the static LOCK, so instances in one process never interleave.
 */
package ru.daltezo.walk;

import android.content.Context;
import android.content.res.AssetManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class NpcKeyStore {
    private static final String ALIAS = "ru.daltezo.walk.npc-dialogue-v1";
    private static final String PROVIDER = "AndroidKeyStore";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String TOKEN_PREFIX = "sk-aitunnel-";
    private static final String PUBLIC_TEST_ASSET = "npc-public-test-key";
    private static final byte VERSION = 1;
    private static final int TAG_BITS = 128;
    private static final int NONCE_SIZE = 12;
    private static final int MAX_KEY_LENGTH = 512;
    /**
     * The asset may hold two bytes beyond MAX_KEY_LENGTH before trimming, so surrounding
     * whitespace such as a trailing line break still fits; the trimmed token must still pass
     * validToken.
     */
    private static final int MAX_ASSET_BYTES = 514;
    private static final int HEADER_SIZE = 1 + NONCE_SIZE;
    /**
     * 1 version byte + 12 nonce bytes + 16 tag bytes = 29 bytes, so a valid record is 30 to 541
     * bytes long.
     */
    private static final int RECORD_OVERHEAD = HEADER_SIZE + TAG_BITS / 8;
    /**
     * Static rather than per instance, so separate NpcKeyStore objects sharing the same file and
     * alias still serialize.
     */
    private static final Object LOCK = new Object();

    enum Source {
        NONE,
        PERSONAL,
        PUBLIC_TEST,
        PERSONAL_UNAVAILABLE,
        /**
         * The asset token is in use while a personal record exists but cannot be decrypted or
         * validated.
         */
        PUBLIC_TEST_WITH_UNAVAILABLE_PERSONAL
    }

    private final AtomicFile file;
    private final AssetManager assets;

    NpcKeyStore(Context context) {
        // The no-backup directory keeps the encrypted file out of backups, so it stays on the
        // device whose Keystore holds the matching key.
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), "npc-dialogue-key"));
        assets = context.getAssets();
    }

    boolean hasKey() {
        return load() != null;
    }

    /**
     * Returns null when neither source yields a valid token.
     */
    String load() {
        return readCredential().token;
    }

    Source source() {
        return readCredential().source;
    }

    private Credential readCredential() {
        synchronized (LOCK) {
            boolean personalUnavailable = false;
            try {
                String personal = readPersonal();
                if (personal != null) return new Credential(Source.PERSONAL, personal);
                // readPersonal returning null (bad length, wrong version, missing key or invalid
                // token) marks the personal record as present but unusable.
                personalUnavailable = true;
            } catch (FileNotFoundException ignored) {
                // A missing file normally just means no personal token; the exists check still
                // flags it as unavailable if the base file is there but could not be opened.
                personalUnavailable = file.getBaseFile().exists();
            } catch (IOException | GeneralSecurityException | RuntimeException ignored) {
                personalUnavailable = true;
            }
            String shared = readPublicTest();
            if (shared != null) {
                Source source = personalUnavailable
                        ? Source.PUBLIC_TEST_WITH_UNAVAILABLE_PERSONAL
                        : Source.PUBLIC_TEST;
                return new Credential(source, shared);
            }
            return new Credential(personalUnavailable
                    ? Source.PERSONAL_UNAVAILABLE
                    : Source.NONE, null);
        }
    }

    private String readPersonal() throws IOException, GeneralSecurityException {
        // Layout: version byte, nonce, then ciphertext with the GCM tag.
        byte[] stored = file.readFully();
        // Rejects records too short to hold a tag plus one byte, records longer than the largest
        // token allows, and unknown versions.
        if (stored.length <= RECORD_OVERHEAD
                || stored.length > RECORD_OVERHEAD + MAX_KEY_LENGTH
                || stored[0] != VERSION) {
            return null;
        }
        SecretKey key = (SecretKey) openStore().getKey(ALIAS, null);
        if (key == null) return null;
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The nonce is taken from bytes 1 to 12 of the record, right after the version byte.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, stored, 1, NONCE_SIZE));
        // doFinal checks the GCM tag, so a changed or truncated record throws instead of returning
        // data; readCredential then reports the personal token as unavailable.
        byte[] bytes = cipher.doFinal(stored, HEADER_SIZE, stored.length - HEADER_SIZE);
        try {
            String token = new String(bytes, StandardCharsets.US_ASCII);
            return validToken(token) ? token : null;
        } finally {
            // Wipes the decrypted bytes; the returned String is a separate copy and is not wiped.
            Arrays.fill(bytes, (byte) 0);
        }
    }

    private String readPublicTest() {
        // One byte larger than the limit: an asset that fills the whole buffer without reaching
        // end of stream is too big, the loop ends and null is returned; for example, a 515-byte
        // asset is rejected.
        byte[] bytes = new byte[MAX_ASSET_BYTES + 1];
        try (InputStream input = assets.open(PUBLIC_TEST_ASSET)) {
            int length = 0;
            while (length < bytes.length) {
                int read = input.read(bytes, length, bytes.length - length);
                if (read < 0) {
                    String token = new String(bytes, 0, length, StandardCharsets.US_ASCII).trim();
                    return validToken(token) ? token : null;
                }
                length += read;
            }
        } catch (IOException | RuntimeException ignored) {
            // A missing, unreadable or oversized asset yields no public test key.
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
        return null;
    }

    boolean save(String rawToken) {
        // A null argument becomes an empty string, which validToken rejects.
        String token = rawToken == null ? "" : rawToken.trim();
        if (!validToken(token)) return false;
        synchronized (LOCK) {
            byte[] tokenBytes = token.getBytes(StandardCharsets.US_ASCII);
            FileOutputStream output = null;
            try {
                KeyStore store = openStore();
                SecretKey key = (SecretKey) store.getKey(ALIAS, null);
                if (key == null) {
                    key = createKey();
                }
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                // No nonce is supplied; the key requires randomized encryption, so the provider
                // generates a fresh nonce for every save.
                cipher.init(Cipher.ENCRYPT_MODE, key);
                byte[] nonce = cipher.getIV();
                // readPersonal always reads a 12-byte nonce, so a record with any other nonce
                // length could not be decrypted later.
                if (nonce.length != NONCE_SIZE) return false;
                byte[] encrypted = cipher.doFinal(tokenBytes);
                byte[] stored = new byte[HEADER_SIZE + encrypted.length];
                stored[0] = VERSION;
                System.arraycopy(nonce, 0, stored, 1, NONCE_SIZE);
                System.arraycopy(encrypted, 0, stored, HEADER_SIZE, encrypted.length);
                output = file.startWrite();
                output.write(stored);
                // Forces the bytes to disk before finishWrite replaces the old file.
                output.getFD().sync();
                file.finishWrite(output);
                // Cleared so the catch block does not call failWrite on a write that has already
                // finished.
                output = null;
                // Reports success only if the file read back matches exactly what was written.
                return Arrays.equals(stored, file.readFully());
            } catch (IOException | GeneralSecurityException | RuntimeException ignored) {
                if (output != null) file.failWrite(output);
                return false;
            } finally {
                Arrays.fill(tokenBytes, (byte) 0);
            }
        }
    }

    boolean clear() {
        synchronized (LOCK) {
            try {
                // The file goes first; if deleting the key then fails, false is returned even
                // though the file is already gone.
                file.delete();
                openStore().deleteEntry(ALIAS);
                return true;
            } catch (IOException | GeneralSecurityException | RuntimeException ignored) {
                return false;
            }
        }
    }

    private static boolean validToken(String token) {
        // The prefix alone is rejected, and the total length including the prefix is capped at 512
        // characters.
        if (!token.startsWith(TOKEN_PREFIX) || token.length() == TOKEN_PREFIX.length()
                || token.length() > MAX_KEY_LENGTH) {
            return false;
        }
        for (int i = TOKEN_PREFIX.length(); i < token.length(); i++) {
            char value = token.charAt(i);
            // Every character after the prefix must be printable ASCII other than space (0x21 to
            // 0x7e).
            if (value < 0x21 || value > 0x7e) return false;
        }
        return true;
    }

    private static KeyStore openStore() throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance(PROVIDER);
        // The Keystore must be loaded before use; this provider takes no input stream.
        store.load(null);
        return store;
    }

    private static SecretKey createKey() throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
        // The key settings (256-bit AES, GCM, no padding, randomized encryption) must match
        // TRANSFORMATION, or cipher init fails.
        generator.init(new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }

    /**
     * Pairs a source with its token; token is null for NONE and PERSONAL_UNAVAILABLE.
     */
    private static final class Credential {
        final Source source;
        final String token;

        Credential(Source source, String token) {
            this.source = source;
            this.token = token;
        }
    }
}
