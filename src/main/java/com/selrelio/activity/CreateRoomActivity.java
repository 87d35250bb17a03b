/*
 * Screen for picking contacts to start a new group chat, or to invite more contacts into an
 * existing room when the intent data holds a room JID, optionally with start and end dates for a
 * note. onCreate reads the intent, loads any stored dates for the room from NoteProvider and fills
 * the contact list through CreateRoomAdapter, while the XXService binding follows window focus.
 * The action button runs createOrUpdateRoom, which validates the selection and name on the UI
 * thread, posts CREATE_START, then calls the service from a worker thread. Results come back as
 * messages to handler, which stops the 30-second watchdog, closes the wait dialog and shows a
 * toast; on success the worker sets RESULT_OK and finishes the activity.
 */
package com.selrelio.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.example.syim.R;
import com.galrivex.myviews.ClearEditText;
import com.selrelio.adapter.CreateRoomAdapter;
import com.selrelio.adapter.MyLetterListView;
import com.selrelio.db.NoteProvider;
import com.selrelio.fragment.BookFragment;
import com.selrelio.service.IConnectionStatusCallback;
import com.selrelio.service.XXService;
import com.selrelio.ui.emoji.EmojiKeyboard;
import com.selrelio.ui.view.CustomDialog;
import com.selrelio.ui.xlistview.MsgListView;
import com.selrelio.util.L;
import com.selrelio.util.NetUtil;
import com.selrelio.util.PreferenceUtils;
import com.selrelio.util.SoundMeter;
import com.selrelio.util.T;
import com.selrelio.util.TimeUtil;
import com.selrelio.util.ToastSimpleUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smackx.muc.MultiUserChat;

public class CreateRoomActivity extends LockAct implements
		OnTouchListener, OnClickListener, IConnectionStatusCallback {
	/**
	 * External storage root with a trailing slash, evaluated once when the class loads.
	 */
	private static final String ROOT_PATH = Environment
			.getExternalStorageDirectory().toString() + "/";
	/**
	 * Message codes for handler: CREATE_START opens the wait dialog and starts the watchdog, while
	 * CREATE_SUCCESS, CREATE_FAIL and the two UPDATE codes below close them and show a toast.
	 */
	private static final int CREATE_FAIL = 0x00;
	private static final int CREATE_SUCCESS = 0x01;
	private static final int CREATE_START = 0x02;

	private static final int UPDATE_FAIL = 0x03;
	private static final int UPDATE_NONE = 0x04;
	
	public static final int RESULT_CAPTURE_RECORDER_SOUND = 8887;
	
	public static final int FILE_RESULT = 1300;
	public static final int CAMERA_RESULT = 8888; // 调用照相机返回码
	public static final int REQUEST_CODE_TAKE_VIDEO = CAMERA_RESULT + 1; // 录制视频
	public static final String INTENT_EXTRA_USERNAME = ChatActivity.class
			.getName() + ".username";
	/**
	 * 是否是创建房间或者用户
	 */
	private int type = -1;
	/**
	 * Values of type: TYPE_ADDUSER when the intent data holds a room JID, TYPE_CREATE otherwise;
	 * the mode picks the button label, the limits in createOrUpdateRoom and the success toast.
	 */
	private final int TYPE_CREATE = 0;
	private final int TYPE_ADDUSER = 1;

	/**
	 * Replaced in onCreate by the IS_ADMIN extra, which may be null; "1" locks the name field,
	 * while null leaves it editable.
	 */
	String is_admin = "0";

	public static final String CURRENT_WORKSLIST = "CURRENT_WORKSLIST";
	private Activity mContext;

	private InputMethodManager mInputMethodManager;

	private ListView mListView;

	private RelativeLayout mBottom;

	private ImageButton mFaceSwitchBtn;

	private ImageView chatting_mode_btn;

	// for bottom choice
	private LinearLayout linear_left_btn;

	private LinearLayout linear_right_btn;

	private Button search_user_btn;

	private Button mSendMsgBtn;
	private Button mSendMsgChartBtn;

	private TextView textview_create_room;
	private ClearEditText edit_create_room_name;

	private CreateRoomAdapter mCreateRoomAdapter;

	private ContentResolver mContentResolver = null;
	boolean mCreateNote = false;
	private LinearLayout selectEndDate_layout;
	private LinearLayout selectStartDate_layout;

	EditText etStartTime;
	EditText etEndTime;

	private XXService mXxService;
	private WindowManager.LayoutParams mWindowNanagerParams;
	private TextView mTitleNameView;
	private ImageView mTitleStatusView;

	private MsgListView mMsgListView;

	/**
	 * Contacts passed in the userList extra, each id mapped to itself; handed to the adapter as
	 * the initial checked selection once the service connects.
	 */
	HashMap<String, String> userHashMap = new HashMap<String, String>();
	/**
	 * The same ids kept as the room's existing members: the worker skips them when building the
	 * invite list, and the invite limit counts them.
	 */
	HashMap<String, String> userHashMap_Pre = new HashMap<String, String>();
	 private MyLetterListView letterlistViewForFriend= null;
		/**
		 * Maps an index letter to a list position; onCreate replaces it with the adapter's index
		 * after requery, and the letter bar reads it to scroll the list.
		 */
		HashMap<String, Integer> alphaIndex=new HashMap<String, Integer>();
		List<String> user_array = new ArrayList<String>();

		
		Handler handler_letter;

		BookFragment.OverlayThread overlayThread;
	 
	 /**
	  * Replaces only the list; userHashMap and userHashMap_Pre keep what onCreate built from the
	  * intent.
	  */
	 public void setUser_array(List<String> user_array) {
			this.user_array = user_array;
		}

	CustomDialog clashDialog1;

	private Dialog mGetCodeDialog;

	private ConnectionOutTimeProcess mLoginOutTimeProcess;

	/**
	 * Watchdog thread: once started it polls every 10 ms, and after more than 30000 ms it posts
	 * CREATE_FAIL on every pass until stop clears running, which the handler's CREATE_FAIL branch
	 * does.
	 */
	class ConnectionOutTimeProcess implements Runnable {
		public boolean running = false;
		private long startTime = 0;
		private Thread thread = null;

		public void run() {
			while (running) {
				if (System.currentTimeMillis() - startTime > 30000) {
					handler.sendEmptyMessage(CREATE_FAIL);
				}
				try {
					Thread.sleep(10);
				} catch (Exception e) {
				}
			}
		}

		/**
		 * Sets running and the start time before the thread starts, so the first poll already sees
		 * the fresh start time; the handler only calls this while running is false.
		 */
		public void start() {
			thread = new Thread(this);
			running = true;
			startTime = System.currentTimeMillis();
			thread.start();
		}

		/**
		 * Only clears the flag; the thread sees it on its next pass, within about 10 ms, and
		 * returns. Dropping the reference does not interrupt it.
		 */
		public void stop() {
			this.running = false;
			this.thread = null;
			this.startTime = 0;
		}
	}

	private File mPhotoFile;

	private LinearLayout root_layout;

	private ArrayList<String> currWorksList;

	Uri cameraVideoURI = null;

	private String filepath = "";

	/**
	 * unbindService throws IllegalArgumentException when the connection is not bound, which can
	 * happen because focus changes and onDestroy may both call this; the error is only logged.
	 */
	private void unbindXMPPService() {
		try {
			unbindService(mServiceConnection);
		} catch (IllegalArgumentException e) {
			L.e("Service wasn't bound!");
		}
	}

	/**
	 * The room JID goes into the intent data; BIND_AUTO_CREATE starts XXService if needed, and
	 * mServiceConnection receives the binder.
	 */
	private void bindXMPPService() {
		Intent mServiceIntent = new Intent(this, XXService.class);
		Uri chatURI = Uri.parse(mWithJabberID);
		mServiceIntent.setData(chatURI);
		bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Reads the intent first, because mWithJabberID drives the note lookup, the mode and the name
	 * field. For example, data "Team_ab12@server" becomes "team_ab12@server": the note query uses
	 * "team_ab12" and the name field shows "team". The network toast and the adapter requery come
	 * last, after every view and listener is in place.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		mGetCodeDialog = com.selrelio.util.DialogUtil.getDialog(this,
				"正在创建群聊,请等待");
		mLoginOutTimeProcess = new ConnectionOutTimeProcess();

		Intent intent = getIntent();
		currWorksList = intent.getStringArrayListExtra(CURRENT_WORKSLIST);
		// Each id from the extra is put into both maps, so on entry every passed contact counts as
		// both selected and already a member.
		user_array = intent.getStringArrayListExtra("userList");
		
		if(user_array!=null){
			for(int i=0;i<user_array.size();i++){
				String uid = user_array.get(i);
				userHashMap.put(uid, uid);
				userHashMap_Pre.put(uid, uid);
			}
		}
		
		String create_note = intent.getStringExtra("CREATE_NOTE");

		is_admin = intent.getStringExtra("IS_ADMIN");

		// Lowercased before it is split for the note query, the name field and the room name; an
		// empty data string selects create mode below.
		mWithJabberID = getIntent().getDataString().toLowerCase();

		setContentView(R.layout.create_room_fragment);
		selectEndDate_layout = (LinearLayout) findViewById(R.id.selectEndDate_l);
		selectStartDate_layout = (LinearLayout) findViewById(R.id.selectDate_l);
		mContentResolver = this.getContentResolver();

		etStartTime = (EditText) findViewById(R.id.et_start_time);
		etEndTime = (EditText) findViewById(R.id.et_end_time);

		String s = null;
		String e = null;

		// Looks up the stored note for this room by the part of the JID before '@'; only the first
		// row is read.
		Cursor cursor = mContentResolver
				.query(NoteProvider.CONTENT_URI,
						NOTE_QUERY,
						"jid = ?",
						new String[] { mWithJabberID.split("@")[0] },
						null);
		if (cursor.moveToFirst()) {
			cursor.getString(cursor.getColumnIndex("jid"));
			long NoteStartDate = cursor.getLong(cursor
					.getColumnIndex("start_date"));
			long NoteEndDate = cursor
					.getLong(cursor.getColumnIndex("end_date"));

			// A start date of 0 or less counts as no stored note, which leaves s and e null so the
			// defaults below apply.
			if (NoteStartDate > 0) {
				s = TimeUtil.getYYYYMMDD(NoteStartDate);
				e = TimeUtil.getYYYYMMDD(NoteEndDate);
			}
		}
		cursor.close();

		// Only the exact string "TRUE" turns on note mode; any other value or a missing extra
		// hides both date rows and keeps mCreateNote false, so the worker sends empty dates.
		if (create_note != null && create_note.equals("TRUE")) {
			mCreateNote = true;

			selectEndDate_layout.setVisibility(View.VISIBLE);
			selectStartDate_layout.setVisibility(View.VISIBLE);

			etStartTime.setOnTouchListener(this);
			etEndTime.setOnTouchListener(this);

			if (s != null) {
				etStartTime.setText(s);
				etEndTime.setText(e);
			} else {
				// Defaults to today and the next day: 1000*60*60*24 = 86,400,000 ms is added to
				// the current time before formatting.
				etStartTime.setText(sd_yyyy_mm_dd.format(new Date()));
				etEndTime.setText(sd_yyyy_mm_dd.format(new Date().getTime()
						+ 1000 * 60 * 60 * 24));
			}

		} else {

			selectStartDate_layout.setVisibility(View.GONE);
			selectEndDate_layout.setVisibility(View.GONE);
		}

		// setUserHashMap receives the intent's contacts with an empty second argument before the
		// list is bound; the checked selection itself is set later, in onServiceConnected.
		mCreateRoomAdapter = new CreateRoomAdapter(this);
		mCreateRoomAdapter.setOnSelectionListener(selectionListener);
		mCreateRoomAdapter.setUserHashMap(userHashMap, "");

		mListView = (ListView) findViewById(R.id.roster_listview);

		mListView.setAdapter(mCreateRoomAdapter);
		
		letterlistViewForFriend=(MyLetterListView)findViewById(R.id.myLetterListView2);
		// Letters missing from alphaIndex are ignored, so touching a letter with no contacts
		// leaves the list where it is.
		letterlistViewForFriend.setOnTouchingLetterChangedListener(new MyLetterListView.OnTouchingLetterChangedListener() {
			
			@Override
			public void onTouchingLetterChanged(final String s) {
				System.out.println(s);
				
				if(alphaIndex.get(s) != null){
					int position = alphaIndex.get(s);
					mListView.setSelection(position);
				}
			}
		});

		textview_create_room = (TextView) findViewById(R.id.textview_create_room);
		edit_create_room_name = (ClearEditText) findViewById(R.id.edit_create_room_name);
		edit_create_room_name.setOnFocusChangeListener(focusChangeListeners);

		
		ImageButton exit_bt = (ImageButton) findViewById(R.id.return_fragment_btn);
		// The back button and the left bar both report RESULT_OK with the extra return=ok, the
		// same result that a successful create or update sends.
		exit_bt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("return", "ok");
				setResult(RESULT_OK, intent);
				CreateRoomActivity.this.finish();
			}
		});

		linear_left_btn = (LinearLayout) findViewById(R.id.linear_left_btn);
		linear_left_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("return", "ok");
				setResult(RESULT_OK, intent);
				CreateRoomActivity.this.finish();
			}
		});

		Button del_bt = (Button) findViewById(R.id.del_task);
		del_bt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		TextView mTitleView = (TextView) findViewById(R.id.ivTitleName);
		mTitleView.setText(R.string.create_room_fragment_title);

		search_user_btn = (Button) findViewById(R.id.search_user_btn);
		search_user_btn.setVisibility(View.VISIBLE);

		// A non-empty room JID means the room already exists, so the button invites and type
		// becomes TYPE_ADDUSER; otherwise the delete button is hidden and the button creates.
		if (mWithJabberID != null && mWithJabberID.length() != 0) {
			search_user_btn.setText("邀请");
			type = TYPE_ADDUSER;
		} else {
			del_bt.setVisibility(View.GONE);
			search_user_btn.setVisibility(View.VISIBLE);
			search_user_btn.setText("创建");
			type = TYPE_CREATE;
		}
		if (mWithJabberID != null && mWithJabberID.length() > 0) {
			// Shows the text before '@' and then before the first '_', so "team_ab12@server" gives
			// "team"; createOrUpdateRoom still sends the full local part as the room name.
			edit_create_room_name.setText(mWithJabberID.split("@")[0].split("_")[0]);
		} else {
			edit_create_room_name.setText("");
		}

		// Three cases: "1" disables renaming and labels the button for deleting the group; null
		// keeps the name editable; any other value disables it. Both non-"1" cases label the
		// button for leaving.
		if (is_admin != null  && is_admin.equals("1")) {
			edit_create_room_name.setEnabled(false);
			del_bt.setText("删除讨论组");
		} else if(is_admin == null){
			edit_create_room_name.setEnabled(true);
			del_bt.setText("退出讨论组");
		}else{
			edit_create_room_name.setEnabled(false);
			del_bt.setText("退出讨论组");
		}
		
		search_user_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				createOrUpdateRoom();
			}
		});

		

		// A network state of 0 is treated as offline here and in createOrUpdateRoom; the screen
		// still loads.
		if (NetUtil.getNetworkState(this)==0) {
			Toast toast = Toast.makeText(this, "当前无网络，请检查您的网络设置！",1);
			toast.show();
		}
		// alphaIndex is read from the adapter only after requery has run.
		mCreateRoomAdapter.requery();
		alphaIndex = mCreateRoomAdapter.getAlphaIndex();
	}
	
	/**
	 * Validation and the room name are settled on the UI thread. Only after startRequest posts
	 * CREATE_START does a worker thread call XXService, so each early return leaves no dialog or
	 * watchdog running. Creating needs 1 to 50 selected contacts. Inviting needs at least one and
	 * is refused when userHashMap_Pre.size() + selection.size() exceeds 51; for example, 10
	 * existing members plus 42 selected gives 52 and is rejected.
	 */
	public void createOrUpdateRoom() {

		if (NetUtil.getNetworkState(this) == 0) {
			ToastSimpleUtil.showShort(this, "当前无网络，请检查您的网络设置");
		} else {

			String tishi = null;
			if (type == TYPE_CREATE) {
				tishi = "正在创建群聊,请等待";
				// The dialog is rebuilt on each press so its text matches the mode; it is shown
				// only when CREATE_START arrives.
				mGetCodeDialog = com.selrelio.util.DialogUtil.getDialog(this, tishi);
				if (mCreateRoomAdapter.selection.size() < 1) {
					ToastSimpleUtil.showShort(this, "至少选择一个联系人");
					return;
				}

				if (mCreateRoomAdapter.selection.size() > 50) {
					ToastSimpleUtil.showShort(this, "群聊最多" + 50 + "人");
					return;
				}

			} else {
				tishi = "正在修改群聊,请等待";
				mGetCodeDialog = com.selrelio.util.DialogUtil.getDialog(this, tishi);
				// An empty selection in invite mode returns without a toast.
				if (mCreateRoomAdapter.selection.size() < 1) {
					return;
				}

				if (userHashMap_Pre.size() + mCreateRoomAdapter.selection.size() > 51) {
					ToastSimpleUtil.showShort(this, "群聊最多" + 50 + "人");
					return;
				}

			}

			final String gn = edit_create_room_name.getText().toString().trim();
			// Allows 1 to 10 characters, each a lowercase ASCII letter, a digit or a CJK ideograph
			// in U+4E00 to U+9FA5; uppercase letters, spaces and symbols fail.
			String regEx = "^[a-z0-9\\u4E00-\\u9FA5]{1,10}$";
			String groupName = gn;
			

			// In invite mode the typed name is ignored and the existing room's local part, suffix
			// included, is used, so neither the pattern nor the duplicate check applies.
			if (mWithJabberID != null && mWithJabberID.length() > 0) {
				groupName = mWithJabberID.split("@")[0];
			} else if (!gn.matches(regEx)) {
				ToastSimpleUtil.showShort(this, "注意：只能输入中文，数字，小写字母，长度1-10,无空格");
				return;
			} else {
				// Exact match against the names passed in CURRENT_WORKSLIST; when that extra is
				// missing, no duplicate check happens.
				if (currWorksList != null && currWorksList.contains(groupName)) {
					ToastSimpleUtil.showShort(this, "该会议室名称已存在，换一个更有意义的呗！");
					return;
				}
			}

			startRequest();

			// Copied into a final local so the anonymous thread can capture it.
			final String gname = groupName;
			new Thread() {

				public void run() {

					HashMap<String, String> roomConf = new HashMap<String, String>();

					String nowUserList = "";

					HashMap<String, String> rlist = mCreateRoomAdapter.selection;
					Set<String> keys = rlist.keySet();
					// Builds a comma-joined list of the selected ids that were not members before;
					// for example, selection {a, b, c} with a already present gives "b,c".
					for (Iterator<String> it = keys.iterator(); it.hasNext();) {
						String s = it.next();

						if (userHashMap_Pre.get(s) != null)// 以前存在的用户
							continue;

						// No comma before the first id, one before each later id.
						String d = nowUserList.length() == 0 ? "" : ",";
						nowUserList += d + s;
					}

					// 创建日程的话
					String startDate = "";
					String endDate = "";
					// Dates are sent only in note mode, as the yyyy-MM-dd text from the two
					// fields; otherwise both stay empty.
					if (mCreateNote) {
						startDate = etStartTime.getText().toString();
						endDate = etEndTime.getText().toString();
					}

					if (mWithJabberID != null && mWithJabberID.length() > 0) {

						// When every selected contact is already a member, UPDATE_NONE is posted
						// instead of calling the service.
						if (TextUtils.isEmpty(nowUserList)) {
							handler.sendEmptyMessage(UPDATE_NONE);

						} else {

							// The subject has the form name|start|end, so room "team_ab12" gives
							// "team|<start>|<end>"; with no start date it is cleared to empty.
							String subject = gname.split("_")[0] + "|"
									+ startDate + "|" + endDate;
							if (startDate == null || startDate.length() == 0)
								subject = "";
							if (mXxService.updateRoomAdmin(gname, subject,
									nowUserList.split(","), mCreateNote) == true) {
								// On success the worker posts CREATE_SUCCESS for the toast, then
								// sets the result and finishes the activity from this background
								// thread.
								endRequest();
								Intent intent = new Intent();
								intent.putExtra("return", "ok");
								setResult(RESULT_OK, intent);
								CreateRoomActivity.this.finish();
							} else {
								handler.sendEmptyMessage(UPDATE_FAIL);

							}
						}
					} else {
						// When no selected contact is new, nowUserList is empty and "".split(",")
						// yields a one-element array holding an empty string, which is what the
						// service receives.
						MultiUserChat mu = mXxService.createRoomMy(gname, "",
								roomConf, nowUserList.split(","), mCreateNote,
								startDate, endDate);

						// A null MultiUserChat is the failure signal and posts CREATE_FAIL.
						if (mu != null)
						{
							endRequest();

							Intent intent = new Intent();
							intent.putExtra("return", "ok");
							setResult(RESULT_OK, intent);
							CreateRoomActivity.this.finish();
						} else {
							handler.sendEmptyMessage(CREATE_FAIL);
						}
					}

				}
			}.start();

		}
	}

	/**
	 * Both helpers only post messages, so the worker can call them; the dialog and the watchdog
	 * change on the handler's thread.
	 */
	private void startRequest() {
		handler.sendEmptyMessage(CREATE_START);
	}

	private void endRequest() {
		handler.sendEmptyMessage(CREATE_SUCCESS);
	}

	/**
	 * Builds a NoteProvider row where the note name fills both jid and alias and the two longs go
	 * unchanged into start_date and end_date; other columns get fixed defaults such as 0, empty
	 * strings, Subscription "both" and startchat "A".
	 */
	private ContentValues getContentValuesForNote(String noteName,
			long startdate, long enddate) {
		ContentValues values = new ContentValues();
		values.put("jid", noteName);
		values.put("alias", noteName);
		values.put("status_mode", 0);
		values.put("status_message", "");

		values.put("roster_group", "");
		values.put("my_jid", 0);
		values.put("Subscription", "both");
		values.put("startchat", "A");

		values.put("start_date", startdate);
		values.put("end_date", enddate);

		values.put("note_type", 0);
		values.put("note_status", 0);
		values.put("create_date", 0);
		values.put("creator", "");
		values.put("note_property", 0);

		return values;
	}

	private static final String[] PROJECTION_FROM = new String[] { "_id",
			"date", "from_me", "jid",
			"message", "read", "pid",
			"file_rate", "file_type", };
	
	

	/**
	 * The first time the name field gains focus, atuoFlag becomes false for good; losing focus
	 * does not restore it.
	 */
	private View.OnFocusChangeListener focusChangeListeners = new View.OnFocusChangeListener() {

		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus)
				atuoFlag = false;
			
		}

	};
	
	/**
	 * True until the user focuses the name field; while true, each selection change overwrites the
	 * name with the adapter's default.
	 */
	private boolean atuoFlag  = true;

	private CreateRoomAdapter.OnSelectionListener selectionListener = new CreateRoomAdapter.OnSelectionListener() {

		@Override
		public void onSelection(int selected) {
			// fill in the adapter's default room name until the user edits the name
			if (atuoFlag) {
				String name = mCreateRoomAdapter.getDefRoomName();
				if (!TextUtils.isEmpty(name)) {
					edit_create_room_name.setText(name);
					// Puts the cursor after the filled-in name.
					edit_create_room_name.setSelection(name.length());
				}
			}
		}
	};

	public void addFriend(String jid) {

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	private Handler handler;

	{
		// Created in an instance initializer, so it binds to the main thread that constructs the
		// activity, and every message code runs there even when the worker or the watchdog posts
		// it.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				String tishi;

				switch (msg.what) {
				// The failure and empty-update branches stop the watchdog only while it runs,
				// close the dialog if it is showing, and leave the activity open for another try.
				case CREATE_FAIL:
					if (mLoginOutTimeProcess != null
							&& mLoginOutTimeProcess.running == true)
						mLoginOutTimeProcess.stop();
					if (mGetCodeDialog != null && mGetCodeDialog.isShowing())
						mGetCodeDialog.dismiss();

					tishi = "创建失败！！！";

					T.showShort(CreateRoomActivity.this, tishi);
					break;
				case UPDATE_FAIL:
					if (mLoginOutTimeProcess != null
							&& mLoginOutTimeProcess.running == true)
						mLoginOutTimeProcess.stop();
					if (mGetCodeDialog != null && mGetCodeDialog.isShowing())
						mGetCodeDialog.dismiss();

					tishi = "修改失败！！！";

					T.showShort(CreateRoomActivity.this, tishi);
					break;
				case UPDATE_NONE:
					
					tishi = "没有选中好友";

					T.showShort(CreateRoomActivity.this, tishi);
					
					if (mLoginOutTimeProcess != null
							&& mLoginOutTimeProcess.running == true)
						mLoginOutTimeProcess.stop();
					if (mGetCodeDialog != null && mGetCodeDialog.isShowing())
						mGetCodeDialog.dismiss();

					break;
				case CREATE_SUCCESS:
					if (mLoginOutTimeProcess != null
							&& mLoginOutTimeProcess.running == true)
						mLoginOutTimeProcess.stop();
					if (mGetCodeDialog != null && mGetCodeDialog.isShowing())
						mGetCodeDialog.dismiss();

					tishi = null;
					// The text depends on type, not on the message code, because create and update
					// both post CREATE_SUCCESS.
					if (type == TYPE_CREATE) {
						tishi = "创建成功！！！";
					} else {
						tishi = "邀请成功！！！";
					}
					T.showShort(CreateRoomActivity.this, tishi);
					break;

				case CREATE_START:

					// Starts the watchdog only when it is not already running, so a repeated
					// CREATE_START keeps a single watchdog thread.
					if (mLoginOutTimeProcess != null
							&& mLoginOutTimeProcess.running == false)
						mLoginOutTimeProcess.start();
					if (mGetCodeDialog != null && !mGetCodeDialog.isShowing())
						mGetCodeDialog.show();

					break;
				}
			}
		};
	}

	/**
	 * when network changes
	 */
	public void connectionStatusChanged(int connectedState, String reason) {

	}

	public void sendfileStatusChanged(int operateType, String fileName,
			String packetId, int rate) {

	}

	/**
	 * On connect, the service reference is stored and this activity is registered for callbacks.
	 * If the service is not yet authenticated, a login is sent with the account, password and
	 * server saved in preferences. The intent's contacts are then applied as the adapter's
	 * selection, so they appear checked only after binding.
	 */
	ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mXxService = ((XXService.XXBinder) service).getService();
			mXxService.registerConnectionStatusCallback(CreateRoomActivity.this);

			if (!mXxService.isAuthenticated()) {
				String usr = PreferenceUtils.getPrefString(CreateRoomActivity.this,
						"account", "");
				String password = PreferenceUtils.getPrefString(
						CreateRoomActivity.this, "password", "");
				String serverId = PreferenceUtils.getPrefString(CreateRoomActivity.this,
						"server", "");
				mXxService.Login(usr, password, serverId);// 发送登录请求
			}

			// Applies the intent's contacts as the checked selection and loads the downloaded
			// avatars before redrawing.
			if (mXxService != null && mCreateRoomAdapter != null) {
				mCreateRoomAdapter.setSelection(userHashMap);
				mCreateRoomAdapter.SetupImageList(mXxService
						.getDownloadUserPic());

				mCreateRoomAdapter.notifyDataSetChanged();
			}

		}

		// Unregisters the callback and drops the service reference; downloadPic then skips image
		// updates.
		public void onServiceDisconnected(ComponentName name) {
			mXxService.unRegisterConnectionStatusCallback();
			mXxService = null;
		}
	};

	/**
	 * Unbinds only while the window still has focus, since losing focus has already unbound. It
	 * then stops and drops the watchdog, so later handler messages skip it through their null
	 * checks.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (hasWindowFocus())
			unbindXMPPService();

		if (mLoginOutTimeProcess != null) {
			mLoginOutTimeProcess.stop();
			mLoginOutTimeProcess = null;
		}
	}

	/**
	 * Binding follows window focus: each gain binds and each loss unbinds, so any window that
	 * takes focus from the activity, such as a dialog, causes an unbind and then a rebind when it
	 * closes.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
			bindXMPPService();
		else
			unbindXMPPService();
	}

	/**
	 * Service callback that reloads the adapter's avatar list only while the service is bound.
	 */
	@Override
	public void downloadPic(String result) {
		if (mXxService != null) {
			mCreateRoomAdapter.SetupImageList(mXxService.getDownloadUserPic());
		}
	}

	/**
	 * Projection for the note lookup in onCreate; as an instance field it is set before onCreate
	 * runs.
	 */
	String[] NOTE_QUERY = new String[] { "jid",
			"alias", "start_date", "end_date" };

	
	@Override
	public void onClick(View v) {

	}

	private SoundMeter mSensor;
	
	private TextView mBtnRcd;
	private ImageView volume;

	/**
	 * Uses the same yyyy-MM-dd shape that the date dialog writes, so default and picked dates read
	 * alike.
	 */
	DateFormat sd_yyyy_mm_dd = new SimpleDateFormat("yyyy-MM-dd");

	
	/**
	 * Opens the picker on ACTION_DOWN and returns true for every event, so the fields never handle
	 * touches on their own. The picker starts at the current date and time; only the date is read
	 * back, and the time picker value is ignored.
	 */
	@Override
	public boolean onTouch(final View v, MotionEvent event) {

		if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			View view = View.inflate(this, R.layout.date_time_dialog, null);
			final DatePicker datePicker = (DatePicker) view
					.findViewById(R.id.date_picker);
			final TimePicker timePicker = (TimePicker) view
					.findViewById(R.id.time_picker);

			builder.setView(view);

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			datePicker.init(cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
					null);
			timePicker.setIs24HourView(true);
			timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

			if (v.getId() == R.id.et_start_time) {

				final int inType = etStartTime.getInputType(); // backup the input
															// type
				etStartTime.setInputType(InputType.TYPE_NULL); // disable soft
															// input
				etStartTime.onTouchEvent(event); // call native handler
				etStartTime.setInputType(inType); // restore input type

				etStartTime.setSelection(etStartTime.getText().length());

				builder.setTitle("选取起始时间");
				builder.setPositiveButton("确  定",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								StringBuffer sb = new StringBuffer();
								// DatePicker months start at 0, hence the +1; %02d pads the value,
								// so month index 2 and day 5 become "-03-05".
								sb.append(String.format("%d-%02d-%02d",
										datePicker.getYear(),
										datePicker.getMonth() + 1,
										datePicker.getDayOfMonth()));

								etStartTime.setText(sb);
								// After the start date is picked, focus moves to the end field.
								etEndTime.requestFocus();
								dialog.cancel();
							}
						});
			} else if (v.getId() == R.id.et_end_time) {

				final int inType = etEndTime.getInputType(); // backup the input
															// type
				etEndTime.setInputType(InputType.TYPE_NULL); // disable soft
															// input
				etEndTime.onTouchEvent(event); // call native handler
				etEndTime.setInputType(inType); // restore input type

				etEndTime.setSelection(etEndTime.getText().length());

				builder.setTitle("选取结束时间");
				builder.setPositiveButton("确  定",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								StringBuffer sb = new StringBuffer();
								sb.append(String.format("%d-%02d-%02d",
										datePicker.getYear(),
										datePicker.getMonth() + 1,
										datePicker.getDayOfMonth()));
								etEndTime.setText(sb);
								dialog.cancel();
							}
						});
			}

			Dialog dialog = builder.create();
			dialog.show();

		}
		return true;

	}

	DateFormat sdfall = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	private EmojiKeyboard mFaceRoot;
	private ViewPager mFaceViewPager;
	private List<String> mFaceMapKeys;
	
	
	private int mCurrentPage = 0;

	private boolean mIsFaceShow = false;
	/**
	 * Null until onCreate stores the lowercased intent data; an empty value means create mode.
	 */
	private String mWithJabberID = null;
	
	
	
	
	
	private boolean btn_vocie = false; // 设置缺省为false,设置默认语音图标
	private boolean showSelectBar = false;
	
	
	ListAdapter adapter = null;
	
}
