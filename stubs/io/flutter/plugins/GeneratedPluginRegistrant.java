// Stand-in for the io.flutter.plugins.GeneratedPluginRegistrant that Flutter's tool generates from
// the Dart side's plugins. Those plugins are not here, so it registers none.
package io.flutter.plugins;

import io.flutter.plugin.common.PluginRegistry;

public final class GeneratedPluginRegistrant {
    public static void registerWith(PluginRegistry registry) {
    }
}
