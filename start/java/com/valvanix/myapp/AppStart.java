package com.valvanix.myapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * 应用的启动入口（不是测试）：像 Android 一样先建 ExampleApplication，再打开清单里的启动界面，
 * 然后按 -Dsteps 执行用户操作，每步之后打印当前屏幕。
 * 操作以 ; 分隔：click:id、type:id=文字、wait:毫秒、back、shoot:图片（放进相机目录，成为相机看到的画面）、
 * allow（允许界面请求的权限）。
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Intent launch = ExampleApplication.application.getPackageManager().getLaunchIntentForPackage(ExampleApplication.application.getPackageName());
        open(launch);
        run("wait:1500");
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(";")) {
            if (!step.trim().isEmpty()) {
                run(step.trim());
            }
        }
    }

    private void run(String step) throws Exception {
        Activity current = stack.peek().get();
        String[] parts = step.split(":", 2);
        if ("click".equals(parts[0])) {
            find(current, parts[1]).performClick();
        } else if ("type".equals(parts[0])) {
            String[] kv = parts[1].split("=", 2);
            ((EditText) find(current, kv[0])).setText(kv[1]);
        } else if ("shoot".equals(parts[0])) {
            File camera = new File(System.getProperty("camera.dir"));
            camera.mkdirs();
            File shot = new File(camera, System.currentTimeMillis() + "_" + new File(parts[1]).getName());
            Files.copy(new File(parts[1]).toPath(), shot.toPath());
            shot.setLastModified(System.currentTimeMillis());
        } else if ("allow".equals(parts[0])) {
            ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
            shadowOf(ExampleApplication.application).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        } else if ("back".equals(parts[0])) {
            current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
        long ms = "wait".equals(parts[0]) ? Long.parseLong(parts[1]) : 300;
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
            follow();
        } while (System.currentTimeMillis() < end);
        print(step);
    }

    private View find(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        View view = activity.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view " + name + " on " + activity.getClass().getSimpleName());
        }
        return view;
    }

    // 跟随应用打开和关闭的界面
    @SuppressWarnings("unchecked")
    private void follow() throws Exception {
        Intent next;
        while ((next = shadowOf(ExampleApplication.application).getNextStartedActivity()) != null) {
            if (next.getComponent() != null) {
                open(next);
            }
        }
        while (stack.size() > 1 && stack.peek().get().isFinishing()) {
            stack.pop().pause().stop().destroy();
            stack.peek().resume();
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        if (!stack.isEmpty()) {
            stack.peek().pause();
        }
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        stack.push(Robolectric.buildActivity(cls, intent).setup());
    }

    private void print(String step) {
        Activity current = stack.peek().get();
        StringBuilder out = new StringBuilder("== " + step + " -> " + current.getClass().getSimpleName() + "\n");
        dump(current.getWindow().getDecorView(), "  ", out);
        if (ShadowToast.getLatestToast() != null) {
            out.append("  [toast] ").append(ShadowToast.getTextOfLatestToast()).append("\n");
        }
        System.out.print(out);
    }

    private void dump(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000 || view instanceof TextView) {
            String name = view.getId() > 0x7f000000 ? view.getResources().getResourceEntryName(view.getId()) : "";
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            if (!(view instanceof TextView) || text.length() > 3 || !name.isEmpty()) {
                out.append(indent).append(view.getClass().getSimpleName()).append(" ").append(name).append(text).append("\n");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ", out);
            }
        }
    }
}
