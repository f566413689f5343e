/*
 * A splash screen that waits 1.2 s and then routes by the stored credentials. With both a saved
 * username and password it opens MainActivity and finishes; otherwise it shows a panel with
 * register and login buttons. It stays open behind those screens and listens for the close-welcome
 * broadcast, so a successful registration can finish it.
 */
package com.valvanix.myapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.valvanix.myapp.BaseActivity;
import com.valvanix.myapp.R;
import com.valvanix.myapp.net.NetConstant;

public class WelcomeActivity extends BaseActivity {

	private Context mContext;
	private ImageView mImageView;
	private CloseReceiver receiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		mContext = this;
		findView();
		init();
		regBoardcast();
	}

	private void findView() {
		mImageView = findViewById(R.id.iv_welcome);
	}

	private void regBoardcast() {
		receiver = new CloseReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.close.welcome.zhidubao");
		registerReceiver(receiver, intentFilter);
	}

	/**
	 * Finishes the activity when the close action arrives, which Regsiter sends after a successful
	 * registration.
	 */
	private class CloseReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("action.close.welcome.zhidubao")) {
				finish();
			}
		}
	}

	private void init() {
		// The register and login buttons get their listeners only inside this runnable, after the
		// 1200 ms delay.
		mImageView.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Skips routing if the activity is already finishing, for example when the close
				// broadcast arrived during the delay.
				if (isFinishing()) {	//已离开欢迎界面
					return;
				}
				String username = NetConstant.getUsername();
				String pass = NetConstant.getPass();
				if (TextUtils.isEmpty(username) || TextUtils.isEmpty(pass)) {
					findViewById(R.id.layout_reg).setVisibility(View.VISIBLE);
					findViewById(R.id.btn_reg).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(mContext, Regsiter.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					});
					findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(mContext, Login.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					});
				} else {
					Intent intent = new Intent(mContext, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("from", "welcome");
					startActivity(intent);
					finish();
				}
			}
		}, 1200);
	}

	protected void onDestroy() {
		super.onDestroy();
		// The receiver is registered in onCreate; the exception is caught so a failed unregister
		// does not break destruction.
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
