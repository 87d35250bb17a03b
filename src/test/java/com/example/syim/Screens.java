package com.example.syim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The activity stack of the host: opens each activity the app starts on top of the one that
 * started it, and when the top one finishes, resumes the one below and hands it the result it
 * asked for, as Android does; the window on top has the focus.
 */
public class Screens {

	private static final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private static final List<Integer> requests = new ArrayList<Integer>();
	/** What the app asked of other apps (camera, gallery, crop, installer), oldest first. */
	public static final List<ShadowActivity.IntentForResult> outside = new ArrayList<ShadowActivity.IntentForResult>();

	/** The id Android gives the device (Settings.Secure.ANDROID_ID); the host is one device. */
	public static final String DEVICE_ID = "3f8a6c2e91d04b57";

	/** Clears the stack and opens the intent's activity. */
	public static Activity start(Intent intent) throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		stack.clear();
		requests.clear();
		outside.clear();
		push(intent, -1);
		return top();
	}

	/** The app's launcher activity, as the home screen starts it. */
	public static Activity launch() throws Exception {
		return start(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
	}

	public static Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Runs the main looper (and real time, for the app's threads) for the given milliseconds, following the app's screen changes. */
	public static Activity run(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		do {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
			settle();
		} while (System.currentTimeMillis() < end);
		return top();
	}

	/** Runs until the top activity is of the given class, or fails after the given milliseconds. */
	public static <T extends Activity> T runUntil(Class<T> cls, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!cls.isInstance(top())) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("expected " + cls.getSimpleName() + " on top, found " + (top() == null ? null : top().getClass().getSimpleName()) + " showing " + (top() == null ? null : texts(top())));
			}
			run(50);
		}
		return cls.cast(top());
	}

	private static void settle() throws Exception {
		ShadowActivity.IntentForResult next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null) {
			shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			// as Android's activity manager does
			if (next.intent.hasFileDescriptors())
				throw new IllegalArgumentException("File descriptors passed in Intent");
			if (next.intent.getComponent() != null) {
				if (!stack.isEmpty() && !top().isFinishing()) {
					focus(stack.get(stack.size() - 1), false).pause().stop();
				}
				push(next.intent, next.requestCode);
			} else if (next.intent.hasCategory(Intent.CATEGORY_HOME)) {
				home();
			} else {
				outside.add(next);
			}
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity a = stack.get(i).get();
			if (!a.isFinishing()) {
				continue;
			}
			boolean wasTop = i == stack.size() - 1;
			ActivityController<? extends Activity> c = stack.remove(i);
			int request = requests.remove(i);
			if (wasTop) {
				focus(c, false).pause().stop();
			}
			c.destroy();
			if (i > 0 && i == stack.size()) {
				Activity below = stack.get(i - 1).get();
				if (request >= 0) {
					ShadowActivity sa = shadowOf(a);
					ReflectionHelpers.callInstanceMethod(Activity.class, below, "onActivityResult",
							ClassParameter.from(int.class, request), ClassParameter.from(int.class, sa.getResultCode()),
							ClassParameter.from(Intent.class, sa.getResultIntent()));
				}
				if (wasTop) {
					focus(stack.get(i - 1).restart().resume(), true);
				}
			}
		}
	}

	/** The user goes to the home screen: the top activity stops and the app leaves the foreground. */
	public static void home() {
		focus(stack.get(stack.size() - 1), false).pause().stop();
		foreground(false);
	}

	/** The user goes home for the given milliseconds and comes back to the screen on top. */
	public static Activity away(long millis) throws Exception {
		settle();
		home();
		run(millis);
		foreground(true);
		stack.get(stack.size() - 1).restart().resume();
		return run(50);
	}

	/**
	 * Another app answers a request of the top activity: the activity stops while that app shows,
	 * then gets its result and resumes, as Android hands it back.
	 */
	public static void answer(ShadowActivity.IntentForResult request, int resultCode, Intent data) throws Exception {
		settle();
		ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
		c.pause().stop();
		ReflectionHelpers.callInstanceMethod(Activity.class, c.get(), "onActivityResult",
				ClassParameter.from(int.class, request.requestCode), ClassParameter.from(int.class, resultCode),
				ClassParameter.from(Intent.class, data));
		c.restart().resume();
	}

	private static void foreground(boolean yes) {
		ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo(
				RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), null);
		app.importance = yes ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Activity.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(app));
	}

	@SuppressWarnings("unchecked")
	private static void push(Intent intent, int request) throws Exception {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		if (request >= 0 && !stack.isEmpty()) {
			// started for a result: the activity knows who waits for it
			shadowOf(c.get()).setCallingActivity(top().getComponentName());
		}
		stack.add(c);
		requests.add(request);
		foreground(true);
		focus(c.setup(), true);
	}

	/** The window on top has the focus (onWindowFocusChanged); one covered or closing loses it. */
	private static ActivityController<? extends Activity> focus(ActivityController<? extends Activity> c, boolean hasFocus) {
		if (c.get().getWindow().getDecorView().getParent() != null) {
			c.windowFocusChanged(hasFocus);
		} else {
			c.get().onWindowFocusChanged(hasFocus);
		}
		return c;
	}

	/** The texts of the screen's shown text views, in layout order. */
	public static List<String> texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	public static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				out.add(t.toString());
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}

	public static void screenshot(Activity activity, File png) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
