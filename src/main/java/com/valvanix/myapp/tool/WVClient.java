/*
 * WebViewClient from the com.tencent.smtt SDK that holds the activity passed to its constructor.
 */
package com.valvanix.myapp.tool;

import android.app.Activity;

import com.tencent.smtt.sdk.WebViewClient;

/**
 * 网页客户端
 */
public class WVClient extends WebViewClient {
    private Activity m_activity;

    public WVClient(Activity activity) {
        m_activity = activity;
    }
}
