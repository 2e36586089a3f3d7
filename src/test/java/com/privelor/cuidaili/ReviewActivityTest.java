/*
 * Tests ReviewActivity, the screen a hotel's review button opens. It covers the list, writing a
 * review once signed in, the shown rating as the mean of two marks, and what happens when a save
 * is refused or the backend is offline. In both of those cases the typed text and the write pane
 * must stay.
 */
package com.privelor.cuidaili;

import static com.privelor.cuidaili.RestaurantDetailActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ReviewActivityTest extends AppTestBase {
	/**
	 * Unlike the restaurant test's helper, this one fixes the reviewer, since every review seen
	 * here is from the one account.
	 */
	static void assertReview(View row, String content, float mark) {
		assertEquals("******0001", ((TextView) row.findViewById(R.id.lblUsername)).getText().toString());
		assertEquals(content, ((TextView) row.findViewById(R.id.lblFeedback)).getText().toString());
		assertEquals(mark, ((RatingBar) row.findViewById(R.id.ratingBar)).getRating(), 0);
	}

	@Test
	public void hotelReviews_listAndWriteSignedIn() throws Exception {
		app().service_mode = 0;
		HotelDetailActivity hotel = HotelDetailActivityTest.open(0);
		hotel.findViewById(R.id.btnReview).performClick();
		// The intent the hotel screen started is replayed to build ReviewActivity, so the extras
		// under test are the ones the hotel screen really sends.
		ReviewActivity a = Robolectric.buildActivity(ReviewActivity.class, shadowOf(hotel).getNextStartedActivity()).setup().get();
		ViewGroup list = a.findViewById(R.id.layoutContainer);
		waitFor(() -> list.getChildCount() > 0);
		assertEquals(1, list.getChildCount());
		assertReview(list.getChildAt(0), "房间干净，位置方便。", 4f);
		click(a, R.id.btnReviewNew);
		assertEquals(View.VISIBLE, a.findViewById(R.id.reviewnew_layout).getVisibility());
		((EditText) a.findViewById(R.id.txtContent)).setText("早餐丰富");
		// Saving while signed out opens LoginActivity with a toast.
		click(a, R.id.btnSave);
		Intent login = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		signIn();
		// Marks 2 and 3 come back as a 2.5 rating, (2 + 3) / 2, on the new first row.
		click(a, R.id.btnMark1_2, R.id.btnMark2_3, R.id.btnSave);
		waitFor(() -> list.getChildCount() == 2);
		assertReview(list.getChildAt(0), "早餐丰富", 2.5f);
		assertEquals(View.VISIBLE, a.findViewById(R.id.reviewlist_layout).getVisibility());
	}

	@Test
	public void hotelReviews_refusedOrOfflineWriteKeepsTextAndTells() throws Exception {
		signIn();
		// Built directly with only a unit_id extra, after signing in, so the save reaches the
		// backend.
		ReviewActivity a = Robolectric.buildActivity(ReviewActivity.class, new Intent(app(), ReviewActivity.class).putExtra("unit_id", "1")).setup().get();
		ViewGroup list = a.findViewById(R.id.layoutContainer);
		waitFor(() -> list.getChildCount() > 0);
		click(a, R.id.btnReviewNew);
		EditText content = a.findViewById(R.id.txtContent);
		// Content of a single space is refused with a toast, yet the field keeps the space and the
		// write pane stays open.
		content.setText(" ");
		click(a, R.id.btnSave);
		waitFor(() -> "请输入评价内容".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(" ", content.getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.reviewnew_layout).getVisibility());
		content.setText("早餐丰富");
		// Offline, the save toasts the internet error and keeps both the text and the pane.
		stopBackend();
		click(a, R.id.btnSave);
		waitFor(() -> a.getString(R.string.err_internet).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("早餐丰富", content.getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.reviewnew_layout).getVisibility());
		// The last toast already reads the internet error, so it is reset; the next wait can then
		// only pass on a fresh toast from the list request.
		ShadowToast.reset();
		click(a, R.id.btnReviewList);
		waitFor(() -> a.getString(R.string.err_internet).equals(ShadowToast.getTextOfLatestToast()));
	}
}
