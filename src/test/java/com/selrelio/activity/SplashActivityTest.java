/*
 * Drives the app from a cold launch under Robolectric and checks where each start leads. The
 * update dialog is answered with one of its buttons. A first start then goes to the guide and the
 * server chooser, and a device with a bound account goes to the main window, logged in. Every test
 * is wrapped by LoginActivityTest.leave. The helpers poll by advancing the main looper in small
 * steps with Screens.run until a condition holds or a deadline fails the test.
 */
package com.selrelio.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;

import com.example.syim.HostContext;
import com.example.syim.R;
import com.example.syim.Screens;
import com.selrelio.service.XXService;
import com.selrelio.util.IdEntityUtil;
import com.selrelio.util.PreferenceUtils;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * The app started from its launcher, as a new user and as one with an account: the update offer
 * of the stand-in update server (version 1.1, the app is 1.0) answered as a user, then the screen
 * the start leads to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class SplashActivityTest {
	/**
	 * This is the same domain on which LoginActivityTest.bindServer creates accounts, so the JID
	 * and row lookups below match them.
	 */
	private static final String SERVER = LoginActivityTest.SERVER;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	@After
	public void freshHost() {
		LoginActivityTest.leave();
	}

	/** The user leaves the app, its service signed out, and starts it again. */
	private static void restart() throws Exception {
		// This needs a service left by an earlier login, because mXxService is static and is read
		// without a null check.
		XXService.mXxService.logout();
		Screens.launch();
	}

	/** Waits for the update offer and answers it with the given button. */
	private static AlertDialog answerOffer(int button) throws Exception {
		// The deadline is 10 s, and each turn advances the looper by 100 ms.
		long end = System.currentTimeMillis() + 10000;
		Dialog d;
		// A dismissed or non-alert dialog does not count; only a showing AlertDialog ends the
		// wait.
		while (!((d = ShadowDialog.getLatestDialog()) instanceof AlertDialog && d.isShowing())) {
			assertTrue("no update offer", System.currentTimeMillis() < end);
			Screens.run(100);
		}
		((AlertDialog) d).getButton(button).performClick();
		// The dialog is returned after the click so callers can still read the texts of its
		// window.
		return (AlertDialog) d;
	}

	@Test
	public void firstStartOffersTheUpdateThenShowsTheGuideAndTheChooser() throws Exception {
		Screens.launch();
		AlertDialog offer = answerOffer(DialogInterface.BUTTON_NEGATIVE);
		// Collects every text under the decor view, so the title, message and button labels are
		// checked together.
		String said = Screens.texts(offer.getWindow().getDecorView()).toString();
		assertTrue(said, said.contains("软件有新版本") && said.contains("修复了已知问题") && said.contains("稍后再说"));
		Activity guide = Screens.runUntil(GuideActivity.class, 5000);
		// Three clicks on the next button page through the guide, and the chooser is expected
		// after the last one.
		for (int page = 0; page < 3; page++) {
			guide.findViewById(R.id.ag_btn_next).performClick();
		}
		Activity choose = Screens.runUntil(ChooseServiceActicity.class, 2000);
		assertTrue(Screens.texts(choose).contains("通过以下方式登录服务器，或加入好友的服务器"));
	}

	@Test
	public void aSlowUpdateServerIsWaitedForWhileTheSplashKeepsDrawing() throws Exception {
		// The content is trimmed because a trailing newline would spoil the kill argument.
		String pid = new String(Files.readAllBytes(new File("stubs/run/update.pid").toPath()), "UTF-8").trim();
		// SIGSTOP suspends the process, so requests to it hang instead of failing.
		new ProcessBuilder("kill", "-STOP", pid).start().waitFor();
		try {
			long start = System.currentTimeMillis();
			Screens.launch();
			Screens.run(1000);
			// One second of looper time must pass within 2.5 s of real time, which a check
			// blocking the main thread would exceed.
			assertTrue("the splash stopped drawing", System.currentTimeMillis() - start < 2500);
			Screens.run(3000);
		} finally {
			// The process is resumed in finally, so a failed assertion does not leave it stopped
			// for later tests.
			new ProcessBuilder("kill", "-CONT", pid).start().waitFor();
		}
		answerOffer(DialogInterface.BUTTON_NEGATIVE);
	}

	@Test
	public void firstStartUpdatesNowWithTheServedApk() throws Exception {
		Accounts.sdCard();
		Screens.launch();
		answerOffer(DialogInterface.BUTTON_POSITIVE);
		long end = System.currentTimeMillis() + 10000;
		// The update ends by killing its own process, and ShadowProcess records the kill instead
		// of ending the JVM.
		while (!ShadowProcess.wasKilled(Process.myPid())) {
			assertTrue("not installed: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
			Screens.run(100);
		}
		// The newest intent sent outside the app is taken as the install request.
		Intent install = Screens.outside.get(Screens.outside.size() - 1).intent;
		assertEquals("application/vnd.android.package-archive", install.getType());
		// A byte-for-byte comparison shows that the installed file is the one served.
		assertArrayEquals(Files.readAllBytes(new File("stubs/update/apks/sxt.apk").toPath()),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void firstStartWithTheNewestVersionGoesOnToTheChooser() throws Exception {
		// An installed version of 1.1 equals the offered one, so no offer should appear.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1";
		// A stored count of 1 lets this start reach the chooser with no pages of the guide
		// clicked.
		app.getSharedPreferences("count", Context.MODE_PRIVATE).edit().putInt("count", 1).commit();
		Screens.launch();
		Screens.runUntil(ChooseServiceActicity.class, 10000);
		// Null means that no dialog was created at all during this start.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void secondStartOpensTheMainWindowLoggedIn() throws Exception {
		String name = LoginActivityTest.newName("s");
		LoginActivityTest.bindServer(name);
		restart();
		answerOffer(DialogInterface.BUTTON_NEGATIVE);
		Screens.runUntil(MainActivity.class, 10000);
		long end = System.currentTimeMillis() + 20000;
		// The service may not exist yet when the main window opens, so null is polled as well.
		while (XXService.mXxService == null || !XXService.mXxService.isAuthenticated()) {
			assertTrue("not logged in", System.currentTimeMillis() < end);
			Screens.run(100);
		}
		// The full JID is name@server/resource, and startsWith ignores the resource.
		assertTrue(XXService.mXxService.getNowUser().startsWith(name + "@" + SERVER + "/"));
	}

	/** Another device of the account, which changes its password or deletes it. */
	private static AccountManager elsewhere(String name, String pwd) throws Exception {
		// Port 5222 with security disabled is the same endpoint the device's row is looked up by
		// below.
		ConnectionConfiguration config = new ConnectionConfiguration(SERVER, 5222);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection other = new XMPPConnection(config);
		other.connect();
		// The resource "other" keeps this session apart from the app's own.
		other.login(name, pwd, "other");
		return other.getAccountManager();
	}

	@Test
	public void laterStartsWithAChangedPasswordThenADeletedAccount() throws Exception {
		String name = LoginActivityTest.newName("p");
		LoginActivityTest.bindServer(name);
		AccountManager other = elsewhere(name, "secret1");
		// The password changes only on the server, so the device's stored one no longer works.
		other.changePassword("secret9");

		// a wrong password: the row is kept with status 3 and the user is told
		restart();
		answerOffer(DialogInterface.BUTTON_NEGATIVE);
		Screens.runUntil(MainActivity.class, 10000);
		LoginActivityTest.runUntilToast("账号 " + name + " 登录密码错误");
		assertEquals(3, IdEntityUtil.getIdEntityByServerPort(app.getContentResolver(), SERVER, 5222).getStatus());

		// an account the server no longer knows: its rows are deleted
		elsewhere(name, "secret9").deleteAccount();
		restart();
		answerOffer(DialogInterface.BUTTON_NEGATIVE);
		Screens.runUntil(MainActivity.class, 10000);
		long end = System.currentTimeMillis() + 20000;
		// Removal happens after the failed login, so it is polled under a 20 s deadline.
		while (IdEntityUtil.getIdEntityByServerPort(app.getContentResolver(), SERVER, 5222) != null) {
			assertTrue("row kept", System.currentTimeMillis() < end);
			Screens.run(100);
		}
		assertEquals(0, IdEntityUtil.getIdEntityAll(app.getContentResolver()).size());

		// with no account left the splash offers a fresh use, which clears the settings; the next
		// start takes the server back from the file the last login wrote
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1";
		// Version 1.1 suppresses the offer, so the use button can be clicked after 300 ms of
		// looper time.
		Activity splash = Screens.launch();
		Screens.run(300);
		splash.findViewById(R.id.splash_use).performClick();
		// An empty server preference shows that the fresh use cleared the settings.
		assertEquals("", PreferenceUtils.getPrefString(app, "server", ""));
		Screens.launch();
		// No looper time runs here, so the values are restored during the launch call itself.
		assertEquals(SERVER, PreferenceUtils.getPrefString(app, "server", ""));
		assertEquals(5222, PreferenceUtils.getPrefInt(app, "account_port", 0));
	}
}
