/*
 * Stand-in for OpenCV's Android BaseLoaderCallback, whose served builds run only
 * on an Android device. A status other than SUCCESS is logged.
 */
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    protected Context mAppContext;

    public BaseLoaderCallback(Context context) {
        mAppContext = context;
    }

    public void onManagerConnected(int status) {
        if (status != SUCCESS) {
            Log.e("OpenCV", "OpenCV init failed: " + status);
        }
    }
}
