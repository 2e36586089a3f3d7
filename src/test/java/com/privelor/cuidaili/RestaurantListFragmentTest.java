/*
 * Tests the restaurant list inside the main screen through ListScreenTestBase helpers. It opens a
 * class with its tab selected, pages with the more button, switches tabs and searches. It also
 * opens the event, recommend and advert pages, checks that a row reloads on return from the detail
 * screen, and checks that replies for the previous class are dropped.
 */
package com.privelor.cuidaili;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RestaurantListFragmentTest extends ListScreenTestBase {
	@Test
	public void restaurantList_tabsPagingAllClassesAndSearch() {
		listOfClass(R.id.btnGotoResClass, 1, 7);
		ViewGroup tabs = main.findViewById(R.id.layoutTop);
		assertEquals(5, tabs.getChildCount());
		// The opened class's tab is the second one, and only its select line shows.
		assertEquals(View.VISIBLE, visibility(tabs.getChildAt(1), "selectLine"));
		assertEquals(View.INVISIBLE, visibility(tabs.getChildAt(0), "selectLine"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.addbutton_layout).getVisibility());
		// The more button appends the next page: 7 rows become 9. Because that page came back
		// short, the layout holding the button is hidden.
		main.findViewById(R.id.btnMoreResList).performClick();
		waitFor(() -> rows() == 9);
		assertEquals("粤港茶餐厅", text(8, "lblName"));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.addbutton_layout).getVisibility());
		// Tab 0 reloads from scratch to 7 rows, and its second page fills to 14.
		tabs.getChildAt(0).performClick();
		waitFor(() -> rows() == 7);
		main.findViewById(R.id.btnMoreResList).performClick();
		waitFor(() -> rows() == 14);
		assertEquals("韩国冷面馆", text(9, "lblName"));
		assertEquals("大邱烤肉", text(12, "lblName"));
		// An empty search only toasts and leaves the 14 rows as they are. A real term replaces the
		// list with its hits and clears every tab's select line.
		search("");
		assertEquals(main.getString(R.string.input_search_words), ShadowToast.getTextOfLatestToast());
		assertEquals(14, rows());
		search("冷面");
		waitFor(() -> rows() == 1);
		assertEquals("韩国冷面馆", text(0, "lblName"));
		assertEquals("(한국냉면관)", text(0, "lblKorName"));
		assertEquals(View.INVISIBLE, visibility(tabs.getChildAt(0), "selectLine"));
	}

	@Test
	public void restaurantList_classAdvertAndEventIconsOpenTheirPages() {
		listOfClass(R.id.btnGotoResClass, 1, 7);
		// The rows show "-" as their distance because no user position is set.
		assertEquals("-", text(0, "lblDistance"));
		assertEquals(View.INVISIBLE, visibility(row(2), R.id.event_image));
		assertEquals(View.INVISIBLE, visibility(row(3), R.id.event_image));
		assertEquals("活  动", page(row(0).findViewById(R.id.event_image), "凡到店消费满80元赠送凉菜一份"));
		assertEquals("推  荐", page(row(1).findViewById(R.id.event_image), "招牌锅包肉"));
		assertEquals("广  告", page(main.findViewById(R.id.img_ads), "本月中餐类商家满100元减20元"));
		((ViewGroup) main.findViewById(R.id.layoutTop)).getChildAt(2).performClick();
		waitFor(() -> rows() == 3);
		assertEquals(View.GONE, main.findViewById(R.id.img_ads).getVisibility());
	}

	@Test
	public void restaurantList_returnFromDetailRefreshesThatRow() {
		returnFromDetail(R.id.btnGotoResClass, RestaurantDetailActivity.class, "1", 41);
	}

	@Test
	public void restaurantList_classChangeDropsRepliesForTheOldList() throws Exception {
		listOfClass(R.id.btnGotoResClass, 1, 7);
		// The fragment's handler is passed so the helper can deliver a reply meant for the class
		// that was shown before.
		RestaurantListFragment list = (RestaurantListFragment) main.getFragmentManager().findFragmentById(R.id.layoutContainer);
		classChangeDropsOldReplies(list.mHandler, 2, "大邱烤肉", "resIdx");
	}
}
