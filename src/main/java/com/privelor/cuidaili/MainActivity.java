/*
 * Hosts one container that swaps among four fragments (location, class, restaurant list and hotel
 * list), moving forward through their selection callbacks and back through onBackPressed, with
 * currentScreen recording which one is shown. While it lives it also listens for GPS or network
 * location fixes and copies them into the shared MainApplication. It drives a sliding menu whose
 * signed-out and signed-in button groups follow the stored sign-in flag. The service_mode extra
 * read in onCreate is stored on the application and decides whether a chosen class leads to the
 * restaurant list or the hotel list. Every handler relies on app, so onCreate assigns it first.
 */
package com.privelor.cuidaili;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;

public class MainActivity extends Activity implements Animation.AnimationListener, LocationFragment.OnLocationSelectedListener, ClassFragment.OnClassSelectedListener, RestaurantListFragment.OnRestaurantSelectedListener, HotelListFragment.OnHotelSelectedListener {
	MainApplication app;
	
	private LocationManager lm;
	TelephonyManager tManager;
	
	/**
	 * Id of the fragment last passed to showFragment, stepped back by onBackPressed so it mirrors
	 * the top of the back stack; it holds one of the four constants below.
	 */
	int currentScreen;
	final int LOCATION_FRAGMENT = 1;
	final int CLASS_FRAGMENT = 2;
	final int RESTLIST_FRAGMENT = 3;
	final int HOTELLIST_FRAGMENT = 4;
	
	/**
	 * True only once an opening slide has finished: it flips in onAnimationEnd, so during the 500
	 * ms slide it still holds the previous state.
	 */
	Boolean show_menu = false;
	private boolean isGPSEnabled = false;
	private boolean isNetworkEnabled = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// An OK result from login, hotel detail or feedback refreshes the menu's button groups to
		// match the stored sign-in flag; other codes and results are ignored.
		if(requestCode == app.LOGIN_ACTIVITY){
			if(resultCode == RESULT_OK){
				updateMenuState("");
			}
		}
		else if(requestCode == app.HOTELDETAIL_ACTIVITY){
			if(resultCode == RESULT_OK){
				updateMenuState("");
			}
		}
		else if(requestCode == app.FEEDBACK_ACTIVITY){
			if(resultCode == RESULT_OK){
				updateMenuState("");
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Re-read on every return to the foreground, so the menu matches the stored flag even
		// after screens started without a result, such as signup, return.
		updateMenuState("");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Fixes are kept coming while this activity exists, also under the screens it opens, and
		// stop once it is destroyed.
		lm.removeUpdates(listener);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
			
		app = (MainApplication) getApplicationContext();
		
		// 在使用plugin之前一定要先做sdk的初始化：
		SDKInitializer.initialize(getApplicationContext());
		
		// GPS is preferred over the network provider. With minTime and minDistance both 0, every
		// fix the chosen provider delivers reaches listener.
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		isNetworkEnabled  = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		
		if(isGPSEnabled){
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					0,
					0,
				listener);
		}
		else if(isNetworkEnabled){
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
					0,
					0,
				listener);
		}
		else{
			// With neither provider enabled, the dialog offers location settings. Confirming opens
			// them and finishes this activity, while cancelling leaves it running with no updates,
			// so app.latitude and app.longitude keep whatever values they had.
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setMessage(R.string.err_gps);
			builder.setCancelable(true);
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					MainActivity.this.startActivity(intent);
					MainActivity.this.finish();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
			alert.show();
		}
		
		Bundle b = getIntent().getExtras();
		// 0 selects the restaurant list in onClassSelected and any other value selects the hotel
		// list; a missing key also gives 0.
		app.service_mode = b.getInt("service_mode", 0);

		// The first screen is also pushed on the back stack, which is why onBackPressed finishes
		// on LOCATION_FRAGMENT instead of popping it and leaving the container empty.
		showFragment(LOCATION_FRAGMENT);
		
		View btnReturn = findViewById(R.id.btnReturn);
		btnReturn.setOnClickListener(clickEventListener);
		
		View btnMenu = findViewById(R.id.btnMenu);
		btnMenu.setOnClickListener(clickEventListener);

        // The menu's two background layers share menuClick with the buttons, so a tap outside the
        // buttons also closes the menu.
        int[] menuBtns = {R.id.menu_cover_layout, R.id.menu_blank_layout, R.id.btnLogin, R.id.btnSignup, R.id.btnSignout, R.id.btnHome, R.id.btnSetting, R.id.btnSharing, R.id.btnBookRes, R.id.btnHelp, R.id.btnReadme, R.id.btnFeedback, R.id.btnAbout};

        for (int btn_id: menuBtns){
            View view = findViewById(btn_id);
            view.setOnClickListener(menuClick);
        }
		
		// The menu starts hidden with show_menu false. The two must stay in step, because
		// showMenuAnimation picks the slide direction from the flag.
		findViewById(R.id.layoutMenu).setVisibility(View.INVISIBLE);
		
		updateMenuState("");
	}
	
	public void isNetworkStat() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo lte_4g = manager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
        boolean blte_4g = false;
        if (lte_4g != null)
            blte_4g = lte_4g.isConnected();
		
		// When getNetworkInfo returns null for mobile, only Wi-Fi and WiMAX are checked. For
		// example, Wi-Fi disconnected with no WiMAX info leaves blte_4g false, so the alert
		// appears.
		if (mobile != null ? (!mobile.isConnected() && !wifi.isConnected() && !blte_4g) : (!wifi.isConnected()) && !blte_4g) {
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setMessage(R.string.err_internet);
			builder1.setCancelable(true);
			// Confirm opens Wi-Fi settings and finishes this activity. There is no negative
			// button, but the dialog is cancelable, so Back dismisses it.
			builder1.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
					MainActivity.this.startActivity(intent);
					MainActivity.this.finish();
				}
			});
			
			AlertDialog alert = builder1.create();
			alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
			alert.show();
		}
	}
	
	/**
	 * Return goes through onBackPressed, so an open menu closes before any screen change; Menu
	 * toggles the slide.
	 */
	View.OnClickListener clickEventListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch (v.getId()){
			case R.id.btnReturn:
				onBackPressed();
				break;
			case R.id.btnMenu:
				showMenuAnimation();
				break;
			default:
				break;
			}
		}
	};
	
	// Menu handling
	View.OnClickListener menuClick = new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			// Taps count only while the menu is fully open. Every handled tap first starts the
			// closing slide and then runs the chosen action.
			if (show_menu){
				showMenuAnimation();

				switch(v.getId()){
				case R.id.btnLogin:
					startActivityForResult(new Intent(MainActivity.this, LoginActivity.class), app.LOGIN_ACTIVITY);

					break;
				case R.id.btnSignup:
					startActivity(new Intent(MainActivity.this, SignupActivity.class));

					break;
				case R.id.menu_cover_layout:
				case R.id.menu_blank_layout:
					showMenuAnimation();
					break;
				case R.id.btnSignout:
					// signout only clears the stored flag, so the menu is refreshed right away to
					// show the sign-in buttons.
					app.signout();
					
					updateMenuState("");

					break;
				case R.id.btnHome:
		    		finish();
		    		
					break;
				case R.id.btnSetting:
			        // Settings and bookmarks need a signed-in user; otherwise login opens without
			        // a result, so onResume, not onActivityResult, refreshes the menu afterwards.
			        if (!app.isSignin()) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_unlog), Toast.LENGTH_LONG).show();
			        	Intent intent = new Intent(MainActivity.this, LoginActivity.class);
			    	    startActivity(intent);
			        }else{
			        	Intent intent = new Intent(MainActivity.this, PrivacyInfoActivity.class);
			    	    startActivity(intent);
			        }
			    		
					break;
				case R.id.btnSharing:
					startActivity(new Intent(MainActivity.this, ShareMainActivity.class));
					
					break;
				case R.id.btnBookRes:
					if (!app.isSignin()) {
			        	startActivity(new Intent(MainActivity.this, LoginActivity.class));
			    	}
			    	else {
			    	    startActivity(new Intent(MainActivity.this, BookmarkActivity.class));
			    	}
					
					break;
				case R.id.btnHelp:
					startActivity(new Intent(MainActivity.this, HelpActivity.class));
					
					break;
				case R.id.btnReadme:
					startActivity(new Intent(MainActivity.this, ReadmeActivity.class));
					
					break;
				case R.id.btnFeedback:
					startActivityForResult(new Intent(MainActivity.this, FeedbackActivity.class), app.FEEDBACK_ACTIVITY);
					
					break;
				case R.id.btnAbout:
					startActivity(new Intent(MainActivity.this, AboutActivity.class));
					
					break;
				default:
					break;
				}
			}
		}
	};
	
	private void showMenuAnimation(){
		View menuLayout = findViewById(R.id.layoutMenu);
		// The panel's measured width is the slide distance. With a width of 600, opening runs from
		// x offset 600 to 0, coming in from the right edge, and closing runs from 0 to 600.
		int w = menuLayout.getMeasuredWidth();
		int left = w;
		int top = 0;
		Animation anim;
		if (!show_menu) {
			onPause();
			anim = new TranslateAnimation(left, 0, top, 0);
			// Visibility changes at once; show_menu follows only when the animation ends.
			menuLayout.setVisibility(View.VISIBLE);
	    }else{
	    	anim = new TranslateAnimation(0, left, 0, 0);
	    	menuLayout.setVisibility(View.INVISIBLE);
	    }
		
		anim.setDuration(500);
		anim.setAnimationListener(this);
		// fillAfter holds the end position until onAnimationEnd clears the animation.
		anim.setFillAfter(true);
		menuLayout.startAnimation(anim);
	}
	
	// Animation listeners
	@Override
	public void onAnimationStart(Animation animation) {
		View menuLayout = findViewById(R.id.layoutMenu);
		// setBackgroundColor takes ARGB, so 0xffffff has alpha 0 and the panel is transparent
		// while it slides; onAnimationEnd then sets a translucent dark tint.
		menuLayout.setBackgroundColor(0xffffff);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		View menuLayout = findViewById(R.id.layoutMenu);
		
		// Flipping here, after the slide, means a tap during the 500 ms still sees the old state.
		show_menu = !show_menu;
		menuLayout.setBackgroundColor(0x33222222);
		
		menuLayout.clearAnimation();
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	/**
	 * values must match the screen. CLASS_FRAGMENT needs an Integer location id, and both list
	 * screens need an Integer locId, an Integer classIdx and a String searchStr in that order; a
	 * missing or mistyped value throws before commit. Each call replaces the container's fragment
	 * and pushes the transaction on the back stack.
	 */
	public void showFragment(int curFragment, Object... values) {
		currentScreen = curFragment;

		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		Bundle args = new Bundle();
		Fragment fragment;
		
		switch (curFragment) {
		case LOCATION_FRAGMENT :
			fragment = new LocationFragment();
			fragment.setArguments(args);
			fragmentTransaction.replace(R.id.layoutContainer, fragment, "LocationFragment");
			
			break;
			
		case CLASS_FRAGMENT:
			fragment = new ClassFragment();
			int locId = (Integer) values[0];
			args.putInt("locId", locId);
			fragment.setArguments(args);
			fragmentTransaction.replace(R.id.layoutContainer, fragment, "ClassFragment");
			
			break;

		case RESTLIST_FRAGMENT:
			fragment = new RestaurantListFragment();
			args.putInt("locId", (Integer) values[0]);
			args.putInt("classIdx", (Integer) values[1]);
			args.putString("searchStr", (String) values[2]);
			fragment.setArguments(args);
			fragmentTransaction.replace(R.id.layoutContainer, fragment, "RestaurantListFragment");
			
			break;
			
		case HOTELLIST_FRAGMENT:
			fragment = new HotelListFragment();
			args.putInt("locId", (Integer) values[0]);
			args.putInt("classIdx", (Integer) values[1]);
			args.putString("searchStr", (String) values[2]);
			fragment.setArguments(args);
			fragmentTransaction.replace(R.id.layoutContainer, fragment, "HotelListFragment");
			
			break;
			
		// An unknown id still commits a transaction with no replace, adding an empty back-stack
		// entry, while currentScreen keeps that id.
		default :
			break;
		}

		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();			
	}

	@Override
	public void onBackPressed() {
		// An open menu takes the press and only closes.
		if (show_menu)
			showMenuAnimation();
		else{
			// currentScreen is stepped back by hand, since showFragment is its only other writer.
			// Each super.onBackPressed pops one back-stack entry; for example, the hotel list
			// returns to the class screen.
			switch (currentScreen) {
			case LOCATION_FRAGMENT:
				finish();
				break;
			case CLASS_FRAGMENT:
				currentScreen = LOCATION_FRAGMENT;
				super.onBackPressed();
				break;
			case RESTLIST_FRAGMENT:
				currentScreen = CLASS_FRAGMENT;
				super.onBackPressed();
				break;
			case HOTELLIST_FRAGMENT:
				currentScreen = CLASS_FRAGMENT;
				super.onBackPressed();
				break;
			default:
				break;
			}
		}
	}

	public void updateMenuState(String loginStr) {
		LinearLayout before_login_layout = (LinearLayout)findViewById(R.id.before_login_layout);
		LinearLayout after_login_layout = (LinearLayout)findViewById(R.id.after_login_layout);
		
		// Exactly one of the two button groups is visible, chosen by the stored sign-in flag.
		if (app.isSignin()){
			before_login_layout.setVisibility(View.INVISIBLE);
			after_login_layout.setVisibility(View.VISIBLE);
		}
		else{
			before_login_layout.setVisibility(View.VISIBLE);
			after_login_layout.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onLocationSelected(int locId) {
		showFragment(CLASS_FRAGMENT, locId);
	}

	@Override
	public void onClassSelected(int locId, int classIdx, String searchStr) {
		// service_mode 0 leads to the restaurant list and any other value to the hotel list,
		// passing the three values in the order showFragment expects.
		showFragment((app.service_mode == 0 ? RESTLIST_FRAGMENT: HOTELLIST_FRAGMENT), locId, classIdx, searchStr);
	}	
	
	private LocationListener listener = new LocationListener() {
		@Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
 
        }
 
        @Override
        public void onProviderEnabled(String provider) {
        }
 
        @Override
        public void onProviderDisabled(String provider) {
        }
 
        @Override
        public void onLocationChanged(Location location) {
        	// Each fix overwrites both coordinates on the application object; until the first fix
        	// arrives they stay at their initial 0.
        	app.latitude = location.getLatitude();
        	app.longitude = location.getLongitude();
        }
	};
	
	@Override
	public void onSetNetworkState(){
		// Runs the connectivity check, which may show the Wi-Fi alert.
		isNetworkStat();
	}

}
