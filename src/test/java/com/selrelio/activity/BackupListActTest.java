/*
 * Walks one account's backup through the app's own screens, end to end. A fresh account is bound
 * on the test server, and the personal settings open ShowBackupImageAct, whose QR image must read
 * back as its text code; saving and both sends are checked. The device is then reset, and
 * BackupListAct, reached from ChooseServiceActicity, views, shares and restores the newest backup
 * through LoginActivity. A second list then deletes a row and meets a backup file that vanished
 * before its restore was confirmed. Every screen change goes through the static Screens stack, and
 * the sign-in leaves XXService.mXxService authenticated for the teardown to sign out.
 */
package com.selrelio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.syim.HostContext;
import com.example.syim.R;
import com.example.syim.Screens;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.selrelio.service.XXService;
import com.selrelio.util.FileUtil;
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

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * An account's backup from the personal settings (ShowBackupImageAct: QR code and text code, saved
 * and sent), listed by BackupListAct, viewed, shared, restored on a reset device and deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class BackupListActTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void logout() {
		// Runs after the test even when an assertion fails, so the next test starts with the
		// service signed out.
		LoginActivityTest.leave();
	}

	/** The text a QR code image reads as. */
	private static String read(File png) throws Exception {
		// Reads the PNG the app wrote; decode throws if no QR code is found, which fails the test.
		BufferedImage image = ImageIO.read(png);
		int w = image.getWidth(), h = image.getHeight();
		// getRGB with scan width w gives the ARGB pixels row by row, the layout RGBLuminanceSource
		// takes.
		RGBLuminanceSource source = new RGBLuminanceSource(w, h, image.getRGB(0, 0, w, h, null, 0, w));
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
	}

	/** Swipes the list's row to the left and taps the item of the menu it opens. */
	private static void swipeMenu(ListView list, int row, int item) {
		View v = list.getChildAt(row);
		// The row's vertical middle; the swipe starts 10 px from the list's right edge and moves
		// to x = 10, a leftward drag of almost the list's width.
		float y = v.getTop() + v.getHeight() / 2f, x = list.getWidth() - 10;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, y, 0));
		((ViewGroup) ((ViewGroup) v).getChildAt(0)).getChildAt(item).performClick();
	}

	@Test
	public void accountBackupIsListedAndRestores() throws Exception {
		String name = LoginActivityTest.newName("b");
		LoginActivityTest.bindServer(name);
		// 联系人 → 通讯录 → 个人 → 备份帐号
		Activity main = Screens.top();
		main.findViewById(R.id.rb_comment).performClick();
		Screens.run(300);
		main.findViewById(R.id.contacts_tab_book).performClick();
		Screens.run(300);
		main.findViewById(R.id.img_main_server_person).performClick();
		Screens.runUntil(PersonageSettingAct.class, 3000).findViewById(R.id.aps_rl_updatenick).performClick();
		ShowBackupImageAct show = Screens.runUntil(ShowBackupImageAct.class, 3000);
		String code = ((TextView) show.findViewById(R.id.tv_content)).getText().toString();
		File qr = new File(FileUtil.getQRCodeSavePath(), "backup.png");
		// The code on screen and the one in the saved image must be the same string.
		assertEquals(code, read(qr));

		// the QR code saved (once the phone has storage) and sent as an image, the text code sent
		show.findViewById(R.id.sbi_btn_save).performClick();
		// Storage is not mounted yet, so saving only shows this toast and writes nothing.
		assertEquals("SD卡不可用！", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		// The camera folder exists and starts empty, so a count of 1 shows the second save wrote
		// exactly one file.
		camera.mkdirs();
		show.findViewById(R.id.sbi_btn_save).performClick();
		assertEquals(1, camera.list().length);
		show.findViewById(R.id.btn_send_img).performClick();
		// The send goes through a chooser; the intent it wraps, under EXTRA_INTENT, carries the
		// image stream.
		Intent image = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(qr), image.getParcelableExtra(Intent.EXTRA_STREAM));
		show.findViewById(R.id.sbi_btn_sendcode).performClick();
		Intent text = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(code, text.getStringExtra(Intent.EXTRA_TEXT));

		// the backup list of a reset device shows it; its content is viewed and shared
		LoginActivityTest.newDevice();
		// newDevice cleared the stored accounts; Screens.start also empties the activity stack
		// before opening the chooser screen.
		Activity choose = Screens.start(new Intent(app, ChooseServiceActicity.class));
		choose.findViewById(R.id.acm_tv_backupList).performClick();
		BackupListAct list = Screens.runUntil(BackupListAct.class, 2000);
		ListView rows = (ListView) list.findViewById(R.id.abl_sml);
		// newest first (signing in made one of its own, with the same name when in the same minute)
		assertTrue(Screens.texts(rows.getChildAt(0)).contains("帐号:" + name));
		assertTrue(Screens.texts(rows.getChildAt(0)).contains(" 服务器:" + LoginActivityTest.SERVER));
		rows.getChildAt(0).findViewById(R.id.bli_btn_see).performClick();
		Activity view = Screens.runUntil(ViewBackupContentAct.class, 2000);
		assertEquals(code, ((TextView) view.findViewById(R.id.vbc_tv_content)).getText().toString());
		view.findViewById(R.id.linear_left_btn).performClick();
		Screens.runUntil(BackupListAct.class, 2000);
		swipeMenu(rows, 0, 0);
		Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared stream is the file behind the first row, not a copy elsewhere.
		assertEquals(((File) rows.getItemAtPosition(0)).getPath(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

		// a tap restores it: the account signs in again
		rows.getChildAt(0).performClick();
		// Confirming opens the login screen with the account filled in; the password is still
		// typed by hand.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Activity login = Screens.runUntil(LoginActivity.class, 2000);
		assertEquals(name, ((EditText) login.findViewById(R.id.al_et_account)).getText().toString());
		((EditText) login.findViewById(R.id.al_et_pwd)).setText("secret1");
		login.findViewById(R.id.al_btn_login).performClick();
		// Long wait: the sign-in talks to the real test server.
		Screens.runUntil(MainActivity.class, 30000);
		assertEquals(name, IdEntityUtil.getIdEntityByServerPort(app.getContentResolver(), LoginActivityTest.SERVER, 5222).getName());
		assertTrue(XXService.mXxService.isAuthenticated());

		// deleted from the list; a backup gone before the restore is confirmed is told of
		FileUtil.saveTextCode("批量备份_26-01-02 10-30", code);
		list = (BackupListAct) Screens.start(new Intent(app, BackupListAct.class));
		rows = (ListView) list.findViewById(R.id.abl_sml);
		int n = rows.getCount();
		File first = (File) rows.getItemAtPosition(0);
		swipeMenu(rows, 0, 1);
		assertFalse(first.exists());
		assertEquals(n - 1, rows.getCount());
		rows.getChildAt(0).performClick();
		((File) rows.getItemAtPosition(0)).delete();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.run(100);
		assertEquals("文件已不存在", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The missing file only shows a dialog; the list stays on top and no login screen opens.
		assertTrue(Screens.top() == list);
	}
}
