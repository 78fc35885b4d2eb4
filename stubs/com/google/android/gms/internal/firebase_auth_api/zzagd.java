package com.google.android.gms.internal.firebase_auth_api;

import app.AppInstance;

/**
 * Stand-in for Firebase Auth's minified Facebook sign-in check: the sign-in service is not
 * here, so Facebook sign-in through this route is never allowed.
 */
public final class zzagd {

    private zzagd() {
    }

    public static boolean zza(AppInstance app) {
        return false;
    }
}
