/*
 * Stand-in for the Youzan SDK (shop pages), which no registry serves.
 * Only the members the app calls: init keeps the client id and the adapter.
 */
package com.youzan.androidsdk;

import android.content.Context;

import com.youzan.androidsdkx5.YouZanSDKX5Adapter;

public class YouzanSDK {
    private static String clientId;
    private static YouZanSDKX5Adapter adapter;

    public static void init(Context context, String id, YouZanSDKX5Adapter sdkAdapter) {
        clientId = id;
        adapter = sdkAdapter;
    }
}
