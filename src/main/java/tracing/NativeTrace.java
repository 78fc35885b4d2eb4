/*
 * Reports whether android.os.Trace is currently enabled.
 */
package tracing;

import android.os.Trace;

public final class NativeTrace {

    private NativeTrace() {
    }

    public static boolean isEnabled() {
        return Trace.isEnabled();
    }
}
