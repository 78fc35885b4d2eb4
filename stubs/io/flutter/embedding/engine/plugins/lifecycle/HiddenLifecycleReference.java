package io.flutter.embedding.engine.plugins.lifecycle;

import androidx.lifecycle.j_2;

/**
 * Stand-in for Flutter's HiddenLifecycleReference: keeps the lifecycle it is given.
 */
public class HiddenLifecycleReference {

    public final j_2 lifecycle;

    public HiddenLifecycleReference(j_2 lifecycle) {
        this.lifecycle = lifecycle;
    }
}
