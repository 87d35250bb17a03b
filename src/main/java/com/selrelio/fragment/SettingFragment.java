/*
 * A settings screen that opens other settings activities, clears chat history or resets the client
 * after confirmation, logs out, and checks for, downloads and installs an application update.
 * mHandler runs on the main thread and receives update-check results from HttpAssist.checkUpdate
 * and progress from DownloadApkThread. The UI thread and the download thread share mHashMap,
 * mSavePath, progress and cancelUpdate. A minute-tick receiver, registered in onCreateView and
 * unregistered in onDestroy, drives an optional test-login loop: msgRunnable pings megHandler
 * every ten seconds, and megHandler starts a TextLoginThread or queues messages for it. The host
 * activity must implement FragmentCallBack.
 */
package com.selrelio.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.projectmanager.NetUtil;
import com.example.syim.R;
import com.galrivex.myviews.ChooseDialog;
import com.galrivex.myviews.PopMenu;
import com.selrelio.activity.FragmentCallBack;
import com.selrelio.activity.LoginActivity;
import com.selrelio.activity.NewMsgNotice;
import com.selrelio.activity.SetBackupLockAct;
import com.selrelio.activity.SetLocalPwdAct;
import com.selrelio.app.XXApp;
import com.selrelio.db.ServerProvider;
import com.selrelio.service.XXService;
import com.selrelio.smack.SmackImpl;
import com.selrelio.ui.switcher.Switch;
import com.selrelio.ui.view.CustomDialog;
import com.selrelio.util.DialogUtil;
import com.selrelio.util.HttpAssist;
import com.selrelio.util.IdEntityUtil;
import com.selrelio.util.PreferenceUtils;
import com.selrelio.util.T;
import com.selrelio.util.UpdateInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class SettingFragment extends Fragment implements View.OnClickListener,ChooseDialog.OnChooseDialogListener {
	/**
	 * Set in onAttach from the host activity and used only to fetch the XXService for logout.
	 */
	private FragmentCallBack mFragmentCallBack;
	private TextView ivTitleName;
	private ImageButton show_left_fragment_btn, show_right_fragment_btn;
	private Button fs_btn_backup_batch, fs_btn_recover, fs_btn_pwd,
			fs_btn_backup,fs_btn_newmsg, fs_btn_clear;
	private TextView textview_edition_num;
	private PopMenu clear_menu;
	private RelativeLayout fs_rl_edition;
	private ImageView fs_iv_pwd, fs_iv_pwd2, fs_iv_pwd3, fs_iv_pwd4,
			fs_iv_pwd5, fs_iv_pwd6, fs_iv_von;
	private Button fs_btn_file;
	private Switch an_sw_auto_backup,fs_sw_TestLogin;
	
	/**
	 * Holds name, url, info and version of the pending update. It is rebuilt from preferences on
	 * each edition-row click, and getApkFile and the download thread read it.
	 */
	private HashMap<String, String> mHashMap;
	private Dialog mDownloadDialog, mCheckUpdateDialog;
	private ProgressBar mUpdateProgressBar;
	/**
	 * Percentage written by the download thread before each DOWNLOAD_ING message and read by
	 * mHandler when that message arrives.
	 */
	private int progress;

	/**
	 * Assigned by the download thread. getApkFile builds its path from this, so installApk depends
	 * on a download having set it first.
	 */
	private String mSavePath;
	/**
	 * Becomes true once a check reports a newer version. Later clicks on the edition row then show
	 * the notice dialog instead of checking the server again.
	 */
	private boolean updateCheck;
	/**
	 * Request codes passed to ChooseDialog. OptionListener uses the popup item index as the code,
	 * so item 0 maps to CODE_CLEAR and item 1 to CODE_RESET in onRightClick.
	 */
	private final int CODE_CLEAR = 0, CODE_RESET = 1, CODE_RESETPIC = 2;
	/**
	 * Polled by the download thread after each chunk. The cancel button sets it, and the notice
	 * dialog's update button clears it before a new download.
	 */
	private boolean cancelUpdate = false;
	
	/**
	 * Null until megHandler first runs with textLogin on. The tick receiver replaces it after its
	 * run flag has dropped.
	 */
	private TextLoginThread loginThread;
	
	/**
	 * Only the test-login switch is handled. Toggling it either way also asks a running
	 * TextLoginThread to stop, so the next tick replaces the thread.
	 */
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (buttonView.getId() == R.id.fs_sw_TestLogin) {
				textLogin = isChecked;
				if (loginThread != null){
					loginThread.setRun(false);
				}
			}
		}
	};
	
	/**
	 * The three DOWNLOAD_* codes come from DownloadApkThread; the 888x codes are posted by
	 * HttpAssist.checkUpdate.
	 */
	private static final int DOWNLOAD_ING = 1;
	private static final int DOWNLOAD_SUCCESS = 2;
	private static final int DOWNLOAD_FAIL = 3;
	/**
	 * Bound to the thread that constructs the fragment, so its UI updates run on the main thread
	 * even when a worker thread posts the message.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Check failed: hide the checking dialog and show a retry toast.
			case 8886:
				dismiss();
				T.showShort(getActivity(), "检查更新失败，请重试……");
				break;
			// Already current: the stored flag and update text are cleared so no stale notice is
			// shown later.
			case 8887:
				dismiss();
				T.showShort(getActivity(), "当前已是最新版本");
				PreferenceUtils.setPrefBoolean(getActivity(),
						"is_update", false);
				PreferenceUtils.setPrefString(getActivity(),
						"update_info", "");
				break;
			// A newer version was found. Its details are persisted, the badge is shown and
			// updateCheck is set, and then performClick on the edition row makes onClick take the
			// cached branch and open the notice dialog.
			case 8888:
				dismiss();
				UpdateInfo updateinfo = (UpdateInfo) msg.obj;
				PreferenceUtils.setPrefBoolean(getActivity(),
						"is_update", true);
				PreferenceUtils.setPrefString(getActivity(),
						"update_info", updateinfo.info);
				PreferenceUtils.setPrefString(getActivity(),
						"update_url", updateinfo.url);
				PreferenceUtils.setPrefString(getActivity(),
						"update_name", updateinfo.name);
				PreferenceUtils.setPrefString(getActivity(),
						"update_version", updateinfo.version);
				fs_iv_von.setVisibility(View.VISIBLE);
				updateCheck = true;
				fs_rl_edition.performClick();
				break;
			case DOWNLOAD_ING:
				// Shows whatever percentage the worker last wrote; several messages may display
				// the same value.
				mUpdateProgressBar.setProgress(progress);
				break;
			case DOWNLOAD_SUCCESS:
				// Sent once the stream reports no more data; installApk then verifies the file
				// before installing.
				installApk();
				break;
			case DOWNLOAD_FAIL:
				Toast.makeText(getActivity(), "文件下载失败！",
						Toast.LENGTH_LONG).show();
				break;
			}
		};
	};
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// 取消广播注册的监听
		getActivity().unregisterReceiver(TimeBroadcastReceiver);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// 加载回调函数
		try {
			// Failing here at attach time surfaces a wrong host activity before any logout path
			// needs the service.
			mFragmentCallBack = (FragmentCallBack) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// 添加每分钟时间变化的监听
		IntentFilter filter = new IntentFilter();
		// ACTION_TIME_TICK is broadcast once per minute and only reaches receivers registered in
		// code, hence the registration here rather than in a manifest.
		filter.addAction(Intent.ACTION_TIME_TICK);
		// 注册广播接收者
		getActivity().registerReceiver(TimeBroadcastReceiver, filter);

		return inflater.inflate(R.layout.fragment_setting, null);
	}

	// 初始化数据
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Created once per view. The three check-result branches of mHandler hide it through
		// dismiss().
		mCheckUpdateDialog = DialogUtil.getDialog(getActivity(), "正在检查更新!");
		mCheckUpdateDialog.setCanceledOnTouchOutside(false);

		show_left_fragment_btn = (ImageButton) view
				.findViewById(R.id.show_left_fragment_btn);

		show_right_fragment_btn = (ImageButton) view
				.findViewById(R.id.show_right_fragment_btn);

		ivTitleName = (TextView) view.findViewById(R.id.ivTitleName);

		// Both title-bar side buttons are hidden on this screen.
		show_left_fragment_btn.setVisibility(View.GONE);
		show_right_fragment_btn
				.setBackgroundResource(R.drawable.down_arrow);
		show_right_fragment_btn.setVisibility(View.GONE);
		ivTitleName.setText("私信通 - 设置");

		fs_btn_pwd = (Button) view.findViewById(R.id.fs_btn_pwd);

		textview_edition_num = (TextView) view
				.findViewById(R.id.textview_edition_num);
		fs_btn_backup = (Button) view.findViewById(R.id.fs_btn_backup);
		fs_btn_newmsg = (Button) view.findViewById(R.id.fs_btn_newmsg);
		fs_btn_clear = (Button) view.findViewById(R.id.fs_btn_clear);
		fs_btn_backup_batch = (Button) view
				.findViewById(R.id.fs_btn_backup_batch);
		fs_btn_recover = (Button) view.findViewById(R.id.fs_btn_recover);
		fs_btn_file = (Button) view.findViewById(R.id.fs_btn_file);

		fs_iv_pwd = (ImageView) view.findViewById(R.id.fs_iv_pwd);
		fs_iv_pwd2 = (ImageView) view.findViewById(R.id.fs_iv_pwd2);
		
		fs_iv_pwd3 = (ImageView) view.findViewById(R.id.fs_iv_pwd3);
		fs_iv_pwd4 = (ImageView) view.findViewById(R.id.fs_iv_pwd4);
		fs_iv_pwd5 = (ImageView) view.findViewById(R.id.fs_iv_pwd5);
		fs_iv_pwd6 = (ImageView) view.findViewById(R.id.fs_iv_pwd6);
		fs_iv_von = (ImageView) view.findViewById(R.id.fs_iv_von1);
		fs_rl_edition = (RelativeLayout) view.findViewById(R.id.fs_rl_edition);

		fs_btn_backup_batch.setOnClickListener(this);

		fs_btn_recover.setOnClickListener(this);
		fs_btn_pwd.setOnClickListener(this);
		fs_rl_edition.setOnClickListener(this);

		fs_btn_backup.setOnClickListener(this);
		fs_btn_newmsg.setOnClickListener(this);
		fs_btn_clear.setOnClickListener(this);

		String versionName = T.getVersionName(getActivity());
		// When no version name is available, the label keeps its layout text.
		if (versionName != null) {
			textview_edition_num.setText(versionName);
		}
		OptionListener listener = new OptionListener();
		// The order of the items matters: index 0 clears chat history and index 1 resets the
		// client, and that index becomes the ChooseDialog request code.
		clear_menu = new PopMenu(getActivity(), "请确认清空方式", new String[] {
				"清空聊天记录", "完全重置客户端" },1, listener);
		
		clear_menu.setColors(new String[] { "#157EFB", "#FB1515" });
		
		// Passing false hides the test-login row and its divider without binding the switch.
		textDisplay(false,view);
	}
	
	/**
	 * When b is true, binds the test switch unchecked with the shared listener. In both cases it
	 * hides the row fs_text_rl and the divider fs_v_6.
	 */
	private void textDisplay(boolean b,View v){
		if (b){
			fs_sw_TestLogin = (Switch) v.findViewById(R.id.fs_sw_TestLogin);
			fs_sw_TestLogin.setChecked(false);
			fs_sw_TestLogin.setOnCheckedChangeListener(onCheckedChangeListener);
		}
		RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.fs_text_rl);
		rl.setVisibility(View.GONE);
		View view = v.findViewById(R.id.fs_v_6);
		view.setVisibility(View.GONE);
	}

	/**
	 * Only dismisses a dialog that exists and is showing, so every result branch can call it
	 * unconditionally.
	 */
	private void dismiss() {
		if (mCheckUpdateDialog != null) {
			if (mCheckUpdateDialog.isShowing()) {
				mCheckUpdateDialog.dismiss();
			}
		}
	}

	/**
	 * Anchors the popup at the bottom centre of the root view. A menu already on screen is left
	 * alone, so repeated taps don't reopen it.
	 */
	private void showMenu(PopMenu menu) {
		if (menu == null) {
			return;
		}
		if (!menu.isShowing()) {
			menu.showAtLocation((View)getView().findViewById(R.id.root),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	}

	private int getVersionCode() {
		int versionCode = 0;
		PackageManager packageManager = getActivity().getPackageManager();

		try {
			PackageInfo packInfo = packageManager.getPackageInfo(
					getActivity().getPackageName(), 0);
			versionCode = packInfo.versionCode;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;

	}

	@Override
	public void onResume() {
		super.onResume();
		// The hint icon is hidden only when a non-empty stored password and the enabled flag are
		// both present. It is re-evaluated on every resume, so it reflects changes made in
		// SetLocalPwdAct.
		String local_pwd = PreferenceUtils.getPrefString(getActivity(),
				"loacl_pwd", "");
		boolean b = PreferenceUtils.getPrefBoolean(getActivity(),
				"is_local_pwd", false);
		if (local_pwd.length() > 0 && b) {
			fs_iv_pwd.setVisibility(View.GONE);
		} else {
			fs_iv_pwd.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fs_btn_recover:// 切换账号
			logoutDialog();
			break;
		case R.id.fs_btn_backup_batch:
			Intent toSblIntent = new Intent(getActivity(), SetBackupLockAct.class);
			startActivity(toSblIntent);
			break;
		case R.id.fs_btn_pwd:
			Intent toTlpaIntent = new Intent(getActivity(),
					SetLocalPwdAct.class);
			startActivity(toTlpaIntent);
			break;
		case R.id.fs_btn_newmsg:
			Intent intent = new Intent(getActivity(), NewMsgNotice.class);
			startActivity(intent);
			break;
		case R.id.fs_rl_edition:
			// The cached branch needs no network call; it shows the notice using details saved by
			// the 8888 branch of mHandler.
			if (updateCheck) {
				mHashMap = new HashMap<String, String>();
				String name = PreferenceUtils.getPrefString(getActivity(),
						"update_name", "");
				String url = PreferenceUtils.getPrefString(getActivity(),
						"update_url", "");
				String info = PreferenceUtils.getPrefString(getActivity(),
						"update_info", "");
				String version = PreferenceUtils.getPrefString(getActivity(),
						"update_version", "");
				mHashMap.put("name", name);
				mHashMap.put("url", url);
				mHashMap.put("info", info);
				mHashMap.put("version", version);
				showNoticeDialog();
			} else {
				if (mCheckUpdateDialog != null) {
					// The isShowing guard, with the dialog shown before the request, keeps a
					// double tap from starting two overlapping checks.
					if (!mCheckUpdateDialog.isShowing()) {
						mCheckUpdateDialog.show();
						HttpAssist.checkUpdate(getActivity(), mHandler);
					}
				}
			}
			break;
		case R.id.fs_btn_clear:
			showMenu(clear_menu);
			break;
		}
	}

	/**
	 * Maps the chosen popup item to warning text and opens a ChooseDialog with the same id as its
	 * request code, so the confirm button reaches onRightClick with that id.
	 */
	class OptionListener implements PopMenu.OnPopItemListener {

		@Override
		public void onClick(String option, final int id) {
			String msg = null;
			if (id == 0) {
				msg = "确定清除本机所有聊天记录吗？\n 本操作不可恢复？";
			} else if (id == 1) {
				msg = "警告：本操作将清除所有私信通帐号及聊天记录，本操作不可恢复\n 确定完全重置客户端吗？";
			} else if (id == 2) {
				msg = "该操作将重新下载全部头像！是否执行？";
			}
			new ChooseDialog(getActivity(), id, "警告", msg, "取消", "确定",
					SettingFragment.this,true);
		}
	}

	/**
	 * Cannot be dismissed by back or an outside touch; only its two buttons close it.
	 */
	private void showNoticeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		AlertDialog dialog = builder
				.setTitle("软件更新-" + mHashMap.get("version"))
				.setMessage("软件有新版本，要更新吗？\n本次更新内容:\n" + mHashMap.get("info"))
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Reset here so a cancel left over from an earlier download doesn't stop
						// the new one after its first chunk.
						cancelUpdate = false;
						showDownloadDialog();
					}
				})
				.setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Builds the progress dialog before starting the thread. mUpdateProgressBar must be assigned
	 * before DOWNLOAD_ING messages arrive.
	 */
	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("正在更新");

		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		View v = inflater.inflate(R.layout.update_progress, null);
		mUpdateProgressBar = (ProgressBar) v
				.findViewById(R.id.update_progressBar);
		builder.setView(v);

		builder.setNegativeButton("取消更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				cancelUpdate = true;
			}
		});
		mDownloadDialog = builder.create();
		mDownloadDialog.setCancelable(false);
		mDownloadDialog.setCanceledOnTouchOutside(false);
		mDownloadDialog.show();

		downloadApk();

	}

	private void downloadApk() {
		new DownloadApkThread().start();
	}

	/**
	 * Streams the update URL to <name>.apk under imoveim/download on external storage in 1024-byte
	 * reads, posting progress after each read. It posts DOWNLOAD_SUCCESS when the stream reports
	 * no more data and DOWNLOAD_FAIL on any exception. The finally block closes the progress
	 * dialog in every case.
	 */
	private class DownloadApkThread extends Thread {
		@Override
		public void run() {
			try {
				// If storage is not mounted, nothing is fetched and no message is posted; only the
				// dialog closes.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					String sdPadth = Environment.getExternalStorageDirectory()
							+ "/imoveim";
					mSavePath = sdPadth + "/download";
					URL url = new URL(mHashMap.get("url").toString());
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.connect();
					int fileSize = conn.getContentLength();

					InputStream inStream = conn.getInputStream();
					File file = new File(mSavePath);
					if (!file.exists()) {
						file.mkdir();
					}
					File apkFile = getApkFile();
					FileOutputStream fos = new FileOutputStream(apkFile);
					int count = 0;
					byte[] b = new byte[1024];
					while (true) {
						int numRead = inStream.read(b);
						count += numRead;
						// Example: 512000 of 2048000 bytes read gives 0.25 × 100 = 25.
						progress = (int) (((float) count / fileSize) * 100);
						mHandler.sendEmptyMessage(DOWNLOAD_ING);
						if (numRead <= 0) {
							mHandler.sendEmptyMessage(DOWNLOAD_SUCCESS);
							break;
						}
						fos.write(b, 0, numRead);
						// Checked after the write, so the current chunk is already saved. A
						// cancelled download leaves a partial file and posts no success message.
						if (cancelUpdate) {
							break;
						}
					}
					fos.close();

				}
			} catch (Exception e) {
				mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
			} finally {
				mDownloadDialog.dismiss();
			}
		}
	}

	/**
	 * Joins mSavePath with the update name. The canonical-path check throws for names that resolve
	 * outside the download folder; for example, a name starting with "../" fails the startsWith
	 * test.
	 */
	private File getApkFile() throws IOException {
		File dir = new File(mSavePath);
		File apkFile = new File(dir, mHashMap.get("name").toString() + ".apk");
		String base = dir.getCanonicalPath() + File.separator;
		if (!apkFile.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid file name");
		}
		return apkFile;
	}

	/**
	 * Returns true only when the archive parses, declares this app's package name, has at least
	 * one signature, and its signature set equals the installed app's. Missing data or a failed
	 * lookup gives false.
	 */
	private boolean isSignedAsThisApp(File apkFile) {
		PackageManager pm = getActivity().getPackageManager();
		String packageName = getActivity().getPackageName();
		try {
			PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getPath(),
					PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(packageName,
					PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| installed.signatures == null
					|| !packageName.equals(archive.packageName)) {
				return false;
			}
			Signature[] a = archive.signatures.clone();
			Signature[] b = installed.signatures.clone();
			// The sets ignore order and duplicates. Archive {A} against installed {A} gives true;
			// {A} against {A, B} gives false.
			return a.length > 0
					&& new java.util.HashSet<Signature>(Arrays.asList(a))
							.equals(new java.util.HashSet<Signature>(Arrays.asList(b)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private void installApk() {

		File apkFile;
		try {
			apkFile = getApkFile();
		} catch (IOException e) {
			return;
		}

		if (!apkFile.exists()) {
			return;
		}

		if (!isSignedAsThisApp(apkFile)) {
			apkFile.delete();
			Toast.makeText(getActivity(), "文件下载失败！",
					Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.parse("file://" + apkFile.toString()),
				"application/vnd.android.package-archive");
		getActivity().startActivity(intent);
		// Ends this process right after the installer is launched, so nothing after this call
		// runs.
		Process.killProcess(Process.myPid());

	}

	private boolean isAvilible(String packageName) {
		final PackageManager packageManager = getActivity()
				.getPackageManager();// 获取packagemanager
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
		List<String> pName = new ArrayList<String>();// 用于存储所有已安装程序的包名
		// 从pinfo中将包名字逐一取出，压入pName list中
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				String pn = pinfo.get(i).packageName;
				pName.add(pn);
			}
		}
		return pName.contains(packageName);// 判读表中是否有该包名的程序，有则表示app已安装，否则未安装
	}

	/**
	 * Called by ChooseDialog's confirm button with the request code from OptionListener.
	 */
	@Override
	public void onRightClick(int requestCode2) {
		switch (requestCode2) {
		case CODE_CLEAR:
			// Clears all records first, then rewrites lasttimestamp.txt with a fixed value.
			IdEntityUtil.clearRecordAll(getActivity().getContentResolver());
			T.writeSDFile("lasttimestamp.txt", "1438851568953");
			T.showLong(getActivity(), "清空成功");
			break;
		case CODE_RESET:
			// The album files are deleted whatever resetInfoAll returns. Logout, the timestamp
			// rewrite and the return to login happen only when it reports true.
			boolean b = IdEntityUtil.resetInfoAll(getActivity());
			NetUtil netUtile = new NetUtil();
			netUtile.delAllFile(XXApp.ALBUM_PATH, false);
			netUtile.delAllFile(XXApp.ALBUM_PATH + "download/", true);
			if (b) {
				XXService mService = mFragmentCallBack.getService();
				if (mService != null) {
					mService.logout();
				}
				T.writeSDFile("lasttimestamp.txt", "1438851568953");
				T.showLong(getActivity(), "重置成功");
				Intent intent_dynamic = new Intent(getActivity(),
						LoginActivity.class);
				// LoginActivity gets type 0 here and type 1 from logoutDialog.
				intent_dynamic.putExtra("type", 0);
				startActivity(intent_dynamic);
				getActivity().finish();
			}
			break;
		case CODE_RESETPIC:
			break;
		default:
			break;
		}
	
	}

	@Override
	public void onLeftClick(int requestCode2) {//左边选择
		
	}

	@Override
	public void onCancel(int requestCode) {
		
	}

	/**
	 * A confirmation dialog closed only by its buttons. Yes logs out through the bound service if
	 * there is one, finishes the host activity when no stored account has a password, and then
	 * opens LoginActivity.
	 */
	public void logoutDialog() {
		CustomDialog create = new CustomDialog.Builder(getActivity())
				.setTitle(getActivity().getString(R.string.open_switch_account))
				.setMessage(
						getActivity().getString(
								R.string.open_switch_account_msg))
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								XXService mService = mFragmentCallBack
										.getService();
								if (mService != null) {
									mService.logout();
								}
								// Uses the count from getIdEntitySize; zero means no saved account
								// with a password remains.
								if (getIdEntitySize() == 0) {
									getActivity().finish();
								}
								dialog.dismiss();
								Intent intent_tologin = new Intent(
										getActivity(), LoginActivity.class);
								intent_tologin.putExtra("type", 1);
								startActivity(intent_tologin);

							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		create.setCancelable(false);
		create.setCanceledOnTouchOutside(false);
		create.show();
	}

	/**
	 * The aggregate count(server_id) query returns a single row, so the cursor is moved to it and
	 * column 0 read. Servers with an empty user_password are excluded.
	 */
	private int getIdEntitySize() {
		Cursor msgcursor = getActivity()
				.getContentResolver()
				.query(ServerProvider.CONTENT_URI,
						new String[] { "count(server_id)" },
						"user_password<>''", null, null);
		msgcursor.moveToFirst();
		int i = msgcursor.getInt(0);
		msgcursor.close();
		return i;
	}
	
	/**
	 * Logs in through SmackImpl, joins one room, then blocks on the queue and sends each queued
	 * message until run is cleared or the session loses authentication. megHandler feeds the queue
	 * from the main thread through sendMessage.
	 */
	private class TextLoginThread extends Thread{
		private boolean run;
		private String server,userName,password;
		private int p5222,p9090;
		private long msgId;

		private LinkedBlockingQueue<Map<String, Object>> sendMsg;
		
		public TextLoginThread(){
			run = true;
			msgId = 0;
			sendMsg = new LinkedBlockingQueue<Map<String, Object>>();
			
			server = "im.example";
			userName = "test_user";
			password = "PASSWORD_PLACEHOLDER";
			p5222 = 5222;
			p9090 = 9090;
		}
		
		public TextLoginThread(String server,String userName,String password,int p5222,int p9090){
			run = true;
			msgId = 0;
			sendMsg = new LinkedBlockingQueue<Map<String, Object>>();
			
			this.server = server;
			this.userName = userName;
			this.password = password;
			this.p5222 = p5222;
			this.p9090 = p9090;
		}
		
		/**
		 * Post-increment: the first call returns 0, then 1. Two calls per megHandler pass give the
		 * direct and group messages consecutive ids.
		 */
		public long getMsgID(){
			return msgId++;
		}
		
		public boolean getStatue(){
			return run;
		}
		
		/**
		 * The loop reads this flag only between messages, so a thread waiting in take() notices
		 * the change after the next message is queued.
		 */
		public void setRun(boolean b){
			run = b;
		}
		
		public void sendMessage(String user,String message,boolean isGroup){
			Map<String,Object> map = new HashMap<String, Object>();
			map.put("user", user);
			map.put("msg", message);
			map.put("isGroup", isGroup);
			try {
				// The queue is unbounded, so put adds the map without waiting for the consumer.
				sendMsg.put(map);
			}catch (InterruptedException e) {
				Log.e("TestLogin", "发送消息异常："+e.toString());
				e.printStackTrace();
			}

		}
		
		@Override
		public void run() {
			try {
				SmackImpl mSmackable = new SmackImpl(getActivity().getContentResolver(), server, userName, password, p5222, p9090, XXService.mXxService);
				if (mSmackable.login(userName,password,server)){
					mSmackable.joinRoom("消息测试_635814107765800564bac3ff6e852df1@conference.im.example");
					Log.d("TestLogin", "登录成功："+userName);
					while (run) {
						if (!mSmackable.isAuthenticated()){
							// Dropping run here lets the tick receiver see a stopped thread
							// through getStatue and start a replacement.
							run = false;
							continue;
						}
						Map<String,Object> map = sendMsg.take();
						String user = map.get("user").toString();
						String message = map.get("msg").toString();
						boolean isGroup = (boolean) map.get("isGroup");
						// Group messages are sent only when the room is joined; otherwise they are
						// dropped with a log line.
						if (isGroup){
							boolean isjoin = false;
							if (mSmackable.isJoin(user)){
								isjoin = true;
							}
							if (isjoin){
								mSmackable.sendMessage(user, message, isGroup);
							}else {
								Log.e("TestLogin", " isJoin = false");
							}
						}else {
							mSmackable.sendMessage(user, message, isGroup);
						}
					}
				}else {
					Log.e("TestLogin", "整5分测试：登录失败");
				}
			}catch (Exception e) {
				Log.e("TestLogin", "整5分测试：异常："+e.toString());
				e.printStackTrace();
			}	
		}
	}
	
	private boolean textLogin = false;
	/**
	 * Ignores ticks while textLogin is off. On a tick it starts the runnable chain if no thread
	 * exists. If the thread has stopped, it removes the pending runnable, drops the thread and
	 * restarts the chain. A running thread is left alone.
	 */
	private BroadcastReceiver TimeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (!textLogin){
        		return;
        	}
            String action = intent.getAction();
            if(Intent.ACTION_TIME_TICK.equals(action)) {
            	if(isTime()){
            		if (loginThread == null){
        				megHandler.postDelayed(msgRunnable, 0);
        			}else if (!loginThread.getStatue()){
        				// Removing first keeps a single ten-second chain alive instead of stacking
        				// a second one.
        				megHandler.removeCallbacks(msgRunnable);
        				loginThread = null;
        				megHandler.postDelayed(msgRunnable, 0);
        			}
            	}
            }
            
        }
    };
    
    private boolean isTime(){
    	Calendar.getInstance().get(Calendar.MINUTE);
    	return true;
    }
    
	/**
	 * Reposts itself 10000 ms later on each run, so once started megHandler gets a message every
	 * ten seconds until the callbacks are removed.
	 */
	private Runnable msgRunnable = new Runnable() {
		@Override 
		public void run() {
			megHandler.sendEmptyMessage(0); 
			megHandler.postDelayed(msgRunnable, 10000); 
		}
	};
	
	/**
	 * With a live thread, queues one direct and one group message carrying ids and the current
	 * time. With no thread, creates and starts one. A stopped thread that is still referenced gets
	 * nothing until the receiver clears it.
	 */
	private Handler megHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message arg0) {
			if (loginThread != null && loginThread.getStatue()){
    			DateFormat sdfall = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    			String date = sdfall.format(new java.util.Date());
    			loginThread.sendMessage("user01@im.example", "msg_id:"+loginThread.getMsgID()+",Now Time AS "+date, false);
    			loginThread.sendMessage("消息测试_635814107765800564bac3ff6e852df1@conference.im.example", "msg_id:"+loginThread.getMsgID()+",Now Time AS "+date, true);
			}else if (loginThread == null){
				loginThread = new TextLoginThread();
				loginThread.start();
			}
		};
	};
	
}
