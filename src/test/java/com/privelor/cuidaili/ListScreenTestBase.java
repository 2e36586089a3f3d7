package com.privelor.cuidaili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Opens a city's list screen from the launcher, and reads its rows, as the list tests need. */
public abstract class ListScreenTestBase extends AppTestBase {
	MainActivity main;

	void listOfClass(int modeButton, int cls, int rows) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(modeButton).performClick();
		main = Robolectric.buildActivity(MainActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		main.findViewById(R.id.btnCity1).performClick();
		waitFor(() -> main.findViewById(131072 + cls) != null);
		main.findViewById(131072 + cls).performClick();
		waitFor(() -> rows() == rows);
	}

	/** Opens class 1's first row, waits for its click to be counted, returns, and waits for the row to show the new count. */
	void returnFromDetail(int modeButton, Class<? extends Activity> detailClass, String type, int clicks) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		listOfClass(modeButton, 1, 7);
		assertEquals(String.valueOf(clicks), text(0, "lblClickNum"));
		row(0).performClick();
		Intent opened = shadowOf(main).getNextStartedActivity();
		Activity detail = Robolectric.buildActivity(detailClass, opened).setup().get();
		waitFor(() -> updateState(type, "1", "click_count") == clicks + 1);
		detail.findViewById(R.id.btnReturn).performClick();
		shadowOf(main).receiveResult(opened, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		waitFor(() -> text(0, "lblClickNum").equals(String.valueOf(clicks + 1)));
	}

	/**
	 * Picks class 2, cancels its loading and picks class 3 before class 2's reply is handled: only class 3's rows
	 * show. Then returns from the first row's detail screen and, offline, picks class 2 before the row's refresh is
	 * handled: the refresh is dropped and the list stays empty.
	 */
	void classChangeDropsOldReplies(Handler handler, int classThreeRows, String classThreeFirst, String idxKey) throws Exception {
		ViewGroup tabs = main.findViewById(R.id.layoutTop);
		tabs.getChildAt(2).performClick();
		posted(handler, 1);
		ShadowDialog.getLatestDialog().cancel();
		tabs.getChildAt(3).performClick();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(classThreeRows, rows());
		assertEquals(classThreeFirst, text(0, "lblName"));
		row(0).performClick();
		Intent opened = shadowOf(main).getNextStartedActivity();
		stopBackend();
		shadowOf(main).receiveResult(opened, Activity.RESULT_OK, new Intent().putExtra(idxKey, 0));
		tabs.getChildAt(2).performClick();
		posted(handler, 3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, rows());
	}

	/** Waits, without running the main looper, until a worker thread has posted a message of this kind to handler. */
	static void posted(Handler handler, int what) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !handler.hasMessages(what); Thread.sleep(20))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	int rows() {
		View list = main.findViewById(R.id.layoutRestListContainer);
		return list == null ? -1 : ((ViewGroup) list).getChildCount();
	}

	View row(int i) {
		return main.findViewById(196608 + i);
	}

	String text(int row, String tag) {
		return ((TextView) row(row).findViewWithTag(tag)).getText().toString();
	}

	int visibility(View root, Object tagOrId) {
		return (tagOrId instanceof String ? root.findViewWithTag(tagOrId) : root.findViewById((Integer) tagOrId)).getVisibility();
	}

	void search(String words) {
		((EditText) main.findViewById(R.id.txtSearch)).setText(words);
		main.findViewById(R.id.btnSearch).performClick();
	}

	String page(View tapped, String html) {
		tapped.performClick();
		EventActivity event = Robolectric.buildActivity(EventActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ShadowWebView web = shadowOf((WebView) event.findViewById(R.id.webView));
		waitFor(() -> web.getLastLoadDataWithBaseURL() != null && web.getLastLoadDataWithBaseURL().data.contains(html));
		return ((TextView) event.findViewById(R.id.lblTitle)).getText().toString();
	}
}
