/*
 * Exercises RecorderActivity under Robolectric. The dubbing test serves book1 and its zip, checks
 * that recording and deleting are refused before any book is recognised, then records page audio
 * and deletes a recording. The second test checks that uploads continue after the server answers
 * an HTML error page. The private mRecorder field is read by reflection throughout: the record
 * helper and the teardown checks expect it non-null while recording and null once recording stops.
 */
package com.valvanix.myapp;

import static com.valvanix.myapp.LocalServer.uploads;
import static com.valvanix.myapp.LocalServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.valvanix.myapp.activity.RecorderActivity;
import com.valvanix.myapp.net.Okhttp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    private MockWebServer server;
    private ActivityController<RecorderActivity> controller;

    @After
    public void stop() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.shutdown();
        }
    }

    /**
     * Reads mRecorder through reflection; null means no recorder is currently held.
     */
    private static MediaRecorder recorder(RecorderActivity activity) throws Exception {
        Field field = RecorderActivity.class.getDeclaredField("mRecorder");
        field.setAccessible(true);
        return (MediaRecorder) field.get(activity);
    }

    /** 点录音，等 200 毫秒后开始录，返回录到的文件 */
    private String record(RecorderActivity activity) throws Exception {
        activity.findViewById(R.id.iv_recorder).performClick();
        // The 200 ms of main-looper time lets the delayed start run, after which the animation
        // view is visible and the shadow recorder reports its output path.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_anim).getVisibility());
        String path = shadowOf(recorder(activity)).getOutputPath();
        // Clicking the animation view stops recording, and the helper asserts the recorder field
        // is null again before returning the path.
        activity.findViewById(R.id.iv_anim).performClick();
        assertNull(recorder(activity));
        return path;
    }

    @Test
    public void dubsTheRecognisedBookAndDeletesTheRecordings() throws Exception {
        // /uploads answers book1 and every other path gets the zip; this test keeps no request
        // log.
        server = LocalServer.start(new LocalServer.Handler() {
            @Override
            public Object answer(String path, String body) throws Exception {
                return path.equals("/uploads") ? "{\"id\":\"book1\",\"url\":\"http://upload.example:8080/book1.zip\",\"token\":\"dl\"}" : Books.zip("book1");
            }
        });
        final Books books = new Books();
        books.show(Books.page(100));
        controller = Robolectric.buildActivity(RecorderActivity.class).setup();
        final RecorderActivity activity = controller.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Four permissions are requested, and index 3 is RECORD_AUDIO.
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[3]);
        // Denying all four under code 123 must not trigger another request, so the last request
        // stays the same object.
        activity.onRequestPermissionsResult(123, asked.requestedPermissions, new int[] {-1, -1, -1, -1});
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        activity.findViewById(R.id.iv_recorder).performClick();
        assertEquals("请先识别绘本才能配音", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btn_right).performClick();
        // The main looper is idled before the delete toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请先识别绘本才能删除", ShadowToast.getTextOfLatestToast());

        shadowOf(ExampleApplication.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result callback is called again with empty arrays after the app-level grant; the
        // waits below show that the activity then goes on to recognise the cover and download the
        // book.
        activity.onRequestPermissionsResult(123, new String[0], new int[0]);
        final File book = new File(Okhttp.getRootDir(), "book1");
        // All three conditions must hold at once: brief.mp3 played, progress at 100, and the bar
        // hidden again.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View progress = activity.findViewById(R.id.pb_main_download);
                return books.playedFile(new File(book, "brief.mp3")) && ((android.widget.ProgressBar) progress).getProgress() == 100
                        && progress.getVisibility() == View.INVISIBLE;
            }
        });
        assertNotNull(((ImageView) activity.findViewById(R.id.showimg)).getDrawable());
        // Recording on the first page writes brief.amr into the book folder, next to brief.mp3.
        assertEquals(book + "/brief.amr", record(activity));
        assertTrue(books.playedRaw(R.raw.start_record));

        books.show(Books.page(2));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return books.playedFile(new File(book, "page_2.mp3"));
            }
        });
        // After page 2 is shown, the image view holds a decoded bitmap rather than any other
        // drawable.
        assertTrue(((ImageView) activity.findViewById(R.id.showimg)).getDrawable() instanceof BitmapDrawable);
        assertEquals(book + "/page_2.amr", record(activity));

        // A real page_2.amr is created so the delete has something to remove; btn_right removes
        // only the amr and keeps page_2.mp3.
        new File(book, "page_2.amr").createNewFile();
        activity.findViewById(R.id.btn_right).performClick();
        assertFalse(new File(book, "page_2.amr").exists());
        assertTrue(new File(book, "page_2.mp3").exists());

        // 录音中离开：录音停下并释放
        activity.findViewById(R.id.iv_recorder).performClick();
        // After 200 ms the recorder exists, so destroying the activity is what turns it back to
        // null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNotNull(recorder(activity));
        controller.pause().stop().destroy();
        controller = null;
        assertNull(recorder(activity));
    }

    @Test
    public void aServerErrorPageLetsTheNextCoverUpload() throws Exception {
        final List<String> requests = new CopyOnWriteArrayList<>();
        // Every request, uploads included, gets the HTML page back.
        server = LocalServer.start(new LocalServer.Handler() {
            @Override
            public Object answer(String path, String body) {
                requests.add(path);
                return "<html>502</html>";
            }
        });
        Books books = new Books();
        shadowOf(ExampleApplication.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        books.show(Books.page(200));
        controller = Robolectric.buildActivity(RecorderActivity.class).setup();
        // The wait for 2 logged uploads passes only if the HTML reply did not stop the next cover
        // from being uploaded.
        waitFor(uploads(requests, 1));
        books.show(Books.page(300));
        waitFor(uploads(requests, 2));
    }
}
