/*
 * Stand-in for the Youzan SDK's X5 adapter, which no registry serves: it only
 * tells YouzanSDK.init that the shop pages run in the X5 WebView.
 */
package com.youzan.androidsdkx5;

public class YouZanSDKX5Adapter {
}
