/*
 * Drives RestaurantDetailActivity under Robolectric against the backend that AppTestBase's post,
 * updateState and bookmark helpers talk to. Each test calls open(), which fetches a restaurant row
 * from get_rest_info.php, launches the activity with that row as the intent, and waits until the
 * menu and the click count are in. The test then clicks views by id and drains the main looper. It
 * checks the views, the toasts and the started intents, and reads counters back from the backend.
 * The screen field keeps the controller so that the call test can pause, stop and destroy the same
 * activity.
 */
package com.privelor.cuidaili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Polyline;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

public class RestaurantDetailActivityTest extends AppTestBase {
	/**
	 * Set by open() on every call; only the call test uses it afterwards, to move the activity
	 * through pause, stop and destroy.
	 */
	ActivityController<RestaurantDetailActivity> screen;

	/** Opens restaurant 1 as RestaurantListFragment does, with its row from get_rest_info.php; waits for the menu and the click. */
	RestaurantDetailActivity open() throws Exception {
		// Asks for the first page of up to 7 rows (list_count 0, count_per_page 7), with no
		// position (have_pos 0) and no all-classes flag, for class 2 in location 1; the row at
		// index 0 of rest_list becomes the screen's restaurant.
		JSONObject r = post("get_rest_info.php", "all", "0", "list_count", "0", "count_per_page", "7", "have_pos", "0",
				"longitude", "0", "latitude", "0", "loc_id", "1", "res_cls_id", "2").getJSONObject("retval");
		// The row travels as a JSON string in resInfo, next to the list's image folder and resIdx
		// 0, the row's position in the list it came from.
		Intent i = new Intent(app(), RestaurantDetailActivity.class).putExtra("resInfo", r.getJSONArray("rest_list").getJSONObject(0).toString())
				.putExtra("folder", r.getString("folder")).putExtra("resIdx", 0);
		// setup() takes the activity through create, start, resume and visible, so its network
		// loads are already under way before the wait below.
		screen = Robolectric.buildActivity(RestaurantDetailActivity.class, i).setup();
		RestaurantDetailActivity a = screen.get();
		ViewGroup menu = a.findViewById(R.id.foodlist_container);
		// Six children means three header-and-body pairs of food classes. A click count of 42
		// means the click sent on opening has landed. Waiting on both stops later asserts from
		// racing those two replies.
		waitFor(() -> menu.getChildCount() == 6 && updateState("1", "1", "click_count") == 42);
		return a;
	}

	/**
	 * Clicks every id in the order given, then idles the main looper once so that work posted by
	 * the clicks runs before the caller asserts; ReviewActivityTest reuses it.
	 */
	static void click(Activity a, int... ids) {
		for (int id : ids)
			a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The rating is compared with a delta of 0, so half marks such as 4.5 must match exactly.
	 */
	static void assertReview(View row, String user, String content, float mark) {
		assertEquals(user, text(row, R.id.lblUsername));
		assertEquals(content, text(row, R.id.lblFeedback));
		assertEquals(mark, ((RatingBar) row.findViewById(R.id.ratingBar)).getRating(), 0);
	}

	@Test
	public void restaurantDetail_showsDataMenuAndCountsClick() throws Exception {
		RestaurantDetailActivity a = open();
		// The restaurant image arrives after the texts, so it gets its own wait.
		waitFor(() -> ((ImageView) a.findViewById(R.id.imgRes)).getDrawable() != null);
		assertEquals("金达莱饭店(진달래식당)", text(a, R.id.lblResName) + text(a, R.id.lblResKorName));
		assertEquals("09:00-22:00 30 延吉市光明街12号", text(a, R.id.lblTime) + " " + text(a, R.id.lblMinCost) + " " + text(a, R.id.lblLocation));
		ViewGroup menu = a.findViewById(R.id.foodlist_container);
		assertEquals("主打推荐", text(menu.getChildAt(0), R.id.lblClassName));
		// The first class body is expanded and lays its dishes out two per row, so three dishes
		// fill two rows and leave the second slot of the last row INVISIBLE, not GONE.
		ViewGroup top = (ViewGroup) menu.getChildAt(1);
		assertEquals(View.VISIBLE, top.getVisibility());
		assertEquals(2, top.getChildCount());
		assertEquals("锅包肉38地三鲜22", text(top.getChildAt(0), R.id.lblFoodName1) + text(top.getChildAt(0), R.id.lblFoodCost1)
				+ text(top.getChildAt(0), R.id.lblFoodName2) + text(top.getChildAt(0), R.id.lblFoodCost2));
		assertEquals("糖醋里脊", text(top.getChildAt(1), R.id.lblFoodName1));
		assertEquals(View.INVISIBLE, top.getChildAt(1).findViewById(R.id.classItem2).getVisibility());
		assertEquals("热菜", text(menu.getChildAt(2), R.id.lblClassName));
		// Any class after the first starts collapsed.
		ViewGroup hot = (ViewGroup) menu.getChildAt(3);
		assertEquals(View.GONE, hot.getVisibility());
		assertEquals("宫保鸡丁28", text(hot.getChildAt(0), R.id.lblFoodName) + text(hot.getChildAt(0), R.id.lblFoodCost));
		// The header views are reached through the ids the activity gives them. Clicking 10002
		// toggles the second class open, and clicking it again closes it; clicking 10001 then
		// collapses the first class too.
		a.findViewById(10002).performClick();
		assertEquals(View.VISIBLE, hot.getVisibility());
		a.findViewById(10002).performClick();
		a.findViewById(10001).performClick();
		assertEquals(View.GONE, hot.getVisibility());
		assertEquals(View.GONE, top.getVisibility());
		// The count still reads 42 after the header clicks, so expanding or collapsing a class
		// sends no click.
		assertEquals(42, updateState("1", "1", "click_count"));
		// The route button stays hidden because this test never opens the map.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.btnRouter).getVisibility());
	}

	@Test
	public void restaurantMap_markerThenWalkingRouteFromUser() throws Exception {
		// The user's position is set on the app object before opening; the route checked below has
		// to start at exactly these coordinates.
		app().latitude = 42.906;
		app().longitude = 129.508;
		RestaurantDetailActivity a = open();
		click(a, R.id.btnMap);
		assertEquals(View.VISIBLE, a.findViewById(R.id.map_container).getVisibility());
		BaiduMap map = ((MapView) a.findViewById(R.id.bmapView)).getMap();
		assertEquals(14f, map.getMapStatus().zoom, 0);
		// Before any routing the only overlay is the restaurant's marker, placed at the row's
		// coordinates and drawn with icon_marker.
		assertEquals(1, map.getOverlays().size());
		Marker marker = (Marker) map.getOverlays().get(0);
		assertEquals(R.drawable.icon_marker, marker.getIcon().getResourceId());
		assertEquals(42.9249, marker.getPosition().latitude, 1e-9);
		assertEquals(129.4988, marker.getPosition().longitude, 1e-9);
		// A null walking result is fed in directly. It must only toast and leave the marker in
		// place.
		a.onGetWalkingRouteResult(null);
		assertEquals("抱歉，未找到结果", ShadowToast.getTextOfLatestToast());
		assertTrue(map.getOverlays().contains(marker));
		// Routing takes the marker off and leaves three overlays, the first a polyline that runs
		// from the user's position to the restaurant's latitude.
		click(a, R.id.btnRouter);
		assertFalse(map.getOverlays().contains(marker));
		Polyline route = (Polyline) map.getOverlays().get(0);
		assertEquals(3, map.getOverlays().size());
		assertEquals(42.906, route.getPoints().get(0).latitude, 1e-9);
		assertEquals(129.508, route.getPoints().get(0).longitude, 1e-9);
		assertEquals(42.9249, route.getPoints().get(1).latitude, 1e-9);
	}

	@Test
	public void restaurantReviews_listWriteSignedInAndReload() throws Exception {
		RestaurantDetailActivity a = open();
		click(a, R.id.btnReview);
		ViewGroup list = a.findViewById(R.id.layoutContainer);
		// The review list loads asynchronously after the pane opens; two rows are expected from
		// the backend.
		waitFor(() -> list.getChildCount() == 2);
		// Reviewers show as asterisks plus the last four characters. The review written below
		// lands at row 0, so the list shows the latest first.
		assertReview(list.getChildAt(0), "******0001", "服务热情，还会再来。", 5f);
		assertReview(list.getChildAt(1), "******0001", "味道不错，上菜很快。", 4.5f);
		click(a, R.id.btnReviewNew);
		assertEquals(View.VISIBLE, a.findViewById(R.id.reviewnew_layout).getVisibility());
		((EditText) a.findViewById(R.id.txtContent)).setText("环境很好");
		// Saving while signed out opens LoginActivity and toasts, and the typed text survives for
		// the retry.
		click(a, R.id.btnReviewSave);
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		signIn();
		app().service_mode = 1;
		// With the backend down, the signed-in save fails with the internet error toast but keeps
		// the content.
		stopBackend();
		// Marks 3 and 4 show as a 3.5 rating, the mean (3 + 4) / 2, in the new row.
		click(a, R.id.btnMark1_3, R.id.btnMark2_4, R.id.btnReviewSave);
		waitFor(() -> a.getString(R.string.err_internet).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("环境很好", text(a, R.id.txtContent));
		startBackend();
		// The same save repeated once the backend is back succeeds. It reloads the list to three
		// rows, returns to the list pane and clears the text box.
		click(a, R.id.btnReviewSave);
		waitFor(() -> list.getChildCount() == 3);
		assertReview(list.getChildAt(0), "******0001", "环境很好", 3.5f);
		assertEquals(View.VISIBLE, a.findViewById(R.id.reviewlist_layout).getVisibility());
		assertEquals("", text(a, R.id.txtContent));
	}

	@Test
	public void recommendRestaurant_countedAndConfirmed() throws Exception {
		RestaurantDetailActivity a = open();
		click(a, R.id.btnRecommend);
		waitFor(() -> "推荐成功".equals(ShadowToast.getTextOfLatestToast()));
		// One recommend click is expected to leave the backend count at 8.
		assertEquals(8, updateState("1", "1", "recommend_count"));
	}

	@Test
	public void bookmarkRestaurant_signInFirstThenSentAndShown() throws Exception {
		RestaurantDetailActivity a = open();
		ImageButton btn = a.findViewById(R.id.btn_bookmark);
		click(a, R.id.btn_bookmark);
		// Signed out, the bookmark button starts LoginActivity for a result, and the backend holds
		// no bookmark yet.
		ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(0, bookmark("1", "1"));
		signIn();
		// Answering that login with RESULT_OK after signing in makes the activity send the
		// bookmark. The button then disables itself, shows favorited_btn, and the backend holds
		// one bookmark.
		shadowOf(a).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
		waitFor(() -> !btn.isEnabled());
		assertEquals(R.drawable.favorited_btn, shadowOf(btn.getDrawable()).getCreatedFromResId());
		assertEquals(1, bookmark("1", "1"));
	}

	@Test
	public void callRestaurant_afterConfirm_longCallChargedUntilClosed() throws Exception {
		// Signed in first, because the call charge below goes to this user's points.
		signIn();
		RestaurantDetailActivity a = open();
		click(a, R.id.btn_call);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要拨打这个电话吗？", shadowOf(dialog).getMessage().toString());
		// Cancelling the confirm dialog must start nothing; only the positive button places the
		// call.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(a).getNextStartedActivity());
		click(a, R.id.btn_call);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The number in the tel: URI comes from the restaurant's row.
		assertEquals("tel:13943300001", call.getDataString());
		// The activity is paused and stopped, as it would be while the dialer is in front, yet it
		// keeps listening to the call state.
		screen.pause().stop();
		ShadowTelephonyManager tm = shadowOf(a.getSystemService(TelephonyManager.class));
		// An offhook immediately followed by idle is a call of almost no length.
		tm.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		tm.setCallState(TelephonyManager.CALL_STATE_IDLE);
		tm.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		// Moving startTime back 60000 ms makes the next call last at least a minute. After it
		// ends, the points are expected to reach 110 in the app and in the backend's login reply.
		a.startTime -= 60000;
		tm.setCallState(TelephonyManager.CALL_STATE_IDLE);
		waitFor(() -> "110".equals(app().getUserPoint()));
		assertEquals(110, post("login.php", "phone_num", "13800000001", "pwd", "123456").getJSONObject("retval").getInt("point"));
		// After destroy, an offhook leaves a zeroed startTime alone. Offhook would otherwise set
		// it, so this shows the listener is gone once the activity is destroyed.
		screen.destroy();
		a.startTime = 0;
		tm.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertEquals(0, a.startTime);
	}
}
