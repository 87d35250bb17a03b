/*
 * Launch screen that restores server settings from a local file when preferences lack them, then
 * checks for an app update before routing onward. onCreate posts checkVersionUpdate. With a
 * network, the update check runs on a worker thread and waitUpdateCheck polls on the main thread
 * until it finishes or gives up. splash runs only if no update is needed, or later through
 * downLoadCanle when a download is cancelled. splash counts stored accounts that have a password
 * and schedules either server selection or the main screen. The button instead clears preferences,
 * cancels the pending jumps and goes straight to server selection.
 */
package com.selrelio.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.example.projectmanager.UpdateManager;
import com.example.syim.R;
import com.selrelio.db.ServerProvider;
import com.selrelio.util.L;
import com.selrelio.util.NetUtil;
import com.selrelio.util.PreferenceConstants;
import com.selrelio.util.PreferenceUtils;
import com.selrelio.util.T;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class SplashActivity extends Activity
{

	private WifiManager mWifiManager;
	private WifiInfo mWifiInfo;
	private List<ScanResult> mWifiList;
	private List<WifiConfiguration> mWifiConfiguration;
	private TextView splash_version, splash_firm;
	private Button splash_use;
	private Handler mHandler;
	private int usercount = 0;

	private UpdateManager updateManager = null;
	private TextView text_sxt;

	/**
	 * WifiManager 的几种状态
	 * 
	 * WifiManager.WIFI_STATE_ENABLING -->正在打开Wifi 
	 * WifiManager.WIFI_STATE_ENABLED -->已经打开的Wifi
	 * WifiManager.WIFI_STATE_DISABLING -->正在关闭Wifi
	 * WifiManager.WIFI_STATE_DISABLED -->已经关闭Wifi
	 * WifiManager.WIFI_STATE_UNKNOWN -->未知状态
	 */
	public int checkState()
	{
		return mWifiManager.getWifiState();
	}

	private boolean isdownload = false;
	private ContentResolver mContentResolver = null;

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/**
	 * UpdateManager calls this when a download is cancelled, so startup still reaches splash after
	 * an update that was offered and declined.
	 */
	private UpdateManager.DownLoadCanle downLoadCanle = new UpdateManager.DownLoadCanle()
	{
		@Override
		public void onDownLoadCanle()
		{
			splash();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.e("watch...", "ssss 1:" + System.currentTimeMillis());
		setContentView(R.layout.splash);
		mContentResolver = getContentResolver();
		splash_version = (TextView) findViewById(R.id.splash_version);
		splash_firm = (TextView) findViewById(R.id.splash_firm);
		splash_use = (Button) findViewById(R.id.splash_use);
		text_sxt = (TextView) findViewById(R.id.text_sxt);

		splash_use.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Removing both runnables from mHandler stops a pending timed jump from opening a
				// second screen after this one.
				PreferenceUtils.clearPreference(SplashActivity.this,
						PreferenceManager.getDefaultSharedPreferences(SplashActivity.this));
				if (gotoLoginAct != null)
				{
					mHandler.removeCallbacks(gotoLoginAct);
				}
				if (gotoMainAct != null)
				{
					mHandler.removeCallbacks(gotoMainAct);
				}
				Intent intent_tologin = new Intent(SplashActivity.this, ChooseServiceActicity.class);
				startActivity(intent_tologin);
				finish();
			}
		});
		LockAct.OUTTIME = 0;

		// An empty stored local password forces is_local_pwd to false so the two preferences
		// agree.
		String pwd = PreferenceUtils.getPrefString(this, "loacl_pwd", "");
		if (TextUtils.isEmpty(pwd))
		{
			PreferenceUtils.setPrefBoolean(this, "is_local_pwd", false);
		}

		String serverId = PreferenceUtils.getPrefString(this, "server", "");
		int p5222_save = PreferenceUtils.getPrefInt(this, "account_port", 0);
		int p9090_save = PreferenceUtils.getPrefInt(this, "account_web_port", 0);
		// The file fallback runs when the server id is empty or either port is still the default
		// 0.
		if (serverId == null || serverId.length() == 0 || p5222_save == 0 || p9090_save == 0)
		{
			String server_info = T.readSDFile("");
			if (server_info != null && server_info.length() > 0)
			{
				// The local file holds ";"-separated fields: index 0 is the server id, index 1 the
				// client port and index 3 the web port.
				String[] localInfo = server_info.split(";");
				// Too few fields only logs a warning; parsing continues and missing fields are
				// caught below. For example, "srv;5222" sets the id and client port, and reading
				// index 3 throws, so the web port keeps its default.
				if (localInfo.length <= 4)
				{
					L.e("本地local文件内容不全！");
				}
				String mServerId = null;
				Integer p5222 = null;
				try
				{
					mServerId = localInfo[0];
					// If the port is not numeric, p5222 stays null and no server is set up from
					// the file.
					p5222 = Integer.valueOf(localInfo[1]);
				} catch (RuntimeException e)
				{
					L.e("本地local文件内容不全！");
				}
				int p9090 = PreferenceConstants.DEFAULT_WEBPORT_INT;// 网页端口默认值
				try
				{
					int p9090temp = Integer.valueOf(localInfo[3]);
					// A zero or negative web port falls back to the default.
					p9090 = p9090temp > 0 ? p9090temp : PreferenceConstants.DEFAULT_WEBPORT_INT;
				} catch (Exception e)
				{

				}
				if (p5222 != null)
				{
					T.setupServerInfoFromFile(this, getContentResolver(), mServerId, p5222, p9090, null, null);
				}
			}
		}

		// Both run markers are reset on every launch.
		PreferenceUtils.setPrefString(this, "isrun", "");
		PreferenceUtils.setPrefInt(this, "isrun_port", 5222);

		mHandler = new Handler();
		// The 1 ms delay makes the update check run after onCreate returns.
		mHandler.postDelayed(checkVersionUpdate, 1);

	}

	Runnable gotoLoginAct = new Runnable()
	{
		@Override
		public void run()
		{
			Intent intent_tologin = new Intent(SplashActivity.this, ChooseServiceActicity.class);
			startActivity(intent_tologin);
			finish();
		}
	};
	Runnable checkVersionUpdate = new Runnable()
	{

		@Override
		public void run()
		{
			isGetCameraPermission();
			Log.e("watch...", "ssss 2:" + System.currentTimeMillis());

			updateManager = new UpdateManager(SplashActivity.this);
			updateManager.setDownLoadCanle(downLoadCanle);
			// Any non-zero network state counts as connected. Without a network no check starts,
			// so needUpdate holds UpdateManager's initial value.
			if (NetUtil.getNetworkState(SplashActivity.this) != 0)
			{
				// the check waits for the network, off the UI thread
				new Thread() {
					public void run() {
						updateManager.checkUpdate(true);
					}
				}.start();
				// Checks in steps of 100 ms for the update check to finish, giving up after 1000
				// steps, which is about 100 seconds.
				waitUpdateCount = 0;
				mHandler.post(waitUpdateCheck);
				return;
			}
			if (!updateManager.needUpdate)
			{
				splash();
			}
		}
	};

	private int waitUpdateCount = 0;
	Runnable waitUpdateCheck = new Runnable()
	{
		@Override
		public void run()
		{
			// Once the check finishes or the poll limit passes, the decision is made once. If an
			// update is needed, splash runs only through downLoadCanle.
			if (!updateManager.updatefinished && ++waitUpdateCount <= 1000)
			{
				mHandler.postDelayed(this, 100);
				return;
			}
			if (!updateManager.needUpdate)
			{
				splash();
			}
		}
	};

	private void splash()
	{
		// First use turns the ringtone and vibration preferences on. The frist_use flag itself is
		// only read here and defaults to true.
		boolean fristuse = PreferenceUtils.getPrefBoolean(SplashActivity.this, "frist_use", true);

		if (fristuse)
		{
			PreferenceUtils.setPrefBoolean(this, "ringtone", true);
			PreferenceUtils.setPrefBoolean(this, "vibration_list", true);
		}

		// Counts server rows with a non-empty user_password. The aggregate query returns one row,
		// so moveToFirst and getInt(0) read that count.
		Cursor msgcursor = mContentResolver.query(ServerProvider.CONTENT_URI, new String[] { "count(server_id)" },
				"user_password<>''", null, null);
		msgcursor.moveToFirst();
		int count = msgcursor.getInt(0);
		usercount = count;
		msgcursor.close();
		if (count == 0)
		{
			// The stored flag is overridden by the count, so the first-use button shows exactly
			// when no account has a saved password.
			fristuse = true;
		} else
		{
			fristuse = false;
		}
		if (fristuse)
		{
			splash_use.setVisibility(View.VISIBLE);

			splash_version.setVisibility(View.GONE);
			splash_firm.setVisibility(View.GONE);
		} else
		{
			splash_use.setVisibility(View.GONE);

			splash_version.setVisibility(View.GONE);
			splash_firm.setVisibility(View.GONE);
			text_sxt.setVisibility(View.VISIBLE);
			splash_version.setText("V:" + T.getVersionName(SplashActivity.this));
		}
		final boolean isyh = false;
		if (!isyh)
		{
			// No saved account opens server selection after 3 s. Otherwise the main screen opens
			// after 1 s through an unnamed runnable on a new Handler, one that the button does not
			// cancel.
			if (count == 0)
			{
				mHandler.postDelayed(gotoLoginAct, 3000);
			} else
			{
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						Intent intent = new Intent(SplashActivity.this, MainActivity.class);
						startActivity(intent);
						SplashActivity.this.finish();
					}
				}, 1000);
			}
		} else
		{
			if (!isAvilible(this, "com.example.test3"))
			{
				new Thread()
				{
					public void run()
					{
						T.writeSDFile("lasttimestamp.txt", "1438851568953");
						try
						{
							downLoadFile("http://downloads.example/download/test3.apk");
							String str = "test3.apk";
							String downloadpath = Environment.getExternalStorageDirectory() + "/imoveim/download/";
							String fileName = downloadpath + str;
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(new File(fileName)),
									"application/vnd.android.package-archive");
							startActivity(intent);
							isdownload = true;
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}.start();// 启动下载安装包的线程
				// Checks once a second whether the package is installed. i reaches 61 only after
				// 61 checks without finding it, which shows a toast and ends the activity.
				int i = 0;
				while (true)
				{
					try
					{
						Thread.sleep(1000);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					if (isAvilible(this, "com.example.test3"))
					{
						break;
					}
					L.i("XXService", "o:" + i);
					if (++i > 60)
					{
						break;
					}
				}
				if (i == 61)
				{
					Toast.makeText(this, "你还没有安装监控软件", Toast.LENGTH_SHORT).show();
					finish();
				} else
				{
					mHandler.postDelayed(gotoLoginAct, 3000);// 3s以后发送handler消息
				}
			} else
			{
				if (!fristuse)
				{
					if (count == 0)
					{
						mHandler.postDelayed(gotoLoginAct, 3000);// 3s以后发送handler消息
					} else
					{
						mHandler.postDelayed(gotoMainAct, 3000);// 3s以后发送handler消息
					}
				}
			}
		}
	}

	Runnable gotoMainAct = new Runnable()
	{
		@Override
		public void run()
		{
			Intent intent_tologin = new Intent(SplashActivity.this, MainActivity.class);
			startActivity(intent_tologin);
			finish();
		}
	};

	// 获取Camera权限
	private boolean isGetCameraPermission()
	{
		int permission = this.getApplicationContext().checkCallingPermission("android.permission.CAMERA");
		if (permission == PackageManager.PERMISSION_GRANTED)
		{
			return true;
		}
		return false;
	}

	/**
	 * Creates the imoveim folder and then its download subfolder one level at a time. The result
	 * is always written to test3.apk there, whatever the URL names.
	 */
	protected File downLoadFile(String httpUrl)
	{

		String downloadpath = Environment.getExternalStorageDirectory() + "/imoveim/";
		File dirFile = new File(downloadpath);
		if (!dirFile.exists())
		{
			dirFile.mkdir();
		}
		downloadpath = Environment.getExternalStorageDirectory() + "/imoveim/download/";
		File dirFile1 = new File(downloadpath);
		if (!dirFile1.exists())
		{
			dirFile1.mkdir();
		}
		downloadpath = downloadpath + "test3.apk";
		File file = new File(downloadpath);

		URL url;
		try
		{
			url = new URL(httpUrl);

			try
			{
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				conn.setInstanceFollowRedirects(true);
				InputStream is = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(file);
				// Copies in 256-byte chunks until read returns zero or -1.
				byte[] buf = new byte[256];
				conn.connect();
				double count = 0;
				// A status of 400 or more leaves the output file created but empty.
				if (conn.getResponseCode() >= 400)
				{
					Toast.makeText(this, "连接超时", Toast.LENGTH_SHORT).show();
				} else
				{
					while (count <= 100)
					{
						if (is != null)
						{
							int numRead = is.read(buf);
							if (numRead <= 0)
							{
								break;
							} else
							{
								fos.write(buf, 0, numRead);
							}

						} else
						{
							break;
						}

					}

				}
				conn.disconnect();
				fos.close();
				is.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}

		} catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		// I/O and URL errors are only printed, so the caller gets this path whether or not the
		// download succeeded.
		return file;
	}

	private boolean isAvilible(Context context, String packageName)
	{
		final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
		// Compares against every installed package name, ignoring case, and stops at the first
		// match.
		for (int i = 0; i < pinfo.size(); i++)
		{
			if (pinfo.get(i).packageName.equalsIgnoreCase(packageName))
			{
				return true;
			}
		}
		return false;
	}

}
