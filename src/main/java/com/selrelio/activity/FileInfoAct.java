/*
 * Shows a swipeable list of server-side files kept as rows in the FileProvider content provider.
 * Opening the screen runs synServerInfo, which fetches the server's JSON file list over HttpAssist
 * on a worker thread and deletes or inserts rows to match it; FileObserver then requeries
 * FileAdapter so the SwipeListView refreshes. Tapping a row with f_status "0" opens the local copy
 * in another app, and the upload button picks a file and hands it to HttpAssist.uploadFile. Upload
 * progress comes back as a broadcast that drives mProgressDialog, so the dialog must exist before
 * the first broadcast arrives. Worker threads share nowUser, session_id and the static
 * DEFAULT_WEB_PORT, which onCreate and onResume set before any request starts.
 */
package com.selrelio.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.DatabaseUtils;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.projectmanager.NetUtil;
import com.example.syim.R;
import com.selrelio.adapter.FileAdapter;
import com.selrelio.db.FileProvider;
import com.selrelio.service.XXService;
import com.selrelio.ui.swipelistview.BaseSwipeListViewListener;
import com.selrelio.ui.swipelistview.SwipeListView;
import com.selrelio.util.HttpAssist;
import com.selrelio.util.L;
import com.selrelio.util.PreferenceConstants;
import com.selrelio.util.PreferenceUtils;
import com.selrelio.util.T;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * INVOKING_OTHER_APP is set to true before each launch of another app's activity and is cleared
 * again in onResume.
 */
public class FileInfoAct extends LockAct implements View.OnClickListener {
	private TextView mTitleView;
	private LinearLayout linear_left_btn;
	private ImageButton show_left_fragment_btn;

	/**
	 * Message codes for mHandler; the upload receiver sends SUCCESS or FAIL, and both dismiss the
	 * upload dialog.
	 */
	private static final int DOWNLOAD_ING = 1;
	private static final int DOWNLOAD_SUCCESS = 2;
	private static final int DOWNLOAD_FAIL = 3;

	/**
	 * Request code passed to startActivityForResult for the file chooser and matched again in
	 * onActivityResult.
	 */
	public static final int FILE_RESULT = 1300;
	/**
	 * Written on the main thread in onActivityResult and read afterwards by the upload thread it
	 * starts.
	 */
	private String filepath = "";
	private Context mContext;
	private ContentResolver mContentResolver;
	private Handler mHandler;
	private Toast toast;
	/**
	 * Built when the activity object is constructed, so it uses that thread's looper, and
	 * FileObserver delivers onChange through it.
	 */
	private Handler mainHandler = new Handler();
	/**
	 * Registered in onResume and unregistered in onPause, so list refreshes only happen while the
	 * screen is in the foreground.
	 */
	private ContentObserver mFileObserver = new FileObserver();
	private FileAdapter mFileAdapter;
	private SwipeListView mSwipeListView;
	private String nowUser = null;
	/**
	 * Taken from the launching intent's extras; it stays null when the intent carries no extras.
	 */
	private String session_id = null;
	/**
	 * A front tap opens an already downloaded file, and a back tap only closes the swiped rows.
	 */
	BaseSwipeListViewListener mSwipeListViewListener = new BaseSwipeListViewListener() {
		@Override
		public void onClickFrontView(int position) {
			if (downloading) {
				toast("有文件正在下载，请稍后");
			} else {
				// The adapter's cursor is moved to the tapped position, so the column reads below
				// come from that row.
				final Cursor clickCursor = mFileAdapter.getCursor();
				clickCursor.moveToPosition(position);
				clickCursor.getString(clickCursor.getColumnIndex("fname"));
				final String fid = clickCursor.getString(clickCursor
						.getColumnIndex("fid"));
				final String server_name = clickCursor.getString(clickCursor
						.getColumnIndex("server_url"));
				final String ftype = clickCursor.getString(clickCursor
						.getColumnIndex("f_type"));
				final String fstatus = clickCursor.getString(clickCursor
						.getColumnIndex("f_status"));
				// 文件已下载成功，直接打开文件
				if (fstatus != null && fstatus.equals("0")) {
					// The local copy lives at storage + /imoveim/fileinfo/ + fid-server_url +
					// f_type. For example, fid "42", server_url "host.example" and f_type ".pdf"
					// give ".../42-host.example.pdf".
					final String ALBUM_PATH = Environment
							.getExternalStorageDirectory() + "/imoveim/fileinfo/";
					// 要打开的本地文件路径
					String real_path = ALBUM_PATH + fid + "-" + server_name
							+ ftype;
					// The type tests use contains on the whole lowercased path, server part
					// included, and the first test that matches wins. A ".docx" path already
					// matches ".doc".
					String real_path_u = real_path.toLowerCase();
					if (real_path_u.contains(".amr")) {
						// amr files are not opened here
					} else if (real_path_u.contains(".png")
							|| real_path_u.contains(".jpg")
							|| real_path_u.contains(".bmp")
							|| real_path_u.contains(".gif")
							|| real_path_u.contains(".jpeg")) {
						// Each viewer intent uses ACTION_VIEW with a file Uri and a MIME type
						// picked from the extension; NEW_TASK is added because startActivity is
						// called through mContext.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Uri uri = Uri.fromFile(new File(real_path));
						intent.setDataAndType(uri, "image/*");
						INVOKING_OTHER_APP = true;
						mContext.startActivity(intent);
					} else if (real_path_u.contains(".doc")
							|| real_path_u.contains(".docx")) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Uri uri = Uri.fromFile(new File(real_path));
						intent.setDataAndType(uri, "application/msword");
						INVOKING_OTHER_APP = true;
						mContext.startActivity(intent);
					} else if (real_path_u.contains(".xls")
							|| real_path_u.contains(".xlsx")) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Uri uri = Uri.fromFile(new File(real_path));
						intent.setDataAndType(uri,
								"application/vnd.ms-excel");
						INVOKING_OTHER_APP = true;
						mContext.startActivity(intent);
					} else if (real_path_u.contains(".mp3")
							|| real_path_u.contains(".wav")) {
						// The audio and video branches use CLEAR_TOP and the oneshot/configchange
						// extras instead of the default category and NEW_TASK.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("oneshot", 0);
						intent.putExtra("configchange", 0);
						Uri uri = Uri.fromFile(new File(real_path));
						intent.setDataAndType(uri, "audio/*");
						INVOKING_OTHER_APP = true;
						mContext.startActivity(intent);
					} else if (real_path_u.contains(".mp4")
							|| real_path_u.contains(".3gp")) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("oneshot", 0);
						intent.putExtra("configchange", 0);
						Uri uri = Uri.fromFile(new File(real_path));
						INVOKING_OTHER_APP = true;
						intent.setDataAndType(uri, "video/*");
						mContext.startActivity(intent);
					} else if (real_path_u.contains(".txt")) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Uri uri = Uri.fromFile(new File(real_path));
						intent.setDataAndType(uri, "text/plain");
						INVOKING_OTHER_APP = true;
						mContext.startActivity(intent);
					} else if (real_path_u.contains(".pdf")) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Uri uri = Uri.fromFile(new File(real_path));
						intent.setDataAndType(uri, "application/pdf");
						INVOKING_OTHER_APP = true;
						mContext.startActivity(intent);
					}
				} else {
					// Reached when f_status is null or anything other than "0", for example "1",
					// which sync and delete mark as not downloaded.
					toast("请先下载文档");
				}
			}
		}

		@Override
		public void onClickBackView(int position) {
			mSwipeListView.closeOpenedItems();
		}
	};

	private ProgressDialog mProgressDialog;
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_info);
		HttpAssist.check();
		mContext = this;
		mContentResolver = this.getContentResolver();
		mFileAdapter = new FileAdapter(this);
		// Stores the saved port as a string in the static PreferenceConstants.DEFAULT_WEB_PORT,
		// which every HttpAssist call here passes on; a stored 9090 becomes "9090".
		int webPort = PreferenceUtils.getPrefInt(this, "account_web_port",
				PreferenceConstants.DEFAULT_WEBPORT_INT);
		PreferenceConstants.DEFAULT_WEB_PORT = ((Integer) webPort).toString();
		// Created on the main thread so it can touch the dialog. Upload success dismisses the
		// dialog and re-syncs, so the newly uploaded server file appears in the list.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case DOWNLOAD_SUCCESS:
					toast("文件上传成功");
					mProgressDialog.dismiss();
					synServerInfo();
					break;
				case DOWNLOAD_FAIL:
					toast("文件上传失败");
					mProgressDialog.dismiss();
					break;
				case DOWNLOAD_ING:
					break;
				default:
					break;
				}
			}
		};
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			session_id = bundle.getString("session_id");
		}
		initViews();
		initDate();
		// Upload progress broadcasts arrive here; the matching unregister is in onDestroy.
		IntentFilter intentFilter = new IntentFilter(
				"com.syim.notify.fileuploadinfo");
		registerReceiver(mReceiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
	}

	private void initDate() {
	}

	/**
	 * Both left controls finish the activity, the right button becomes the upload trigger, and the
	 * list shows recent_empty when the adapter has no rows.
	 */
	private void initViews() {
		mTitleView = (TextView) findViewById(R.id.ivTitleName);

		ImageButton mRightFileBtn = (ImageButton) findViewById(R.id.show_right_fragment_btn);
		mRightFileBtn.setBackgroundResource(R.drawable.upload_3x);
		mRightFileBtn.setOnClickListener(this);

		linear_left_btn = (LinearLayout) findViewById(R.id.linear_left_btn);
		linear_left_btn.setOnClickListener(this);
		show_left_fragment_btn = (ImageButton) findViewById(R.id.show_left_fragment_btn);
		show_left_fragment_btn.setOnClickListener(this);

		mSwipeListView = (SwipeListView) findViewById(R.id.recent_listview);
		mSwipeListView.setEmptyView(findViewById(R.id.recent_empty));
		mSwipeListView.setAdapter(mFileAdapter);
		mSwipeListView.setSwipeListViewListener(mSwipeListViewListener);
	}

	private void setHead(final String uid) {
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e("way my", "onResume" + this.toString());
		// The requery below catches up on provider changes missed while the observer was
		// unregistered during pause.
		if (INVOKING_OTHER_APP) {
			INVOKING_OTHER_APP = false;
		}
		mFileAdapter.requery();
		mContentResolver.registerContentObserver(FileProvider.CONTENT_URI,
				true, mFileObserver);
		// The title shows the first dot-separated label of the server name, so "chat.host.example"
		// gives "chat".
		mTitleView.setText("本地文件| "+T.OPENFIRE_SERVERNAME.split("\\.")[0]);
		nowUser = PreferenceUtils.getPrefString(this,
				"account", "") + "@" + T.OPENFIRE_SERVERNAME;
		// Runs after nowUser is assigned because the sync thread reads it.
		synServerInfo();
	}

	/**
	 * Runs on a new thread each call. It removes stale undownloaded rows for this server, then
	 * inserts rows for server files not yet stored, and the provider change triggers the list
	 * refresh.
	 */
	public void synServerInfo() {
		Thread mConnectingThread = new Thread() {
			@Override
			public void run() {
				try {
					String s = Environment.getExternalStorageDirectory()
							+ "/imoveim/";
					PreferenceUtils.getPrefString(
							FileInfoAct.this, "account", "");
					// 从服务器取得文件信息
					String r = HttpAssist.doGet(nowUser, session_id,
							T.OPENFIRE_SERVERNAME, PreferenceConstants.DEFAULT_WEB_PORT);
					Log.e("readfileinfo", r);
					try {
						JSONObject person = (JSONObject) new JSONTokener(r)
								.nextValue();
						JSONArray fileList = person.getJSONArray("fileList");
						// The "'-1'" seed keeps the IN clause from being empty, and each id is
						// quoted by sqlEscapeString. Ids 7 and 9 give "'-1','7','9'".
						String idList = "'-1'";
						for (int i = 0; i < fileList.length(); i++) {
							JSONObject f = (JSONObject) fileList.get(i);
							idList += ","
									+ DatabaseUtils.sqlEscapeString(f
											.getString("id"));
						}
						// With an empty server list, every row for this server is deleted.
						// Otherwise only rows with f_status 1 whose fid the server no longer lists
						// are removed, so downloaded files keep their rows.
						if (idList.equals("'-1'")) {
							mContentResolver.delete(FileProvider.CONTENT_URI,
									"server_url = ?",
									new String[] { T.OPENFIRE_SERVERNAME });
						} else {
							mContentResolver
									.delete(FileProvider.CONTENT_URI,
											"f_status = 1 and server_url = ? and fid not in("
													+ idList + ")",
											new String[] { T.OPENFIRE_SERVERNAME });
						}
						// Collects the fids already stored among the server's ids; this query is
						// not limited by server_url.
						String[] FROM = { "fid" };
						HashMap<String, String> getIdList = new HashMap<String, String>();
						Cursor cursor = mContentResolver.query(
								FileProvider.CONTENT_URI, FROM, "fid in ( "
										+ idList + " ) ", null, null);
						cursor.moveToPosition(-1);
						while (cursor.moveToNext()) {
							String id = cursor.getString(cursor
									.getColumnIndexOrThrow("fid"));
							getIdList.put(id, id);
						}
						cursor.close();
						for (int i = 0; i < fileList.length(); i++) {
							JSONObject f = (JSONObject) fileList.get(i);
							// Only ids missing from the map are inserted, with status 1 (not
							// downloaded). With server ids 7 and 9 and a stored 7, only 9 is
							// added.
							if (getIdList.get(f.getString("id")) == null) {
								addFile(f.getString("id"),
										f.getString("fileName"),
										f.getString("fileUrl"),
										f.getString("fileType"),
										f.getLong("createDate"),
										f.getLong("fileSize"),
										f.getString("creator"),
										f.getInt("fileProperty"),
										T.OPENFIRE_SERVERNAME, 1);
							}
							f.getString("fileName");
						}
					} catch (JSONException e1) {
						// A malformed response stops the loop, but any deletion already done is
						// kept.
						e1.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		mConnectingThread.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the register call in onResume.
		mContentResolver.unregisterContentObserver(mFileObserver);
	}

	/**
	 * Called from FileObserver whenever the provider reports a change.
	 */
	public void updateRoster() {
		mFileAdapter.requery();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.linear_left_btn:
			finish();
		case R.id.show_left_fragment_btn:
			finish();
			break;
		case R.id.show_right_fragment_btn:
			// Upload is offered only when XXService.mXxService exists and reports authenticated;
			// otherwise a wait message is shown.
			if (XXService.mXxService != null
					&& XXService.mXxService.isAuthenticated()) {
				String IMAGE_UNSPECIFIED = "image/*";
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				// 设置你所要选择的文件的类型
				intent.setType(IMAGE_UNSPECIFIED);
				Intent wrapperIntent = Intent.createChooser(intent, null);
				INVOKING_OTHER_APP = true;
				startActivityForResult(wrapperIntent, FILE_RESULT);
			} else {
				toast("帐号正在后台登录，请稍等");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sends the property change to the server, then writes f_property locally. The local update
	 * happens even when the server call throws, because that exception is caught first.
	 */
	public class ChangFileInfo implements Runnable {
		String fid;
		int fproperty;

		public ChangFileInfo(String fid, int fproperty) {
			this.fid = fid;
			this.fproperty = fproperty;
		}

		@Override
		public void run() {
			try {
				HttpAssist.doChangeProperty(this.fid, new Integer(fproperty)
						.toString(), nowUser, session_id, T.OPENFIRE_SERVERNAME,
						PreferenceConstants.DEFAULT_WEB_PORT);
			} catch (Exception e) {
				e.printStackTrace();
			}
			ContentValues values = new ContentValues();
			values.put("fid", fid);
			values.put("f_property", fproperty);
			mContentResolver.update(FileProvider.CONTENT_URI, values,
					"fid = ?", new String[] { fid });
		}
	}

	/**
	 * Set only through downLoadHandler on the main thread; onClickFrontView refuses taps while it
	 * is true.
	 */
	private boolean downloading = false;

	public boolean getDownloading() {
		return downloading;
	}

	public static final int DOWNLOAD_STATUS_START = 0;
	public static final int DOWNLOAD_STATUS_END = 1;
	public static final int DOWNLOAD_STATUS_ERR = 2;

	/**
	 * Handed to HttpAssist.FileInfoDownload and also sent DOWNLOAD_STATUS_ERR when that call
	 * throws. START sets the busy flag, and END or ERR clears it.
	 */
	private Handler downLoadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_STATUS_START:
				downloading = true;
				toast("文件正在下载中");
				break;
			case DOWNLOAD_STATUS_END:
				downloading = false;
				toast("文件下载成功");
				break;
			case DOWNLOAD_STATUS_ERR:
				downloading = false;
				toast("文件下载错误");
				break;
			}
		}
	};

	/**
	 * Downloads on a worker thread, then sets f_status to "0" if a non-empty URL came back and "1"
	 * otherwise; an exception leaves fileUrl null, so it gives "1".
	 */
	public class dowloadFile implements Runnable {
		String fid;
		String ftype;
		String sinfo;

		public dowloadFile(String fid, String ftype, String sinfo) {
			this.fid = fid;
			this.ftype = ftype;
			this.sinfo = sinfo;
		}

		@Override
		public void run() {
			String fileUrl = null;
			try {
				fileUrl = HttpAssist.FileInfoDownload("downloadfile",
						"fileinfo", fid, nowUser, session_id, ftype,
						T.OPENFIRE_SERVERNAME, PreferenceConstants.DEFAULT_WEB_PORT,
						downLoadHandler);
			} catch (Exception e) {
				e.printStackTrace();
				downLoadHandler.sendEmptyMessage(DOWNLOAD_STATUS_ERR);
			}
			ContentValues values = new ContentValues();
			values.put("fid", fid);
			if (TextUtils.isEmpty(fileUrl)) {
				values.put("f_status", "1");
			} else {
				values.put("f_status", "0");
			}
			mContentResolver.update(FileProvider.CONTENT_URI, values,
					"fid = ?", new String[] { fid });
		}
	}

	/**
	 * Reuses one Toast, so a new message replaces the text on screen instead of queueing behind
	 * the old one.
	 */
	public void toast(String message) {
		if (toast != null) {
			toast.setText(message);
		} else {
			toast = Toast.makeText(FileInfoAct.this, message, Toast.LENGTH_SHORT);
		}
		toast.show();
	}

	// 修改文件属性
	public void changFileProperty(final String fid, int fproperty) {
		// Each call starts its own thread, so there is no ordering between several changes to the
		// same file.
		new Thread(new ChangFileInfo(fid, fproperty)).start();
	}

	// 删除服务器文件
	public void doDeleteServerFile(final String fid) {
		new Thread(new deleteServerFile(fid)).start();
	}

	// 下载服务器文件
	public void downloadFile(final String fid, final String ftype,
			final String sinfo) {
		// This method does not check downloading itself; that flag is tested only in
		// onClickFrontView.
		new Thread(new dowloadFile(fid, ftype, sinfo)).start();
	}

	// 删除下载到sdcard上的文件
	public void deleteLocalFile(final String fid, final String ftype,
			final String sinfo) {
		// Runs on the calling thread. Marking f_status 1 makes the row show as not downloaded, and
		// the next sync may delete it if the server no longer lists the fid.
		HttpAssist.deleteFile(fid + "-" + sinfo, ftype);
		ContentValues values = new ContentValues();
		values.put("fid", fid);
		values.put("f_status", "1");
		mContentResolver.update(FileProvider.CONTENT_URI, values,
				"fid = ?", new String[] { fid });
	}

	private Uri addFile(String fid, String file_name, String file_url,
			String file_type, long creat_time, long file_size, String creator,
			int file_property, String server_url, int file_status) {

		ContentValues values = new ContentValues();
		values.put("fid", fid);
		values.put("fname", file_name);
		values.put("f_url", file_url);
		values.put("f_type", file_type);
		values.put("create_time", creat_time);
		values.put("f_property", file_property);
		values.put("creator", creator);
		values.put("server_url", server_url);

		// A negative status leaves f_status out of the insert, so the provider's own default
		// applies.
		if (file_status >= 0) {
			values.put("f_status", file_status);
		}

		Uri returnUri = mContentResolver.insert(FileProvider.CONTENT_URI,
				values);
		return returnUri;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FILE_RESULT) {
			if (null != data) {
				Uri uri = data.getData();
				System.out.println(uri.toString());
				filepath = "";
				filepath = NetUtil.getPath(this, uri);
				// NetUtil.getPath is tried first. Failing that, a content Uri is read through the
				// MediaStore DATA column, and a file Uri through its path.
				if (filepath == null || filepath.length() == 0) {
					if (uri.getScheme().toString().compareTo("content") == 0) {
						String[] proj = { MediaStore.Images.Media.DATA };

						Cursor actualimagecursor = managedQuery(uri, proj,
								null, null, null);

						int actual_image_column_index = actualimagecursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						actualimagecursor.moveToFirst();

						filepath = actualimagecursor
								.getString(actual_image_column_index);
						if (filepath == null) {
							toast("获取文件错误");
							return;
						} else {
							actualimagecursor.close();
						}
					} else if (uri.getScheme().compareTo("file") == 0) {
						filepath = uri.getPath();
					}
				}
				// The dialog is created and shown before the upload thread starts, because
				// mReceiver updates it as soon as progress broadcasts arrive.
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.setMessage("上传文件中，请等待");
				mProgressDialog.setIndeterminate(false);
				mProgressDialog.setMax(100);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setCancelable(true);
				mProgressDialog.show();

				// The result is reported through the fileuploadinfo broadcast; exceptions here are
				// only printed.
				Thread mConnectingThread = new Thread() {
					@Override
					public void run() {
						try {
							String s = Environment.getExternalStorageDirectory() + "/imoveim/";
							String url = filepath;
							File f = new File(url);
							// 上传文件
							HttpAssist.uploadFile(FileInfoAct.this, f, nowUser,
									T.OPENFIRE_SERVERNAME, PreferenceConstants.DEFAULT_WEB_PORT,"documentFile");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				mConnectingThread.start();
			}
		}
		Log.e("FileInfoAct", "requestCode:" + requestCode);
	}

	/**
	 * Passing mainHandler makes onChange run on that handler's thread, which keeps the adapter
	 * requery off the worker threads that write the provider.
	 */
	private class FileObserver extends ContentObserver {
		public FileObserver() {
			super(mainHandler);
		}

		@Override
		public void onChange(boolean selfChange) {
			updateRoster();
			L.i("liweiping", "selfChange" + selfChange);
		}
	}

	// 删除服务器文件
	public class deleteServerFile implements Runnable {
		String fid;
		String serverName;

		public deleteServerFile(String fid) {
			this.fid = fid;
			this.serverName = serverName;
		}

		@Override
		public void run() {
			try {
				HttpAssist.deleteServerFile(fid, nowUser, session_id,
						T.OPENFIRE_SERVERNAME, PreferenceConstants.DEFAULT_WEB_PORT);
			} catch (Exception e) {
				e.printStackTrace();
			}
			ContentValues values = new ContentValues();
			values.put("fid", fid);
			values.put("f_property", "1");
			values.put("create_time", new Date().toString());
			// The local row is removed only when it is undownloaded (f_status 1) for this server,
			// so a downloaded copy keeps its row.
			mContentResolver
					.delete(FileProvider.CONTENT_URI,
							"f_status = 1 and server_url = ? and fid = ?",
							new String[] { T.OPENFIRE_SERVERNAME, fid });
		}
	}

	/**
	 * The rate extra, defaulting to 0, is set as dialog progress. The value 200 signals success,
	 * -100 signals failure, and any other value only moves the bar.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.syim.notify.fileuploadinfo")) {
				int rate = intent.getIntExtra("rate", 0);
				Log.e("rate", "" + rate);
				mProgressDialog.setProgress(rate);
				if (rate == 200) {
					mHandler.sendEmptyMessage(DOWNLOAD_SUCCESS);
				} else if (rate == -100) {
					mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
				}
			}
		}
	};
	// /////////文件下载///////////////
	File rootDir = Environment.getExternalStorageDirectory();
	/**
	 * Fixed defaults used by DownloadFileAsync; its execute arguments are ignored.
	 */
	public String fileName = "test.jpg";
	public String fileURL = "https://images.example/photos/sample.jpg";
	public static final String LOG_TAG = "test";

	/**
	 * dirName is joined to rootDir as a string, so it needs a leading slash: "/imoveim/fileinfo"
	 * gives rootDir/imoveim/fileinfo, and mkdirs also creates any missing parents.
	 */
	public void checkAndCreateDirectory(String dirName) {
		File new_dir = new File(rootDir + dirName);
		if (!new_dir.exists()) {
			new_dir.mkdirs();
		}
	}

	/**
	 * Stores the dialog in mProgressDialog so DownloadFileAsync can update it; any other id gets
	 * null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_DOWNLOAD_PROGRESS:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("Downloading file...");
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setMax(100);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();
			return mProgressDialog;
		default:
			return null;
		}
	}

	/**
	 * Shows the progress dialog, streams fileURL into /imoveim/fileinfo/fileName, publishes
	 * percentages and dismisses the dialog when done.
	 */
	class DownloadFileAsync extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_DOWNLOAD_PROGRESS);
		}

		@Override
		protected String doInBackground(String... aurl) {
			int count;
			try {

				URL u = new URL(fileURL);
				HttpURLConnection c = (HttpURLConnection) u.openConnection();
				c.setRequestMethod("GET");
				c.setDoOutput(true);
				c.connect();
				int lenghtOfFile = c.getContentLength();

				FileOutputStream f = new FileOutputStream(new File(rootDir
						+ "/imoveim/fileinfo/", fileName));

				InputStream in = c.getInputStream();

				byte[] buffer = new byte[1024];
				long total = 0;

				while ((count = in.read(buffer)) > 0) {
					total += count;
					// Percent is total*100 divided by the content length; 512 of 2048 bytes gives
					// 25.
					publishProgress("" + (int) ((total * 100) / lenghtOfFile));
					f.write(buffer, 0, count);
				}
				f.close();

			} catch (Exception e) {
				// Failures are only logged, and the task always returns null.
				Log.d(LOG_TAG, e.getMessage());
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			Log.d(LOG_TAG, progress[0]);
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String unused) {
			dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
		}
	}
}
