/*
 * Delegates to AtyUtils.isMobile: a 1 followed by exactly ten digits.
 */
package com.selnolin.onecardrun.utils;

public class CommonUtil {

    public static boolean isMobileNumber(String mobile) {
        return AtyUtils.isMobile(mobile);
    }
}
