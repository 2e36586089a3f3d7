/*
 * Exercises the signed-in account screens: account info reached from the main menu's setting
 * button, the point screen, and the password change. Each test signs in as 13800000001 with
 * password 123456 against a freshly reset backend. Results are checked both on screen and by
 * posting login.php directly.
 */
package com.privelor.cuidaili;

import static com.privelor.cuidaili.LoginActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {
	/**
	 * Signs in, then opens account info from the main menu's setting button.
	 */
	static PrivacyInfoActivity open() throws Exception {
		signIn();
		return start(PrivacyInfoActivity.class, menu(main(), R.id.btnSetting));
	}

	/**
	 * Fills the three fields and presses confirm; any waiting is left to the caller.
	 */
	static void change(ChangePwdActivity c, String old, String pwd, String confirm) {
		type(c, R.id.txtOldPwd, old);
		type(c, R.id.txtPwd, pwd);
		type(c, R.id.txtConfirmPwd, confirm);
		c.findViewById(R.id.btnConfirm).performClick();
	}

	/**
	 * Posts login.php for the test account and returns its success field: 1 accepted, 0 refused.
	 */
	static int login(String pwd) throws Exception {
		return post("login.php", "phone_num", "13800000001", "pwd", pwd).getInt("success");
	}

	@Test
	public void account_phoneAndPoints_changePwd_pointScreen() throws Exception {
		PrivacyInfoActivity info = open();
		assertEquals("13800000001", text(info, R.id.lblPhoneNumber));
		assertEquals("100", text(info, R.id.lblPoint));
		PointActivity point = start(PointActivity.class, click(info, R.id.btnPoint));
		assertEquals("100", text(point, R.id.lblPoint));
		ChangePwdActivity c = start(ChangePwdActivity.class, click(info, R.id.btnUserPass));
		change(c, "123456", "abcdef", "abcdef");
		// The change is posted from a worker thread, so the main looper is run until the activity
		// finishes.
		waitFor(c::isFinishing);
		assertEquals("操作成功", toast());
		assertEquals(1, login("abcdef"));
		// The old password must stop working, which shows the change reached the backend.
		assertEquals(0, login("123456"));
	}

	@Test
	public void changePwdRules_shortMismatchedOrWrongOld() throws Exception {
		ChangePwdActivity c = start(ChangePwdActivity.class, click(open(), R.id.btnUserPass));
		// Too short and mismatched passwords are rejected at once, with a toast read without
		// waiting.
		change(c, "123456", "abcde", "abcde");
		assertEquals("密码至少需要6位", toast());
		change(c, "123456", "abcdef", "abcdeg");
		assertEquals("密码不一致，请重新输入", toast());
		// The toast count is reset so the wait below counts only the reply to the wrong old
		// password.
		ShadowToast.reset();
		change(c, "654321", "abcdef", "abcdef");
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertFalse(c.isFinishing());
		// A wrong old password leaves the stored password unchanged and the screen open.
		assertEquals(1, login("123456"));
	}

	@Test
	public void changePwdOffline_showsInternetError() throws Exception {
		ChangePwdActivity c = start(ChangePwdActivity.class, click(open(), R.id.btnUserPass));
		// With the backend stopped the request fails; the dialog must be dismissed and the screen
		// must stay open.
		stopBackend();
		change(c, "123456", "abcdef", "abcdef");
		waitToast(c.getString(R.string.err_internet));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(c.isFinishing());
	}
}
