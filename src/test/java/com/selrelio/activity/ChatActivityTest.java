/*
 * Drives the chat screen end to end against a running server. Each test signs in a new account and
 * opens its chat with a second account, whose client is a Smack connection held by the test, then
 * checks what reaches that client and what the screen shows. Screens moves the activity stack and
 * main looper forward in real time, so every wait is a polling loop with a deadline. Messages to
 * Bob come from one packet collector, so each received() takes the next one in arrival order, and
 * tests must read them in the order they were sent. The teardown also runs before each test, so
 * state from an earlier test is cleared first.
 */
package com.selrelio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.syim.HostContext;
import com.example.syim.HostRecorder;
import com.example.syim.R;
import com.example.syim.Screens;
import com.selrelio.db.ChatProvider;
import com.selrelio.db.RosterProvider;
import com.selrelio.service.XXService;
import com.selrelio.util.FileUtil;
import com.selrelio.util.IdEntityUtil;
import com.selrelio.util.ImageUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * A chat between the app and another account's client on the stand-in server: texts with faces,
 * voice messages, files through the web port, recall, resend, copy, delete and forwarding.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostContext.class, HostRecorder.class })
public class ChatActivityTest {
	// Shared with MainActivityTest so that accounts, addresses and the web port all point at the
	// same host.
	private static final String SERVER = MainActivityTest.SERVER;
	private final Application app = RuntimeEnvironment.getApplication();

	// Bob's connection; it is null until bobComesOnline, and leave disconnects it.
	private XMPPConnection peer;
	// Collects only Message packets, and only those arriving after it is created; the files test
	// relies on the server holding earlier ones until Bob connects.
	private PacketCollector inbox;
	// Account names without the server part; addresses are built as name + "@" + SERVER.
	private String me, bob;

	/** Bob's client goes; the service is logged out as LoginActivityTest leaves it */
	@Before
	@After
	public void leave() {
		// The voice test sets this property, and clearing it keeps its strict player checks from
		// reaching other tests.
		System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
		if (peer != null)
			peer.disconnect();
		LoginActivityTest.leave();
	}

	/** logged in as a new account, Bob's client online, the chat with Bob open as the contacts list opens it */
	private ChatActivity chatWithBob() throws Exception {
		return chatWithBob(true);
	}

	// With bobOnline false, whatever the app sends waits on the server until bobComesOnline is
	// called.
	private ChatActivity chatWithBob(boolean bobOnline) throws Exception {
		me = MainActivityTest.newAccount("me");
		bob = MainActivityTest.newAccount("bob");
		// Bob connects before the app logs in, so the app's first messages reach him live.
		if (bobOnline)
			bobComesOnline();
		MainActivity main = MainActivityTest.login(me);
		// The intent carries Bob's bare address as data and his name as an extra, the same way the
		// contacts list opens a chat.
		main.startActivity(new Intent(main, ChatActivity.class).setData(Uri.parse(bob + "@" + SERVER))
				.putExtra(ChatActivity.INTENT_EXTRA_USERNAME, bob));
		// Screens picks up the start on its next run and pushes the chat on top; runUntil fails if
		// that takes longer than 5 s.
		ChatActivity chat = Screens.runUntil(ChatActivity.class, 5000);
		Screens.run(200);
		return chat;
	}

	private void bobComesOnline() throws Exception {
		peer = MainActivityTest.connect(bob);
		inbox = peer.createPacketCollector(new PacketTypeFilter(Message.class));
	}

	/** the web port's servlet, called as Bob's client */
	private HttpURLConnection web(String query) throws Exception {
		// The query names Bob's jid and uses the XMPP connection id as sessionId, so peer must be
		// connected before this is called.
		return (HttpURLConnection) new URL("http://" + SERVER + ":9090/plugins/sample/servlet?jid=" + bob + "&sessionId="
				+ peer.getConnectionID() + "&" + query).openConnection();
	}

	/** picks a file in the chat's picker (图片 or 文件); the system's picker answers with it */
	private static void pick(ChatActivity chat, int button, File file) throws Exception {
		chat.findViewById(R.id.chat_more_btn).performClick();
		chat.findViewById(button).performClick();
		// The picker intent has no component, so Screens files it under outside instead of opening
		// an activity.
		Screens.run(50);
		// The newest outside request is taken as the picker just opened.
		ShadowActivity.IntentForResult picker = Screens.outside.get(Screens.outside.size() - 1);
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		// The top chat stops, gets the file's uri as the picker's result under its request code,
		// and then resumes.
		Screens.answer(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	private Message received() {
		// nextResult returns null after 10 s, and that null becomes a failure with a message.
		Message m = (Message) inbox.nextResult(10000);
		assertNotNull("nothing reached Bob", m);
		return m;
	}

	/** the shown text view with this text */
	private static TextView shown(String text) {
		List<View> found = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT also matches views that merely contain the text, so the loop keeps
		// only a shown view whose whole text is equal.
		Screens.top().getWindow().getDecorView().findViewsWithText((ArrayList<View>) found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found)
			if (v.isShown() && ((TextView) v).getText().toString().equals(text))
				return (TextView) v;
		throw new AssertionError("\"" + text + "\" not shown: " + Screens.texts(Screens.top()));
	}

	private static void touch(View v, int action) {
		// Down time and event time are both 0; the point (5, 5) is inside the view.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
	}

	@Test
	public void textsWithFacesGoBothWays() throws Exception {
		ChatActivity chat = chatWithBob();
		EditText input = (EditText) chat.findViewById(R.id.chat_input);
		chat.findViewById(R.id.chat_face_btn).performClick();
		GridView faces = (GridView) chat.findViewById(R.id.chat_face_panel);
		assertTrue(faces.isShown());
		// A face tapped before typing puts its bracket token first, so the body is the token
		// followed by the typed text.
		faces.performItemClick(null, 0, 0);
		input.append("你好");
		chat.findViewById(R.id.chat_send_btn).performClick();
		assertEquals("[呲牙]你好", received().getBody());
		// A sent message empties the input.
		assertEquals("", input.getText().toString());
		// nothing to send
		input.setText("  ");
		// Input of only spaces is not sent: Bob gets nothing within 500 ms and the input is kept.
		chat.findViewById(R.id.chat_send_btn).performClick();
		assertNull(inbox.nextResult(500));
		assertEquals("  ", input.getText().toString());

		MainActivityTest.send(peer, me, "好的[调皮]");
		Accounts.runUntilShown("好的[调皮]", 10000);
		Spanned got = (Spanned) shown("好的[调皮]").getText();
		ImageSpan[] spans = got.getSpans(0, got.length(), ImageSpan.class);
		assertEquals(1, spans.length);
		// The token after the two-character prefix is drawn as one ImageSpan starting at index 2,
		// while the text keeps the raw token.
		assertEquals(2, got.getSpanStart(spans[0]));
	}

	/** the number of messages the chat shows reaches n */
	private static void runUntilCount(ChatActivity chat, int n) throws Exception {
		// Counts the adapter's items, not the rows on screen.
		ListView list = (ListView) chat.findViewById(R.id.msg_listView);
		long end = System.currentTimeMillis() + 10000;
		while (list.getAdapter().getCount() < n) {
			assertTrue("messages: " + list.getAdapter().getCount(), System.currentTimeMillis() < end);
			Screens.run(100);
		}
		// The extra run lets the list lay out the new rows before the caller reads them.
		Screens.run(100);
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// The loop ends when read returns -1 at the end of the stream.
		for (int n; (n = in.read(buffer)) > 0;)
			got.write(buffer, 0, n);
		in.close();
		return got.toByteArray();
	}

	@Test
	public void filesGoThroughTheWebPortAndAreDownloaded() throws Exception {
		// Bob stays offline, so the server has to keep both file messages until he connects.
		ChatActivity chat = chatWithBob(false);
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
		dir.mkdirs();
		File photo = new File(dir, "photo.png");
		FileOutputStream out = new FileOutputStream(photo);
		// An 800×600 PNG, big enough for the app to shrink it before sending.
		Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The photo's bytes are kept so the check below can show the app left the phone's file
		// unchanged.
		byte[] taken = Files.readAllBytes(photo.toPath());
		File notes = new File(dir, "notes.txt");
		Files.write(notes.toPath(), "会议记录".getBytes("UTF-8"));
		pick(chat, R.id.chat_pic_btn, photo);
		runUntilCount(chat, 1);
		pick(chat, R.id.chat_file_btn, notes);
		runUntilCount(chat, 2);
		// over 5 MB is refused
		File film = new File(dir, "film.mp4");
		// 6 MB of zeros, over the 5 MB limit the toast names.
		Files.write(film.toPath(), new byte[6 * 1024 * 1024]);
		pick(chat, R.id.chat_file_btn, film);
		assertEquals("请注意：上传文件最大5M！", ShadowToast.getTextOfLatestToast());

		// Bob, offline till now, gets both and fetches them from the web port; the photo went as the app shrank it (a JPEG), the phone's own stays as taken
		bobComesOnline();
		// The messages are expected in the order sent, photo first and then notes.
		for (File sent : new File[] { photo, notes }) {
			String body = received().getBody();
			assertTrue(body, body.startsWith("离线文件:") && body.contains(",文件名称:" + sent.getName() + ","));
			// substring(5, …) skips the five-character prefix, so a body like
			// "离线文件:42,文件名称:notes.txt,…" gives the fid "42".
			HttpURLConnection get = web("action=downloadOffline&fid=" + body.substring(5, body.indexOf(',')));
			assertEquals(200, get.getResponseCode());
			byte[] got = readAll(get.getInputStream());
			// The photo is checked only by its first byte, 0xFF, which is how JPEG data starts;
			// the notes must match byte for byte.
			assertTrue(sent == photo ? got[0] == (byte) 0xFF : Arrays.equals(Files.readAllBytes(sent.toPath()), got));
		}
		assertTrue(Arrays.equals(taken, Files.readAllBytes(photo.toPath())));
		// Nothing else arrives, since the film was refused.
		assertNull(inbox.nextResult(500));

		// Bob sends one back the same way; tapped, it is downloaded
		HttpURLConnection post = web("action=offlineFile&to=" + me + "@" + SERVER);
		// Output must be enabled before getOutputStream, which makes the request a POST.
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
		post.getOutputStream().write(("--b0undary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"plan.txt\"\r\n\r\n"
				+ "下周计划\r\n--b0undary--\r\n").getBytes("UTF-8"));
		// Reading the response sends the request; the JSON answer holds the stored file's id.
		String id = new JSONObject(new String(readAll(post.getInputStream()), "UTF-8")).getString("offlineFile_Id");
		// Bob sends the same kind of file message the app sent, so the app shows it as a file row.
		MainActivityTest.send(peer, me, "离线文件:" + id + ",文件名称:plan.txt,文件类型:txt");
		runUntilCount(chat, 3);
		ListView list = (ListView) chat.findViewById(R.id.msg_listView);
		// The last child is taken as the newest row; tapping its image starts the download.
		list.getChildAt(list.getChildCount() - 1).findViewById(R.id.pic_image).performClick();
		File plan = new File(ImageUtil.ALBUM_PATH + "receive/plan.txt");
		// The app shows the saved path once the download is done.
		Accounts.runUntilShown(plan.getAbsolutePath(), 10000);
		assertEquals("下周计划", new String(Files.readAllBytes(plan.toPath()), "UTF-8"));
	}

	/** long-presses the message and picks a choice in its menu */
	private static void menu(String text, int choice) throws Exception {
		Accounts.runUntilShown(text, 5000);
		assertTrue(shown(text).performLongClick());
		// The message menu is a popup window, and the latest one is taken from the application's
		// shadow.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(choice).performClick();
	}

	@Test
	public void messagesAreRecalledResentCopiedAndDeleted() throws Exception {
		ChatActivity chat = chatWithBob();
		EditText input = (EditText) chat.findViewById(R.id.chat_input);
		input.setText("第一条");
		chat.findViewById(R.id.chat_send_btn).performClick();
		// The first message is read before the recall, so the next received message is the recall
		// itself.
		Message first = received();
		menu("第一条", R.id.cancelcontent);
		Message recall = received();
		assertEquals("cancel", recall.getProperty("syim_type"));
		// A recall is a message whose syim_type property is "cancel" and whose body is the
		// recalled message's packet id.
		assertEquals(first.getPacketID(), recall.getBody());
		Accounts.runUntilShown("你撤回了一条消息", 5000);

		// Bob recalls one of his
		Message oops = new Message(me + "@" + SERVER, Message.Type.chat);
		oops.setBody("说错了");
		peer.sendPacket(oops);
		Accounts.runUntilShown("说错了", 5000);
		Message undo = new Message(me + "@" + SERVER, Message.Type.chat);
		undo.setBody(oops.getPacketID());
		undo.setProperty("syim_type", "cancel");
		peer.sendPacket(undo);
		Accounts.runUntilShown("\"" + bob + "\"撤回了一条消息", 10000);
		// The recalled text is gone from the screen, and a notice naming Bob in quotes takes its
		// place.
		assertFalse(Screens.texts(chat).contains("说错了"));

		// copied; two minutes after it was sent, it can no longer be recalled
		input.setText("第二条");
		chat.findViewById(R.id.chat_send_btn).performClick();
		Message second = received();
		menu("第二条", R.id.copycontent);
		assertEquals("第二条", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		ContentValues sentEarlier = new ContentValues();
		// The date is moved back 121 s, just over two minutes; the row is found by the message's
		// packet id.
		sentEarlier.put("date", System.currentTimeMillis() - 121 * 1000);
		app.getContentResolver().update(ChatProvider.CONTENT_URI, sentEarlier, "pid = ?", new String[] { second.getPacketID() });
		menu("第二条", R.id.cancelcontent);
		assertEquals("超过两分钟不能再撤销", ShadowToast.getTextOfLatestToast());
		// After the refusal the message stays on screen, and no recall reaches Bob.
		assertTrue(Screens.texts(Screens.run(300)).contains("第二条"));
		assertNull(inbox.nextResult(500));

		// Bob's client turns the third away; tapped, its mark sends it again
		input.setText("第三条");
		chat.findViewById(R.id.chat_send_btn).performClick();
		Message third = received();
		// An error reply from Bob's side carrying the same packet id, as a server returns it for
		// an unavailable recipient.
		Message error = new Message(third.getFrom(), Message.Type.error);
		error.setPacketID(third.getPacketID());
		error.setError(new XMPPError(XMPPError.Condition.recipient_unavailable));
		peer.sendPacket(error);
		long end = System.currentTimeMillis() + 5000;
		ImageView mark;
		do {
			assertTrue("not marked failed", System.currentTimeMillis() < end);
			Screens.run(100);
			// The status icon sits in the row, which is the text view's grandparent.
			mark = (ImageView) ((View) shown("第三条").getParent().getParent()).findViewById(R.id.send_status_iv);
		} while (shadowOf(mark.getDrawable()).getCreatedFromResId() != R.drawable.net_warning);
		// Tapping the mark sends the same body again.
		mark.performClick();
		assertEquals("第三条", received().getBody());
		List<String> shown = Screens.texts(Screens.run(300));
		// The first and last index are equal, so the resend reused its row instead of adding a
		// second one.
		assertEquals(shown.indexOf("第三条"), shown.lastIndexOf("第三条"));

		// deleted, it leaves the chat
		menu("第二条", R.id.save);
		Screens.run(300);
		assertFalse(Screens.texts(chat).contains("第二条"));
	}

	/** taps the row of a picker list that shows this text */
	private static void pickRow(String text) throws Exception {
		Accounts.runUntilShown(text, 5000);
		ListView list = (ListView) Screens.top().findViewById(R.id.roster_listview);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Screens.texts(list.getChildAt(i)).contains(text)) {
				// Child indexes count only visible rows, so the list position adds the first
				// visible position.
				list.performItemClick(list.getChildAt(i), i + list.getFirstVisiblePosition(), i);
				return;
			}
		}
		throw new AssertionError(text);
	}

	@Test
	public void messagesAreForwardedToARoomAndToAnotherServersContact() throws Exception {
		ChatActivity chat = chatWithBob();
		// Bob's room, which he invites this account to
		MultiUserChat room = new MultiUserChat(peer, LoginActivityTest.newName("plan_") + "@conference." + SERVER);
		room.create(bob);
		// An empty submit form accepts the defaults, so the new room opens for others.
		room.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
		room.invite(me + "@" + SERVER, "");
		long end = System.currentTimeMillis() + 10000;
		// Two occupants means the app has accepted the invitation and joined.
		while (room.getOccupantsCount() < 2) {
			assertTrue("not in the room", System.currentTimeMillis() < end);
			Screens.run(100);
		}
		// and an account of this device on another server, whose contact Carol is (from an earlier session)
		String other = "chat.example";
		String sub = Accounts.register(other, "sub", "pw"), carol = Accounts.register(other, "carol", "pw");
		XMPPConnection subs = Accounts.connect(other, sub, "pw"), carols = Accounts.connect(other, carol, "pw");
		// Both sides accept subscriptions on their own, so each contact ends with subscription
		// both.
		subs.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		carols.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		subs.getRoster().createEntry(carol + "@" + other, carol, null);
		carols.getRoster().createEntry(sub + "@" + other, sub, null);
		while (subs.getRoster().getEntry(carol + "@" + other) == null
				|| subs.getRoster().getEntry(carol + "@" + other).getType() != RosterPacket.ItemType.both) {
			// This deadline is 10 s later than the room's.
			assertTrue("not friends", System.currentTimeMillis() < end + 10000);
			Thread.sleep(50);
		}
		// Sub goes offline; the app signs in as that account later, during the forward.
		subs.disconnect();
		IdEntityUtil.addBarInfo(app.getContentResolver(), sub + "@" + other, other, "pw", 0, 0, 5222, 7777, 9090, sub, other, 0);
		// The contact row belongs to sub through owner_jid, so it is listed under the other
		// server.
		ContentValues contact = new ContentValues();
		contact.put("jid", carol + "@" + other);
		contact.put("alias", carol);
		contact.put("Subscription", "both");
		contact.put("startchat", "C");
		contact.put("owner_jid", sub + "@" + other);
		contact.put("p5222", 5222);
		app.getContentResolver().insert(RosterProvider.CONTENT_URI, contact);
		// The collector is made before forwarding so it catches the forwarded message.
		PacketCollector carolsInbox = carols.createPacketCollector(new PacketTypeFilter(Message.class));

		MainActivityTest.send(peer, me, "转发这条");
		menu("转发这条", R.id.forward);
		Screens.runUntil(ShareSelectedServerAct.class, 2000);
		pickRow(SERVER);
		Screens.runUntil(ShareSelectRosterAct.class, 2000);
		// On the server's roster picker the row 群聊 leads on to the rooms.
		pickRow("群聊");
		Screens.runUntil(ShareSelectRoomAct.class, 2000);
		// The room's row is found by the text before the first underscore of its name.
		pickRow(StringUtils.parseName(room.getRoom()).split("_")[0]);
		// The forward is confirmed through the send button in the latest dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.send).performClick();
		ChatActivity inRoom = Screens.runUntil(ChatActivity.class, 5000);
		assertEquals(room.getRoom(), inRoom.getIntent().getDataString());
		Message toRoom = room.nextMessage(10000);
		// Room messages without a body are skipped until the forwarded text arrives.
		while (toRoom != null && toRoom.getBody() == null)
			toRoom = room.nextMessage(10000);
		assertEquals("转发这条", toRoom.getBody());
		// The room relays it from the app's nickname, which is the account name.
		assertEquals(room.getRoom() + "/" + me, toRoom.getFrom());

		menu("转发这条", R.id.forward);
		Screens.runUntil(ShareSelectedServerAct.class, 2000);
		// Picking the other server leads to its own roster picker.
		pickRow(other);
		Screens.runUntil(ShareSubselectRosterAct.class, 2000);
		pickRow(carol);
		// the app signs in as that account meanwhile
		end = System.currentTimeMillis() + 10000;
		// Waits until the service is signed in as sub, or fails after 10 s.
		while (!XXService.mXxService.isAuthenticated() || !sub.equals(XXService.mXxService.getNowUser().split("@")[0])) {
			assertTrue("not signed in as " + sub, System.currentTimeMillis() < end);
			Screens.run(100);
		}
		ShadowDialog.getLatestDialog().findViewById(R.id.send).performClick();
		Message toCarol = (Message) carolsInbox.nextResult(10000);
		carols.disconnect();
		assertEquals("转发这条", toCarol.getBody());
		// The bare sender address shows the forward went out as sub.
		assertEquals(sub + "@" + other, StringUtils.parseBareAddress(toCarol.getFrom()));
		ChatActivity withCarol = Screens.runUntil(ChatActivity.class, 5000);
		assertEquals(carol + "@" + other, withCarol.getIntent().getDataString());
		Accounts.runUntilShown("转发这条", 5000);
	}

	@Test
	public void voiceIsRecordedSentAndAReceivedOnePlays() throws Exception {
		// a player call in a state Android refuses fails the test
		System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "ASSERT");
		ChatActivity chat = chatWithBob();
		chat.findViewById(R.id.chat_voice_switch).performClick();
		View talk = chat.findViewById(R.id.chat_voice_btn);
		assertTrue(talk.isShown());
		// too short to send
		touch(talk, MotionEvent.ACTION_DOWN);
		// A 100 ms press is refused with a toast and nothing is sent.
		Screens.run(100);
		touch(talk, MotionEvent.ACTION_UP);
		assertEquals("说话时间太短", ShadowToast.getTextOfLatestToast());
		touch(talk, MotionEvent.ACTION_DOWN);
		// About 2.1 s of pressing is sent as 2 seconds.
		Screens.run(2100);
		touch(talk, MotionEvent.ACTION_UP);
		Message voice = received();
		assertEquals("voice", voice.getProperty("syim_type"));
		assertEquals(2, voice.getProperty("voice_seconds"));
		String name = (String) voice.getProperty("file_name");
		byte[] data = StringUtils.decodeBase64((String) voice.getProperty("voice_data"));
		// voice_data holds the Base64 of the recorded file, which must match the copy under
		// AMR_PATH.
		assertTrue(Arrays.equals(Files.readAllBytes(new File(FileUtil.AMR_PATH + name).toPath()), data));
		Accounts.runUntilShown("2\"", 5000);

		// Bob answers with three seconds of his own; tapped, it plays and counts as heard
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Every player reports a length of 3000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Message answer = new Message(me + "@" + SERVER, Message.Type.chat);
		answer.setBody("[语音]");
		answer.setProperty("syim_type", "voice");
		answer.setProperty("file_name", "bob.amr");
		answer.setProperty("voice_seconds", 3);
		// Arrays.copyOf cuts the app's recording short, or pads it with zeros, to this length.
		answer.setProperty("voice_data", StringUtils.encodeBase64(Arrays.copyOf(data, 6 + 150 * 32)) /* what his phone recorded */);
		peer.sendPacket(answer);
		Accounts.runUntilShown("3\"", 10000);
		View unheard = (View) shown("3\"").getParent().getParent();
		// The unheard mark shows until the voice is played.
		assertTrue(unheard.findViewById(R.id.voice_status).isShown());
		shown("3\"").performClick();
		Screens.run(300);
		// The newest player is the one the tap created.
		ShadowMediaPlayer played = players.get(players.size() - 1);
		// The player reads the file the app saved under AMR_PATH with the sent file name.
		assertEquals(DataSource.toDataSource(app, Uri.parse(FileUtil.AMR_PATH + "bob.amr")), played.getDataSource());
		assertTrue(played.isReallyPlaying());
		assertFalse(unheard.findViewById(R.id.voice_status).isShown());
	}
}
