/*
 * A class with no members and no behaviour of its own.
 */
package com.selnolin.onecardrun.utils;

public class TimeUtils {
}
