/*
 * Application subclass that sets up process-wide state when the app starts: it resolves the chat
 * server name and ports, installs a crash logger, builds the emoticon table and configures the
 * image loader. onCreate reads saved preferences first and falls back to a semicolon-separated
 * server file on external storage, then publishes the result into static fields on T. The instance
 * is stored in a static field only near the end of onCreate, so getInstance returns null before
 * that point. initPush depends on that instance and must run afterwards; it registers the device
 * MAC, or the Android ID, as the push alias.
 */
package com.selrelio.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.galrivex.app.jpush.util.JpushUtil;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.selrelio.activity.MainActivity;
import com.selrelio.gifface.R;
import com.selrelio.util.IdEntityUtil;
import com.selrelio.util.L;
import com.selrelio.util.NetUtil;
import com.selrelio.util.PreferenceConstants;
import com.selrelio.util.PreferenceUtils;
import com.selrelio.util.T;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class XXApp extends Application {

	/**
	 * Holds the push alias for the process; once non-empty, getJPushRegistID keeps it and returns
	 * it instead of any new MAC it is given.
	 */
	public static String JPUSH_REGISTRATION_ID = "";

	private static XXApp mApplication;

	private String tag = "XXService";

	public static int NUM = 20;
	public static final int NUM_PAGE = 1;

	public static final String ALBUM_PATH = Environment.getExternalStorageDirectory() + "/imoveim/";
	
	public static final String DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/survey/log/";
	
	/**
	 * Evaluated once when the class loads, so every crash this process writes goes to that day's
	 * file, even after midnight.
	 */
	public static final String NAME = getCurrentDateString() + ".txt";
	
	public static boolean isServerSignIn = false;

	/**
	 * Insertion-ordered, so code iterating the map sees the emoticons in the order initFaceMap
	 * adds them.
	 */
	private Map<String, Integer> mFaceMap = new LinkedHashMap<String, Integer>();

	/**
	 * Handler that was the default when onCreate installed the crash logger; in practice this is
	 * the SyimHandler set earlier in onCreate.
	 */
	private Thread.UncaughtExceptionHandler mPreviousHandler;
	/**
	 * Writes the stack trace to a file and then passes the exception on to the handler that was
	 * installed before it.
	 */
	private Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			String info = null;
			ByteArrayOutputStream baos = null;
			PrintStream printStream = null;
			try {
				baos = new ByteArrayOutputStream();
				printStream = new PrintStream(baos);
				// The trace is rendered into memory first so it can be appended to the log file as
				// one string.
				ex.printStackTrace(printStream);
				byte[] data = baos.toByteArray();
				info = new String(data);
			} catch (Exception e1) {
				e1.printStackTrace();
			} finally {
				try {
					if (printStream != null) {
						printStream.close();
					}
					if (baos != null) {
						baos.close();
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			// The finally block hands the exception to the previous handler even if writing the
			// log throws, so the crash still reaches it.
			try {
				writeErrorLog(info);
			} finally {
				if (mPreviousHandler != null) {
					mPreviousHandler.uncaughtException(thread, ex);
				}
			}
		}
	};
	
	
	/**
	 * Returns null until onCreate assigns mApplication, which happens only after server setup and
	 * handler installation.
	 */
	public static synchronized XXApp getInstance() {
		return mApplication;
	}
	
	
	/**
	 * Can only be called after onCreate has finished, because every step uses getInstance. Colons
	 * are stripped before the MAC is used, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
	 */
	public static void initPush() {
		// 初始化推送消息
		JpushUtil.init(XXApp.getInstance());
		// 开启推送
		JpushUtil.resumePush(XXApp.getInstance());
		JpushUtil.registDefaultNotificationStyle(XXApp.getInstance());
		String mac = getMac(XXApp.getInstance());
		if (mac != null) {
			mac = mac.replace(":", "");
		}

		JPUSH_REGISTRATION_ID = getJPushRegistID(XXApp.getInstance(), mac);
		System.out.println("-----------------------init finished");
	}
	


	/**
	 * Returns null when macaddress is null. Otherwise, with parsepass false, the else branch runs:
	 * if the stored ID is empty it becomes macaddress and is registered as the alias. The stored
	 * ID is returned either way, so a later call with a different MAC still gets the first value.
	 */
	public static String getJPushRegistID(Context context, String macaddress) {
		if (macaddress != null) {
			boolean parsepass = false;
			if (parsepass ? true
					: false) {
				if (TextUtils.isEmpty(JPUSH_REGISTRATION_ID)) {
					if (NetUtil.getNetworkState(context.getApplicationContext()) != 0) {
						JPUSH_REGISTRATION_ID = JpushUtil.getRegistrationID(context.getApplicationContext());
						L.i("XXService", "JpushUtil setAlias " + new Date().toString());
						JpushUtil.setAlias(context, JPUSH_REGISTRATION_ID,
								JpushUtil.getTagAliasCallback(context));

					}
				}
			}

			else {
				// the MAC address (without colons) serves as the push alias
				if ((JPUSH_REGISTRATION_ID == null || JPUSH_REGISTRATION_ID.length() == 0)) {
					if (macaddress != null) {
						JPUSH_REGISTRATION_ID = macaddress;
						JpushUtil.setAlias(context, JPUSH_REGISTRATION_ID,
								JpushUtil.getTagAliasCallback(context));
					}
				}

			}
			return JPUSH_REGISTRATION_ID;
		}

		return macaddress;

	}
	
	
	/**
	 * Returns null when the package lookup fails.
	 */
	private String getVersionName() {
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo;
		String version = null;
		try {
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			version = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Turns unparseable text into null so the caller can tell a missing port from a valid one; a
	 * null argument also yields null, since Integer.valueOf throws NumberFormatException for it.
	 */
	private static Integer parseIntOrNull(String s) {
		try {
			return Integer.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.e("watch...","ssss 0:"+System.currentTimeMillis());
		T.writeErrorLog_del(toString() + " xxapp is onCreate ");
		
		L.i(tag, "\n");
		L.i(tag, "App onCreate " + new Date().toString());

		// This handler is the default only briefly; it is captured as mPreviousHandler further
		// down and then receives crashes after the file logger has written them.
		SyimHandler handler = SyimHandler.getInstance(getApplicationContext());
		Thread.setDefaultUncaughtExceptionHandler(handler);

		// Clears the run flag and resets the run port to 5222 on every start.
		PreferenceUtils.setPrefString(this, "isrun", "");
		PreferenceUtils.setPrefInt(this, "isrun_port", 5222);
		
		JpushUtil.setDef_showpage(MainActivity.class);
		

		File dirFile = new File(ALBUM_PATH);
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}

		// Only the first semicolon field is used. If the face download folder is missing the
		// stored timestamp is forced to "0", so "12345;x" with no folder stores "0" rather than
		// "12345".
		String lasttimestamp = T.readSDFile("lasttimestamp.txt");
		if (lasttimestamp != null && lasttimestamp.length() > 0) {
			String[] lastts = lasttimestamp.split(";");
			String lasttimestamp_all = lastts[0];
			String downloadpath = Environment.getExternalStorageDirectory() + "/imoveim/face/";
			dirFile = new File(downloadpath);
			if (!dirFile.exists()) {
				lasttimestamp_all = "0";
			}
			PreferenceUtils.setPrefString(this, "last_read_timestamp", lasttimestamp_all);

		}

		int p9090 = PreferenceConstants.DEFAULT_WEBPORT_INT;
		String server_info = T.readSDFile("");
		this.getVersionName();


		PreferenceUtils.getPrefString(this, "server", "");
		String serverId = PreferenceUtils.getPrefString(this, "server", "");

		int p5222_save = PreferenceUtils.getPrefInt(this, "account_port", 0);
		int p9090_save = PreferenceUtils.getPrefInt(this, "account_web_port", 0);
		// The file is consulted only when the saved server name is empty or either saved port is
		// 0. Fields are positional: 0 is the server name, 1 the main port, 3 the web port. For
		// example, "host;5222;x;9090" yields host, 5222 and 9090, while "host;abc" leaves the
		// saved values in place.
		if (serverId == null || serverId.length() == 0 || p5222_save == 0 || p9090_save == 0) {
			if (server_info != null && server_info.length() > 0) {

				String[] localinfos = server_info.split(";");
				// A short file is only logged; the file is used only when it has a second field
				// that parses as a number.
				if (localinfos.length <= 4) {
					L.e("本地local文件内容不全！");
				}
				String mServerId = localinfos[0];
				Integer p5222 = localinfos.length > 1 ? parseIntOrNull(localinfos[1]) : null;
				if (p5222 != null) {
					try {
						// A zero or negative web port is ignored, so p9090 stays at
						// PreferenceConstants.DEFAULT_WEBPORT_INT.
						int p9090temp = Integer.valueOf(localinfos[3]);
						if (p9090temp > 0) {
							p9090 = p9090temp;
						}
					} catch (Exception e) {
						// missing or invalid web port keeps the default
					}
					Log.v("NotificationService", "into run(onCreate)........................." + mServerId);
					T.setupServerInfoFromFile(this, getContentResolver(), mServerId, p5222, p9090, null,
							null);

					PreferenceUtils.setPrefString(this, "isrun", "");
					PreferenceUtils.setPrefInt(this, "isrun_port", 5222);

					// The local copies are overwritten so that the globals below carry the file
					// values, since the preferences were read before the file was applied.
					serverId = mServerId;
					p5222_save = p5222;
					p9090_save = p9090;
				}

			}
		}


		// These globals are set from the saved preferences, or from the server file when it was
		// just loaded.
		T.OPENFIRE_SERVERNAME = serverId;
		// When neither source supplied a port, the global becomes the string "0".
		T.SERVER_PORT_5222 = p5222_save + "";
		T.SERVER_PORT_9090 = p9090_save + "";


		// Replaces the handler installed a few lines earlier; uncaught exceptions go to the file
		// logger, which then passes them on to SyimHandler.
		mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
		// Assigned only after server setup, so nothing that runs earlier in onCreate can rely on
		// getInstance.
		mApplication = this;
		// Logging stays on when the preference has never been written.
		L.isDebug = PreferenceUtils.getPrefBoolean(this, "isneedlog", true);
		initFaceMap();

		Log.e("dd", getInstance()+" "+this);
		initImageLoader(getApplicationContext());
		// Computed once from the content resolver at startup and cached in a static field.
		isServerSignIn=IdEntityUtil.hasMyDevice(getContentResolver());
	}
	
	
	
	/**
	 * Needs the Wi-Fi system service. The result may still contain colons, which initPush strips;
	 * the Android ID fallback has none.
	 */
	public static String getMac(Context context) {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		String mac = info.getMacAddress();
		// Android 6 and later give every app the same placeholder MAC; the device's own id stands in
		if ("02:00:00:00:00:00".equals(mac))
			mac = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return mac;
	}
	
	
	public static void initImageLoader(Context context) {
		// This configuration tuning is custom. You can tune every option, you
		// may tune some of them,
		// or you can create default configuration by
		// ImageLoaderConfiguration.createDefault(this);
		// method.
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
		// Loader threads run below normal priority, so image decoding competes less with the UI
		// thread.
		config.threadPriority(Thread.NORM_PRIORITY - 2);
		config.denyCacheImageMultipleSizesInMemory();
		config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
		// With LIFO ordering, the most recently requested image is loaded first.
		config.tasksProcessingOrder(QueueProcessingType.LIFO);
		config.writeDebugLogs(); // Remove for release app

		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config.build());
	
	}
	
	
	/**
	 * Returns null rather than an empty map until initFaceMap has run, so callers must check for
	 * null. It returns the live map, not a copy.
	 */
	public Map<String, Integer> getFaceMap() {
		return !mFaceMap.isEmpty() ? mFaceMap : null;
	}

	/**
	 * Looks up a fixed package name rather than this app's own, and falls back to "0.001" when
	 * that package is not installed.
	 */
	public static String getVersionVode(Context context) {
		String versionName = "0.001";
		try {
			versionName = context.getPackageManager().getPackageInfo("com.example.syim", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "0.001";
			e.printStackTrace();
		}

		return versionName;
	}
	
	
	/**
	 * Opens the dated file in append mode, so several crashes on one day accumulate in it. I/O
	 * failures are only printed and are never rethrown to the crash handler.
	 */
	protected void writeErrorLog(String info) {
		File dir = new File(DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, NAME);
		try {
			FileOutputStream fos = new FileOutputStream(file, true);
			fos.write(info.getBytes());
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * The yyyy-MM-dd pattern gives one file name per day, and those names sort by date.
	 */
	private static String getCurrentDateString() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		Date nowDate = new Date();
		return sdf.format(nowDate);
	}
	
	
	/**
	 * Fills the metrics from the activity's default display, so the activity must already be
	 * attached to a window.
	 */
	public static DisplayMetrics getDisplayMetrics(Activity activity) {
		DisplayMetrics metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		return metric;
	}
	

	/**
	 * Maps each bracketed text token to one drawable, 20 entries in all. Calling this again
	 * overwrites the same keys instead of adding duplicates.
	 */
	private void initFaceMap() {

		mFaceMap.put("[呲牙]", R.drawable.f_static_000);
		mFaceMap.put("[调皮]", R.drawable.f_static_001);
		mFaceMap.put("[流汗]", R.drawable.f_static_002);
		mFaceMap.put("[偷笑]", R.drawable.f_static_003);

		mFaceMap.put("[敲打]", com.example.syim.R.drawable.f_static_004);
		mFaceMap.put("[流泪]", R.drawable.f_static_005);

		mFaceMap.put("[嘘]", com.example.syim.R.drawable.f_static_006);
		mFaceMap.put("[抓狂]", com.example.syim.R.drawable.f_static_007);

		mFaceMap.put("[色]", com.example.syim.R.drawable.f_static_008);
		mFaceMap.put("[害羞]", R.drawable.f_static_009);

		mFaceMap.put("[发怒]", com.example.syim.R.drawable.f_static_010);
		mFaceMap.put("[尴尬]", R.drawable.f_static_011);

		mFaceMap.put("[疑问]", com.example.syim.R.drawable.f_static_012);
		mFaceMap.put("[睡]", R.drawable.f_static_013);

		mFaceMap.put("[拥抱]", com.example.syim.R.drawable.f_static_014);
		mFaceMap.put("[强]", com.example.syim.R.drawable.f_static_015);

		mFaceMap.put("[握手]", com.example.syim.R.drawable.f_static_016);
		mFaceMap.put("[啤酒]", com.example.syim.R.drawable.f_static_017);

		mFaceMap.put("[月亮]", com.example.syim.R.drawable.f_static_018);
		mFaceMap.put("[NO]", R.drawable.f_static_019);

	}
}
