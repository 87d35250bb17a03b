/*
 * Checks each way LoginActivity can finish a sign-in against a local XMPP server: scanning the
 * server's admin code, typing a friend's invitation, choosing the public server, and restoring a
 * backup. It then checks the codes, passwords and unreachable servers the app must refuse. Each
 * path drives real activities through Screens. assertSignedIn then reads back the stored IdEntity
 * row, the shared preferences and the live XXService. The static helpers (fill, join, newName,
 * newDevice, inviteCode, assertFriends) are reused by other tests such as FriendsTest. XXService
 * and the listener lists outlive a test, so leave runs before and after each one.
 */
package com.selrelio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.widget.EditText;

import com.example.syim.HostContext;
import com.example.syim.R;
import com.example.syim.Screens;
import com.galrivex.app.zxing.encoding.QRCodeVerify;
import com.selrelio.app.XXBroadcastReceiver;
import com.selrelio.db.RosterProvider;
import com.selrelio.service.XXService;
import com.selrelio.smack.SmackImpl;
import com.selrelio.util.IdEntity;
import com.selrelio.util.IdEntityUtil;
import com.selrelio.util.PreferenceUtils;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.ServerSocket;

/**
 * Signing in through LoginActivity against the stand-in server (stubs/start.sh): a server's own
 * code scanned, a friend's invitation typed, the public server, a backup restored; each ends in
 * MainActivity with the server row and the settings the app reads. Then the codes and logins the
 * app refuses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class LoginActivityTest {
	/**
	 * Host the server's data files are named after, and the domain of every jid built here.
	 */
	static final String SERVER = "chat.example";
	private final Application app = RuntimeEnvironment.getApplication();

	/** the service outlives a test: log it out and take it off the app's listener lists */
	@Before
	@After
	public void freshHost() {
		leave();
	}

	/**
	 * Logging the service out and removing it from both static listener lists stops an old service
	 * from handling events in the next test; HostContext.reset then clears the host's own state.
	 */
	static void leave() {
		XXService service = HostContext.running(XXService.class);
		if (service != null) {
			service.logout();
			XXBroadcastReceiver.mListeners.remove(service);
			BaseActivity.mListeners.remove(service);
		}
		HostContext.reset();
	}

	/** The code the server's terminal shows for binding it (its admin registration). */
	private static String serverCode() throws Exception {
		// The server setup writes one file per host under stubs/run/data; only its first line is
		// used, trimmed.
		BufferedReader in = new BufferedReader(new FileReader("stubs/run/data/admin-" + SERVER + ".txt"));
		try {
			return in.readLine().trim();
		} finally {
			in.close();
		}
	}

	static String newName(String prefix) {
		// Takes nanoTime modulo 10^8 and writes it in base 36 to get a short name that is new each
		// run, e.g. prefix "a" with remainder 12345678 gives "a7clzi".
		return prefix + Long.toString(System.nanoTime() % 100000000L, 36);
	}

	/** The first message an account gets on signing in from another device. */
	static Message firstMessage(String user, String pwd) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration(SERVER, 5222);
		// TLS is switched off for this plain connection on port 5222.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection other = new XMPPConnection(config);
		other.connect();
		// The collector is created before login so that a message the server delivers at login is
		// not missed.
		PacketCollector inbox = other.createPacketCollector(new PacketTypeFilter(Message.class));
		// The resource "other" keeps this session apart from the app's own session.
		other.login(user, pwd, "other");
		// Waits up to ten seconds; the result is null if nothing arrives.
		Message got = (Message) inbox.nextResult(10000);
		other.disconnect();
		return got;
	}

	/**
	 * The repeat-password field is filled as well, so the same helper works where the form checks
	 * it.
	 */
	static void fill(Activity login, String name, String pwd) {
		((EditText) login.findViewById(R.id.al_et_account)).setText(name);
		((EditText) login.findViewById(R.id.al_et_pwd)).setText(pwd);
		((EditText) login.findViewById(R.id.al_et_pwd_again)).setText(pwd);
		login.findViewById(R.id.al_btn_login).performClick();
	}

	/** Binds the server through a code handed to LoginActivity, as BackupListAct and InputQrCodeAct do. */
	static IdEntity bindServer(String name) throws Exception {
		return join(serverCode(), name);
	}

	/** Registers on the server a code (the server's own or a friend's invitation) is for, through LoginActivity. */
	static IdEntity join(String code, String name) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Type 1, with the code under "result", is how LoginActivity is handed a code.
		Activity login = Screens.start(new Intent(app, LoginActivity.class).putExtra("type", 1).putExtra("result", code));
		Screens.run(500);
		fill(login, name, "secret1");
		// Once MainActivity is on top, returns the identity stored for SERVER on port 5222.
		Screens.runUntil(MainActivity.class, 30000);
		return IdEntityUtil.getIdEntityByServerPort(app.getContentResolver(), SERVER, 5222);
	}

	/** The new user on this device and the inviter are friends both ways, in the app and on the server. */
	static void assertFriends(String user, String inviter) throws Exception {
		// Exactly one local roster row must link the inviter to the user with subscription both.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(RosterProvider.CONTENT_URI, null,
				"jid = ? and owner_jid = ? and Subscription = 'both'", new String[] { inviter + "@" + SERVER, user + "@" + SERVER }, null);
		assertEquals(1, c.getCount());
		c.close();
		ConnectionConfiguration config = new ConnectionConfiguration(SERVER, 5222);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection other = new XMPPConnection(config);
		other.connect();
		// Signs in as the inviter with "secret1", the password bindServer and join use, to check
		// the server-side roster entry is "both" too.
		other.login(inviter, "secret1", "other");
		try {
			assertEquals(RosterPacket.ItemType.both, other.getRoster().getEntry(user + "@" + SERVER).getType());
		} finally {
			other.disconnect();
		}
	}

	/** The code scanned from the server choice on top. */
	private static void scan(String code) throws Exception {
		// Opens the scanner from the server-choice screen on top and feeds it one camera preview
		// frame built from the code, as if the camera had read it.
		Screens.top().findViewById(R.id.relative_scan).performClick();
		Activity capture = Screens.runUntil(MipcaActivityCapture.class, 2000);
		// The activity's private camera field is read by reflection.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		shadowOf(camera).invokePreviewCallback(MipcaActivityCaptureTest.frame(camera, code));
	}

	/** A code the app can't use, scanned from the server choice, which shows again. */
	private static void refusedScan() throws Exception {
		// Resetting first stops a toast from an earlier step from satisfying the wait.
		ShadowToast.reset();
		scan("http://qr.example/download/?not-a-code");
		runUntilToast("无法识别的私信通二维码");
		Screens.run(300);
		assertTrue(String.valueOf(Screens.top()), Screens.top() instanceof ChooseServiceActicity);
	}

	/** Waits for a toast that starts with the given text. */
	static void runUntilToast(String start) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// String.valueOf turns a missing toast into "null", so startsWith can't throw; polls every
		// 100 ms for up to 20 s and fails with the last toast seen.
		while (!String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(start)) {
			assertTrue("no toast \"" + start + "\", last: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
			Screens.run(100);
		}
	}

	/** The text of the prompt the screen shows. */
	private static String prompt() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The message is read before the positive button dismisses the dialog.
		String said = String.valueOf(shadowOf(d).getMessage());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return said;
	}

	/** The text invitation code the friend's CopyInviteCodeAct copies (the screen stays on top). */
	static String inviteCode(IdEntity friend, String nick) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// InputNickNameAct is given the friend's identity and the service's current session id.
		Activity invite = Screens.start(new Intent(app, InputNickNameAct.class).putExtra("now_user", friend)
				.putExtra(InputNickNameAct.SESSION_ID, XXService.mXxService.getSessionId()));
		Screens.run(500);
		((EditText) invite.findViewById(R.id.ain_ev_nickname)).setText(nick);
		invite.findViewById(R.id.relative_msg_code).performClick();
		Activity copy = Screens.runUntil(CopyInviteCodeAct.class, 10000);
		copy.findViewById(R.id.aa_btn_copy_shear_plate_invite).performClick();
		// The copy button puts the code on the clipboard, which is read back here.
		return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
	}

	/** Another device: the app with nothing stored, past its guide. */
	static void newDevice() {
		Application app = RuntimeEnvironment.getApplication();
		// Logs the service out and wipes every stored identity; setting "count" to 1 lets the app
		// skip its guide.
		XXService.mXxService.logout();
		IdEntityUtil.resetInfoAll(app);
		app.getSharedPreferences("count", Context.MODE_PRIVATE).edit().putInt("count", 1).commit();
	}

	private void assertSignedIn(String name, String pwd, int main) throws Exception {
		assertSignedIn(SERVER, name, pwd, main);
	}

	/**
	 * main is the expected main-server flag: 1 for a server bound by its own code or the public
	 * server, 0 for one joined by invitation, as the tests call it.
	 */
	private void assertSignedIn(String server, String name, String pwd, int main) throws Exception {
		ContentResolver cr = app.getContentResolver();
		IdEntity e = IdEntityUtil.getIdEntityByServerPort(cr, server, 5222);
		assertEquals(name, e.getName());
		assertEquals(pwd, e.getPwd());
		assertEquals(main, e.getMainServer());
		assertEquals(0, e.getStatus());
		assertEquals(name, PreferenceUtils.getPrefString(app, "account", ""));
		assertEquals(pwd, PreferenceUtils.getPrefString(app, "password", ""));
		assertEquals(server, PreferenceUtils.getPrefString(app, "server", ""));
		// 5222 is the client port and 9090 the web port.
		assertEquals(5222, PreferenceUtils.getPrefInt(app, "account_port", 0));
		assertEquals(9090, PreferenceUtils.getPrefInt(app, "account_web_port", 0));
		assertTrue(XXService.mXxService.isAuthenticated());
	}

	@Test
	public void scannedServerCodeBindsTheServer() throws Exception {
		// Setting "count" to 1 skips the guide so that ChooseServiceActicity opens straight away.
		app.getSharedPreferences("count", Context.MODE_PRIVATE).edit().putInt("count", 1).commit();
		Screens.start(new Intent(app, ChooseServiceActicity.class));
		scan(serverCode());
		Activity login = Screens.runUntil(LoginActivity.class, 5000);
		String name = newName("a");
		fill(login, name, "secret1");
		Screens.runUntil(MainActivity.class, 30000);
		assertSignedIn(name, "secret1", 1);
		// the roster bars of a main account
		Cursor c = app.getContentResolver().query(RosterProvider.CONTENT_URI, null, "jid = ? and owner_jid = ?",
				new String[] { IdEntityUtil.NEW_FRIEND + "@" + SERVER, name + "@" + SERVER }, null);
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void invitationCodeJoinsAFriendsServerOnce() throws Exception {
		// the friend invites from his own device ...
		IdEntity friend = bindServer(newName("f"));
		String nick = newName("x");
		// inviteCode leaves CopyInviteCodeAct on top, which the SMS step below needs.
		String code = inviteCode(friend, nick);
		// the same invitation by SMS
		Screens.top().findViewById(R.id.aa_btn_send_msg_invite).performClick();
		// The SMS intent is addressed to no number and carries the data QRCodeVerify parses out of
		// the code.
		Intent sms = shadowOf(app).getNextStartedActivity();
		assertEquals("smsto:", sms.getDataString());
		assertEquals(new QRCodeVerify(app, code).getmData(), sms.getStringExtra("sms_body"));

		// ... and this device, with nothing stored, types the code in
		newDevice();
		Activity choose = Screens.start(new Intent(app, ChooseServiceActicity.class));
		choose.findViewById(R.id.relative_input_inviting_code).performClick();
		Activity input = Screens.runUntil(InputQrCodeAct.class, 2000);
		((EditText) input.findViewById(R.id.asq_et_code)).setText(code);
		input.findViewById(R.id.asq_btn_ok).performClick();
		Activity login = Screens.runUntil(LoginActivity.class, 2000);
		// The nickname the friend chose comes prefilled as the account name.
		assertEquals(nick, ((EditText) login.findViewById(R.id.al_et_account)).getText().toString());
		fill(login, nick, "secret2");
		Screens.runUntil(MainActivity.class, 30000);
		assertSignedIn(nick, "secret2", 0);
		assertFriends(nick, friend.getName());

		// the code is used up: another registration with it is refused and the settings stay
		login = Screens.start(new Intent(app, LoginActivity.class).putExtra("type", 1).putExtra("result", code));
		Screens.run(500);
		fill(login, newName("y"), "secret3");
		// Polls up to 20 s for the failure toast; unlike runUntilToast this loop ends quietly and
		// the assertion below reports the failure.
		long end = System.currentTimeMillis() + 20000;
		while (!String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("注册失败") && System.currentTimeMillis() < end) {
			Screens.run(100);
		}
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("注册失败"));
		// The screen stays on login, and the preferences still name the first account.
		assertTrue(Screens.top() == login);
		assertEquals(nick, PreferenceUtils.getPrefString(app, "account", ""));
		assertEquals(SERVER, PreferenceUtils.getPrefString(app, "server", ""));
	}

	@Test
	public void backupWithItsLockRestoresTheAccounts() throws Exception {
		String name = newName("b");
		bindServer(name);
		Activity lock = Screens.start(new Intent(app, SetBackupLockAct.class));
		((EditText) lock.findViewById(R.id.asbl_et_lock)).setText("lock123");
		((EditText) lock.findViewById(R.id.asbl_et_lock_again)).setText("lock123");
		lock.findViewById(R.id.asbl_btn_ok).performClick();
		Activity show = Screens.runUntil(ShowBackupImageAct.class, 2000);
		show.findViewById(R.id.sbi_btn_copycode).performClick();
		String code = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();

		// a new device restores it from the text code
		newDevice();
		Activity text = Screens.start(new Intent(app, TextBackUpCodeAct.class));
		((EditText) text.findViewById(R.id.et_textcode)).setText(code);
		text.findViewById(R.id.confirm).performClick();
		// Confirms the restore prompt before the lock is asked for.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Activity login = Screens.runUntil(LoginActivity.class, 2000);
		((EditText) login.findViewById(R.id.al_et_pwd)).setText("lock999");
		login.findViewById(R.id.al_btn_login).performClick();
		assertEquals("备份锁错误", ShadowToast.getTextOfLatestToast());
		assertEquals(0, IdEntityUtil.getIdEntityAll(app.getContentResolver()).size());
		((EditText) login.findViewById(R.id.al_et_pwd)).setText("lock123");
		login.findViewById(R.id.al_btn_login).performClick();
		Screens.runUntil(MainActivity.class, 30000);
		assertSignedIn(name, "secret1", 1);
	}

	@Test
	public void publicServerLogsInAfterAWrongPasswordAndAnUnknownName() throws Exception {
		String pub = "openfire.chat-host.example";
		// The public server's admin code; the part after its last '/' is passed as the last
		// argument to register.
		String qr = new BufferedReader(new FileReader("stubs/run/data/admin-" + pub + ".txt")).readLine().trim();
		String name = newName("u");
		// Registers the account directly through SmackImpl, which returns the string "true" on
		// success, so the login below has a known account.
		assertEquals("true", new SmackImpl(app.getContentResolver(), pub, name, "pw", 5222, 9090, null)
				.register(name, "secret4", true, qr.substring(qr.lastIndexOf('/') + 1)));
		app.getSharedPreferences("count", Context.MODE_PRIVATE).edit().putInt("count", 1).commit();
		Activity choose = Screens.start(new Intent(app, ChooseServiceActicity.class));
		choose.findViewById(R.id.relative_public).performClick();
		Activity login = Screens.runUntil(LoginActivity.class, 2000);
		// The login screen names the public server it will use.
		assertTrue(Screens.texts(login).contains("服务器：" + pub));
		Screens.run(300);

		// a wrong password, then a name the server doesn't know: refused, nothing stored
		((EditText) login.findViewById(R.id.al_et_account)).setText(name);
		((EditText) login.findViewById(R.id.al_et_pwd)).setText("secret5");
		login.findViewById(R.id.al_btn_login).performClick();
		runUntilToast("登录失败：账号 " + name + " 登录密码错误");
		((EditText) login.findViewById(R.id.al_et_account)).setText(newName("n"));
		login.findViewById(R.id.al_btn_login).performClick();
		runUntilToast("登录失败：SASL authentication DIGEST-MD5 failed: user-notfind");
		assertTrue(Screens.top() == login);
		// Neither failed login may store an identity.
		assertEquals(0, IdEntityUtil.getIdEntityAll(app.getContentResolver()).size());

		((EditText) login.findViewById(R.id.al_et_account)).setText(name);
		((EditText) login.findViewById(R.id.al_et_pwd)).setText("secret4");
		login.findViewById(R.id.al_btn_login).performClick();
		Screens.runUntil(MainActivity.class, 30000);
		assertSignedIn(pub, name, "secret4", 1);

		// another name there that is refused leaves the saved account in place
		Screens.start(new Intent(app, ChooseServiceActicity.class).putExtra("default", "default"))
				.findViewById(R.id.relative_public).performClick();
		login = Screens.runUntil(LoginActivity.class, 2000);
		Screens.run(300);
		ShadowToast.reset();
		fill(login, newName("n"), "secret4");
		runUntilToast("登录失败：");
		IdEntity saved = IdEntityUtil.getIdEntityByServerPort(app.getContentResolver(), pub, 5222);
		// Joins name, password and main flag into one string, so a failure shows all three
		// together.
		assertEquals(name + " secret4 1", saved.getName() + " " + saved.getPwd() + " " + saved.getMainServer());
	}

	@Test
	public void codesTheAppCannotUseAreRefused() throws Exception {
		app.getSharedPreferences("count", Context.MODE_PRIVATE).edit().putInt("count", 1).commit();
		Activity choose = Screens.start(new Intent(app, ChooseServiceActicity.class));
		choose.findViewById(R.id.relative_input_inviting_code).performClick();
		Activity input = Screens.runUntil(InputQrCodeAct.class, 2000);
		// Pressing OK with no code entered must ask for one.
		input.findViewById(R.id.asq_btn_ok).performClick();
		assertEquals("请输入邀请码，建议复制粘贴！", ShadowToast.getTextOfLatestToast());
		((EditText) input.findViewById(R.id.asq_et_code)).setText("http://qr.example/download/?not-a-code");
		input.findViewById(R.id.asq_btn_ok).performClick();
		// An unrecognised code sends the user back to the server choice.
		Screens.runUntil(ChooseServiceActicity.class, 2000);
		assertEquals("无法识别的私信通二维码", ShadowToast.getTextOfLatestToast());
		// scanned, it leaves the choice showing too, whether the login screen opened it or not
		refusedScan();
		// LoginActivity started without a code ends on the server choice too, where the refused
		// scan is tried again.
		Screens.start(new Intent(app, LoginActivity.class));
		Screens.runUntil(ChooseServiceActicity.class, 2000);
		refusedScan();

		// the backup code screen takes backup codes only
		String login = "SXT/001/02/" + SERVER + "@5222@7777@9090/key/someone/1";
		Activity text = Screens.start(new Intent(app, TextBackUpCodeAct.class));
		text.findViewById(R.id.confirm).performClick();
		assertEquals("请粘贴备份码", prompt());
		((EditText) text.findViewById(R.id.et_textcode)).setText("abc");
		text.findViewById(R.id.confirm).performClick();
		assertEquals("备份码无效", prompt());
		((EditText) text.findViewById(R.id.et_textcode)).setText(login);
		text.findViewById(R.id.confirm).performClick();
		assertEquals("该私信通二维码不是备份码", prompt());

		// a login code of a server that doesn't answer: refused, nothing stored
		ServerSocket closed = new ServerSocket(0);
		int port = closed.getLocalPort();
		closed.close();
		Activity dead = Screens.start(new Intent(app, LoginActivity.class).putExtra("type", 1)
				.putExtra("result", "SXT/001/02/" + SERVER + "@" + port + "@7777@9090/key/someone/1"));
		Screens.run(300);
		((EditText) dead.findViewById(R.id.al_et_pwd)).setText("secret1");
		dead.findViewById(R.id.al_btn_login).performClick();
		runUntilToast("登录失败：");
		// The toast must name the host and the port that could not be reached.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("XMPPError connecting to " + SERVER + ":" + port));
		assertTrue(Screens.top() == dead);
		assertEquals(0, IdEntityUtil.getIdEntityAll(app.getContentResolver()).size());
	}
}
