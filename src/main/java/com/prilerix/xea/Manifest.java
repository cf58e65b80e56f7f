package com.prilerix.xea;

/**
 * Permission name constants. Each string must match the platform permission name exactly.
 */
public final class Manifest {
    public static final class permission {
        /** Allows an application to interact with all users on the device. */
        public static final String INTERACT_ACROSS_USERS_FULL = "android.permission.INTERACT_ACROSS_USERS_FULL";
    }
}
