/*
 * Lets the user change their password: the form checks the new password locally, then posts the
 * old and new passwords with the user id to the server on a worker thread. The reply comes back
 * through mHandler, which closes the spinner and then either finishes the screen on success or
 * shows an error toast.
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

public class ChangePwdActivity extends Activity {

	/**
	 * The only message code; its payload is the server body or null.
	 */
	protected static final int REFRESH_DATA = 1;
    private ProgressDialog progressdialog;
    private EditText txtPwd;
	private EditText txtConfirmPwd;
	private EditText txtOldPwd;
	MainApplication app;
	
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler(){
       public void handleMessage(Message msg){
          switch(msg.what){
	   	       case REFRESH_DATA:
	   	    	   String result = null;
	    	   	   if(msg.obj instanceof String) {
					  result = (String)msg.obj;
				   }
	    	   	   if(result != null) {
			    	   // A success value other than 1 keeps the screen open so the user can retry;
			    	   // a reply that is not JSON falls to the internet error.
			    	   progressdialog.dismiss();
					   try {
						   JSONObject resArr = new JSONObject(result);
						   if(resArr.getInt("success") == 1) {
							    // Closes the screen; the toast below is still shown.
							    finish();
							    Toast.makeText(ChangePwdActivity.this, getResources().getString(R.string.ok_pass), Toast.LENGTH_LONG).show();
						   } else {
							   Toast.makeText(ChangePwdActivity.this, getResources().getString(R.string.err_pass2), Toast.LENGTH_LONG).show();
						   }
					   } catch(JSONException e) {
						   e.printStackTrace();
						   Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_internet), Toast.LENGTH_LONG).show();
					   }
	    	   	   } else {
	    	   		   progressdialog.dismiss();
	    	   		   Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_internet), Toast.LENGTH_LONG).show();
	    	   	   }
	    	   	   break;
          }
       }
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pwd);	
        
        app = (MainApplication)getApplicationContext();
        
        View confirmView = findViewById(R.id.btnConfirm);
        confirmView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new password needs at least 6 characters and must then equal the
				// confirmation exactly; only then is the request sent. Example: "abc12" fails the
				// length check before the match is tested.
				if(txtPwd.getText().toString().length() < 6) {
	       	   		 Toast.makeText(ChangePwdActivity.this, R.string.err_pass1, Toast.LENGTH_SHORT).show();
	       	 	} 
	       	 	else if(txtPwd.getText().toString().compareTo(txtConfirmPwd.getText().toString()) != 0) {
	    	 		Toast.makeText(ChangePwdActivity.this, R.string.err_pass2, Toast.LENGTH_SHORT).show();
	    	 	} else {
	    	 		progressdialog = ProgressDialog.show(ChangePwdActivity.this, null, getResources().getText(R.string.loading), true);   
					progressdialog.setCancelable(true);
	    	 		Thread t = new Thread(new sendPostRunnable());
	    	 		t.start();
	    	 	}
			}
		});
        View returnView = findViewById(R.id.btnReturn);
        returnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        // The confirm handler reads these fields; they are set before onCreate returns, so no
        // click can find them unset.
        txtPwd = (EditText)findViewById(R.id.txtPwd);
	   	txtConfirmPwd = (EditText)findViewById(R.id.txtConfirmPwd);
	   	txtOldPwd = (EditText)findViewById(R.id.txtOldPwd);
    }
	
	/**
	 * Sends the user id, old password and new password as form fields; returns the response body,
	 * or null if there is no body or the request throws.
	 */
	private String sendPostDataToInternet() {
		//新建HttpPost對象
    	HttpPost httpRequest = new HttpPost(getResources().getString(R.string.server_address) + "change_password.php");  
		//添加傳送變數
    	List <NameValuePair>params1 = new ArrayList<NameValuePair>(1);  		
    	params1.add(new BasicNameValuePair("usr_id", app.getUserID()));
    	params1.add(new BasicNameValuePair("old_pwd", txtOldPwd.getText().toString()));
    	params1.add(new BasicNameValuePair("new_pwd", txtPwd.getText().toString()));
		String strResult;
		try {  
            //添加請求參數到請求對象  
            httpRequest.setEntity(new UrlEncodedFormEntity(params1, "UTF-8"));   	 
            //發送請求並等待回應  
            HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest); 
            //若有回應內容則返回結果 
            HttpEntity resEntity = httpResponse.getEntity();
            if(resEntity != null) {
            	strResult = EntityUtils.toString(resEntity);
            } else {
            	strResult = null;
            }
        } catch(Exception e) {
        	e.printStackTrace();
        	strResult = null;
        }
		return strResult;
	}
	
	class sendPostRunnable implements Runnable {
  	   public sendPostRunnable() {
  	   }

  	   @Override
  	   public void run() {
  		    String strResult = sendPostDataToInternet();
  		    // Hands the result to the UI thread, which dismisses the dialog and reports the
  		    // outcome.
  		    mHandler.obtainMessage(REFRESH_DATA, strResult).sendToTarget();
  	   }
     }
}
