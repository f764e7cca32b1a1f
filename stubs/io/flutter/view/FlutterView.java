// Stand-in for Flutter's io.flutter.view.FlutterView, the messenger that method channels are built
// on and the texture registry. Flutter's engine and the Dart side are not here: a caller plays
// Dart with call(...) and hears every invokeMethod of the native side through a DartListener.
package io.flutter.view;

import android.graphics.SurfaceTexture;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class FlutterView implements TextureRegistry {
    /** What the Dart side receives from the native side. */
    public interface DartListener {
        void onInvoke(String channel, String method, Object arguments);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final AtomicLong nextTextureId = new AtomicLong();
    private DartListener dartListener;

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    public void invokeMethod(String channel, String method, Object arguments) {
        DartListener listener = dartListener;
        if (listener != null) listener.onInvoke(channel, method, arguments);
    }

    /** A Dart call on a channel: the handler set on it answers, or notImplemented when none is. */
    public void call(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) result.notImplemented();
        else handler.onMethodCall(call, result);
    }

    public void setDartListener(DartListener listener) {
        dartListener = listener;
    }

    @Override
    public SurfaceTextureEntry createSurfaceTexture() {
        final long id = nextTextureId.getAndIncrement();
        final SurfaceTexture texture = new SurfaceTexture(0);
        return new SurfaceTextureEntry() {
            @Override
            public SurfaceTexture surfaceTexture() {
                return texture;
            }

            @Override
            public long id() {
                return id;
            }

            @Override
            public void release() {
                texture.release();
            }
        };
    }
}
