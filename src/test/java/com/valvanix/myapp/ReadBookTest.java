/*
 * Drives ReadBookActivity under Robolectric against a local mock server. The server's handler logs
 * each request path, answers /uploads with the current cover JSON, and answers any other path with
 * the zipped book1. Each test builds a Books helper, shows pages to the activity, and polls with
 * LocalServer.waitFor for asynchronous results such as a played audio file or a number of uploads.
 * The server thread and the test thread both touch cover and requests, which is why one is
 * volatile and the other copy-on-write. The @After hook tears down whichever controller and server
 * the test left set.
 */
package com.valvanix.myapp;

import static com.valvanix.myapp.LocalServer.uploads;
import static com.valvanix.myapp.LocalServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.ProgressBar;

import com.valvanix.myapp.activity.ReadBookActivity;
import com.valvanix.myapp.net.Okhttp;
import com.valvanix.myapp.tool.SharedStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class ReadBookTest {
    private final Application app = ExampleApplication.application;
    /**
     * Paths are logged in arrival order on the server's thread and read by the assertions and by
     * uploads(...) counts; clear() resets the log between phases of one test.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private MockWebServer server;
    private ActivityController<ReadBookActivity> controller;
    /**
     * This is the reply body for /uploads. The default names book1 with a download URL and a
     * token, and a test can overwrite it with an error JSON or an HTML page to see how the
     * activity reacts.
     */
    private volatile String cover = "{\"id\":\"book1\",\"url\":\"http://api.example:8080/book1.zip\",\"token\":\"dl\",\"brief\":\"\"}";

    /** 上传的封面按 cover 回答（默认认作 book1），zip 要带上下载 token */
    private void serve() throws Exception {
        // The handler looks at the path only to pick between the cover and the zip, and never at
        // the body, so /book1.zip and any other path get the same bytes.
        server = LocalServer.start(new LocalServer.Handler() {
            @Override
            public Object answer(String path, String body) throws Exception {
                requests.add(path);
                if (path.equals("/uploads")) {
                    return cover;
                }
                return Books.zip("book1");
            }
        });
    }

    /**
     * The activity is destroyed before the server shuts down. A test that already destroyed its
     * controller sets it to null or replaces it, so this hook never destroys the same one twice.
     */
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
     * Wraps books.playedFile in a Callable so waitFor can poll until that exact file has been
     * played.
     */
    private static Callable<Boolean> played(final Books books, final File file) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return books.playedFile(file);
            }
        };
    }

    @Test
    public void aKnownCoverIsDownloadedThenEachPagePlaysItsAudio() throws Exception {
        serve();
        Books books = new Books();
        // Camera and storage are granted before setup, so the activity does not stop at the
        // permission request that the tips test below sees.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        books.show(Books.page(100));
        controller = Robolectric.buildActivity(ReadBookActivity.class).setup();
        // The location tip is asserted right after setup, with no waiting, so it must have started
        // during setup.
        assertTrue(books.playedRaw(R.raw.book_location_tips));

        File book = new File(Okhttp.getRootDir(), "book1");
        // The test waits for brief.mp3 from the unpacked book1 folder. Only after that does it
        // check the new-book sound, the extracted page_2.jpg, and that book1.zip is gone from the
        // root dir.
        waitFor(played(books, new File(book, "brief.mp3")));
        assertTrue(books.playedRaw(R.raw.have_new_book));
        assertTrue(new File(book, "page_2.jpg").exists());
        assertFalse(new File(Okhttp.getRootDir(), "book1.zip").exists());
        ProgressBar progress = (ProgressBar) controller.get().findViewById(R.id.pb_main_download);
        // The progress bar is polled on its own, because reaching 100 is not tied to the moment
        // the brief audio plays.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return progress.getProgress() == 100;
            }
        });

        // Showing page 2 must play page_2.mp3 from the same folder that was unpacked above.
        books.show(Books.page(2));
        waitFor(played(books, new File(book, "page_2.mp3")));
        // An empty page_1.amr is created here, and it wins over page_1.mp3: the test waits for the
        // amr to play and then asserts the mp3 never did.
        new File(book, "page_1.amr").createNewFile();
        books.show(Books.page(1));
        waitFor(played(books, new File(book, "page_1.amr")));
        assertFalse(books.playedFile(new File(book, "page_1.mp3")));
        // This confirms the zip really came from the server during this test.
        assertTrue(requests.contains("/book1.zip"));
    }

    @Test
    public void aBookOnDiskIsNotDownloadedAgainAndAnUnknownCoverStartsNothing() throws Exception {
        serve();
        Books books = new Books();
        File book = new File(Okhttp.getRootDir(), "book1");
        // The same zip is unpacked into the root dir first, so book1 is already on disk when its
        // cover is recognised.
        Okhttp.unZipFolder(write(Books.zip("book1")), Okhttp.getRootDir());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        books.show(Books.page(100));
        controller = Robolectric.buildActivity(ReadBookActivity.class).setup();
        waitFor(played(books, new File(book, "brief.mp3")));
        // No new-book sound and no /book1.zip request together show that the folder on disk was
        // reused.
        assertFalse(books.playedRaw(R.raw.have_new_book));
        assertFalse(requests.contains("/book1.zip"));
        // The activity is destroyed by hand because controller is reassigned below, and the @After
        // hook only sees the last value.
        controller.pause().stop().destroy();

        requests.clear();
        // From here on, /uploads answers an error JSON for the unrecognised cover page 200.
        cover = "{\"error\":\"1\"}";
        Books other = new Books();
        other.show(Books.page(200));
        controller = Robolectric.buildActivity(ReadBookActivity.class).setup();
        waitFor(uploads(requests, 1));
        // The half-second sleep gives a follow-up download, if one were started, time to be logged
        // before the negative asserts.
        Thread.sleep(500);
        assertFalse(requests.contains("/book1.zip"));
        assertFalse(other.playedRaw(R.raw.have_new_book));

        // 服务器回了一张错误页：下一本封面照样上传
        cover = "<html>502</html>";
        // uploads(requests, n) waits until n upload paths are logged, so reaching 2 and then 3
        // proves each new page is uploaded after the HTML reply.
        other.show(Books.page(300));
        waitFor(uploads(requests, 2));
        other.show(Books.page(400));
        waitFor(uploads(requests, 3));
    }

    @Test
    public void tipsPermissionsNetworkAndEyeCare() throws Exception {
        Books books = new Books();
        controller = Robolectric.buildActivity(ReadBookActivity.class).setup();
        ReadBookActivity first = controller.get();
        // The last permission request made during create is read from the shadow; index 2 of its
        // array is read-storage.
        ShadowActivity.PermissionsRequest asked = shadowOf(first).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[2]);
        // The locationtips counter stored in shared preferences is 1 after this first start.
        assertEquals(1, SharedStore.getInt(app, "locationtips"));
        // 拒绝了就不再追着申请
        first.onRequestPermissionsResult(123, asked.requestedPermissions, new int[] {-1, -1, -1});
        assertSame(asked, shadowOf(first).getLastRequestedPermission());
        // 提示音放完，离开时也释放播放器
        MediaPlayer tips = (MediaPlayer) field(first, "mPlayer");
        // Advancing the main looper by 1100 ms runs work posted with a delay during setup before
        // the activity is torn down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        controller.pause().stop().destroy();
        controller = null;
        // END is the state MediaPlayer reaches after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(tips).getState());
        // Two more starts follow; then the played log is cleared so the check after the fourth
        // start sees only what that start played, and no location tip plays there.
        Robolectric.buildActivity(ReadBookActivity.class).setup();
        Robolectric.buildActivity(ReadBookActivity.class).setup();
        books.played.clear();
        Robolectric.buildActivity(ReadBookActivity.class).setup();
        assertFalse(books.playedRaw(R.raw.book_location_tips));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the next start plays the network_not_available sound.
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(ReadBookActivity.class).setup();
        assertTrue(books.playedRaw(R.raw.network_not_available));

        // Screen brightness 102 with eyesetting on gives a window brightness of 0.2. Back then
        // sets 0.4, which is 102/255 on the system's 0–255 scale, and finishes the activity.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
        SharedStore.saveBoolean(app, "eyesetting", true);
        ReadBookActivity dimmed = Robolectric.buildActivity(ReadBookActivity.class).setup().get();
        assertEquals(0.2f, dimmed.getWindow().getAttributes().screenBrightness, 0.001f);
        dimmed.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0.4f, dimmed.getWindow().getAttributes().screenBrightness, 0.001f);
        assertTrue(dimmed.isFinishing());
    }

    /**
     * Looks only in the object's own class, because getDeclaredField does not search superclasses;
     * a missing name throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Writes the bytes to a temp file because unZipFolder is given a path string, not bytes.
     */
    private static String write(byte[] zip) throws Exception {
        File file = File.createTempFile("book", ".zip");
        java.nio.file.Files.write(file.toPath(), zip);
        return file.getPath();
    }
}
