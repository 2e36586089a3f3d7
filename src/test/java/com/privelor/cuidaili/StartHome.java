package com.privelor.cuidaili;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start example, not a test: starts the launcher, HomeActivity, under Robolectric against the
 * running backend stand-in, taps the two hotline buttons as the user would and prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartHome {
	@Test
	public void start() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		for (int i = 0; i < 500 && home.progressdialog.isShowing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (int id : new int[] {R.id.chauffeur_btn, R.id.quick_btn}) {
			home.findViewById(id).performClick();
			System.out.println("hotline " + home.getResources().getResourceEntryName(id) + ": " + shadowOf(home).getNextStartedActivity().getDataString());
		}
		AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
		if (upgrade != null)
			System.out.println(shadowOf(upgrade).getTitle() + ": " + shadowOf(upgrade).getMessage());
	}
}
