package com.selrelio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.example.syim.HostContext;
import com.example.syim.R;
import com.example.syim.Screens;
import com.galrivex.app.zxing.encoding.QRCodeVerify;
import com.selrelio.util.FileUtil;
import com.selrelio.util.IdEntity;
import com.selrelio.util.IdEntityUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Inviting a new user from the address book (InputNickNameAct): the QR invitation of InviteFriendAct
 * is copied, saved, shared and sent, and a new device that scans it joins the server. Without the
 * account's session the web port hands out no code. (LoginActivityTest joins by the text code.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class InviteFriendActTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Logs the service out, so an account signed in here does not carry over into the next test.
	 */
	@After
	public void logout() {
		LoginActivityTest.leave();
	}

	/** 联系人 → 通讯录 → the row 邀请新用户 of the main window */
	static InputNickNameAct openInvitation(Activity main) throws Exception {
		Accounts.tapRow(Accounts.addressBook((MainActivity) main), "邀请新用户");
		return Screens.runUntil(InputNickNameAct.class, 3000);
	}

	@Test
	public void scannedQrInvitationJoinsANewUser() throws Exception {
		IdEntity inviter = LoginActivityTest.bindServer(LoginActivityTest.newName("f"));
		InputNickNameAct invite = openInvitation(Screens.top());
		String nick = LoginActivityTest.newName("q");
		((EditText) invite.findViewById(R.id.ain_ev_nickname)).setText(nick);
		invite.findViewById(R.id.relative_invite_qrcode).performClick();
		InviteFriendAct qr = Screens.runUntil(InviteFriendAct.class, 10000);
		assertTrue(Screens.texts(qr).contains("邀请：" + nick));
		// The image the screen shows is read back from this file; the same file is the one shared,
		// and the image is later fed to the camera of the new device.
		File shown = new File(FileUtil.getQRCodeSavePath(), "temp.png");
		BufferedImage image = ImageIO.read(shown);

		// copied, saved to the phone's camera folder, shared as an image, sent by SMS
		String code = ((TextView) qr.findViewById(R.id.aa_tv_content)).getText().toString();
		qr.findViewById(R.id.aa_btn_copy_shear_plate).performClick();
		assertEquals(code, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		// Saving needs mounted storage, and the camera folder is created empty first, so the save
		// must leave exactly one file there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		camera.mkdirs();
		qr.findViewById(R.id.aa_btn_save_code).performClick();
		assertEquals(1, camera.list().length);
		// A saved code cannot be saved a second time from the same screen.
		assertFalse(qr.findViewById(R.id.aa_btn_save_code).isEnabled());
		qr.findViewById(R.id.aa_btn_share).performClick();
		// Sharing starts a chooser, and the real share intent travels inside it as EXTRA_INTENT.
		Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(shown), share.getParcelableExtra(Intent.EXTRA_STREAM));
		qr.findViewById(R.id.aa_btn_send_msg).performClick();
		// The SMS carries the data QRCodeVerify reads from the code, not the code text as shown.
		assertEquals(new QRCodeVerify(app, code).getmData(), shadowOf(app).getNextStartedActivity().getStringExtra("sms_body"));

		// a new device scans the code and signs up under the nick name
		LoginActivityTest.newDevice();
		Screens.start(new Intent(app, ChooseServiceActicity.class)).findViewById(R.id.relative_scan).performClick();
		Activity capture = Screens.runUntil(MipcaActivityCapture.class, 2000);
		// the camera's frames keep coming, from a little further each time, until the code is read
		for (double zoom = 1; Screens.top() == capture; zoom -= 0.1, Screens.run(1000)) {
			assertTrue(zoom > 0.3);
			// The capture screen keeps its camera in a private field, so reflection is the only
			// way to reach it.
			Camera cam = ReflectionHelpers.getField(capture, "camera");
			shadowOf(cam).invokePreviewCallback(MipcaActivityCaptureTest.frame(cam, image, zoom));
		}
		Activity login = Screens.runUntil(LoginActivity.class, 10000);
		assertEquals(nick, ((EditText) login.findViewById(R.id.al_et_account)).getText().toString());
		LoginActivityTest.fill(login, nick, "secret2");
		Screens.runUntil(MainActivity.class, 30000);
		IdEntity joined = IdEntityUtil.getIdEntityByServerPort(app.getContentResolver(), LoginActivityTest.SERVER, 5222);
		assertEquals(nick, joined.getName());
		// 0 marks an account joined by invitation; a server bound with its own code stores 1.
		assertEquals(0, joined.getMainServer());
		LoginActivityTest.assertFriends(nick, inviter.getName());
	}

	@Test
	public void nickNameRulesAndNoSessionNoCode() throws Exception {
		IdEntity friend = LoginActivityTest.bindServer(LoginActivityTest.newName("f"));
		// opened without the session id the address book hands on
		Activity invite = Screens.start(new Intent(app, InputNickNameAct.class).putExtra("now_user", friend));
		EditText nick = (EditText) invite.findViewById(R.id.ain_ev_nickname);
		// A name with a capital letter is refused with a dialog and the field is cleared; the same
		// name in lower case goes on to the code request.
		nick.setText("Xiao");
		invite.findViewById(R.id.relative_msg_code).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("", nick.getText().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		nick.setText("xiao");
		invite.findViewById(R.id.relative_msg_code).performClick();
		// The failure toast only comes once the web port has answered, so poll against the clock;
		// the assert after reports a timeout.
		long end = System.currentTimeMillis() + 10000;
		while (!"获取邀请码失败！".equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
			Screens.run(100);
		}
		assertEquals("获取邀请码失败！", ShadowToast.getTextOfLatestToast());
		// asked to try again, which fails the same way
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again.isShowing());
		// Cleared so the wait below sees only the toast of the retry, not the one left from the
		// first attempt.
		ShadowToast.reset();
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		end = System.currentTimeMillis() + 10000;
		while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
			Screens.run(100);
		}
		assertEquals("获取邀请码失败！", ShadowToast.getTextOfLatestToast());
		// No code screen opened, on either attempt.
		assertTrue(Screens.top() == invite);
	}
}
