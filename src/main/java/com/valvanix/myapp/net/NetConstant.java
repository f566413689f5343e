/*
 * Holds the API host, builds the endpoint URLs and keeps session values (username, password,
 * token, device id) in SharedStore under the application context. checkCode turns the server's
 * string error field into 401, 403 or 0. startLogin logs in again from the stored credentials. On
 * success it saves the new token and alias. On a network failure or a 403 reply it sends the user
 * to the welcome screen.
 */
package com.valvanix.myapp.net;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.valvanix.myapp.BaseActivity;
import com.valvanix.myapp.ExampleApplication;
import com.valvanix.myapp.tool.SharedStore;
import com.valvanix.myapp.tool.Tools;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class NetConstant {

    public static final String HOST = "http://api.example:8080/";
	
	public static final int NETCODE_401 = 401;
	public static final int NETCODE_403 = 403;

	/**
	 * If the version lookup throws, the version part of the user agent is left empty and the rest
	 * is still built.
	 */
	public static String getUserAgent() {
		String version = "";
		try {
			version = ExampleApplication.application.getAppVersion();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		String userAgent = "Mozilla/5.0 (Android; OS/" + Build.VERSION.RELEASE + "; Version/" + version + "; Channels/0; Device/"
				+ Build.MODEL 
				+ ";"
				+ " Brand/zhidubao" 
				+ ";)";
		return userAgent;
	}

	public static String getUsername() {
		return SharedStore.getString(ExampleApplication.application, "username");
	}

	public static String getPass() {
		return SharedStore.getString(ExampleApplication.application, "pass");
	}

	/**
	 * Empty values are ignored, so these setters never clear a value. Clearing is done by writing
	 * "" straight through SharedStore, as the 403 handlers do.
	 */
	public static void setUsername(String username) {
		if (!TextUtils.isEmpty(username)) {
			SharedStore.saveString(ExampleApplication.application, "username", username);
		}
	}

	public static void setPass(String pass) {
		if (!TextUtils.isEmpty(pass)) {
			SharedStore.saveString(ExampleApplication.application, "pass", pass);
		}
	}

	public static String getToken() {
		return SharedStore.getString(ExampleApplication.application, "token");
	}

	/**
	 * Unlike the credential setters, this stores empty values too; when a reply has no token
	 * field, optString yields "" and that is saved.
	 */
	public static void setToken(String token) {
		SharedStore.saveString(ExampleApplication.application, "token", token);
	}

	/**
	 * The id is generated once by Tools.getUUID and saved under "uuid", so later calls reuse it.
	 */
	public static String getUdid() {
		String uuid = SharedStore.getString(ExampleApplication.application, "uuid");
		if (TextUtils.isEmpty(uuid)) {
			uuid = Tools.getUUID();
			SharedStore.saveString(ExampleApplication.application, "uuid", uuid);
		}
		return uuid;
	}

	public static String getUrlProtocol(){
        return HOST+"zdbwv/protocol.php";
    }
    
    public static String getUrlNews() {
        return HOST+"zdbwv/news.php";
    }

    /**
     * The token is read at call time, so a URL built before the token changes keeps the old one.
     */
    public static String getUrlReadRecord() {
        return HOST+"zdbwv/readrecord.php" + "?token=" + getToken();
    }
	
	public static String getUrlSms_Code() {
		return HOST+"zdbapi/sms_code.php";
	}
	
	public static String getUrlRegister() {
		return HOST+"zdbapi/register.php";
	}
    
    public static String getUrlLogin() {
		return HOST+"zdbapi/login.php";
	}
	
	public static String getUrlFeedback() {
		return HOST+"zdbapi/feedback.php";
	}
	
	/**
	 * Returns 401 or 403 only when the string parses to exactly that number; anything else gives
	 * 0. For example "403" gives 403 and "500" gives 0, while "abc" fails to parse, leaves code at
	 * 0 and gives 0.
	 */
	public static int checkCode(String error_code) {
		if (!TextUtils.isEmpty(error_code)) {
			int code = 0;
			try {
				code = Integer.valueOf(error_code);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			if (code == NETCODE_401) {
				return NETCODE_401;
			}
			if (code == NETCODE_403) {
				return NETCODE_403;
			}
		}
		return 0;
	}
    
    public static void startLogin(final Context context){
    	startLogin(context, 0);
    }
    
    public static void reStartLogin(final Context context){
    	startLogin(context, 1);
    }
    
    /**
     * Returns without a request if either stored credential is empty. State 1 also broadcasts
     * BaseActivity.RELOAD_NET after a successful login, while state 0 only refreshes the token.
     * The failure and 403 paths cast context to Activity, so callers must pass an Activity.
     */
    public static void startLogin(final Context context, final int state){
    	String username = SharedStore.getString(context, "username");
		String pass = SharedStore.getString(context, "pass");
		
		if (TextUtils.isEmpty(username))return;
		if (TextUtils.isEmpty(pass))return;
		
		// The stored password is the one typed at registration. Here it is prefixed with a fixed
		// string and passed through Tools.md5Hex before it is sent.
		String md5Pass = Tools.md5Hex("A123!$#"+pass);
		String params = "username="+Uri.encode(username)+"&password="+md5Pass+"&udid="+NetConstant.getUdid();
		Okhttp.startPost(NetConstant.getUrlLogin(), params, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Tools.startWelcomeActivity((Activity)context);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				String result = response.body().string();
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject json = new JSONObject(result);
						String error = json.optString("error");
						if (NetConstant.checkCode(error) == NETCODE_403) {
							SharedStore.saveString(context, "pass", "");
							Tools.startWelcomeActivity((Activity)context);
							return;
						}
						if(!TextUtils.isEmpty(error) && "0".equals(error)){
							String token = json.optString("token");
							NetConstant.setToken(token);
                            
                            String userid = json.optString("userid");
                            Tools.setJiGuangAlias(context, userid, userid);
                            
                            if(state == 1){
                                Tools.sendBoardcast(context, BaseActivity.RELOAD_NET);
                            }
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
    }
}
