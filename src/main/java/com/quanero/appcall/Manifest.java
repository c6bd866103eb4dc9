/*
 * Holds this package's permission name for C2D push messages.
 */
package com.quanero.appcall;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.quanero.appcall.permission.C2D_MESSAGE";
    }
}
