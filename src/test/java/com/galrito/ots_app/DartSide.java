package com.galrito.ots_app;

import android.os.Looper;

import io.flutter.view.FlutterView;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Plays the Dart side of a MainActivity started as the README's start does, and keeps its events. */
public class DartSide {
    public final MainActivity activity;
    private final FlutterView view;
    private final List<Object[]> events = new ArrayList<>();

    public DartSide(boolean withDevice) {
        if (withDevice) Start.installDevice();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = activity.getFlutterView();
        view.setDartListener((channel, method, arguments) -> {
            synchronized (events) {
                events.add(new Object[]{channel, method, arguments});
            }
        });
    }

    public String call(String channel, String method, Object arguments) {
        String reply = Start.call(view, channel, method, arguments);
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    /** The arguments of every event of that method so far. */
    public List<Object> events(String method) {
        List<Object> found = new ArrayList<>();
        synchronized (events) {
            for (Object[] event : events) if (event[1].equals(method)) found.add(event[2]);
        }
        return found;
    }

    /** Lets time pass until an event of that method has come, and returns its arguments. */
    public Object await(String method) throws InterruptedException {
        for (int i = 0; i < 100 && events(method).isEmpty(); i++) Start.pass(50);
        if (events(method).isEmpty()) fail("no " + method + " event");
        return events(method).get(0);
    }
}
