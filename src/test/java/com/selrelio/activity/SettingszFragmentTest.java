/*
 * Drives the settings tab of a freshly signed-in account through Robolectric, then checks what
 * changed on the XMPP server by opening separate connections of its own. signIn binds a new
 * account into me before each test. tab() opens the tab and also stores the window in main for
 * later steps. Connections opened by connect are kept in others so that disconnect can close all
 * of them before leaving the account. Small helpers read a user's vCard avatar, the last intent
 * sent out for a result, pick a bottom-menu option and count stored chats. Each test moves through
 * several screens in order and waits for each screen, dialog or toast before it touches it.
 */
package com.selrelio.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.example.syim.HostContext;
import com.example.syim.R;
import com.example.syim.Screens;
import com.selrelio.db.ChatProvider;
import com.selrelio.db.ServerProvider;
import com.selrelio.fragment.RemindActivity;
import com.selrelio.fragment.UserName;
import com.selrelio.service.XXService;
import com.selrelio.util.IdEntity;
import com.selrelio.util.IdEntityUtil;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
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
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings tab (SettingszFragment) of a signed-in user against the stand-ins: avatar, nickname,
 * do-not-disturb, update, clearing and reset (the new-message switches: MainActivityTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class SettingszFragmentTest {
	/**
	 * The application Robolectric creates, used for popup lookups and content resolver queries.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Connections the tests open themselves; disconnect closes every one so none carries over into
	 * the next test.
	 */
	private final List<XMPPConnection> others = new ArrayList<XMPPConnection>();
	/**
	 * The account signIn binds; its name and server address are used to reconnect and to send
	 * messages to it.
	 */
	private IdEntity me;
	/**
	 * Null until a test calls tab(); later steps use it directly to reach the same window again.
	 */
	private MainActivity main;

	@Before
	public void signIn() throws Exception {
		Accounts.sdCard();
		me = LoginActivityTest.bindServer(LoginActivityTest.newName("s"));
	}

	/** The settings tab of the main window. */
	private MainActivity tab() throws Exception {
		// The assignment keeps the window in main, so the last test can click further rows without
		// reopening the tab.
		return main = Accounts.settingsTab();
	}

	@After
	public void disconnect() {
		// Covers the connections added by connect and the one the last test adds by hand.
		for (XMPPConnection c : others)
			c.disconnect();
		Accounts.leave();
	}

	private XMPPConnection connect(String server, String name, String pwd) throws Exception {
		XMPPConnection c = Accounts.connect(server, name, pwd);
		// Recorded so that the @After step disconnects it even when an assertion fails first.
		others.add(c);
		return c;
	}

	/**
	 * Loads the vCard of the user this connection is signed in as and returns its raw avatar
	 * bytes.
	 */
	private static byte[] avatar(XMPPConnection c) throws Exception {
		VCard v = new VCard();
		v.load(c);
		return v.getAvatar();
	}

	/**
	 * Last entry of the intents sent out for a result; with an empty list the index is -1 and the
	 * call throws.
	 */
	private static ShadowActivity.IntentForResult lastOutside() {
		return Screens.outside.get(Screens.outside.size() - 1);
	}

	@Test
	public void cameraAvatarGoesToEveryAccount() throws Exception {
		// The sub account is created before the tab opens, so the avatar change has two accounts
		// to reach.
		IdEntity sub = Accounts.sub("u");
		tab().findViewById(R.id.cimg_info_icon).performClick();
		PopupWindow menu = shadowOf(app).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.takePhotoBtn).performClick();
		Screens.run(100);
		// the camera writes its photo where it was asked to, then the crop hands back 200x200
		ShadowActivity.IntentForResult camera = lastOutside();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera intent names the file in EXTRA_OUTPUT; the test writes a 400x300 JPEG there
		// itself, creating missing parent directories first, so the crop step finds a real photo.
		File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		photo.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		Screens.answer(camera, Activity.RESULT_OK, null);
		Screens.run(100);
		// The camera result leads to a crop request whose data Uri is the same photo path.
		assertEquals("com.android.camera.action.CROP", lastOutside().intent.getAction());
		assertEquals(photo.getPath(), lastOutside().intent.getData().getPath());
		// The crop answers with a 200x200 bitmap in the "data" extra, which becomes the uploaded
		// avatar.
		Screens.answer(lastOutside(), Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
		Accounts.toast("修改成功", 20000);

		byte[] mine = avatar(connect(LoginActivityTest.SERVER, me.getName(), "secret1"));
		assertNotNull(mine);
		// Identical bytes under the sub account on the other server show that the single change
		// went to both accounts.
		assertArrayEquals(mine, avatar(connect(Accounts.OTHER, sub.getName(), "secret9")));
	}

	@Test
	public void nicknameIsSavedToTheCard() throws Exception {
		tab().findViewById(R.id.rel_info_user).performClick();
		UserName edit = Screens.runUntil(UserName.class, 2000);
		((EditText) edit.findViewById(R.id.seting_user)).setText("");
		edit.findViewById(R.id.head_right_save).performClick();
		assertEquals("请输入昵称", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		((EditText) edit.findViewById(R.id.seting_user)).setText("小明");
		edit.findViewById(R.id.head_right_save).performClick();
		// A valid save returns to the main window, where the new nickname must already be shown.
		Screens.runUntil(MainActivity.class, 10000);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertTrue(Screens.texts(main).contains("小明"));

		VCard card = new VCard();
		card.load(connect(LoginActivityTest.SERVER, me.getName(), "secret1"));
		// Read back from the server through a fresh connection, not from the app's own state.
		assertEquals("小明", card.getNickName());
	}

	@Test
	public void doNotDisturbSilencesAServer() throws Exception {
		IdEntity sub = Accounts.sub("u");
		// Bob is a second user on the same server, used only to send messages to me.
		XMPPConnection bob = connect(LoginActivityTest.SERVER, Accounts.register(LoginActivityTest.SERVER, "b", "pw1234"), "pw1234");
		tab().findViewById(R.id.rel_info_dnd).performClick();
		RemindActivity remind = Screens.runUntil(RemindActivity.class, 2000);
		assertTrue(Screens.texts(remind).contains(LoginActivityTest.SERVER));
		CompoundButton mine = (CompoundButton) remind.findViewById(R.id.message_button);
		// The switch starts off for a new account.
		assertFalse(mine.isChecked());
		mine.setChecked(true);
		Accounts.toast("设置成功", 10000);
		// The flag is stored per server and port, here port 5222.
		assertTrue(ServerProvider.getRemindByRoster(app.getContentResolver(), LoginActivityTest.SERVER, 5222));
		// the server's next message comes in already read: no count, no notice
		Accounts.send(bob, me.getNameServer(), "勿扰");
		assertTrue(Accounts.stored("勿扰"));

		// the sub account's server, listed below
		ListView subs = (ListView) remind.findViewById(R.id.In_listviewcontent);
		// Only the sub account's server is listed; the main server has its own switch above.
		assertEquals(1, subs.getCount());
		assertTrue(Screens.texts(subs).contains(Accounts.OTHER));
		// Clears the first switch's toast, which has the same text, so the next check needs a new
		// toast.
		ShadowToast.reset();
		((CompoundButton) subs.getChildAt(0).findViewById(R.id.message_itme_button)).setChecked(true);
		Accounts.toast("设置成功", 15000);
		assertTrue(ServerProvider.getRemindByRoster(app.getContentResolver(), Accounts.OTHER, 5222));
	}

	/** Turns the switch on where it cannot be set: refused once, the switch back off, each time. */
	private static void refused(CompoundButton button) throws Exception {
		// Two rounds prove that a refusal does not leave the switch in a state where a second try
		// gets through.
		for (int i = 0; i < 2; i++) {
			ShadowToast.reset();
			button.setChecked(true);
			Accounts.toast("设置失败", 15000);
			// The extra run gives any duplicate toast time to appear, so a count of exactly 1
			// means a single refusal.
			Screens.run(200);
			assertEquals(1, ShadowToast.shownToastCount());
			assertFalse(button.isChecked());
		}
	}

	@Test
	public void doNotDisturbIsRefusedEachTimeItCannotBeSet() throws Exception {
		// a sub account whose password was changed on another phone, and the main one logged out
		String stale = Accounts.register(Accounts.OTHER, "u", "secret9");
		// The stored password differs from the one registered, so signing in to the sub server
		// with it fails.
		IdEntityUtil.addBarInfo(app.getContentResolver(), stale, Accounts.OTHER, "before1", 0, 0, 5222, 7777, 9090, stale, Accounts.OTHER, 0);
		XXService.mXxService.logout();
		// After logout with the password cleared, the main server cannot be reached either.
		IdEntityUtil.clearPwdByIdEntity(app.getContentResolver(), me);
		tab().findViewById(R.id.rel_info_dnd).performClick();
		RemindActivity remind = Screens.runUntil(RemindActivity.class, 2000);
		refused((CompoundButton) remind.findViewById(R.id.message_button));
		ListView subs = (ListView) remind.findViewById(R.id.In_listviewcontent);
		refused((CompoundButton) subs.getChildAt(0).findViewById(R.id.message_itme_button));
	}

	@Test
	public void updateIsDownloadedAndInstalled() throws Exception {
		tab().findViewById(R.id.rel_info_number).performClick();
		// One 10 second deadline is shared by both waits below.
		long end = System.currentTimeMillis() + 10000;
		// Polls until an AlertDialog is the latest dialog, the offer for the new version.
		while (!(ShadowDialog.getLatestDialog() instanceof AlertDialog)) {
			assertTrue("no update offered", System.currentTimeMillis() < end);
			Screens.run(100);
		}
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("软件更新-1.1", shadowOf(offer).getTitle().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The update ends with the app killing its own process, so the test polls for that before
		// checking the installer intent.
		while (!ShadowProcess.wasKilled(Process.myPid())) {
			assertTrue("not installed", System.currentTimeMillis() < end);
			Screens.run(100);
		}
		// the installer is handed the apk the update server serves
		Intent install = lastOutside().intent;
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The downloaded file must match, byte for byte, the apk the update server serves.
		assertArrayEquals(Files.readAllBytes(new File("stubs/update/apks/sxt.apk").toPath()),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	/** Picks an option of the bottom menu the tab shows. */
	private void pick(int option) {
		// The options are in the latest popup window; the row view is built from the adapter and
		// its position doubles as the id.
		ListView options = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.menu_lv_option);
		options.performItemClick(options.getAdapter().getView(option, null, options), option, option);
	}

	private int chats() {
		// Counts every row of ChatProvider with no filter, so 0 means no chat of any account
		// remains.
		Cursor c = app.getContentResolver().query(ChatProvider.CONTENT_URI, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void historyAndServerChatAreClearedAndTheClientReset() throws Exception {
		// Carol is registered but never signed in, so Bob's message to her waits on the server.
		String carol = Accounts.register(LoginActivityTest.SERVER, "c", "pw1234");
		XMPPConnection bob = connect(LoginActivityTest.SERVER, Accounts.register(LoginActivityTest.SERVER, "b", "pw1234"), "pw1234");
		Accounts.send(bob, carol + "@" + LoginActivityTest.SERVER, "留言");
		Accounts.send(bob, me.getNameServer(), "你好");
		Accounts.stored("你好");
		tab().findViewById(R.id.rel_user_agreement).performClick();
		Activity agreement = Screens.runUntil(UserAgreementActivity.class, 2000);
		assertTrue(Screens.texts(agreement).toString().contains("私信通用户协议"));
		// Back from the agreement screen to the tab before the clearing steps.
		agreement.findViewById(R.id.title_back).performClick();

		// this phone's chats
		tab().findViewById(R.id.rel_info_clear).performClick();
		// Option 0 clears the chats on this phone; cd_right confirms in the dialog that follows.
		pick(0);
		ShadowDialog.getLatestDialog().findViewById(R.id.cd_right).performClick();
		assertEquals("清空成功", ShadowToast.getTextOfLatestToast());
		assertEquals(0, chats());

		// the chats the server keeps: Carol's waiting message is gone, and this phone's too
		Accounts.send(bob, me.getNameServer(), "再见");
		Accounts.stored("再见");
		main.findViewById(R.id.rel_info_sysclear).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Accounts.toast("清理成功", 10000);
		assertEquals(0, chats());
		XMPPConnection carols = Accounts.connect(LoginActivityTest.SERVER, carol, "pw1234");
		PacketCollector inbox = carols.createPacketCollector(new PacketTypeFilter(Message.class));
		others.add(carols);
		// Carol signs in only after the clearing; no message within 2000 ms shows her waiting
		// message was removed.
		assertNull(inbox.nextResult(2000));

		// the whole client: accounts gone, the guide again
		main.findViewById(R.id.rel_info_clear).performClick();
		// Option 1 resets the whole client.
		pick(1);
		ShadowDialog.getLatestDialog().findViewById(R.id.cd_right).performClick();
		assertEquals("重置成功", ShadowToast.getTextOfLatestToast());
		Screens.runUntil(GuideActivity.class, 2000);
		// The reset leaves no account rows, and the app is back at the guide.
		assertEquals(0, IdEntityUtil.getIdEntityAllIgnoreErr(app.getContentResolver()).size());
	}
}
