/*
 * Checks the smaller screens under Robolectric by clicking views and reading back the started
 * Intent, the shown text, dialogs and stored settings. clickOpens is the shared helper: it clicks
 * a view and returns the class name of the next started activity. This assumes the click started
 * one; otherwise getNextStartedActivity returns null and the helper throws. Static NetConstant
 * values are set before the parent screen is created, because that screen reads them while it
 * starts.
 */
package com.valvanix.myapp;

import static com.valvanix.myapp.LocalServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.valvanix.myapp.activity.About;
import com.valvanix.myapp.activity.EyeSetting;
import com.valvanix.myapp.activity.Feedback;
import com.valvanix.myapp.activity.MainActivity;
import com.valvanix.myapp.activity.MyWebview;
import com.valvanix.myapp.activity.ParentActivity;
import com.valvanix.myapp.activity.ReadBookActivity;
import com.valvanix.myapp.activity.RecorderActivity;
import com.valvanix.myapp.activity.WelcomeActivity;
import com.valvanix.myapp.net.NetConstant;
import com.valvanix.myapp.tool.SharedStore;
import com.umeng.commonsdk.service.UMGlobalContext;
import com.umeng.commonsdk.statistics.internal.PreferenceWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static String clickOpens(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Robolectric removes the intent it returns here, so consecutive clickOpens calls on one
        // activity each see only their own click.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void mainMenuOpensItsScreens() {
        // Both the layout and the button of each menu entry must open the same screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(RecorderActivity.class.getName(), clickOpens(main, R.id.layout_voice));
        assertEquals(RecorderActivity.class.getName(), clickOpens(main, R.id.btn_voice));
        assertEquals(ReadBookActivity.class.getName(), clickOpens(main, R.id.layout_read));
        assertEquals(ReadBookActivity.class.getName(), clickOpens(main, R.id.btn_read));
        assertEquals(ParentActivity.class.getName(), clickOpens(main, R.id.layout_parent));
        assertEquals(ParentActivity.class.getName(), clickOpens(main, R.id.btn_parent));
    }

    @Test
    public void openingAndClosingAScreenCountsASession() throws Exception {
        // 友盟 SDK 自己记下的会话（沙盒里它一直用最先初始化时的 Context）
        final SharedPreferences umeng = PreferenceWrapper.getDefault(UMGlobalContext.getAppContext());
        // The two timestamps are removed first, so the positive values checked later can only come
        // from this start and pause.
        umeng.edit().remove("a_start_time").remove("a_end_time").commit();
        // Only pause is called, not destroy; the wait below shows that the end time is recorded
        // after pause.
        Robolectric.buildActivity(About.class).setup().pause();
        // SDK 在它自己的线程里记录
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return umeng.getLong("a_end_time", 0) > 0;
            }
        });
        assertNotNull(umeng.getString("session_id", null));
        assertTrue(umeng.getLong("a_start_time", 0) > 0);
        assertTrue(umeng.getLong("a_end_time", 0) > 0);
    }

    @Test
    public void parentCenterShowsThePhoneAndOpensItsPages() {
        // The readlist URL is built from the token, giving readrecord.php?token=tk1 on the API
        // host.
        NetConstant.setUsername("13800000000");
        NetConstant.setToken("tk1");
        ParentActivity parent = Robolectric.buildActivity(ParentActivity.class).setup().get();
        assertEquals("13800000000", ((TextView) parent.findViewById(R.id.icon_phone)).getText().toString());
        assertEquals("家长中心", ((TextView) parent.findViewById(R.id.title)).getText().toString());

        parent.findViewById(R.id.rl_readlist).performClick();
        Intent web = shadowOf(parent).getNextStartedActivity();
        assertEquals(MyWebview.class.getName(), web.getComponent().getClassName());
        assertEquals("http://api.example:8080/zdbwv/readrecord.php?token=tk1", web.getStringExtra("url"));
        assertEquals("阅读记录", web.getStringExtra("title"));

        assertEquals(EyeSetting.class.getName(), clickOpens(parent, R.id.rl_eye_setting));
        assertEquals(Feedback.class.getName(), clickOpens(parent, R.id.rl_feedback));
        assertEquals(About.class.getName(), clickOpens(parent, R.id.rl_about));
    }

    @Test
    public void logoutAsksFirstThenClearsThePassword() {
        NetConstant.setUsername("13800000000");
        NetConstant.setPass("secret");
        ParentActivity parent = Robolectric.buildActivity(ParentActivity.class).setup().get();

        // The first exit click is cancelled: the dialog closes, the password stays "secret" and
        // the screen stays open. The second click confirms: the password becomes empty,
        // WelcomeActivity starts and the screen finishes.
        parent.findViewById(R.id.rl_exit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("确定要退出登录吗?", ((TextView) dialog.findViewById(R.id.content)).getText().toString());
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("secret", NetConstant.getPass());
        assertFalse(parent.isFinishing());

        parent.findViewById(R.id.rl_exit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();
        assertEquals("", NetConstant.getPass());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(parent).getNextStartedActivity().getComponent().getClassName());
        assertTrue(parent.isFinishing());
    }

    @Test
    public void eyeCareToggleIsKeptAcrossStarts() {
        EyeSetting first = Robolectric.buildActivity(EyeSetting.class).setup().get();
        TextView checkbox = (TextView) first.findViewById(R.id.checkbox);
        // The background's resource id shows the state: btn_check_n means off, btn_check_h means
        // on.
        assertEquals(R.drawable.btn_check_n, shadowOf(checkbox.getBackground()).getCreatedFromResId());
        checkbox.performClick();
        assertEquals(R.drawable.btn_check_h, shadowOf(checkbox.getBackground()).getCreatedFromResId());

        // A fresh EyeSetting reads the stored eyesetting flag, so the toggle set above survives a
        // new start.
        EyeSetting again = Robolectric.buildActivity(EyeSetting.class).setup().get();
        TextView checkbox2 = (TextView) again.findViewById(R.id.checkbox);
        assertEquals(R.drawable.btn_check_h, shadowOf(checkbox2.getBackground()).getCreatedFromResId());
        assertTrue(SharedStore.getBoolean(again, "eyesetting"));
    }

    @Test
    public void aboutShowsTheAppAndBackCloses() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals("关于我们", ((TextView) about.findViewById(R.id.title)).getText().toString());
        // The version text combines the app name and version, and the test expects it exactly.
        assertEquals("智读宝 V1.2.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        about.findViewById(R.id.btn_left).performClick();
        assertTrue(about.isFinishing());
    }
}
