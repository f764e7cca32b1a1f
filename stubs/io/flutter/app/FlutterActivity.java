// Stand-in for Flutter's v1 Android embedding (io.flutter.app.FlutterActivity). Flutter's engine
// is not available here: the activity owns a FlutterView that carries the method channels and the
// texture registry, and a caller plays the Dart side through that view.
package io.flutter.app;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.FlutterView;

public class FlutterActivity extends Activity implements PluginRegistry {
    private FlutterView flutterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterView = new FlutterView();
    }

    public FlutterView getFlutterView() {
        return flutterView;
    }

    @Override
    public Registrar registrarFor(String pluginKey) {
        return () -> flutterView;
    }
}
