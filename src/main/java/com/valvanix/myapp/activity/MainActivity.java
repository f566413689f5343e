/*
 * Home screen that sends the user to the recorder, book-reading or parent screens; each one can be
 * reached from both a layout region and a button. When launched with the extra "from" equal to
 * "welcome", init starts a login through NetConstant right after the views are wired. Other
 * launches skip it, including the one from Login, which sets a different extra. Back goes to the
 * launcher home instead of closing the screen.
 */
package com.valvanix.myapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.valvanix.myapp.BaseActivity;
import com.valvanix.myapp.R;
import com.valvanix.myapp.net.NetConstant;
import com.valvanix.myapp.tool.Tools;

public class MainActivity extends BaseActivity {

    /**
     * Holds the value of the "from" extra, which is null when the launching intent does not set
     * it.
     */
    private String fromWelcom;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main);

        fromWelcom = getIntent().getStringExtra("from");

        findView();

        init();
    }

    private void findView() {
        // Each section has two tap targets, a layout and a button, that open the same activity, so
        // changing a destination means changing both listeners.
        findViewById(R.id.layout_voice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.startActivity(MainActivity.this, RecorderActivity.class);
            }
        });
        findViewById(R.id.layout_read).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.startActivity(MainActivity.this, ReadBookActivity.class);
            }
        });
        findViewById(R.id.layout_parent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.startActivity(MainActivity.this, ParentActivity.class);
            }
        });
        findViewById(R.id.btn_voice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.startActivity(MainActivity.this, RecorderActivity.class);
            }
        });
        findViewById(R.id.btn_read).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.startActivity(MainActivity.this, ReadBookActivity.class);
            }
        });
        findViewById(R.id.btn_parent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.startActivity(MainActivity.this, ParentActivity.class);
            }
        });
    }

    private void init() {
        // A null value or any value other than "welcome" skips the login.
        if (!TextUtils.isEmpty(fromWelcom) && "welcome".equals(fromWelcom)) {
            NetConstant.startLogin(MainActivity.this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Sends a HOME intent instead of finishing, so this activity stays in its task while the
        // app goes to the background. The event is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 拦截返回事件，回到桌面
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
