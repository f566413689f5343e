/*
 * Drives the app inside Robolectric from a script. start registers a media-info provider that
 * accepts every sound and logs it, opens the launcher activity, then hands each step of the steps
 * property to run. run performs one action on the top activity, or on the showing dialog if there
 * is one. It then advances the main looper in 50 ms slices while follow copies the activities the
 * app starts or finishes onto the controller stack, and finally print writes the screen. The stack
 * is the shared state: its head is the current activity and only that one is resumed. heard is
 * filled by the sound provider and by Microphone, and each print empties it.
 */
package com.valvanix.myapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 应用的启动入口（不是测试）：像 Android 一样先建 ExampleApplication，再打开清单里的启动界面，
 * 然后按 -Dsteps 执行用户操作，每步之后打印当前屏幕。
 * 操作以 ; 分隔：click:id、type:id=文字、wait:毫秒、back、shoot:图片（放进相机目录，成为相机看到的画面）、
 * allow（允许界面请求的权限）、launch（点应用图标，重新打开应用）。
 * 对话框显示时先打印它、先在它里面找 view；扬声器播放任何声音并打印，麦克风录音停止后留下文件。
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Microphone.class)
public class AppStart {
    /** 上一步之后放出的声音和录好的音 */
    static final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Newest activity at the head: open pushes, while launch and follow pop. Lower entries are
     * paused but not stopped until they finish.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        // 扬声器：任何文件和 raw 资源都能播放
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // DataSource keeps its source in a private string field, which is read by
                // reflection; it is a file path or an android.resource URI.
                String name = ReflectionHelpers.getField(source, "dataSource");
                String raw = "android.resource://" + ExampleApplication.application.getPackageName() + "/";
                // A numeric resource URI, such as the prefix plus 123, becomes raw/ followed by
                // the entry name of resource 123. The text after the prefix must be a decimal id,
                // or parseInt throws.
                if (name.startsWith(raw)) {
                    name = "raw/" + ExampleApplication.application.getResources().getResourceEntryName(Integer.parseInt(name.substring(raw.length())));
                }
                heard.add("[sound] " + name);
                // Every source is reported as 1000 ms long with no preparation delay, so the app's
                // players prepare and play whatever they are given.
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        // Launch runs before the script, so the stack is never empty when a step reads the current
        // activity.
        run("launch");
        String steps = System.getProperty("steps", "");
        // Steps are split on semicolons and trimmed, and blank ones are skipped. An empty property
        // runs only the launch, and "click:ok; ;back" runs two steps.
        for (String step : steps.split(";")) {
            if (!step.trim().isEmpty()) {
                run(step.trim());
            }
        }
    }

    private void run(String step) throws Exception {
        // This is null only before the first launch; click, type, allow and back dereference it.
        Activity current = stack.isEmpty() ? null : stack.peek().get();
        String[] parts = step.split(":", 2);
        if ("click".equals(parts[0])) {
            View view = find(current, parts[1]);
            // A list row is clicked through performItemClick with its position and id, because the
            // row's own performClick does not reach the list's OnItemClickListener. Only the
            // direct parent is checked.
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
            } else {
                view.performClick();
            }
        } else if ("type".equals(parts[0])) {
            // The argument must contain =, and the text after the first = may itself contain =.
            // The view found must be an EditText, or the cast throws.
            String[] kv = parts[1].split("=", 2);
            ((EditText) find(current, kv[0])).setText(kv[1]);
        } else if ("shoot".equals(parts[0])) {
            // Needs the camera.dir property; the folder is created on first use.
            File camera = new File(System.getProperty("camera.dir"));
            camera.mkdirs();
            // The millisecond prefix gives each shot a new name, because Files.copy without
            // REPLACE_EXISTING fails on an existing target. For example, "shoot:/tmp/page.jpg"
            // copies to <millis>_page.jpg.
            File shot = new File(camera, System.currentTimeMillis() + "_" + new File(parts[1]).getName());
            Files.copy(new File(parts[1]).toPath(), shot.toPath());
            // Stamping the copy with the current time makes it the newest image by modification
            // time, which is the file the camera view picks.
            shot.setLastModified(System.currentTimeMillis());
        } else if ("allow".equals(parts[0])) {
            // Must follow a permission request; with none recorded, the request is null.
            ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
            // Granting in the shadow application before the callback means checkSelfPermission
            // calls made from it, such as the camera view's, already see the grant.
            shadowOf(ExampleApplication.application).grantPermissions(request.requestedPermissions);
            // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so each
            // permission is reported granted.
            int[] results = new int[request.requestedPermissions.length];
            current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        } else if ("back".equals(parts[0])) {
            // A showing dialog takes the key instead of the activity. Down and then up are both
            // sent, because Android acts on Back when a tracked press is released.
            Window.Callback target = dialog() != null ? dialog() : current;
            target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if ("launch".equals(parts[0])) {
            // 关掉应用的界面，再像点图标一样打开启动界面；保存的设置还在
            while (!stack.isEmpty()) {
                // Works from the top down: each activity is marked finishing and taken through
                // pause, stop and destroy.
                ActivityController<? extends Activity> top = stack.pop();
                top.get().finish();
                top.pause().stop().destroy();
            }
            // Opens the package's launcher intent, the same one the home screen uses.
            open(ExampleApplication.application.getPackageManager().getLaunchIntentForPackage(ExampleApplication.application.getPackageName()));
        }
        // Settle time: "wait:2000" waits 2000 ms, launch waits 1500 ms and any other step 300 ms.
        // The loop runs at least once, so "wait:0" still idles one 50 ms slice.
        long ms = "wait".equals(parts[0]) ? Long.parseLong(parts[1]) : "launch".equals(parts[0]) ? 1500 : 300;
        long end = System.currentTimeMillis() + ms;
        do {
            // Advances the paused main looper's clock by 50 ms and runs tasks that come due. The
            // real sleep lets background threads such as the camera worker make progress.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
            // follow runs after every slice, so an activity started by a delayed task is on the
            // stack before the next slice.
            follow();
        } while (System.currentTimeMillis() < end);
        print(step);
    }

    /** 正在显示的对话框 */
    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so only a showing one counts.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** 按 id 找 view，对话框里的先找；找不到 id 时按文字找（如对话框的列表项） */
    private View find(Activity activity, String name) {
        // getIdentifier gives 0 for an unknown id name, which skips both id lookups. For example,
        // "click:OK" with no id named OK looks for a TextView whose text is exactly OK.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        Dialog dialog = dialog();
        // The dialog is searched first because it sits above the activity.
        View view = id != 0 && dialog != null ? dialog.findViewById(id) : null;
        if (view == null && id != 0) {
            view = activity.findViewById(id);
        }
        if (view == null) {
            // While a dialog shows, the text search covers only the dialog's window.
            view = withText((dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView(), name);
        }
        if (view == null) {
            throw new IllegalArgumentException("no view " + name + " on " + activity.getClass().getSimpleName());
        }
        return view;
    }

    /**
     * Searches depth-first in child order and returns the first TextView, buttons included, whose
     * whole text equals the name. Visibility is not checked.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // 跟随应用打开和关闭的界面：结束的界面不论在哪一层都销毁
    private void follow() throws Exception {
        Intent next;
        // Drains every start the app recorded. Intents without a component, such as implicit view
        // or share intents, are consumed and dropped.
        while ((next = shadowOf(ExampleApplication.application).getNextStartedActivity()) != null) {
            if (next.getComponent() != null) {
                open(next);
            }
        }
        Iterator<ActivityController<? extends Activity>> below = stack.iterator();
        // Skips the head, because a finishing top is handled below so that the activity under it
        // can be resumed.
        below.next();
        while (below.hasNext()) {
            ActivityController<? extends Activity> controller = below.next();
            if (controller.get().isFinishing()) {
                below.remove();
                // Lower entries were only paused when covered, so they still need stop and
                // destroy.
                controller.stop().destroy();
            }
        }
        // Pops finishing tops one at a time and resumes each newly exposed activity. The last
        // entry is kept even when finishing, so print always has a current activity.
        while (stack.size() > 1 && stack.peek().get().isFinishing()) {
            stack.pop().pause().stop().destroy();
            stack.peek().resume();
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        if (!stack.isEmpty()) {
            // The old top pauses before the new one is built, the order Android uses.
            stack.peek().pause();
        }
        // The intent must name its component. The class is loaded by name, hence the unchecked
        // cast.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible, so the new top is resumed and
        // attached to its window.
        stack.push(Robolectric.buildActivity(cls, intent).setup());
    }

    private void print(String step) {
        Activity current = stack.peek().get();
        StringBuilder out = new StringBuilder("== " + step + " -> " + current.getClass().getSimpleName() + "\n");
        if (dialog() != null) {
            out.append("  [dialog]\n");
            dump(dialog().getWindow().getDecorView(), "    ", out);
        }
        dump(current.getWindow().getDecorView(), "  ", out);
        // Nothing here clears the latest toast, so once one is shown it is printed after every
        // later step too.
        if (ShadowToast.getLatestToast() != null) {
            out.append("  [toast] ").append(ShadowToast.getTextOfLatestToast()).append("\n");
        }
        // The loop iterates over a snapshot, so removing items while looping is allowed. Sounds
        // added by other threads during the loop stay for the next print.
        for (String sound : heard) {
            out.append("  ").append(sound).append("\n");
            heard.remove(sound);
        }
        System.out.print(out);
    }

    private void dump(View view, String indent, StringBuilder out) {
        // A view that is not VISIBLE hides its whole subtree, so gone and invisible branches are
        // skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // && binds tighter than ||, so a view qualifies if it has an id in the app's own 0x7f
        // resource range, or if it is any TextView.
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000 || view instanceof TextView) {
            // Framework and generated ids get no name.
            String name = view.getId() > 0x7f000000 ? view.getResources().getResourceEntryName(view.getId()) : "";
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            // The space and two quotes already make three characters, so a TextView with no app id
            // is printed only when its text is non-empty. For example, text A gives four
            // characters and is printed.
            if (!(view instanceof TextView) || text.length() > 3 || !name.isEmpty()) {
                out.append(indent).append(view.getClass().getSimpleName()).append(" ").append(name).append(text).append("\n");
            }
        }
        if (view instanceof WebView) {
            // Prints the URL last loaded into a WebView, or null when none was.
            out.append(indent).append("[url] ").append(shadowOf((WebView) view).getLastLoadedUrl()).append("\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level adds two spaces of indent.
                dump(group.getChildAt(i), indent + "  ", out);
            }
        }
    }
}
