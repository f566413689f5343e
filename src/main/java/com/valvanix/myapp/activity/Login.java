/*
 * Logs a user in with a username and password and, on success, opens MainActivity and closes
 * itself. findView fills the username field from NetConstant and wires the login button to
 * startNet(0). startNet checks the fields, posts the form to NetConstant.getUrlLogin and handles
 * the JSON reply in an OkHttp Callback. A broadcast receiver is registered in onCreate and
 * unregistered in onDestroy, so while this screen is alive other code can trigger a quiet retry
 * (startNet(1)) or a fresh login through NetConstant. A successful reply stores the token,
 * username and password in NetConstant for other screens to read.
 */
package com.valvanix.myapp.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valvanix.myapp.BaseActivity;
import com.valvanix.myapp.R;
import com.valvanix.myapp.net.NetConstant;
import com.valvanix.myapp.net.Okhttp;
import com.valvanix.myapp.tool.SharedStore;
import com.valvanix.myapp.tool.Tools;
import com.valvanix.myapp.view.LoadingView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class Login extends BaseActivity {

    private TextView mTitleTxt;
    private Button m_ButtonBack;
    private EditText edit_username;
    private EditText edit_pass;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        regBoardcast();
        setContentView(R.layout.layout_login);
        findView();
    }

    private void findView() {
        loading_view = findViewById(R.id.loading_view);
        mTitleTxt = findViewById(R.id.title);
        mTitleTxt.setText("登录");
        m_ButtonBack = findViewById(R.id.btn_left);
        m_ButtonBack.setVisibility(View.VISIBLE);
        m_ButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        edit_username = findViewById(R.id.edit_username);
        edit_pass = findViewById(R.id.edit_pass);
        // Pre-fills the username NetConstant already holds and puts the cursor at its end, so a
        // returning user only has to type the password.
        String username = NetConstant.getUsername();
        if (!TextUtils.isEmpty(username)) {
            edit_username.setText(username);
            edit_username.setSelection(username.length());
        }

        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNet(0);
            }
        });
    }

    /**
     * A state of 0 is a user-started attempt and shows the loading view and hides the keyboard.
     * Any other value, such as 1 from the RELOAD_NET broadcast, retries without them. Both fields
     * are trimmed, so input of only spaces counts as empty and stops here with a toast before any
     * request is sent.
     */
    public void startNet(final int state) {
        final String username = edit_username.getText().toString().trim();
        final String pass = edit_pass.getText().toString().trim();
        if (TextUtils.isEmpty(username)) {
            Tools.showToast(Login.this, "手机号码不能为空");
            return;
        }
        if (TextUtils.isEmpty(pass)) {
            Tools.showToast(Login.this, "密码不能为空");
            return;
        }

        if (state == 0) {
            showLoading();
            Tools.hideKeyBoard(this, edit_pass);
        }
        // The entered password gets a fixed prefix and is passed through Tools.md5Hex, and only
        // that result goes into the request. The plain entry is what NetConstant.setPass keeps on
        // success.
        String password = "A123!$#" + pass;// 固定前缀
        password = Tools.md5Hex(password);
        // Only the username is URI-encoded; the md5Hex output and the udid are appended as they
        // are. Example: a username of "a b" is sent as "a%20b".
        String para = "username=" + Uri.encode(username) + "&password=" + password + "&udid=" + NetConstant.getUdid();
        Okhttp.startPost(NetConstant.getUrlLogin(), para, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure closes the loading view and shows a generic message; nothing
                // in NetConstant changes.
                closeLoading();
                showMessage("操作失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                closeLoading();
                // An empty body does nothing beyond closing the loading view, and malformed JSON
                // falls to the catch below.
                String result = response.body().string();
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // The server's message is shown for every reply that parses, whether or
                        // not it succeeded.
                        String message = jsonObject.optString("message");
                        showMessage(message);
                        String code = jsonObject.optString("error");
                        // A 403, as judged by NetConstant.checkCode, clears the stored "pass"
                        // entry and returns to the welcome screen, skipping the success branch.
                        int error_code = NetConstant.checkCode(code);
                        if (error_code == NetConstant.NETCODE_403) {
                            SharedStore.saveString(Login.this, "pass", "");
                            Tools.startWelcomeActivity(Login.this);
                            return;
                        }
                        // Only an error value of exactly "0" counts as success. Any other code
                        // leaves the user on this screen with just the message shown.
                        if (!TextUtils.isEmpty(code) && "0".equals(code)) {
                            String token = jsonObject.optString("token");
                            NetConstant.setToken(token);
                            NetConstant.setUsername(username);
                            NetConstant.setPass(pass);

                            String userId = jsonObject.optString("userid");
                            // The server's userid is passed as both arguments of
                            // Tools.setJiGuangAlias.
                            Tools.setJiGuangAlias(Login.this, userId, userId);

                            Tools.sendBoardcast(Login.this, "action.close.welcome.zhidubao");
                            startActivity(Login.this, true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showMessage("操作失败");
                    }
                }
            }
        });
    }

    /**
     * Opens MainActivity with FLAG_ACTIVITY_NEW_TASK and finishes the given activity when finish
     * is true. The extra set here is "fromreg", but MainActivity only reads "from", so its init
     * does not start another login for this launch.
     */
    private void startActivity(Activity activity, boolean finish) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("fromreg", true);//标识从注册或者登录界面跳转过来的
        activity.startActivity(intent);
        if (finish) {
            activity.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregBoardcast();
    }

    /**
     * The receiver is registered in onCreate before the layout exists. onReceive runs on the main
     * thread, so a broadcast cannot reach startNet before findView has set up the fields.
     * Exceptions are only logged.
     */
    private void regBoardcast() {
        try {
            baseReceiver = new BaseReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(RELOAD_NET);
            intentFilter.addAction(RELOGIN);
            registerReceiver(baseReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception, for example when the registration above had failed, is only logged, so
     * onDestroy still completes.
     */
    private void unregBoardcast() {
        try {
            unregisterReceiver(baseReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class BaseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // RELOAD_NET repeats the login with the current field values and no loading view;
            // RELOGIN hands over to NetConstant.reStartLogin. No other actions arrive, because the
            // filter adds only these two.
            String action = intent.getAction();
            if (RELOAD_NET.equals(action)) {
                Tools.printLog("=====收到广播，再请求一次=====");
                startNet(1);
            } else if (RELOGIN.equals(action)) {
                Tools.printLog("=====收到广播，再登录一次=====");
                NetConstant.reStartLogin(Login.this);
            }
        }
    }

    private BaseReceiver baseReceiver;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this screen directly and consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
