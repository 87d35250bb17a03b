package com.selrelio.activity;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.syim.R;
import com.selrelio.adapter.ChatAdapter;
import com.selrelio.app.XXApp;
import com.selrelio.db.ChatProvider;
import com.selrelio.db.RosterProvider;
import com.selrelio.db.WorkProvider;
import com.selrelio.service.XXService;
import com.selrelio.ui.emoji.EmojiKeyboard;
import com.selrelio.ui.xlistview.MsgListView;
import com.selrelio.util.FileUtil;
import com.selrelio.util.ForwardInfo;
import com.selrelio.util.ForwardInfoUtil;
import com.selrelio.util.IdEntityUtil;
import com.selrelio.util.L;
import com.selrelio.util.SoundMeter;
import com.selrelio.util.T;
import com.selrelio.util.XMPPHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 聊天界面：与一个好友或一个会议室（jid 含 @conference.）的会话。
 * intent 的 data 为对方 jid，INTENT_EXTRA_USERNAME 为显示的名字，now_user 为用哪个账号聊；
 * 没有 now_user 时用登录中的主账号。
 */
public class ChatActivity extends BindServiceActivity implements View.OnClickListener {

	public static final String INTENT_EXTRA_USERNAME = ChatActivity.class.getName() + ".username";

	/** 正在显示的聊天界面 */
	public static ChatActivity CHAT_ACTIVITY = null;

	private static final String[] FROM = { "_id", "date", "from_me", "jid", "message", "read",
			"pid", "file_type", "file_name", "file_size", "file_rate", "voice_status", "from_jid",
			"owner_jid" };

	private static final int REQUEST_AT = 1;
	private static final int REQUEST_PICTURE = 2;
	private static final int REQUEST_FILE = 3;
	/** AtSelectContacts 返回的结果码 */
	private static final int RESULT_AT = 167;

	private String mWithJabberID;
	private boolean isGroup;
	private MsgListView mMsgListView;
	private ChatAdapter mChatAdapter;
	private EditText mInput;
	private Button mVoiceButton;
	private EmojiKeyboard mFacePanel;
	private View mMorePanel;
	private SoundMeter mSensor = new SoundMeter();
	private String mVoiceName;
	private long mVoiceStart;
	private Handler mHandler = new Handler();
	/** 本条消息 @ 了的人 */
	private List<String> mAtList = new ArrayList<String>();
	/** 从图片查看等界面回来时停在原来的位置，-1 为跟随最新消息 */
	private int mRememberedPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWithJabberID = getIntent().getDataString();
		if (nowEntity == null) {
			nowEntity = IdEntityUtil.getLoginedMainIdEntity(getContentResolver());
		}
		if (TextUtils.isEmpty(mWithJabberID) || nowEntity == null) {
			T.showShort(this, "请先登录");
			finish();
			return;
		}
		now_id = nowEntity.getNameServer();
		isGroup = mWithJabberID.contains("@conference.");
		CHAT_ACTIVITY = this;
		setContentView(R.layout.chat);
		initViews();

		Cursor cursor = getContentResolver().query(ChatProvider.CONTENT_URI, FROM,
				"jid = ? COLLATE NOCASE and from_jid = ?",
				new String[] { mWithJabberID, now_id }, "date ASC");
		mChatAdapter = new ChatAdapter(this, cursor, FROM, nowEntity);
		mChatAdapter.setListView(mMsgListView);
		mChatAdapter.setGroup(isGroup);
		mChatAdapter.setPage(1);
		mMsgListView.setAdapter(mChatAdapter);
		mMsgListView.setSelection(mChatAdapter.getCount() - 1);
	}

	private void initViews() {
		TextView title = (TextView) findViewById(R.id.chat_title);
		String name = getIntent().getStringExtra(INTENT_EXTRA_USERNAME);
		if (isGroup) {
			// 会议室名为 名称_编号
			title.setText(XMPPHelper.splitJidAndServer(mWithJabberID).split("_")[0]);
			findViewById(R.id.chat_setup_btn).setVisibility(View.VISIBLE);
		} else {
			String alias = RosterProvider.getAlias(getContentResolver(), mWithJabberID,
					nowEntity.getP5222());
			title.setText(alias.equals(mWithJabberID) && !TextUtils.isEmpty(name) ? name
					: XMPPHelper.splitJidAndServer(alias));
		}
		findViewById(R.id.chat_back_btn).setOnClickListener(this);
		findViewById(R.id.chat_setup_btn).setOnClickListener(this);
		findViewById(R.id.chat_send_btn).setOnClickListener(this);
		findViewById(R.id.chat_voice_switch).setOnClickListener(this);
		findViewById(R.id.chat_face_btn).setOnClickListener(this);
		findViewById(R.id.chat_more_btn).setOnClickListener(this);
		findViewById(R.id.chat_pic_btn).setOnClickListener(this);
		findViewById(R.id.chat_file_btn).setOnClickListener(this);
		mMorePanel = findViewById(R.id.chat_more_panel);

		mInput = (EditText) findViewById(R.id.chat_input);
		mInput.setOnClickListener(this);
		mInput.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// 在会议室里输入 @ 时选择要提醒的成员
				if (isGroup && count == 1 && s.charAt(start) == '@') {
					Intent intent = new Intent(ChatActivity.this, AtSelectContacts.class);
					intent.setData(Uri.parse(mWithJabberID));
					intent.putExtra(NOW_USER, nowEntity);
					startActivityForResult(intent, REQUEST_AT);
				}
			}

			public void afterTextChanged(Editable s) {
			}
		});
		mFacePanel = (EmojiKeyboard) findViewById(R.id.chat_face_panel);
		mFacePanel.setup(mInput, XXApp.getInstance().getFaceMap());

		mVoiceButton = (Button) findViewById(R.id.chat_voice_btn);
		mVoiceButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					startRecord();
					break;
				case MotionEvent.ACTION_UP:
					stopRecord(event.getY() >= 0);
					break;
				case MotionEvent.ACTION_CANCEL:
					stopRecord(false);
					break;
				}
				return true;
			}
		});

		mMsgListView = (MsgListView) findViewById(R.id.msg_listView);
		mMsgListView.setOnRefreshListener(new MsgListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// 再显示 20 条更早的消息，停在原来最上面那条
				mChatAdapter.setPage(mChatAdapter.getNowPage());
				if (mChatAdapter.getNowPage() < mChatAdapter.getMaxPage()) {
					int before = mChatAdapter.getCount() - mChatAdapter.getNowPage() * 20;
					mChatAdapter.setPage(mChatAdapter.getNowPage() + 1);
					mChatAdapter.notifyDataSetChanged();
					mMsgListView.setSelection(Math.max(0, before));
				}
				mMsgListView.onRefreshComplete();
			}
		});
	}

	/**
	 * 绑定时带上对方 jid，服务就不为正在看的会话弹通知
	 */
	@Override
	protected void bindXMPPService() {
		Intent mServiceIntent = new Intent(this, XXService.class);
		mServiceIntent.setData(Uri.parse(mWithJabberID));
		bindService(mServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void serviceConnected(ComponentName className, IBinder service) {
		mChatAdapter.setService(mXxService);
		mXxService.clearNotifications(mWithJabberID);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mRememberedPosition >= 0) {
			mMsgListView.setSelection(mRememberedPosition);
			mRememberedPosition = -1;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mChatAdapter.stopplayvoice("");
		stopRecord(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (CHAT_ACTIVITY == this) {
			CHAT_ACTIVITY = null;
		}
		if (mChatAdapter != null) {
			mChatAdapter.changeCursor(null);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chat_back_btn:
			finish();
			break;
		case R.id.chat_setup_btn:
			Intent intent = new Intent(this, RoomSetupActivity.class);
			intent.setData(Uri.parse(mWithJabberID));
			intent.putExtra(NOW_USER, nowEntity);
			startActivity(intent);
			break;
		case R.id.chat_send_btn:
			sendMessage();
			break;
		case R.id.chat_voice_switch:
			boolean toVoice = mInput.getVisibility() == View.VISIBLE;
			mInput.setVisibility(toVoice ? View.GONE : View.VISIBLE);
			mVoiceButton.setVisibility(toVoice ? View.VISIBLE : View.GONE);
			((Button) v).setText(toVoice ? "键盘" : "语音");
			mFacePanel.setVisibility(View.GONE);
			mMorePanel.setVisibility(View.GONE);
			break;
		case R.id.chat_face_btn:
			mFacePanel.setVisibility(mFacePanel.getVisibility() == View.VISIBLE ? View.GONE
					: View.VISIBLE);
			mMorePanel.setVisibility(View.GONE);
			break;
		case R.id.chat_more_btn:
			mMorePanel.setVisibility(mMorePanel.getVisibility() == View.VISIBLE ? View.GONE
					: View.VISIBLE);
			mFacePanel.setVisibility(View.GONE);
			break;
		case R.id.chat_input:
			mFacePanel.setVisibility(View.GONE);
			mMorePanel.setVisibility(View.GONE);
			break;
		case R.id.chat_pic_btn:
			pick("image/*", REQUEST_PICTURE);
			break;
		case R.id.chat_file_btn:
			pick("*/*", REQUEST_FILE);
			break;
		}
	}

	private void sendMessage() {
		String message = mInput.getText().toString();
		if (message.trim().length() == 0) {
			return;
		}
		if (mXxService == null) {
			T.showShort(this, "正在连接服务器，请稍后再试");
			return;
		}
		mXxService.sendMessage(mWithJabberID, message, isGroup);
		mInput.setText("");
		mAtList.clear();
	}

	private void pick(String type, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType(type);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		LockAct.INVOKING_OTHER_APP = true;
		startActivityForResult(intent, requestCode);
		mMorePanel.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LockAct.INVOKING_OTHER_APP = false;
		if (requestCode == REQUEST_AT && resultCode == RESULT_AT && data != null) {
			String name = data.getStringExtra("name");
			if (!TextUtils.isEmpty(name)) {
				setAt(name);
			}
		} else if ((requestCode == REQUEST_PICTURE || requestCode == REQUEST_FILE)
				&& resultCode == RESULT_OK && data != null && data.getData() != null) {
			if (mXxService == null) {
				T.showShort(this, "正在连接服务器，请稍后再试");
				return;
			}
			ForwardInfo info = new ForwardInfo(requestCode == REQUEST_PICTURE ? ForwardInfo.TYPE_PICTURE
					: ForwardInfo.TYPE_FILE, com.example.projectmanager.NetUtil.getPath(this,
					data.getData()));
			info.setTarget(mWithJabberID, null);
			ForwardInfoUtil.send(this, mXxService, false, isGroup, info, nowEntity);
		}
	}

	private void startRecord() {
		if (mVoiceName != null) {
			return;
		}
		mVoiceName = System.currentTimeMillis() + ".amr";
		mVoiceStart = System.currentTimeMillis();
		mSensor.start(mVoiceName);
		mHandler.post(mVolumeRunnable);
	}

	/** 录音时在按钮上显示音量 */
	private Runnable mVolumeRunnable = new Runnable() {
		public void run() {
			int level = (int) (mSensor.getAmplitude() * 5);
			mVoiceButton.setText("松开 发送  " + "▮▮▮▮▮".substring(0, Math.min(5, level)));
			mHandler.postDelayed(this, 200);
		}
	};

	/**
	 * @param send false 时丢弃这段录音（手指移出按钮或界面离开）
	 */
	private void stopRecord(boolean send) {
		if (mVoiceName == null) {
			return;
		}
		mHandler.removeCallbacks(mVolumeRunnable);
		mVoiceButton.setText("按住 说话");
		mSensor.stop();
		String name = mVoiceName;
		mVoiceName = null;
		long seconds = (System.currentTimeMillis() - mVoiceStart + 500) / 1000;
		if (send && seconds < 1) {
			T.showShort(this, "说话时间太短");
			send = false;
		}
		if (!send || mXxService == null) {
			new File(FileUtil.AMR_PATH + name).delete();
			return;
		}
		mXxService.sendVoiceMessage(mWithJabberID, null, name, isGroup);
	}

	/**
	 * 重发一个文件（ChatAdapter 点发送失败的文件时调用）
	 */
	public void sendOfflineFile(String user, String toJID, String fileName) {
		ForwardInfo info = new ForwardInfo(ForwardInfo.TYPE_FILE, fileName);
		info.setTarget(toJID, null);
		ForwardInfoUtil.sendOfflineFile(this, mXxService, nowEntity, info, isGroup, user, toJID,
				fileName);
	}

	/** 本条消息是否已 @ 了这个成员 */
	public boolean isAted(String jid) {
		return mAtList.contains(jid)
				&& mInput.getText().toString().contains("@" + XMPPHelper.splitJidAndServer(jid));
	}

	/**
	 * @ 一个成员：输入框里刚输入的 @ 后补上他的名字，否则加上 @名字
	 */
	public void setAt(String jid) {
		mAtList.add(jid);
		String name = XMPPHelper.splitJidAndServer(jid) + " ";
		int start = Math.max(0, mInput.getSelectionStart());
		Editable text = mInput.getText();
		if (start == 0 || text.charAt(start - 1) != '@') {
			name = "@" + name;
		}
		text.insert(start, name);
	}

	/** 去看图片等之后回来，列表停在现在的位置 */
	public void rememberPostion(String position) {
		mRememberedPosition = mMsgListView.getFirstVisiblePosition();
	}

	public void deleteLocalMessage(int _id) {
		getContentResolver().delete(ChatProvider.CONTENT_URI, "_id = ?",
				new String[] { String.valueOf(_id) });
	}

	/**
	 * 会议室已不在：已解散或已被移出（本账号的会议室里没有它了）。这时不能撤销消息。
	 */
	public boolean getIsDeleted() {
		if (!isGroup) {
			return false;
		}
		Cursor cursor = getContentResolver().query(WorkProvider.CONTENT_URI, new String[] { "_id" },
				"jid = ? COLLATE NOCASE and owner_jid = ? and p5222 = ?",
				new String[] { XMPPHelper.splitJidAndServer(mWithJabberID), now_id,
						String.valueOf(nowEntity.getP5222()) }, null);
		boolean deleted = cursor.getCount() == 0;
		cursor.close();
		return deleted;
	}

	/**
	 * 撤销自己发出的一条消息，成功后本地也显示为已撤销
	 */
	public void sendCancelMessage(String packetId) {
		if (mXxService != null && mXxService.sendCancelMessage(mWithJabberID, packetId, isGroup)) {
			ContentValues values = new ContentValues();
			values.put("message", "你撤回了一条消息");
			values.put("file_type", 183);
			getContentResolver().update(ChatProvider.CONTENT_URI, values, "pid = ?",
					new String[] { packetId });
		} else {
			Toast.makeText(this, "撤销失败", Toast.LENGTH_SHORT).show();
			L.e("ChatActivity", "cancel " + packetId + " failed");
		}
	}
}
