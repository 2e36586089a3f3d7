/*
 * Checks that both fields are filled, then posts the phone number and password on a worker thread
 * and handles the JSON reply on the main thread through mHandler. The worker never touches views.
 * sendPostRunnable turns the reply body, or null on failure, into a REFRESH_DATA message. The
 * handler then dismisses the progress dialog and either stores retval as the user, shows the
 * server's reason, or shows the internet error. Sign-up and password reset are started without a
 * result, so nothing comes back from them.
 */
package com.privelor.cuidaili;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in with phone number and password through login.php. On success the user is stored and
 * RESULT_OK returned, so a caller that started it for a result can go on with what needed sign-in.
 */
public class LoginActivity extends Activity {

	/**
	 * This is the only message type; its obj carries the reply body or null.
	 */
	protected static final int REFRESH_DATA = 1;
	private ProgressDialog progressdialog;
	private EditText txtPhoneNum, txtPwd;
	MainApplication app;

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_DATA:
				String result = null;
				// A null obj fails instanceof, so a failed request leaves result null.
				if (msg.obj instanceof String)
					result = (String) msg.obj;
				// Dismissed before parsing, so every outcome closes the dialog, including a reply
				// that is not JSON.
				progressdialog.dismiss();
				if (result != null) {
					try {
						JSONObject resArr = new JSONObject(result);
						// Only a success of 1 signs in. A missing success or reason key throws
						// JSONException and ends at the internet error.
						if (resArr.getInt("success") == 1) {
							app.setUserInfo(resArr.getJSONObject("retval"));
							// RESULT_OK with an empty intent lets a caller that started this
							// screen for a result carry on, as FeedbackActivity does in the tests.
							setResult(RESULT_OK, new Intent());
							finish();
						} else {
							Toast.makeText(LoginActivity.this, resArr.getString("reason"), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						// A reply that is not the expected JSON is reported like a network
						// failure.
						Toast.makeText(LoginActivity.this, R.string.err_internet, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(LoginActivity.this, R.string.err_internet, Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		app = (MainApplication) getApplicationContext();

		txtPhoneNum = (EditText) findViewById(R.id.txtPhoneNum);
		txtPwd = (EditText) findViewById(R.id.txtPwd);

		findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The phone number is checked first, so with both fields empty only the phone
				// message shows and that field takes focus.
				if (txtPhoneNum.getText().toString().isEmpty()) {
					Toast.makeText(LoginActivity.this, R.string.err_phone_empty, Toast.LENGTH_SHORT).show();
					txtPhoneNum.requestFocus();
				} else if (txtPwd.getText().toString().isEmpty()) {
					Toast.makeText(LoginActivity.this, R.string.err_pwd_empty, Toast.LENGTH_SHORT).show();
					txtPwd.requestFocus();
				} else {
					progressdialog = ProgressDialog.show(LoginActivity.this, null, getResources().getText(R.string.loading), true);
					// Cancelable, so the user can close the dialog; the request still runs and its
					// reply is still handled.
					progressdialog.setCancelable(true);
					// The network call has to stay off the main thread, where Android refuses
					// network I/O.
					Thread t = new Thread(new sendPostRunnable());
					t.start();
				}
			}
		});
		findViewById(R.id.btnSignup).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, SignupActivity.class));
			}
		});
		findViewById(R.id.btnUserPass).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, ForgetPassActivity.class));
			}
		});
		findViewById(R.id.btnReturn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Blocking; run through sendPostRunnable. Returns the reply body, or null when the request fails.
	 */
	private String sendPostDataToInternet() {
		// The string is joined directly to login.php, so server_address has to end with the path
		// separator.
		HttpPost httpRequest = new HttpPost(getResources().getString(R.string.server_address) + "login.php");
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("phone_num", txtPhoneNum.getText().toString()));
		params.add(new BasicNameValuePair("pwd", txtPwd.getText().toString()));
		try {
			// Fields are sent form-encoded as UTF-8, so non-ASCII input keeps its characters.
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			HttpEntity resEntity = httpResponse.getEntity();
			// A reply with no body also ends in null, the same as a failure.
			if (resEntity != null)
				return EntityUtils.toString(resEntity);
		} catch (Exception e) {
			// Any exception from encoding, connecting or reading is only printed; the caller just
			// sees null.
			e.printStackTrace();
		}
		return null;
	}

	class sendPostRunnable implements Runnable {
		@Override
		public void run() {
			String strResult = sendPostDataToInternet();
			// obtainMessage puts the result in obj, and sendToTarget queues it to mHandler on the
			// main thread.
			mHandler.obtainMessage(REFRESH_DATA, strResult).sendToTarget();
		}
	}
}
