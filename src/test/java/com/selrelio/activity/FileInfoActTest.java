package com.selrelio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.example.syim.HostContext;
import com.example.syim.R;
import com.example.syim.Screens;
import com.selrelio.service.XXService;
import com.selrelio.util.HttpAssist;
import com.selrelio.util.IdEntity;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;

/**
 * The server's file library (FileInfoAct) of a sub account, opened from its server settings: a file
 * uploaded with progress, shared, downloaded and opened, another deleted; another member of the
 * server sees the shared one. Then the failures: a file gone from the server, an upload the server
 * refuses, no session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class FileInfoActTest {
	private static final String SERVER = LoginActivityTest.SERVER;
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Only after each test; the test itself sets up the device and server it needs.
	 */
	@After
	public void logout() {
		LoginActivityTest.leave();
	}

	/** The account on another device of its own. */
	private static XMPPConnection connect(String user) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration(SERVER, 5222);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection c = new XMPPConnection(config);
		c.connect();
		// Signs in under its own resource, apart from the app's session.
		c.login(user, "secret1", "other");
		return c;
	}

	/** A sub account on a new device, invited by the friend (which makes them friends). */
	private static void joinAsFriendOf(String code, String name) throws Exception {
		LoginActivityTest.newDevice();
		LoginActivityTest.join(code, name);
	}

	/** 联系人 → 副通讯 → the server of the account → 查看文件 */
	private static FileInfoAct openFiles() throws Exception {
		Activity main = Screens.top();
		main.findViewById(R.id.rb_comment).performClick();
		Screens.run(300);
		main.findViewById(R.id.contacts_tab_sub).performClick();
		Screens.run(300);
		ExpandableListView servers = (ExpandableListView) main.findViewById(R.id.ssf_elv);
		long end = System.currentTimeMillis() + 10000;
		// Polls for up to 10 s until the first server row is shown.
		while (servers.getChildCount() == 0 || !servers.getChildAt(0).isShown()) {
			assertTrue("no server on the sub page", System.currentTimeMillis() < end);
			Screens.run(100);
		}
		servers.getChildAt(0).findViewById(R.id.sub_server_text_server).performClick();
		Screens.runUntil(SubServerSettingAct.class, 3000).findViewById(R.id.btn_ass_rl_bfgtx2).performClick();
		return Screens.runUntil(FileInfoAct.class, 3000);
	}

	/** Picks the file in the chooser the upload button opens. */
	private void upload(FileInfoAct files, File f) throws Exception {
		files.findViewById(R.id.show_right_fragment_btn).performClick();
		// Takes the chooser from the queue, so a later getNextStartedActivity sees the next
		// intent.
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
		pick(files, f);
	}

	private static void pick(FileInfoAct files, File f) {
		// The chooser's answer is delivered by calling onActivityResult directly, with FILE_RESULT
		// as the request code.
		ReflectionHelpers.callInstanceMethod(Activity.class, files, "onActivityResult",
				ClassParameter.from(int.class, FileInfoAct.FILE_RESULT), ClassParameter.from(int.class, Activity.RESULT_OK),
				ClassParameter.from(Intent.class, new Intent().setData(Uri.fromFile(f))));
	}

	private File newFile(String name, String text) throws Exception {
		File f = new File(app.getExternalCacheDir(), name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	/** The list's row showing the file name, once it shows (null if it doesn't within the time, at least 0.5 s). */
	private static View row(FileInfoAct files, String name, long millis) throws Exception {
		ListView list = (ListView) files.findViewById(R.id.recent_listview);
		// Polls for at least 0.5 s, so a wait of 0 still checks a few times.
		long end = System.currentTimeMillis() + Math.max(millis, 500);
		do {
			for (int i = 0; i < list.getCount(); i++) {
				Cursor c = (Cursor) list.getItemAtPosition(i);
				if (name.equals(c.getString(c.getColumnIndex("fname")))) {
					int first = list.getFirstVisiblePosition();
					if (i >= first && i <= list.getLastVisiblePosition()) {
						return list.getChildAt(i - first);
					}
					// scrolled to, as the list may hold more than the screen shows
					list.setSelection(i);
				}
			}
			Screens.run(100);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	private static void waitForToast(String text) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!text.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
			Screens.run(50);
		}
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void uploadedFileIsSharedWithAnotherMember() throws Exception {
		String x = LoginActivityTest.newName("x"), b = LoginActivityTest.newName("b"), a = LoginActivityTest.newName("a");
		// The names include b, so each run's files differ from those left by earlier runs.
		String report = "报告" + b + ".txt", draft = "草稿" + b + ".txt";
		IdEntity admin = LoginActivityTest.bindServer(x);
		String codeB = LoginActivityTest.inviteCode(admin, "bee"), codeA = LoginActivityTest.inviteCode(admin, "ann");

		joinAsFriendOf(codeB, b);
		FileInfoAct files = openFiles();
		upload(files, newFile(report, "季度报告"));
		waitForToast("文件上传成功");
		// The upload's progress dialog must have reached 100.
		ProgressDialog progress = ReflectionHelpers.getField(files, "mProgressDialog");
		assertEquals(100, progress.getProgress());
		View row = row(files, report, 5000);
		assertTrue(Screens.texts(row).contains("上传者：" + b));
		// shared
		row.findViewById(R.id.sharefile).performClick();
		// Once shared, the button reads "取消\n分享".
		assertTrue(Screens.texts(row(files, report, 0)).contains("取消\n分享"));
		// downloaded, then opened
		row.findViewById(R.id.downloadfile).performClick();
		waitForToast("文件下载成功");
		long end = System.currentTimeMillis() + 5000;
		// The row is looked up again on every pass, since the list may rebind its views.
		while (!Screens.texts(row = row(files, report, 0)).contains("删除本地") && System.currentTimeMillis() < end) {
			Screens.run(100);
		}
		File[] got = new File(Environment.getExternalStorageDirectory(), "imoveim/fileinfo").listFiles();
		// The download must be the only file in the folder.
		assertEquals(1, got.length);
		File local = got[0];
		assertEquals("季度报告", new String(Files.readAllBytes(local.toPath()), "UTF-8"));
		row.performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(local), open.getData());
		assertEquals("text/plain", open.getType());
		// a second file, deleted again
		upload(files, newFile(draft, "草稿"));
		View draftRow = row(files, draft, 10000);
		draftRow.findViewById(R.id.recent_del_btn).performClick();
		end = System.currentTimeMillis() + 5000;
		while (row(files, draft, 0) != null && System.currentTimeMillis() < end) {
			Screens.run(100);
		}
		assertNull(row(files, draft, 0));

		// another member, on her own device, sees the shared file and downloads it
		joinAsFriendOf(codeA, a);
		files = openFiles();
		row = row(files, report, 5000);
		assertTrue(Screens.texts(row).contains("上传者：" + b));
		// For a member other than the uploader, the row offers neither delete nor share.
		assertEquals(View.GONE, row.findViewById(R.id.recent_del_btn).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.sharefile).getVisibility());
		// The deleted draft is not seen by the other member.
		assertNull(row(files, draft, 0));
		row.findViewById(R.id.downloadfile).performClick();
		waitForToast("文件下载成功");
	}

	@Test
	public void goneFileRefusedUploadAndNoSession() throws Exception {
		String x = LoginActivityTest.newName("x"), old = "旧" + x + ".txt", fresh = "新" + x + ".txt";
		LoginActivityTest.bindServer(x);
		FileInfoAct files = (FileInfoAct) Screens.start(new Intent(app, FileInfoAct.class)
				.putExtra("session_id", XXService.mXxService.getSessionId()));
		upload(files, newFile(old, "旧"));
		View row = row(files, old, 10000);

		// deleted on the server from the account's other device: the download finds no file
		XMPPConnection other = connect(x);
		String me = x + "@" + SERVER, sid = other.getConnectionID();
		// The only file on the account is the one just uploaded, so it is the first in the list.
		String fid = new JSONObject(HttpAssist.doGet(me, sid, SERVER, "9090")).getJSONArray("fileList").getJSONObject(0).getString("id");
		HttpAssist.deleteServerFile(fid, me, sid, SERVER, "9090");
		other.disconnect();
		row.findViewById(R.id.downloadfile).performClick();
		waitForToast("文件下载错误");
		// After the failed download, the row still offers "下载".
		assertTrue(Screens.texts(row(files, old, 0)).contains("下载"));

		// the account is signed out while a file is picked: the server refuses the upload
		files.findViewById(R.id.show_right_fragment_btn).performClick();
		// Takes the chooser from the queue; its answer comes through pick below.
		shadowOf(app).getNextStartedActivity();
		XXService.mXxService.logout();
		long end = System.currentTimeMillis() + 5000;
		// Waits until the server reports the account as not logged in, so the upload runs with no
		// session.
		while (!HttpAssist.doGet(me, null, SERVER, "9090").contains("not logged in") && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		pick(files, newFile(fresh, "新"));
		waitForToast("文件上传失败");
		// The refused upload leaves no row.
		assertNull(row(files, fresh, 1000));
		// signed out, the upload isn't offered
		files.findViewById(R.id.show_right_fragment_btn).performClick();
		assertEquals("帐号正在后台登录，请稍等", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
