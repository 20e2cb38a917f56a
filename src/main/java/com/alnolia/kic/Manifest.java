/*
 * Holds this package's custom C2D_MESSAGE permission name as a string constant.
 */
package com.alnolia.kic;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.alnolia.kic.permission.C2D_MESSAGE";
    }
}
