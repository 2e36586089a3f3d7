/*
 * Shows one advertisement or event as HTML in a WebView. onCreate reads the intent extras into
 * fields, shows the title and a loading dialog, and starts sendPostRunnable, which picks one of
 * three POST requests by adv_type and sends the raw response to mHandler with adv_type as the
 * message code. The handler closes the dialog, parses the JSON and, on success, passes the HTML to
 * showHtml; otherwise it shows the server's "reason" or a generic internet error. The fields must
 * be set before the thread starts, since the loaders read them.
 */
package com.privelor.cuidaili;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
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

public class EventActivity extends Activity {
	/**
	 * Bound to the main thread's looper because the activity creates it; results from the worker
	 * thread are applied to views here.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			String json = null;
			// Dismissed before the switch, so the dialog closes even for a message code that no
			// case handles.
			progressdialog.dismiss();

			switch ( msg.what ) {
				case GET_LOCATION_ADVER_DATA: {
					if ( msg.obj instanceof String ) {
						json = ( String ) msg.obj;
					}

					if ( json != null ) {
						JSONObject result = null;
						try {
							result = new JSONObject( json );
							if ( result.getInt( "success" ) == 1 ) {
								// Location and class responses carry the HTML directly as the
								// "retval" string.
								String adv_content = result.getString( "retval" );
								showHtml( adv_content );
							}
							else {
								// When success is not 1, the server's "reason" text is shown; a
								// missing "reason" throws and shows the internet error instead.
								Toast.makeText( getApplicationContext(), result.getString( "reason" ), Toast.LENGTH_SHORT ).show();
							}
						} catch ( JSONException e ) {
							Toast.makeText( getApplicationContext(), ( getResources().getString( R.string.err_internet ) ), Toast.LENGTH_LONG )
									.show();
						}
					}
					else {
						Toast.makeText( getApplicationContext(), ( getResources().getString( R.string.err_internet ) ), Toast.LENGTH_LONG )
								.show();
					}
				}
				break;
				
				case GET_CLASS_ADVER_DATA: {
					if ( msg.obj instanceof String ) {
						json = ( String ) msg.obj;
					}

					if ( json != null ) {
						JSONObject result = null;
						try {
							result = new JSONObject( json );
							if ( result.getInt( "success" ) == 1 ) {
								String adv_content = result.getString( "retval" );
								showHtml( adv_content );
							}
							else {
								Toast.makeText( getApplicationContext(), result.getString( "reason" ), Toast.LENGTH_SHORT ).show();
							}
						} catch ( JSONException e ) {
							Toast.makeText( getApplicationContext(), ( getResources().getString( R.string.err_internet ) ), Toast.LENGTH_LONG )
									.show();
						}
					}
					else {
						Toast.makeText( getApplicationContext(), ( getResources().getString( R.string.err_internet ) ), Toast.LENGTH_LONG )
								.show();
					}
				}
				break;
				
				
				case GET_EVENT_ADVER_DATA: {
					if ( msg.obj instanceof String ) {
						json = ( String ) msg.obj;
					}

					if ( json != null ) {
						JSONObject result = null;
						try {
							result = new JSONObject( json );
							if ( result.getInt( "success" ) == 1 ) {
								// Event responses wrap the HTML in a "retval" object under
								// "event_content".
								JSONObject adverInfo = result.getJSONObject( "retval" );
								showHtml( adverInfo.getString( "event_content" ) );
							}
							else {
								Toast.makeText( getApplicationContext(), result.getString( "reason" ), Toast.LENGTH_SHORT ).show();
							}
						} catch ( JSONException e ) {
							Toast.makeText( getApplicationContext(), ( getResources().getString( R.string.err_internet ) ), Toast.LENGTH_LONG )
									.show();
						}
					}
					else {
						Toast.makeText( getApplicationContext(), ( getResources().getString( R.string.err_internet ) ), Toast.LENGTH_LONG )
								.show();
					}
				}
				break;
			}
		}
	};

	/**
	 * Request kinds selected by the "adv_type" extra; each one is also used as the message code of
	 * its response.
	 */
	protected final static int GET_LOCATION_ADVER_DATA = 1;
	protected final static int GET_CLASS_ADVER_DATA = 2;
	protected final static int GET_EVENT_ADVER_DATA = 3;

	MainApplication app;
	ProgressDialog progressdialog;
	/**
	 * Copied from the intent extras in onCreate; which ones are sent depends on the request kind.
	 */
	String adv_id, type, unit_id;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event);

		app = ( MainApplication ) getApplicationContext();

		Bundle b = getIntent().getExtras();

		String subject = b.getString("subject", "");
		// With no "adv_type" extra, the location request is used.
		int adv_type = b.getInt("adv_type", 1);
		adv_id = b.getString("adv_id", "");
		type = b.getString("type", "");
		unit_id = b.getString("unit_id", "");

		TextView lblSubject = ( TextView ) findViewById( R.id.lblTitle );
		lblSubject.setText( subject );
		
		// Cancelling only closes the dialog; the request still completes and its response is still
		// shown.
		progressdialog = ProgressDialog.show( this, null, getResources().getText( R.string.loading ), false );
		progressdialog.setCancelable( true );

		Thread t = new Thread( new sendPostRunnable( adv_type ) );
		t.start();

		findViewById( R.id.btnReturn ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				EventActivity.this.finish();
			}
		} );
	}

	/**
	 * Sends unit_id and type to the event script; returns the body or null on an exception or
	 * missing entity.
	 */
	private String loadEventAdvertise() {
		List<NameValuePair> params = new ArrayList<NameValuePair>( 1 );
		// 傳送的參數
		params.add( new BasicNameValuePair( "unit_id", unit_id ) );
		params.add( new BasicNameValuePair( "type", type ) );
		
		HttpPost httpRequest = new HttpPost( getResources().getString( R.string.server_address ) + "get_event.php" );

		try {
			// 設定字符集
			httpRequest.setEntity( new UrlEncodedFormEntity( params, "UTF-8" ) );
			// 傳送請求並得到回應對象
			HttpResponse httpResponse = new DefaultHttpClient().execute( httpRequest );
			// 得到回應的字串
			HttpEntity resEntity = httpResponse.getEntity();
			if ( resEntity != null ) {
				// 返回收到的 php 訊息字串
				return EntityUtils.toString( resEntity );
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Sends only adv_id to the advertisement script; returns the body or null on failure.
	 */
	private String loadLocationAdvertise() {
		List<NameValuePair> params = new ArrayList<NameValuePair>( 1 );
		// 傳送的參數
		params.add( new BasicNameValuePair( "adv_id", adv_id ) );

		HttpPost httpRequest = new HttpPost( getResources().getString( R.string.server_address ) + "get_advertisement.php" );

		try {
			// 設定字符集
			httpRequest.setEntity( new UrlEncodedFormEntity( params, "UTF-8" ) );
			// 傳送請求並得到回應對象
			HttpResponse httpResponse = new DefaultHttpClient().execute( httpRequest );
			// 得到回應的字串
			HttpEntity resEntity = httpResponse.getEntity();
			if ( resEntity != null ) {
				// 返回收到的 php 訊息字串
				return EntityUtils.toString( resEntity );
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Sends type and, under the key "cls_id", the adv_id field to the class advertisement script;
	 * returns the body or null on failure.
	 */
	private String loadClassAdvertise() {
		List<NameValuePair> params = new ArrayList<NameValuePair>( 1 );
		// 傳送的參數
		params.add( new BasicNameValuePair( "type", type ) );
		params.add( new BasicNameValuePair( "cls_id", adv_id ) );
		
		HttpPost httpRequest = new HttpPost( getResources().getString( R.string.server_address ) + "get_class_adver.php" );

		try {
			// 設定字符集
			httpRequest.setEntity( new UrlEncodedFormEntity( params, "UTF-8" ) );
			// 傳送請求並得到回應對象
			HttpResponse httpResponse = new DefaultHttpClient().execute( httpRequest );
			// 得到回應的字串
			HttpEntity resEntity = httpResponse.getEntity();
			if ( resEntity != null ) {
				// 返回收到的 php 訊息字串
				return EntityUtils.toString( resEntity );
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Worker that runs the request chosen by adv_type and posts the result back to mHandler.
	 */
	class sendPostRunnable implements Runnable {
		int adv_type;

		public sendPostRunnable( int type ) {
			adv_type = type;
		}

		public void run() {
			String result = "";
			// An adv_type other than 1, 2 or 3 sends no request; its message then matches no
			// handler case, so only the dialog is closed.
			switch (adv_type) {
				case GET_LOCATION_ADVER_DATA:
					result = loadLocationAdvertise();
					break;
				case GET_CLASS_ADVER_DATA:
					result = loadClassAdvertise();
					break;
				case GET_EVENT_ADVER_DATA:
					result = loadEventAdvertise();
					break;
			}
			mHandler.obtainMessage( adv_type, result ).sendToTarget(); // 在 result 欄放上返回的字串
		}
	}

	/**
	 * Wraps the HTML fragment in a full page whose CSS stretches each image to the page width with
	 * height auto, keeping its proportions.
	 */
	private void showHtml(String html) {
		String contentHTML = "<!DOCTYPE html>" + "<html lang=\"ja\">"
				+ "<head><meta charset=\"UTF-8\"><style type=\"text/css\">" + "html{margin:0;padding:0;}"
				+ "body {width:100%;margin: 0;padding: 0;}img{max-width: 100%;width: 100%;height: auto;}</style>" + "</head>"
				+ "<body id=\"page\">" + html + "</body></html>";
		
		final WebView eventWebview = ( WebView ) findViewById( R.id.webView );
		eventWebview.getSettings().setJavaScriptEnabled( true );
		eventWebview.getSettings().setBuiltInZoomControls( true );
		eventWebview.getSettings().setSupportZoom( true );
		// Overview mode with a wide viewport fits the page to the screen width, and zoom lets the
		// user enlarge it.
		eventWebview.getSettings().setLoadWithOverviewMode( true );
		eventWebview.getSettings().setUseWideViewPort( true );
		eventWebview.loadDataWithBaseURL( "", contentHTML, "text/html", "UTF-8", "" );
	}
}
