/*
 * Lets the user set a password for the phone number passed in the intent. The confirm button
 * checks the two fields locally, then sendPostRunnable posts phone_num and the password to
 * set_password.php on a new thread. It hands the response to mHandler as REFRESH_DATA. mHandler
 * parses the JSON, closes the dialog, and either finishes with a confirmation toast or shows the
 * server's reason.
 */
package com.privelor.cuidaili;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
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

public class SetPwdActivity extends Activity {
	
	protected static final int REFRESH_DATA = 1;
	/**
	 * Read from the launching intent's extras in onCreate; the intent must carry extras, or
	 * getExtras() returns null and onCreate throws.
	 */
	String phone_num;
	private ProgressDialog progressdialog;
	
	private EditText txtPwd, txtConfirmPwd;
	
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			String result;
			switch (msg.what){
			case REFRESH_DATA:
				if(msg.obj instanceof String){
					result = (String)msg.obj;
				}else{
					result = null;
				}
				if(result == null){
					break;
				}
				progressdialog.dismiss();
				JSONObject resArr;
				
				try {
					resArr = new JSONObject(result);
					int success = resArr.getInt("success");
					
					// On 1 the screen closes and the confirmation toast is shown; any other value
					// shows the server's "reason" text and keeps the form open.
					if(success == 1){
						finish();						
						Toast.makeText(SetPwdActivity.this, getResources().getString(R.string.ok_pass), Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(SetPwdActivity.this, resArr.getString("reason"), Toast.LENGTH_SHORT).show();
					}
					
				} catch (JSONException e) {
					Toast.makeText(SetPwdActivity.this, getResources().getString(R.string.err_internet), Toast.LENGTH_LONG).show();
				}
				
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_pwd);
		
		phone_num = getIntent().getExtras().getString("phone_num");
		
		//Confirm button
		findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Checks run in order: at least 6 characters, then an exact match with the
				// confirmation field; compareTo gives 0 only for identical strings, so "abc123"
				// against "abc124" fails the second check.
				if(txtPwd.getText().toString().length() < 6){
					Toast.makeText(SetPwdActivity.this, R.string.err_pass1, Toast.LENGTH_SHORT).show();
				}else if (txtPwd.getText().toString().compareTo(txtConfirmPwd.getText().toString()) != 0){
					Toast.makeText(SetPwdActivity.this, R.string.err_pass2, Toast.LENGTH_SHORT).show();
				}else{					
					//save data
					progressdialog = ProgressDialog.show(SetPwdActivity.this, null, getResources().getText(R.string.loading), true);  
					progressdialog.setCancelable(true);
					Thread t = new Thread(new sendPostRunnable());
					t.start();
				}
			}			
		});
		
		//Return button
		findViewById(R.id.btnReturn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}			
		});
		
		// Assigning these after the listeners are set is enough, because the confirm handler only
		// reads them on a click after onCreate returns.
		txtPwd = (EditText) findViewById(R.id.txtPwd);
		txtConfirmPwd = (EditText) findViewById(R.id.txtConfirmPwd);
	}
	
	private String sendPostDataToInternet(){
		HttpPost httpRequest = new HttpPost(getResources().getString(R.string.server_address) + "set_password.php");
		List<NameValuePair> params=new ArrayList<NameValuePair>(1);
		
		params.add(new BasicNameValuePair("phone_num", phone_num));
		params.add(new BasicNameValuePair("pwd", txtPwd.getText().toString()));
		
		try{
			httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
			HttpResponse httpResponse=new DefaultHttpClient().execute(httpRequest); 		
			HttpEntity resEntity = httpResponse.getEntity();
			if(resEntity!=null){
				return EntityUtils.toString(resEntity);
			}
	
		}catch(Exception e){
			e.printStackTrace();
		}
		// Returning "" rather than null gets past the null check in mHandler, so a failed request
		// fails JSON parsing there and shows the network error toast.
		return "";
	}
	
	/**
	 * Runs the request off the main thread and delivers its result to mHandler as REFRESH_DATA.
	 */
	class sendPostRunnable implements Runnable{
		public sendPostRunnable(){
		}
		@Override
		public void run() {
			String result = sendPostDataToInternet();
			mHandler.obtainMessage(REFRESH_DATA, result).sendToTarget();		
		}		
	}
}
