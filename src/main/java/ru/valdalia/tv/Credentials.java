/*
 * Keeps the device credential record as AES-GCM ciphertext in a no-backup file, using a key held
 * under one Android keystore alias that is created on first use. The file holds the 12-byte IV
 * followed by ciphertext and tag. read also rewrites a stored endpoint when DeviceApi maps it to a
 * different one, and nonce supplies random hex strings for other code.
 */
package ru.valdalia.tv;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class Credentials {
    private final File file;

    Credentials(Context context) {
        file = new File(context.getNoBackupFilesDir(), "credentials.enc");
    }

    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // The key is generated once and reused, so losing it leaves any existing file unreadable.
        if (!store.containsAlias("taps-device")) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(
                    "taps-device",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey("taps-device", null);
    }

    JSONObject read() throws Exception {
        if (!FilesStore.exists(file)) {
            // A missing file reads as an empty record, which is the same content clear writes.
            return new JSONObject();
        }
        byte[] data = FilesStore.read(file, 64 * 1024);
        // 29 bytes is a 12-byte IV, the 16-byte tag and at least one byte of ciphertext.
        if (data.length < 29) {
            throw new IOException("credential_corrupt");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(),
                new GCMParameterSpec(128, Arrays.copyOf(data, 12)));
        JSONObject current = new JSONObject(new String(
                cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8));
        String endpoint = current.optString("endpoint", "");
        String migrated = DeviceApi.migratedEndpoint(endpoint);
        // The migrated endpoint is saved back at once so later reads skip the rewrite.
        if (!migrated.equals(endpoint)) {
            current.put("endpoint", migrated);
            save(current);
        }
        return current;
    }

    void save(JSONObject value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the cipher generates a fresh one for each save, and that IV is
        // written ahead of the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] encrypted = cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
        byte[] result = new byte[12 + encrypted.length];
        System.arraycopy(cipher.getIV(), 0, result, 0, 12);
        System.arraycopy(encrypted, 0, result, 12, encrypted.length);
        FilesStore.write(file, result);
    }

    void clear() throws Exception {
        save(new JSONObject());
    }

    static String nonce() {
        // 32 random bytes give 64 lowercase hex characters.
        byte[] value = new byte[32];
        new SecureRandom().nextBytes(value);
        StringBuilder output = new StringBuilder();
        for (byte item : value) {
            output.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return output.toString();
    }
}
