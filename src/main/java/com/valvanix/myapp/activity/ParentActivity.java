/*
 * Parent settings screen that shows the stored username and opens the reading-record page and the
 * eye-setting, feedback and about screens. The reading record opens through Tools.startWebview
 * with NetConstant's URL and a fixed title. Logging out goes through a confirmation dialog.
 * Confirming clears the stored "pass" entry, opens WelcomeActivity and finishes this screen;
 * cancelling only closes the dialog.
 */
package com.valvanix.myapp.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valvanix.myapp.BaseActivity;
import com.valvanix.myapp.R;
import com.valvanix.myapp.net.NetConstant;
import com.valvanix.myapp.tool.SharedStore;
import com.valvanix.myapp.tool.Tools;
import com.valvanix.myapp.view.CommomDialog;

public class ParentActivity extends BaseActivity {

    private TextView mTitleTxt;
    private Button m_ButtonBack;
    private TextView iconPhone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.parent);

        findView();
    }

    private void findView() {
        mTitleTxt = findViewById(R.id.title);
        mTitleTxt.setText(R.string.main_str3);
        m_ButtonBack = findViewById(R.id.btn_left);
        iconPhone = findViewById(R.id.icon_phone);
        // Shows whatever username NetConstant holds, which is the value Login stores after a
        // successful login.
        iconPhone.setText(NetConstant.getUsername());
        m_ButtonBack.setVisibility(View.VISIBLE);
        m_ButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.rl_readlist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tools.startWebview(ParentActivity.this, NetConstant.getUrlReadRecord(), "阅读记录");
            }
        });

        findViewById(R.id.rl_eye_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tools.startActivity(ParentActivity.this, EyeSetting.class);
            }
        });

        findViewById(R.id.rl_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tools.startActivity(ParentActivity.this, Feedback.class);
            }
        });

        findViewById(R.id.rl_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tools.startActivity(ParentActivity.this, About.class);
            }
        });

        findViewById(R.id.rl_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExitDialog();
            }
        });
    }

    /**
     * The dialog is built with its listener, title and button labels in one chain, and the result
     * of that chain is the dialog that gets shown.
     */
    private void showExitDialog() {
        CommomDialog dialog = new CommomDialog(ParentActivity.this, R.style.theme_dialog, "确定要退出登录吗?",
                new CommomDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        // The dialog closes on either button, and only confirm logs out. Nothing
                        // in NetConstant is cleared here; only the "pass" entry in SharedStore is
                        // emptied.
                        dialog.dismiss();
                        if (confirm) {
                            SharedStore.saveString(ParentActivity.this, "pass", "");
                            Tools.startActivity(ParentActivity.this, WelcomeActivity.class);
                            finish();
                        }
                    }
                }).setTitle("智读宝").setNegativeButton("取消").setPositiveButton("确定");
        dialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes this screen and consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
