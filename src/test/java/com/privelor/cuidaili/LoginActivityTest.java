/*
 * Provides static helpers for driving screens (opening the menu, starting an intent's activity,
 * clicking, typing, waiting for toasts, logging in) and tests sign-in against the backend. A wrong
 * password keeps the login screen open with the reason in a toast. The right one finishes it with
 * RESULT_OK and stores the user's id and points, and once that result is handed back to
 * MainActivity the signed-in menu layout shows. Standard output is copied into console so that
 * code can pick out values the backend prints.
 */
package com.privelor.cuidaili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {
	static final ByteArrayOutputStream console = new ByteArrayOutputStream();
	static {
		PrintStream out = System.out;
		// Every byte still reaches the real standard output and is also kept in console. The
		// static block swaps System.out once, when the class is first loaded.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				out.write(b);
				console.write(b);
			}
		}, true));
	}

	/** The last code the backend printed as "<kind> <phone or id> <code>", as the user reads an SMS or a captcha. */
	static String code(String kind) {
		// Scanning every match and keeping the last gives the newest code, or null if none was
		// printed. For example, with lines "sms x 1111" and "sms x 2222", code("sms") returns
		// 2222.
		Matcher m = Pattern.compile(kind + " \\S+ (\\d+)").matcher(console.toString());
		String c = null;
		while (m.find())
			c = m.group(1);
		return c;
	}

	static MainActivity main() {
		return Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("service_mode", 0)).setup().get();
	}

	/** Opens the menu, taps the button, lets the menu close, and returns the intent that the tap sent. */
	static Intent menu(MainActivity main, int btn) {
		main.findViewById(R.id.btnMenu).performClick();
		// The menu slides open and shut with animations; 600 ms of looper time lets each one
		// finish before the next tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		main.findViewById(btn).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		return shadowOf(main).getNextStartedActivity();
	}

	/** Starts the activity the intent names, which must be cls. */
	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static void waitToast(String text) {
		waitFor(() -> text.equals(toast()));
	}

	static void logIn(LoginActivity login, String pwd) {
		type(login, R.id.txtPhoneNum, "13800000001");
		type(login, R.id.txtPwd, pwd);
		login.findViewById(R.id.btnLogin).performClick();
	}

	@Test
	public void login_goodPairReturnsOk_wrongPairShowsReason() {
		MainActivity main = main();
		Intent intent = menu(main, R.id.btnLogin);
		LoginActivity login = start(LoginActivity.class, intent);
		logIn(login, "654321");
		waitToast("手机号码或密码错误");
		assertFalse(login.isFinishing() || app().isSignin());
		logIn(login, "123456");
		waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("1", app().getUserID());
		assertEquals("100", app().getUserPoint());
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		assertEquals(View.VISIBLE, main.findViewById(R.id.after_login_layout).getVisibility());
	}
}
