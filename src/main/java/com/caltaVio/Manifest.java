/*
 * Holds the app's maps-receive permission name as a string constant.
 */
package com.caltaVio;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.caltaVio.permission.MAPS_RECEIVE";
    }
}
