package com.selrelio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.example.syim.HostContext;
import com.example.syim.R;
import com.example.syim.Screens;
import com.selrelio.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app lock: a local password set through SetLocalPwdAct's switch and UnlockActivity, then asked
 * by a LockAct screen on a fresh launch or after longer away than the timeout, until turned off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class UnlockActivityTest {

	/** A new process of the app: no other app was called up from it. */
	@Before
	public void freshProcess() {
		// A static flag, reset so nothing set by an earlier test carries into this one.
		LockAct.INVOKING_OTHER_APP = false;
	}

	private static void enter(Activity unlock, String pwd) {
		((EditText) unlock.findViewById(R.id.au_et_pwd)).setText(pwd);
		unlock.findViewById(R.id.au_btn_ok).performClick();
	}

	@Test
	public void passwordSetThenAskedAndWrongOneRefused() throws Exception {
		SetLocalPwdAct settings = (SetLocalPwdAct) Screens.start(new Intent(RuntimeEnvironment.getApplication(), SetLocalPwdAct.class));
		((android.widget.CompoundButton) settings.findViewById(R.id.switch_open_code)).setChecked(true);
		UnlockActivity set = Screens.runUntil(UnlockActivity.class, 2000);
		// The password is entered twice; a mismatch shows the tip and both entries start over.
		enter(set, "123456");
		enter(set, "654321");
		assertEquals("两次输入的密码不一致，请重新输入", ((TextView) set.findViewById(R.id.au_tv_tip)).getText().toString());
		enter(set, "123456");
		enter(set, "123456");
		Screens.runUntil(SetLocalPwdAct.class, 2000);
		assertEquals("123456", PreferenceUtils.getPrefString(settings, "loacl_pwd", ""));
		assertTrue(PreferenceUtils.getPrefBoolean(settings, "is_local_pwd", false));

		// A fresh launch (SplashActivity sets OUTTIME to 0) of any locked screen asks for it.
		LockAct.OUTTIME = 0;
		Screens.start(new Intent(RuntimeEnvironment.getApplication(), ViewBackupContentAct.class));
		UnlockActivity lock = Screens.runUntil(UnlockActivity.class, 2000);
		enter(lock, "654321");
		Screens.run(200);
		// A wrong password keeps the lock screen on top.
		assertTrue(Screens.top() == lock);
		assertEquals("密码错误，请重新输入", ((TextView) lock.findViewById(R.id.au_tv_tip)).getText().toString());
		enter(lock, "123456");
		Screens.runUntil(ViewBackupContentAct.class, 2000);
		Screens.run(300);
		assertTrue(Screens.top() instanceof ViewBackupContentAct);
	}

	/** Sets the lock's timeout in minutes on SetLocalPwdAct. */
	private static void timeout(Activity settings, String minutes) {
		Button set = (Button) settings.findViewById(R.id.asl_btn_settime);
		// The first click turns the button into the confirm button; the second saves the typed
		// minutes.
		set.performClick();
		assertEquals("确定", set.getText().toString());
		((EditText) settings.findViewById(R.id.asl_et_protime)).setText(minutes);
		set.performClick();
		assertEquals(minutes, ((TextView) settings.findViewById(R.id.asl_tv_protime)).getText().toString());
	}

	/** The lock's settings, opened again: the password is asked first. */
	private static SetLocalPwdAct reopen() throws Exception {
		Screens.start(new Intent(RuntimeEnvironment.getApplication(), SetLocalPwdAct.class));
		enter(Screens.runUntil(UnlockActivity.class, 2000), "123456");
		return Screens.runUntil(SetLocalPwdAct.class, 2000);
	}

	/** Another screen of the app the user is on. */
	private static Activity elsewhere() throws Exception {
		return Screens.start(new Intent(RuntimeEnvironment.getApplication(), NewMsgNotice.class));
	}

	@Test
	public void timeAwayPastTheTimeoutAsksUntilTurnedOff() throws Exception {
		LockAct.OUTTIME = -1;
		SetLocalPwdAct settings = (SetLocalPwdAct) Screens.start(new Intent(RuntimeEnvironment.getApplication(), SetLocalPwdAct.class));
		((CompoundButton) settings.findViewById(R.id.switch_open_code)).setChecked(true);
		UnlockActivity set = Screens.runUntil(UnlockActivity.class, 2000);
		enter(set, "123456");
		enter(set, "123456");
		Screens.runUntil(SetLocalPwdAct.class, 2000);
		assertEquals("关闭应用安全锁", ((TextView) settings.findViewById(R.id.text_open_code)).getText().toString());
		timeout(settings, "1");
		// One minute is stored as milliseconds: 1 x 60 x 1000 = 60000.
		assertEquals(60000L, PreferenceUtils.getPrefLong(settings, "lock_time", 0));

		// away for less than the timeout: no question; for longer: the password is asked
		Activity screen = elsewhere();
		// 300 ms away is under 60000 ms, so the screen comes straight back.
		assertTrue(Screens.away(300) == screen);
		// A timeout of 0 makes any time away exceed it.
		timeout(reopen(), "0");
		screen = elsewhere();
		UnlockActivity lock = (UnlockActivity) Screens.away(300);
		assertEquals("私信通已锁定", ((TextView) lock.findViewById(R.id.ivTitleName)).getText().toString());
		enter(lock, "123456");
		// The right password returns to the screen that was left.
		assertTrue(Screens.run(300) == screen);

		// turned off once the password is confirmed: no more questions
		settings = reopen();
		CompoundButton on = (CompoundButton) settings.findViewById(R.id.switch_open_code);
		// Unchecking alone does not turn the lock off; it asks for the password first.
		on.setChecked(false);
		enter(Screens.runUntil(UnlockActivity.class, 2000), "123456");
		Screens.runUntil(SetLocalPwdAct.class, 2000);
		assertFalse(on.isChecked());
		// The stored password is emptied once the lock is turned off.
		assertEquals("", PreferenceUtils.getPrefString(settings, "loacl_pwd", ""));
		screen = elsewhere();
		assertTrue(Screens.away(300) == screen);
	}
}
