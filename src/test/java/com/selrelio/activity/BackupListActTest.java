package com.selrelio.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.example.syim.HostContext;
import com.example.syim.R;
import com.example.syim.Screens;
import com.selrelio.util.FileUtil;
import com.selrelio.util.IdEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class BackupListActTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void explore() throws Exception {
		IdEntity me = LoginActivityTest.bindServer(LoginActivityTest.newName("b"));
		Activity main = Screens.top();
		main.findViewById(R.id.rb_comment).performClick();
		Screens.run(500);
		main.findViewById(R.id.contacts_tab_book).performClick();
		Screens.run(500);
		main.findViewById(R.id.img_main_server_person).performClick();
		Activity ps = Screens.runUntil(PersonageSettingAct.class, 3000);
		System.out.println("PS " + Screens.texts(ps));
		ps.findViewById(R.id.aps_rl_updatenick).performClick();
		Activity show = Screens.runUntil(ShowBackupImageAct.class, 3000);
		System.out.println("SHOW " + Screens.texts(show));
		System.out.println("FILES " + Arrays.toString(new File(FileUtil.BACKUP_ROOT + "text").list()));
		show.findViewById(R.id.acm_tv_backupList).performClick();
		Screens.runUntil(PersonageSettingAct.class, 3000);
		ps.finish();
		Screens.runUntil(MainActivity.class, 3000);
		main.findViewById(R.id.rb_mylist).performClick();
		Screens.run(500);
		System.out.println("SET " + Screens.texts(main));
		main.findViewById(R.id.rel_info_account).performClick();
		Activity mss = Screens.runUntil(MyServerSettingAct.class, 3000);
		System.out.println("MSS " + Screens.texts(mss));
		mss.findViewById(R.id.rl_reget_account).performClick();
		Activity list = Screens.runUntil(BackupListAct.class, 3000);
		System.out.println("LIST " + Screens.texts(list));
	}
}
