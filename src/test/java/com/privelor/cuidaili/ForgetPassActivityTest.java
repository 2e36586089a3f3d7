/*
 * Walks the password reset from LoginActivity: captcha picture, SMS request, the next step that
 * checks both codes, then SetPwdActivity with the phone number. The right codes come from
 * code(...), and a wrong one is made by appending a digit. Success is checked by logging in with
 * the new password and failing with the old one.
 */
package com.privelor.cuidaili;

import static com.privelor.cuidaili.LoginActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ForgetPassActivityTest extends AppTestBase {
	/** From LoginActivity's link; waits for the captcha picture, asks for the SMS, and waits for its countdown. */
	static ForgetPassActivity open(String phone) {
		console.reset();
		LoginActivity login = start(LoginActivity.class, menu(main(), R.id.btnLogin));
		ForgetPassActivity f = start(ForgetPassActivity.class, click(login, R.id.btnUserPass));
		// Waits for the captcha picture before asking for the SMS.
		waitFor(() -> ((ImageView) f.findViewById(R.id.imgCaptcha)).getDrawable() != null);
		type(f, R.id.txtPhoneNumber, phone);
		// Does not wait; callers wait for after_sms_layout or a toast themselves.
		f.findViewById(R.id.btnSendSMS).performClick();
		return f;
	}

	static void next(ForgetPassActivity f, String captcha, String sms) {
		type(f, R.id.txtCaptchaCode, captcha);
		type(f, R.id.txtSMSCode, sms);
		f.findViewById(R.id.btnNext).performClick();
	}

	@Test
	public void forgetPass_captchaAndSmsConfirmed_newPasswordLogsIn() throws Exception {
		ForgetPassActivity f = open("13800000001");
		// after_sms_layout becomes visible once the SMS request is accepted.
		waitFor(() -> f.findViewById(R.id.after_sms_layout).getVisibility() == View.VISIBLE);
		next(f, code("CAPTCHA"), code("SMS"));
		waitFor(() -> shadowOf(f).peekNextStartedActivity() != null);
		Intent intent = shadowOf(f).getNextStartedActivity();
		// The next screen is told the phone number through phone_num.
		assertEquals("13800000001", intent.getStringExtra("phone_num"));
		SetPwdActivity set = start(SetPwdActivity.class, intent);
		type(set, R.id.txtPwd, "abcdef");
		type(set, R.id.txtConfirmPwd, "abcdeg");
		set.findViewById(R.id.btnConfirm).performClick();
		// A mismatched confirmation is rejected at once, before anything is posted.
		assertEquals("密码不一致，请重新输入", toast());
		type(set, R.id.txtConfirmPwd, "abcdef");
		set.findViewById(R.id.btnConfirm).performClick();
		waitFor(set::isFinishing);
		assertEquals("操作成功", toast());
		// The new password logs in and the old one no longer does.
		assertEquals(1, post("login.php", "phone_num", "13800000001", "pwd", "abcdef").getInt("success"));
		assertEquals(0, post("login.php", "phone_num", "13800000001", "pwd", "123456").getInt("success"));
	}

	@Test
	public void forgetPassRules_unknownPhoneWrongCaptchaOrSmsCode() {
		ForgetPassActivity f = open("13900000009");
		// An unregistered number gets the server's message, and the code fields stay hidden.
		waitToast("该手机号码尚未注册");
		assertEquals(View.INVISIBLE, f.findViewById(R.id.after_sms_layout).getVisibility());
		type(f, R.id.txtPhoneNumber, "13800000001");
		f.findViewById(R.id.btnSendSMS).performClick();
		// Retries with a registered number and waits until an SMS code exists.
		waitFor(() -> code("SMS") != null);
		// A wrong captcha with the right SMS code gets the captcha error; the right captcha with a
		// wrong SMS code gets the SMS error.
		next(f, code("CAPTCHA") + "0", code("SMS"));
		waitToast("图片验证码错误");
		next(f, code("CAPTCHA"), code("SMS") + "0");
		waitToast("短信验证码错误");
		// Neither failure starts SetPwdActivity or closes the screen.
		assertNull(shadowOf(f).getNextStartedActivity());
		assertFalse(f.isFinishing());
	}

	@Test
	public void forgetPassOffline_captchaAndNextShowInternetError() {
		ForgetPassActivity f = open("13800000001");
		waitFor(() -> f.findViewById(R.id.after_sms_layout).getVisibility() == View.VISIBLE);
		// Offline, both reloading the captcha and the next step must show the internet error and
		// close their dialogs.
		stopBackend();
		f.findViewById(R.id.btnGetCaptchaImg).performClick();
		waitToast(f.getString(R.string.err_internet));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Reset so the second wait cannot match the toast from the first.
		ShadowToast.reset();
		next(f, code("CAPTCHA"), code("SMS"));
		waitToast(f.getString(R.string.err_internet));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
