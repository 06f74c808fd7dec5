/*
 * Holds the app's two custom permission-name strings, each prefixed with the package name.
 */
package com.welmeno;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.welmeno.permission.C2D_MESSAGE";
        public static final String PushHandlerActivity="com.welmeno.permission.PushHandlerActivity";
    }
}
