/*
 * Thin static wrapper over the analytics SDK: one init call at app start, then paired start and
 * end calls for each screen, and a call for when the process is killed.
 */
package com.valvanix.myapp;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

public class StatisticsManager {
    public static void initStatistics(Context context){
        UMConfigure.init(context,"UMENG_APPKEY","UMENG_CHANNEL",UMConfigure.DEVICE_TYPE_PHONE,null);
        //由各界面的 onResume/onPause 统计
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.LEGACY_AUTO);
    }

    //开始统计
    public static void operateStart(Context context){
        // Exceptions are swallowed so that an analytics failure does not propagate into the
        // calling activity's lifecycle.
        try{
            MobclickAgent.onResume(context);
        }catch(Exception e){
        }
    }

    //停止统计
    public static void operateEnd(Context context){
        try {
            MobclickAgent.onPause(context);
        }catch(Exception e){
        }
    }

    public static void StopStatistics(Context context){
        try {

            MobclickAgent.onKillProcess(context);
        }catch(Exception e){
        }
    }

}
