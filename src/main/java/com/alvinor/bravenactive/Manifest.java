/*
 * Holds the package's custom permission name for cloud-to-device messages as a constant string.
 */
package com.alvinor.bravenactive;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.alvinor.bravenactive.permission.C2D_MESSAGE";
    }
}
