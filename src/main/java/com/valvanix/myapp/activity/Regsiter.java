/*
 * Registers a new account from a phone number, a password and an SMS code. Tapping the code button
 * checks the number, locks the button for a 30-second countdown and posts a code request. Tapping
 * register checks all three fields and posts them. A success reply saves the token and credentials
 * through NetConstant, sets an alias from the returned userid, broadcasts to close WelcomeActivity
 * and replaces this screen with MainActivity. A 403 reply clears the saved password and returns to
 * the welcome screen.
 */
package com.valvanix.myapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valvanix.myapp.BaseActivity;
import com.valvanix.myapp.R;
import com.valvanix.myapp.net.NetConstant;
import com.valvanix.myapp.net.Okhttp;
import com.valvanix.myapp.tool.SharedStore;
import com.valvanix.myapp.tool.Tools;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Regsiter extends BaseActivity {
	private Button m_ButtonBack;
	private TextView mTitleTxt;

	private EditText edit_username;
	private EditText edit_pass;
	private EditText edit_code;
	private TextView btn_code;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_reg);
		findView();
	}

	private void findView() {
		mTitleTxt = findViewById(R.id.title);
		mTitleTxt.setText("注册");
		m_ButtonBack = findViewById(R.id.btn_left);
		m_ButtonBack.setVisibility(View.VISIBLE);
		m_ButtonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		edit_username = findViewById(R.id.edit_username);
		edit_pass = findViewById(R.id.edit_pass);
		edit_code = findViewById(R.id.edit_code);
		btn_code = findViewById(R.id.btn_code);
		btn_code.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCode();
			}
		});
		this.findViewById(R.id.tv_xieyi).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gotoAgreement();
			}
		});

		this.findViewById(R.id.btn_reg).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startNet(0);
			}
		});
	}

	/**
	 * Counts down 30 s in 1 s ticks, and the label shows whole seconds left by integer division,
	 * so 29400 ms shows 29. Only onFinish makes the code button clickable again.
	 */
	CountDownTimer timer = new CountDownTimer(30000, 1000) {
		public void onTick(long millisUntilFinished) {
			btn_code.setText("(" + millisUntilFinished / 1000 + "后)重获");
		}

		public void onFinish() {
			btn_code.setClickable(true);
			btn_code.setText(getResources().getString(R.string.reg6));
			btn_code.setTextColor(getResources().getColor(R.color.white));
		}
	};

	private void getCode() {
		String username = edit_username.getText().toString().trim();
		if (TextUtils.isEmpty(username)) {
			Tools.showToast(this, "手机号码不能为空");
			return;
		}
		// The button is locked and the timer started before the request is sent, so even a failed
		// request keeps it disabled for the full 30 s.
		btn_code.setClickable(false);
		btn_code.setTextColor(getResources().getColor(R.color.gray));
		timer.start();

		// NetConstant.getUdid creates and saves a device id on first use, so every request sends
		// the same udid.
		String params = "username=" + Uri.encode(username) + "&udid=" + NetConstant.getUdid();
		Okhttp.startPost(NetConstant.getUrlSms_Code(), params, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				showMessage("操作失败");
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				String result = response.body().string();
				Tools.printLog("=result=" + result);
				// An empty body shows no message at all; only a body that fails JSON parsing
				// reports failure.
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject json = new JSONObject(result);
						String message = json.optString("message");
						showMessage(message);
					} catch (JSONException e) {
						e.printStackTrace();
						showMessage("操作失败");
					}
				}
			}
		});
	}

	public void startNet(int state) {
		String username = edit_username.getText().toString().trim();
		String pass = edit_pass.getText().toString().trim();
		String code = edit_code.getText().toString().trim();
		if (TextUtils.isEmpty(username)) {
			Tools.showToast(this, "手机号码不能为空");
			return;
		}
		if (TextUtils.isEmpty(pass)) {
			Tools.showToast(this, "密码不能为空");
			return;
		}
		if (TextUtils.isEmpty(code)) {
			Tools.showToast(this, "验证码不能为空");
			return;
		}
		showLoading();

		// The password goes through Tools.getBase64EncodeString and then Uri.encode, so any
		// reserved characters in that result are escaped in the form body.
		String params = "username=" + Uri.encode(username) + "&password=" + Uri.encode(Tools.getBase64EncodeString(pass)) + "&udid=" + NetConstant.getUdid() + "&code=" + Uri.encode(code);
		Okhttp.startPost(NetConstant.getUrlRegister(), params, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				closeLoading();
				showMessage("操作失败");
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The loading indicator is closed first in both callbacks, so it is dismissed
				// whatever the outcome.
				closeLoading();
				String result = response.body().string();
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject json = new JSONObject(result);
						String message = json.optString("message");
						showMessage(message);
						String error = json.optString("error");
						// checkCode maps only the strings "401" and "403" to codes, so here only a
						// 403 reply clears the saved password and goes back to the welcome screen.
						if (NetConstant.checkCode(error) == NetConstant.NETCODE_403) {
							SharedStore.saveString(Regsiter.this, "pass", "");
							Tools.startWelcomeActivity(Regsiter.this);
							return;
						}
						// Success means error equals "0". The trimmed password is stored as typed,
						// not in its encoded form, and NetConstant.startLogin hashes it later for
						// login.
						if (!TextUtils.isEmpty(error) && "0".equals(error)) {
							String token = json.optString("token");
							NetConstant.setToken(token);
							NetConstant.setUsername(username);
							NetConstant.setPass(pass);
							
							String userid = json.optString("userid");
							Tools.setJiGuangAlias(Regsiter.this, userid, userid);
							// WelcomeActivity's CloseReceiver listens for this action, so the
							// welcome screen finishes as well.
							Tools.sendBoardcast(Regsiter.this, "action.close.welcome.zhidubao");
							
							startActivity(Regsiter.this, true);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						showMessage("操作失败");
					}
				}
			}
		});
	}

	/**
	 * The only caller passes finish as true, so the registration screen closes once MainActivity
	 * is started with the fromreg extra.
	 */
	private void startActivity(Activity from, boolean finish) {
		Intent intent = new Intent(from, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("fromreg", true);
		from.startActivity(intent);
		if (finish) {
			from.finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the timer stops onTick and onFinish from touching the code button after the
		// activity is gone.
		timer.cancel();
	}

	private void gotoAgreement() {
		Tools.startWebview(this, NetConstant.getUrlProtocol(), "使用协议");
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
