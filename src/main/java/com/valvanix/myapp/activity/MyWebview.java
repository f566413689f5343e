/*
 * Shows a web page in a YouzanBrowser that is added to the layout at runtime, with the URL and an
 * optional title taken from the launching intent. This screen's WebViewClient loads every
 * navigation the page requests and passes each URL to checkYouZan. That keeps isYouzhanUrl and the
 * visibility of the right-hand share button in step with the current URL. Sharing from that button
 * or from the page's own share event ends in WeiXinManager.weixinShareByInvert. Both the title-bar
 * back button and the hardware back key step back through page history before closing the screen.
 */
package com.valvanix.myapp.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvanix.myapp.BaseActivity;
import com.valvanix.myapp.R;
import com.valvanix.myapp.tool.Tools;
import com.valvanix.myapp.tool.WVClient;
import com.valvanix.myapp.wxapi.WeiXinManager;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.youzan.androidsdk.event.AbsShareEvent;
import com.youzan.androidsdk.model.goods.GoodsShareModel;
import com.youzan.androidsdkx5.YouzanBrowser;

public class MyWebview extends BaseActivity {

    private String m_url = "";
    private String m_title = "";
    private YouzanBrowser m_wv_webView = null;
    private WVClient client = null;
    private LinearLayout m_webview_layout;

    private TextView mTitleTxt;
    private Button m_ButtonBack;
    private TextView btn_right;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_order);

        m_url = getIntent().getStringExtra("url");

        findView();
    }

    private void findView() {
        m_wv_webView = new YouzanBrowser(this);

        mTitleTxt = findViewById(R.id.title);
        btn_right = findViewById(R.id.btn_right);

        m_url = getIntent().getStringExtra("url");
        m_title = getIntent().getStringExtra("title");
        // Without a title extra, the title view keeps whatever text its layout gives it.
        if (!TextUtils.isEmpty(m_title)) {
            mTitleTxt.setText(m_title);
        }
        m_webview_layout = findViewById(R.id.webview_layout);
        // The browser is created in code and fills webview_layout. checkYouZan runs only after
        // btn_right has been looked up, because it changes that view's visibility.
        m_webview_layout.addView(m_wv_webView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        m_wv_webView.loadUrl(m_url);
        checkYouZan(m_url);

        // The page's share event passes the image, link, title and description straight to
        // WeiXinManager.weixinShareByInvert.
        m_wv_webView.subscribe(new AbsShareEvent() {
            @Override
            public void call(Context context, GoodsShareModel data) {
                WeiXinManager.weixinShareByInvert(MyWebview.this, data.getImgUrl(), data.getLink(), data.getTitle(), data.getDesc());
            }
        });
        m_ButtonBack = findViewById(R.id.btn_left);
        m_ButtonBack.setVisibility(View.VISIBLE);
        m_ButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When there is history, the result of pageGoBack decides: false finishes the
                // screen, so a failed back step does not leave the user stuck on the page.
                if (m_wv_webView != null && m_wv_webView.canGoBack()) {
                    boolean goBack = m_wv_webView.pageGoBack();
                    Tools.printLog("===MyWebview=goBack==" + goBack);
                    if (!goBack) {
                        finish();
                    }
                } else {
                    finish();
                }
            }
        });
        client = new WVClient(MyWebview.this);

        btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing runs only while the current URL counts as a youzan.com page; on other
                // pages checkYouZan has already hidden the button.
                if (isYouzhanUrl && m_wv_webView != null) {
                    m_wv_webView.sharePage();
                }
            }
        });

        m_wv_webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                Tools.printLog("===MyWebview=url117==" + url);
                checkYouZan(url);
                return true;
            }
        });
    }

    /**
     * Only checkYouZan sets this flag, and only the share button reads it.
     */
    private boolean isYouzhanUrl = false;

    private void checkYouZan(String url) {
        if (!TextUtils.isEmpty(url) && url.toLowerCase().contains("youzan.com")) {
            isYouzhanUrl = true;
        } else {
            isYouzhanUrl = false;
        }
        if (isYouzhanUrl) {
            btn_right.setVisibility(View.VISIBLE);
        } else {
            btn_right.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Unlike the title-bar button, this path does not check the result of pageGoBack. The
            // key is consumed in both branches.
            if (m_wv_webView != null && m_wv_webView.canGoBack()) {
                m_wv_webView.pageGoBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
