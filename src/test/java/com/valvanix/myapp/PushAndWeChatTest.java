/*
 * Robolectric tests for the JPush broadcast handling and the WeChat callback screen. Each
 * broadcast is addressed to the app's package, and the main looper is idled so the receiver runs.
 * The test then inspects the next activity started from the application.
 */
package com.valvanix.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.valvanix.myapp.activity.MyWebview;
import com.valvanix.myapp.activity.WelcomeActivity;
import com.valvanix.myapp.tool.SharedStore;
import com.valvanix.myapp.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushAndWeChatTest {
    /**
     * The application singleton, so broadcasts and started activities go through the instance the
     * app itself uses.
     */
    private final Application app = ExampleApplication.application;

    private Intent push(String action) {
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the broadcast started nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent opened(String extra) {
        Intent intent = new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").setPackage(app.getPackageName())
                .putExtra("cn.jpush.android.NOTIFICATION_CONTENT_TITLE", "新消息");
        if (extra != null) {
            // Without this extra the receiver gets no skip target.
            intent.putExtra("cn.jpush.android.EXTRA", extra);
        }
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aNewNotificationCancelsThePreviousOne() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(5, new Notification());
        // lastId 5 marks the notification the receiver should cancel when id 6 arrives, after
        // which 6 is stored in its place.
        SharedStore.saveInt(app, "lastId", 5);
        app.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_RECEIVED").setPackage(app.getPackageName())
                .putExtra("cn.jpush.android.NOTIFICATION_ID", 6));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(manager).getNotification(5));
        assertEquals(6, SharedStore.getInt(app, "lastId"));
    }

    @Test
    public void anOpenedNotificationOpensTheNewsOrWelcome() {
        // A skip of ui_news opens the news page in the web view, titled with the notification
        // title.
        Intent news = opened("{\"skip\":\"ui_news\"}");
        assertEquals(MyWebview.class.getName(), news.getComponent().getClassName());
        assertEquals("http://api.example:8080/zdbwv/news.php", news.getStringExtra("url"));
        assertEquals("新消息", news.getStringExtra("title"));

        // Any other skip value, or no extra at all, falls back to the welcome screen.
        assertEquals(WelcomeActivity.class.getName(), opened("{\"skip\":\"other\"}").getComponent().getClassName());
        assertEquals(WelcomeActivity.class.getName(), opened(null).getComponent().getClassName());
    }

    @Test
    public void weChatErrorsShowAsAToastAndTheScreenCloses() {
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        // The raw error code is expected as the toast text.
        resp.errCode = -2;
        entry.onResp(resp);
        assertEquals("-2", ShadowToast.getTextOfLatestToast());
        // The screen finishes after reporting the error.
        assertTrue(entry.isFinishing());
    }
}
