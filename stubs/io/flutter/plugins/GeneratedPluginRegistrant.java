package io.flutter.plugins;

import android.util.Log;

import engine.PluginEngine;

/**
 * Stand-in for the registrant that the Flutter tool generates. The project declares no plugins,
 * so registering only logs the engine.
 */
public final class GeneratedPluginRegistrant {

    private GeneratedPluginRegistrant() {
    }

    public static void registerWith(PluginEngine engine) {
        Log.i("GeneratedPluginRegistrant", "Registered no plugins with " + engine);
    }
}
