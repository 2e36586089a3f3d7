/*
 * Home screen that shows a splash overlay, then asks the server for settings on a worker thread.
 * sendPostRunnable calls sendPostDataToInternet off the main thread and hands the response body,
 * or null, to mHandler as a REFRESH_DATA message. mHandler runs on the main thread: it dismisses
 * the progress dialog, parses the JSON, stores the two phone numbers the call buttons dial and
 * app.call_time, and may offer an upgrade. The progress dialog must exist before the thread
 * starts, because the handler dismisses it unconditionally.
 */
package com.privelor.cuidaili;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;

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

public class HomeActivity extends Activity {
	/**
	 * The message code the worker uses to deliver the server response; mHandler acts only on this
	 * value.
	 */
	protected static final int REFRESH_DATA = 1;
	ProgressDialog progressdialog;
	/**
	 * Stays empty until a successful response arrives, so an early tap on a call button dials
	 * "tel:" with no number.
	 */
	String chauffeur_num = "";
	String quick_num = "";
	MainApplication app;
	/* 按键动作 */
	View.OnClickListener menuClick = new View.OnClickListener(){
		
		// The two menu images open MainActivity with service_mode 0 or 1. The two call buttons
		// place a direct ACTION_CALL, which the platform allows only with the CALL_PHONE
		// permission.
		public void onClick(View v){
			Intent intent;
			Bundle b = new Bundle();
			switch (v.getId()) {
				case R.id.btnGotoResClass:
					intent = new Intent(getApplicationContext(), MainActivity.class);
					b.putInt("service_mode", 0);
					intent.putExtras(b);
					HomeActivity.this.startActivity(intent);
					break;
				case R.id.btnGotoHoTelClass:
					intent = new Intent(getApplicationContext(), MainActivity.class);
					b.putInt("service_mode", 1);
					intent.putExtras(b);
					HomeActivity.this.startActivity(intent);
					break;
				case R.id.chauffeur_btn:
					Intent callIntent = new Intent(Intent.ACTION_CALL);
	                callIntent.setData(Uri.parse("tel:" + chauffeur_num));
	                startActivity(callIntent);
					break;
				case R.id.quick_btn:
					callIntent = new Intent(Intent.ACTION_CALL);
	                callIntent.setData(Uri.parse("tel:" + quick_num));
	                startActivity(callIntent);
					break;
			}
		}
	};
	
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler(){
		// Created on the main thread, so it runs there and may touch views and dialogs.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_DATA:
				String result = null;
				// The dialog is dismissed before the result is checked, so every outcome clears
				// the non-cancelable spinner.
				progressdialog.dismiss();
				// A null body from sendPostDataToInternet fails this test, leaves result null and
				// leads to the network-error toast.
				if(msg.obj instanceof String){
					result = (String) msg.obj;
				}
				if(result != null){
					try {
						//转化成json对象
						JSONObject resArr=new JSONObject(result);
						//如果等于1说明联网成功
						if(resArr.getInt("success") == 1){
							JSONObject retval = resArr.getJSONObject("retval");
							chauffeur_num = retval.getString("chauffeur_num");
							quick_num = retval.getString("quick_num");
							app.call_time = retval.getInt("point_call_time");
							// The dialog cannot be dismissed with Back. "升级" opens the returned
							// url through ACTION_VIEW, usually in a browser, and "取消" only closes
							// the dialog.
							if(retval.getInt("upgrade") == 1){
								final String upgrade_url = retval.getString("url");
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HomeActivity.this);
								alertDialogBuilder.setTitle(getResources().getString(R.string.upgrade_title));
								alertDialogBuilder.setMessage(retval.getString("explain")).setCancelable(false)
								.setPositiveButton("升级", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										Uri uri = Uri.parse(upgrade_url);
							            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							            startActivity(intent);
									}
								})
								.setNegativeButton("取消",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										dialog.cancel();
									}
								});
								AlertDialog alertDialog = alertDialogBuilder.create();
								alertDialog.show();
							}
						}
					} catch (JSONException e) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_internet), Toast.LENGTH_LONG).show();
					}
				}else{
					//联网失败
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_internet), Toast.LENGTH_LONG).show();
				}
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		// The cast holds only if the manifest's application class is MainApplication.
		app = (MainApplication) getApplicationContext();
		
		PushManager.startWork(getApplicationContext(),
				0,  
				Utils.getMetaValue(this, "YOUR_BAIDU_PUSH_API_KEY"));
		PushManager.startWork(getApplicationContext(),
				0,  
				Utils.getMetaValue(this, "api_key"));
		
		ImageView btnGotoResClass = (ImageView) findViewById(R.id.btnGotoResClass);
		btnGotoResClass.setOnClickListener(menuClick);
		
		ImageView btnGotoHoTel = (ImageView) findViewById(R.id.btnGotoHoTelClass);
		btnGotoHoTel.setOnClickListener(menuClick);
		
		ImageView btnChauffeur = (ImageView) findViewById(R.id.chauffeur_btn);
		btnChauffeur.setOnClickListener(menuClick);
		
		ImageView btnQuick = (ImageView) findViewById(R.id.quick_btn);
		btnQuick.setOnClickListener(menuClick);
		
		//把启动页停顿3秒钟
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				final View splash_layout = findViewById(R.id.splash_layout);
				splash_layout.animate().alpha(0f).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(1000).setListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator animation) {}
					
					@Override
					public void onAnimationRepeat(Animator animation) {}
					
					@Override
					public void onAnimationEnd(Animator animation) {
						// Setting GONE after the fade stops the fully transparent overlay from
						// catching touches meant for the buttons beneath it.
						splash_layout.setVisibility(View.GONE);						
					}
					
					@Override
					public void onAnimationCancel(Animator animation) {}
				});					
			}
		}, 3000);
		
		progressdialog = ProgressDialog.show(HomeActivity.this, null, getResources().getText(R.string.loading), true);
		progressdialog.setCancelable(false);
		// Network calls must run off the main thread; the result returns only through mHandler.
		Thread t = new Thread(new sendPostRunnable());
		t.start();
	}
	
	/**
	 * Posts app_version and device as a UTF-8 form to server_address plus "connect_app.php".
	 * Returns the response body as text, or null if the response has no entity or any exception
	 * occurs.
	 */
	private String sendPostDataToInternet(){
		List<NameValuePair> params=new ArrayList<NameValuePair>(1);  
		params.add(new BasicNameValuePair("app_version",  app.APP_VERSION));
		params.add(new BasicNameValuePair("device",  "android"));
		
		//建立HttpPost对象
		HttpPost httpRequest =new HttpPost(getResources().getString(R.string.server_address) + "connect_app.php");
		try {  
	          //发出HTTP request  
	          httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));  
	          //取得HTTP response  
	          HttpResponse httpResponse=new DefaultHttpClient().execute(httpRequest);  
	          HttpEntity resEntity = httpResponse.getEntity();
	          if(resEntity != null){
	              return EntityUtils.toString(resEntity);
	          }
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
		//null lets the handler report the network failure
		return null;
	}
	/**
	 * 线程实现发送数据给服务器
	 */
	class sendPostRunnable implements Runnable{
	    public sendPostRunnable() {
	    }
	 
	    @Override
	    public void run() {
	    	String result = sendPostDataToInternet();
	    	// The message carries result, possibly null, as obj; sendToTarget queues it on the
	    	// main thread for mHandler.
	    	mHandler.obtainMessage(REFRESH_DATA, result).sendToTarget();
	    }
	 
	}
}
