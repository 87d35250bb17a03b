/*
 * Exercises the main-account and sub-account settings screens end to end. Each test starts with an
 * SD card and a freshly bound main account me on LoginActivityTest.SERVER; tests that need a
 * second server add a sub account on Accounts.OTHER. Changes are checked both in the UI and
 * through the providers behind IdEntityUtil, ServerProvider and ChatProvider. Account switches are
 * checked by polling XXService until it is authenticated on the expected server. A peer connection
 * bob is opened only by the tests that need incoming messages, and it is closed in teardown.
 */
package com.selrelio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.example.syim.ChangeServerNameActivity;
import com.example.syim.HostContext;
import com.example.syim.R;
import com.example.syim.Screens;
import com.selrelio.db.ChatProvider;
import com.selrelio.db.ServerProvider;
import com.selrelio.service.XXService;
import com.selrelio.util.IdEntity;
import com.selrelio.util.IdEntityUtil;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Server and account settings: the main account's (MyServerSettingAct, from the settings tab) and
 * a sub account's (SubServerSettingAct) against the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class MyServerSettingActTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Main account bound before each test; tests compare stored rows and senders against it.
	 */
	private IdEntity me;
	/**
	 * Set only by tests that need a message sender; it stays null otherwise, hence the check at
	 * teardown.
	 */
	private XMPPConnection bob;

	@Before
	public void signIn() throws Exception {
		Accounts.sdCard();
		me = LoginActivityTest.bindServer(LoginActivityTest.newName("m"));
	}

	@After
	public void leave() {
		// Closed before Accounts.leave so no peer session outlives the test.
		if (bob != null)
			bob.disconnect();
		Accounts.leave();
	}

	private static void confirm() {
		// Presses the positive button of the most recent alert; callers use it right after a click
		// that opened one.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Waits until the service is signed in on the server. */
	private static void signedInOn(String server) throws Exception {
		// Allows 15 s; each 100 ms pass runs the main looper so the service can make progress.
		long end = System.currentTimeMillis() + 15000;
		// getNowServerAndPort reports host@port, so the check needs the service authenticated and
		// on this host with port 5222.
		while (!XXService.mXxService.isAuthenticated() || !(server + "@5222").equals(XXService.mXxService.getNowServerAndPort())) {
			assertTrue("not signed in on " + server, System.currentTimeMillis() < end);
			Screens.run(100);
		}
	}

	@Test
	public void serverIsMutedClearedRenamedAndBackedUp() throws Exception {
		bob = Accounts.connect(LoginActivityTest.SERVER, Accounts.register(LoginActivityTest.SERVER, "b", "pw1234"), "pw1234");
		MyServerSettingAct settings = Accounts.accountSettings();
		((CompoundButton) settings.findViewById(R.id.ass_stich_screen_msg)).setChecked(true);
		// Turning the switch on writes the mute flag for this server and port at once.
		assertTrue(ServerProvider.getRemindByRoster(app.getContentResolver(), LoginActivityTest.SERVER, 5222));
		// the server's next message comes in already read: no count, no notice
		Accounts.send(bob, me.getNameServer(), "静音");
		// The muted server's message is still stored, just not announced.
		assertTrue(Accounts.stored("静音"));

		settings.findViewById(R.id.relative_backup_server).performClick();
		confirm();
		Accounts.toast("清理成功", 10000);

		settings.findViewById(R.id.relative_change_server_name).performClick();
		ChangeServerNameActivity rename = Screens.runUntil(ChangeServerNameActivity.class, 2000);
		Screens.run(300);
		// Saving without a typed name is refused with the 2–8 character rule, shown in an alert
		// that must be dismissed.
		rename.findViewById(R.id.btn_save_servName).performClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("服务器名称请输入2-8位"));
		confirm();
		((EditText) rename.findViewById(R.id.et_input_serverName)).setText("研发部");
		rename.findViewById(R.id.btn_save_servName).performClick();
		Accounts.toast("修改成功！", 10000);
		rename.findViewById(R.id.btn_back).performClick();
		// Back on the same settings instance, a short run lets the new name reach its labels.
		Screens.runUntil(MyServerSettingAct.class, 2000);
		Screens.run(300);
		assertTrue(Screens.texts(settings).contains("研发部"));

		// every account backed up under a lock typed twice
		settings.findViewById(R.id.rl_backup_account).performClick();
		Activity lock = Screens.runUntil(SetBackupLockAct.class, 2000);
		((EditText) lock.findViewById(R.id.asbl_et_lock)).setText("lock123");
		((EditText) lock.findViewById(R.id.asbl_et_lock_again)).setText("lock124");
		// Mismatched locks are rejected with a toast; only matching ones open the backup image.
		lock.findViewById(R.id.asbl_btn_ok).performClick();
		assertEquals("两次输入的备份锁不一致", ShadowToast.getTextOfLatestToast());
		((EditText) lock.findViewById(R.id.asbl_et_lock_again)).setText("lock123");
		lock.findViewById(R.id.asbl_btn_ok).performClick();
		Screens.runUntil(ShowBackupImageAct.class, 2000);
	}

	@Test
	public void anotherServerBoundInPlaceOfThisOne() throws Exception {
		app.getSharedPreferences("count", 0).edit().putInt("count", 1).commit();
		MyServerSettingAct settings = Accounts.accountSettings();
		settings.findViewById(R.id.rl_bind_server).performClick();
		Activity choose = Screens.runUntil(ChooseServiceActicity.class, 2000);
		assertTrue(Screens.texts(choose).contains("当前已绑定服务器，如需绑定新设备，请扫描新设备的服务器登陆码"));
		choose.findViewById(R.id.relative_scan).performClick();
		// The scan asks for confirmation first, because a server is already bound.
		confirm();
		Activity capture = Screens.runUntil(MipcaActivityCapture.class, 2000);
		// The other server's admin login code is read from a file and shown to the camera as a QR
		// frame.
		String code = new String(Files.readAllBytes(Paths.get("stubs/run/data/admin-" + Accounts.OTHER + ".txt")), "UTF-8").trim();
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		shadowOf(camera).invokePreviewCallback(MipcaActivityCaptureTest.frame(camera, code));
		Activity login = Screens.runUntil(LoginActivity.class, 5000);
		LoginActivityTest.fill(login, LoginActivityTest.newName("n"), "secret2");
		Screens.runUntil(MainActivity.class, 30000);

		// The old binding is gone, the new one is main, and the service ends up signed in there.
		assertNull(IdEntityUtil.getIdEntityByServerPort(app.getContentResolver(), LoginActivityTest.SERVER, 5222));
		assertEquals(1, IdEntityUtil.getIdEntityByServerPort(app.getContentResolver(), Accounts.OTHER, 5222).getMainServer());
		signedInOn(Accounts.OTHER);
	}

	@Test
	public void loggedOutThenDeletedTheNextAccountTakesOver() throws Exception {
		// The sub account on Accounts.OTHER is the one that takes over once the main account
		// leaves.
		IdEntity sub = Accounts.sub("u");
		MyServerSettingAct settings = Accounts.accountSettings();
		settings.findViewById(R.id.rl_logout_server).performClick();
		confirm();
		Screens.runUntil(MainActivity.class, 5000);
		// Logout keeps the account row but clears its stored password.
		assertEquals("", IdEntityUtil.getPwdByIdEntity(app.getContentResolver(), me));
		signedInOn(Accounts.OTHER);

		settings = Accounts.accountSettings();
		// The logged-out account stays listed, marked 未登录, and can still be deleted.
		assertTrue(Screens.texts(settings).contains("未登录"));
		settings.findViewById(R.id.btn_sever_delete).performClick();
		confirm();
		Screens.runUntil(MainActivity.class, 5000);
		assertNull(IdEntityUtil.getIdEntityByServerPort(app.getContentResolver(), LoginActivityTest.SERVER, 5222));
		signedInOn(Accounts.OTHER);

		// the friend's server left: its settings, without the admin's rows
		settings = Accounts.accountSettings();
		// With the main account deleted, the settings show the sub account without the admin-only
		// rename row.
		assertTrue(Screens.texts(settings).contains(sub.getName()));
		assertEquals(View.GONE, settings.findViewById(R.id.relative_change_server_name).getVisibility());
		assertTrue(Screens.texts(settings).contains("绑定服务器"));
	}

	@Test
	public void subAccountIsMutedClearedRemarkedAndDeleted() throws Exception {
		IdEntity sub = Accounts.sub("u");
		// Opened directly, with the sub account and a friend_id extra.
		SubServerSettingAct settings = (SubServerSettingAct) Screens.start(new Intent(app, SubServerSettingAct.class)
				.putExtra("friend_id", "bob").putExtra("now_user", sub));
		// bob registers only once the service is on Accounts.OTHER, so the message below reaches a
		// signed-in account.
		signedInOn(Accounts.OTHER);
		bob = Accounts.connect(Accounts.OTHER, Accounts.register(Accounts.OTHER, "b", "pw1234"), "pw1234");
		((CompoundButton) settings.findViewById(R.id.ass_stich_pbxx)).setChecked(true);
		assertTrue(ServerProvider.getRemindByRoster(app.getContentResolver(), Accounts.OTHER, 5222));
		Accounts.send(bob, sub.getNameServer(), "副通讯");
		assertTrue(Accounts.stored("副通讯"));

		settings.findViewById(R.id.ass_btn_clear_note).performClick();
		// cd_right confirms the clear; the stored chat row must then be gone.
		ShadowDialog.getLatestDialog().findViewById(R.id.cd_right).performClick();
		assertEquals("清理完成", ShadowToast.getTextOfLatestToast());
		assertFalse(hasChat("副通讯"));

		settings.findViewById(R.id.btn_change_note).performClick();
		Dialog remark = ShadowDialog.getLatestDialog();
		((EditText) remark.findViewById(R.id.id_et_input)).setText("老王的");
		// id_right saves the remark; it must show on screen and as the stored server name.
		remark.findViewById(R.id.id_right).performClick();
		assertTrue(Screens.texts(settings).contains("老王的"));
		assertEquals("老王的", IdEntityUtil.getServerNameByServerId(app.getContentResolver(), sub.getServerId()));

		// Deleting the sub server removes its row and hands the service back to the main server.
		settings.findViewById(R.id.ass_btn_delete_server).performClick();
		confirm();
		Screens.runUntil(MainActivity.class, 5000);
		assertNull(IdEntityUtil.getIdEntityByServerPort(app.getContentResolver(), Accounts.OTHER, 5222));
		signedInOn(LoginActivityTest.SERVER);
	}

	/**
	 * Counts chat rows whose message matches exactly, and closes the cursor before returning.
	 */
	private boolean hasChat(String body) {
		Cursor c = app.getContentResolver().query(ChatProvider.CONTENT_URI, null, "message = ?",
				new String[] { body }, null);
		boolean found = c.getCount() > 0;
		c.close();
		return found;
	}
}
