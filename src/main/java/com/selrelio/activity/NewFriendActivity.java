/*
 * Shows a swipeable list backed by NewFriendAdapter, with a letter index for jumping through it,
 * and adds a given user id to the roster through the bound XMPP service. The activity binds to
 * XXService whenever its window gains focus and unbinds when focus is lost, so mXxService is null
 * outside those windows and addFriend and downloadPic check for that first. On connection it
 * registers itself for status callbacks, logs in with stored credentials if needed, and passes
 * downloaded user pictures to the adapter. The title button opens the user search screen with the
 * same data URI.
 */
package com.selrelio.activity;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.syim.R;
import com.selrelio.adapter.MyLetterListView;
import com.selrelio.adapter.NewFriendAdapter;
import com.selrelio.fragment.BookFragment;
import com.selrelio.service.IConnectionStatusCallback;
import com.selrelio.service.XXService;
import com.selrelio.ui.emoji.EmojiKeyboard;
import com.selrelio.ui.swipelistview.SwipeListView;
import com.selrelio.ui.view.CustomDialog;
import com.selrelio.ui.xlistview.MsgListView;
import com.selrelio.util.L;
import com.selrelio.util.PreferenceUtils;
import com.selrelio.util.SoundMeter;
import com.selrelio.util.T;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

public class NewFriendActivity extends LockAct implements
		View.OnClickListener, IConnectionStatusCallback {

	public static final int RESULT_CAPTURE_RECORDER_SOUND = 8887;
	public static final int CAMERA_RESULT = 8888;
	public static final int FILE_RESULT = 1300;
	public static final int REQUEST_CODE_TAKE_VIDEO = 8889;

	private static final String ROOT_PATH = Environment
			.getExternalStorageDirectory().toString() + "/";

	private LinearLayout root_layout;
	

	private TextView mBtnRcd;
	private Button mSendMsgBtn;
	private Button mSendMsgChartBtn;
	private SoundMeter mSensor;
	private ImageView volume;
	private RelativeLayout mBottom;
	
	private MyLetterListView letterlistViewForFriend = null;
	HashMap<String, Integer> alphaIndex = new HashMap<String, Integer>();

	public static final String INTENT_EXTRA_USERNAME = ChatActivity.class.getName()
			+ ".username";

	private static final String[] PROJECTION_FROM = new String[] {
			"_id", "date", "from_me", "jid", "message", "read", "pid",
			"file_rate", "file_type" };

	private File mPhotoFile;

	DateFormat sdfall = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private boolean mIsFaceShow = false;

	private boolean btn_vocie = false;
	private boolean showSelectBar = false;
	ListAdapter adapter = null;

	Uri cameraVideoURI = null;

	private InputMethodManager mInputMethodManager;
	private WindowManager.LayoutParams mWindowNanagerParams;

	private XXService mXxService;

	private ImageView mTitleStatusView;

	private TextView mTitleNameView;

	Handler handler_letter;

	BookFragment.OverlayThread overlayThread;

	private NewFriendAdapter mNewFriendAdapter;

	private SwipeListView mSwipeListView;

	/**
	 * Once bound, the service gets this activity as its status callback and logs in with the saved
	 * account, password and server if not yet authenticated, each defaulting to an empty string.
	 * The adapter then receives the user pictures already downloaded.
	 */
	ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mXxService = ((XXService.XXBinder) service).getService();

			// 注册连接状态监听
			mXxService.registerConnectionStatusCallback(NewFriendActivity.this);

			if (!mXxService.isAuthenticated()) {
				String usr = PreferenceUtils.getPrefString(NewFriendActivity.this,
						"account", "");
				String password = PreferenceUtils.getPrefString(NewFriendActivity.this,
						"password", "");
				String serverId = PreferenceUtils.getPrefString(NewFriendActivity.this,
						"server", "");
				mXxService.Login(usr, password, serverId);// 登陆服务器
			}
			
		    // The adapter is created in onCreate, which runs before window focus triggers the
		    // bind, so this refreshes the list's pictures right after connecting.
		    if (mXxService != null && mNewFriendAdapter != null) {
		    	mNewFriendAdapter.SetupImageList(mXxService.getDownloadUserPic());
		    }
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The callback registration is dropped before the reference is cleared, so later null
			// checks see the service as gone.
			mXxService.unRegisterConnectionStatusCallback();
			mXxService = null;
		}
	};

	/**
	 * Unbinding when no binding exists throws IllegalArgumentException, which is logged and
	 * swallowed; focus loss and onDestroy can then both call this without tracking whether a
	 * binding is active.
	 */
	private void unbindXMPPService() {
		try {
			unbindService(mServiceConnection);
		} catch (IllegalArgumentException e) {
			L.e("Service wasn't bound!");
		}
	}

	/**
	 * The chat partner's JID is attached as the intent data, and BIND_AUTO_CREATE starts the
	 * service if it is not already running.
	 */
	private void bindXMPPService() {
		Intent mServiceIntent = new Intent(this, XXService.class);
		Uri chatURI = Uri.parse(mWithJabberID);
		mServiceIntent.setData(chatURI);
		bindService(mServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}

	private ImageView chatting_mode_btn;

	private EditText mChatEditText;

	private MsgListView mMsgListView;

	private String filepath = "";

	private String mWithJabberID = null;

	private List<String> mFaceMapKeys;

	private ViewPager mFaceViewPager;

	private int mCurrentPage = 0;
	private EmojiKeyboard mFaceRoot;
	private ImageButton mFaceSwitchBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The launching intent must carry a data URI; its lowercased string form becomes the JID
		// used when binding the service.
		mWithJabberID = getIntent().getDataString().toLowerCase();
		setContentView(R.layout.new_friend_fragment);
		
		mNewFriendAdapter = new NewFriendAdapter(this);
		mSwipeListView = (SwipeListView) findViewById(R.id.roster_listview);
        // The empty view is shown in place of the list whenever the adapter has no rows.
        mSwipeListView.setEmptyView(findViewById(R.id.recent_empty));
        mSwipeListView.setAdapter(mNewFriendAdapter);
		
		letterlistViewForFriend = (MyLetterListView) findViewById(R.id.myLetterListView2);
		letterlistViewForFriend
				.setOnTouchingLetterChangedListener(new MyLetterListView.OnTouchingLetterChangedListener() {

					@Override
					public void onTouchingLetterChanged(final String s) {
						System.out.println(s);
						if (alphaIndex.get(s) != null) {
							int position = alphaIndex.get(s);
							mSwipeListView.setSelection(position);
							handler_letter.removeCallbacks(overlayThread);
							handler_letter.postDelayed(overlayThread, 1500);
						}
					}
				});

		TextView title = (TextView) findViewById(R.id.ivTitleName);
		title.setText(R.string.new_friend_fragment_title);

		ImageButton add_btn = (ImageButton) findViewById(R.id.search_user_btn);
		add_btn.setVisibility(View.VISIBLE);
		add_btn.setOnClickListener(this);
		
		// The list data is loaded once at creation; pictures are filled in later when the service
		// connects.
		mNewFriendAdapter.requery();
	}

	/**
	 * Adds id@OPENFIRE_SERVERNAME to the roster with id as the display name and 好友 as the group,
	 * then reports the result in a dialog. For example, id "alice" becomes alice@ followed by the
	 * configured server name. Does nothing if the service is not bound at that moment.
	 */
	public void addFriend(final String id) {
		Log.e("way", "同意添加好友:" + id);
		if (mXxService == null) {
			return;
		}
		boolean flag = mXxService.addRosterItem(id+"@"+T.OPENFIRE_SERVERNAME, id, "好友");
		if (flag) {
			// On success, closing the dialog also finishes the activity; on failure the user stays
			// on this screen.
			new CustomDialog.Builder(NewFriendActivity.this).setTitle("操作信息")
					.setMessage("添加[" + id + "]为好友成功！！！")
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int which) {
									dialog.dismiss();
									finish();
								}
							}).create().show();
		} else {
			new CustomDialog.Builder(this).setTitle("操作信息")
					.setMessage("添加[" + id + "]为好友失败！！！")
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create().show();
		}
	}

 

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Focus loss already unbinds, so an unbind is needed here only when the activity is
		// destroyed while its window still has focus.
		if (hasWindowFocus()) {
			unbindXMPPService();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Binding follows window focus rather than start and stop, so the service is bound again
		// each time the window regains focus, for example on returning from the search screen.
		if (hasFocus) {
			bindXMPPService();
		} else {
			unbindXMPPService();
		}

	}

	/**
	 * Connection status and file transfer progress are ignored by this screen.
	 */
	@Override
	public void connectionStatusChanged(int connectedState, String reason) {
	}
 
	@Override
	public void sendfileStatusChanged(int operateType, String fileName,
			String packetId, int rate) {
	}

	@Override
	public void onClick(View v) {
		// Only the add button registers this listener, so any click opens the user search screen
		// and passes along the same data URI.
		startActivity(new Intent(this, SearchUserActivity.class).setData(getIntent().getData()));
	}


	@Override
	public void downloadPic(String result) {
		if (mXxService != null) {
			mNewFriendAdapter.SetupImageList(mXxService.getDownloadUserPic());
		}
	}

}
