package com.valvanix.myapp;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

public class StatisticsManager {
    public static void initStatistics(Context context){
    }

    //开始统计
    public static void operateStart(Context context){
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
