/*
 * Opens MassMessageAct directly with the sender's account and a one-element recipient list,
 * without going through the contact picker. It sends a text, then checks the toast and that the
 * screen closes. The recipient then signs in on another device and must receive the body from the
 * sender's bare address.
 */
package com.selrelio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.example.syim.HostContext;
import com.example.syim.R;
import com.example.syim.Screens;
import com.selrelio.util.IdEntity;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A mass message from MassMessageAct reaches the chosen contact through the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class MassMessageActTest {

	@After
	public void logout() {
		LoginActivityTest.leave();
	}

	@Test
	public void massMessageReachesTheChosenContacts() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String to = LoginActivityTest.newName("t");
		// The first bind is only there to create the recipient's account; the IdEntity of the
		// second bind is the sender.
		LoginActivityTest.bindServer(to);
		IdEntity me = LoginActivityTest.bindServer(LoginActivityTest.newName("m"));

		// The recipient is passed as a full JID under BroadcastSelectedAct.ROSTER_LIST, the same
		// key the picker fills.
		Activity mass = Screens.start(new Intent(app, MassMessageAct.class).putExtra("now_user", me)
				.putStringArrayListExtra(BroadcastSelectedAct.ROSTER_LIST, new ArrayList<String>(Arrays.asList(to + "@" + LoginActivityTest.SERVER))));
		Screens.run(500);
		((EditText) mass.findViewById(R.id.amm_et_content)).setText("周五开会");
		mass.findViewById(R.id.amm_btn_send).performClick();
		assertEquals("已发送给 1 人", ShadowToast.getTextOfLatestToast());
		assertTrue(mass.isFinishing());

		// the contact, signing in on another device, gets it
		Message got = LoginActivityTest.firstMessage(to, "secret1");
		assertEquals("周五开会", got.getBody());
		// getFrom carries a resource; parseBareAddress strips it so the sender compares as
		// name@server.
		assertEquals(me.getNameServer(), StringUtils.parseBareAddress(got.getFrom()));
	}
}
