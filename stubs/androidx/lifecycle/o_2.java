package androidx.lifecycle;

import android.util.Log;

/**
 * Stand-in for the app's minified error helper: throws or logs what it is given.
 */
public final class o_2 {

    private o_2() {
    }

    public static void z(String message) {
        throw new IllegalStateException(message);
    }

    public static void o(Throwable cause) {
        throw new RuntimeException(cause);
    }

    public static void y(String message) {
        Log.e("o_2", message);
    }
}
