package com.selrelio.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.example.syim.HostContext;
import com.example.syim.R;
import com.example.syim.Screens;
import com.selrelio.service.XXService;
import com.selrelio.util.IdEntity;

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

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class FileInfoActTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void explore() throws Exception {
		IdEntity me = LoginActivityTest.bindServer(LoginActivityTest.newName("u"));
		Activity files = Screens.start(new Intent(app, FileInfoAct.class).putExtra("session_id", XXService.mXxService.getSessionId()));
		Screens.run(1000);
		System.out.println("FILES " + Screens.texts(files));
		files.findViewById(R.id.show_right_fragment_btn).performClick();
		Screens.run(200);
		Intent picker = shadowOf(app).getNextStartedActivity();
		System.out.println("PICK " + picker);
		File f = new File(app.getExternalCacheDir(), "报告.txt");
		Files.write(f.toPath(), "季度报告".getBytes("UTF-8"));
		ReflectionHelpers.callInstanceMethod(Activity.class, files, "onActivityResult",
				ClassParameter.from(int.class, FileInfoAct.FILE_RESULT), ClassParameter.from(int.class, Activity.RESULT_OK),
				ClassParameter.from(Intent.class, new Intent().setData(Uri.fromFile(f))));
		Screens.run(3000);
		System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
		System.out.println("FILES " + Screens.texts(files));
		ListView list = (ListView) files.findViewById(R.id.recent_listview);
		System.out.println("ROWS " + list.getChildCount());
		Screens.screenshot(files, new File("/tmp/j16/files.png"));
	}
}
