/*
 * The home-screen fragment of the app. onCreateView shows a progress dialog and posts the user's
 * state to the server on a background thread. The reply comes back through mHandler on the UI
 * thread. There it updates login state in MainApplication and starts downloads for up to three
 * adverts that match the current service mode, each finished image also arriving through mHandler.
 * The advert flipper advances every five seconds, follows swipes, and opens EventActivity when a
 * clickable advert is tapped. Eight city buttons pass a location id to the host Activity through
 * OnLocationSelectedListener, which onAttach takes from the Activity.
 */
package com.privelor.cuidaili;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewFlipper;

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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationFragment extends Fragment {
	// Layout全域參數
	MainApplication app;
	/**
	 * Filled in onCreateView; adverView[i] shows the advert stored at adverInfo index i, because
	 * both are filled in the same order.
	 */
	ImageView adverView[] = new ImageView[3];
	ArrayList<JSONObject> adverInfo;
	ProgressDialog progressdialog;
	/**
	 * X positions of the last touch down and up on the flipper, compared on release to tell a tap
	 * from a swipe.
	 */
	private float xAtDown;
	private float xAtUp;
	protected static final int REFRESH_DATA = 1;
	protected static final int REFRESH_IMAGE = 2;
	
	// Interface
	OnLocationSelectedListener mListener;
	  
	// 回呼
	public interface OnLocationSelectedListener 
	{
		/**
		 * Receives the database id from locDBIds, not the button's position.
		 */
		public void onLocationSelected(int locationId);
		public void onSetNetworkState();
	}
	
	// Handler
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
		
			switch (msg.what) {
			case REFRESH_DATA:	
				// Indexed by app.service_mode, so 0 selects delivery adverts and 1 selects booking
				// adverts; the mode must be 0 or 1.
				String adver_name[] = {"delivery_first","booking_first"};
				String result = null;

				// Dismissed before parsing, whether or not a reply arrived.
				progressdialog.dismiss();
				
				if (msg.obj instanceof String)
					result = (String)msg.obj;
				
				// On failure sendPostDataToInternet returns null, which shows the offline prompt.
				if (result != null) {
					try {
						JSONObject resObj,retval;
						resObj = new JSONObject(result);
						// When success is not 1, nothing further changes and the flipper keeps its
						// current content.
						if (resObj.getInt("success") == 1){
							retval = resObj.getJSONObject("retval");
							
							//	Get Advertisement Info
							//	顯示廣告
							boolean is_login = retval.getBoolean("is_login");
							// Brings the app's sign-in state in line with what the server reports.
							if (is_login) {
								JSONObject user_info = retval.getJSONObject("user_info");
								app.setUserInfo(user_info);
							} else {
								app.signout();
							}
							
							int imgNum = 0;
							String filePath;
							JSONObject adver;
							JSONArray adverArray = retval.getJSONArray("advertisement");
							for (int i = 0;i<adverArray.length() && imgNum<adverView.length;i++) {
								adver = adverArray.getJSONObject(i);
								String typeStr = adver.getString("type");
								// This is a substring match, so a type such as "booking_first_x"
								// also counts in booking mode.
								if (!typeStr.contains(adver_name[app.service_mode]))
									continue;
								adverInfo.add(adver);
								// For example, width 640, height 200 and img a.jpg give
								// "640X200/a.jpg", which mGetImage appends to the advertisement
								// image path.
								filePath = adver.getString("width") + "X" + adver.getString("height") + "/" + adver.getString("img");
								// Only three views exist, so adverts past the third that match the
								// current mode are left out by the loop's condition.
								Thread t = new Thread(new showImageRunnable(adverView[imgNum],filePath));
								t.start();
								imgNum++;
							}
						}
					} catch (JSONException e) {
					}
				} else {
					mListener.onSetNetworkState();
				}
				break;
			case REFRESH_IMAGE:
				showImageRunnable mObj = (showImageRunnable)msg.obj;
				if (mObj.bm != null)
					mObj.imgView.setImageBitmap(mObj.bm);
				break;
			}
		}
	};
	
	public LocationFragment() {
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MainApplication)getActivity().getApplicationContext();
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int resAdverIds[] = {R.id.adsview1,R.id.adsview2,R.id.adsview3};
		// Inflate(擴大) the layout for this fragment
		View view = inflater.inflate(R.layout.location_screen, container, false);
		
		for (int i = 0; i < 3; i++) {
			adverView[i] = (ImageView)view.findViewById(resAdverIds[i]);
		}
		
		final ViewFlipper ResFliper = (ViewFlipper)view.findViewById(R.id.ResFliper);
		ResFliper.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true for every action except UP keeps the stream of events coming, so
				// the UP that follows a DOWN is delivered.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					xAtDown = event.getX();
				}
				else if (event.getAction() == MotionEvent.ACTION_UP) {
					xAtUp = event.getX();
					// Movement under 10 pixels counts as a tap on the advert showing.
					if (Math.abs(xAtDown - xAtUp) < 10) {
						//	直接點圖片的處理
						if (adverInfo.size() == 0)
							return false;
						// The displayed child's index is used as the index into adverInfo; pages
						// with no stored advert are ignored.
						int current_page = ResFliper.getDisplayedChild();
						if (current_page >= adverInfo.size())
							return false;
						JSONObject adv = adverInfo.get(current_page);
						try {
							// An advert with is_adver 0 is not clickable. If the field is missing,
							// the exception is printed and the advert still opens.
							if (adv.getInt("is_adver") == 0)
								return false;
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Intent i = new Intent(getActivity(),EventActivity.class);
						i.putExtra("subject", "\u5e7f  \u544a");
						i.putExtra("adv_type",1);
						try {
							i.putExtra("adv_id", adv.getString("id"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						startActivity(i);
						return false;
					}
					else if (xAtUp < xAtDown) {
						ResFliper.setInAnimation(AnimationUtils.loadAnimation(getActivity(),R.anim.push_right_in));
						ResFliper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(),R.anim.push_lett_out));
						ResFliper.showNext();
					}
					else if (xAtUp > xAtDown) {
						ResFliper.setInAnimation(AnimationUtils.loadAnimation(getActivity(),R.anim.push_left_in));
						ResFliper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(),R.anim.push_right_out));
						ResFliper.showPrevious();
					}
					// After any swipe the forward animations are restored, so automatic flipping
					// keeps animating in the next-page direction.
					ResFliper.setInAnimation(AnimationUtils.loadAnimation(getActivity(),R.anim.push_right_in));
					ResFliper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(),R.anim.push_lett_out));
					return false;
				}
				return true;
			}
		});
		
		ResFliper.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        }
	    });
		
		ResFliper.setInAnimation(AnimationUtils.loadAnimation(getActivity().getApplicationContext(),R.anim.push_right_in));
		ResFliper.setOutAnimation(AnimationUtils.loadAnimation(getActivity().getApplicationContext(),R.anim.push_lett_out));
		ResFliper.setFlipInterval(5000);
		ResFliper.startFlipping();

		
		int locIds[] = {R.id.btnCity1,R.id.btnCity2,R.id.btnCity3,R.id.btnCity4,R.id.btnCity5,R.id.btnCity6,R.id.btnCity7,R.id.btnCity8};
		// Maps button position to location id; the second and third buttons are swapped, giving
		// btnCity2 id 3 and btnCity3 id 2.
		int locDBIds[] = {1,3,2,4,5,6,7,8};
		for (int i = 0; i<locIds.length; ++i) {
			final ImageView btnCity = (ImageView)view.findViewById(locIds[i]);
			btnCity.setTag(locDBIds[i]);
			btnCity.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int locDBId = (Integer)v.getTag();
					mListener.onLocationSelected(locDBId);
				}
			});
		}
		// Created before the request thread starts, so the handler always has a list to add
		// adverts to.
		adverInfo = new ArrayList<JSONObject>();
		
		//	Network State => Progress
		progressdialog = ProgressDialog.show(getActivity(), null, getResources().getText(R.string.loading), false);
		progressdialog.setCancelable(true);

		Thread t = new Thread(new sendPostRunnable());
		t.start();
		return view;
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	 
	    // The Activity is expected to implement the callback interface; otherwise mListener stays null
	    try {
	    	mListener = (OnLocationSelectedListener)activity;
	    } catch (ClassCastException e) {
	    }
	}
	
	class sendPostRunnable implements Runnable {
		public sendPostRunnable() {
			
		}
		
		@Override
		public void run() {
			String result = sendPostDataToInternet();
			// result may be null; the handler treats null as no connection and calls
			// onSetNetworkState.
			mHandler.obtainMessage(REFRESH_DATA,result).sendToTarget();
		}
	}
	
	class showImageRunnable implements Runnable {
		private String filePath;
		public Bitmap bm;
		public ImageView imgView;
		
		public showImageRunnable(ImageView imgV, String fileP) {
			imgView = imgV;
			filePath = fileP;
		}
		
		@Override
		public void run() {
			bm = mGetImage(filePath);
			mHandler.obtainMessage(REFRESH_IMAGE,this).sendToTarget();
		}
		
	}
	
	/**
	 * Posts usr_id only when signed in; otherwise the form is sent empty so the server can report
	 * a signed-out state.
	 */
	private String sendPostDataToInternet() {
		/* 向PHP端傳送資料 */ 
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);
		//	若已登入就 post usr_id
		if (app.isSignin())
			params.add(new BasicNameValuePair("usr_id",app.getUserID()));
		final HttpPost httpRequest = new HttpPost(app.getResources().getString(R.string.server_address) + "check_user_state.php");
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
			final HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			final HttpEntity resEntity = httpResponse.getEntity();
			if (resEntity != null) {
				return EntityUtils.toString(resEntity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any failure, or a reply with no body, yields null.
		return null;
	}
	
	private Bitmap mGetImage(String fileP)  {
		Bitmap returnBm = null;
		try {
			// Unlike the detail images, adverts are decoded at full size with default options.
			URL url = new URL(app.getResources().getString(R.string.image_address)+"upload/advertisement_img/"+fileP);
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
		
		// Null on a malformed URL or I/O failure, and then the view keeps its current image.
		return returnBm;
	}

}
