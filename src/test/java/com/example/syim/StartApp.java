package com.example.syim;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command's main: runs {@link StartRun} (the app booted under Robolectric, its host)
 * and exits, since Robolectric leaves threads running.
 */
public class StartApp {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(StartRun.class);
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		// Exit status is 0 only on success. Exiting also ends the threads Robolectric leaves,
		// which would keep the JVM up.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
