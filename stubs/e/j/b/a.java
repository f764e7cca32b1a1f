// Stand-in for the analytics SDK's set-up entry, under the short name the code calls (e.j.b.a).
// The analytics service is not rebuilt: the calls are only logged.
package e.j.b;

import android.content.Context;
import android.util.Log;

public class a {
    private static boolean logEnabled;

    /** Turns the SDK's log on or off. */
    public static void a(boolean enabled) {
        logEnabled = enabled;
    }

    /** Initialises the SDK with the app key, channel, device type and push secret. */
    public static void a(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        if (logEnabled) Log.i("Analytics", "init " + appKey + " channel=" + channel + " deviceType=" + deviceType);
    }
}
