/*
 * Runs a password-reset check in steps: fetch a captcha image, send an SMS code to the entered
 * phone, then verify both codes before opening SetPwdActivity with the phone number. Every network
 * call runs in a sendPostRunnable. Its mode picks the script and the form fields, and is also the
 * what of the reply message, so mHandler switches on it. Replies and inputs leave captchaid,
 * sms_id and sms_phone in shared fields that later steps send back, so the captcha fetch and the
 * SMS request need to finish before Next can pass. Next chains two posts: a passed captcha check
 * starts the SMS code check, and only that check's success moves on.
 */
package com.privelor.cuidaili;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

public class ForgetPassActivity extends Activity {

	ProgressDialog progressdialog;

	EditText txtPhoneNumber, txtSMSCode, txtCaptchaCode;

	ImageView imgSec;

	/**
	 * Filled from server replies and from the phone field during the earlier steps, then sent back
	 * by the confirm steps.
	 */
	String captchaid, sms_id, sms_phone;

	/**
	 * Each post mode is also the what of its reply message, so these five values must stay
	 * distinct. REFRESH_IMAGE carries a showImageRunnable, not a String.
	 */
	final int GET_RECEIVEDIMG = 1, REFRESH_IMAGE = 5, GET_SMS = 2,
			SEND_SECCODE = 3, SEND_SMSCODE = 4;

	/**
	 * True while a sent code is counting down. refreshSendSMSButton reads it to swap the layouts
	 * and lock the send button.
	 */
	boolean sms_button_state = false;

	/**
	 * Kept so onDestroy can cancel a running countdown.
	 */
	CountDownTimer mCountDown = null;

	/**
	 * Seconds left on the SMS countdown, shared by the timer callbacks.
	 */
	int sms_count = 60;

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			JSONObject resArr = null;
			String result = null;
			switch (msg.what) {
			// The reply names a folder and a file under retval. The image URL is built as
			// server_address + folder + "/" + filename, so a folder "a" and a file "b.png" load
			// server_address + "a/b.png".
			case GET_RECEIVEDIMG:
				if (msg.obj instanceof String)
					result = (String) msg.obj;
				if (result != null) {
					try {
						resArr = new JSONObject(result);
						captchaid = resArr.getJSONObject("retval").getString(
								"captchaid");
						String folderName = resArr.getJSONObject("retval")
								.getString("folder"), fileName = resArr
								.getJSONObject("retval").getString("filename");

						// The dialog stays up until the image thread reports back as
						// REFRESH_IMAGE.
						Thread t = new Thread(new showImageRunnable(imgSec,
								getResources().getString(R.string.server_address)
										+ folderName + "/" + fileName));
						t.start();
					} catch (JSONException e) {
						// A malformed captcha reply only closes the dialog, with no toast.
						progressdialog.dismiss();
						e.printStackTrace();
					}
				} else {
					progressdialog.dismiss();
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.err_internet),
							Toast.LENGTH_LONG).show();
				}
				break;
			case GET_SMS: // 发送短信
				if (msg.obj instanceof String)
					result = (String) msg.obj;
				if (result != null) {
					progressdialog.dismiss();
					try {
						resArr = new JSONObject(result);
						// Only a successful send locks the button and starts the countdown.
						if (resArr.getInt("success") == 1) {
							sms_id = resArr.getJSONObject("retval").getString(
									"smsid");

							sms_button_state = true;
							refreshSendSMSButton();
							// With sms_count at 60, this is 60 * 1000 = 60000 ms, ticking every
							// 1000 ms.
							mCountDown = new CountDownTimer(sms_count * 1000,
									1000) {

								@Override
								public void onTick(long millisUntilFinished) {
									TextView txtSMSCounter = (TextView) findViewById(R.id.txtSMSCounter);
									// Each tick shows the current count and then lowers it, so the
									// label counts down from 60.
									txtSMSCounter.setText(sms_count + "秒");
									sms_count--;
								}

								@Override
								public void onFinish() {
									// Resets to 60 so the next send counts the full time again,
									// and unlocks the send button.
									sms_count = 60;
									sms_button_state = false;
									refreshSendSMSButton();
								}
							}.start();
						} else {
							Toast.makeText(ForgetPassActivity.this,
									resArr.getString("reason"),
									Toast.LENGTH_SHORT).show();
						}
						sms_id = resArr.getJSONObject("retval").getString(
								"smsid");
					} catch (JSONException e) {
					}
				} else {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.err_internet),
							Toast.LENGTH_LONG).show();
				}
				break;
			case SEND_SECCODE:
				if (msg.obj instanceof String)
					result = (String) msg.obj;
				if (result != null) {
					try {
						resArr = new JSONObject(result);
						if (resArr.getInt("success") == 1) {
							Thread t = new Thread(new sendPostRunnable(
									SEND_SMSCODE));
							t.start();
							// the dialog stays up until the SMS code check returns
							break;
						} else {
							Toast.makeText(ForgetPassActivity.this,
									resArr.getString("reason"),
									Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.err_internet),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.err_internet),
							Toast.LENGTH_LONG).show();
				}
				progressdialog.dismiss();
				break;
			case SEND_SMSCODE:
				progressdialog.dismiss();
				if (msg.obj instanceof String)
					result = (String) msg.obj;
				if (result != null) {
					try {
						resArr = new JSONObject(result);
						if (resArr.getInt("success") == 1) {
							// sms_phone is the number captured when the SMS was requested, not the
							// field's current text. It must pass isPhoneNumber before it is handed
							// to SetPwdActivity as "phone_num".
							if (sms_phone != null && isPhoneNumber(sms_phone)) {
								Intent intent = new Intent(
										ForgetPassActivity.this,
										SetPwdActivity.class);
								intent.putExtra(
										"phone_num",
										sms_phone);
								startActivity(intent);
								finish();
							} else {
								Toast.makeText(
										ForgetPassActivity.this,
										getResources().getText(
												R.string.err_pass4),
										Toast.LENGTH_LONG).show();
								// An unusable number shows err_pass4 and returns focus to the
								// phone field instead of moving on.
								txtPhoneNumber.requestFocus();
							}
						} else {
							Toast.makeText(ForgetPassActivity.this,
									resArr.getString("reason"),
									Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.err_internet),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.err_internet),
							Toast.LENGTH_LONG).show();
				}
				break;
			case REFRESH_IMAGE:
				progressdialog.dismiss();
				// For this what, obj is the runnable itself, which carries both the target view
				// and the bitmap it loaded.
				showImageRunnable mObj = (showImageRunnable) msg.obj;
				// A failed download leaves null in bm, so the old image stays in place.
				if (mObj.bm != null)
					mObj.imgView.setImageBitmap(mObj.bm);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_forget_pass);

		imgSec = (ImageView) findViewById(R.id.imgCaptcha);

		findViewById(R.id.btnReturn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});

		findViewById(R.id.btnGetCaptchaImg).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						getSecurityImage();
					}
				});

		findViewById(R.id.btnSendSMS).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// No dialog is shown for this request. The countdown layout appears only
						// after a successful reply.
						Thread t = new Thread(new sendPostRunnable(GET_SMS));
						t.start();
					}
				});

		findViewById(R.id.btnNext).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						progressdialog = ProgressDialog.show(
								ForgetPassActivity.this, null,
								getResources().getText(R.string.loading), true);
						progressdialog.setCancelable(true);
						Thread t = new Thread(new sendPostRunnable(SEND_SECCODE));
						t.start();
					}
				});

		// Loads a captcha as soon as the screen opens. This runs before the text fields are looked
		// up, which works because the captcha mode reads no field.
		getSecurityImage();

		txtPhoneNumber = (EditText) findViewById(R.id.txtPhoneNumber);
		txtSMSCode = (EditText) findViewById(R.id.txtSMSCode);
		txtCaptchaCode = (EditText) findViewById(R.id.txtCaptchaCode);

		// sms_button_state starts false, so the screen opens with the before-SMS layout and the
		// send button enabled.
		refreshSendSMSButton();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer so its callbacks do not touch the views after the activity is gone.
		if (mCountDown != null)
			mCountDown.cancel();
	}

	/**
	 * True hides before_sms_layout, shows after_sms_layout and disables the send button. False
	 * does the reverse.
	 */
	private void refreshSendSMSButton() {
		View before_sms_layout = findViewById(R.id.before_sms_layout);
		View after_sms_layout = findViewById(R.id.after_sms_layout);
		View btnSendSMS = findViewById(R.id.btnSendSMS);

		if (sms_button_state) {
			before_sms_layout.setVisibility(View.INVISIBLE);
			after_sms_layout.setVisibility(View.VISIBLE);
			btnSendSMS.setEnabled(false);
		} else {
			before_sms_layout.setVisibility(View.VISIBLE);
			after_sms_layout.setVisibility(View.INVISIBLE);
			btnSendSMS.setEnabled(true);
		}
	}

	private void getSecurityImage() {
		progressdialog = ProgressDialog.show(this, null,
				getResources().getText(R.string.loading), true);
		progressdialog.setCancelable(true);
		Thread t = new Thread(new sendPostRunnable(GET_RECEIVEDIMG));
		t.start();
	}

	/**
	 * Downloads the captcha bitmap off the main thread and then posts itself to mHandler so the
	 * view is updated on the main thread.
	 */
	class showImageRunnable implements Runnable {
		public ImageView imgView;
		private String filePath;
		public Bitmap bm;

		public showImageRunnable(ImageView imgV, String fileP) {
			imgView = imgV;
			filePath = fileP;
		}

		@Override
		public void run() {
			bm = mGetImage(filePath);
			mHandler.obtainMessage(REFRESH_IMAGE, this).sendToTarget();
		}
	}

	/**
	 * postMode picks the script and fields. GET_RECEIVEDIMG needs nothing from the form. GET_SMS
	 * needs the phone field. SEND_SECCODE needs the captcha text and captchaid. SEND_SMSCODE needs
	 * the SMS text and sms_id.
	 */
	class sendPostRunnable implements Runnable {
		private int postMode;

		public sendPostRunnable(int mode) {
			postMode = mode;
		}

		@Override
		public void run() {
			String url = getResources().getString(R.string.server_address);
			List<NameValuePair> params = new ArrayList<NameValuePair>(1);
			switch (postMode) {
			case GET_RECEIVEDIMG:
				url += "send_captcha.php";
				params.add(new BasicNameValuePair("_CAPTCHA", "1"));
				break;
			case GET_SMS:
				url += "send_sms.php";
				// Stored here, on the worker thread, so the final step uses the number the code
				// was sent to.
				sms_phone = txtPhoneNumber.getText().toString();
				params.add(new BasicNameValuePair("phone_num", sms_phone));
				params.add(new BasicNameValuePair("type", "2"));
				break;
			case SEND_SECCODE:
				url += "confirm_captcha.php";
				params.add(new BasicNameValuePair("code", txtCaptchaCode
						.getText().toString()));
				// captchaid comes from the most recent captcha fetch, so refreshing the image
				// makes the earlier answer stale.
				params.add(new BasicNameValuePair("id", captchaid));
				break;
			case SEND_SMSCODE:
				url += "confirm_sms.php";
				params.add(new BasicNameValuePair("code", txtSMSCode.getText()
						.toString()));
				params.add(new BasicNameValuePair("id", sms_id));
				break;
			}

			String result = sendPostDataToInternet(url, params);
			// Sending postMode as the what routes each reply to its own handler case.
			mHandler.obtainMessage(postMode, result).sendToTarget();
		}
	}

	/**
	 * Returns the response body, or null when the request throws or the response has no entity.
	 */
	private String sendPostDataToInternet(String url, List<NameValuePair> params) {
		HttpPost httpRequest = new HttpPost(url);

		try {
			// 设置参数编码
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// 创建一个客户端来来请求连接
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			HttpEntity resEntity = httpResponse.getEntity();

			if (resEntity != null) {
				// 返回查询结果
				return EntityUtils.toString(resEntity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 联网失败返回null
		return null;
	}

	/**
	 * Returns null for a malformed URL, an I/O failure, or a stream BitmapFactory cannot decode.
	 */
	private Bitmap mGetImage(final String fileP) {
		URL url;
		Bitmap returnBm = null;
		try {
			url = new URL(fileP);
			URLConnection conn = url.openConnection();
			conn.connect();

			BufferedInputStream bis = new BufferedInputStream(
					conn.getInputStream());

			returnBm = BitmapFactory.decodeStream(bis);
			bis.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return returnBm;
	}

	/**
	 * 验证手机或固定号码
	 */
	private boolean isPhoneNumber(String input) {
		// With matches(), the whole input must fit one alternative. The first is "1" plus 10 more
		// digits, so "13800000000" passes. The second is 7 or 8 digits after an optional prefix,
		// so "12345678" and "+86(10)-1234567" pass, but "123456" does not.
		String regex = "1([\\d]{10})|((\\+[0-9]{2,4})?\\(?[0-9]+\\)?-?)?[0-9]{7,8}";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(input);
		return m.matches();
	}
}
