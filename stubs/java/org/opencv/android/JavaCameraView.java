/*
 * Stand-in for OpenCV's Android JavaCameraView, the camera view that the
 * layouts name; all of its work is in CameraBridgeViewBase.
 */
package org.opencv.android;

import android.content.Context;
import android.util.AttributeSet;

public class JavaCameraView extends CameraBridgeViewBase {
    public JavaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
