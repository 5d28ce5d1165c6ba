/*
 * Holds two permission name strings as constants in a nested class, so code can refer to them by
 * name.
 */
package com.obvenor.cabstartup.driverd;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.obvenor.cabstartup.driverd.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.obvenor.cabstartup.driverd.permission.MAPS_RECEIVE";
    }
}
