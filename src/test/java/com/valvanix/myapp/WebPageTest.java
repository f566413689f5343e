/*
 * Opens MyWebview with url and title extras, then inspects the YouzanBrowser placed first in
 * webview_layout. The test reaches its underlying android.webkit.WebView to drive the client and
 * the history through Robolectric shadows. The first test checks that the share button shows only
 * for the shop URL and hides for the site's own pages. The second checks that back steps through
 * history before finishing.
 */
package com.valvanix.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvanix.myapp.activity.MyWebview;
import com.youzan.androidsdkx5.YouzanBrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    @Test
    public void showsTheTitleLoadsTheUrlAndSharesOnlyShopPages() {
        Intent intent = new Intent(ExampleApplication.application, MyWebview.class)
                .putExtra("url", "http://api.example:8080/zdbwv/protocol.php").putExtra("title", "使用协议");
        MyWebview page = Robolectric.buildActivity(MyWebview.class, intent).setup().get();
        assertEquals("使用协议", ((TextView) page.findViewById(R.id.title)).getText().toString());
        // The browser is expected as the first child of webview_layout, added in code rather than
        // declared with its own id.
        YouzanBrowser browser = (YouzanBrowser) ((ViewGroup) page.findViewById(R.id.webview_layout)).getChildAt(0);
        assertEquals("http://api.example:8080/zdbwv/protocol.php", browser.getUrl());
        View share = page.findViewById(R.id.btn_right);
        assertEquals(View.GONE, share.getVisibility());

        android.webkit.WebView system = (android.webkit.WebView) browser.getView();
        // Calling the client's shouldOverrideUrlLoading directly stands in for a link click; the
        // browser URL and the share button follow it.
        shadowOf(system).getWebViewClient().shouldOverrideUrlLoading(system, "https://shop.youzan.com/v2/goods/1");
        assertEquals("https://shop.youzan.com/v2/goods/1", browser.getUrl());
        assertEquals(View.VISIBLE, share.getVisibility());
        // 微信未安装：分享不弹出选择框
        share.performClick();
        assertNull(ShadowDialog.getLatestDialog());

        // Going back to a page on the API host hides the share button again.
        shadowOf(system).getWebViewClient().shouldOverrideUrlLoading(system, "http://api.example:8080/zdbwv/news.php");
        assertEquals(View.GONE, share.getVisibility());
    }

    @Test
    public void backGoesThroughTheHistoryThenCloses() {
        Intent intent = new Intent(ExampleApplication.application, MyWebview.class).putExtra("url", "http://api.example:8080/a");
        MyWebview page = Robolectric.buildActivity(MyWebview.class, intent).setup().get();
        YouzanBrowser browser = (YouzanBrowser) ((ViewGroup) page.findViewById(R.id.webview_layout)).getChildAt(0);
        android.webkit.WebView system = (android.webkit.WebView) browser.getView();
        // Two history entries give exactly one step back. The first click calls goBack once and
        // keeps the page; the second click, with nothing left to go back to, finishes the
        // activity.
        shadowOf(system).pushEntryToHistory("http://api.example:8080/a");
        shadowOf(system).pushEntryToHistory("http://api.example:8080/b");

        page.findViewById(R.id.btn_left).performClick();
        assertFalse(page.isFinishing());
        assertEquals(1, shadowOf(system).getGoBackInvocations());
        page.findViewById(R.id.btn_left).performClick();
        assertTrue(page.isFinishing());
    }
}
