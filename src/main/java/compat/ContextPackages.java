/*
 * Returns a Context's op package name, the package name that app-op calls take.
 */
package compat;

import android.content.Context;

public final class ContextPackages {

    private ContextPackages() {
    }

    public static String opPackageName(Context context) {
        return context.getOpPackageName();
    }
}
