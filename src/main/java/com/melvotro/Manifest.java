/*
 * Declares two permission name strings as constants in a nested permission class.
 */
package com.melvotro;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.melvotro.kevag.permission.MAPS_RECEIVE";
        public static final String C2D_MESSAGE="com.melvotro.permission.C2D_MESSAGE";    }
}
