/*
 * Drives the city and class screens inside MainActivity. HomeActivity's class button starts
 * MainActivity, a city button shows ClassFragment, and a class opens RestaurantListFragment in the
 * same container. Class items and list rows are found by numeric view ids counted from fixed
 * bases. The second test checks that a reply arriving after the user went back does not replace
 * LocationFragment, and that an offline load shows the internet error.
 */
package com.privelor.cuidaili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ClassFragmentTest extends AppTestBase {
	MainActivity main;

	void cities() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.btnGotoResClass).performClick();
		// MainActivity is built from the intent HomeActivity started, so it gets the same extras.
		main = Robolectric.buildActivity(MainActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	void classesOfCity1() {
		cities();
		main.findViewById(R.id.btnCity1).performClick();
		// Waits until view 131072, the first class item, has been added.
		waitFor(() -> main.findViewById(131072) != null);
	}

	View item(int cls, int first, int second) {
		// Classes sit two to a row: even ones use the first view id, odd ones the second.
		return main.findViewById(131072 + cls).findViewById(cls % 2 == 0 ? first : second);
	}

	String names(int count) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < count; i++)
			s.append(i == 0 ? "" : " ").append(((TextView) main.findViewById(196608 + i).findViewWithTag("lblName")).getText());
		return s.toString();
	}

	void waitForList(int count) {
		waitFor(() -> main.getFragmentManager().findFragmentById(R.id.layoutContainer) instanceof RestaurantListFragment
				&& ((ViewGroup) main.findViewById(R.id.layoutRestListContainer)).getChildCount() == count);
	}

	@Test
	public void classes_showWithPicturesOpenTheirListAndSearch() {
		classesOfCity1();
		StringBuilder labels = new StringBuilder();
		for (int i = 0; i < 5; i++) {
			int cls = i;
			// Waits for each class picture to load before reading that class's label.
			waitFor(() -> ((ImageView) item(cls, R.id.classImg1, R.id.classImg2)).getDrawable() != null);
			labels.append(((TextView) item(i, R.id.classLabel1, R.id.classLabel2)).getText()).append(' ');
		}
		assertEquals("快速查看 中餐 韩餐 烧烤 火锅 ", labels.toString());
		// With five classes, the last row's second slot stays invisible.
		assertEquals(View.INVISIBLE, ((View) main.findViewById(131072 + 4).getParent()).findViewById(R.id.classItem2).getVisibility());
		main.findViewById(R.id.btnSearch).performClick();
		// An empty search shows the prompt toast and leaves ClassFragment in place.
		assertEquals(main.getString(R.string.input_search_words), ShadowToast.getTextOfLatestToast());
		assertEquals(ClassFragment.class, main.getFragmentManager().findFragmentById(R.id.layoutContainer).getClass());
		// Class 2 opens its list, and three restaurants are expected in this order.
		main.findViewById(131072 + 2).performClick();
		waitForList(3);
		assertEquals("韩国冷面馆 全州拌饭 首尔参鸡汤", names(3));
		// Rebuilds the home and main screens so the search starts from the class screen again.
		classesOfCity1();
		((EditText) main.findViewById(R.id.txtSearch)).setText("饭店");
		main.findViewById(R.id.btnSearch).performClick();
		waitForList(2);
		assertEquals("金达莱饭店 长白山饭店", names(2));
		// The search words stay in the box after the list appears.
		assertEquals("饭店", ((EditText) main.findViewById(R.id.txtSearch)).getText().toString());
	}

	@Test
	@Config(shadows = MainActivityTest.PlatformBack.class)
	public void classes_leavingBeforeTheyArriveAndLoadingOffline() throws Exception {
		cities();
		main.findViewById(R.id.btnCity1).performClick();
		// Runs the transaction now so ClassFragment can be taken before its data arrives.
		main.getFragmentManager().executePendingTransactions();
		ClassFragment classes = (ClassFragment) main.getFragmentManager().findFragmentById(R.id.layoutContainer);
		// Cancels the loading dialog and goes back while the class request is still out.
		ShadowDialog.getLatestDialog().cancel();
		main.findViewById(R.id.btnReturn).performClick();
		// The class reply is then handled with ClassFragment no longer showing, and the container
		// must still hold LocationFragment.
		ListScreenTestBase.posted(classes.mHandler, classes.REFRESH_DATA);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LocationFragment.class, main.getFragmentManager().findFragmentById(R.id.layoutContainer).getClass());
		// With the backend gone, choosing a city shows the internet error and adds no class item.
		stopBackend();
		main.findViewById(R.id.btnCity1).performClick();
		waitFor(() -> main.getString(R.string.err_internet).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(main.findViewById(131072));
	}
}
