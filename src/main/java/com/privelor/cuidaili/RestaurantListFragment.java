/*
 * Shows a paged list of restaurants for one location, filtered either by a class chosen from a top
 * menu or by a search word, and loads each page and each image on background threads. Every
 * network reply comes back through mHandler, which tells the three kinds apart by msg.what and is
 * where rows are drawn and changed. loadRestaurant starts a page request. The reply fills
 * load_resArray, is appended to resArray and is drawn by showRestaurant, which advances
 * list_count, the offset sent with the next request. Row and menu ids are a base plus an index, so
 * a click maps straight back to resArray or classArray, and returning from a restaurant's detail
 * screen refreshes that row's counters.
 */
package com.privelor.cuidaili;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantListFragment extends Fragment{
	
	/**
	 * Marker type with no methods; onAttach keeps the host activity in mListener only when it
	 * implements it.
	 */
	static public interface OnRestaurantSelectedListener{
	} 
	
	//view id bases for class menu items and restaurant list items
	static final int RESTCLASS_ITEM = 131072;
	static final int RESTLIST_ITEM = 196608;
	
	/**
	 * Holds just the rows of the latest page reply; it is cleared before each page is copied in,
	 * and showRestaurant draws only these.
	 */
	ArrayList<JSONObject> load_resArray;
	/**
	 * Every restaurant shown so far, in row order, so index i here is the row with id
	 * RESTLIST_ITEM + i; it is cleared whenever the list restarts.
	 */
	ArrayList<JSONObject> resArray;
	/**
	 * Taken from MainApplication; its order fixes the menu item ids, and classIdx indexes into it.
	 */
	ArrayList<JSONObject> classArray;
	View mView;
	/**
	 * Selected class; it still names a class during a search, where the request uses it only for
	 * the all flag.
	 */
	int classIdx;
	OnRestaurantSelectedListener mListener;
	MainApplication app;
	/**
	 * Holds the dialog of the latest load, which the REFRESH_DATA case dismisses.
	 */
	ProgressDialog progressdialog;
	EditText txtSearch;
	
	/**
	 * Location id from the arguments, default 1, sent as loc_id with every page request.
	 */
	int locId;	
	/**
	 * msg.what codes for mHandler, one for each kind of background result.
	 */
	final int REFRESH_DATA = 1;
	final int REFRESH_IMAGE = 2;
	final int GET_STATE = 3;
	
	/**
	 * Number of rows already shown; sent as the page offset and added to each new row's index to
	 * form its id.
	 */
	int list_count = 0;
	/**
	 * Page size; a reply with fewer rows than this hides the more button.
	 */
	final int count_per_page = 7;
	// Each load takes the next number, and only the reply of the latest load is shown.
	int loadId = 0;
	/**
	 * Folder from the latest page reply, used for list image URLs and passed on to the detail
	 * screen.
	 */
	String imgPath = "";
	String searchStr = "";
	/**
	 * Today's date from the server, compared as text against each event's start and end dates.
	 */
	String todayStr;
	
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler(){
		// The handler is built with the creating thread's looper, so these cases run there rather
		// than on the worker threads that post to it.
		public void handleMessage(Message msg){
		
			switch(msg.what){		
			case REFRESH_IMAGE:
				// The runnable itself carries the target view and the decoded bitmap; a null
				// bitmap from a failed download leaves the view as it was.
				showImageRunnable mObj = (showImageRunnable)msg.obj;
				if(mObj.bm != null){	
					mObj.imgView.setImageBitmap(mObj.bm);
				}
				
				break;
				
			case REFRESH_DATA:
				// A reply to a load that a class change, search or more button has since replaced is
				// dropped, as is one that comes after the user has left this screen.
				if(msg.arg1 != loadId || getView() == null)
					break;
				String result = null;
				if(msg.obj instanceof String){
					result = (String) msg.obj;
				}
				
				// A non-string obj or a failed request counts as no reply. No reply or an unparsable
				// one shows the internet error, and the dialog is dismissed either way.
				if(result != null){
					
					try{
						// A missing folder, today or rest_list key in retval throws into the outer
						// catch and shows the toast.
						JSONObject resArr = new JSONObject(result);
						// Any other success value shows nothing and no toast, but still reaches
						// the dismiss below.
						if(resArr.getInt("success") == 1){
						
							ImageView img_ads = (ImageView)mView.findViewById(R.id.img_ads);
							// Cleared first so an earlier ad is not left showing while the new one
							// downloads.
							img_ads.setImageBitmap(null);
							
							
							
							try{
								// A missing cls_info or ad key lands in the inner catch and only
								// hides the ad; the list still loads.
								String filename = resArr.getJSONObject("retval").getJSONObject("cls_info").getString("adv_img");
							
								// An empty value and the literal text null both mean there is no
								// ad.
								if(filename.compareTo("") != 0 && filename.compareTo("null") != 0){
									String width = resArr.getJSONObject("retval").getJSONObject("cls_info").getString("adv_width");
					                String height = resArr.getJSONObject("retval").getJSONObject("cls_info").getString("adv_height");
					                
					                // Ad images sit under a size folder: width 320, height 50 and
					                // a.jpg give 320X50/a.jpg.
					                filename = width + "X" + height + "/" + filename;
									img_ads.setVisibility(View.VISIBLE);
									
									img_ads.setOnClickListener(new OnClickListener(){

										@Override
										public void onClick(View v) {
											Intent intent = new Intent(getActivity(), EventActivity.class);
											
											intent.putExtra("subject", "广  告");
											intent.putExtra("adv_type", 2);
											intent.putExtra("type", "1");
											try {
												// Read at click time, so it uses whichever class is
												// selected when the ad is tapped.
												intent.putExtra("adv_id", classArray.get(classIdx).getString("id"));
											} catch (JSONException e) {
												e.printStackTrace();
											}
											
											startActivity(intent);
										}
										
									});
									// true selects the advertisement path in mGetImage.
									new Thread(new showImageRunnable(img_ads, filename, true)).start(); //show ads image
								}
								else{
									img_ads.setVisibility(View.GONE);									
								}
							}catch(JSONException e)
							{
								img_ads.setVisibility(View.GONE);
							}
							
							
							imgPath = resArr.getJSONObject("retval").getString("folder");
							todayStr = resArr.getJSONObject("retval").getString("today"); //存储今日日期
							
							JSONArray retvalArray = resArr.getJSONObject("retval").getJSONArray("rest_list");
							
							// Cleared so showRestaurant draws only this page; resArray keeps the
							// earlier pages.
							load_resArray.clear();
							for(int i=0; i<retvalArray.length(); i++){
								load_resArray.add(retvalArray.getJSONObject(i));
							}
							// Appended before showRestaurant, which still sees list_count as the
							// count from before this page.
							resArray.addAll(load_resArray);
							showRestaurant();
							
						}						
						
					}catch(JSONException e){
						Toast.makeText(getActivity(), R.string.err_internet, Toast.LENGTH_SHORT).show();
					}
				} else{					
					Toast.makeText(getActivity(), R.string.err_internet, Toast.LENGTH_SHORT).show();
				}
				
				progressdialog.dismiss();
				
				break;
				
			case GET_STATE:
				getStateRunnable state = (getStateRunnable)msg.obj;
				int resIdx = state.resIdx;
				// The row is found by the same base-plus-index id. A class change or new search
				// clears both the rows and resArray, so the reply is dropped unless the restaurant
				// it was sent for is still at resIdx.
				if(resIdx >= resArray.size() || resArray.get(resIdx) != state.resInfo)
					break;
				JSONObject resInfo = resArray.get(resIdx);
				
				LinearLayout layoutRestListContainer = (LinearLayout)mView.findViewById(R.id.layoutRestListContainer);
				// The check above means the row with this id is still in the container.
				View resItem = layoutRestListContainer.findViewById(RESTLIST_ITEM + resIdx);
				
				TextView lblReviewNum = (TextView)resItem.findViewWithTag("lblReviewNum");
				try {
					// getStateRunnable wrote the new counters into this same JSONObject; a missing
					// key leaves the old text.
					lblReviewNum.setText(resInfo.getString("review_count"));
				} catch (JSONException e1) {}
				
				TextView lblRecommendNum = (TextView)resItem.findViewWithTag("lblRecommendNum");
				try {
					lblRecommendNum.setText(resInfo.getString("recommend_count"));
				} catch (JSONException e) {}
				
				TextView lblClickNum = (TextView)resItem.findViewWithTag("lblClickNum");
				try {
					lblClickNum.setText(resInfo.getString("click_count"));
				} catch (JSONException e) {}
				
				break;
			}
		}
	} ;

	
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);			
		Bundle bundle = this.getArguments();
		// Missing keys fall back to location 1, the first class and an empty search.
		locId = bundle.getInt("locId", 1);
		classIdx = bundle.getInt("classIdx", 0);
		searchStr = bundle.getString("searchStr", "");
		
		app = (MainApplication)getActivity().getApplication();
		// Kept by reference, so the menu is built from the application's list as it stands when
		// the view is made.
		classArray = app.classArray;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
			
		mView = inflater.inflate(R.layout.restaurant_screen, container, false);
		
		txtSearch = (EditText)mView.findViewById(R.id.txtSearch);
		txtSearch.setText(searchStr);
		ImageView btnSearch = (ImageView)mView.findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new OnClickListener(){			
			@Override
			public void onClick(View v) {
				searchRestaurant();				
			}
		});
		
		Button morelist_btn = (Button)mView.findViewById(R.id.btnMoreResList);
		morelist_btn.setOnClickListener(new OnClickListener(){			
			@Override
			public void onClick(View v) {
				loadRestaurant();	
			}
			
		});
		
		// Menu items must exist before refreshClassMenuState looks them up by id.
		showClassMenu();
		refreshClassMenuState();
		
		// Fresh lists each time the view is built, matching the empty row container just inflated.
		resArray = new ArrayList<JSONObject>();
		load_resArray = new ArrayList<JSONObject>();
	
		// A search word passed in starts in search mode; searchRestaurant reads it from txtSearch,
		// which was set above.
		if(searchStr.isEmpty())
			loadRestaurant();
		else
			searchRestaurant();
		
		return mView;
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		
		//use the activity as listener if it implements the interface
		try{
			// mListener stays null when the activity does not implement the interface.
			mListener = (OnRestaurantSelectedListener)activity;
		} catch(ClassCastException e){}
		
	}
	
	//search restaurant
	void searchRestaurant(){
		// The box's current text decides, not searchStr; an empty box shows a hint and loads
		// nothing.
		if(txtSearch.getText().toString().compareTo("") == 0){
			Toast.makeText(getActivity(), R.string.input_search_words, Toast.LENGTH_SHORT).show();
			
		} else{
			hideKeyboard();
			
			// Restarts paging with offset zero and no rows; refreshClassMenuState then
			// unhighlights every class, because the box is not empty.
			list_count = 0;
			resArray.clear();
			
			LinearLayout layoutRestListContainer = (LinearLayout)mView.findViewById(R.id.layoutRestListContainer);
			layoutRestListContainer.removeAllViews();
			
			refreshClassMenuState();
			loadRestaurant();
		}
	}
	
	//show category menu
	private void showClassMenu(){
	
		// Rebuilds the menu from scratch, one item per class, each with id RESTCLASS_ITEM plus its
		// index.
		LinearLayout layoutTop = (LinearLayout)mView.findViewById(R.id.layoutTop);
		layoutTop.removeAllViews();
		
		for(int i=0; i<classArray.size(); i++){
			ViewGroup topItem = (ViewGroup)View.inflate(mView.getContext(), R.layout.res_class_top_item, null);
			topItem.setId(RESTCLASS_ITEM + i);
			
			layoutTop.addView(topItem);
			
			topItem.setOnClickListener(new OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	// Clearing the box switches back to class mode: the request then uses the
			    	// class endpoint, and the menu highlights this item.
			    	txtSearch.setText("");
			    	
			    	// The third item has id RESTCLASS_ITEM + 2, which gives classIdx 2.
			    	classIdx = v.getId() - RESTCLASS_ITEM;
			    	refreshClassMenuState();
			    	
			    	LinearLayout layoutRestListContainer = (LinearLayout)mView.findViewById(R.id.layoutRestListContainer);
			    	layoutRestListContainer.removeAllViews();
			    	
			    	// Hidden until the new first page shows whether more rows exist.
			    	mView.findViewById(R.id.addbutton_layout).setVisibility(View.INVISIBLE);
			    	
			    	//reload data
			    	list_count = 0;
			    	resArray.clear();
			    	loadRestaurant();
			    	
			    }
			});
			
			TextView classText = (TextView)topItem.findViewWithTag("lblClass");
			try {
				classText.setText(classArray.get(i).getString("chn_name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}		
	}
	
	
	private void refreshClassMenuState(){
		// Items are looked up by id, so showClassMenu must already have built one item for each
		// class.
		for(int i=0; i<classArray.size(); i++){
			ViewGroup topItem = (ViewGroup)mView.findViewById(RESTCLASS_ITEM + i);
			
			View selectLine = topItem.findViewWithTag("selectLine");
			TextView classText = (TextView)topItem.findViewWithTag("lblClass");
			
			// A class is highlighted only while the search box is empty; during a search none is.
			if(txtSearch.getText().toString().compareTo("") == 0 && i == classIdx ){
				classText.setTextColor(0xfffdd32a);
				// measure(0,0) gives the label's unconstrained width, and the underline is sized
				// to match it.
				classText.measure(0,0);
				selectLine.getLayoutParams().width = classText.getMeasuredWidth();
				selectLine.requestLayout();
				selectLine.setVisibility(View.VISIBLE);
			}else{
				classText.setTextColor(0xffffffff);
				selectLine.setVisibility(View.INVISIBLE);
				
			}
		}
	}
	
	
	public void showFoodListActivity(int resCurIndex){
		Intent intent = new Intent(getActivity(), RestaurantDetailActivity.class );
		// The detail screen gets the row as a JSON string plus its index and hands the index back,
		// so onActivityResult knows which row to refresh.
		intent.putExtra("resInfo", resArray.get(resCurIndex).toString());
		intent.putExtra("folder", imgPath);
		intent.putExtra("resIdx", resCurIndex);
		
		startActivityForResult(intent, app.RESTDETAIL_ACTIVITY);
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes, or a result that is not RESULT_OK, do nothing.
		if(requestCode == app.RESTDETAIL_ACTIVITY && resultCode == Activity.RESULT_OK){
			
			Bundle b = data.getExtras();
			
			int resIdx = b.getInt("resIdx");
			try {
				// Built here on the main thread, where the getStateRunnable constructor reads
				// resArray.
				Thread t = new Thread(new getStateRunnable(resIdx, resArray.get(resIdx).getString("id")));
				t.start();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	//load restaurant list in background
	private void loadRestaurant(){		
		
		// Every load, paging included, shows a cancellable dialog that the REFRESH_DATA case
		// dismisses.
		progressdialog = ProgressDialog.show(getActivity(), null, getResources().getText(R.string.loading), true);
		progressdialog.setCancelable(true);
		
		// The runnable's constructor runs here on the main thread, so loadId is raised before the
		// request starts.
		Thread t = new Thread(new sendPostRunnable());
		t.start();
	}
	
	private void showRestaurant(){
		LinearLayout layoutRestListContainer = (LinearLayout)mView.findViewById(R.id.layoutRestListContainer);
		
		// Only the newest page is drawn; earlier rows stay in the container.
		int count = load_resArray.size();
		
		boolean moreBtnShowFlag;
		// A full page suggests there may be more: 7 rows shows the more button, 5 hides it.
		if(count < count_per_page) moreBtnShowFlag = false;
		else moreBtnShowFlag = true;
		
        for(int i=0; i<count; i++){
        	
        	final JSONObject itemInfo = load_resArray.get(i);        	
        	ViewGroup resItem = (ViewGroup)View.inflate(getActivity(), R.layout.restaurant_item, null);
        	// Offsetting by list_count makes the id match the resArray index; on the second page,
        	// with list_count 7, row 0 gets RESTLIST_ITEM + 7.
        	resItem.setId(RESTLIST_ITEM + i + list_count);
        
        	layoutRestListContainer.addView(resItem);
        	
        	//show res name
        	TextView lblName = (TextView)resItem.findViewWithTag("lblName");
        	try {
				lblName.setText(itemInfo.getString("chn_name"));
			} catch (JSONException e1) {}
        	
        	//show kor name
        	TextView lblKorName = (TextView)resItem.findViewWithTag("lblKorName");
        	try {
				lblKorName.setText("(" + itemInfo.getString("kor_name") + ")");
			} catch (JSONException e1) {}
        	
        	//show distance
        	TextView lblDistance = (TextView)resItem.findViewWithTag("lblDistance");
        	try {
				// The value is divided by 1000 and rounded to one place, so 1234 shows as 1.2km; a
				// missing value shows a dash.
				double distance = itemInfo.getDouble("distance") / 1000;
				lblDistance.setText(String.format("%.1f", distance) + "km");
			} catch (JSONException e) {
				lblDistance.setText("-");
			}
        	
        	//show reviews and recommends
        	TextView lblReviewNum = (TextView)resItem.findViewWithTag("lblReviewNum");
        	try {
		        lblReviewNum.setText(itemInfo.getString("review_count"));
			} catch (JSONException e1) {}
        	
        	TextView lblRecommendNum = (TextView)resItem.findViewWithTag("lblRecommendNum");
        	try {
				lblRecommendNum.setText(itemInfo.getString("recommend_count"));
			} catch (JSONException e) {}
        	
        	TextView lblClickNum = (TextView)resItem.findViewWithTag("lblClickNum");
        	try {
				lblClickNum.setText(itemInfo.getString("click_count"));
			} catch (JSONException e) {}
        	
        	//show location
        	TextView lblLocation = (TextView)resItem.findViewWithTag("lblLocation");
        	try {
				lblLocation.setText(itemInfo.getString("address"));
			} catch (JSONException e) {}
        	
        	//show event    
        	ImageView event_iv = (ImageView)resItem.findViewById(R.id.event_image);
        	try {
				// The icon shows only when event_method is above zero and today lies between
				// start_date and end_date inclusive; 1 picks one picture and any other positive
				// value picks the other. A missing key leaves the icon as laid out.
				int event_method = itemInfo.getInt("event_method");
				if(event_method > 0){
					String start_date = itemInfo.getString("start_date");
					String end_date = itemInfo.getString("end_date");
					if(todayStr.compareTo(start_date) >= 0 && todayStr.compareTo(end_date) <= 0){					
						if(event_method == 1)
							event_iv.setImageResource(R.drawable.event_activity);
						else
							event_iv.setImageResource(R.drawable.event_recommend);
					}else
						event_iv.setVisibility(View.INVISIBLE);
				}else
					event_iv.setVisibility(View.INVISIBLE);
			} catch (JSONException e) {}
        	
        	event_iv.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {		
					Intent intent = new Intent(getActivity(), EventActivity.class);				
					try {
						// The title follows the same rule as the icon: method 1 gives one subject,
						// and any other value gives the other.
						intent.putExtra("subject", itemInfo.getInt("event_method") == 1 ? "活  动" : "推  荐");
						intent.putExtra("adv_type", 3);
						intent.putExtra("type", "1");
						intent.putExtra("unit_id", itemInfo.getString("id"));					
					} catch (JSONException e) {
						e.printStackTrace();
					}
					startActivity(intent);
				}
        		
        	});
        	
        	//show image
        	final ImageView imgRes = (ImageView)resItem.findViewWithTag("imgRes");
			
			try {				
				// false selects the restaurant image path, which is built from imgPath as it
				// stands when the download runs.
				Thread t = new Thread(new showImageRunnable(imgRes, itemInfo.getString("image_path"), false));
				t.start();
			} catch (JSONException e) {
				e.printStackTrace();
			}		
        	        	
        	resItem.setOnClickListener(new OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	// The id alone gives the resArray index, because of how row ids were assigned
			    	// above.
			    	int resCurIndex = v.getId() - RESTLIST_ITEM;
			        showFoodListActivity(resCurIndex);
			    }
			}); 
		}
        
        // The next request asks for rows from this offset onward.
        list_count += count;
        
        View addbutton_layout = mView.findViewById(R.id.addbutton_layout);
        addbutton_layout.setVisibility(moreBtnShowFlag ? View.VISIBLE : View.INVISIBLE);
	}
	
	class sendPostRunnable implements Runnable{		
		int id;
		public sendPostRunnable(){
			// Each new load takes a fresh id, so only the newest load's id matches loadId when its
			// reply arrives.
			id = ++loadId;
		}
		public void run(){
			// Null on failure; it is passed to the handler anyway so the handler can show the
			// error and dismiss the dialog.
			String result = sendPostDataToInternet();
			
			// arg1 carries the load id for the check against loadId in the handler.
			mHandler.obtainMessage(REFRESH_DATA, id, 0, result).sendToTarget();
		}
	}
	
	//call server api
	private String callServerAPI(String url, List<NameValuePair> params){
			
		// Paths are relative to the server address resource.
		url = app.getResources().getString(R.string.server_address) + url;
		
		HttpPost httpRequest = new HttpPost(url);
		
		try{
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			
			DefaultHttpClient httpClient = new DefaultHttpClient();	
			
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			
			HttpEntity resEntity = httpResponse.getEntity();
			
			// With no body, or after any exception, it returns an empty string, not null; in
			// getStateRunnable that text fails to parse, is only logged, and the row is redrawn
			// with unchanged counts.
			if(resEntity != null){
				return EntityUtils.toString(resEntity);
				
			}
		}catch(Exception e){
			e.printStackTrace();
		}         	
		
		return "";
	}
	
	//get restaurant updated state
	class getStateRunnable implements Runnable{
		int resIdx;
		String resId;
		// Taken on the main thread, which alone changes resArray, so the reply updates the
		// restaurant it was asked for.
		JSONObject resInfo;
		
		public getStateRunnable(int idx, String id){
			resIdx = idx;
			resId = id;
			resInfo = resArray.get(idx);
		}
		
		public void run(){
			String urlStr = "get_update_state.php";
			List<NameValuePair> params = new ArrayList<NameValuePair>(1);
			params.add(new BasicNameValuePair("unit_id", resId));
			params.add(new BasicNameValuePair("type", "1"));
			String result = callServerAPI(urlStr, params);
			
			if(result != null){
				try {
					JSONObject resArr = new JSONObject(result);
					if(resArr.getInt("success") == 1){
						JSONObject retval = resArr.getJSONObject("retval");
						
						// The counters are written into the JSONObject held in resArray, so the
						// handler reads them from there.
						resInfo.put("recommend_count", retval.getInt("recommend_count"));
						resInfo.put("click_count", retval.getInt("click_count"));
						resInfo.put("review_count", retval.getInt("review_count"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}		
				
			}
			
			// Posted even on failure; the handler then redraws the counts already stored.
			mHandler.obtainMessage(GET_STATE, this).sendToTarget();
		}
	}
	
	//send post data to the url of server
	private String sendPostDataToInternet(){
		String url;
		// The search box decides the endpoint and the filter: an empty box means a class listing,
		// and anything else a name search.
		if(txtSearch.getText().toString().compareTo("") == 0){			
			url = app.getResources().getString(R.string.server_address) + "get_rest_info.php";
		}
		else{
			url = app.getResources().getString(R.string.server_address) + "search_res_list.php";
		}
	       
		HttpPost httpRequest = new HttpPost(url);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);
		
		try {
			// all is 1 only when the selected class's chn_name equals this fixed name; it is sent
			// in search mode too.
			if(classArray.get(classIdx).getString("chn_name").compareTo("快速查看") == 0){
				params.add(new BasicNameValuePair("all", "1"));
			}
			else{
				params.add(new BasicNameValuePair("all", "0"));
			}
		} catch (JSONException e1) {			
			e1.printStackTrace();
		}
		// Paging is by offset: list_count rows are already shown and count_per_page more are
		// wanted.
		params.add(new BasicNameValuePair("list_count", "" + list_count));
		params.add(new BasicNameValuePair("count_per_page", "" + count_per_page));
		
		// have_pos is 1 only when both coordinates are non-zero; the coordinates are sent either
		// way.
		if(app.longitude != 0 && app.latitude != 0)		
        	params.add(new BasicNameValuePair("have_pos", "1"));
        else
        	params.add(new BasicNameValuePair("have_pos", "0"));
        params.add(new BasicNameValuePair("longitude", "" + app.longitude));
        params.add(new BasicNameValuePair("latitude", "" + app.latitude));
        
        params.add(new BasicNameValuePair("loc_id", "" + locId));
        
		if(txtSearch.getText().toString().compareTo("") == 0){	
	        try {
				params.add(new BasicNameValuePair("res_cls_id", classArray.get(classIdx).getString("id")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else{
			// Only trailing whitespace is removed, so "noodle  " becomes "noodle" while leading
			// spaces stay.
			String searchStr = txtSearch.getText().toString().replaceFirst("\\s+$", "");
			params.add(new BasicNameValuePair("res_name", searchStr));				
		}
	        
		try{
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			
			DefaultHttpClient httpClient = new DefaultHttpClient();			
			
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			
			HttpEntity resEntity = httpResponse.getEntity();
			
			if(resEntity != null){
				return EntityUtils.toString(resEntity);
				
			}
		}catch(Exception e){
			e.printStackTrace();
		}         	
		
		// null on any exception or when there is no body, so the handler shows the internet error.
		return null;
	}
	
	/**
	 * Downloads and decodes one image, returning null when the URL is malformed, the connection
	 * fails or the bytes do not decode.
	 */
	private Bitmap mGetImage(String fileP, Boolean adsmode)
    {
        Bitmap returnBm = null;
         
        // 透過URLConnection 讀取圖檔
        try
        {
        	URL url;        	 
            
        	// Ads come from the advertisement folder, with the size prefix already in fileP;
        	// restaurant images come from the reply's folder under res_img.
        	if(adsmode)
            	url = new URL(app.getResources().getString(R.string.image_address) + "upload/advertisement_img/" + fileP);
            else
            	url = new URL(app.getResources().getString(R.string.image_address) + "upload/res_img/" + imgPath + "/" + fileP);
            
           
            // 利用URLConnection 物件，我們可以從網址取得輸入資料
            final URLConnection conn = url.openConnection();
 
            // 建立連接
            conn.connect();
             
            // 將連接結果放由BufferedInputStream讀取
            final  BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
             
            // 將資料轉為Bitmap物件
            returnBm = BitmapFactory.decodeStream(bis);
     
            // 關閉輸入串流
            bis.close();  
        }
        catch (MalformedURLException e){
        	e.printStackTrace();
        }
        catch (IOException e){
        	e.printStackTrace();
        }
        return returnBm;
    }
	
	/**
	 * Carries its own result: after run, bm holds the bitmap, and the handler sets it on imgView.
	 */
	class showImageRunnable implements Runnable{
		private String filePath;
		private Boolean adsMode;
		public ImageView imgView;
		public Bitmap bm;
		
		public showImageRunnable(ImageView imgV, String fileP, Boolean mode){
			imgView = imgV;
			filePath = fileP;
			adsMode = mode;
		}
		
		@Override
		public void run(){
			// Downloads on the worker thread; the view is touched only in the handler.
			bm = mGetImage(filePath, adsMode);
			mHandler.obtainMessage(REFRESH_IMAGE, this).sendToTarget();
		}
	}
	
    private void hideKeyboard() {    
	    InputMethodManager inputManager = (InputMethodManager)
	    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	         
	    // Without a focused view there is no window token to hide the keyboard from, so nothing is
	    // done.
	    if(getActivity().getCurrentFocus() != null)
	    	inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
	    			InputMethodManager.HIDE_NOT_ALWAYS);         
	}
}
