package com.example.syim;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Boots the app as Android does: the manifest's Application, then its launcher activity; lets the
 * app's own flow run for a while (printing each dialog it shows and answering it as a user who goes
 * on would), then prints what the screen it reached shows and saves a
 * screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostContext.class)
public class StartRun {
	@Test
	public void start() throws Exception {
		Screens.launch();
		// The length comes from the start.seconds system property, 15 by default. For example,
		// -Dstart.seconds=30 gives about 60 rounds of 500 ms.
		long end = System.currentTimeMillis() + Integer.getInteger("start.seconds", 15) * 1000L;
		Activity screen;
		do {
			screen = Screens.run(500);
			// The latest dialog stays latest after it is answered, so isShowing keeps it from
			// being answered twice.
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog instanceof AlertDialog && dialog.isShowing()) {
				// A dialog the flow shows: what it says, then the answer a user who goes on gives
				// (the update offer: later).
				System.out.println("Dialog: " + Screens.texts(dialog.getWindow().getDecorView()));
				// The negative button is the one pressed, whatever its text says.
				Button later = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
				System.out.println("  pressed: " + later.getText());
				later.performClick();
			}
		} while (System.currentTimeMillis() < end);
		System.out.println("Screen: " + screen.getClass().getName());
		for (String text : Screens.texts(screen)) {
			System.out.println("  " + text);
		}
		File png = new File("target/start.png");
		Screens.screenshot(screen, png);
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
