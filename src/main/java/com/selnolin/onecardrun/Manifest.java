/*
 * Holds the JPUSH_MESSAGE permission name string as a constant for code to reference.
 */
package com.selnolin.onecardrun;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.selnolin.onecardrun.permission.JPUSH_MESSAGE";
    }
}
