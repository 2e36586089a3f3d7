/*
 * Shows the signed-in user's phone number and points, read from the stored sign-in record, with
 * buttons that open the password and points screens or close this one. It also holds a background
 * fetch path: sendPostRunnable runs the blocking POST off the main thread and hands the body to
 * mHandler. mHandler runs on the main thread and either dismisses the progress dialog or shows an
 * error.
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
import android.widget.TextView;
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

public class PrivacyInfoActivity extends Activity {
	MainApplication app;
	ProgressDialog progressdialog;

	protected static final int REFRESH_DATA = 0x00000001;
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler(){  
        public void handleMessage(Message msg) {  
            switch(msg.what){  
            case REFRESH_DATA:
            	String result = null;
        		if (msg.obj instanceof String) {
        			result = (String) msg.obj;
        		}
                
            	// A non-null body dismisses the progress dialog and is parsed as JSON, with any
            	// JSONException ignored. Null, meaning no entity or a failed request, shows a
            	// network-error toast and leaves the dialog as it is.
            	if (result != null){
            		progressdialog.dismiss();
            		
                	try {
						new JSONObject(result);
					} catch (JSONException e) {
					}
            	}
            	else
            		Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_internet), Toast.LENGTH_LONG).show();
            		
                break;  
            default:  
                break;  
            }
        };
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy_info);
			
		app = (MainApplication) getApplicationContext();
		
		TextView lblPhoneNumber = (TextView) findViewById(R.id.lblPhoneNumber);
		// Both labels show what the stored record held when this screen opened; they are not
		// refreshed when the user returns from the screens below.
		lblPhoneNumber.setText(app.getUserPhonenum());
		
		TextView lblPoint = (TextView) findViewById(R.id.lblPoint);
		lblPoint.setText(app.getUserPoint());
		
		findViewById(R.id.btnUserPass).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(PrivacyInfoActivity.this, ChangePwdActivity.class);
				PrivacyInfoActivity.this.startActivity(intent);
			}
		});
		
		findViewById(R.id.btnReturn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.btnPoint).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(PrivacyInfoActivity.this, PointActivity.class);
				PrivacyInfoActivity.this.startActivity(intent);
			}
		});
	}
	
	/**
	 * Blocking network call; run it through sendPostRunnable, not on the main thread. It posts
	 * usr_id as a UTF-8 form field. It returns the response body, or null when there is no entity or
	 * any exception occurs.
	 */
	private String sendPostDataToInternet(){
		// The script name is appended directly to the server_address resource, so that resource
		// must end with a path separator.
		String requstServer = getResources().getString(R.string.server_address) + "get_user_detail_info.php";
		
		HttpPost httpRequest = new HttpPost(requstServer);
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);
		// getUserID returns "" when no id was stored, and that empty value is still posted.
		params.add(new BasicNameValuePair("usr_id", app.getUserID()+""));
		try{
			HttpEntity httpentity = new UrlEncodedFormEntity(params, "UTF-8");
			httpRequest.setEntity(httpentity);
			
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpRequest);

			HttpEntity resEntity = httpResponse.getEntity();  
			if (resEntity != null) {
				return EntityUtils.toString(resEntity);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Must run on a worker thread, since sendPostDataToInternet blocks. The result, possibly null,
	 * goes to mHandler as msg.obj under REFRESH_DATA.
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
