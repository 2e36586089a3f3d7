/*
 * Tests MainActivity opened from the home screen's class buttons. The tests cover the adverts,
 * city and class labels it loads, the advert flipper's taps and swipes, and the sliding menu with
 * sign-out and Back. They also cover GPS fixes that feed the stored coordinates and row distances,
 * and the prompts shown when no location provider or no network is available. Helpers find class
 * buttons at 131072 plus a class index and rows at 196608 plus a row index, then read views by
 * tag. PlatformBack replaces Robolectric's Back so that fragment back-stack steps can be tested.
 */
package com.privelor.cuidaili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends AppTestBase {
	/**
	 * Grants both location permissions, taps a home button, and builds the MainActivity that the
	 * tap started from its own intent, so the extras the intent carries are kept.
	 */
	static MainActivity open(int button) {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(button).performClick();
		return Robolectric.buildActivity(MainActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static Object picture(View image) {
		return ((ImageView) image).getDrawable();
	}

	static String label(MainActivity main, int cls) {
		// Class buttons hold two labels: even class indexes read classLabel1 and odd ones
		// classLabel2, so class 3 uses classLabel2.
		return ((TextView) main.findViewById(131072 + cls).findViewById(cls % 2 == 0 ? R.id.classLabel1 : R.id.classLabel2)).getText().toString();
	}

	static String row(MainActivity main, int i) {
		View row = main.findViewById(196608 + i);
		return ((TextView) row.findViewWithTag("lblName")).getText() + " " + ((TextView) row.findViewWithTag("lblDistance")).getText();
	}

	static Class<?> screen(MainActivity main) {
		return main.getFragmentManager().findFragmentById(R.id.layoutContainer).getClass();
	}

	static AlertDialog prompt(int message) {
		// ProgressDialog is skipped because it is also an AlertDialog. The method returns null
		// when no showing dialog has the given message, which lets waitFor poll for the prompt.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() && shadowOf((AlertDialog) d).getMessage().toString().equals(app().getString(message)))
				return (AlertDialog) d;
		return null;
	}

	static String html(EventActivity event) {
		ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) event.findViewById(R.id.webView)).getLastLoadDataWithBaseURL();
		return page == null ? "" : page.data;
	}

	/**
	 * Sends a down at x=down and an up at x=up, both at y=10. Equal values act as a tap, while 300
	 * then 100 moves the flipper one page forward, since two such swipes reach child 2.
	 */
	static void touch(View v, float down, float up) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, down, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, up, 10, 0));
	}

	@Test
	public void cities_showModeAdvertsResyncSignInAndOpenClasses() throws Exception {
		signIn();
		// Charging a call before the screen opens lets the test see the point balance resynced to
		// 110 from the backend.
		post("charge_point.php", "usr_id", "1", "charge_type", "call");
		MainActivity main = open(R.id.btnGotoHoTelClass);
		waitFor(() -> picture(main.findViewById(R.id.adsview1)) != null && picture(main.findViewById(R.id.adsview2)) != null);
		assertNull(picture(main.findViewById(R.id.adsview3)));
		assertEquals("110", app().getUserPoint());
		View city = main.findViewById(R.id.btnCity1);
		assertEquals("延吉", ((TextView) ((ViewGroup) city.getParent()).getChildAt(1)).getText().toString());
		city.performClick();
		waitFor(() -> main.findViewById(131072 + 3) != null && picture(main.findViewById(131072 + 3).findViewById(R.id.classImg2)) != null);
		assertEquals("快速查看 酒店 宾馆 民宿", label(main, 0) + " " + label(main, 1) + " " + label(main, 2) + " " + label(main, 3));
		// A fresh MainActivity repeats the user sync, and with user 99 stored it ends with the app
		// signed out.
		app().setUserInfo(new JSONObject().put("id", "99").put("phone_num", "13800000099").put("name", "").put("point", "0"));
		Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
		waitFor(() -> !app().isSignin());
	}

	@Test
	public void advert_tapOpensItsPage() {
		MainActivity main = open(R.id.btnGotoResClass);
		waitFor(() -> picture(main.findViewById(R.id.adsview3)) != null);
		ViewFlipper flipper = main.findViewById(R.id.ResFliper);
		touch(flipper, 100, 100);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("1", intent.getStringExtra("adv_id"));
		EventActivity event = Robolectric.buildActivity(EventActivity.class, intent).setup().get();
		waitFor(() -> html(event).contains("新用户首单立减10元"));
		assertEquals("广  告", ((TextView) event.findViewById(R.id.lblTitle)).getText().toString());
		// After two swipes the flipper shows child 2, where a tap starts no activity.
		touch(flipper, 300, 100);
		touch(flipper, 300, 100);
		assertEquals(2, flipper.getDisplayedChild());
		touch(flipper, 100, 100);
		assertNull(shadowOf(main).getNextStartedActivity());
		// Building the event screen again with the backend stopped must show the internet error
		// toast.
		stopBackend();
		Robolectric.buildActivity(EventActivity.class, intent).setup();
		waitFor(() -> main.getString(R.string.err_internet).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The platform's Back: pops the fragment back stack, else finishes (Robolectric's only finishes, its issue 3256). */
	@Implements(Activity.class)
	public static class PlatformBack extends ShadowActivity {
		@Implementation
		protected void onBackPressed() {
			// popBackStackImmediate returns false when the back stack is empty, and only then is
			// the activity finished.
			if (!realActivity.getFragmentManager().popBackStackImmediate())
				realActivity.finish();
		}
	}

	@Test
	@Config(shadows = PlatformBack.class)
	public void menu_slidesShowsSignInSignsOutGoesHomeAndBackSteps() throws Exception {
		signIn();
		MainActivity main = open(R.id.btnGotoResClass);
		View menu = main.findViewById(R.id.layoutMenu);
		main.findViewById(R.id.btnMenu).performClick();
		idle(600);
		assertEquals(View.VISIBLE, menu.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.after_login_layout).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.before_login_layout).getVisibility());
		main.findViewById(R.id.btnSignout).performClick();
		idle(600);
		assertFalse(app().isSignin());
		assertEquals(View.INVISIBLE, menu.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.before_login_layout).getVisibility());
		main.findViewById(R.id.btnCity1).performClick();
		waitFor(() -> main.findViewById(131072 + 1) != null);
		main.findViewById(131072 + 1).performClick();
		waitFor(() -> main.findViewById(196608) != null);
		assertEquals(RestaurantListFragment.class, screen(main));
		// Each Return steps back one level, from the list to the classes and then to the
		// locations; idle(0) runs whatever the tap posted before the check.
		main.findViewById(R.id.btnReturn).performClick();
		idle(0);
		assertEquals(ClassFragment.class, screen(main));
		main.findViewById(R.id.btnReturn).performClick();
		idle(0);
		assertEquals(LocationFragment.class, screen(main));
		main.findViewById(R.id.btnMenu).performClick();
		idle(600);
		// Back while the menu is open closes the menu without finishing the activity, whereas Home
		// in the menu finishes it.
		main.onBackPressed();
		idle(600);
		assertEquals(View.INVISIBLE, menu.getVisibility());
		assertFalse(main.isFinishing());
		main.findViewById(R.id.btnMenu).performClick();
		idle(600);
		main.findViewById(R.id.btnHome).performClick();
		assertTrue(main.isFinishing());
	}

	@Test
	public void position_gpsFixIsStoredAndGivesDistances() {
		MainActivity main = open(R.id.btnGotoResClass);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(42.9249);
		fix.setLongitude(129.4988);
		fix.setTime(System.currentTimeMillis());
		// The simulated fix is delivered through the looper. After idle the app stores it, and row
		// distances are computed from it: 0.0km for the first restaurant and 0.8km for the second.
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle(0);
		assertEquals(42.9249, app().latitude, 1e-9);
		assertEquals(129.4988, app().longitude, 1e-9);
		main.findViewById(R.id.btnCity1).performClick();
		waitFor(() -> main.findViewById(131072 + 1) != null);
		main.findViewById(131072 + 1).performClick();
		waitFor(() -> main.findViewById(196608 + 1) != null);
		assertEquals("金达莱饭店 0.0km", row(main, 0));
		assertEquals("东北人家 0.8km", row(main, 1));
		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		// A second MainActivity taken through its whole lifecycle leaves exactly one location
		// listener registered, and a later fix still updates the stored latitude.
		Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().pause().stop().destroy();
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
		fix.setLatitude(42.9);
		shadowOf(lm).simulateLocation(fix);
		idle(0);
		assertEquals(42.9, app().latitude, 1e-9);
	}

	@Test
	public void position_noProviderShowsSettingsPrompt() {
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MainActivity main = open(R.id.btnGotoResClass);
		AlertDialog dialog = prompt(R.string.err_gps);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		assertTrue(main.isFinishing());
	}

	@Test
	public void position_noConnectionShowsOfflinePrompt() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Mobile and Wi-Fi are both marked disconnected and the backend is stopped, so the screen
		// is expected to show the internet prompt.
		for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI})
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
		int port = server.port();
		server.stop();
		try {
			MainActivity main = open(R.id.btnGotoResClass);
			waitFor(() -> prompt(R.string.err_internet) != null);
			prompt(R.string.err_internet).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle(0);
			assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
			assertTrue(main.isFinishing());
		} finally {
			server = backend.BackendServer.start(port);
		}
	}
}
