/*
 * Tests the hotel list reached through the home screen's hotel button and the first city, using
 * the helpers of ListScreenTestBase. The tests cover the quick-view class paging past its first
 * seven rows, the tabs, keyword search, advert and event pages, the row refresh after returning
 * from a detail screen, replies dropped after a class change, and leaving or loading more while
 * offline. Row counts are read from the list container, so each wait compares against a count that
 * the backend's data yields.
 */
package com.privelor.cuidaili;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HotelListFragmentTest extends ListScreenTestBase {
	@Test
	public void hotelList_quickViewListsEveryHotelOfTheCity() {
		listOfClass(R.id.btnGotoHoTelClass, 0, 7);
		assertEquals(View.VISIBLE, main.findViewById(R.id.addbutton_layout).getVisibility());
		main.findViewById(R.id.btnMoreResList).performClick();
		// Loading more appends to the seven rows already shown; once there are eleven rows, the
		// add-more layout turns invisible.
		waitFor(() -> rows() == 11);
		assertEquals("站前宾馆", text(8, "lblName"));
		assertEquals("朝鲜族民俗院", text(10, "lblName"));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.addbutton_layout).getVisibility());
	}

	@Test
	public void hotelList_tabsSearchClassAdvertAndEventIcons() {
		listOfClass(R.id.btnGotoHoTelClass, 1, 7);
		ViewGroup tabs = main.findViewById(R.id.layoutTop);
		assertEquals(4, tabs.getChildCount());
		assertEquals(View.VISIBLE, visibility(tabs.getChildAt(1), "selectLine"));
		assertEquals("金都酒店", text(0, "lblName"));
		assertEquals(View.INVISIBLE, visibility(row(0), "lblKorName"));
		assertEquals("-", text(0, "lblDistance"));
		assertEquals(View.INVISIBLE, visibility(row(1), R.id.event_image));
		assertEquals("推  荐", page(row(0).findViewById(R.id.event_image), "含双早，免费接站"));
		assertEquals("广  告", page(main.findViewById(R.id.img_ads), "入住两晚，第三晚半价"));
		main.findViewById(R.id.btnMoreResList).performClick();
		waitFor(() -> rows() == 8);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.addbutton_layout).getVisibility());
		// An empty search is refused with a toast. A keyword search replaces the rows and clears
		// the tab's selection line.
		search("");
		assertEquals(main.getString(R.string.input_search_words), ShadowToast.getTextOfLatestToast());
		search("宾馆");
		waitFor(() -> rows() == 2);
		assertEquals("站前宾馆", text(0, "lblName"));
		assertEquals("民航宾馆", text(1, "lblName"));
		assertEquals(View.INVISIBLE, visibility(tabs.getChildAt(1), "selectLine"));
		tabs.getChildAt(3).performClick();
		waitFor(() -> rows() == 1);
		assertEquals("朝鲜族民俗院", text(0, "lblName"));
		assertEquals(View.GONE, main.findViewById(R.id.img_ads).getVisibility());
	}

	@Test
	public void hotelList_returnFromDetailRefreshesThatRow() {
		returnFromDetail(R.id.btnGotoHoTelClass, HotelDetailActivity.class, "2", 18);
	}

	@Test
	public void hotelList_classChangeDropsRepliesForTheOldList() throws Exception {
		listOfClass(R.id.btnGotoHoTelClass, 1, 7);
		HotelListFragment list = (HotelListFragment) main.getFragmentManager().findFragmentById(R.id.layoutContainer);
		classChangeDropsOldReplies(list.mHandler, 1, "朝鲜族民俗院", "hotelIdx");
	}

	@Test
	@Config(shadows = MainActivityTest.PlatformBack.class)
	public void hotelList_leavingDuringALoadAndLoadingOffline() throws Exception {
		listOfClass(R.id.btnGotoHoTelClass, 1, 7);
		HotelListFragment list = (HotelListFragment) main.getFragmentManager().findFragmentById(R.id.layoutContainer);
		main.findViewById(R.id.btnMoreResList).performClick();
		// The load's progress dialog is cancelled and the list is left before the worker's
		// REFRESH_DATA message is handled. Idling the looper then runs that message, and the
		// screen must stay on ClassFragment.
		ShadowDialog.getLatestDialog().cancel();
		main.findViewById(R.id.btnReturn).performClick();
		posted(list.mHandler, list.REFRESH_DATA);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ClassFragment.class, main.getFragmentManager().findFragmentById(R.id.layoutContainer).getClass());
		listOfClass(R.id.btnGotoHoTelClass, 1, 7);
		// With the backend stopped, a load-more shows the internet error toast and keeps the seven
		// rows already shown.
		stopBackend();
		main.findViewById(R.id.btnMoreResList).performClick();
		waitFor(() -> main.getString(R.string.err_internet).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(7, rows());
	}
}
