/*
 * Stand-in for the JPush Android SDK (push service), which no registry serves.
 * Only the members the app calls. No push server is reached: the alias and tags
 * are kept in the "jpush" preferences, and each call is logged.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

import java.util.Set;

public class JPushInterface {
    private static final String TAG = "JPush";
    private static boolean debug;

    public static void setDebugMode(boolean debugMode) {
        debug = debugMode;
    }

    public static void init(Context context) {
        if (debug) {
            Log.d(TAG, "init " + context.getPackageName());
        }
    }

    public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
        context.getSharedPreferences("jpush", Context.MODE_PRIVATE).edit()
                .putString("alias", alias).putStringSet("tags", tags).commit();
        if (debug) {
            Log.d(TAG, "alias " + alias + " tags " + tags);
        }
    }
}
