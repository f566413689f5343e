/*
 * Robolectric tests that drive the register, login, saved-login and feedback flows against a
 * LocalServer fake. serve installs a handler that records each path and the last form body,
 * accepts code 1234 and one hashed password, and answers feedback only after a successful login.
 * This lets the tests check validation toasts, stored credentials, started activities and the
 * exact order of requests. Every wait goes through waitFor, because responses arrive on OkHttp
 * threads and are handled once the main looper runs.
 */
package com.valvanix.myapp;

import static com.valvanix.myapp.LocalServer.param;
import static com.valvanix.myapp.LocalServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.valvanix.myapp.activity.Feedback;
import com.valvanix.myapp.activity.Login;
import com.valvanix.myapp.activity.MainActivity;
import com.valvanix.myapp.activity.MyWebview;
import com.valvanix.myapp.activity.Regsiter;
import com.valvanix.myapp.activity.WelcomeActivity;
import com.valvanix.myapp.net.NetConstant;
import com.valvanix.myapp.tool.SharedStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Paths in arrival order; the feedback test compares the whole list to prove exactly one
     * re-login and retry.
     */
    private final List<String> calls = new ArrayList<>();
    private MockWebServer server;
    /**
     * Written by the server thread and read or reset by the test thread, hence volatile.
     */
    private volatile boolean session;
    private volatile String lastBody;

    /** 一个小服务器：验证码 1234，密码 secret，feedback 只认登录过的 udid。 */
    private void serve() throws Exception {
        server = LocalServer.start(new LocalServer.Handler() {

            @Override
            public Object answer(String path, String body) throws Exception {
                calls.add(path);
                lastBody = body;
                if (path.endsWith("register.php")) {
                    return "1234".equals(param(body, "code")) ? "{\"error\":\"0\",\"token\":\"t1\",\"userid\":\"u7\"}"
                            : "{\"error\":\"1\",\"message\":\"验证码错误\"}";
                }
                if (path.endsWith("login.php")) {
                    // Login passes only when the password field equals the MD5 hex of the fixed
                    // prefix plus secret, which pins the hashing the app applies.
                    if (!param(body, "password").equals(com.valvanix.myapp.tool.Tools.md5Hex("A123!$#secret"))) {
                        return "{\"error\":\"403\",\"message\":\"密码错误\"}";
                    }
                    // A successful login opens the session that feedback.php checks.
                    session = true;
                    return "{\"error\":\"0\",\"message\":\"登录成功\",\"token\":\"t2\",\"userid\":\"u7\"}";
                }
                if (path.endsWith("feedback.php")) {
                    return session ? "{\"error\":\"0\",\"message\":\"感谢反馈\"}" : "{\"error\":\"401\"}";
                }
                // Any other path, such as the code request, gets a plain success.
                return "{\"error\":\"0\",\"message\":\"验证码已发送\"}";
            }
        });
    }

    @After
    public void stop() throws Exception {
        if (server != null) {
            // Shutting down frees the port; the proxy properties keep pointing at it until the
            // next start overwrites them.
            server.shutdown();
        }
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static Callable<Boolean> toast(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the latest toast counts, so a matching toast followed by a different one
                // fails.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    private static Callable<Boolean> started(final Activity from, final Class<?> cls) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the intent queued, so later getNextStartedActivity calls still see
                // it.
                Intent next = shadowOf(from).peekNextStartedActivity();
                return next != null && next.getComponent().getClassName().equals(cls.getName());
            }
        };
    }

    @Test
    public void registerChecksItsFieldsCountsDownAndLogsIn() throws Exception {
        serve();
        // The welcome screen is built so the test can check that registering finishes it too.
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Regsiter reg = Robolectric.buildActivity(Regsiter.class).setup().get();
        TextView getCode = (TextView) reg.findViewById(R.id.btn_code);
        getCode.performClick();
        // With no phone number the check fails before any request, so the toast appears at once.
        assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());

        type(reg, R.id.edit_username, "13800000000");
        getCode.performClick();
        waitFor(toast("验证码已发送"));
        // While counting down, the code button is unclickable and its label ends with the
        // countdown suffix.
        assertFalse(getCode.isClickable());
        assertTrue(getCode.getText().toString().endsWith("后)重获"));
        // 31 s of looper time runs the countdown to its end, which restores the label and makes
        // the button clickable again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("获取验证码", getCode.getText().toString());
        assertTrue(getCode.isClickable());

        reg.findViewById(R.id.btn_reg).performClick();
        // Fields are checked in order (phone, then password, then code), and the toast names the
        // first empty one.
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        type(reg, R.id.edit_pass, "ab>c");
        reg.findViewById(R.id.btn_reg).performClick();
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
        type(reg, R.id.edit_code, "9999");
        reg.findViewById(R.id.btn_reg).performClick();
        // A wrong code reaches the server, and the server's message is shown as a toast.
        waitFor(toast("验证码错误"));

        type(reg, R.id.edit_code, "1234");
        reg.findViewById(R.id.btn_reg).performClick();
        waitFor(started(reg, MainActivity.class));
        assertEquals("t1", NetConstant.getToken());
        // The plain password is stored locally, while register.php receives an encoded form of it.
        assertEquals("ab>c", NetConstant.getPass());
        assertEquals("YWI+Yw==", param(lastBody, "password"));
        // The user id returned by the server becomes the JPush alias, read here from the "jpush"
        // preferences.
        assertEquals("u7", reg.getSharedPreferences("jpush", 0).getString("alias", ""));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reg.isFinishing() && welcome.isFinishing();
            }
        });

        reg.findViewById(R.id.tv_xieyi).performClick();
        Intent web = shadowOf(reg).getNextStartedActivity();
        // Earlier launches such as MainActivity are still queued, so intents are consumed until
        // the web view's intent turns up.
        while (!MyWebview.class.getName().equals(web.getComponent().getClassName())) {
            web = shadowOf(reg).getNextStartedActivity();
        }
        assertEquals("http://api.example:8080/zdbwv/protocol.php", web.getStringExtra("url"));
    }

    @Test
    public void loginRefusesEmptyFieldsAndA403ClearsThePassword() throws Exception {
        serve();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());
        type(login, R.id.edit_username, "13800000000");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());

        // A saved "old" password lets the test see the 403 wipe it.
        SharedStore.saveString(login, "pass", "old");
        type(login, R.id.edit_pass, "wrong");
        login.findViewById(R.id.btn_login).performClick();
        // A 403 sends the user back to the welcome screen and clears the stored password.
        waitFor(started(login, WelcomeActivity.class));
        assertEquals("", NetConstant.getPass());
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());

        // A fresh Login instance makes the successful attempt.
        Login again = Robolectric.buildActivity(Login.class).setup().get();
        type(again, R.id.edit_username, "13800000000");
        type(again, R.id.edit_pass, "secret");
        again.findViewById(R.id.btn_login).performClick();
        waitFor(started(again, MainActivity.class));
        assertEquals("t2", NetConstant.getToken());
        assertEquals("13800000000", NetConstant.getUsername());
    }

    @Test
    public void aSavedLoginOpensTheMenuAndRefreshesTheToken() throws Exception {
        serve();
        // Credentials stored before launch make the welcome screen log in silently.
        NetConstant.setUsername("13800000000");
        NetConstant.setPass("secret");
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // 1200 ms of looper time covers the welcome screen's delay before it moves on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        Intent menu = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), menu.getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        // Built from the intent the welcome screen sent, so any extras it carries reach
        // MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, menu).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The token is refreshed by a new login, since only login.php hands out t2.
                return "t2".equals(NetConstant.getToken());
            }
        });

        NetConstant.setPass("wrong");
        // A second instance repeats the silent login with a wrong password, which must fail with
        // 403.
        Robolectric.buildActivity(MainActivity.class, menu).setup();
        waitFor(started(main, WelcomeActivity.class));
        assertEquals("", NetConstant.getPass());
    }

    @Test
    public void feedbackLogsInAgainOn401AndSendsOnce() throws Exception {
        serve();
        NetConstant.setUsername("13800000000");
        NetConstant.setPass("secret");
        Feedback feedback = Robolectric.buildActivity(Feedback.class).setup().get();
        feedback.findViewById(R.id.upload).performClick();
        assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());

        // & and % must be URL-encoded in the body; param decoding them back intact proves it.
        type(feedback, R.id.edit2, "很好用 & 100%");
        feedback.findViewById(R.id.upload).performClick();
        waitFor(toast("感谢反馈"));
        assertEquals("很好用 & 100%", param(lastBody, "content"));
        // The first feedback gets 401 without a session; the app then logs in and sends again
        // exactly once.
        assertEquals("[/zdbapi/feedback.php, /zdbapi/login.php, /zdbapi/feedback.php]", calls.toString());

        feedback.findViewById(R.id.upload).performClick();
        // A second send right after a success is refused at once by the app's throttle.
        assertEquals("操作太频繁，请稍候再提交", ShadowToast.getTextOfLatestToast());

        // 服务器重启过、密码已在别处改掉：再登录得到 403，清掉密码回到欢迎界面
        session = false;
        // Zeroing LastUpload lifts the throttle for the last step.
        SharedStore.saveLong(feedback, "LastUpload", 0);
        NetConstant.setPass("wrong");
        feedback.findViewById(R.id.upload).performClick();
        // A 401, then a re-login answered with 403, ends on the welcome screen with the password
        // cleared.
        waitFor(started(feedback, WelcomeActivity.class));
        assertEquals("", NetConstant.getPass());
    }
}
