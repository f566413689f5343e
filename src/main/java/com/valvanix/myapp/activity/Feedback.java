/*
 * Feedback form that posts the contact and content fields to the feedback URL and shows the
 * server's reply as a toast. startNet validates the input and enforces a three-minute gap since
 * the last successful submission. It then sends a form-encoded POST whose callback handles
 * relogin, forced logout and success. A receiver registered for the activity's lifetime reacts to
 * the RELOGIN and RELOAD_NET actions, restarting login or resending the form.
 */
package com.valvanix.myapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valvanix.myapp.BaseActivity;
import com.valvanix.myapp.Manifest;
import com.valvanix.myapp.R;
import com.valvanix.myapp.net.NetConstant;
import com.valvanix.myapp.net.Okhttp;
import com.valvanix.myapp.tool.SharedStore;
import com.valvanix.myapp.tool.Tools;
import com.valvanix.myapp.view.LoadingView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Feedback extends BaseActivity {
	private EditText m_EditContact;
	private EditText m_EditContent;
	private TextView mTitleTxt;
	private Button m_ButtonBack;
	private Button upload;
	private BaseReceiver baseReceiver;	//广播接收器

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before the layout is set and removed in onDestroy, so the receiver covers the
		// whole activity lifetime.
		regBoardcast();		//添加广播监听
		setContentView(R.layout.layout_feed);
		findView();
	}

	private void findView(){
		mTitleTxt = findViewById(R.id.title);
		loading_view = findViewById(R.id.loading_view);
		m_EditContact = findViewById(R.id.edit1);
		m_EditContent = findViewById(R.id.edit2);
		upload = findViewById(R.id.upload);
		mTitleTxt.setText("用户反馈");
		m_ButtonBack = findViewById(R.id.btn_left);
		m_ButtonBack.setVisibility(View.VISIBLE);
		m_ButtonBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		upload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// State 0 marks a submission the user started: it shows the loading view and may
				// request one relogin on a 401.
				startNet(0);
			}

		});
	}

	public void startNet(final int state){
		final String content = m_EditContent.getText().toString().trim();
		if(TextUtils.isEmpty(content)){
			Tools.showToast(Feedback.this,"反馈内容不能为空");
			return;
		}
		final String contact = m_EditContact.getText().toString().trim();

		long time = System.currentTimeMillis();
		long lasttime = SharedStore.getLong(this,"LastUpload");
		// The limit 3*60*1000 is 180000 ms. A retry 120000 ms after the last success is rejected,
		// while one 180000 ms after it passes.
		if((time-lasttime)<3*60*1000){
			Tools.showToast(Feedback.this,"操作太频繁，请稍候再提交");
			return;
		}

		if(state == 0) {
			showLoading();
		}
		StringBuilder sbParams = new StringBuilder();
		// Each value the user typed is URL-encoded so that characters such as & or = cannot split
		// the form fields; the udid is appended as it is.
		sbParams.append("username=").append(Uri.encode(NetConstant.getUsername())).append("&content=").
				append(Uri.encode(content)).append("&contact=").append(Uri.encode(contact)).append("&udid=").append(NetConstant.getUdid());
		Okhttp.startPost(NetConstant.getUrlFeedback(), sbParams.toString(), new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// Both helpers post to the UI thread, which this callback may not be running on.
				showMessage("操作失败");
				closeLoading();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				String result = response.body().string();
				Tools.printLog(result);
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject object = new JSONObject(result);
						String codeString = object.optString("error");
						// Only the first attempt requests a relogin, so the state-1 retry started
						// by RELOAD_NET cannot trigger another and loop. Returning here leaves the
						// loading view visible until a later response reaches closeLoading.
						if(state == 0){
							int code = NetConstant.checkCode(codeString);
							if(code == NetConstant.NETCODE_401){	//调用实时登录
								Tools.sendBoardcast(Feedback.this,RELOGIN);
								return;
							}
						}
						closeLoading();
						// The saved pass entry is blanked before leaving, so it is empty when the
						// welcome screen starts.
						if(NetConstant.checkCode(codeString) == NetConstant.NETCODE_403){	//密码错误，需要退到登录界面重新登录
							SharedStore.saveString(Feedback.this,"pass","");
							Tools.startWelcomeActivity(Feedback.this);	//回退到登录界面
							return;
						}
						// Success means an error value of 0. A missing error field or any other
						// code only closes the loading view, and only success updates LastUpload
						// for the rate check.
						if(object.has("error")){
							int code = object.optInt("error");
							if(code == 0){	//反馈成功
								String message = object.optString("message");
								showMessage(TextUtils.isEmpty(message)?"反馈成功":message);
								SharedStore.saveLong(Feedback.this,"LastUpload",System.currentTimeMillis());
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						closeLoading();
						showMessage("操作失败");
					}
				} else {
					closeLoading();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregBoardcast();
	}

	/** 添加广播监听 */
	private void regBoardcast() {
		try {
			baseReceiver = new BaseReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(RELOAD_NET);	//重新请求广播
			intentFilter.addAction(RELOGIN);	//重新登录
			// Passing the permission means this receiver only gets broadcasts from senders that
			// hold JPUSH_MESSAGE.
			registerReceiver(baseReceiver, intentFilter, Manifest.permission.JPUSH_MESSAGE, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregBoardcast(){
		try {
			unregisterReceiver(baseReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	/** 广播接收器 */
	class BaseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if(BaseActivity.RELOAD_NET.equals(action)){
				Tools.printLog("=====收到广播，再请求一次=====");
				// State 1 resends the form without showing the loading view and without reacting
				// to a 401.
				startNet(1);
			}else if(BaseActivity.RELOGIN.equals(action)){
				Tools.printLog("=====收到广播，再登录一次=====");
				NetConstant.reStartLogin(Feedback.this);
			}

		}
	}
}
