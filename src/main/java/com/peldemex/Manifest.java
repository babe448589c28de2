/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package com.peldemex;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.peldemex.permission.C2D_MESSAGE";
    }
}
