package androidx.lifecycle;

import android.util.Log;

/**
 * Stand-in for the app's minified error helper: throws or logs what it is given.
 */
public final class Failures {

    private Failures() {
    }

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }

    public static void rethrowUnchecked(Throwable cause) {
        throw new RuntimeException(cause);
    }

    public static void logError(String message) {
        Log.e("Failures", message);
    }
}
