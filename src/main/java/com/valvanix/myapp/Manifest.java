/*
 * Holds the custom permission name that guards the app's internal broadcasts.
 */
package com.valvanix.myapp;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.valvanix.myapp.permission.JPUSH_MESSAGE";
    }
}
