/*
 * Checks a version file on the server for a newer release of the app, asks the user whether to
 * update, then downloads the APK with a progress dialog and opens the system installer.
 * checkUpdate calls isUpdate, which fetches and parses the file on its own thread and polls a flag
 * for up to about ten seconds. If the server version is higher, a notice dialog is shown on the UI
 * thread. Accepting it starts DownloadApkThread, which posts messages to mHandler so the progress
 * bar and the install run on the handler's thread. Declining it opens the login or main screen,
 * chosen by the number of stored server rows.
 */
package com.example.projectmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.example.syim.R;
import com.selrelio.activity.LoginActivity;
import com.selrelio.db.ServerProvider;
import com.selrelio.util.PreferenceUtils;
import com.selrelio.util.T;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class UpdateManager {

	/* 保存解析的XML信息 */
	private volatile HashMap mHashMap;
	/* 下载保存路径 */
	private String mSavePath;
	/* 记录进度条数量 */
	private int progress;
	/**
	 * Set by checkUpdate and marked volatile, so other threads see the writes without locking.
	 */
	public volatile boolean needUpdate = false;
	public volatile boolean updatefinished = false;
	/* 更新进度条 */
	private ProgressBar mUpdateProgressBar;
	/* 上下文 */
	private Activity mContext;
	/* 下载对话框 */
	private Dialog mDownloadDialog;
	/* 下载中 */
	private static final int DOWNLOAD_ING = 1;
	/* 下载成功 */
	private static final int DOWNLOAD_SUCCESS = 2;
	/* 下载失败 */
	private static final int DOWNLOAD_FAIL = 3;
	/* 是否取消更新 */
	private boolean cancelUpdate = false;
	/**
	 * Holds the server's semicolon-separated notes rewritten one item per line: "a;b" becomes
	 * "\na\nb".
	 */
	String updateinfo = "";

	public UpdateManager(Activity context) {
		this.mContext = context;
		// A Handler made with no arguments binds to the looper of the constructing thread, so the
		// constructor must run on a thread that has one, such as the UI thread.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				/* 正在下载 */
				case DOWNLOAD_ING:
					/* 设置进度条位置 */
					mUpdateProgressBar.setProgress(progress);
					break;
				case DOWNLOAD_SUCCESS:
					installApk();
					break;
				case DOWNLOAD_FAIL:
					Toast.makeText(mContext, "文件下载失败！", Toast.LENGTH_LONG).show();
				default:
					break;
				}
			};
		};

	}

	public interface DownLoadCanle {
		public void onDownLoadCanle();
	}

	private DownLoadCanle downLoadCanle;

	public void setDownLoadCanle(DownLoadCanle downLoadCanle) {
		this.downLoadCanle = downLoadCanle;
	}

	/**
	 * Blocks the caller for up to about ten seconds while isUpdate waits for the version file;
	 * isAuto decides whether a "no update" result is reported.
	 */
	public void checkUpdate(boolean isAuto) {
		try {
			if (isUpdate()) {
				PreferenceUtils.setPrefBoolean(mContext, "is_update", true);
				needUpdate = true;
				updatefinished = true;
				/* 显示提示对话框（检查在后台线程上进行） */
				mContext.runOnUiThread(new Runnable() {
					public void run() {
						showNoticeDialog();
					}
				});

			} else {
				// Only a manual check stores false in the preference and shows the up-to-date
				// message.
				if (!isAuto) {
					updatefinished = true;
					PreferenceUtils
							.setPrefBoolean(mContext, "is_update", false);
					Toast.makeText(mContext, "您的软件已是最新版本，不需要更新！", Toast.LENGTH_SHORT).show();
				}
			}
			// Reached after both branches, so every check that throws no exception ends with
			// updatefinished true.
			updatefinished = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean isUpdate() throws Exception {
		/* 获取当前软件版本 */
		String versionName = getVersionVode(mContext);
		// Set before the thread starts, so the polling loop below cannot see a stale false.
		isLoop = true;
		new Thread() {
			public void run() {
				try {
					String wm = new Long(SystemClock.currentThreadTimeMillis())
							.toString();
					InputStream inStream = HttpUtil.getInputStream(
							"apks/sxt_version.xml?tt=" + wm, null, 1);
					ParseXmlService service = new ParseXmlService();

					try {
						mHashMap = service.parseXml(inStream);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// The finally clears the flag even when parsing fails; if the stream
						// itself throws an IOException, the flag stays set and the poll runs its
						// full ten seconds.
						isLoop = false;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}.start();
		boolean flag = true;
		int i = 0;
		// HttpUtil gives up after 5 s to connect and 5 s to read
		while (isLoop) {
			// i reaches 11 on the eleventh pass, so at most ten one-second sleeps happen.
			if (++i == 11)
				break;
			Thread.sleep(1000);
		}
		// Still null if the fetch failed or did not finish within the wait.
		if (mHashMap != null) {
			/* 服务器端的软件最新版本 */
			float verCode = Float
					.parseFloat(mHashMap.get("version").toString());
			updateinfo = mHashMap.get("updateinfo").toString();
			String[] uinfo = updateinfo.split(";");
			updateinfo = "";
			for (String info : uinfo) {
				updateinfo += "\n" + info;
			}
			// Compares the two versions as floats: server "1.2" against installed "1.1" gives
			// true, but "1.10" parses as 1.1 and equals "1.1", so no update is offered.
			if (verCode > Float.parseFloat(versionName))
				return flag;
			else
				return false;
		} else {
			return false;
		}
	}

	private String getVersionVode(Context context) {
		// Returned when the package is not found, so almost any server version counts as newer.
		String versionCode = "0.001";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					"com.example.syim", 0);
			versionCode = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;

	}

	/** 是否在休眠 */
	private volatile boolean isLoop;

	/**
	 * Finishes the current activity after starting the next one, so it is not left on the back
	 * stack.
	 */
	Runnable gotoLoginAct = new Runnable() {

		@Override
		public void run() {
			Intent intent_tologin = new Intent(mContext, LoginActivity.class);
			mContext.startActivity(intent_tologin);
			mContext.finish();
		}
	};

	Runnable gotoMainAct = new Runnable() {

		@Override
		public void run() {
			mContext.startActivity(new Intent(mContext, com.selrelio.activity.MainActivity.class));
			mContext.finish();
		}
	};

	/**
	 * 显示软件更新对话框
	 */
	private void showNoticeDialog() {
		/* 创建对话框 */
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
				.setTitle("软件更新")
				.setMessage("软件有新版本，要更新吗？\n本次更新内容" + updateinfo)
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						/* 更新按钮 */
						showDownloadDialog();
					}
				})
				.setNegativeButton("稍后再说", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						System.out.println("------------click!");
						dialog.dismiss();
						// Counts the rows in the server provider: zero rows leads to the login
						// screen, otherwise to the main screen, each posted through mHandler after
						// 100 ms.
						Cursor msgcursor = mContext.getContentResolver()
								.query(ServerProvider.CONTENT_URI,
										new String[] { "count(server_id)" },
										null, null, null);
						msgcursor.moveToFirst();
						int record_num = msgcursor.getInt(0);
						msgcursor.close();

						if (record_num == 0) {
							mHandler.postDelayed(gotoLoginAct, 100);
						} else {
							mHandler.postDelayed(gotoMainAct, 100);
						}
						T.showShort(mContext, "finished 2");
					}
				});
		Dialog noticeDialog = builder.create();
		// Only the two buttons can close the dialog.
		noticeDialog.setCanceledOnTouchOutside(false);
		noticeDialog.show();
	}

	/**
	 * 显示软件下载对话框
	 */
	private void showDownloadDialog() {
		/* 构造软件下载对话框 */
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("正在更新");
		/* 给下载对话框增加进度条 */
		final LayoutInflater inflater = LayoutInflater.from(mContext);
		// Kept in a field so the handler can move the bar when a DOWNLOAD_ING message arrives.
		View v = inflater.inflate(R.layout.update_progress, null);
		mUpdateProgressBar = (ProgressBar) v
				.findViewById(R.id.update_progressBar);
		builder.setView(v);
		/* 取消更新 */
		builder.setNegativeButton("取消更新", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				/* 设置取消状态 */
				cancelUpdate = true;
				if (downLoadCanle != null)
					downLoadCanle.onDownLoadCanle();

			}
		});
		mDownloadDialog = builder.create();
		mDownloadDialog.setCanceledOnTouchOutside(false);
		mDownloadDialog.show();
		/* 下载文件 */
		downloadApk();
	}

	/**
	 * 下载apk文件
	 */
	private void downloadApk() {
		/* 启动新线程下载软件 */
		new DownloadApkThread().start();
	}

	/**
	 * 下载文件线程
	 */
	private class DownloadApkThread extends Thread {
		public void run() {
			try {
				/* 判断SD卡是否存在，并且是否具有读写权限 */
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					// 获得存储卡的路径
					String sdPadth = Environment.getExternalStorageDirectory()
							+ "/Android/data/com.example.syim/imoveim";
					mSavePath = sdPadth + "/download";
					// The url and name come from the parsed version file; this thread only runs
					// after isUpdate has loaded mHashMap.
					URL url = new URL(mHashMap.get("url").toString());
					// 创建连接
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.connect();
					// 获取文件大小
					int length = conn.getContentLength();
					// 创建输入流
					InputStream inStream = conn.getInputStream();
					File file = new File(mSavePath);
					// 判断文件目录是否存在
					if (!file.exists()) {
						file.mkdirs();
					}
					File apkFile = new File(mSavePath, mHashMap
							.get("name").toString() + ".apk");
					FileOutputStream fos = new FileOutputStream(apkFile);
					int count = 0;
					// 缓存
					byte buf[] = new byte[1024];
					do {
						int numread = inStream.read(buf);
						count += numread;
						// 计算进度条位置
						progress = (int) (((float) count / length) * 100);
						// 更新进度
						mHandler.sendEmptyMessage(DOWNLOAD_ING);
						// read returns -1 at the end of the stream; DOWNLOAD_ING is posted first,
						// then DOWNLOAD_SUCCESS triggers the install.
						if (numread <= 0) {
							// 下载完成
							mHandler.sendEmptyMessage(DOWNLOAD_SUCCESS);
							break;
						}
						// 写入文件
						fos.write(buf, 0, numread);
					} while (!cancelUpdate);// 点击取消就停止下载.
				}
			} catch (Exception e) {
				mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
			} finally {
				// Runs on success, failure and cancel alike, so the dialog never stays open after
				// the thread ends.
				mDownloadDialog.dismiss();
			}
		};
	}

	/**
	 * 安装APK文件
	 */
	private void installApk() {
		// Rebuilds the same path the download thread wrote to, from mSavePath and the parsed name.
		File apkfile = new File(mSavePath, mHashMap.get("name").toString()
				+ ".apk");
		if (!apkfile.exists()) {
			return;
		}
		/* 通过Intent安装APK文件 */
		Intent i = new Intent(Intent.ACTION_VIEW);
		// Needed to start an activity from outside an activity task; right after the installer
		// starts, the app's own process is killed.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		mContext.startActivity(i);
		/* 结束掉当前进程 */
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	private Handler mHandler;
}
