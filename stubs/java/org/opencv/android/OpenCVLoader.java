/*
 * Stand-in for OpenCV's Android loader, whose served builds run only on an
 * Android device. initDebug loads the machine's OpenCV Java library; there is
 * no OpenCV Manager service to ask, so initAsync reports INIT_FAILED.
 */
package org.opencv.android;

import android.content.Context;

import org.opencv.core.Core;

public class OpenCVLoader {
    public static boolean initDebug() {
        try {
            System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    public static boolean initAsync(String version, Context context, LoaderCallbackInterface callback) {
        callback.onManagerConnected(LoaderCallbackInterface.INIT_FAILED);
        return false;
    }
}
