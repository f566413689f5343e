/*
 * Receives WeChat SDK callbacks delivered through intents. handleIntent passes the launching
 * intent, and any later one, to onReq or onResp on this activity. A request closes the activity
 * after a delay, and a response closes it at once.
 */
package com.valvanix.myapp.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.valvanix.myapp.tool.Tools;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        try {
            // false creates the API with the app id but without registering it; a null result or
            // any exception closes the activity.
            api = WeiXinManager.registerWeiXin(this, false);

            if (null != api) {
                api.handleIntent(this.getIntent(), this);
            } else {
                finish();
            }
        } catch (Exception e) {
            finish();
        }
    }

    void goBackToDial() {
        try {
            Handler handler = new Handler();
            // Closes the activity 4.5 s later on the looper of the thread that called onReq.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        WXEntryActivity.this.finish();
                    } catch (Exception e) {
                    }
                }
            }, 4500);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        try {
            // Stores the new intent so that later getIntent calls return it.
            this.setIntent(intent);
            if (null != api) {
                api.handleIntent(intent, this);
            }
        } catch (Exception e) {
        }

    }

    @Override
    public void onReq(BaseReq req) {
        goBackToDial();
    }

    @Override
    public void onResp(BaseResp resp) {

        // Zero means success; any other code is shown as its number before closing.
        if (resp.errCode != 0) {
            Tools.showToast(this,""+resp.errCode);
        }

        finish();
    }

}
