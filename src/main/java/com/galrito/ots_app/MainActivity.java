/*
 * Connects four named Flutter method channels (trtc, speech, vod, open_file) to native handler
 * objects during onCreate. Each handler gets this activity, its channel and a plugin registrar
 * keyed by the handler's class name, and the speech handler also gets the Application. Generated
 * plugins are registered before any channel is built. Afterwards it calls a and c_2 with fixed
 * arguments, and pairs c_2.b in onResume with c_2.a in onPause.
 */
package com.galrito.ots_app;

import android.os.Bundle;

import com.galrito.ots_app.open_file.OpenFileMethodChannel;
import com.galrito.ots_app.speech.SpeechMethodChannel;
import com.galrito.ots_app.trtc.TrtcMethodChannel;
import com.galrito.ots_app.vod.VodMethodChannel;

import e.j.a.c_2;
import e.j.b.a;

import io.flutter.app.FlutterActivity;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class MainActivity extends FlutterActivity {
  private MethodChannel channel;
  private TrtcMethodChannel trtcMethodChannel;

  private MethodChannel speechChannel;
  private SpeechMethodChannel speechMethodChannel;

  private MethodChannel vodChannel;
  private VodMethodChannel vodMethodChannel;

  private MethodChannel openFileChannel;
  private OpenFileMethodChannel openFileMethodChannel;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    GeneratedPluginRegistrant.registerWith(this);

    channel = new MethodChannel(getFlutterView(), "com.galrito.ots_app/trtc");
    trtcMethodChannel = new TrtcMethodChannel(this, channel, registrarFor("com.galrito.ots_app.trtc.TrtcMethodChannel"));
    // The TRTC channel is the only one whose handler comes from getCallDispatcher(); the other
    // three register the handler object itself.
    channel.setMethodCallHandler(trtcMethodChannel.getCallDispatcher());

    speechChannel = new MethodChannel(getFlutterView(), "com.galrito.ots_app/speech");
    speechMethodChannel = new SpeechMethodChannel(this, speechChannel, registrarFor("com.galrito.ots_app.speech.SpeechMethodChannel"), getApplication());
    speechChannel.setMethodCallHandler(speechMethodChannel);

    vodChannel = new MethodChannel(getFlutterView(), "com.galrito.ots_app/vod");
    vodMethodChannel = new VodMethodChannel(this, vodChannel, registrarFor("com.galrito.ots_app.vod.VodMethodChannel"));
    vodChannel.setMethodCallHandler(vodMethodChannel);

    openFileChannel = new MethodChannel(getFlutterView(), "com.galrito.ots_app/open_file");
    openFileMethodChannel = new OpenFileMethodChannel(this, openFileChannel, registrarFor("com.galrito.ots_app.open_file.OpenFileMethodChannel"));
    openFileChannel.setMethodCallHandler(openFileMethodChannel);

    a.a(true);
    a.a(this, "YOUR_APP_KEY", "Native", 1, null);

    c_2.a(c_2.a.AUTO);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs after the superclass has resumed; onPause mirrors it by calling c_2.a after
    // super.onPause().
    c_2.b(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    c_2.a(this);
  }
}
