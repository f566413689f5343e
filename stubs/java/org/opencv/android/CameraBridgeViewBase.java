/*
 * Stand-in for OpenCV's Android camera bridge, whose served builds run only on
 * an Android device with a camera. While enabled, shown and with the CAMERA
 * permission granted, it shows the newest image file in the folder that the system
 * property camera.dir names, delivered as a phone's sensor delivers it: turned
 * 90 degrees, and mirrored for the front camera.
 */
package org.opencv.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.SurfaceView;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import java.io.File;

public abstract class CameraBridgeViewBase extends SurfaceView {
    public static final int CAMERA_ID_BACK = 99;
    public static final int CAMERA_ID_FRONT = 98;

    public interface CvCameraViewFrame {
        Mat rgba();
    }

    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    protected int mCameraIndex = -1;
    private CvCameraViewListener2 mListener;
    private Thread mWorker;
    private boolean mEnabled;
    private boolean mSurfaceExist;
    private volatile boolean mRunning;

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraIndex(int cameraIndex) {
        mCameraIndex = cameraIndex;
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        mListener = listener;
    }

    public void enableView() {
        mEnabled = true;
        checkCurrentState();
    }

    public void disableView() {
        mEnabled = false;
        checkCurrentState();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The surface counts as existing once the view is attached in this stub; OpenCV's class
        // sets this from its SurfaceHolder callbacks instead.
        mSurfaceExist = true;
        checkCurrentState();
    }

    @Override
    protected void onDetachedFromWindow() {
        mSurfaceExist = false;
        checkCurrentState();
        super.onDetachedFromWindow();
    }

    // 像真的相机一样：启用、界面已显示并且有相机权限时才出画面
    private synchronized void checkCurrentState() {
        boolean run = mEnabled && mSurfaceExist
                && getContext().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if (run && mWorker == null) {
            mRunning = true;
            mWorker = new Thread(new Runnable() {
                @Override
                public void run() {
                    deliverFrames();
                }
            });
            mWorker.start();
        } else if (!run && mWorker != null) {
            mRunning = false;
            try {
                mWorker.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mWorker = null;
        }
    }

    private void deliverFrames() {
        boolean started = false;
        String lastName = null;
        long lastModified = 0;
        Mat frame = null;
        while (mRunning) {
            File newest = newestImage();
            if (newest != null && (!newest.getPath().equals(lastName) || newest.lastModified() != lastModified)) {
                Mat read = readFrame(newest);
                if (read != null) {
                    frame = read;
                    lastName = newest.getPath();
                    lastModified = newest.lastModified();
                }
            }
            if (frame != null) {
                if (!started) {
                    started = true;
                    mListener.onCameraViewStarted(frame.cols(), frame.rows());
                }
                final Mat rgba = frame.clone();
                // The Mat that onCameraFrame returns is dropped and nothing is drawn on the view.
                // OpenCV's class, by contrast, draws the returned frame onto its surface.
                mListener.onCameraFrame(new CvCameraViewFrame() {
                    @Override
                    public Mat rgba() {
                        return rgba;
                    }
                });
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (started) {
            mListener.onCameraViewStopped();
        }
    }

    private static File newestImage() {
        String dir = System.getProperty("camera.dir");
        File[] files = dir == null ? null : new File(dir).listFiles();
        File newest = null;
        if (files != null) {
            for (File f : files) {
                String name = f.getName().toLowerCase();
                if ((name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))
                        && (newest == null || f.lastModified() > newest.lastModified())) {
                    newest = f;
                }
            }
        }
        return newest;
    }

    // 直立的图片转成传感器方向：后置摄像头逆时针转 90 度，前置先镜像再顺时针转 90 度
    private Mat readFrame(File file) {
        Mat bgr = Imgcodecs.imread(file.getPath());
        if (bgr.empty()) {
            return null;
        }
        Mat rgba = new Mat();
        Imgproc.cvtColor(bgr, rgba, Imgproc.COLOR_BGR2RGBA);
        if (mCameraIndex == CAMERA_ID_FRONT) {
            Core.flip(rgba, rgba, 1);
            Core.rotate(rgba, rgba, Core.ROTATE_90_CLOCKWISE);
        } else {
            Core.rotate(rgba, rgba, Core.ROTATE_90_COUNTERCLOCKWISE);
        }
        return rgba;
    }
}
