package com.example.syim;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.selrelio.service.MoniterService;
import com.selrelio.service.NotificationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * The part of Android's system that Robolectric, the app's host, leaves out: it runs the app's
 * services. startService (explicit, or implicit by a manifest intent filter) creates the service
 * once and delivers onStartCommand on the main thread; bindService hands the connection the binder
 * of onBind(intent) (onRebind after an onUnbind that asked for it); stopService destroys it.
 * Robolectric runs the app as if it targeted SDK 24; the old habits of the SDK the app targets
 * (services started by action, world-readable preference files) are let through.
 */
@Implements(className = "android.app.ContextImpl")
public class HostContext extends ShadowContextImpl {

	/**
	 * Static so that every context in a test shares one set of running services. Cleared in reset.
	 */
	private static final Map<ComponentName, Service> services = new HashMap<ComponentName, Service>();
	/**
	 * One key per connection. Binding the same connection again replaces its key.
	 */
	private static final Map<ServiceConnection, Intent.FilterComparison> connections = new HashMap<ServiceConnection, Intent.FilterComparison>();
	/**
	 * Live connection count per intent. The key is absent, never 0, once the last connection
	 * unbinds.
	 */
	private static final Map<Intent.FilterComparison, Integer> bindings = new HashMap<Intent.FilterComparison, Integer>();
	private static final Map<Intent.FilterComparison, Boolean> rebind = new HashMap<Intent.FilterComparison, Boolean>();
	/**
	 * Cached per intent, so onBind runs once for each distinct intent until the service is
	 * destroyed.
	 */
	private static final Map<Intent.FilterComparison, IBinder> binders = new HashMap<Intent.FilterComparison, IBinder>();
	/**
	 * Not cleared by reset, so start ids keep rising across tests.
	 */
	private static int startId;

	@Implementation
	protected ComponentName startService(Intent intent) {
		final ComponentName cn = resolve(intent);
		if (cn == null) {
			return null;
		}
		// the app targets an SDK that still starts services by action: the resolved intent goes on
		final Intent started = new Intent(intent).setComponent(cn);
		super.startService(started);
		main(new Runnable() {
			public void run() {
				// Posted, so the caller returns before onStartCommand runs. The first start
				// creates the service.
				service(cn).onStartCommand(started, 0, ++startId);
			}
		});
		return cn;
	}

	@Implementation
	protected boolean stopService(Intent intent) {
		ComponentName cn = resolve(intent);
		super.stopService(cn == null ? intent : new Intent(intent).setComponent(cn));
		// An intent that resolves to nothing stops nothing and returns false.
		Service s = cn == null ? null : services.remove(cn);
		if (s != null) {
			// Drops cached binders and rebind flags, so a service created later gets onBind again.
			// Connections and counts are kept.
			forget(cn);
			s.onDestroy();
		}
		return s != null;
	}

	@Implementation
	protected boolean bindService(final Intent intent, final ServiceConnection conn, int flags) {
		final ComponentName cn = resolve(intent);
		if (cn == null) {
			return false;
		}
		// The key carries the component, so an implicit intent and an explicit one for the same
		// service share a binder. FilterComparison ignores extras.
		final Intent.FilterComparison key = new Intent.FilterComparison(new Intent(intent).setComponent(cn));
		connections.put(conn, key);
		main(new Runnable() {
			public void run() {
				// An unbind made before this task runs cancels the connect.
				if (!connections.containsKey(conn)) {
					return;
				}
				Service s = service(cn);
				Integer n = bindings.get(key);
				IBinder binder = binders.get(key);
				if (binder == null) {
					binder = s.onBind(key.getIntent());
					binders.put(key, binder);
				} else if (n == null && Boolean.TRUE.equals(rebind.remove(key))) {
					s.onRebind(key.getIntent());
				}
				bindings.put(key, n == null ? 1 : n + 1);
				conn.onServiceConnected(cn, binder);
			}
		});
		return true;
	}

	@Implementation
	protected void unbindService(ServiceConnection conn) {
		Intent.FilterComparison key = connections.remove(conn);
		Integer n = key == null ? null : bindings.get(key);
		if (n == null) {
			return;
		}
		// Only the last connection on an intent leads to onUnbind.
		if (n > 1) {
			bindings.put(key, n - 1);
			return;
		}
		bindings.remove(key);
		Service s = services.get(key.getIntent().getComponent());
		// A stopped service gets no onUnbind.
		if (s != null && s.onUnbind(key.getIntent())) {
			rebind.put(key, true);
		}
	}

	/** The app targets an SDK that still opens preference files world-readable. */
	@Implementation
	protected SharedPreferences getSharedPreferences(String name, int mode) {
		// From SDK 24 Android rejects the world-readable and world-writable modes with a
		// SecurityException, so they are masked off.
		return super.getSharedPreferences(name, mode & ~(Context.MODE_WORLD_READABLE | Context.MODE_WORLD_WRITEABLE));
	}

	/** The running instance of a service of the app, if any. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T running(Class<T> cls) {
		// Null when the service is not running.
		return (T) services.get(new ComponentName(RuntimeEnvironment.getApplication(), cls));
	}

	/**
	 * Delivers a broadcast (a notification's click, say) to the receivers the manifest declares for
	 * it, each a new instance, on the main thread: Robolectric delivers only to registered ones.
	 */
	public static void broadcast(final Intent intent) {
		// Each receiver class needs a public no-argument constructor. Failure surfaces as
		// IllegalStateException on the main looper.
		for (final ResolveInfo ri : RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(intent, 0)) {
			main(new Runnable() {
				public void run() {
					try {
						((BroadcastReceiver) Class.forName(ri.activityInfo.name).newInstance())
								.onReceive(RuntimeEnvironment.getApplication(), intent);
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException(e);
					}
				}
			});
		}
	}

	/** The app's process ends: its watchdogs' loops end with it, the services are gone. */
	@Resetter
	public static void reset() {
		// Only these two get onDestroy. Other services are dropped without it.
		for (Service s : services.values()) {
			if (s instanceof MoniterService || s instanceof NotificationService) {
				s.onDestroy();
			}
		}
		services.clear();
		connections.clear();
		bindings.clear();
		rebind.clear();
		binders.clear();
	}

	private static void forget(ComponentName cn) {
		binders.keySet().removeIf(k -> cn.equals(k.getIntent().getComponent()));
		rebind.keySet().removeIf(k -> cn.equals(k.getIntent().getComponent()));
	}

	private static ComponentName resolve(Intent intent) {
		// An explicit component is used as is, without a manifest check.
		if (intent.getComponent() != null) {
			return intent.getComponent();
		}
		ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
		// Null when no manifest filter matches. Start and bind then return null or false.
		return ri == null ? null : new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
	}

	@SuppressWarnings("unchecked")
	private static Service service(ComponentName cn) {
		Service s = services.get(cn);
		if (s == null) {
			ServiceController<? extends Service> c;
			try {
				c = Robolectric.buildService((Class<? extends Service>) Class.forName(cn.getClassName()));
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			// known before onCreate, which runs the main looper: a start or bind waiting there
			// gets this instance
			s = c.get();
			services.put(cn, s);
			c.create();
		}
		return s;
	}

	private static void main(Runnable r) {
		// Callbacks run when the main looper runs its tasks, never inside the calling method.
		new Handler(Looper.getMainLooper()).post(r);
	}
}
