package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the JPush push SDK (the device side of the push service), with the members the app
 * calls. While push is on and an alias is set, it fetches the pushes for that alias from the push
 * service's stand-in every few seconds (GET http://push.example:9090/push?alias=..
 * -> {"messages":[..]}, stubs/prosody/mod_syim_push.lua; stubs/hosts points push.example at this
 * machine) and hands each one to the app as the SDK hands a custom message: the broadcast
 * ACTION_MESSAGE_RECEIVED (category and package = the app's package, for holders of the app's
 * permission <package>.permission.JPUSH_MESSAGE) with EXTRA_MESSAGE = the text,
 * which the XMPP server's stand-in makes "<domain>:<port>" of the server holding new messages.
 */
public class JPushInterface {

	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";

	private static final String SERVICE = "http://push.example:9090/push?alias=";
	private static final long POLL_MS = 3000;

	private static Context context;
	private static volatile String alias;
	private static volatile boolean stopped = true;
	private static Thread poller;

	public static void init(Context c) {
		context = c.getApplicationContext();
	}

	public static void resumePush(Context c) {
		init(c);
		stopped = false;
		startPolling();
	}

	/** The id the push service gives this install; kept in the SDK's own preferences. */
	public static String getRegistrationID(Context c) {
		SharedPreferences sp = c.getSharedPreferences("jpush_standin", Context.MODE_PRIVATE);
		String id = sp.getString("registration_id", null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("registration_id", id).commit();
		}
		return id;
	}

	/** A null alias or tags leaves that one as it was. */
	public static void setAliasAndTags(Context c, String a, Set<String> tags, TagAliasCallback callback) {
		init(c);
		if (a != null)
			alias = a;
		if (callback != null)
			callback.gotResult(0, alias, tags);
		startPolling();
	}

	/**
	 * How many of the SDK's notifications stay in the status bar. The stand-in shows none (the
	 * server's stand-in sends custom messages only), so there is nothing to keep.
	 */
	public static void setLatestNotificationNumber(Context c, int max) {
	}

	private static synchronized void startPolling() {
		if (poller != null)
			return;
		poller = new Thread("jpush-standin") {
			@Override
			public void run() {
				while (true) {
					try {
						Thread.sleep(POLL_MS);
						if (!stopped && alias != null && context != null)
							fetch();
					} catch (InterruptedException e) {
						return;
					} catch (Exception e) {
						// the push service is not reachable: try again later
					}
				}
			}
		};
		poller.setDaemon(true);
		poller.start();
	}

	private static void fetch() throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(SERVICE
				+ URLEncoder.encode(alias, "UTF-8")).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		in.close();
		JSONArray messages = new JSONObject(out.toString("UTF-8")).getJSONArray("messages");
		for (int i = 0; i < messages.length(); i++) {
			Intent intent = new Intent(ACTION_MESSAGE_RECEIVED);
			intent.addCategory(context.getPackageName());
			intent.setPackage(context.getPackageName());
			intent.putExtra(EXTRA_MESSAGE, messages.getString(i));
			context.sendBroadcast(intent, context.getPackageName() + ".permission.JPUSH_MESSAGE");
		}
	}
}
