// Stand-in for Flutter's io.flutter.plugin.common.PluginRegistry (v1 embedding): a registrar per
// plugin key, giving the texture registry.
package io.flutter.plugin.common;

import io.flutter.view.TextureRegistry;

public interface PluginRegistry {
    Registrar registrarFor(String pluginKey);

    interface Registrar {
        TextureRegistry textures();
    }
}
