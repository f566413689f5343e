/*
 * Settings screen for the eye-protection mode, showing one toggle whose state is the boolean
 * stored in SharedStore under eyesetting. The toggle is a TextView whose background switches
 * between checked and unchecked images. Each tap flips the field, redraws the toggle and saves the
 * new value at once, so leaving the screen needs no separate save step.
 */
package com.valvanix.myapp.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valvanix.myapp.BaseActivity;
import com.valvanix.myapp.R;
import com.valvanix.myapp.tool.SharedStore;

public class EyeSetting extends BaseActivity {
    private TextView mTitleTxt;
    private Button m_ButtonBack;
    private TextView checkbox;
    private boolean changeBringht;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_bringht_set);
        findView();
    }

    private void findView(){
        mTitleTxt = findViewById(R.id.title);
        mTitleTxt.setText("护眼模式设置");
        m_ButtonBack = findViewById(R.id.btn_left);
        checkbox = findViewById(R.id.checkbox);
        m_ButtonBack.setVisibility(View.VISIBLE);
        m_ButtonBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Read once on creation; the click handler then keeps the field and the stored value in
        // step.
        changeBringht = SharedStore.getBoolean(this,"eyesetting");
        checkbox.setBackground(getResources().getDrawable(changeBringht?R.drawable.btn_check_h:R.drawable.btn_check_n));
        checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeBringht = !changeBringht;
                checkbox.setBackground(getResources().getDrawable(changeBringht?R.drawable.btn_check_h:R.drawable.btn_check_n));
                SharedStore.saveBoolean(EyeSetting.this, "eyesetting", changeBringht);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the screen the same way as the title-bar back button.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }
}
