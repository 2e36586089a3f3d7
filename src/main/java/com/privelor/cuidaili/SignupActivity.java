/*
 * Registers a new user with a phone number, password and SMS code. The send-SMS button posts the
 * phone number to send_sms.php on a background thread. The smsid from the reply is kept, and a
 * 60-second countdown swaps the button layout until the button can be pressed again. The signup
 * button checks the form in a fixed order and, if the form passes, posts it with that smsid to
 * insert_user_info.php on another thread. Both replies come back through mHandler on the main
 * thread, which stores the returned user info and closes the screen on success, or shows the
 * server's reason or a network error.
 */
package com.privelor.cuidaili;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends Activity
{
	private EditText txtPhoneNum, txtPwd, txtConfirmPwd, txtSMSCode;
	private ProgressDialog progressdialog;
	MainApplication app;
	/**
	 * True from a successful SMS reply until the countdown ends; while it is set,
	 * refreshSendSMSButton disables the button, so a second timer cannot be started.
	 */
	boolean sms_button_state = false;
	CountDownTimer mCountDown = null;
	/**
	 * Set from the SMS reply and sent back with the signup form; stays null if no SMS request has
	 * succeeded.
	 */
	String smsid;
	/**
	 * Seconds left in the countdown: it sets the timer length when the timer is created, is
	 * decremented on each tick and is reset to 60 when the timer finishes.
	 */
	int sms_count = 60;

	/**
	 * Message codes telling mHandler whether obj is the signup reply or the SMS reply.
	 */
	final int REFRESH_DATA = 1, SEND_SMS = 2;
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case REFRESH_DATA:
				String str = null;
				if ((msg.obj) instanceof String)
					str = (String) msg.obj;
				if (str != null)
				{
					// The progress dialog opened by the signup click is dismissed on both branches
					// before the reply is examined.
					progressdialog.dismiss();
					try
					{
						JSONObject resArr = new JSONObject(str);
						int success = resArr.getInt("success");
						if (success == 1)
						{
							// On success retval holds the user record, which is stored in the
							// application before the screen closes.
							JSONObject user_info = resArr.getJSONObject("retval");
							app.setUserInfo(user_info);
							Toast.makeText(SignupActivity.this, R.string.success_signup, Toast.LENGTH_SHORT).show();
							finish();
						}
						else
						{
							// Any other success value expects a reason string from the server and
							// shows it; a missing reason throws and shows the network error
							// instead.
							String reason = resArr.getString("reason");
							Toast.makeText(SignupActivity.this, reason, Toast.LENGTH_SHORT).show();
						}
					}
					catch (JSONException e)
					{
						Toast.makeText(SignupActivity.this, R.string.err_internet, Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					progressdialog.dismiss();
					Toast.makeText(SignupActivity.this, R.string.err_internet, Toast.LENGTH_SHORT).show();
				}
				break;
			case SEND_SMS:
				String str2 = null;
				if ((msg.obj) instanceof String)
					str2 = (String) msg.obj;
				if (str2 != null)
				{
					try
					{
						JSONObject resArr = new JSONObject(str2);
						int success = resArr.getInt("success");
						if (success == 1)
						{
							JSONObject retval = resArr.getJSONObject("retval");
							smsid = retval.getString("smsid");
							sms_button_state = true;
							refreshSendSMSButton();
							// The timer length is read from sms_count when the timer is created:
							// 60 * 1000 = 60000 ms, ticking every 1000 ms.
							mCountDown = new CountDownTimer(sms_count * 1000, 1000)
							{
								@Override
								public void onTick(long millisUntilFinished)
								{
									TextView txtSMSCounter = (TextView) findViewById(R.id.txtSMSCounter);
									// The label is set before the decrement, so the first tick
									// shows 60 and later ticks count down from there.
									txtSMSCounter.setText("" + sms_count + "秒");
									sms_count--;
								}

								@Override
								public void onFinish()
								{
									// Resetting to 60 gives the next SMS request a full-length
									// countdown again.
									sms_count = 60;
									sms_button_state = false;
									refreshSendSMSButton();
								}
							}.start();
						}
						else
						{
							String reason = resArr.getString("reason");
							Toast.makeText(SignupActivity.this, reason, Toast.LENGTH_SHORT).show();
						}
					}
					catch (JSONException e)
					{
						Toast.makeText(SignupActivity.this, R.string.err_internet, Toast.LENGTH_SHORT).show();
					}
				}
				else
					Toast.makeText(SignupActivity.this, R.string.err_internet, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);

		app = (MainApplication) getApplicationContext();
		View chkAgree = findViewById(R.id.chkAgree);
		// Called once before any click, so the tag set in the layout is flipped and the starting
		// state is the opposite of that tag.
		refreshCheckBox(chkAgree);
		chkAgree.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				refreshCheckBox(v);
			}
		});
		Button btnSignup = (Button) findViewById(R.id.btnSignup);
		btnSignup.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				View chkAgree = findViewById(R.id.chkAgree);
				// Checks run in this order and stop at the first failure: agreement, phone number,
				// password of at least 6 characters, matching confirmation, non-empty SMS code;
				// each failure after the agreement check focuses its field.
				if (((String) chkAgree.getTag()).equals("uncheck"))
					Toast.makeText(SignupActivity.this, getResources().getText(R.string.err_agree), Toast.LENGTH_LONG).show();
				else if (!isPhoneNumber(txtPhoneNum.getText().toString()))
				{
					Toast.makeText(SignupActivity.this, getResources().getText(R.string.err_pass4), Toast.LENGTH_LONG).show();
					txtPhoneNum.requestFocus();
				}
				else if (txtPwd.getText().toString().length() < 6)
				{
					Toast.makeText(SignupActivity.this, R.string.err_pass1, Toast.LENGTH_SHORT).show();
					txtPwd.requestFocus();
				}
				else if (txtPwd.getText().toString().compareTo(txtConfirmPwd.getText().toString()) != 0)
				{
					Toast.makeText(SignupActivity.this, R.string.err_pass2, Toast.LENGTH_SHORT).show();
					txtConfirmPwd.requestFocus();
				}
				else if (txtSMSCode.getText().toString().isEmpty())
				{
					Toast.makeText(SignupActivity.this, R.string.err_smscode_empty, Toast.LENGTH_SHORT).show();
					txtSMSCode.requestFocus();
				}
				else
				{
					progressdialog = ProgressDialog.show(SignupActivity.this, null, getResources().getText(R.string.loading), true);
					// The dialog can be cancelled, but the request keeps running and its reply is
					// still handled, including a later dismiss.
					progressdialog.setCancelable(true);
					Thread t = new Thread(new sendPostRunnable());
					t.start();
				}
			}
		});
		ImageView btnReturn = (ImageView) findViewById(R.id.btnReturn);
		btnReturn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		View btnShowAgree = findViewById(R.id.btnShowAgree);
		btnShowAgree.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(SignupActivity.this, ReadmeActivity.class);
				startActivity(intent);
			}
		});

		View btnSendSMS = findViewById(R.id.btnSendSMS);
		btnSendSMS.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only the phone number is checked before an SMS is requested; the button itself
				// is disabled while a countdown runs.
				if (!isPhoneNumber(txtPhoneNum.getText().toString()))
				{
					Toast.makeText(SignupActivity.this, getResources().getText(R.string.err_pass4), Toast.LENGTH_LONG).show();
					txtPhoneNum.requestFocus();
				}
				else
				{
					Thread t = new Thread(new sendSMSRunnable());
					t.start();
				}
			}
		});
		
		// These fields are assigned after the listeners are installed, which works because the
		// click handlers run only after onCreate has returned.
		txtPhoneNum = (EditText) findViewById(R.id.txtPhoneNum);
		txtPwd = (EditText) findViewById(R.id.txtPwd);
		txtConfirmPwd = (EditText) findViewById(R.id.txtConfirmpwd);
		txtSMSCode = (EditText) findViewById(R.id.txtSMSCode);
		
		// Applies the starting state, with sms_button_state false, so the before-SMS layout is
		// shown and the button is enabled.
		refreshSendSMSButton();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cancelling stops further onTick and onFinish calls, which would otherwise touch this
		// activity's views after it is destroyed.
		if (mCountDown != null)
			mCountDown.cancel();
	}

	private void refreshCheckBox(View v)
	{
		View check_box = findViewById(R.id.check_box);
		View check = check_box.findViewWithTag("check");
		View uncheck = check_box.findViewWithTag("uncheck");

		// The tag holds the checkbox state: "check" becomes "uncheck" and any other tag becomes
		// "check", and the two icons found by tag inside check_box are switched to match.
		if (((String) v.getTag()).equals("check"))
		{
			v.setTag("uncheck");
			check.setVisibility(View.INVISIBLE);
			uncheck.setVisibility(View.VISIBLE);
		}
		else
		{
			v.setTag("check");
			check.setVisibility(View.VISIBLE);
			uncheck.setVisibility(View.INVISIBLE);
		}
	}
	private void refreshSendSMSButton()
	{
		View before_sms_layout = findViewById(R.id.before_sms_layout);
		View after_sms_layout = findViewById(R.id.after_sms_layout);
		View btnSendSMS = findViewById(R.id.btnSendSMS);
		
		if (sms_button_state)
		{
			before_sms_layout.setVisibility(View.INVISIBLE);
			after_sms_layout.setVisibility(View.VISIBLE);
			btnSendSMS.setEnabled(false);
		}
		else
		{
			before_sms_layout.setVisibility(View.VISIBLE);
			after_sms_layout.setVisibility(View.INVISIBLE);
			btnSendSMS.setEnabled(true);
		}
	}

	private boolean isPhoneNumber(String input)
	{
		// Either 1 followed by ten digits, or 7 to 8 digits with an optional prefix made of an
		// optional plus and 2 to 4 digits, digits in optional parentheses and an optional hyphen;
		// 13812345678 matches the first form and 010-12345678 the second.
		String regex = "1([\\d]{10})|((\\+[0-9]{2,4})?\\(?[0-9]+\\)?-?)?[0-9]{7,8}";
		Pattern p = Pattern.compile(regex);

		Matcher m = p.matcher(input);
		// matches requires the whole input to fit one alternative, so surrounding spaces or extra
		// characters fail.
		return m.matches();
	}

	class sendPostRunnable implements Runnable
	{
		public sendPostRunnable()
		{
		}

		public void run()
		{
			String strResult = sendPostDataToInternet();
			// The reply string, or null on failure, goes to mHandler as obj under REFRESH_DATA.
			mHandler.obtainMessage(REFRESH_DATA, strResult).sendToTarget();
		}
	}
	private String sendPostDataToInternet()
	{
		HttpPost httpRequest = new HttpPost(getResources().getString(R.string.server_address) + "insert_user_info.php");
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);
		// Empty name and address and sex 0 are sent along with the phone number, password, smsid
		// and code typed on this screen.
		params.add(new BasicNameValuePair("name", ""));
		params.add(new BasicNameValuePair("sex", "0"));
		params.add(new BasicNameValuePair("address", ""));
		params.add(new BasicNameValuePair("phone_num", txtPhoneNum.getText().toString()));
		params.add(new BasicNameValuePair("pwd", txtPwd.getText().toString()));
		// smsid comes from the last successful SMS reply.
		params.add(new BasicNameValuePair("smsid", smsid));
		params.add(new BasicNameValuePair("sms_code", txtSMSCode.getText().toString()));

		try
		{
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			HttpEntity resEntity = httpResponse.getEntity();
			if (resEntity != null)
			{
				return EntityUtils.toString(resEntity);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	class sendSMSRunnable implements Runnable
	{
		public sendSMSRunnable()
		{
		}

		public void run()
		{
			String strResult = sendSMSToInternet();
			// The reply, or null on failure, goes to mHandler under SEND_SMS, where a retval.smsid
			// in it starts the countdown.
			mHandler.obtainMessage(SEND_SMS, strResult).sendToTarget();
		}
	}
	private String sendSMSToInternet()
	{
		HttpPost httpRequest = new HttpPost(getResources().getString(R.string.server_address) + "send_sms.php");
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);
		params.add(new BasicNameValuePair("phone_num", txtPhoneNum.getText().toString()));
		params.add(new BasicNameValuePair("type", "1"));
		
		try
		{
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			HttpEntity resEntity = httpResponse.getEntity();
			if (resEntity != null)
			{
				return EntityUtils.toString(resEntity);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// A null here reaches the SEND_SMS branch as a missing obj and shows the network-error
		// toast.
		return null;
	}
	
}
