/*
 * Checks the help list, the feedback form with its sign-in step, the usage terms reached from the
 * menu and from sign-up, and the version on the about screen. The help test reads three entries
 * from the backend. The feedback tests show that the form posts only once the user is signed in,
 * and goes through LoginActivity for a result when the user is not.
 */
package com.privelor.cuidaili;

import static com.privelor.cuidaili.LoginActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class HelpAndFeedbackTest extends AppTestBase {
	/**
	 * True when v, or any view under it, is a TextView whose text equals text exactly; it walks
	 * the tree depth first.
	 */
	static boolean shows(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return true;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (shows(((ViewGroup) v).getChildAt(i), text))
				return true;
		return false;
	}

	static void send(FeedbackActivity f, String opinion, String contact) {
		type(f, R.id.txtOpinion, opinion);
		type(f, R.id.txtContact, contact);
		f.findViewById(R.id.btnConfirm).performClick();
	}

	@Test
	public void help_listsQuestionsAndAnswers() {
		HelpActivity help = start(HelpActivity.class, menu(main(), R.id.btnHelp));
		ViewGroup list = help.findViewById(R.id.layoutContainer);
		// Three entries arrive, and each row shows its question and answer in one label.
		waitFor(() -> list.getChildCount() == 3);
		assertEquals("1. 问：如何获得积分？\n答：通过本应用拨打商家电话或分享应用即可获得积分。", text(list.getChildAt(0), R.id.lblHelp));
		// Divider lines show under every row except the last.
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.layoutLine).getVisibility());
		assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.layoutLine).getVisibility());
	}

	@Test
	public void helpOffline_showsInternetError() {
		// Offline, the help screen must show the internet error and close its dialog.
		stopBackend();
		HelpActivity help = start(HelpActivity.class, new Intent(app(), HelpActivity.class));
		waitToast(help.getString(R.string.err_internet));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void feedback_sentAndConfirmed() throws Exception {
		signIn();
		FeedbackActivity f = start(FeedbackActivity.class, menu(main(), R.id.btnFeedback));
		send(f, "希望增加更多酒店", "13800000001");
		waitFor(f::isFinishing);
		assertEquals("操作成功", toast());
		// The form returns RESULT_OK once the feedback is accepted.
		assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
	}

	@Test
	public void feedbackRules_bothFieldsThenSignInRequired() {
		FeedbackActivity f = start(FeedbackActivity.class, menu(main(), R.id.btnFeedback));
		// Empty fields, and then an empty contact, are refused without starting anything.
		send(f, "", "");
		send(f, "希望增加更多酒店", "");
		assertNull(shadowOf(f).getNextStartedActivity());
		send(f, "希望增加更多酒店", "13800000001");
		// Signed out, a complete form starts LoginActivity instead of posting, and the form stays
		// open.
		Intent intent = shadowOf(f).getNextStartedActivity();
		LoginActivity login = start(LoginActivity.class, intent);
		assertFalse(f.isFinishing());
		logIn(login, "123456");
		waitFor(login::isFinishing);
		// Once login returns RESULT_OK, the form goes on to send the feedback and closes with the
		// success toast.
		shadowOf(f).receiveResult(intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		waitFor(f::isFinishing);
		assertEquals("操作成功", toast());
	}

	@Test
	public void readmeFromMenuAndSignup_aboutShowsVersion() {
		MainActivity main = main();
		String terms = main.getString(R.string.readme_text);
		// The terms text is searched for anywhere in the window, wherever the layout places it.
		assertTrue(shows(start(ReadmeActivity.class, menu(main, R.id.btnReadme)).getWindow().getDecorView(), terms));
		SignupActivity signup = start(SignupActivity.class, menu(main, R.id.btnSignup));
		// Sign-up's agreement link opens the same terms.
		assertTrue(shows(start(ReadmeActivity.class, click(signup, R.id.btnShowAgree)).getWindow().getDecorView(), terms));
		AboutActivity about = start(AboutActivity.class, menu(main, R.id.btnAbout));
		// The version text comes from APP_VERSION placed into version_label.
		assertEquals("版本 3.0", text(about, R.id.lblVersion));
	}
}
