/*
 * Serves a 120×120 PNG from a local server and calls WeiXinManager.weixinShare with a proxy IWXAPI
 * that records each request and returns true, so no real client is involved. The test asserts that
 * exactly one request was sent and that its message carries non-empty thumbnail data.
 */
package com.valvanix.myapp.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.valvanix.myapp.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;

/** 真的位图：缩放到同样大小时拿回的是原图本身 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeiXinShareTest {

    @Test
    public void aThumbnailSizedImageIsStillShared() throws Exception {
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Native graphics mode makes compress produce real PNG bytes, and the handler returns them
        // for any path.
        Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        MockWebServer server = LocalServer.start(new LocalServer.Handler() {
            @Override
            public Object answer(String path, String body) {
                return png.toByteArray();
            }
        });
        final List<BaseReq> sent = new ArrayList<>();
        // Every IWXAPI method call on this proxy stores its first argument as a BaseReq and
        // reports success.
        IWXAPI api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] {IWXAPI.class}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                sent.add((BaseReq) args[0]);
                return true;
            }
        });
        // The server shuts down right after this call, and the thumbnail is still checked
        // afterwards, so the image is fetched before weixinShare returns.
        WeiXinManager.weixinShare(api, "http://api.example:8080/thumb.png", "https://shop.youzan.com/v2/goods/1", "绘本", "好书", false);
        server.shutdown();
        assertEquals(1, sent.size());
        assertTrue(((SendMessageToWX.Req) sent.get(0)).message.thumbData.length > 0);
    }
}
