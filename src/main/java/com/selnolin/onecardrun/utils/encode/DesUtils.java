/*
 * Encrypts strings with DES in CBC mode with PKCS5 padding and returns the result as Base64 text.
 * getkey and getiv cut an 8-character key and IV from the two ends of a timestamp string. encode
 * uses the shared DESIV and turns any error into null, while des throws.
 */
package com.selnolin.onecardrun.utils.encode;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesUtils {

    public static String DESIV = "01234567";

    /**
     * Takes the last 8 characters, so "abcdefghij" gives the IV "cdefghij". A string shorter than
     * 8 characters throws StringIndexOutOfBoundsException, and the same holds for getkey.
     */
    public static String getiv(String timestamp) {
        return timestamp.substring(timestamp.length() - 8);
    }

    public static String getkey(String timestamp) {
        return timestamp.substring(0, 8);
    }

    public static String encode(String key, String data) {
        try {
            return des(key, DESIV, data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    static String des(String key, String iv, String data) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        // DESKeySpec reads the first 8 key bytes and throws if there are fewer. The IV must be
        // exactly 8 bytes. Padding fills whole 8-byte blocks, so 5 input bytes give 8 cipher
        // bytes, which make 12 Base64 characters.
        cipher.init(Cipher.ENCRYPT_MODE,
                SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        // NO_WRAP keeps the Base64 text on one line with no line breaks.
        return Base64.encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
