/*
 * Shows one hotel's details, loaded from a server by its id, and offers map, reviews, image
 * viewing, recommend, bookmark and a phone call. Each network step runs on its own thread, posts a
 * form-encoded POST, and hands the response string to mHandler under a message code; the handler
 * then updates views on the main thread. showHotelInfo fills the phone numbers and coordinates
 * that the map and call buttons read later. A call-state listener runs from onCreate until
 * onDestroy, and a finished call longer than app.call_time seconds sends a charge request.
 */
package com.privelor.cuidaili;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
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

public class HotelDetailActivity extends Activity {
	
	/**
	 * Message codes for mHandler. SET_RECOMMEND, SET_BOOKMARK and SET_CLICK also serve as sendData
	 * modes, and that mode is posted back as msg.what, so the sendData switch and the handler
	 * cases must use the same values.
	 */
	final int REFRESH_IMAGE = 1;
	final int GET_DATA = 2;
	final int SET_RECOMMEND = 3;
	final int SET_BOOKMARK = 4;
	final int GET_STATE = 5;
	final int SET_CLICK = 6;
	final int SET_CALL = 16;
	
	/**
	 * Request codes for startActivityForResult. They are matched only in onActivityResult and
	 * never go through mHandler, so their overlap with the message codes does no harm.
	 */
	final int RECOMMEND_LOGIN_ACTIVITY = 1;
	final int BOOKMARK_LOGIN_ACTIVITY = 2;
	
	MainApplication app;
	
	String hotel_id;
	int hotelIdx;
	String hotelPhonenum;
	String realPhonenum;
	double latitude;
	double longitude;
	
	ProgressDialog progressdialog;

	TelephonyManager tManager;
	CustomPhoneStateListener cmp;
	/**
	 * Set on every OFFHOOK callback and read when the call ends to work out its length. It starts
	 * at 0.
	 */
	long startTime = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hotel_detail);
		
		// 초기화
		app = (MainApplication)getApplicationContext();
		// Requires the launching intent to carry the extras hotel_id and hotelIdx.
		Bundle b = getIntent().getExtras();
		hotel_id = b.getString("hotel_id");
		hotelIdx = b.getInt("hotelIdx");
				
		// 버튼들의 이벤트 처리
		int[] viewIds = {
				R.id.btnReturn, R.id.btnMap, R.id.btnReview, R.id.btnRecommend,
				R.id.btn_bookmark, R.id.btn_call 
			};
		
		for (int viewId : viewIds) {
			View view = findViewById(viewId);
			view.setOnClickListener(myClickEvent);
		}
		
		// 호텔을 전화로 검색했을 경우 호텔 전화번호를 클릭했을 경우, 시간을 기록하여 계산한다.
		tManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        cmp = new CustomPhoneStateListener();
        // Registered before any call can start, so a call placed from clickCallBtn is timed from
        // its first OFFHOOK.
        tManager.listen(cmp, PhoneStateListener.LISTEN_CALL_STATE);

		// 데이터를 인터넷상에서 받아서 처리한다.
		loadHotelInfo();
		
		// The bookmark state query sends the user id, so it only runs for a signed-in user.
		if(app.isSignin()) get_hotel_state();
		
		// 조회클릭 처리를 한다.
		Thread click_thread = new Thread(new sendData(SET_CLICK));
		click_thread.start();
	}

	@Override
	protected void onDestroy() {
		// 화면이 닫히면 전화상태 감시를 그만둔다. (통화중 화면이 멈춰있을 때는 계속 감시한다.)
		tManager.listen(cmp, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Returns hotelIdx to the caller. Because this is the last setResult before finish, it
		// replaces the empty result set in onActivityResult.
		Intent resultIntent = new Intent();
		resultIntent.putExtra("hotelIdx", hotelIdx);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	View.OnClickListener myClickEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btnReturn:
					onBackPressed();
					break;
				case R.id.btnMap:
					showMap();
					break;
				case R.id.btnReview:
					showReview();
					break;
				case R.id.btnRecommend:
					clickRecommendBtn();
					break;
				case R.id.btn_bookmark:
					clickBookmarkBtn();
					break;
				case R.id.btn_call:
					clickCallBtn();
	        		break;
				default:
					break;
			}
		}
	};
	
	private void showReview(){
		Intent intent = new Intent(HotelDetailActivity.this, ReviewActivity.class);
		intent.putExtra("unit_id", hotel_id);
		startActivity(intent);
	}
	
	private void showMap(){
		Intent intent = new Intent(HotelDetailActivity.this, MapActivity.class);
		intent.putExtra("latitude", latitude);
		intent.putExtra("longitude", longitude);
		startActivity(intent);
	}
	
	private void clickRecommendBtn() {
		Thread t = new Thread(new sendData(SET_RECOMMEND));
		t.start();
	}
	
	/**
	 * 호텔에 전화를 걸 것이냐를 판단한다.
	 * 전화번호 호출 이벤트를 등록한다.
	 */
	private void clickCallBtn() {
        // The dialog shows tel_num, but the call dials rel_tel_num; both are stored by
        // showHotelInfo.
        AlertDialog.Builder confimDlg = new AlertDialog.Builder(this);
        confimDlg.setMessage(hotelPhonenum).setCancelable(false).setPositiveButton("呼叫",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.parse ("tel:" + realPhonenum));
					startActivity(callIntent);
                }
            }).setNegativeButton("取消",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // 'No'
                    dialog.dismiss();
                }
            });
        AlertDialog alert = confimDlg.create();
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.show();
	}

	private void clickBookmarkBtn() {
		// A signed-out user is sent to login first, and onActivityResult resends the bookmark if
		// login returns RESULT_OK.
		if(!app.isSignin()){
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_unlog), Toast.LENGTH_LONG).show();
			Intent intent = new Intent(HotelDetailActivity.this, LoginActivity.class);
	    	startActivityForResult(intent, BOOKMARK_LOGIN_ACTIVITY);
		}else{
			Thread t = new Thread(new sendData(SET_BOOKMARK));
			t.start();
		}
	}
		
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// See which child activity is calling us back.
    	switch (requestCode) {
	    	// After a successful login the pending action is sent again, now that a user id is
	    	// available.
	    	case RECOMMEND_LOGIN_ACTIVITY:
				if (resultCode == RESULT_OK) {
					Intent resultIntent = new Intent();
					setResult(RESULT_OK, resultIntent);
					
					Thread t = new Thread(new sendData(SET_RECOMMEND));
					t.start();
				}
				break;
	    	case BOOKMARK_LOGIN_ACTIVITY:
	    		if (resultCode == RESULT_OK) {
					Intent resultIntent = new Intent();
					setResult(RESULT_OK, resultIntent);
					
					Thread t = new Thread(new sendData(SET_BOOKMARK));
					t.start();
				}
				break;
	    	default:
	    		break;
    	}
	}
	
    private void get_hotel_state(){
    	Thread t = new Thread(new getHotelStateRunnable());
    	t.start();
    }
    
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case REFRESH_IMAGE:
					// The runnable passes itself as msg.obj, which carries both the target view
					// and the decoded bitmap. A null bitmap (a failed download) leaves the view
					// unchanged.
					showImageRunnable mObj = (showImageRunnable) msg.obj;
					if (mObj.bm != null) {
						mObj.imgView.setImageBitmap(mObj.bm);
					}
					break;
				case GET_DATA:
					// getDataFromInternet returns null on failure, which leads to the network
					// error toast. The loading dialog is dismissed in both cases.
					String result = null;
					if(msg.obj instanceof String) result = (String)msg.obj;
					if(result != null){
						showHotelInfo(result);
					}else{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_internet), Toast.LENGTH_LONG).show();
					}
					
					progressdialog.dismiss();
					break;
				case SET_RECOMMEND:
				case SET_BOOKMARK:
					// sendDataToServer returns "" on failure rather than null, so new
					// JSONObject("") throws and the catch shows the network error toast. After a
					// success the bookmark state is fetched again so the button reflects the
					// change.
					String result1 = null;
					if(msg.obj instanceof String) result1 = (String)msg.obj;
					try{
						if(result1 != null){
							JSONObject resArr = new JSONObject(result1);
							if(resArr.getInt("success") == 1){
								get_hotel_state();
								
								if(msg.what == SET_RECOMMEND)
									Toast.makeText(getApplicationContext(), getString(R.string.success_recommend), Toast.LENGTH_LONG).show();
								else
									Toast.makeText(getApplicationContext(), getString(R.string.success_favorite), Toast.LENGTH_LONG).show();
							}
						}
					}catch(Exception ex){
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_internet), Toast.LENGTH_LONG).show();
					}
					progressdialog.dismiss();
					break;
				case GET_STATE:
					String result2 = null;
					if(msg.obj instanceof String) result2 = (String)msg.obj;
					if(result2 != null)
						showHotelState(result2);
					break;
				case SET_CALL:
					String result3 = null;
					if(msg.obj instanceof String) result3 = (String)msg.obj;
					if(result3 != null){
						try{
							JSONObject resArr = new JSONObject(result3);
							// The reply's retval becomes the user's point value only if the user
							// is still signed in. Parse errors are ignored.
							if(resArr.getInt("success") == 1 && app.isSignin()){
								String point = resArr.getString("retval");
								app.setUserPoint(point);
							}
						}catch(Exception ex){}
					}
					break;
				case SET_CLICK:
					String result4 = null;
					if(msg.obj instanceof String) result4 = (String) msg.obj;
					if(result4 != null){
						try{
							JSONObject resArr = new JSONObject(result4);
							resArr.getInt("success");
						}catch(Exception ex){}
					}
					break;
			}
		}
	};
	
	/**
	 * 대비호텔 자료들을 받는다.
	 */
	private void loadHotelInfo(){
		// 진행 Dialog를 창조한다.
		progressdialog = ProgressDialog.show(this, null, getResources().getText(R.string.loading), false);
		progressdialog.setCancelable(true);

		// 대비호텔 자료들을 받는다.
		Thread t = new Thread(new getDataRunnable());
    	t.start();
	}
	
	/**
	 * 대비호텔 자료들을 받기 위한 클라스
	 */
	class getDataRunnable implements Runnable {
		
		public getDataRunnable() {
		}
		
		@Override
		public void run() {
			// Path relative to the server_address resource, which sendDataToServer and
			// getDataFromInternet both prepend.
			String urlStr = "get_booking_unit_detail_info.php";
			List<NameValuePair> params = new ArrayList<NameValuePair>(1);
			params.add(new BasicNameValuePair("booking_unit_id", hotel_id));
			
			String result = getDataFromInternet(urlStr, params);
			
			// Sent even when result is null, so the handler always dismisses the progress dialog.
			mHandler.obtainMessage(GET_DATA, result).sendToTarget();
		}
	}
	
	/**
	 * 그림을 내리워 ImageView에 현시하기 위한 클라스 
	 */
	class showImageRunnable implements Runnable {
		public ImageView imgView;
		public Bitmap bm;
		private String filePath;

		public showImageRunnable(ImageView imgV, String fileP) {
			imgView = imgV;
			filePath = fileP;
		}

		@Override
		public void run() {
			// Runs on the worker thread; only the handler touches imgView.
			bm = mGetImage(filePath);
            mHandler.obtainMessage(REFRESH_IMAGE, this).sendToTarget();
		}
	}
	
	
	/**
	 * 자료상에 있는 대비호텔 정보를 보여준다.
	 * @param dataStr - 자료
	 */
	private void showHotelInfo(String dataStr) {
		try {
			// 자료를 분석한다.
			JSONObject	resArr = new JSONObject(dataStr);
			
			// Any other success value shows the server's reason text. A missing key or bad JSON
			// lands in the catch and shows the network error toast.
			if(resArr.getInt("success") == 1) {
				String folderStr = resArr.getJSONObject("retval").getString("folder");
				final String imgDetailFolderPath = resArr.getJSONObject("retval").getString("detail");
				
				JSONObject hotelInfo = resArr.getJSONObject("retval").getJSONObject("booking_unit");
				
				// 대비호텔에 현시할 대표사진을 내리운다.
				ImageView imgRes = (ImageView) findViewById(R.id.imgRes);
				new Thread(new showImageRunnable(imgRes, "upload/booking_unit_img/" + folderStr + "/" + hotelInfo.getString("image_path"))).start();
				
				// 대비호텔 명칭
				TextView lblResName = (TextView) findViewById(R.id.lblResName);
				TextView lblTime = (TextView) findViewById(R.id.lblTime);
				TextView lblLocation = (TextView) findViewById(R.id.lblLocation);
				
				lblResName.setText(hotelInfo.getString("name"));
				lblLocation.setText(hotelInfo.getString("address"));
				
				// Stored for clickCallBtn and showMap. Until this reply is handled these fields
				// keep their defaults (null and 0.0).
				hotelPhonenum = hotelInfo.getString("tel_num");
				realPhonenum = hotelInfo.getString("rel_tel_num");
				latitude = hotelInfo.getDouble("latitude");
				longitude = hotelInfo.getDouble("longitude");
				
				// 세부목록에 현시할 사진들
				int[] imgIds = {R.id.tmb_img1, R.id.tmb_img2, R.id.tmb_img3, R.id.tmb_img4, R.id.tmb_img5, R.id.tmb_img6, R.id.tmb_img7, R.id.tmb_img8, R.id.tmb_img9};
				
				final ArrayList<String> detailImgName = new ArrayList<String>();
				// Keys run from tmb_img1 to tmb_img9, while list index i matches imgIds[i], so key
				// tmb_img3 goes to view tmb_img3 at index 2.
				for (int i = 1; i <= 9; i++) {
					detailImgName.add(hotelInfo.getString("tmb_img" + i));
				}
				
				for (int i = 0; i < 9; i++) {
					// An empty name skips that slot: it gets no image and no click listener. The
					// full list of nine, empty names included, is still passed to
					// ImageDetailActivity, so the tag index stays aligned with it.
					if(detailImgName.get(i).compareTo("") != 0){
						ImageView view = (ImageView) findViewById(imgIds[i]);
						
						// The tag keeps the slot index so the shared listener can tell
						// ImageDetailActivity which thumbnail was tapped.
						view.setTag(i);
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(HotelDetailActivity.this, ImageDetailActivity.class);
				    			intent.putExtra("detailImgName", detailImgName);
				    			intent.putExtra("imgDetailFolderPath", imgDetailFolderPath);
				    			intent.putExtra("selectThumbIdx", (Integer)v.getTag());
				    			startActivity(intent);
							}
						});
	
						new Thread(new showImageRunnable(view, "upload/booking_unit_img/" + folderStr + "/" + detailImgName.get(i))).start();
					}
				}
			}else
				Toast.makeText(this.getApplicationContext(), resArr.getString("reason"), Toast.LENGTH_SHORT).show();
	
		} catch (JSONException e) {				
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_internet), Toast.LENGTH_LONG).show();
		}
	}
	
	class getHotelStateRunnable implements Runnable {
		
		public getHotelStateRunnable() {
		}
		
		@Override
		public void run() {
			// HTTP프로토콜에 따라 자료를 주고받고 결과를 받는다.
			List<NameValuePair> params = new ArrayList<NameValuePair>(1);
			String url = "get_bookmark.php";
			params.add(new BasicNameValuePair("usr_id", app.getUserID()));
			params.add(new BasicNameValuePair("unit_id", hotel_id));
			// The same unit_id and type pair is sent by every request here that names this hotel.
			params.add(new BasicNameValuePair("type", "2"));
			
			String result = sendDataToServer(url, params);
			mHandler.obtainMessage(GET_STATE, result).sendToTarget();	
		}
	}
	
	/**
	 * Sets the bookmark button to the bookmarked image and disables it when retval.bookmark is 1;
	 * otherwise it shows the plain image and enables it. A failed or unparsable reply leaves the
	 * button as it is.
	 */
	private void showHotelState(String result) {
		try {
			JSONObject	resArr = new JSONObject(result);
			if(resArr.getInt("success") == 1){
				ImageButton btn_bookmark = (ImageButton)findViewById(R.id.btn_bookmark);
				
				if( resArr.getJSONObject("retval").getInt("bookmark") == 1){
						btn_bookmark.setImageResource(R.drawable.favorited_btn);
						btn_bookmark.setEnabled(false);
				}else {
						btn_bookmark.setImageResource(R.drawable.favorite_btn);
						btn_bookmark.setEnabled(true);
				}
			}
		} catch (Exception ex) {
		}
	}
	
	class sendData implements Runnable {
		int _mode;
		public sendData(int mode) {
			_mode = mode;
		}
		
		@Override
		public void run() {
			// HTTP프로토콜에 따라 자료를 주고받고 결과를 받는다.
			String url = null;
			List<NameValuePair> params = new ArrayList<NameValuePair>(1);
			
			// Only the three modes listed are handled here; the handler later receives the same
			// mode as msg.what.
			switch(_mode){
			case SET_RECOMMEND:
				url = "set_recommend.php";
				params.add(new BasicNameValuePair("unit_id", hotel_id));
				params.add(new BasicNameValuePair("type", "2"));
				break;
			case SET_BOOKMARK:
				url = "set_bookmark.php";
				params.add(new BasicNameValuePair("usr_id", app.getUserID()));
				params.add(new BasicNameValuePair("unit_id", hotel_id));
				params.add(new BasicNameValuePair("type", "2"));
				params.add(new BasicNameValuePair("state", "1"));
				break;
			case SET_CLICK:
				url = "set_click.php";
				params.add(new BasicNameValuePair("unit_id", hotel_id));
				params.add(new BasicNameValuePair("type", "2"));
				break;
			}
			
			String result = sendDataToServer(url, params);
			mHandler.obtainMessage(_mode, result).sendToTarget();	
		}
	}
	
	/**
	 * Returns the response body, or "" when the request fails or has no entity. Callers detect
	 * failure through a JSON parse error, not a null check.
	 */
	private String sendDataToServer(String url, List<NameValuePair> param) {
		HttpPost httpRequest = new HttpPost(getResources().getString(R.string.server_address) + url);
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(param, HTTP.UTF_8));
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			HttpEntity resEntity = httpResponse.getEntity();

			if (resEntity != null) {
				return EntityUtils.toString(resEntity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * 인터네트로부터 그림을 얻는다.
	 * @param fileP - 상대주소
	 * @return - 그림
	 */
	private Bitmap mGetImage(String fileP) {
    	Bitmap returnBm = null;
		try {
			// Built from the image_address resource plus the relative path. Any I/O error returns
			// null, which REFRESH_IMAGE ignores.
			URL url = new URL(getResources().getString(R.string.image_address) + fileP);
			URLConnection conn = url.openConnection();
			conn.connect();
			BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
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
	 * 서버로부터 자료를 받는다.
	 * @param url - 인자로 넘기는 url
	 * @param param - 자료 파라메터들
	 * @return - 가져온 자료
	 */
	private String getDataFromInternet(String url, List<NameValuePair> param){
		    // 인터네트상에서 자료를 내리운다.
	    	HttpPost httpRequest = new HttpPost(getResources().getString(R.string.server_address) + url);
	    	try
	    	{
	    		httpRequest.setEntity(new UrlEncodedFormEntity(param, HTTP.UTF_8));
	    		HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
	    		
	    		HttpEntity resEntity = httpResponse.getEntity();
	    		
	    		if(resEntity != null)
	    			return EntityUtils.toString(resEntity);
	    	}
	    	catch(Exception e)
	    	{
	    		e.printStackTrace();
	    	}
	    	return null;
	}
	
	/**
	 * Posts a call charge for this user and unit to charge_point.php and returns the body, or ""
	 * on failure. The SET_CALL handler reads the updated point value from it.
	 */
	private String sendPhoneNumToInternet(String usr_id, String unit_id){
		// HTTP프로토콜에 따라 자료를 주고받고 결과를 받는다.
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);
		
		params.add(new BasicNameValuePair("charge_type", "call"));
		params.add(new BasicNameValuePair("usr_id", usr_id));
		params.add(new BasicNameValuePair("service_type", "1"));
		params.add(new BasicNameValuePair("unit_id", unit_id));
		
		HttpPost httpRequest = new HttpPost(getResources().getString(R.string.server_address) + "charge_point.php");
		
		try{
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			HttpEntity resEntity = httpResponse.getEntity();
			if(resEntity != null)
				return EntityUtils.toString(resEntity);
		}catch(Exception e){
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * 이 클라스는 전화번호 호출을 처리하는것이다.
	 */
	public class CustomPhoneStateListener extends PhoneStateListener {
		/**
		 * Both start at 0, which is TelephonyManager.CALL_STATE_IDLE, so the first observed call
		 * already has an idle history.
		 */
		int prePrev_state = 0, prev_state = 0;
        
		@Override
        public void onCallStateChanged(int state, String incomingNumber) {
        	if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
        		startTime = System.currentTimeMillis();
            }
        	
        	// Matches only an IDLE, OFFHOOK, IDLE sequence of distinct states, that is, an
        	// outgoing call that has just ended. An incoming call goes RINGING, OFFHOOK, IDLE, so
        	// prePrev_state is RINGING and nothing is charged.
        	if (prePrev_state == TelephonyManager.CALL_STATE_IDLE && prev_state == TelephonyManager.CALL_STATE_OFFHOOK && state == TelephonyManager.CALL_STATE_IDLE) {
        		long curTime = System.currentTimeMillis();
        		
        		if(curTime > startTime){
        			// The duration is rounded down to whole seconds. For example, 4,500 ms gives
        			// 4, and that is charged only if app.call_time is less than 4.
        			int time = ((int)(curTime - startTime))/1000;
            		
    				if(time > app.call_time){
    					Thread t = new Thread(new sendHotelCall(app.getUserID(), hotel_id));
                    	t.start();
                	}
        		}
        	}
        	// Repeated callbacks with the same state do not shift the history, so only real
        	// transitions count toward the three-state pattern.
        	if (state != prev_state) {
        		prePrev_state = prev_state;
        		prev_state = state;
        	}
        }
    }
	
	class sendHotelCall implements Runnable {
		String usr_id, unit_id;
		/**
		 * Captures the user and hotel ids when the call ends, so the request uses the values
		 * current at that moment.
		 */
		public sendHotelCall(String userid, String unitid) {
			usr_id = userid;
			unit_id = unitid;
		}
		
		@Override
		public void run() {
			String result = sendPhoneNumToInternet(usr_id, unit_id);
			mHandler.obtainMessage(SET_CALL, result).sendToTarget();	
		}
	}
}
