/*
 * Sets up the about screen. The version label joins the app name, " V" and the version reported by
 * the application singleton. The title bar's left button is made visible and closes the screen.
 */
package com.valvanix.myapp.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valvanix.myapp.BaseActivity;
import com.valvanix.myapp.ExampleApplication;
import com.valvanix.myapp.R;

/**
 * 关于我们
 */
public class About extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_about);
        ((TextView) findViewById(R.id.title)).setText("关于我们");
        ((TextView) findViewById(R.id.tv_version)).setText(getString(R.string.app_name) + " V" + ExampleApplication.application.getAppVersion());
        Button m_ButtonBack = findViewById(R.id.btn_left);
        m_ButtonBack.setVisibility(View.VISIBLE);
        m_ButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns to whichever activity launched this one.
                finish();
            }
        });
    }
}
