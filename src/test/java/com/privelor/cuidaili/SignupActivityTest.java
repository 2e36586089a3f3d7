/*
 * Tests SignupActivity, opened from the main menu. It covers the terms checkbox, the 60-second SMS
 * countdown timed on the main looper's clock, and the order of the client's own checks, whose
 * toasts are asserted at once. It also covers the backend's refusals, which need waitToast, and
 * the offline path. fill types all four fields and presses sign up; sendSms types only the phone
 * and presses send.
 */
package com.privelor.cuidaili;

import static com.privelor.cuidaili.LoginActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SignupActivityTest extends AppTestBase {
	/**
	 * A number not yet registered, unlike the one used later to get the already-registered
	 * refusal.
	 */
	static final String PHONE = "13900000002";

	SignupActivity open() {
		console.reset();
		return start(SignupActivity.class, menu(main(), R.id.btnSignup));
	}

	static void fill(SignupActivity s, String phone, String pwd, String confirm, String sms) {
		type(s, R.id.txtPhoneNum, phone);
		type(s, R.id.txtPwd, pwd);
		type(s, R.id.txtConfirmpwd, confirm);
		type(s, R.id.txtSMSCode, sms);
		s.findViewById(R.id.btnSignup).performClick();
	}

	static void sendSms(SignupActivity s, String phone) {
		type(s, R.id.txtPhoneNum, phone);
		s.findViewById(R.id.btnSendSMS).performClick();
	}

	@Test
	public void signup_smsCountdownThenRegistrationSignsIn() throws Exception {
		SignupActivity s = open();
		// chkAgree swaps the images tagged uncheck and check inside check_box.
		assertEquals(View.VISIBLE, s.findViewById(R.id.check_box).findViewWithTag("uncheck").getVisibility());
		s.findViewById(R.id.chkAgree).performClick();
		assertEquals(View.VISIBLE, s.findViewById(R.id.check_box).findViewWithTag("check").getVisibility());
		sendSms(s, PHONE);
		// The counter starts at 60 seconds once the SMS request succeeds. Advancing the looper
		// clock by one second shows 59 and keeps send disabled. Sixty more seconds end the
		// countdown, which re-enables send and shows before_sms_layout again.
		waitFor(() -> "60秒".equals(text(s, R.id.txtSMSCounter)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("59秒", text(s, R.id.txtSMSCounter));
		assertFalse(s.findViewById(R.id.btnSendSMS).isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertTrue(s.findViewById(R.id.btnSendSMS).isEnabled());
		assertEquals(View.VISIBLE, s.findViewById(R.id.before_sms_layout).getVisibility());
		// A correct code finishes the screen and signs the new user in with 0 points, and the
		// password then works at login.
		fill(s, PHONE, "abcdef", "abcdef", code("SMS"));
		waitFor(s::isFinishing);
		assertEquals("注册成功", toast());
		assertEquals(PHONE, app().getUserPhonenum());
		assertEquals("0", app().getUserPoint());
		assertEquals(1, post("login.php", "phone_num", PHONE, "pwd", "abcdef").getInt("success"));
	}

	@Test
	public void signupRules_termsPhonePasswordsAndSmsCode() throws Exception {
		SignupActivity s = open();
		// All fields are valid here, yet the terms refusal comes first, so the terms are checked
		// before anything else.
		fill(s, PHONE, "abcdef", "abcdef", "123456");
		assertEquals("请先阅读并同意使用条款", toast());
		s.findViewById(R.id.chkAgree).performClick();
		// The phone format is checked both on send and on signup, with the same toast.
		sendSms(s, "12345");
		assertEquals("请输入正确的手机号码", toast());
		fill(s, "12345", "abcdef", "abcdef", "123456");
		assertEquals("请输入正确的手机号码", toast());
		fill(s, PHONE, "abcde", "abcde", "123456");
		assertEquals("密码至少需要6位", toast());
		fill(s, PHONE, "abcdef", "abcdeg", "123456");
		assertEquals("密码不一致，请重新输入", toast());
		fill(s, PHONE, "abcdef", "abcdef", "");
		assertEquals("请输入短信验证码", toast());
		sendSms(s, "13800000001");
		waitToast("该手机号码已注册");
		sendSms(s, PHONE);
		waitFor(() -> code("SMS") != null);
		// Appending a digit makes a seven-character code the backend rejects. The screen stays,
		// nobody is signed in, and the login fails.
		fill(s, PHONE, "abcdef", "abcdef", code("SMS") + "0");
		waitToast("短信验证码错误");
		assertFalse(s.isFinishing() || app().isSignin());
		assertEquals(0, post("login.php", "phone_num", PHONE, "pwd", "abcdef").getInt("success"));
	}

	@Test
	public void signupOffline_smsAndSignupShowInternetError() {
		SignupActivity s = open();
		s.findViewById(R.id.chkAgree).performClick();
		stopBackend();
		sendSms(s, PHONE);
		waitToast(s.getString(R.string.err_internet));
		// Reset so the next wait needs a fresh toast from the signup request, not the one left by
		// the SMS request.
		ShadowToast.reset();
		fill(s, PHONE, "abcdef", "abcdef", "123456");
		waitToast(s.getString(R.string.err_internet));
		// The progress dialog must be closed after the failure.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(s.isFinishing());
	}
}
