/*
 * Stand-in for the Youzan SDK's browser, which no registry serves: the X5
 * WebView with the share event. sharePage hands the subscribed event a model of
 * the page shown (its title, url and the site's icon).
 */
package com.youzan.androidsdkx5;

import android.content.Context;
import android.net.Uri;

import com.tencent.smtt.sdk.WebView;
import com.youzan.androidsdk.event.AbsShareEvent;
import com.youzan.androidsdk.model.goods.GoodsShareModel;

public class YouzanBrowser extends WebView {
    private AbsShareEvent shareEvent;

    public YouzanBrowser(Context context) {
        super(context);
    }

    public void subscribe(AbsShareEvent event) {
        shareEvent = event;
    }

    public boolean pageGoBack() {
        if (canGoBack()) {
            goBack();
            return true;
        }
        return false;
    }

    public void sharePage() {
        if (shareEvent == null || getUrl() == null) {
            return;
        }
        Uri uri = Uri.parse(getUrl());
        String icon = uri.getScheme() + "://" + uri.getHost() + "/favicon.ico";
        shareEvent.call(getContext(), new GoodsShareModel(getTitle(), getTitle(), getUrl(), icon));
    }
}
