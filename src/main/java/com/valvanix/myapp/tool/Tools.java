/*
 * Stateless static helpers for toasts, debug logs, broadcasts, activity launches, hiding the
 * keyboard, MD5 and Base64 encoding, random IDs, JPush alias registration and screen brightness.
 */
package com.valvanix.myapp.tool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.valvanix.myapp.activity.MyWebview;
import com.valvanix.myapp.activity.WelcomeActivity;

import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import cn.jpush.android.api.JPushInterface;

/**
 * 工具类
 */
public class Tools {
    private static final String TAG = "zhidubao";

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void printLog(String message) {
        Log.d(TAG, message);
    }

    public static void sendBoardcast(Context context, String action) {
        context.sendBroadcast(new Intent(action));
    }

    public static void startActivity(Activity activity, Class<?> cls) {
        activity.startActivity(new Intent(activity, cls));
    }

    public static void startWebview(Activity activity, String url, String title) {
        Intent intent = new Intent(activity, MyWebview.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }

    //回到欢迎界面重新登录
    public static void startWelcomeActivity(Activity activity) {
        Intent intent = new Intent(activity, WelcomeActivity.class);
        // CLEAR_TOP removes the activities above an existing WelcomeActivity instead of stacking a
        // second one. The calling screen is then finished as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    //隐藏软键盘
    public static void hideKeyBoard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Any view in the window supplies the token, for example the focused field.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static String md5Hex(String content) {
        try {
            // The digest runs over UTF-8 bytes, so non-ASCII input hashes the same on every
            // device.
            byte[] hash = MessageDigest.getInstance("MD5").digest(content.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // b & 0xff turns the signed byte into 0..255, so -1 prints "ff" rather than
                // "ffffffff", and %02x pads 10 to "0a". The result is 32 lowercase hex characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure returns an empty string instead of throwing.
            return "";
        }
    }

    public static String getBase64EncodeString(String content) {
        // NO_WRAP keeps the result on one line, as a form value needs.
        return Base64.encodeToString(content.getBytes(), Base64.NO_WRAP);
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    //设置极光推送的别名和标签
    public static void setJiGuangAlias(Context context, String alias, String tag) {
        Set<String> tags = new HashSet<>();
        // The set holds only this one tag.
        tags.add(tag);
        JPushInterface.setAliasAndTags(context.getApplicationContext(), alias, tags);
    }

    //系统亮度，换算成百分比
    public static int getSystemBrightness(Context context) {
        try {
            int value = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            // Integer scaling of the 0..255 setting: 128 gives 12800/255 = 50, and 255 gives 100.
            // A missing setting reads as 0.
            return value * 100 / 255;
        } catch (Settings.SettingNotFoundException e) {
            return 0;
        }
    }

    //当前窗口亮度，0到1
    public static void changeBrightness(Activity activity, float brightness) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Changes only this window; a negative value hands brightness back to the system setting.
        lp.screenBrightness = brightness;
        activity.getWindow().setAttributes(lp);
    }
}
