/*
 * Receives push SDK broadcasts and branches on the intent action. Most actions are only logged, a
 * received notification replaces the one shown before it, and an opened notification routes the
 * user. Routing reads the notification title and the JSON extra from the bundle. It opens the news
 * web page when the extra's skip field is ui_news, and the welcome screen in every other case
 * except unparseable JSON. The id of the last notification is kept in SharedStore under lastId
 * between broadcasts.
 */
package com.valvanix.myapp;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.valvanix.myapp.activity.MyWebview;
import com.valvanix.myapp.activity.WelcomeActivity;
import com.valvanix.myapp.net.NetConstant;
import com.valvanix.myapp.tool.SharedStore;
import com.valvanix.myapp.tool.Tools;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class MyReceiver extends BroadcastReceiver {
    private static final String TAG = "JPush";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        Log.e(TAG, "[MyReceiver] 接收 getAction: " + intent.getAction());
        if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
            // A missing bundle yields an empty id instead of failing.
            String regId = bundle == null ? "" : bundle.getString("cn.jpush.android.REGISTRATION_ID", "");
            Log.e(TAG, "[MyReceiver] 接收Registration Id : " + regId);
        } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
            Log.e(TAG, "[MyReceiver] 接收到推送下来的自定义IM消息: " + bundle.getString("cn.jpush.android.MESSAGE"));
        } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
            Log.e(TAG, "[MyReceiver] 接收到推送下来的通知");
            int notifactionId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
            Log.e(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);
            try {
                int lastId = SharedStore.getInt(context, "lastId");
                // Keeps one push notification on screen: the previous id is cancelled only when
                // both ids are positive and differ. For example, a lastId of 5 and a new id of 7
                // cancels 5 and then stores 7, while a new id of 5 cancels nothing.
                if(lastId > 0 && notifactionId > 0 && notifactionId != lastId){
                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(lastId);
                }
                // Stored even when nothing was cancelled, so the next notification is compared
                // against this one.
                SharedStore.saveInt(context, "lastId",notifactionId);
            }catch (Exception e){
                e.printStackTrace();
            }

        } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
            Log.e(TAG, "[MyReceiver] 用户点击打开了通知");
            processCustomMessage(context, bundle);
        } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
            Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));

        } else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
            boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
            Log.e(TAG, "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
        } else {
            Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
        }
    }

    private void processCustomMessage(Context context, Bundle bundle) {
        if(bundle == null){
            Tools.printLog("==推送消息=bundle==null=");
            return;
        }
        Set<String> keys = bundle.keySet();
        String extra = "";
        String title = "";
        // Scans all keys and picks up the title and the extra JSON. Other keys are ignored, and
        // either value stays empty when its key is absent.
        for(String str : keys){
            if(str.equals("cn.jpush.android.NOTIFICATION_CONTENT_TITLE")){
                title = bundle.getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE");
            }else if(str.equals("cn.jpush.android.ALERT_TYPE")){

            }else if(str.equals("cn.jpush.android.EXTRA")){
                extra = bundle.getString("cn.jpush.android.EXTRA");
            }
        }
        Tools.printLog("==推送消息=extra==" + extra);
        // Examples: an extra of {"skip":"ui_news"} opens the news page, while {"skip":"other"} or
        // an empty extra opens the welcome screen. Text that is not JSON only logs an error and
        // opens nothing.
        if(!TextUtils.isEmpty(extra)){
            try{
                JSONObject jsonObject = new JSONObject(extra);
                String skip = jsonObject.optString("skip");
                int redDot = jsonObject.optInt("redDot",0);
                if(!TextUtils.isEmpty(skip)){
                    if("ui_news".equals(skip)){
                        Intent intent = new Intent(context, MyWebview.class);
                        // A receiver context has no activity task, so Android requires
                        // FLAG_ACTIVITY_NEW_TASK to start an activity from it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("url", NetConstant.getUrlNews());
						intent.putExtra("title",title);
                        context.startActivity(intent);
                    }else{
                        showMainPage(context,bundle);
                    }
                }else{
                    showMainPage(context,bundle);
                }
            }catch(JSONException e){
                Tools.printLog("Get message extra JSON error!");
            }
        }else{
            showMainPage(context,bundle);
        }
    }

    private void showMainPage(Context context,Bundle bundle){
        //跳转到主界面，
        Intent i = new Intent(context, WelcomeActivity.class);
        // The whole push bundle is copied into the intent so the push extras travel with it.
        // CLEAR_TOP removes any activities above an existing WelcomeActivity in its task.
        i.putExtras(bundle);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
