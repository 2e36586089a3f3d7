/*
 * Shows one restaurant that arrives as a JSON string in the intent extras: a header with its
 * photo, a collapsible dish menu, a map with a marker and a walking route, and a review list and
 * form, plus recommend, bookmark and call actions. Each server request runs on a new worker
 * thread. The thread posts the reply string to mHandler under a message code, and handleMessage
 * parses it on the UI thread and updates the views. onCreate must run first, because it fills
 * res_id and the coordinates that every request and the map read. While the screen exists, a
 * phone-state listener watches call state and posts a charge request after a long enough call.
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
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.OverlayManager;
import com.baidu.mapapi.overlayutil.WalkingRouteOverlay;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRoutePlanOption;
import com.baidu.mapapi.search.route.WalkingRouteResult;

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
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the route-plan listener so that walking-route replies from mSearch come back to
 * onGetWalkingRouteResult on this activity.
 */
public class RestaurantDetailActivity extends Activity implements OnGetRoutePlanResultListener {
	/*
	 * Handler的 what 属性
	 */
	final int REFRESH_IMAGE	= 1;
	
	/**
	 * Each code selects one branch of handleMessage. sendData uses SET_RECOMMEND, SET_BOOKMARK and
	 * SET_CLICK both as its mode and as the message code it posts, so those values must stay
	 * distinct.
	 */
	final int FOODLIST_DATA	= 3;
	final int GET_REVIEW_DATA = 4;
	final int SET_RECOMMEND	= 5;
	final int SET_BOOKMARK	= 6;
	final int GET_STATE		= 7;
	final int SEND_REVIEW_DATA = 8;
	final int SET_CLICK = 9;
	
	/**
	 * Posted by sendResCall with the charge reply; it gets its own branch in handleMessage.
	 */
	final int SET_CALL = 16;
	
	/*
	 * ACTIVITY REQUEST CODE
	 */
	final int RECOMMEND_LOGIN_ACTIVITY = 1;
	/**
	 * Request codes matched in onActivityResult, which repeats the matching action once the login
	 * screen returns RESULT_OK.
	 */
	final int BOOKMARK_LOGIN_ACTIVITY = 2;
	
	/*
	 * 上方菜单选项
	 */
	final int FOODLIST_MENU = 0;
	/**
	 * Used as indices into menuBtnIds in refreshMenuState, so their order must match {btnFoodList,
	 * btnMap, btnReview}.
	 */
	final int MAP_MENU		= 1;
	final int REVIEW_MENU	= 2;
	
	/*
	 * 客户评论子菜单
	 */
	final int REVIEW_LIST_TAB = 0;
	/**
	 * Used as indices into menuBtnIds in refreshReviewMenuState, so their order must match
	 * {btnReviewList, btnReviewNew}.
	 */
	final int REVIEW_NEW_TAB  = 1;
	
	
	// 服务器通信对话框
	ProgressDialog progressdialog;
	
	/**
	 * The two star ratings for a new review, held as strings "1" to "5" taken from the tags of the
	 * star views. initNewReview resets both to "5", and sendPostDataToInternet sends them as they
	 * are.
	 */
	String mark1, mark2;
	/**
	 * Restaurant id read from the "id" key of resInfo; it is the unit_id of every request on this
	 * screen.
	 */
	String res_id;
	String resPhonenum;
	/**
	 * Number dialled by the call confirmation dialog, read from "rel_tel_num"; the "tel" value
	 * above is kept separately.
	 */
	String realPhonenum;
	
	/**
	 * Restaurant coordinates from resInfo. If parsing stops before them, both stay 0 and the map
	 * centres on 0,0.
	 */
	double latitude, longitude;
	
	/**
	 * Position passed in by the caller and handed back unchanged in onBackPressed.
	 */
	int resIdx;
	
	MainApplication app;
	
	/**
	 * Replaced by a new list on each successful review load; showReviewList renders whatever it
	 * holds.
	 */
	ArrayList<JSONObject> reviewArray;
	
	/**
	 * Created during field initialisation on the main thread, so every message that a worker
	 * thread posts is handled on the UI thread.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case REFRESH_IMAGE:
				// The worker sends itself as msg.obj. A failed download leaves bm null, and the
				// view keeps its current image.
				showImageRunnable mObj = (showImageRunnable)msg.obj;
				if(mObj.bm != null)
					mObj.imgView.setImageBitmap(mObj.bm);
				break;
			case FOODLIST_DATA:
				{
					String result = null;
					// The instanceof test also turns a null reply into null, so a network failure
					// reaches the error toast instead of a parse.
					if(msg.obj instanceof String)
						result = (String)msg.obj;
					
					if(result != null)
						showFoodListMenu(result);
					else
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_internet), Toast.LENGTH_LONG).show();
					
					progressdialog.dismiss();
				}
				break;
			case GET_REVIEW_DATA:
				{
					String result = null;
					if(msg.obj instanceof String)
						result = (String)msg.obj;
					
					if(result != null) {
						try {
							JSONObject resArr = new JSONObject(result);
							// success == 1 copies every element of "retval" into a fresh list; any
							// other value shows the server's "reason" text instead.
							if(resArr.getInt("success") == 1) {	
								reviewArray = new ArrayList<JSONObject>();
								for (int i=0; i<resArr.getJSONArray("retval").length(); i++) {
									reviewArray.add(resArr.getJSONArray("retval").getJSONObject(i));
								}
								
								showReviewList();
							}
							else {
								Toast.makeText(getApplicationContext(), resArr.getString("reason"), Toast.LENGTH_SHORT).show();			
							}	
						}
						catch(JSONException e){
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_internet), Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_internet), Toast.LENGTH_LONG).show();
					}
					
					progressdialog.dismiss();
				}
				break;
			// Recommend and bookmark share the same parsing. Any failure, including a null reply
			// or bad JSON, ends silently with only the dialog dismissal.
			case SET_RECOMMEND:
			case SET_BOOKMARK:
				{
					String result = null;
					if(msg.obj instanceof String)
						result = (String)msg.obj;
					
					try {
						if(result != null) {
							JSONObject resArr = new JSONObject(result);
							if(resArr.getInt("success") == 1) {						
								if (msg.what == SET_RECOMMEND)
									Toast.makeText(getApplicationContext(), getString(R.string.success_recommend), Toast.LENGTH_LONG).show();
								else {
									// Asks the server for the bookmark state again, so that
									// showResState switches the button to its bookmarked, disabled
									// look.
									get_res_state();
									Toast.makeText(getApplicationContext(), getString(R.string.success_favorite), Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					catch(Exception e){}	
					
					progressdialog.dismiss();
				}
				break;
			case GET_STATE:
				{
					String result = null;
					if(msg.obj instanceof String)
						result = (String)msg.obj;
					
					// A null reply leaves the bookmark button as it is, with no message.
					if(result != null) {
						showResState(result);
					}
				}				
				break;
			case SEND_REVIEW_DATA:
				{
					String result = null;
					if(msg.obj instanceof String)
						result = (String)msg.obj;
					
					// Dismiss before switching tabs, because refreshReviewMenuState reloads
					// reviews through loadReview, which replaces progressdialog with a new dialog.
					// Only an accepted review clears the form; otherwise its text stays.
					progressdialog.dismiss();
					
					if(result != null) {
						try {
							JSONObject resArr = new JSONObject(result);
							if(resArr.getInt("success") == 1) {
								refreshReviewMenuState(REVIEW_LIST_TAB);
								initNewReview();
							}
							else {
								Toast.makeText(getApplicationContext(), resArr.getString("reason"), Toast.LENGTH_SHORT).show();
							}
						}
						catch(JSONException e){
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_internet), Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_internet), Toast.LENGTH_LONG).show();
					}
				}
				break;
			// The click-count reply changes nothing on screen, and parse errors are ignored.
			case SET_CLICK:
				{
					String result = null;
					if(msg.obj instanceof String)
						result = (String)msg.obj;
					
					if(result != null) {
						try {
							JSONObject resArr = new JSONObject(result);
							if(resArr.getInt("success") == 1) {						
								
							}
						}
						catch(Exception e){}	
					}
				}
				break;
			case SET_CALL:
				{
					String result = null;
					if(msg.obj instanceof String)
						result = (String)msg.obj;
					
					if(result != null) {
						try {
							JSONObject resArr = new JSONObject(result);
							// "retval" holds the user's point balance after the charge. It is
							// stored only if the user is still signed in when the reply arrives.
							if(resArr.getInt("success") == 1 && app.isSignin()) {
								String point = resArr.getString("retval");
								app.setUserPoint(point);
							}
						}
						catch(Exception e){}	
					}
				}
				break;
				
			}
		}
	};
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_res_detail);
		
		app = (MainApplication)getApplicationContext();
		
		// The extras carry "resInfo" (a JSON object as text), "resIdx" and "folder". The folder
		// names the image directory on the server.
		Bundle b = this.getIntent().getExtras();
		String resInfoStr = b.getString("resInfo");
		JSONObject resInfo = null;
		try {
			resInfo = new JSONObject(resInfoStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		resIdx = b.getInt("resIdx");
		
		//加载图片
		String folderStr = b.getString("folder");
		ImageView imgRes = (ImageView)findViewById(R.id.imgRes);
		try {
			// The relative path is "upload/res_img/<folder>/<image_path>"; mGetImage puts the
			// image_address resource in front of it.
			Thread t1 = new Thread(new showImageRunnable(imgRes, "upload/res_img/" + folderStr + "/" + resInfo.getString("image_path")));
			t1.start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		//显示餐厅信息
		TextView lblResName = (TextView)findViewById(R.id.lblResName);
		TextView lblResKorName = (TextView)findViewById(R.id.lblResKorName);
		TextView lblTime = (TextView)findViewById(R.id.lblTime);
		TextView lblMinCost = (TextView)findViewById(R.id.lblMinCost);
		TextView lblLocation = (TextView)findViewById(R.id.lblLocation);
		// All reads share one try. A missing key stops the block at that point: if "tel" is
		// absent, for example, res_id is set but both phone numbers and both coordinates keep
		// their defaults.
		try {
			lblResName.setText(resInfo.getString("chn_name"));
			lblResKorName.setText("(" + resInfo.getString("kor_name") + ")");
			lblTime.setText(resInfo.getString("buss_time"));
			lblMinCost.setText(resInfo.getString("min_order_price"));
			lblLocation.setText(resInfo.getString("address"));
			
			res_id = resInfo.getString("id");
			resPhonenum = resInfo.getString("tel");
			realPhonenum = resInfo.getString("rel_tel_num");
			
			latitude = resInfo.getDouble("latitude");
			longitude = resInfo.getDouble("longitude");
		} catch (JSONException e) {
			
		}
		
		//设置按钮事件
		// All these buttons share one listener that dispatches on the view id.
		for(int idx: new int[]{R.id.btnReturn, R.id.btnFoodList, R.id.btnMap, R.id.btnReview, R.id.btnRecommend, R.id.btn_bookmark, R.id.btn_call, 
				R.id.btnReviewList, R.id.btnReviewNew}) {
			View view = findViewById(idx);
			view.setOnClickListener(myClickEvent);
		}
		
		//监听通话状态
		tManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		cmp = new CustomPhoneStateListener();
		// The call-state listener lets the end of a call made from this screen send a charge
		// request. It stays registered while the call covers this screen and is released in
		// onDestroy.
		tManager.listen(cmp, PhoneStateListener.LISTEN_CALL_STATE);
		
		// The star views carry tags "1" to "5". Tapping the one tagged "3" sets mark1 to "3", and
		// the loop fills stars 0 to 2 (i < 3) and empties stars 3 and 4.
		for(int id: new int[]{R.id.btnMark1_1, R.id.btnMark1_2, R.id.btnMark1_3, R.id.btnMark1_4, R.id.btnMark1_5}) {
			findViewById(id).setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					int[] star1 = {R.id.btnMark1_1, R.id.btnMark1_2, R.id.btnMark1_3, R.id.btnMark1_4, R.id.btnMark1_5};
					
					mark1 = (String)v.getTag();
					int nMark1 = Integer.parseInt(mark1);
					for(int i=0; i<5; i++) {
						ImageView starBtn = (ImageView)findViewById(star1[i]);
						
						if (i < nMark1) starBtn.setImageResource(R.drawable.star_icon);
						else starBtn.setImageResource(R.drawable.star_icon_back);
					}
				}
			});
		}
		
		// Same scheme for the second rating, stored in mark2.
		for(int id: new int[]{R.id.btnMark2_1, R.id.btnMark2_2, R.id.btnMark2_3, R.id.btnMark2_4, R.id.btnMark2_5}) {
			findViewById(id).setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					final int[] star2 = {R.id.btnMark2_1, R.id.btnMark2_2, R.id.btnMark2_3, R.id.btnMark2_4, R.id.btnMark2_5};
					
					mark2 = (String)v.getTag();
					int nMark2 = Integer.parseInt(mark2);
					for(int i=0; i<5; i++) {
						ImageView starBtn = (ImageView)findViewById(star2[i]);
						
						if (i < nMark2) starBtn.setImageResource(R.drawable.star_icon);
						else starBtn.setImageResource(R.drawable.star_icon_back);
					}
				}
			});
		}
		
		// A user who is not signed in is sent to the login screen with a plain startActivity, so
		// the review is not resent after login. Otherwise the post runs on a worker thread, and
		// the SEND_REVIEW_DATA branch dismisses the dialog.
		findViewById(R.id.btnReviewSave).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				hideKeyboard();
				
				if(!app.isSignin()) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_unlog), Toast.LENGTH_LONG).show();
					
					Intent intent = new Intent(RestaurantDetailActivity.this, LoginActivity.class);
					startActivity(intent);
				} else {
					progressdialog = ProgressDialog.show(RestaurantDetailActivity.this, null, 
							getResources().getText(R.string.loading), true);
					progressdialog.setCancelable(true);
					Thread t = new Thread(new sendPostRunnable());
					t.start();
				}
			}
		});
		
		EditText txtContent = (EditText)findViewById(R.id.txtContent);
		// Returning false lets the default IME handling run after the keyboard is hidden.
		txtContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (v.getId() == R.id.txtContent && actionId == EditorInfo.IME_ACTION_NEXT) {
					hideKeyboard();
		        }	
				
				return false;
			}
		});
		
		//点击空白处隐藏键盘
		View title_layout = findViewById(R.id.title_layout);
		title_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideKeyboard();
			}
		});
		
		View container_layout = findViewById(R.id.container_layout);
		container_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideKeyboard();
			}
		});
		
		ImageView btnRouter = (ImageView)findViewById(R.id.btnRouter);
		// A user position of exactly 0,0 is taken as unknown, so the route button is hidden and
		// cannot be tapped.
		if(app.latitude == 0 && app.longitude == 0) {
			btnRouter.setVisibility(View.INVISIBLE);
		}
		btnRouter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Plans a walking route from the user's stored position to the restaurant; the
				// reply arrives in onGetWalkingRouteResult.
				PlanNode stNode = PlanNode.withLocation(new LatLng(app.latitude, app.longitude));
				PlanNode enNode = PlanNode.withLocation(new LatLng(latitude, longitude));
				// mSearch is assigned later in onCreate, but it is only read when the button is
				// tapped, after onCreate has finished.
				mSearch.walkingSearch((new WalkingRoutePlanOption()).from(stNode).to(enNode));
			}
		});
		
		//初始化地图
		mMapView = (MapView)findViewById(R.id.bmapView);
		mMapView.showZoomControls(false);
		mBaiduMap = mMapView.getMap();
		
		LatLng cenpt = new LatLng(latitude, longitude);
		// Centres the map on the restaurant at zoom level 14.
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(cenpt).zoom(14).build());
		mBaiduMap.setMapStatus(mMapStatusUpdate);
		
		//标识
		LatLng point = new LatLng(latitude, longitude);
		BitmapDescriptor bitmap = BitmapDescriptorFactory
		    .fromResource(R.drawable.icon_marker);
		OverlayOptions option = new MarkerOptions()
		    .position(point)
		    .icon(bitmap);

		// Kept so that a successful route search can remove this marker before it draws the route.
		curMarker = mBaiduMap.addOverlay(option);
		
		// 初始化搜索模块，注册事件监听
		mSearch = RoutePlanSearch.newInstance();
		mSearch.setOnGetRoutePlanResultListener(this);
		
		// Opens the food tab and starts the first menu download, so the food list is what the user
		// sees first.
		loadFoodListMenu();
		
		// The bookmark query needs the user id, so it runs only for a signed-in user.
		if(app.isSignin())
			get_res_state();
		
		// Posts the click count on every opening of the screen, signed in or not.
		Thread t3 = new Thread(new sendData(SET_CLICK));
		t3.start();
	}

	/**
	 * Sets RESULT_OK with resIdx so the caller knows which restaurant was shown. This replaces any
	 * result that onActivityResult set earlier without resIdx.
	 */
	@Override
	public void onBackPressed() {
		Intent resultIntent = new Intent ();
		resultIntent.putExtra("resIdx", resIdx);
		setResult(RESULT_OK, resultIntent);
		
		hideKeyboard();
		finish();
	}
	
	/**
	 * One listener for all the header and tab buttons, dispatching on the view id.
	 */
	View.OnClickListener myClickEvent = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.btnReturn:
				onBackPressed();
				break;
			case R.id.btnFoodList:
				loadFoodListMenu(); 
				break;
			case R.id.btnMap:
				showMapMenu();
				break;
			case R.id.btnReview:
				showReviewMenu();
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
			case R.id.btnReviewList:
				refreshReviewMenuState(REVIEW_LIST_TAB);
				break;
			case R.id.btnReviewNew:
				refreshReviewMenuState(REVIEW_NEW_TAB);
				break;
			}
		}
	};
	
	/**
	 * Makes the chosen top tab bold and red with its underline shown, resets the other two, and
	 * shows only the matching container. Each tab view must contain children tagged "menuLabel"
	 * and "menuLine". Choosing the review tab also reloads the review list and resets the
	 * new-review form.
	 */
	private void refreshMenuState(int selectMenu) {
		int menuBtnIds[] = {R.id.btnFoodList, R.id.btnMap, R.id.btnReview};
		
		hideKeyboard();
		
		for(int i=0; i<3; i++) {
			View menuView = findViewById(menuBtnIds[i]);
			TextView menuLabel = (TextView)menuView.findViewWithTag("menuLabel");
			View menuLine = menuView.findViewWithTag("menuLine");
			
			if(i==selectMenu) {
				menuLabel.setTypeface(null, Typeface.BOLD);
				menuLabel.setTextColor(Color.parseColor("#FFE50012"));
				menuLine.setVisibility(View.VISIBLE);
			}
			else {
				menuLabel.setTypeface(null, Typeface.NORMAL);
				menuLabel.setTextColor(Color.parseColor("#FF231815"));
				menuLine.setVisibility(View.INVISIBLE);
			}
		}
		
		View foodlist_layout = findViewById(R.id.foodlist_layout);
		View map_container = findViewById(R.id.map_container);
		View review_container = findViewById(R.id.review_container);
		switch(selectMenu) {
		case FOODLIST_MENU:
			foodlist_layout.setVisibility(View.VISIBLE);
			map_container.setVisibility(View.INVISIBLE);
			review_container.setVisibility(View.INVISIBLE);
			break;
		case MAP_MENU:
			foodlist_layout.setVisibility(View.INVISIBLE);
			map_container.setVisibility(View.VISIBLE);
			review_container.setVisibility(View.INVISIBLE);
			break;
		case REVIEW_MENU:
			foodlist_layout.setVisibility(View.INVISIBLE);
			map_container.setVisibility(View.INVISIBLE);
			review_container.setVisibility(View.VISIBLE);
			
			refreshReviewMenuState(REVIEW_LIST_TAB);
			
			initNewReview();
			break;
		}
	}
	
	/**
	 * Clears the text and fills all ten stars, so the shown stars match the "5" that both ratings
	 * are reset to.
	 */
	private void initNewReview() {
		EditText txtContent = (EditText)findViewById(R.id.txtContent);
		txtContent.setText("");
		
		int[] star1 = {R.id.btnMark1_1, R.id.btnMark1_2, R.id.btnMark1_3, R.id.btnMark1_4, R.id.btnMark1_5};
		int[] star2 = {R.id.btnMark2_1, R.id.btnMark2_2, R.id.btnMark2_3, R.id.btnMark2_4, R.id.btnMark2_5};
		for(int starId: star1) {
			ImageView starBtn = (ImageView)findViewById(starId);
			starBtn.setImageResource(R.drawable.star_icon);
		}
		for(int starId: star2) {
			ImageView starBtn = (ImageView)findViewById(starId);
			starBtn.setImageResource(R.drawable.star_icon);
		}
		
		mark2 = mark1 = "5";
	}
	
	/**
	 * Colours the chosen sub-tab label and shows its layout. Each time the list tab is chosen,
	 * loadReview starts a new request and shows a new dialog.
	 */
	private void refreshReviewMenuState(int selectMenu) {
		int menuBtnIds[] = {R.id.btnReviewList, R.id.btnReviewNew};
		
		hideKeyboard();
		
		for(int i=0; i<2; i++) {
			View menuView = findViewById(menuBtnIds[i]);
			TextView menuLabel = (TextView)menuView.findViewWithTag("label");
			
			if(i == selectMenu) {
				menuLabel.setTextColor(Color.parseColor("#FFFDD32A"));
			}
			else {
				menuLabel.setTextColor(Color.parseColor("#FFFFFFFF"));
			}
		}
		
		View reviewlist_layout = findViewById(R.id.reviewlist_layout);
		View reviewnew_layout = findViewById(R.id.reviewnew_layout);
		switch(selectMenu) {
		case REVIEW_LIST_TAB:
			reviewlist_layout.setVisibility(View.VISIBLE);
			reviewnew_layout.setVisibility(View.INVISIBLE);
			
			loadReview();
			
			break;
		case REVIEW_NEW_TAB:
			reviewlist_layout.setVisibility(View.INVISIBLE);
			reviewnew_layout.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * Selects the food tab before the download starts. The dialog is cancelable, but cancelling it
	 * does not stop the worker thread, whose reply is still rendered.
	 */
	private void loadFoodListMenu() {
		refreshMenuState(FOODLIST_MENU);
		progressdialog = ProgressDialog.show(RestaurantDetailActivity.this, null, 
				getResources().getText(R.string.loading), false);
		progressdialog.setCancelable(true);
		Thread t = new Thread(new getFoodListRunnable());
		t.start();
	}
	
	/**
	 * Fetches the dish list for res_id and posts the raw reply, or null, as FOODLIST_DATA.
	 */
	class getFoodListRunnable implements Runnable {
		public void run() {
			String urlStr = "get_food_list.php";
			
			List<NameValuePair> params = new ArrayList<NameValuePair>(1);
			params.add(new BasicNameValuePair("res_id", "" + res_id));
			
			String result = callServerAPI(urlStr, params);
			
			mHandler.obtainMessage(FOODLIST_DATA, result).sendToTarget();
		}
	}
	
	/**
	 * One dish category: its server id, its name, and the dish objects in server order.
	 */
	private class foodClass {
		String foodClsID;
		String foodClsName;
		ArrayList<JSONObject> foodArray;
		
		public foodClass() {
			foodClsName = "";
			foodArray = new ArrayList<JSONObject>();
		}
	}
	
	/**
	 * Expects {success, retval: {folder, food_list_info: [{food_cls_id, food_cls_name, food_list:
	 * [...]}]}}. A category is added only once it is fully read, so a JSON error part-way keeps
	 * and renders the categories read before it. If success is not 1, nothing is parsed and the
	 * list is simply cleared.
	 */
	private void showFoodListMenu(String dataStr) {
		ArrayList<foodClass> foodAllArray = new ArrayList<foodClass>();
		String folderStr = null;
		
		try {
			JSONObject resArr = new JSONObject(dataStr);
			if(resArr.getInt("success") == 1) {	
				folderStr = resArr.getJSONObject("retval").getString("folder");
				JSONArray retvalArray = resArr.getJSONObject("retval").getJSONArray("food_list_info");
				
				for(int i=0; i<retvalArray.length(); i++) {
					 foodClass tmp = new foodClass();
					 tmp.foodClsID = retvalArray.getJSONObject(i).getString("food_cls_id");
					 tmp.foodClsName = retvalArray.getJSONObject(i).getString("food_cls_name");
					 tmp.foodArray = new ArrayList<JSONObject>();
					 for(int j=0; j<retvalArray.getJSONObject(i).getJSONArray("food_list").length(); j++) {
						 tmp.foodArray.add(retvalArray.getJSONObject(i).getJSONArray("food_list").getJSONObject(j));
					 }
					 
					 foodAllArray.add(tmp);
				}
			}
		}
		catch(JSONException e) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_internet), Toast.LENGTH_LONG).show();
		}
		
		LinearLayout foodlist_container = (LinearLayout)findViewById(R.id.foodlist_container);
		// Clears earlier content, because every tap on the food tab reloads the menu.
		foodlist_container.removeAllViews();
		
		for(foodClass cls : foodAllArray) {			
			View food_class_title = View.inflate(RestaurantDetailActivity.this, R.layout.food_class_title, null);
			TextView classLabel = (TextView)food_class_title.findViewById(R.id.lblClassName);
			// The category named "TOPMENU" is shown under a fixed label, starts expanded and uses
			// the two-column picture layout.
			classLabel.setText(cls.foodClsName.equals("TOPMENU")?"主打推荐" : cls.foodClsName);
			ImageView btnFoodCls = (ImageView)food_class_title.findViewById(R.id.btnFoodCls);
			// The toggle id is the category id plus 10000 and its container id is the category id
			// plus 20000, so the click handler finds the container by adding 10000. For category
			// 7: toggle 10007, container 20007.
			btnFoodCls.setId(Integer.parseInt(cls.foodClsID) + 10000);
			foodlist_container.addView(food_class_title);
			
			if(cls.foodClsName.equals("TOPMENU")) {
				btnFoodCls.setImageResource(R.drawable.food_down_icon);
				btnFoodCls.setTag("down");
			}
			else {
				btnFoodCls.setImageResource(R.drawable.food_up_icon);
				btnFoodCls.setTag("up");
			}
			
			LinearLayout menuContainer = new LinearLayout(RestaurantDetailActivity.this);
			menuContainer.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT ,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			
			if(cls.foodClsName.equals("TOPMENU")) {			
				// Places two dishes per row, stepping i by 2. Five dishes give rows (0,1), (2,3)
				// and (4), and the second slot of the last row is hidden.
				for( int i=0; i<cls.foodArray.size(); i+=2 ){
					View itemContainers = View.inflate(RestaurantDetailActivity.this, R.layout.food_picture_list, null);
					int[] classItemIds = {R.id.classItem1, R.id.classItem2};
					int[] classImgIds = {R.id.classImg1, R.id.classImg2};
					int[] classNameIds = {R.id.lblFoodName1, R.id.lblFoodName2};
					int[] classCostIds = {R.id.lblFoodCost1, R.id.lblFoodCost2};
					
					for(int j=0; j<2; j++) {
						ViewGroup itemContainer = (ViewGroup)itemContainers.findViewById(classItemIds[j]);
						if(i+j < cls.foodArray.size()) {
							ImageView itemImg = (ImageView)itemContainer.findViewById(classImgIds[j]);
							int position = i + j;
							try {
								JSONObject food_info = cls.foodArray.get(position);
								Thread t1 = new Thread(new showImageRunnable(itemImg, "upload/food_img/" + 
										folderStr + "/" + food_info.getString("image_path")));
								t1.start();
								TextView lblFoodName = (TextView)itemContainer.findViewById(classNameIds[j]);
								lblFoodName.setText(food_info.getString("name"));
								TextView lblFoodCost = (TextView)itemContainer.findViewById(classCostIds[j]);
								lblFoodCost.setText(food_info.getString("price"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
						} else {
							// INVISIBLE rather than GONE, so a lone dish keeps the width of a half
							// row.
							itemContainer.setVisibility(View.INVISIBLE);
						}
					}
					menuContainer.addView(itemContainers, lp);
				}
			}
			else {
				for(int i=0; i<cls.foodArray.size(); i++) {
					JSONObject foodlist = cls.foodArray.get(i);
					
					View food_normal_list = View.inflate(RestaurantDetailActivity.this, R.layout.food_normal_list, null);
					
					TextView lblFoodName = (TextView)food_normal_list.findViewById(R.id.lblFoodName);
					TextView lblFoodCost = (TextView)food_normal_list.findViewById(R.id.lblFoodCost);
					ImageView food_div_line = (ImageView)food_normal_list.findViewById(R.id.food_div_line);
					// Hides the divider under the last dish of a category.
					if(i == cls.foodArray.size() - 1)
						food_div_line.setVisibility(View.INVISIBLE);
					
					try {
						lblFoodName.setText(foodlist.getString("name"));
						lblFoodCost.setText(foodlist.getString("price"));
					} catch (JSONException e) {
						
					}
					
					menuContainer.addView(food_normal_list, lp);
				}
				// Non-top categories start collapsed, matching the "up" tag set on their toggle
				// above.
				menuContainer.setVisibility(View.GONE);
			}
			menuContainer.setId(Integer.parseInt(cls.foodClsID) + 20000);
			foodlist_container.addView(menuContainer);
			
			btnFoodCls.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					View menuContainer = findViewById(v.getId() + 20000 - 10000);
					ImageView btnFoodCls = (ImageView)v;
					// The tag holds the toggle state: "up" means collapsed and "down" means
					// expanded. Each tap flips both the icon and the container's visibility.
					String status = (String)btnFoodCls.getTag();
					if(status.equals("up")) {
						btnFoodCls.setImageResource(R.drawable.food_down_icon);
						btnFoodCls.setTag("down");
						
						menuContainer.setVisibility(View.VISIBLE);
					}
					else {
						btnFoodCls.setImageResource(R.drawable.food_up_icon);
						btnFoodCls.setTag("up");
						
						menuContainer.setVisibility(View.GONE);
					}
					
				}
			});
		}
	}
	
	private void showMapMenu() {
		refreshMenuState(MAP_MENU);
	}
	
	private void showReviewMenu() {
		refreshMenuState(REVIEW_MENU);
	}
	
	/**
	 * Sends the recommendation with no sign-in check; the request carries only the restaurant id.
	 */
	private void clickRecommendBtn() {
		Thread t = new Thread(new sendData(SET_RECOMMEND));
		t.start();
	}
	
	/**
	 * The dialog cannot be cancelled, so the user must choose. ACTION_CALL dials realPhonenum
	 * straight away rather than opening the dialer, and the phone-state listener then times the
	 * call.
	 */
	private void clickCallBtn() {
		AlertDialog.Builder confimDlg = new AlertDialog.Builder(RestaurantDetailActivity.this);
		confimDlg.setMessage(getResources().getString(R.string.alert_call)).setCancelable(false)
				.setPositiveButton("呼叫", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 呼出操作
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri.parse("tel:"+realPhonenum));
						startActivity(callIntent);
						
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		AlertDialog alert = confimDlg.create();
		// The window feature has to be requested before show.
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alert.show();
	}
	
	/**
	 * Sends a signed-out user to login for a result; onActivityResult then sends the bookmark if
	 * login succeeds.
	 */
	private void clickBookmarkBtn() {
		if(!app.isSignin()) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_unlog), Toast.LENGTH_LONG).show();
			
			Intent intent = new Intent(RestaurantDetailActivity.this, LoginActivity.class);
			startActivityForResult(intent, BOOKMARK_LOGIN_ACTIVITY);
		} else {
			Thread t = new Thread(new sendData(SET_BOOKMARK));
			t.start();
		}
	}
	
	/**
	 * The mode selects the endpoint and parameters and is posted back as the message code, so each
	 * reply reaches its own branch of handleMessage. The shown code creates it only with
	 * SET_RECOMMEND, SET_BOOKMARK and SET_CLICK.
	 */
	class sendData implements Runnable {
		int _mode;
		
		public sendData(int mode) {
			_mode = mode;
		}
		
		public void run() {
			String url = null;
			List<NameValuePair> params = new ArrayList<NameValuePair>(1);

			switch (_mode) {
			case SET_RECOMMEND:
				url = "set_recommend.php";
				params.add(new BasicNameValuePair("unit_id", res_id));
				params.add(new BasicNameValuePair("type", "1"));
				break;
			case SET_BOOKMARK:
				url = "set_bookmark.php";
				params.add(new BasicNameValuePair("usr_id", app.getUserID()));
				params.add(new BasicNameValuePair("unit_id", res_id));
				params.add(new BasicNameValuePair("type", "1"));
				// Every unit request in this screen sends type "1"; state "1" is only part of the
				// bookmark request.
				params.add(new BasicNameValuePair("state", "1"));
				break;
			case SET_CLICK:
				url = "set_click.php";
				params.add(new BasicNameValuePair("unit_id", res_id));
				params.add(new BasicNameValuePair("type", "1"));
			// SET_CLICK falls through into default, which only breaks, so its parameters stay as
			// set.
			default:
				break;
			}

			
			String result = callServerAPI(url, params);

			mHandler.obtainMessage(_mode, result).sendToTarget();
		}
	}
	
	/**
	 * After a successful login this sets a bare RESULT_OK for the caller and repeats the action
	 * that needed the login.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
		case RECOMMEND_LOGIN_ACTIVITY:
			if(resultCode == RESULT_OK) {
				Intent resultIntent = new Intent ();
				setResult(RESULT_OK, resultIntent);
				
				Thread t = new Thread(new sendData(SET_RECOMMEND));
				t.start();
			}
			break;
		case BOOKMARK_LOGIN_ACTIVITY:
			if(resultCode == RESULT_OK) {
				Intent resultIntent = new Intent ();
				setResult(RESULT_OK, resultIntent);
				
				Thread t = new Thread(new sendData(SET_BOOKMARK));
				t.start();
			}
			break;
		}
	}
	
	/**
	 * Asks whether the current user has bookmarked this restaurant; showResState reads the
	 * "bookmark" flag from the reply.
	 */
	class getResStateRunnable implements Runnable {
		public void run() {
			List<NameValuePair> params = new ArrayList<NameValuePair>(1);
			
			String url = "get_bookmark.php";
			params.add(new BasicNameValuePair("usr_id", "" + app.getUserID()));
			params.add(new BasicNameValuePair("unit_id", "" + res_id));
			params.add(new BasicNameValuePair("type", "1"));
			
			String result = callServerAPI(url, params);
			
			mHandler.obtainMessage(GET_STATE, result).sendToTarget();
		}
	}
	
	private void get_res_state() {
		Thread t = new Thread(new getResStateRunnable());
		t.start();
	}
	
	/*
	 * 显示图片子线程函数
	 */
	class showImageRunnable implements Runnable {
		private String filePath;
		public ImageView imgView;
		public Bitmap bm;
		
		public showImageRunnable(ImageView imgV, String fileP) {
			imgView = imgV;
			filePath = fileP;
		}
		
		public void run() {
			bm = mGetImage(filePath);
			mHandler.obtainMessage(REFRESH_IMAGE, this).sendToTarget();
		}
	}
	
	/**
	 * Downloads from the image_address resource plus the relative path. It returns null when the
	 * URL is malformed, the read fails or BitmapFactory cannot decode the bytes.
	 */
	private Bitmap mGetImage(String fileP) { 
		Bitmap returnBm = null; 
		try { 
			//设置路径 
			URL url = new URL(getResources().getString(R.string.image_address) + fileP);
			//打开一个http连接 
			URLConnection conn = url.openConnection(); 
			//打开一个缓冲存取字段的输入流
			conn.connect(); 
			BufferedInputStream bis = new BufferedInputStream(conn.getInputStream()); 
			//将字段转化为Bitmap类型 
			returnBm = BitmapFactory.decodeStream(bis);
			
			bis.close(); 
		}catch (MalformedURLException e) { 
			e.printStackTrace(); 
		} catch (IOException e) { 
			e.printStackTrace(); 
		} 
		return returnBm; 
	}
	
	/**
	 * Replaces progressdialog with a new dialog; the GET_REVIEW_DATA branch dismisses it.
	 */
	private void loadReview() {
		progressdialog = ProgressDialog.show(RestaurantDetailActivity.this, null, 
				getResources().getText(R.string.loading), true);
		progressdialog.setCancelable(true);
		
		Thread t = new Thread(new getReviewDataRunnable());
		t.start();
	}
	
	class getReviewDataRunnable implements Runnable {
		public void run() {
			String urlStr = "get_review_info.php";
			
			List<NameValuePair> params = new ArrayList<NameValuePair>(1);
			params.add(new BasicNameValuePair("unit_id", res_id));
			params.add(new BasicNameValuePair("type", "1"));
			
			String result = callServerAPI(urlStr, params);
			
			mHandler.obtainMessage(GET_REVIEW_DATA, result).sendToTarget();
		}
	}
	
	/**
	 * Returns null when the request throws or the response has no body, so callers can tell a
	 * network failure from a reply.
	 */
	private String callServerAPI(String url, List<NameValuePair> params) {
		// Each call builds a new DefaultHttpClient and sends the parameters form-encoded as UTF-8.
		String result = null;
		
		HttpPost httpRequest = new HttpPost(
				getResources().getString(R.string.server_address) + url);
		
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			
			// 声明使用HTTP POST方式
			HttpClient httpClient = new DefaultHttpClient();
			// 发出HTTP request
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			HttpEntity resEntity = httpResponse.getEntity();
			if (resEntity != null) {
				result = EntityUtils.toString(resEntity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Rebuilds the whole list from reviewArray. A JSONException on one review leaves that row
	 * partly filled, but the row is still added.
	 */
	private void showReviewList() {
		LinearLayout layoutFeedbacks = (LinearLayout)findViewById(R.id.layoutContainer);
		
		layoutFeedbacks.removeAllViews();
		
		for(int i=0; i<reviewArray.size(); i++) {
			FrameLayout reviewItem = (FrameLayout)View.inflate(RestaurantDetailActivity.this, R.layout.review_res_item, null);
			TextView lblUsername = (TextView)reviewItem.findViewById(R.id.lblUsername);
			TextView lblFeedback = (TextView)reviewItem.findViewById(R.id.lblFeedback);
			TextView lblDate = (TextView)reviewItem.findViewById(R.id.lblDate);
			RatingBar ratingBar = (RatingBar)reviewItem.findViewById(R.id.ratingBar);
			
			try {
				String phonestr = reviewArray.get(i).getString("phone_num");
				
				try {
					// Shows six asterisks and the last four characters: "13812345678" becomes
					// "******5678". A number shorter than four characters makes substring throw,
					// so the full number follows the asterisks instead.
					lblUsername.setText("******" + phonestr.substring(phonestr.length() - 4));
				}
				catch(Exception e) {
					lblUsername.setText("******" + phonestr);
				}
				lblFeedback.setText(reviewArray.get(i).getString("content"));
				lblDate.setText(reviewArray.get(i).getString("wdate"));
				
				float mark1 = Float.parseFloat(reviewArray.get(i).getString("mark1"));
				float mark2 = Float.parseFloat(reviewArray.get(i).getString("mark2"));
				
				// The shown rating is the mean of the two marks: a review with 4 and 5 shows 4.5
				// stars.
				float mark = (mark1+mark2)/2;
				ratingBar.setRating(mark);
			} catch (JSONException e) {
			}
			
			layoutFeedbacks.addView(reviewItem);
		}
	}
	
	/**
	 * Posts the review on a worker thread; a null reply means the request failed.
	 */
	class sendPostRunnable implements Runnable {
		public void run() {
			String result = sendPostDataToInternet();
			
			mHandler.obtainMessage(SEND_REVIEW_DATA, result).sendToTarget();
		}
	}
	
	/**
	 * Reads the review text and both current ratings when the worker runs, so all three go out as
	 * they are at that moment. It returns null when the request throws or the reply has no body.
	 */
	private String sendPostDataToInternet() {
		EditText txtContent = (EditText)findViewById(R.id.txtContent);
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);
		params.add(new BasicNameValuePair("unit_id", res_id));
		params.add(new BasicNameValuePair("usr_id", app.getUserID()));
		params.add(new BasicNameValuePair("mark1", mark1));
		params.add(new BasicNameValuePair("mark2", mark2));
		params.add(new BasicNameValuePair("content", txtContent.getText().toString()));
		params.add(new BasicNameValuePair("type", "1"));
		
		String result = null;
		
		HttpPost httpRequest = new HttpPost(
				getResources().getString(R.string.server_address) + "insert_review.php");
		
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			// 声明使用HTTP POST方式
			HttpClient httpClient = new DefaultHttpClient();
			// 发出HTTP request
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			HttpEntity resEntity = httpResponse.getEntity();
			if (resEntity != null) {
				result = EntityUtils.toString(resEntity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * A bookmarked restaurant shows the filled icon, and its button is disabled so it cannot be
	 * bookmarked twice. Any parse error leaves the button unchanged.
	 */
	private void showResState(String result) {
		try {
			JSONObject resArr = new JSONObject(result);
			if(resArr.getInt("success") == 1) {
				ImageButton btn_bookmark = (ImageButton)findViewById(R.id.btn_bookmark);
				if(resArr.getJSONObject("retval").getInt("bookmark") == 1){
					btn_bookmark.setImageResource(R.drawable.favorited_btn);
					btn_bookmark.setEnabled(false);
				} else {
					btn_bookmark.setImageResource(R.drawable.favorite_btn);
					btn_bookmark.setEnabled(true);
				}
			}
		}
		catch(Exception e) {}
	}
	
	// 服务器通信函数 -- 通话计费
	private String sendPhoneNumToInternet(String usr_id, String unit_id) {		
		// 添加要传递的参数
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);
		params.add(new BasicNameValuePair("charge_type", "call"));
		params.add(new BasicNameValuePair("usr_id", usr_id));
		params.add(new BasicNameValuePair("service_type", "1"));
		params.add(new BasicNameValuePair("unit_id", unit_id));
		
		// This result starts as a non-null string, unlike callServerAPI, so a failed request
		// reaches the handler as a String.
		String result = "";
		
		HttpPost httpRequest = new HttpPost(
				getResources().getString(R.string.server_address) + "charge_point.php");
		
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			// 声明使用HTTP POST方式
			HttpClient httpClient = new DefaultHttpClient();
			// 发出HTTP request
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			HttpEntity resEntity = httpResponse.getEntity();
			if (resEntity != null) {
				result = EntityUtils.toString(resEntity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Holds the user and restaurant ids captured when the call ends, and posts the charge reply as
	 * SET_CALL.
	 */
	class sendResCall implements Runnable {
		String usr_id;
		String unit_id;
		
		public sendResCall(String userid, String unitid) {
			usr_id = userid;
			unit_id = unitid;
		}
		
		public void run() {
			String result = sendPhoneNumToInternet(usr_id, unit_id);
			
			mHandler.obtainMessage(SET_CALL, result).sendToTarget();
		}
	}
	
	/**
	 * Set on every change to OFFHOOK; it marks the start of the call being timed.
	 */
	long startTime = 0;
	
	/**
	 * Remembers the last two distinct call states. Both start at 0, the value of CALL_STATE_IDLE,
	 * so the first call after registration can count.
	 */
	public class CustomPhoneStateListener extends PhoneStateListener {
	    int prev_state = 0;
	    int prePrev_state = 0;

	    @Override
	    public void onCallStateChanged(int state, String incomingNumber) {
	        if(state == TelephonyManager.CALL_STATE_OFFHOOK){
	        	startTime = System.currentTimeMillis();
	        }
	        
	        // Charges only on the sequence IDLE, OFFHOOK, IDLE. An incoming call passes through
	        // RINGING and does not match.
	        if (prePrev_state == TelephonyManager.CALL_STATE_IDLE
	                && prev_state == TelephonyManager.CALL_STATE_OFFHOOK
	                && state == TelephonyManager.CALL_STATE_IDLE) {
	            long curTime = System.currentTimeMillis();
	            
	            if(curTime > startTime) {
	            	// Duration in whole seconds: OFFHOOK at 1000 ms and IDLE at 66000 ms give 65.
	            	// The charge is sent only if this is greater than app.call_time.
	            	int time = (int)(curTime - startTime) / 1000;
	            	if(time > app.call_time) {
	            		Thread t = new Thread(new sendResCall(app.getUserID(), res_id));
						t.start();
	            	}
	            }
	            
	        }
	        // Only a real change shifts the history, so a repeated IDLE report does not push the
	        // OFFHOOK out.
	        if (state != prev_state) {
	            prePrev_state = prev_state;
	            prev_state = state;
	        }
	    }
	}
	
	TelephonyManager tManager;
	CustomPhoneStateListener cmp;
	
	/**
	 * Unregisters the call listener so that it stops receiving call states once the screen is
	 * gone.
	 */
	@Override
	protected void onDestroy() {
		tManager.listen(cmp, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}
	
	/**
	 * Does nothing when no view has focus, because the window token comes from the focused view.
	 */
	private void hideKeyboard() {
		InputMethodManager inputManager = 
		        (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		if(getCurrentFocus() != null)
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
		            InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/* 百度地图 */
	MapView mMapView = null;
	BaiduMap mBaiduMap = null;

	RoutePlanSearch mSearch = null;    // 搜索模块
	RouteLine route = null;
	OverlayManager routeOverlay = null;
	boolean useDefaultIcon = false;
	Overlay curMarker = null;
	
	/**
	 * A missing or failed result shows the toast. Only NO_ERROR reaches the drawing block below.
	 */
	@Override
	public void onGetWalkingRouteResult(WalkingRouteResult result) {
		//获取步行线路规划结果
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(RestaurantDetailActivity.this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
		}
		// No result or an ambiguous start or end point returns here, and any other failure skips
		// the block below, so the map stays as it was.
		if (result == null || result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
			//起终点或途经点地址有岐义
			return;
		}
		
		if (result.error == SearchResult.ERRORNO.NO_ERROR) {
			// Removes the restaurant marker before the route is drawn.
			curMarker.remove();
			// Only the first route line the search returns is drawn.
			route = result.getRouteLines().get(0);
			WalkingRouteOverlay overlay = new MyWalkingRouteOverlay(mBaiduMap);
			// Marker taps on the map go to the route overlay from now on.
			mBaiduMap.setOnMarkerClickListener(overlay);
			routeOverlay = overlay;
			overlay.setData(result.getRouteLines().get(0));
			overlay.addToMap();
			overlay.zoomToSpan();
		}
	}
	
	/**
	 * Only walking searches are started here, so the transit and driving replies need no handling.
	 */
	@Override
	public void onGetTransitRouteResult(TransitRouteResult result) {}
	@Override
	public void onGetDrivingRouteResult(DrivingRouteResult result) {}
	
	/**
	 * Supplies the start and end icons to the walking overlay. With useDefaultIcon false, both
	 * methods return null.
	 */
	private class MyWalkingRouteOverlay extends WalkingRouteOverlay {
	
		public MyWalkingRouteOverlay(BaiduMap baiduMap) {
			super(baiduMap);
		}
	
		@Override
		public BitmapDescriptor getStartMarker() {
			if (useDefaultIcon) {
				return BitmapDescriptorFactory.fromResource(R.drawable.icon_st);
			}
			return null;
		}
	
		@Override
		public BitmapDescriptor getTerminalMarker() {
			if (useDefaultIcon) {
				return BitmapDescriptorFactory.fromResource(R.drawable.icon_en);
			}
			return null;
		}
	}
}
