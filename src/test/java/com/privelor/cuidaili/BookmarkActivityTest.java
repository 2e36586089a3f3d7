/*
 * Checks the bookmark list: loading in pages, the distance label, deleting a row, opening hotel
 * and restaurant rows, and refreshing a row's click count after the detail screen returns.
 * Bookmarks for units 1 to 7 are set straight on the backend for user 1. The list is then opened
 * from the main menu, and its rows are read through their tagged labels.
 */
package com.privelor.cuidaili;

import static com.privelor.cuidaili.LoginActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;

public class BookmarkActivityTest extends AppTestBase {
	/**
	 * Returns the text of the TextView tagged tag inside row i.
	 */
	static String tag(ViewGroup rows, int i, String tag) {
		return ((TextView) rows.getChildAt(i).findViewWithTag(tag)).getText().toString();
	}

	@Test
	public void bookmarks_pagingDistance_deleteKeepsTheRest_openAndCountsRefreshed() throws Exception {
		signIn();
		// Sets the application's position before the list loads; the first row's distance then
		// reads 0.0km.
		app().latitude = 42.9035;
		app().longitude = 129.5026;
		for (int id = 1; id <= 7; id++)
			post("set_bookmark.php", "usr_id", "1", "unit_id", "" + id, "type", "1", "state", "1");
		BookmarkActivity b = start(BookmarkActivity.class, menu(main(), R.id.btnBookRes));
		ViewGroup rows = b.findViewById(R.id.layoutItemListContainer);
		View more = b.findViewById(R.id.addbutton_layout);
		// The first page shows 7 rows with the more button visible. After one more page there are
		// 8 rows and the button is hidden.
		waitFor(() -> rows.getChildCount() == 7);
		assertEquals(View.VISIBLE, more.getVisibility());
		b.findViewById(R.id.btnMoreItemList).performClick();
		waitFor(() -> rows.getChildCount() == 8);
		assertEquals(View.INVISIBLE, more.getVisibility());
		assertEquals("金都酒店", tag(rows, 0, "lblName"));
		assertEquals("0.0km", tag(rows, 0, "lblDistance"));
		String deleted = tag(rows, 1, "lblName");
		// After row 1 is deleted, the 7 rows left must all have different names and none may be
		// the deleted one.
		rows.getChildAt(1).findViewById(R.id.btnDelete).performClick();
		waitFor(() -> rows.getChildCount() == 7);
		Set<String> names = new HashSet<>();
		for (int i = 0; i < 7; i++)
			names.add(tag(rows, i, "lblName"));
		assertEquals(7, names.size());
		assertFalse(names.contains(deleted));
		rows.getChildAt(0).performClick();
		// Row 0 opens HotelDetailActivity with hotel_id as a string extra. Row 2 opens a
		// restaurant and passes its whole record as JSON in resInfo.
		Intent hotel = shadowOf(b).getNextStartedActivity();
		assertEquals(HotelDetailActivity.class.getName(), hotel.getComponent().getClassName());
		assertEquals("1", hotel.getStringExtra("hotel_id"));
		rows.getChildAt(2).performClick();
		Intent intent = shadowOf(b).getNextStartedActivity();
		JSONObject res = new JSONObject(intent.getStringExtra("resInfo"));
		assertEquals(tag(rows, 2, "lblName"), res.getString("chn_name"));
		String id = res.getString("id");
		// The row's click count must match the backend's count before the visit.
		int before = updateState("1", id, "click_count");
		assertEquals("" + before, tag(rows, 2, "lblClickNum"));
		RestaurantDetailActivity detail = start(RestaurantDetailActivity.class, intent);
		// Opening the detail screen raises click_count on the backend by one.
		waitFor(() -> updateState("1", id, "click_count") == before + 1);
		detail.findViewById(R.id.btnReturn).performClick();
		// Robolectric passes the detail screen's result back only through receiveResult; after
		// that the row must show the raised count.
		shadowOf(b).receiveResult(intent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
		waitFor(() -> tag(rows, 2, "lblClickNum").equals("" + (before + 1)));
	}
}
