/*
 * Tests HotelDetailActivity against the running backend. Each test picks a hotel from the same
 * list query the list screen sends, opens the detail screen with that id and row index, then
 * checks its text, images, image pager, map marker, review link, recommend and bookmark actions,
 * and the charged phone call. The static controller set by open lets the call test drive pause,
 * stop and destroy later. Backend counters read back through updateState and bookmark confirm that
 * each action reached the server.
 */
package com.privelor.cuidaili;

import static com.privelor.cuidaili.RestaurantDetailActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

public class HotelDetailActivityTest extends AppTestBase {
	/** Opens a hotel of 延吉's 酒店 class as HotelListFragment does; waits for its data and its click. */
	static ActivityController<HotelDetailActivity> screen;

	/**
	 * Takes the id at this row of the first seven-row page of class 2 in location 1. The click
	 * count is read before opening so that the wait can tell when the detail screen's own click
	 * has been counted, and a non-null realPhonenum shows that its data has loaded.
	 */
	static HotelDetailActivity open(int row) throws Exception {
		String id = post("get_booking_unit_info.php", "all", "0", "list_count", "0", "count_per_page", "7", "have_pos", "0", "longitude", "0",
				"latitude", "0", "loc_id", "1", "booking_cls_id", "2").getJSONObject("retval").getJSONArray("booking_unit_list").getJSONObject(row).getString("id");
		int clicks = updateState("2", id, "click_count");
		Intent i = new Intent(app(), HotelDetailActivity.class).putExtra("hotel_id", id).putExtra("hotelIdx", row);
		screen = Robolectric.buildActivity(HotelDetailActivity.class, i).setup();
		HotelDetailActivity a = screen.get();
		waitFor(() -> a.realPhonenum != null && updateState("2", id, "click_count") == clicks + 1);
		return a;
	}

	@Test
	public void hotelDetail_dataThumbnailPagerMapAndReviews() throws Exception {
		HotelDetailActivity a = open(0);
		assertEquals("金都酒店", ((TextView) a.findViewById(R.id.lblResName)).getText().toString());
		assertEquals("延吉市河南街3号", ((TextView) a.findViewById(R.id.lblLocation)).getText().toString());
		ImageView thumb = a.findViewById(R.id.tmb_img2);
		// Both the thumbnail and the main image load asynchronously; the third thumbnail gets no
		// click listener for this hotel.
		waitFor(() -> thumb.getDrawable() != null && ((ImageView) a.findViewById(R.id.imgRes)).getDrawable() != null);
		assertFalse(a.findViewById(R.id.tmb_img3).hasOnClickListeners());
		thumb.performClick();
		ImageDetailActivity pics = Robolectric.buildActivity(ImageDetailActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		HorizontalPager pager = pics.findViewById(R.id.container_layout);
		assertEquals(2, pager.getChildCount());
		assertTrue(pager.getWidth() > 0);
		// The pager starts scrolled by one page width, so the second of its two pages is the one
		// shown first; tapping the page image with id 10001 closes the viewer.
		assertEquals(pager.getWidth(), pager.getScrollX());
		ImageView page = pics.findViewById(10001);
		waitFor(() -> page.getDrawable() != null);
		page.performClick();
		assertTrue(pics.isFinishing());
		click(a, R.id.btnMap);
		MapActivity m = Robolectric.buildActivity(MapActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		BaiduMap map = ((MapView) m.findViewById(R.id.bmapView)).getMap();
		// The map opens at zoom 14 with a single marker overlay placed at the hotel's coordinates.
		assertEquals(14f, map.getMapStatus().zoom, 0);
		Marker marker = (Marker) map.getOverlays().get(0);
		assertEquals(R.drawable.icon_marker, marker.getIcon().getResourceId());
		assertEquals(42.9035, marker.getPosition().latitude, 1e-9);
		assertEquals(129.5026, marker.getPosition().longitude, 1e-9);
		click(a, R.id.btnReview);
		Intent reviews = shadowOf(a).getNextStartedActivity();
		assertEquals(ReviewActivity.class.getName(), reviews.getComponent().getClassName());
		assertEquals("1", reviews.getStringExtra("unit_id"));
	}

	@Test
	public void recommendHotel_countedAndConfirmed() throws Exception {
		HotelDetailActivity a = open(0);
		click(a, R.id.btnRecommend);
		waitFor(() -> "推荐成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(6, updateState("2", "1", "recommend_count"));
	}

	@Test
	public void bookmarkHotel_signInFirstThenSentAndShown() throws Exception {
		HotelDetailActivity a = open(1);
		ImageButton btn = a.findViewById(R.id.btn_bookmark);
		click(a, R.id.btn_bookmark);
		// With no signed-in user the tap only starts LoginActivity for a result and stores
		// nothing, so the count stays 0. After signIn the same tap sends the bookmark, disables
		// the button and swaps its image.
		ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(0, bookmark("2", "2"));
		signIn();
		click(a, R.id.btn_bookmark);
		waitFor(() -> !btn.isEnabled());
		assertEquals(R.drawable.favorited_btn, shadowOf(btn.getDrawable()).getCreatedFromResId());
		assertEquals(1, bookmark("2", "2"));
	}

	@Test
	public void callHotel_afterConfirm_longCallChargedUntilClosed() throws Exception {
		signIn();
		HotelDetailActivity a = open(0);
		click(a, R.id.btn_call);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("0433-2800001", shadowOf(dialog).getMessage().toString());
		// The dialog shows the hotel's listed number, but confirming it dials a different one, the
		// realPhonenum the screen loaded.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13943300501", call.getDataString());
		// Pausing and stopping first shows that the call-state listener still reacts while the
		// screen is in the background.
		screen.pause().stop();
		ShadowTelephonyManager tm = shadowOf(a.getSystemService(TelephonyManager.class));
		tm.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		// Moving startTime back 60 seconds between off-hook and idle makes the call last a minute,
		// which is expected to raise the points from 100 to 110 both in the app and on the
		// backend.
		a.startTime -= 60000;
		tm.setCallState(TelephonyManager.CALL_STATE_IDLE);
		waitFor(() -> "110".equals(app().getUserPoint()));
		assertEquals(110, post("login.php", "phone_num", "13800000001", "pwd", "123456").getJSONObject("retval").getInt("point"));
		// After destroy the listener must stop acting, so a new off-hook leaves startTime
		// unchanged.
		screen.destroy();
		long start = a.startTime;
		tm.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertEquals(start, a.startTime);
	}
}
