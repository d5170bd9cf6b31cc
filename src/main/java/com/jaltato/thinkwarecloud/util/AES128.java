package com.jaltato.thinkwarecloud.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 for the credentials the app sends: AES/CBC/PKCS5Padding, the key being the salt's
 * UTF-8 bytes cut or zero-padded to 16 bytes and the IV the same 16 bytes; the result is Base64
 * without line breaks.
 */
public class AES128 {

    public static String Encrypt(String plain, String salt) throws Exception {
        byte[] key = Arrays.copyOf(salt.getBytes(StandardCharsets.UTF_8), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }
}
