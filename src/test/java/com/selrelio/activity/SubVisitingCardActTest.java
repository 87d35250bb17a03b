/*
 * Walks a friend's card on a second server: opens each of its links, sets a remark and a switch,
 * then leaves that server. The app signs in on its main server; changeUser then moves the service
 * onto the sub-account row stored by addBarInfo, and the test waits for Fred's roster row before
 * opening the contacts tab. Each step returns to the card before the next one. tearDown runs
 * before and after the test.
 */
package com.selrelio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.example.syim.HostContext;
import com.example.syim.R;
import com.example.syim.Screens;
import com.selrelio.service.XXService;
import com.selrelio.util.IdEntityUtil;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.RosterPacket;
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

/**
 * The card of a friend on a friend's server (a sub-account, 副通讯).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class SubVisitingCardActTest {
	/**
	 * SUB hosts both Fred and the app's sub account; MAIN is the app's own server.
	 */
	private static final String MAIN = "openfire.im-server.example", SUB = "im.example";

	@Before
	@After
	public void freshHost() {
		Accounts.tearDown();
	}

	/** The button opens the screen; back to the card. */
	private static void opens(Activity card, int button, Class<? extends Activity> screen) throws Exception {
		// Opens the screen, finishes it and waits until the card is on top again, so the next
		// click reaches the card.
		card.findViewById(button).performClick();
		Screens.runUntil(screen, 5000).finish();
		Screens.runUntil(SubVisitingCardAct.class, 10000);
	}

	@Test
	public void subCardLinksAndLeaving() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String fred = Accounts.register(SUB, "f"), me = Accounts.register(SUB, "m");
		// The friend connection is kept so the end of the test can read Fred's roster.
		final XMPPConnection friend = Accounts.friends(SUB, fred, me, "pw");

		// the app has its own server and, joined by Fred's invitation, signed in on his too
		IdEntityUtil.addBarInfo(app.getContentResolver(), me + "@" + SUB, SUB, "pw", 0, 0, 5222, 7777, 9090, me, SUB, 0);
		MainActivity main = Accounts.login(MAIN, Accounts.register(MAIN, "m"));
		XXService.mXxService.changeUser(IdEntityUtil.getIdEntityByServerPort(app.getContentResolver(), SUB, 5222));
		Accounts.runUntilRow("jid = ? and owner_jid = ?", fred + "@" + SUB, me + "@" + SUB);

		main.findViewById(R.id.rb_comment).performClick();
		Screens.run(200);
		main.findViewById(R.id.contacts_tab_sub).performClick();
		Accounts.runUntilShown(fred, 5000);
		ExpandableListView subs = (ExpandableListView) main.findViewById(R.id.ssf_elv);
		// Only visible children are searched; adding the first visible position turns a child
		// index into the list position.
		for (int i = 0; i < subs.getChildCount(); i++) {
			if (Screens.texts(subs.getChildAt(i)).contains(fred)) {
				int position = subs.getFirstVisiblePosition() + i;
				subs.performItemClick(subs.getChildAt(i), position, subs.getItemIdAtPosition(position));
			}
		}
		SubVisitingCardAct card = Screens.runUntil(SubVisitingCardAct.class, 5000);
		Screens.run(300);
		// The title joins Fred's name with a fixed suffix.
		assertEquals(fred + " 的服务器", ((TextView) card.findViewById(R.id.ivTitleName)).getText().toString());

		// its links: the server's settings, its files, my settings there
		opens(card, R.id.av_btn_setting, SubServerSettingAct.class);
		opens(card, R.id.av_btn_ckwj, FileInfoAct.class);
		opens(card, R.id.av_rl_grsz, PersonageSettingAct.class);
		card.findViewById(R.id.av_btn_msg).performClick();
		assertEquals(fred + "@" + SUB, Screens.runUntil(ChatActivity.class, 10000).getIntent().getDataString());
		// Closes the chat so the card is on top again.
		Screens.top().finish();
		Screens.runUntil(SubVisitingCardAct.class, 10000);

		card.findViewById(R.id.av_btn_xgbz).performClick();
		Dialog input = ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.id_et_input)).setText("老朋友");
		input.findViewById(R.id.id_right).performClick();
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		// The new remark must appear on screen.
		Accounts.runUntilShown("老朋友", 5000);

		((CompoundButton) card.findViewById(R.id.switch_msg)).setChecked(true);
		Accounts.toast("设置成功", 10000);

		// leaving: Fred is no longer my friend there and the server leaves the app
		card.findViewById(R.id.av_btn_video).performClick();
		// Confirms leaving; the app returns to the main window.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.runUntil(MainActivity.class, 10000);
		// The sub-account row for SUB on port 5222 is gone.
		assertNull(IdEntityUtil.getIdEntityByServerPort(app.getContentResolver(), SUB, 5222));
		Accounts.runUntilShown("还没有副通讯", 5000);
		// Polls until Fred has no entry for me, or the entry is no longer mutual.
		Accounts.waitFor("still friends", () -> {
			RosterEntry e = friend.getRoster().getEntry(me + "@" + SUB);
			return e == null || e.getType() != RosterPacket.ItemType.both;
		});
	}
}
