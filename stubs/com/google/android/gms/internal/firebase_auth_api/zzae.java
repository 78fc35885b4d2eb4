package com.google.android.gms.internal.firebase_auth_api;

/**
 * Stand-in for Firebase Auth's minified string helper.
 */
public final class zzae {

    private zzae() {
    }

    /** True for a null or empty string. */
    public static boolean zzc(String s) {
        return s == null || s.isEmpty();
    }
}
