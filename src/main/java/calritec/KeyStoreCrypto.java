/*
 * Encrypts and decrypts byte arrays with AES-GCM, packing output as a version byte, an IV-length
 * byte, the IV, then ciphertext with its tag. On API 23 and later encryption uses an AES key kept
 * in the Android Keystore under the caller's alias (version 1), creating it on first use; older
 * devices use a key derived from the SHA-256 of Settings.Secure.ANDROID_ID (version 0).
 * decryptData reads the version byte to pick the same key source, never creates a key, and
 * rebuilds the IV from the header. Both methods log and return an empty array instead of throwing,
 * though decrypting an encrypted empty array also yields an empty result.
 */
package calritec;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class KeyStoreCrypto {

    /**
     * The same identifier always gives the same key, so version-0 data can be decrypted later
     * without storing the key; if getString returns null, getBytes throws and the callers' catch
     * returns an empty array.
     */
    private static SecretKey getCryptoKeyFallback(Context context) throws NoSuchAlgorithmException {
        byte[] aesKey = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID).getBytes(StandardCharsets.UTF_8);

        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(aesKey);

        byte[] mdHash = sha.digest();
        // The first 16 bytes of the hash make an AES-128 key, whatever the identifier's length.
        aesKey = Arrays.copyOf(mdHash, 16);

        SecretKey secretKey = new SecretKeySpec(aesKey, "AES");
        return secretKey;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static SecretKey getCryptoKeyFromKeyStore(boolean generate, String keyAlias) throws CertificateException, IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // Loading with null initializes the Android Keystore, which takes no input stream or
        // password.
        keyStore.load(null);
        SecretKey key = null;
        KeyStore.Entry keyEntry = keyStore.getEntry(keyAlias, null);

        if (keyEntry == null) {
            // Decryption passes false so a missing key is reported instead of being replaced by a
            // fresh key that could not open old data.
            if (!generate) {
                return null;
            }

            Log.d("KeyStoreCrypto", "Generating a new key for alias " + keyAlias);
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // The key is restricted to GCM without padding, matching the "AES/GCM/NoPadding"
            // transformation both methods use.
            keyGenerator.init(new KeyGenParameterSpec.Builder(keyAlias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            key = keyGenerator.generateKey();
        } else {
            // The cast expects a secret-key entry under this alias; another entry type throws,
            // which the callers' catch turns into an empty array.
            key = ((KeyStore.SecretKeyEntry) keyEntry).getSecretKey();
        }

        return key;
    }

    public static byte[] encryptData(Context context, byte[] data, String keyAlias) {
        try {
            SecretKey secretKey = null;
            // Written into the header so decryptData picks the matching key source.
            byte versionNumber = 0;
            if (Build.VERSION.SDK_INT >= 23) {
                secretKey = getCryptoKeyFromKeyStore(true, keyAlias);
                versionNumber = 1;
            } else {
                secretKey = getCryptoKeyFallback(context);
            }

            if (secretKey == null) {
                Log.e("KeyStoreCrypto","failed to retrieve key");
                return new byte[0];
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the cipher generates one, read back with getIV for the header.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);

            byte[] encryptedData = cipher.doFinal(data);
            byte[] iv = cipher.getIV();

            // Example: 10 bytes of data with a 12-byte IV and 16-byte tag give 26 encrypted bytes,
            // so the result holds 2 + 26 + 12 = 40 bytes.
            byte[] result = new byte[2 + encryptedData.length + iv.length];
            result[0] = versionNumber;
            // The length is stored in one byte; decryptData rejects negative values, so it must
            // not exceed 127.
            result[1] = (byte)iv.length;
            for (int i = 0; i < iv.length; ++i) {
                result[2 + i] = iv[i];
            }

            int offset = 2 + iv.length;

            for (int i = 0; i < encryptedData.length; ++i) {
                result[offset + i] = encryptedData[i];
            }

            return result;
        } catch (Exception e) {
            Log.e("KeyStoreCrypto", "Something failed during encryption: " + e);
            return new byte[0];
        }
    }

    public static byte[] decryptData(Context context, byte[] data, String keyAlias) {
        try {
            SecretKey secretKey = null;
            // An empty array throws here, before the length check, and the catch returns an empty
            // array.
            switch (data[0]) {
                case 0: {
                    secretKey = getCryptoKeyFallback(context);
                    break;
                }
                case 1: {
                    // A version-1 key can only live in the Keystore, which this code uses only on
                    // API 23 and later.
                    if (Build.VERSION.SDK_INT < 23) {
                        Log.e("KeyStoreCrypto", "Unable to decrypt data from newer version");
                        return new byte[0];
                    }
                    secretKey = getCryptoKeyFromKeyStore(false, keyAlias);
                    if (secretKey == null) {
                        Log.e("KeyStoreCrypto", "Decryption key " + keyAlias + " is not available.");
                        return new byte[0];
                    }
                    break;
                }
                default: {
                    Log.e("KeyStoreCrypto", "Unsupported encryption version " + data[0]);
                    return new byte[0];
                }
            }

            // Checks the header exists and the IV fits. Example: 14 bytes with data[1] = 12 pass
            // but leave no ciphertext, so doFinal fails for lack of the tag and the catch returns
            // an empty array.
            if (data.length < 2 || data[1] < 0 || data.length < 2 + data[1]) {
                Log.e("KeyStoreCrypto", "invalid input data for decryption");
                return new byte[0];
            }

            byte[] iv = new byte[data[1]];

            for (int i = 0; i < iv.length; ++i) {
                iv[i] = data[2 + i];
            }

            byte[] ciphertextAndTag = Arrays.copyOfRange(data, 2 + iv.length, data.length);

            // The 128-bit tag must match what encryption produced; doFinal checks the tag and
            // throws on a wrong key or altered bytes.
            GCMParameterSpec spec = new GCMParameterSpec(128, iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);

            return cipher.doFinal(ciphertextAndTag);
        } catch (Exception e) {
            Log.e("KeyStoreCrypto", "Something failed during decryption: " + e);
            return new byte[0];
        }
    }
}
