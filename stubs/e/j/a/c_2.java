// Stand-in for the analytics SDK's page-tracking entry, under the short name the code calls
// (e.j.a.c_2). The analytics service is not rebuilt: the calls are only logged.
package e.j.a;

import android.content.Context;
import android.util.Log;

public class c_2 {
    /** How pages are collected. */
    public enum a {
        AUTO
    }

    public static void a(c_2.a mode) {
        Log.i("Analytics", "page collection " + mode);
    }

    /** The page came to the front. */
    public static void b(Context context) {
        Log.i("Analytics", "resume " + context.getClass().getSimpleName());
    }

    /** The page left the front. */
    public static void a(Context context) {
        Log.i("Analytics", "pause " + context.getClass().getSimpleName());
    }
}
