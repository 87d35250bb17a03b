/*
 * Robolectric tests that drive the personal settings screen of a signed-in account against a live
 * server. Before each test, Accounts.sdCard runs and a fresh account is bound, and after it
 * Accounts.leave ends the session. Each test reaches the screen through open(), then checks three
 * things: a password change both on the device and at the server, an avatar picked from the
 * gallery landing in the account's vCard, and what logging out and the app lock do.
 */
package com.selrelio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.example.syim.HostContext;
import com.example.syim.R;
import com.example.syim.Screens;
import com.selrelio.service.XXService;
import com.selrelio.util.IdEntity;
import com.selrelio.util.IdEntityUtil;
import com.selrelio.util.PreferenceUtils;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Personal settings (PersonageSettingAct) of the main account, opened from the settings tab's
 * server and account settings: password, avatar, log out, and the app lock on return.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class PersonageSettingActTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The account bound in signIn; the tests read its name and stored password, and connect with
	 * "secret1" as its password before any change.
	 */
	private IdEntity me;

	@Before
	public void signIn() throws Exception {
		Accounts.sdCard();
		me = LoginActivityTest.bindServer(LoginActivityTest.newName("p"));
	}

	@After
	public void leave() {
		Accounts.leave();
	}

	/** 设置 → 服务器和账号设置 → 个人设置 */
	private PersonageSettingAct open() throws Exception {
		// Tapping the personal-settings row of account settings; runUntil then waits up to 2000 ms
		// for the screen to show.
		Accounts.accountSettings().findViewById(R.id.mss_rl_grsz).performClick();
		return Screens.runUntil(PersonageSettingAct.class, 2000);
	}

	/** Types the old password into the dialog 修改密码 opens. */
	private static void oldPassword(Activity settings, String pwd) {
		settings.findViewById(R.id.aps_rl_updatepwd).performClick();
		// The dialog opened by the tap is the latest one Robolectric recorded.
		Dialog ask = ShadowDialog.getLatestDialog();
		((EditText) ask.findViewById(R.id.id_et_input)).setText(pwd);
		ask.findViewById(R.id.id_right).performClick();
	}

	private static void newPassword(Activity change, String pwd, String again) {
		((EditText) change.findViewById(R.id.editText_plzinputpwd)).setText(pwd);
		((EditText) change.findViewById(R.id.editText_plzinputpwdagain)).setText(again);
		change.findViewById(R.id.btn_confirm).performClick();
	}

	@Test
	public void changedPasswordRetiresTheOldOne() throws Exception {
		PersonageSettingAct settings = open();
		oldPassword(settings, "wrong11");
		assertEquals("密码错误！", ShadowToast.getTextOfLatestToast());
		// A wrong password leaves the same settings instance on top, so the check compares
		// identity rather than class.
		assertTrue(Screens.run(100) == settings);
		oldPassword(settings, "secret1");
		ChangeUserPwdAct change = Screens.runUntil(ChangeUserPwdAct.class, 2000);
		Screens.run(300);
		// The two entries differ, so no change is made and only the mismatch toast shows.
		newPassword(change, "secret2", "secret3");
		assertEquals("密码不一致", ShadowToast.getTextOfLatestToast());
		newPassword(change, "secret2", "secret2");
		assertEquals("密码修改成功！", ShadowToast.getTextOfLatestToast());
		Screens.runUntil(PersonageSettingAct.class, 2000);
		// After the change, the password stored locally for this account is the new one.
		assertEquals("secret2", IdEntityUtil.getPwdByIdEntity(app.getContentResolver(), me));

		// The server must refuse the old password; the XMPPException it throws is the expected
		// result, so the catch stays empty.
		try {
			Accounts.connect(LoginActivityTest.SERVER, me.getName(), "secret1").disconnect();
			fail("the old password still signs in");
		} catch (XMPPException e) {
		}
		Accounts.connect(LoginActivityTest.SERVER, me.getName(), "secret2").disconnect();
	}

	@Test
	public void avatarFromTheGalleryGoesToTheCard() throws Exception {
		PersonageSettingAct settings = open();
		settings.findViewById(R.id.aps_rl_updatehead).performClick();
		ListView options = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.menu_lv_option);
		// Position 1 of the popup's option list is the entry that starts the gallery pick, as the
		// ACTION_GET_CONTENT check below confirms.
		options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
		Screens.run(100);
		// the gallery hands back a picture, the crop 200x200 of it
		ShadowActivity.IntentForResult gallery = Screens.outside.get(Screens.outside.size() - 1);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		File picture = new File(app.getExternalFilesDir(null), "picture.jpg");
		FileOutputStream out = new FileOutputStream(picture);
		// A 300x300 bitmap written as a JPEG file, so the picker returns a real image that the
		// crop step can point at.
		Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		Screens.answer(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Screens.run(100);
		ShadowActivity.IntentForResult crop = Screens.outside.get(Screens.outside.size() - 1);
		// The crop request must point at the file the gallery returned.
		assertEquals(picture.getPath(), crop.intent.getData().getPath());
		// The crop returns its 200x200 result as the "data" extra.
		Screens.answer(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
		Accounts.toast("修改头像成功!!!", 10000);

		XMPPConnection c = Accounts.connect(LoginActivityTest.SERVER, me.getName(), "secret1");
		VCard card = new VCard();
		// The vCard is loaded over a separate connection, so the avatar is read from the server's
		// copy and not from the app's.
		card.load(c);
		c.disconnect();
		assertNotNull(card.getAvatar());
	}

	@Test
	public void logOutMovesToTheNextAccount() throws Exception {
		IdEntity sub = Accounts.sub("u");
		PersonageSettingAct settings = open();
		settings.findViewById(R.id.ps_btn_logout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.runUntil(MainActivity.class, 5000);
		// Logging out clears the stored password of the account that left; getPwdByIdEntity then
		// returns the empty string.
		assertEquals("", IdEntityUtil.getPwdByIdEntity(app.getContentResolver(), me));
		long end = System.currentTimeMillis() + 10000;
		// Polls every 100 ms and fails once 10 seconds pass without the service signing in the sub
		// account.
		while (!XXService.mXxService.isAuthenticated()) {
			assertTrue("the next account is not signed in", System.currentTimeMillis() < end);
			Screens.run(100);
		}
		// The service now points at the sub account's server, reported as its URL joined to port
		// 5222 with "@".
		assertEquals(sub.getServerUrl() + "@5222", XXService.mXxService.getNowServerAndPort());
	}

	@Test
	public void lockAsksOnReturnAfterTheTimeout() throws Exception {
		PreferenceUtils.setPrefString(app, "loacl_pwd", "123456");
		PreferenceUtils.setPrefBoolean(app, "is_local_pwd", true);
		// A lock time of 0 means any time spent away exceeds it, so returning to the app must ask
		// for the local password.
		PreferenceUtils.setSettingLong(app, "lock_time", 0);
		PersonageSettingAct settings = open();
		Activity back = Screens.away(300);
		assertTrue(back instanceof UnlockActivity);
		((EditText) back.findViewById(R.id.au_et_pwd)).setText("123456");
		back.findViewById(R.id.au_btn_ok).performClick();
		// After unlocking, the same settings instance is back on top.
		assertTrue(Screens.run(300) == settings);
	}
}
