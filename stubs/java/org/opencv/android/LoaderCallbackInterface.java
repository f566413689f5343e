/*
 * Stand-in for OpenCV's Android loader callback (org.opencv.android), whose
 * served builds run only on an Android device. Only the members the app calls.
 */
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int INIT_FAILED = 0xff;

    void onManagerConnected(int status);
}
