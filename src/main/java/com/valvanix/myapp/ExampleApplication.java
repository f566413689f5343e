/*
 * Process-wide application object: on startup it publishes itself through the static application
 * field, then initialises push, the Youzan SDK with its X5 web adapter, and statistics. It also
 * offers lookups for the current process name and a cached app version string.
 */
package com.valvanix.myapp;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.youzan.androidsdk.YouzanSDK;
import com.youzan.androidsdkx5.YouZanSDKX5Adapter;

import java.util.Iterator;
import java.util.List;

public class ExampleApplication extends Application {
    public static ExampleApplication application;	//全局变量，	

	public String appversion;

    public void onCreate() {
        super.onCreate();
        // Set first so that other code, including getAppVersion, can reach the instance through
        // the static field.
        application=this;
        JPushInterface.setDebugMode(true); 	// 生产环境请关闭
		JPushInterface.init(this);     		// 初始化 JPush
		YouzanSDK.init(this,"YOUZAN_CLIENT_ID",new YouZanSDKX5Adapter());
		StatisticsManager.initStatistics(this);
    }
    
    /**
    	 * 获取当前运行的进程名称
    	 * @return String processName
    	 */
    public String getAppName() {
    	int pid = android.os.Process.myPid();
    	String processName = null;
    	ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    	List<ActivityManager.RunningAppProcessInfo> l = mActivityManager.getRunningAppProcesses();
    	Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();
    	while (i.hasNext()) {
    		ActivityManager.RunningAppProcessInfo  info = i.next();
    		// Returns the name of the first running process whose pid matches this one, or null
    		// when none matches.
    		if (info.pid == pid) {
    			processName = info.processName;
    			return processName;
    		}
    	}
    	return processName;
    }

	public String getAppVersion() {
		// The version name is read once and then cached. If the package lookup fails, the field
		// stays null, this call returns null and the next call tries again.
		if(TextUtils.isEmpty(appversion)){
			PackageManager packageManager = application.getPackageManager();
			try {
				PackageInfo packInfo = packageManager.getPackageInfo(application.getPackageName(), 0);
				appversion = packInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

		}
		return appversion;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}


    
}
