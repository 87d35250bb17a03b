package com.example.syim;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Boots the app as Android does: the manifest's Application, then its launcher activity; lets the
 * app's own flow run for a while, then prints what the screen it reached shows and saves a
 * screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostContext.class)
public class StartRun {
	@Test
	public void start() throws Exception {
		Screens.launch();
		Activity screen = Screens.run(Integer.getInteger("start.seconds", 12) * 1000L);
		System.out.println("Screen: " + screen.getClass().getName());
		for (String text : Screens.texts(screen)) {
			System.out.println("  " + text);
		}
		File png = new File("target/start.png");
		Screens.screenshot(screen, png);
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
