/*
 * Holds the string name of the app's C2D_MESSAGE permission.
 */
package com.pridetra.kouiz;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.pridetra.kouiz.permission.C2D_MESSAGE";
    }
}
