/*
 * Shows the reviews for one unit and lets a signed-in user post a new one, switching between a
 * list tab and a new-review tab. Network work runs on background threads. getData calls
 * getDataToInternet and sendPostRunnable calls sendPostDataToInternet, and each posts the response
 * string, or null, to mHandler as GET_DATA or SEND_DATA. mHandler runs on the main thread, parses
 * the JSON, dismisses the shared progressdialog and updates the views. Selecting the list tab
 * always reloads from the server, and a successful save returns to that tab so the new review
 * appears.
 */
package com.privelor.cuidaili;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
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

public class ReviewActivity extends Activity {
	
	/**
	 * Shared by both requests: each load or save replaces it with a new dialog, and mHandler
	 * dismisses whichever one is current.
	 */
	private ProgressDialog progressdialog;
	
	final int GET_DATA = 1;	
	final int SEND_DATA = 2;
	
	/**
	 * Chosen star counts as strings, sent unchanged with the review; initNewReview resets both to
	 * "5".
	 */
	String mark1, mark2;
	
	MainApplication app;
	/**
	 * Read from the launching intent's extras and sent with both the load and the save requests.
	 */
	String unit_id;
	/**
	 * Rebuilt from the "retval" array on each successful load and read by showReviewList.
	 */
	private ArrayList<JSONObject> reviewArray;
	
	final int LIST_TAB = 0;	
	final int NEW_TAB = 1;
	int selectedTab = LIST_TAB;
	
	/**
	 * Running row count used to tint every second row; reset to 0 on each switch to the list tab
	 * before the reload.
	 */
	int itemCounter = 0;
	
	//When data is loaded, update the UI
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			String result;
			switch (msg.what){
			case GET_DATA:
				// Anything other than a String, including null, is treated as a network failure.
				if(msg.obj instanceof String){
					result = (String)msg.obj;
				}else{
					result = null;
				}
				if(result == null){
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_internet), Toast.LENGTH_LONG).show();
					// This path must dismiss before breaking, because the dismiss further down is
					// skipped.
					progressdialog.dismiss();
					break;
				}
				JSONObject resArr;
				
				try {
					resArr = new JSONObject(result);
					int success = resArr.getInt("success");					
					// The server signals success with 1, and any other value comes with a "reason"
					// text shown to the user. A fresh list replaces the old one, so reloads do not
					// duplicate rows.
					if(success == 1){
						reviewArray = new ArrayList<JSONObject>();
						for(int i = 0; i < resArr.getJSONArray("retval").length(); i++){
							reviewArray.add(resArr.getJSONArray("retval").getJSONObject(i));
						}
						showReviewList();
						
					}else{
						Toast.makeText(getApplicationContext(), resArr.getString("reason"), Toast.LENGTH_SHORT).show();
					}
					
				} catch (JSONException e) {
					// A malformed body or a missing key lands here, and the dialog is still
					// dismissed below.
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_internet), Toast.LENGTH_LONG).show();
				}
				
				progressdialog.dismiss();
				
				break;
			case SEND_DATA:
				// Dismissed first because a successful save calls selectTab(LIST_TAB), which opens
				// a new dialog and overwrites progressdialog.
				progressdialog.dismiss();				
				if(msg.obj instanceof String){
					result = (String)msg.obj;
				}else{
					result = null;
				}
				if(result == null){
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_internet), Toast.LENGTH_LONG).show();
					break;
				}
				try {
					resArr = new JSONObject(result);
					if(resArr.getInt("success") == 1){
						// Switching to the list reloads it so the new review shows, and
						// initNewReview then clears the form for the next entry.
						selectTab(LIST_TAB);
						initNewReview();
					}else{
						Toast.makeText(getApplicationContext(), resArr.getString("reason"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_internet), Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_review);

		app = (MainApplication) getApplicationContext();
		// The launching intent must carry extras with "unit_id"; without extras getExtras()
		// returns null and this line throws.
		unit_id = getIntent().getExtras().getString("unit_id");
		
		//Return button
		findViewById(R.id.btnReturn).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		//Tabs
		ImageView btnReviewList = (ImageView) findViewById(R.id.btnReviewList);
		btnReviewList.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				selectTab(LIST_TAB);
			}			
		});
		
		ImageView btnReviewNew = (ImageView) findViewById(R.id.btnReviewNew);
		btnReviewNew.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				selectTab(NEW_TAB);
			}			
		});
		
		//Mark1
		final int [] starIds1 = new int[]{R.id.btnMark1_1, R.id.btnMark1_2, R.id.btnMark1_3, R.id.btnMark1_4, R.id.btnMark1_5};
		// Each star's tag holds its position as a string from 1 to 5; clicking the third star sets
		// mark1 to "3", fills stars 1 to 3 and clears 4 and 5.
		for(int id : starIds1){			
			findViewById(id).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					mark1 = (String) v.getTag();
					int nMark1 = Integer.parseInt(mark1);
					for(int i = 0; i < 5; i++){
						ImageView starBtn = (ImageView) findViewById(starIds1[i]);
						if(i < nMark1){
							starBtn.setImageResource(R.drawable.star_icon);
						}else{
							starBtn.setImageResource(R.drawable.star_icon_back);
						}
					}
				}				
			});
		}
		
		//Mark2
		final int [] starIds2 = new int[]{R.id.btnMark2_1, R.id.btnMark2_2, R.id.btnMark2_3, R.id.btnMark2_4, R.id.btnMark2_5};
		// Same as the first row, but drives mark2 from starIds2.
		for(int id : starIds2){			
			findViewById(id).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					mark2 = (String) v.getTag();
					int nMark2 = Integer.parseInt(mark2);
					for(int i = 0; i < 5; i++){
						ImageView starBtn = (ImageView) findViewById(starIds2[i]);
						if(i < nMark2){
							starBtn.setImageResource(R.drawable.star_icon);
						}else{
							starBtn.setImageResource(R.drawable.star_icon_back);
						}
					}
				}				
			});
		}
		
		//Save button
		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				hideKeyboard();
				// Posting needs a signed-in user because the request includes app.getUserID();
				// otherwise the login screen opens and the form keeps its contents.
				if(!app.isSignin()){
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_unlog), Toast.LENGTH_LONG).show();
					Intent intent = new Intent(ReviewActivity.this, LoginActivity.class);  
					startActivity(intent);
				}else{
					//save data
					progressdialog = ProgressDialog.show(ReviewActivity.this, null, getResources().getText(R.string.loading), true);  
					progressdialog.setCancelable(true);
					// The request runs off the main thread, and its result comes back through
					// mHandler as SEND_DATA.
					Thread t = new Thread(new sendPostRunnable());
					t.start();
				}
			}			
		});
		
		// Opens the list tab, which starts the first load, then sets the form to its default of
		// five stars on both rows.
		selectTab(LIST_TAB);
		initNewReview();
	}
	
	/**
	 * Resets the new-review form to empty text, all ten stars filled and both marks "5", so a
	 * review saved without touching the stars rates 5 and 5.
	 */
	private void initNewReview(){
		EditText txtContent = (EditText) findViewById(R.id.txtContent);
		txtContent.setText("");
		
		//Mark1
		final int [] starIds1 = new int[]{R.id.btnMark1_1, R.id.btnMark1_2, R.id.btnMark1_3, R.id.btnMark1_4, R.id.btnMark1_5};
		final int [] starIds2 = new int[]{R.id.btnMark2_1, R.id.btnMark2_2, R.id.btnMark2_3, R.id.btnMark2_4, R.id.btnMark2_5};
		
		for(int id : starIds1){
			ImageView starBtn = (ImageView) findViewById(id);
			starBtn.setImageResource(R.drawable.star_icon);
		}
		for(int id : starIds2){
			ImageView starBtn = (ImageView) findViewById(id);
			starBtn.setImageResource(R.drawable.star_icon);
		}
		
		mark1 = mark2 = "5";
	}
	
	/**
	 * Swaps the tab images and which layout is visible; only LIST_TAB triggers a network load, and
	 * any other value does nothing beyond hiding the keyboard.
	 */
	private void selectTab(int select_tab){
		hideKeyboard();
		ImageView btnReviewList = (ImageView) findViewById(R.id.btnReviewList);
		ImageView btnReviewNew = (ImageView) findViewById(R.id.btnReviewNew);
		
		View reviewlist_layout = findViewById(R.id.reviewlist_layout);
		View reviewnew_layout = findViewById(R.id.reviewnew_layout);
		
		switch(select_tab){
		
		case LIST_TAB:
			btnReviewList.setImageResource(R.drawable.btn_review_list_selected);
			btnReviewNew.setImageResource(R.drawable.btn_review_new_normal);
			reviewlist_layout.setVisibility(View.VISIBLE);
			reviewnew_layout.setVisibility(View.INVISIBLE);
			itemCounter = 0;
			loadReview();
			break;
		case NEW_TAB:
			btnReviewList.setImageResource(R.drawable.btn_review_list_normal);
			btnReviewNew.setImageResource(R.drawable.btn_review_new_selected);
			reviewlist_layout.setVisibility(View.INVISIBLE);
			reviewnew_layout.setVisibility(View.VISIBLE);
			break;
		
		}
	}
	
	/**
	 * Shows a cancelable dialog and fetches reviews on a new thread; cancelling closes the dialog
	 * but the thread's result still reaches mHandler.
	 */
	private void loadReview(){
		progressdialog = ProgressDialog.show(ReviewActivity.this, null, getResources().getText(R.string.loading), true);  
		progressdialog.setCancelable(true);
		Thread t = new Thread(new getData());
		t.start();
	}
	
	/**
	 * Posts unit_id to get_review_info.php under the configured server address and returns the
	 * body as a string. It returns null when there is no entity or any exception occurs, which
	 * mHandler reports as a network error.
	 */
	private String getDataToInternet(){
		HttpPost httpRequest = new HttpPost(getResources().getString(R.string.server_address) + "get_review_info.php");
		List<NameValuePair> params=new ArrayList<NameValuePair>(1);
		
		params.add(new BasicNameValuePair("unit_id", unit_id));
		params.add(new BasicNameValuePair("type", "2"));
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
		return null;
	}
	
	/**
	 * Collects the unit, the user id, both marks and the typed text and posts them to
	 * insert_review.php; like getDataToInternet, it returns null on failure.
	 */
	private String sendPostDataToInternet(){
		EditText txtContent = (EditText) findViewById(R.id.txtContent);
		
		List<NameValuePair> params=new ArrayList<NameValuePair>(1);
		
		params.add(new BasicNameValuePair("unit_id", unit_id));
		params.add(new BasicNameValuePair("usr_id", app.getUserID()));
		params.add(new BasicNameValuePair("mark1", mark1));
		params.add(new BasicNameValuePair("mark2", mark2));
		params.add(new BasicNameValuePair("content", txtContent.getText().toString()));
		params.add(new BasicNameValuePair("type", "2"));
		
		HttpPost httpRequest = new HttpPost(getResources().getString(R.string.server_address) + "insert_review.php");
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
		return null;				
	}
	
	/**
	 * Clears the container and inflates one review_item per entry of reviewArray.
	 */
	private void showReviewList(){
		LinearLayout layoutFeedbacks = (LinearLayout) findViewById(R.id.layoutContainer);
		layoutFeedbacks.removeAllViews();
		for(int i = 0; i < reviewArray.size(); i++){
			itemCounter ++;
			FrameLayout reviewItem = (FrameLayout) View.inflate(this, R.layout.review_item, null);
			View container_layout = reviewItem.findViewById(R.id.container_layout);
			// itemCounter counts from 1 here, so the 2nd, 4th and later even rows get the
			// background colour.
			if(itemCounter % 2 == 0){				
				container_layout.setBackgroundColor(Color.parseColor("#0AFFFFFF"));
			}
			TextView lblUsername = (TextView) reviewItem.findViewById(R.id.lblUsername);
			TextView lblFeedback = (TextView) reviewItem.findViewById(R.id.lblFeedback);
			TextView lblDate = (TextView) reviewItem.findViewById(R.id.lblDate);
			RatingBar ratingBar = (RatingBar) reviewItem.findViewById(R.id.ratingBar);
			
			// A JSONException from a missing key leaves the rest of this row unfilled, but the row
			// is still added below.
			try {
				String phonestr = reviewArray.get(i).getString("phone_num");
				try{
					// Shows only the last four characters after the mask, e.g. "12345678" becomes
					// "******5678"; a value shorter than four makes substring throw, and the catch
					// then shows it in full after the mask.
					lblUsername.setText("******" + phonestr.substring(phonestr.length()-4));
				}catch (Exception e) {
					lblUsername.setText("******" + phonestr);
				}
				
				lblFeedback.setText(reviewArray.get(i).getString("content"));
				lblDate.setText(reviewArray.get(i).getString("wdate"));
				float mark1 = Float.parseFloat(reviewArray.get(i).getString("mark1"));
				float mark2 = Float.parseFloat(reviewArray.get(i).getString("mark2"));
				// The star rating is the mean of the two marks, e.g. 4 and 5 give 4.5.
				float mark = (mark1+mark2)/2;
				ratingBar.setRating(mark);
				
			} catch (JSONException e) {
			}
			
			layoutFeedbacks.addView(reviewItem);
		}
	}
	
	private void hideKeyboard(){
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		// The keyboard is hidden only when some view holds focus, since the window token comes
		// from that view.
		if (getCurrentFocus() != null) 
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
	}
	
	/**
	 * Runs the save request on its own thread and forwards the result, or null on failure, to
	 * mHandler as SEND_DATA.
	 */
	class sendPostRunnable implements Runnable{
		public sendPostRunnable(){
		}
		@Override
		public void run() {
			String result = sendPostDataToInternet();
			mHandler.obtainMessage(SEND_DATA, result).sendToTarget();		
		}		
	}
	
	/**
	 * Load counterpart of sendPostRunnable, posting the result as GET_DATA.
	 */
	class getData implements Runnable{
		public getData(){
		}
		@Override
		public void run() {			
			String result = getDataToInternet();
			mHandler.obtainMessage(GET_DATA, result).sendToTarget();
		}		
	}
	
}
