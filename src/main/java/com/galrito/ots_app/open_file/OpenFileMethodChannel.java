/*
 * Answers Flutter calls on the open_file channel: "open" with a path string starts an ACTION_VIEW
 * activity for that file and replies true. Unknown methods and failed opens reply with an error
 * whose code is the whole formatted message.
 */
package com.galrito.ots_app.open_file;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;
import android.util.Log;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.net.URLConnection;

/**
 * @description: flutter 打开文件通道
 **/
public class OpenFileMethodChannel implements MethodChannel.MethodCallHandler {
    private final String TAG = OpenFileMethodChannel.class.getName();

    private MethodChannel channel;
    private final PluginRegistry.Registrar registrar;
    private final Context context;

    public OpenFileMethodChannel(Context ctx, MethodChannel chl, PluginRegistry.Registrar r) {
        this.channel = chl;
        this.registrar = r;
        this.context = ctx;
    }

    /**
     * Opens the file in the app that the system picks for its type. The file:// Uri leaves the app,
     * so the VM policy is cleared first: otherwise Android 7 and later throw
     * FileUriExposedException.
     */
    void open(String path) {
        File file = new File(path);
        // A missing path or a directory throws, which turns into an error reply, as for
        // "/missing.pdf".
        if (!file.isFile()) {
            throw new RuntimeException("文件不存在：" + path);
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), type != null ? type : "*/*");
        // NEW_TASK lets the activity start from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        context.startActivity(intent);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Log.d(TAG, String.format("Flutter调用 %s(%s)", call.method, call.arguments == null ? "void" : call.arguments));
        try {
            switch (call.method) {
                case "open":
                    // A non-string argument fails the cast here and goes to the error path below.
                    open((String) call.arguments);
                    break;
                default:
                    // Unknown methods share the error path: "nope" with no arguments replies with
                    // the code "接口 nope(void) 调用失败：无效的方法".
                    throw new RuntimeException("无效的方法");
            }
            // Success is sent only after the switch finishes without an exception.
            result.success(true);
        } catch (Exception e) {
            String msg = String.format("接口 %s(%s) 调用失败：%s", call.method, call.arguments != null ? call.arguments.toString() : "void", e.getMessage());
            Log.e(TAG, msg);
            // The formatted message is the error code, and the exception's own message is the
            // error message.
            result.error(msg, e.getMessage(), null);
        }
    }
}
