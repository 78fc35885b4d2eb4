package io.flutter.embedding.engine.plugins.lifecycle;

import androidx.lifecycle.Lifecycle;

/**
 * Stand-in for Flutter's HiddenLifecycleReference: keeps the lifecycle it is given.
 */
public class HiddenLifecycleReference {

    /**
     * Public field; Flutter's class exposes getLifecycle() instead.
     */
    public final Lifecycle lifecycle;

    public HiddenLifecycleReference(Lifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }
}
