package com.example.syim;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Boots the app as Android does: the manifest's Application, then its launcher activity; lets the
 * app's own flow run for a while, then prints what the screen it reached shows and saves a
 * screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = Screens.follow(launch, Integer.getInteger("start.seconds", 12));
		System.out.println("Screen: " + screen.getClass().getName());
		for (String text : Screens.texts(screen)) {
			System.out.println("  " + text);
		}
		File png = new File("target/start.png");
		Screens.screenshot(screen, png);
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
