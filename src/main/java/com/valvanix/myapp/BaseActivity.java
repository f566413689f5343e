/*
 * Common base for the app's activities: it pairs statistics start and end calls with onResume and
 * onPause, and gives subclasses a shared loading indicator and a toast helper. Subclasses must
 * assign loading_view themselves, or the loading methods do nothing. The two action-name constants
 * are used by subclasses that register broadcast receivers.
 */
package com.valvanix.myapp;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.valvanix.myapp.tool.Tools;
import com.valvanix.myapp.view.LoadingView;

/**
 * 基类
 */
public class BaseActivity extends Activity {

    public LoadingView loading_view;
    public static final String RELOAD_NET = "reload";
    public static final String RELOGIN = "relogin";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //统计访问
        StatisticsManager.operateStart(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatisticsManager.operateEnd(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    public void showLoading(){
        // Sets visibility directly rather than posting, so call this on the UI thread.
        if (loading_view != null){
            loading_view.setVisibility(View.VISIBLE);
        }

    }

    public void closeLoading(){
        if (loading_view != null){
            // Posted to the UI thread so that code on a background thread, such as a network
            // callback, can hide the indicator.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loading_view.setVisibility(View.GONE);
                }
            });
        }
    }

    public void showMessage(final String message){
        // Null or empty messages are dropped and no toast is shown.
        if (!TextUtils.isEmpty(message)){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Tools.showToast(BaseActivity.this,message);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
