/*
 * Starts the server chooser on a fresh install and walks the guide it opens first. Two taps on
 * next reach page 3/3, the agreement link opens the user agreement, back returns to the guide, and
 * a final next lands on the chooser. Starting the same intent again must show the chooser
 * directly, so the guide appears only on the first launch.
 */
package com.selrelio.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.example.syim.HostContext;
import com.example.syim.R;
import com.example.syim.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The guide on the first launch of ChooseServiceActicity, with the user agreement on its last page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class GuideActivityTest {

	@Test
	public void firstLaunchShowsTheGuideOnce() throws Exception {
		Intent choose = new Intent(RuntimeEnvironment.getApplication(), ChooseServiceActicity.class);
		Screens.start(choose);
		Activity guide = Screens.runUntil(GuideActivity.class, 2000);
		guide.findViewById(R.id.ag_btn_next).performClick();
		guide.findViewById(R.id.ag_btn_next).performClick();
		assertTrue(Screens.texts(guide).contains("3/3"));
		guide.findViewById(R.id.ag_tv_agreement).performClick();
		Activity agreement = Screens.runUntil(UserAgreementActivity.class, 2000);
		assertTrue(Screens.texts(agreement).toString().contains("私信通用户协议"));
		agreement.findViewById(R.id.title_back).performClick();
		// On the last page, next leaves the guide instead of turning a page.
		Screens.runUntil(GuideActivity.class, 2000).findViewById(R.id.ag_btn_next).performClick();
		Activity chooser = Screens.runUntil(ChooseServiceActicity.class, 2000);
		assertTrue(Screens.texts(chooser).contains("通过以下方式登录服务器，或加入好友的服务器"));

		// the next launch goes straight to the chooser
		Screens.start(choose);
		// Gives the chooser time to open the guide again, if it would, before the top screen is
		// checked.
		Screens.run(300);
		assertTrue(Screens.top() instanceof ChooseServiceActicity);
	}
}
