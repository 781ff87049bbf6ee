/*
 * Encrypts a string through DesUtils.des with the fixed key and IV below and returns Base64 text.
 * Errors propagate to the caller.
 */
package com.selnolin.onecardrun.utils.encode;

public class DESUtil {

    private static final String KEY = "onecardr";
    private static final String IV = "12345678";

    public static String encode(String data) throws Exception {
        return DesUtils.des(KEY, IV, data);
    }
}
