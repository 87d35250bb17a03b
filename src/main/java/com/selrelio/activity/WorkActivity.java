/*
 * Shows a swipeable list of group chats backed by WorkAdapter and opens ChatActivity for the
 * tapped row, addressed as a conference JID. The activity binds to XXService while its window has
 * focus and unbinds when focus is lost. On connect it registers itself for connection callbacks,
 * logs in with the IdEntity from the launching intent if the service is not yet authenticated, and
 * hands the service's downloaded avatars to the adapter. A create-group row opens
 * CreateRoomActivity unless the list already has 20 entries, and both back controls return
 * RESULT_OK with "return" set to "ok".
 */
package com.selrelio.activity;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.example.syim.R;
import com.selrelio.adapter.MyLetterListView;
import com.selrelio.adapter.WorkAdapter;
import com.selrelio.fragment.BookFragment;
import com.selrelio.service.IConnectionStatusCallback;
import com.selrelio.service.XXService;
import com.selrelio.ui.swipelistview.BaseSwipeListViewListener;
import com.selrelio.ui.swipelistview.SwipeListView;
import com.selrelio.util.IdEntity;
import com.selrelio.util.L;
import com.selrelio.util.T;
import com.selrelio.util.ToastSimpleUtil;
import com.selrelio.util.XMPPHelper;

import java.util.HashMap;


public class WorkActivity extends LockAct implements View.OnClickListener, IConnectionStatusCallback {


	public static final int CAMERA_RESULT = 8888;
	public static final int RESULT_CAPTURE_RECORDER_SOUND = 8887;
	public static final int REQUEST_CODE_TAKE_VIDEO = 8889;

	public static final int FILE_RESULT = 1300;
	/**
	 * External storage root with a trailing slash, so file names can be appended directly.
	 */
	private static final String ROOT_PATH = Environment.getExternalStorageDirectory().toString() + "/";
	Uri cameraVideoURI = null;
	private String mWithJabberID = null;
	/**
	 * Extra key made of ChatActivity's class name plus ".username"; it carries the room name to
	 * both ChatActivity and CreateRoomActivity.
	 */
	public static final String INTENT_EXTRA_USERNAME = ChatActivity.class
			.getName() + ".username";

	private LinearLayout ll_createGroup;
	ListAdapter adapter = null;

	private static final String[] PROJECTION_FROM = new String[] { "_id", "date",
            "from_me", "jid", "message",
            "read", "pid", "file_rate",
            "file_type"};


	private ContentResolver mContentResolver;

	private XXService mXxService;
	private SwipeListView mSwipeListView;
	private WorkAdapter mWorkAdapter;
	private IdEntity nowEntity;
	
	private MyLetterListView letterlistViewForFriend = null;
	HashMap<String, Integer> alphaIndex = new HashMap<String, Integer>();
	Handler handler_letter;
	BookFragment.OverlayThread overlayThread;
	
	/**
	 * onServiceConnected can run again after each rebind, so the callback registration and login
	 * check below repeat whenever focus returns.
	 */
	ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mXxService = ((XXService.XXBinder) service).getService();
			mXxService.registerConnectionStatusCallback(WorkActivity.this);

			// Login uses the name, password and server URL of nowEntity, so the "now_user" extra
			// must be present whenever the service is unauthenticated.
			if (!mXxService.isAuthenticated()) {
				String userName = nowEntity.getName();
				String password = nowEntity.getPwd();
				String server_url=nowEntity.getServerUrl();
				mXxService.Login(userName, password, server_url);
			}
			if(mXxService!=null && mWorkAdapter!=null)
				mWorkAdapter.SetupImageList(mXxService.getDownloadUserPic());
		}

		// Clearing the reference makes downloadPic skip avatar refreshes until the next connect.
		public void onServiceDisconnected(ComponentName className) {
			mXxService.unRegisterConnectionStatusCallback();
			mXxService = null;
		}
	};

	BaseSwipeListViewListener mSwipeListViewListener = new BaseSwipeListViewListener() {

		@Override
		public void onClickFrontView(int position) {
			// Positions the adapter's cursor on the tapped row to read its "jid" column.
			Cursor mCursor = mWorkAdapter.getCursor();
			mCursor.moveToPosition(position);
			String room_id_son = mCursor
					.getString(mCursor
							.getColumnIndex("jid"));
			mCursor.getString(mCursor.getColumnIndex("owner_jid"));
			// The room name is joined to "@conference." and T.OPENFIRE_SERVERNAME, so a jid of
			// "team" becomes "team@conference." followed by that value.
			Uri userNameUri = Uri.parse((room_id_son + "@conference." + T.OPENFIRE_SERVERNAME));
			Intent toChatIntent = new Intent(WorkActivity.this,
					ChatActivity.class);
			toChatIntent.setData(userNameUri);
			toChatIntent.putExtra("now_user", nowEntity);
			toChatIntent.putExtra(INTENT_EXTRA_USERNAME,
					XMPPHelper.splitJidAndServer(room_id_son));
			startActivity(toChatIntent);
		}

		@Override
		public void onClickBackView(int position) {
			mSwipeListView.closeOpenedItems();
		}

	};

	public void startDialog(String groupname) {
		Log.e("way", "同意添加好友:" + groupname);

	}

	/**
	 * Unbinding when nothing is bound throws IllegalArgumentException; catching it lets focus loss
	 * and onDestroy both call this without tracking bind state.
	 */
	private void unbindXMPPService() {
		try {
			unbindService(mServiceConnection);
		} catch (IllegalArgumentException e) {
			L.e("Service wasn't bound!");
		}
	}

	private void bindXMPPService() {
		// The lowercased data string of this activity's own intent becomes the data of the service
		// intent.
		Intent mServiceIntent = new Intent(this, XXService.class);
		Uri chatURI = Uri.parse(mWithJabberID);
		mServiceIntent.setData(chatURI);
		bindService(mServiceIntent, mServiceConnection,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContentResolver = getContentResolver();
		// The launching intent must carry a data URI; its lowercased form is kept for binding the
		// service.
		mWithJabberID = getIntent().getDataString().toLowerCase();
		nowEntity = (IdEntity) getIntent().getParcelableExtra("now_user");
		setContentView(R.layout.work_fragment);
		mWorkAdapter = new WorkAdapter(this);
		mSwipeListView = (SwipeListView) findViewById(R.id.roster_listview);
		mSwipeListView.setEmptyView(findViewById(R.id.recent_empty));
		mSwipeListView.setAdapter(mWorkAdapter);
		mSwipeListView.setSwipeListViewListener(mSwipeListViewListener);
		
		letterlistViewForFriend = (MyLetterListView) findViewById(R.id.myLetterListView2);
		letterlistViewForFriend
				.setOnTouchingLetterChangedListener(new MyLetterListView.OnTouchingLetterChangedListener() {

					@Override
					public void onTouchingLetterChanged(final String s) {
						System.out.println(s);
						// Only letters present in alphaIndex move the list; the pending overlay
						// task is removed before reposting, so it runs 1500 ms after the latest
						// letter touch.
						if(alphaIndex.get(s)!=null){
							int position = alphaIndex.get(s);
							mSwipeListView.setSelection(position);
							
							handler_letter.removeCallbacks(overlayThread);
							handler_letter.postDelayed(overlayThread, 1500);
						}
					}
				});
		
		LinearLayout linear = (LinearLayout) findViewById(R.id.linear);
		linear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("return", "ok");
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		ImageButton exit_bt = (ImageButton) findViewById(R.id.return_fragment_btn);
		exit_bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("return", "ok");
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		ll_createGroup = (LinearLayout) findViewById(R.id.ll_createGroup);
		ll_createGroup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With 20 or more rows a toast is shown instead; at 19 rows the create screen
				// still opens.
				if (mWorkAdapter != null && mWorkAdapter.getCount() >= 20) {
					ToastSimpleUtil.showShort(WorkActivity.this, "群聊数量达到上限");
				} else {
					Uri userNameUri = Uri.parse((""));
					Intent toChatIntent = new Intent(WorkActivity.this,
							CreateRoomActivity.class);
					toChatIntent.setData(userNameUri);
					
					Bundle bundle = new Bundle();
					// The current group list goes to CreateRoomActivity under CURRENT_WORKSLIST.
					bundle.putStringArrayList("CURRENT_WORKSLIST", mWorkAdapter.getWorksList());
					toChatIntent.putExtras(bundle);

					toChatIntent.putExtra(INTENT_EXTRA_USERNAME,
							XMPPHelper.splitJidAndServer(""));

					startActivity(toChatIntent);
				}
			}
		});
		TextView view = (TextView) findViewById(R.id.ivTitleName);

		ImageButton mRightBtn = (ImageButton) findViewById(R.id.search_user_btn);
		// The search button is hidden, and the onClick it is wired to does nothing.
		mRightBtn.setVisibility(View.GONE);
		mRightBtn.setOnClickListener(this);

		// Initial load of the adapter's data, before the window gains focus and the service is
		// bound.
		mWorkAdapter.requery();

	}

	/**
	 * Builds a roster row for jid, with jid also as alias, status mode 0, empty status message and
	 * group, my_jid 0, Subscription "both" and startchat "A".
	 */
	private ContentValues getContentValuesForRosterEntry(String jid) {
		ContentValues values = new ContentValues();
		values.put("jid", jid);
		values.put("alias", jid);
		values.put("status_mode", 0);
		values.put("status_message", "");
		values.put("roster_group",
				"");
		values.put("my_jid", 0);
        values.put("Subscription", "both");
        values.put("startchat", "A");

		return values;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-queries and notifies on each return to the foreground, so rows changed while another
		// activity was in front are shown.
		mWorkAdapter.requery();
		mWorkAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Focus loss already unbinds through onWindowFocusChanged, so unbinding here is needed
		// only when the window still had focus.
		if (hasWindowFocus())
			unbindXMPPService();

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Gaining focus binds and losing it unbinds, so the service connection lasts only while
		// this window is focused.
		if (hasFocus)
			bindXMPPService();
		else
			unbindXMPPService();

	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void connectionStatusChanged(int connectedState, String reason) {

	}

	@Override
	public void sendfileStatusChanged(int operateType, String fileName,
			String packetId, int rate) {

	}

	@Override
	public void downloadPic(String jid) {
		// Skipped while no service is bound, since the image list comes from mXxService.
		if(mXxService!=null)
			mWorkAdapter.SetupImageList(mXxService
				.getDownloadUserPic());
	}

}
