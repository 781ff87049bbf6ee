/*
 * Encrypts text with Triple DES in CBC mode with PKCS5 padding, using the ASCII bytes of the KEY
 * and IV constants. The plaintext is encoded as UTF-8 and the ciphertext is returned as Base64
 * without line breaks. Each call builds its own Cipher, and any crypto error propagates as
 * Exception.
 */
package com.selnolin.onecardrun.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AndroidDes3Util {

    private static final String KEY = "onecardrun-sms-3des-key!";
    private static final String IV = "01234567";

    public static String encode(String plainText) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(KEY.getBytes(StandardCharsets.US_ASCII))),
                new IvParameterSpec(IV.getBytes(StandardCharsets.US_ASCII)));
        return Base64.encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
