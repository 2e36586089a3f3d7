/*
 * Collects an opinion and a contact string, makes sure the user is signed in, and posts both with
 * the user id to the server on a worker thread. The confirm button checks the two fields and then
 * does one of two things. If the user is not signed in, it starts LoginActivity for a result, and
 * a RESULT_OK reply starts the same post from onActivityResult. If the user is signed in, it shows
 * a progress dialog and starts sendPostRunnable. The worker hands the raw reply, or null, to
 * mHandler, which closes the dialog, parses the JSON and either finishes after a toast or shows
 * the server's reason.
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends Activity {

	/**
	 * Application object, read for the sign-in state and for the user id sent with each post.
	 */
	MainApplication app;

	private ProgressDialog progressdialog;

	private EditText txtOpinion, txtContact;

	/**
	 * Request code for the login screen, matched again in onActivityResult.
	 */
	final int FEEDBACK_LOGIN_ACTIVITY = 1;

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject resArr = null;
			String result = null;
			switch (msg.what) {
			case REFRESH_DATA:
				if (msg.obj instanceof String)
					result = (String) msg.obj;
				// A failed request arrives as null and shows the internet error; a reply that
				// fails the JSON parse shows it too.
				if (result != null) {
					progressdialog.dismiss();
					try {
						resArr = new JSONObject(result);
						// A "success" of 1 means the opinion was stored. Any other value shows the
						// server's "reason". If either key is missing, getInt or getString throws
						// and the internet error toast is shown instead.
						if (resArr.getInt("success") == 1) {
							Toast.makeText(
									FeedbackActivity.this,
									getResources().getString(R.string.ok_pass),
									Toast.LENGTH_LONG).show();
							// The caller gets RESULT_OK only when the user is signed in, the same
							// rule the return button follows.
							if (app.isSignin()) {
								Intent resultIntent = new Intent();
								setResult(RESULT_OK, resultIntent);
							}
							finish();
						} else {
							Toast.makeText(getApplicationContext(),
									resArr.getString("reason"),
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.err_internet),
								Toast.LENGTH_LONG).show();
					}
				} else {
					progressdialog.dismiss();
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.err_internet),
							Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	};

	protected static final int REFRESH_DATA = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);

		app = (MainApplication) getApplicationContext();

		txtOpinion = (EditText) findViewById(R.id.txtOpinion);
		txtOpinion.requestFocus();
		txtContact = (EditText) findViewById(R.id.txtContact);

		findViewById(R.id.btnConfirm).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// An empty field only makes that field focusable. No request is sent and
						// no message is shown.
						if (txtOpinion.getText().toString().compareTo("") == 0) { // 未输入意见反馈
							txtOpinion.setFocusable(true);
						} else if (txtContact.getText().toString()
								.compareTo("") == 0) { // 未输入联系方式
							txtContact.setFocusable(true);
						} else if (!app.isSignin()) { // 未登录
							Intent intent = new Intent(FeedbackActivity.this,
									LoginActivity.class);
							FeedbackActivity.this.startActivityForResult(
									intent, FEEDBACK_LOGIN_ACTIVITY);
						} else { // 已登录
							progressdialog = ProgressDialog.show(
									FeedbackActivity.this,
									null,
									getResources().getText(R.string.loading),
									true);
							// Back can close the dialog, but the worker thread keeps running and
							// its reply still reaches mHandler.
							progressdialog.setCancelable(true);
							Thread t = new Thread(new sendPostRunnable());
							t.start();
						}
					}
				});

		findViewById(R.id.btnReturn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						if (app.isSignin()) {
							Intent resultIntent = new Intent();
							setResult(RESULT_OK, resultIntent);
						}
						finish();
					}
				});
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case FEEDBACK_LOGIN_ACTIVITY:
			// Any other result code, such as a cancelled login, leaves the form as it is and sends
			// nothing.
			if (resultCode == RESULT_OK) {
				progressdialog = ProgressDialog.show(FeedbackActivity.this,
						null, getResources().getText(R.string.loading), true);
				progressdialog.setCancelable(true);
				Thread t = new Thread(new sendPostRunnable());
				t.start();
			}
			break;
		}
	}

	/**
	 * Keeps the network call off the main thread and passes its String result, or null, to
	 * mHandler as REFRESH_DATA.
	 */
	class sendPostRunnable implements Runnable {
		public sendPostRunnable() {
		}

		@Override
		public void run() {
			String result = sendPostDataToInternet();
			mHandler.obtainMessage(REFRESH_DATA, result).sendToTarget();
		}
	}

	/**
	 * Runs on the worker thread and reads the two text fields from there at send time.
	 */
	private String sendPostDataToInternet() {
		String http_str = getResources().getString(R.string.server_address)
				+ "insert_opinion_info.php";

		// 服务器地址
		HttpPost httpRequest = new HttpPost(http_str);
		// 封包
		List<NameValuePair> params1 = new ArrayList<NameValuePair>(1);
		// Form keys the insert_opinion_info.php script reads: usr_id, content and contact.
		params1.add(new BasicNameValuePair("usr_id", app.getUserID()));
		params1.add(new BasicNameValuePair("content", txtOpinion.getText()
				.toString()));
		params1.add(new BasicNameValuePair("contact", txtContact.getText()
				.toString()));

		try {
			// 设置参数编码
			httpRequest.setEntity(new UrlEncodedFormEntity(params1, "UTF-8"));
			// 创建一个客户端来来请求连接
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			HttpEntity resEntity = httpResponse.getEntity();
			// A response without an entity falls through to the null return, the same as a failed
			// connection.
			if (resEntity != null) {
				// 返回查询结果
				return EntityUtils.toString(resEntity);
			}
		} catch (Exception e) {
			// Any exception, like a response with no entity, ends in the null return.
			e.printStackTrace();
		}

		// 联网失败返回null
		return null;
	}
}
