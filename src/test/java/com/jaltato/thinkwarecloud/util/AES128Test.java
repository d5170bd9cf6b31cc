/*
 * Checks AES128.Encrypt against an independent AES/CBC/PKCS5Padding decryption. The key and IV are
 * both taken from the salt. The text must round-trip with the same salt, and a different salt must
 * give different output.
 */
package com.jaltato.thinkwarecloud.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class AES128Test {

    private static String decrypt(String cipherText, String salt) throws Exception {
        // UTF-8 salt bytes are cut or zero-padded to 16 for AES-128; "salt-from-init-0123" is 19
        // bytes, so only its first 16 are used. The same bytes serve as the IV.
        byte[] key = Arrays.copyOf(salt.getBytes(StandardCharsets.UTF_8), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        // The ciphertext is expected as Base64 without line breaks.
        return new String(cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    @Test
    public void encryptedCredentialsDecryptWithTheSameSaltOnly() throws Exception {
        String encrypted = AES128.Encrypt("user@example.com", "salt-from-init-0123");
        assertNotEquals("user@example.com", encrypted);
        assertEquals("user@example.com", decrypt(encrypted, "salt-from-init-0123"));
        // The same text under another salt must encrypt differently.
        assertNotEquals(encrypted, AES128.Encrypt("user@example.com", "another-salt"));
    }
}
