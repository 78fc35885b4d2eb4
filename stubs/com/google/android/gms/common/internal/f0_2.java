package com.google.android.gms.common.internal;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for the app's minified Play services helper: hands on to basement's Preconditions
 * and ApiException.
 */
public final class f0_2 {

    private f0_2() {
    }

    public static ApiException l(Status status) {
        return new ApiException(status);
    }

    public static <T> T h(T reference) {
        return Preconditions.checkNotNull(reference);
    }

    public static String e(String string) {
        return Preconditions.checkNotEmpty(string);
    }
}
