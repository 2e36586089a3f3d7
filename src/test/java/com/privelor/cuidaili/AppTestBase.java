package com.privelor.cuidaili;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/** Runs each test against the backend stand-in, started in this JVM on the port of the app's server_address. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static BackendServer server;

	@Before
	public void startBackend() {
		if (server == null)
			server = BackendServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_address)).getPort());
		else
			server.reset();
	}

	/** Also called by a test to take the backend away, as when the phone is offline; the next test starts it again. */
	@AfterClass
	public static void stopBackend() {
		if (server != null)
			server.stop();
		server = null;
	}

	static MainApplication app() {
		return (MainApplication) RuntimeEnvironment.getApplication();
	}

	static void signIn() throws Exception {
		app().setUserInfo(post("login.php", "phone_num", "13800000001", "pwd", "123456").getJSONObject("retval"));
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** A unit's count (click_count, recommend_count or review_count) from get_update_state.php; type "1" restaurant, "2" hotel. */
	static int updateState(String type, String unitId, String key) {
		try {
			return post("get_update_state.php", "unit_id", unitId, "type", type).getJSONObject("retval").getInt(key);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** 1 when user 1 has bookmarked the unit, else 0. */
	static int bookmark(String type, String unitId) throws Exception {
		return post("get_bookmark.php", "usr_id", "1", "unit_id", unitId, "type", type).getJSONObject("retval").getInt("bookmark");
	}

	/** Lets the main looper run the replies that worker threads post, until the condition holds (10 s at most). */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Posts a form to the backend stand-in, as the app does, and returns its JSON reply. */
	static JSONObject post(String endpoint, String... keysAndValues) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < keysAndValues.length; i += 2)
			body.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/" + endpoint).openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
		return new JSONObject(new String(connection.getInputStream().readAllBytes(), "UTF-8"));
	}
}
