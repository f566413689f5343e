/*
 * Stand-in for OpenCV's Android Utils, whose served builds run only on an
 * Android device: matToBitmap copies a grey, RGB or RGBA Mat into the bitmap.
 */
package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        Mat rgba = new Mat();
        if (mat.channels() == 1) {
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
        } else if (mat.channels() == 3) {
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
        } else {
            mat.copyTo(rgba);
        }
        int w = Math.min(rgba.cols(), bmp.getWidth());
        int h = Math.min(rgba.rows(), bmp.getHeight());
        byte[] data = new byte[(int) (rgba.total() * 4)];
        rgba.get(0, 0, data);
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = (y * rgba.cols() + x) * 4;
                pixels[y * w + x] = Color.argb(data[i + 3] & 0xff, data[i] & 0xff, data[i + 1] & 0xff, data[i + 2] & 0xff);
            }
        }
        bmp.setPixels(pixels, 0, w, 0, 0, w, h);
        rgba.release();
    }
}
