/*
 * Shares a web page link, with a thumbnail downloaded from an image URL, to a WeChat chat or to
 * the timeline. The public entry points register the API and start a background thread that calls
 * weixinShare. weixinShare downloads the image, shrinks it to a PNG thumbnail and sends the
 * request. weixinShareByInvert first lets the user pick the target in a two-item dialog. Timeline
 * sharing needs the installed app's supported API level to reach TIMELINE_SUPPORTED_VERSION.
 */
package com.valvanix.myapp.wxapi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class WeiXinManager {

    /**
     * 支持分享到朋友圈的最低微信api版本
     **/
    public static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

    /**
     * App id passed to createWXAPI or registerApp by registerWeiXin.
     */
    private static final String m_weixinKeyId = "YOUR_WEIXIN_APP_ID";

    /**
     * 注册微信
     *
     * @param context
     * @return
     */
    public static IWXAPI registerWeiXin(Context context) {
        return registerWeiXin(context, true);
    }

    /**
     * 注册微信 ext==true 时创建后注册应用，ext==false 时只创建不注册
     *
     * @param ext
     * @return
     */
    public static IWXAPI registerWeiXin(Context context, boolean ext) {
        // With ext true, the factory gets no id and registerApp supplies it; a failed registration
        // returns null, so callers must check.
        IWXAPI api = WXAPIFactory.createWXAPI(context,
                ext ? null : m_weixinKeyId);
        if (null != api) {
            if (!ext) {
                return api;
            } else if (api.registerApp(m_weixinKeyId)) {
                return api;
            }
        }

        return null;
    }


    /**
     * Opens a network stream on the calling thread, so it runs off the UI thread. A null api sends
     * nothing. Any exception, such as a bad URL or a failed download, is printed, and no request
     * is sent.
     */
    static void weixinShare(IWXAPI api, String imgUrl, String url, String title, String text, boolean addtoTimeLine) {

        try {
            if (null != api) {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = url;

                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = title;

                msg.description = text;

                Bitmap bitmap;
                // try-with-resources closes the stream even when decoding throws; BitmapFactory
                // returns null for data it can't decode.
                try (InputStream in = new URL(imgUrl).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                // The thumbnail is forced to 120×120 whatever the aspect ratio. After that the
                // full image is freed, unless it is 120×120 already and so is the thumbnail itself.
                Bitmap bmpThumb = Bitmap.createScaledBitmap(bitmap, 120, 120, true);
                if (bmpThumb != bitmap) {
                    bitmap.recycle();
                }

                // bmpToByteArray recycles the thumbnail after encoding, so bmpThumb must not be
                // used afterwards.
                msg.thumbData = bmpToByteArray(bmpThumb, true);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // Timestamped tag that identifies this request.
                req.transaction = "webpage" + System.currentTimeMillis();
                req.message = msg;
                if (addtoTimeLine) {
                    req.scene = SendMessageToWX.Req.WXSceneTimeline;
                } else {
                    req.scene = SendMessageToWX.Req.WXSceneSession;
                }

                api.sendReq(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void weixinShareByInvert(final Context context, final String imgUrl, final String url, final String title, final String body) {
        IWXAPI api = WeiXinManager.registerWeiXin(context);
        // The dialog appears only when registration succeeds and the installed app supports
        // timeline sharing; otherwise the call does nothing.
        if (null != api && api.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION) {
            String[] items = {"分享给好友", "分享给朋友圈"};

            AlertDialog.Builder listDialog = new AlertDialog.Builder(context);
            listDialog.setTitle("请选择");
            listDialog.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Index 0 is the chat item and 1 the timeline item. Each choice registers its
                    // own API on a new thread.
                    if (which == 0) {
                        WeiXinManager.weixinShareByFriend(context, imgUrl, url, title, body);
                    } else if (which == 1) {
                        WeiXinManager.weixinShareByCircle(context, imgUrl, url, title, body);
                    }
                }
            });
            listDialog.show();
        }
    }

    public static void weixinShareByFriend(final Context context, final String imgUrl, final String url, final String title, final String body) {
        // A separate thread is needed because weixinShare downloads the image.
        new Thread() {
            public void run() {
                IWXAPI api = WeiXinManager.registerWeiXin(context);
                if (null != api) {
                    WeiXinManager.weixinShare(api, imgUrl, url, title, body, false);
                }
            }
        }.start();

    }

    public static void weixinShareByCircle(final Context context, final String imgUrl, final String url, final String title, final String body) {
        new Thread() {
            public void run() {
                IWXAPI api = WeiXinManager.registerWeiXin(context);
                // Rechecks the timeline level, since this method can be called without the dialog.
                if (null != api && api.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION) {
                    WeiXinManager.weixinShare(api, imgUrl, url, title, body, true);
                }
            }
        }.start();
    }


    private static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 has no effect.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        // The returned bytes are copied out of the stream, so they stay valid after the bitmap is
        // recycled.
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

}
