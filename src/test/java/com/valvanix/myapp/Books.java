/*
 * Fixtures for the picture-book screens. They cover repeatable synthetic pages drawn with OpenCV,
 * camera shots saved as JPEGs into a temp folder published through the camera.dir property, a zip
 * laid out like a downloaded book, and every data source given to the shadow MediaPlayer. page and
 * zip call OpenCV natives, so a Books must be constructed first.
 */
package com.valvanix.myapp;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** 测试用的绘本：随机图形画成的页面、相机拍到的照片、服务器给的 zip，以及播放过的声音。 */
public class Books {
    /**
     * Every data source handed to a shadow MediaPlayer, in order; the copy-on-write list tolerates
     * reads while it grows.
     */
    public final List<DataSource> played = new CopyOnWriteArrayList<>();
    public final File camera;

    public Books() throws Exception {
        // 像设备上一样，加载 image_process 就带上了 OpenCV 的本地库
        Class.forName("com.valvanix.myapp.activity.ReadBookActivity", true, Books.class.getClassLoader());
        camera = Files.createTempDirectory("camera").toFile();
        System.setProperty("camera.dir", camera.getPath());
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                played.add(source);
                // Each source is accepted with a 1000 ms duration and no preparation delay.
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
    }

    public static Mat page(int seed) {
        // The same seed always draws the same page, so page(1) here matches page 1 inside zip.
        Random random = new Random(seed);
        Mat page = new Mat(560, 400, org.opencv.core.CvType.CV_8UC3, new Scalar(235, 235, 235));
        for (int i = 0; i < 40; i++) {
            Scalar color = new Scalar(random.nextInt(160), random.nextInt(160), random.nextInt(160));
            Point p = new Point(20 + random.nextInt(360), 20 + random.nextInt(520));
            // Even steps draw filled rectangles (thickness -1) 10 to 59 px on a side, and odd
            // steps draw text. Channel values below 160 keep every shape darker than the 235
            // background.
            if (i % 2 == 0) {
                Imgproc.rectangle(page, p, new Point(p.x + 10 + random.nextInt(50), p.y + 10 + random.nextInt(50)), color, -1);
            } else {
                Imgproc.putText(page, "P" + random.nextInt(999), p, Imgproc.FONT_HERSHEY_SIMPLEX, 1, color, 2);
            }
        }
        return page;
    }

    /** 相机拍到的画面：页面放在深色桌面上，文件比之前的都新 */
    public void show(Mat page) throws Exception {
        // A 660 by 500 dark frame; pasting the 560 by 400 page at (50, 50) leaves a 50 px border
        // on every side.
        Mat photo = new Mat(660, 500, page.type(), new Scalar(40, 40, 40));
        page.copyTo(photo.submat(new Rect(50, 50, page.cols(), page.rows())));
        File file = new File(camera, "shot" + System.nanoTime() + ".jpg");
        Imgcodecs.imwrite(file.getPath(), photo);
        // The offset grows with the folder's file count, which already includes this shot. The
        // third shot gets now + 3000 ms, so it is newest even if shots land in the same
        // millisecond.
        file.setLastModified(System.currentTimeMillis() + camera.list().length * 1000L);
    }

    /** 服务器上的绘本 zip：page_list.json、两页图片、简介和每页的 mp3 */
    public static byte[] zip(String id) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(id + "/page_list.json"));
            zip.write("{\"pages\": [\"page_1.jpg\", \"page_2.jpg\"]}".getBytes());
            for (int i = 1; i <= 2; i++) {
                File jpg = File.createTempFile("page", ".jpg");
                Imgcodecs.imwrite(jpg.getPath(), page(i));
                zip.putNextEntry(new ZipEntry(id + "/page_" + i + ".jpg"));
                zip.write(Files.readAllBytes(jpg.toPath()));
                zip.putNextEntry(new ZipEntry(id + "/page_" + i + ".mp3"));
                // Three arbitrary bytes suffice because the shadow player never decodes audio.
                zip.write(new byte[] {1, 2, 3});
            }
            zip.putNextEntry(new ZipEntry(id + "/brief.mp3"));
            zip.write(new byte[] {1, 2, 3});
        }
        return bytes.toByteArray();
    }

    public boolean playedRaw(int resId) {
        // Raw resources are matched by their android.resource URI, built from the app's package
        // and the resource id.
        return played.contains(DataSource.toDataSource("android.resource://com.valvanix.myapp/" + resId));
    }

    public boolean playedFile(File file) {
        return played.contains(DataSource.toDataSource(file.getPath()));
    }
}
