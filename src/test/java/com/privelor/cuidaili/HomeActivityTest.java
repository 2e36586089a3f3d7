/*
 * Drives HomeActivity under Robolectric to check the hotline numbers it fetches from the backend,
 * the call intents its buttons send, the alert dialog and push API key set up at start, and the
 * splash layout that hides once the main looper is advanced five seconds. The second test grants
 * the call permission before building the activity; the first grants nothing and still expects the
 * call intent.
 */
package com.privelor.cuidaili;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.baidu.android.pushservice.PushManager;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeActivityTest extends AppTestBase {
	@Test
	public void start_showsHotlinesAndUpgradePrompt() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The hotline number arrives asynchronously, so the test polls until the field is filled
		// before it taps the button.
		waitFor(() -> !home.chauffeur_num.isEmpty());
		assertEquals("0433-2888888", home.chauffeur_num);
		home.findViewById(R.id.chauffeur_btn).performClick();
		Intent call = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0433-2888888", call.getDataString());
		assertEquals(true, ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("cuidaili-push-api-key", PushManager.getApiKey());
		View splash = home.findViewById(R.id.splash_layout);
		assertEquals(View.VISIBLE, splash.getVisibility());
		// Advancing the paused main looper by five seconds runs the delayed work that hides the
		// splash, which is still visible before this step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(View.GONE, splash.getVisibility());
	}

	@Test
	public void hotlines_quickCallsTheNumberFromTheBackend() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitFor(() -> !home.quick_num.isEmpty());
		home.findViewById(R.id.quick_btn).performClick();
		Intent call = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0433-2666666", call.getDataString());
	}
}
