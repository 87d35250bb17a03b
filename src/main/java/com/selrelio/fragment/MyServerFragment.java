/*
 * Shows the current account's contact list through BookAdapter, with an alphabet side bar, a
 * server-connection banner and an empty-state panel, and sends taps on special rows or contacts to
 * other activities. The two ContentObservers registered in onCreate, SetupImageList and
 * deleteFeedback all lead to refreshRoster on the main thread. refreshRoster requeries the
 * adapter, caches the current IdEntity and the letter-to-position map, and redraws the status
 * banner. The host activity must implement FragmentCallBack, since bindData, the letter listener
 * and OverlayThread reach MainActivity through it. refreshRoster needs the views and adapter that
 * onViewCreated sets up first.
 */
package com.selrelio.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.syim.R;
import com.selrelio.activity.BroadcastSelectedAct;
import com.selrelio.activity.ChatActivity;
import com.selrelio.activity.ChooseServiceActicity;
import com.selrelio.activity.FragmentCallBack;
import com.selrelio.activity.InputNickNameAct;
import com.selrelio.activity.MainActivity;
import com.selrelio.activity.SearchUserActivity;
import com.selrelio.activity.VisitingCardAct;
import com.selrelio.activity.WorkActivity;
import com.selrelio.adapter.BookAdapter;
import com.selrelio.adapter.MyLetterListView;
import com.selrelio.db.RosterProvider;
import com.selrelio.db.ServerProvider;
import com.selrelio.service.DataBaseDeleteUserListener;
import com.selrelio.service.XXService;
import com.selrelio.ui.swipelistview.BaseSwipeListViewListener;
import com.selrelio.ui.swipelistview.SwipeListView;
import com.selrelio.util.IdEntity;
import com.selrelio.util.IdEntityUtil;
import com.selrelio.util.L;
import com.selrelio.util.ToastSimpleUtil;
import com.selrelio.util.XMPPHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyServerFragment extends Fragment implements
		View.OnClickListener, DataBaseDeleteUserListener{

	/**
	 * Taken from the static XXService.getXXService() in onCreate; the click paths null-check it
	 * before calling changeUser.
	 */
	private XXService mXxService;

	private ContentResolver mContentResolver;
	private FragmentCallBack mFragmentCallBack;
	private SwipeListView mSwipeListView;
	private ImageView image_btn_server;
	private TextView serverstatus, serverinfo;
	private Handler handler_letter;// 根据所点击的字母跳到联系人的相对应位置
	private OverlayThread overlayThread; // 显示首字母对话框
	/**
	 * Maps a section letter to its list position; it is replaced by the adapter's map on each
	 * non-empty refresh, so until then letter touches find nothing and do nothing.
	 */
	private HashMap<String, Integer> alphaIndex;

	private RelativeLayout rl_empty, RelativeLayout1;
	private Button btn_bind;
	private TextView btn_details;
	private MyLetterListView letterlistViewForFriend;

	private BookAdapter mBookAdapter;
	private Handler mainHandler = new Handler();
	/**
	 * Static, so it is shared by every instance; filled from MainActivity in bindData or later
	 * through SetupImageList.
	 */
	public static Map<String, Drawable> faceList;
	/**
	 * The account currently shown, read from the adapter only when the list has rows; while null,
	 * the banner shows the connected state and no server name.
	 */
	private IdEntity nowEntity;
	private ContentObserver mServerObserver = new ServerObserver();
	/**
	 * Uses the same ServerObserver type, so roster changes trigger the same delayed refresh as
	 * server changes.
	 */
	private ContentObserver mRosterObserver = new ServerObserver();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mXxService = XXService.getXXService();

		alphaIndex = new HashMap<String, Integer>();
		handler_letter = new Handler();
		overlayThread = new OverlayThread();

		mContentResolver = getActivity().getContentResolver();
		// With notifyForDescendants true, a change to any URI under either provider reaches
		// onChange; both observers are unregistered in onDestroy.
		mContentResolver.registerContentObserver(ServerProvider.CONTENT_URI,
				true, mServerObserver);

		mContentResolver.registerContentObserver(RosterProvider.CONTENT_URI,
				true, mRosterObserver);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast fails in onAttach, so later getMainActivity calls can rely on the callback
			// being set.
			mFragmentCallBack = (FragmentCallBack) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_my_server, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews(view);
		// bindData uses mSwipeListView and letterlistViewForFriend, so initViews must run first.
		bindData();
	}

	private void initViews(View view) {
		rl_empty = (RelativeLayout) view.findViewById(R.id.rl_empty);
		RelativeLayout1 = (RelativeLayout) view
				.findViewById(R.id.RelativeLayout1);

		btn_bind = (Button) view.findViewById(R.id.btn_bind);
		btn_bind.setOnClickListener(this);
		btn_details = (TextView) view.findViewById(R.id.btn_details);
		btn_details.setOnClickListener(this);

		mSwipeListView = (SwipeListView) view.findViewById(R.id.slv_contacts);
		letterlistViewForFriend = (MyLetterListView) view
				.findViewById(R.id.myLetterListView2);

		serverstatus = (TextView) view.findViewById(R.id.serverstatus);
		serverinfo = (TextView) view.findViewById(R.id.serverinfo);
		image_btn_server = (ImageView) view.findViewById(R.id.image_btn_server);

		IdEntityUtil.setDataChange(MyServerFragment.this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_bind:
			Intent toAct = new Intent(getActivity(),
					ChooseServiceActicity.class);
			// The extra uses the same string for its key and value; it marks a launch from the
			// bind button.
			toAct.putExtra("extraFromRegisteSer", "extraFromRegisteSer");
			startActivity(toAct);
			break;

		case R.id.btn_details:
			// Opens a fixed web page in whatever app handles ACTION_VIEW for the URI.
			Uri uri = Uri.parse("http://vendor.example");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			break;

		default:
			break;
		}
	}

	private void bindData() {
		mBookAdapter = new BookAdapter(getActivity());
		mSwipeListView.setAdapter(mBookAdapter);

		mSwipeListView.setSwipeListViewListener(mSwipeListViewListener);

		letterlistViewForFriend
				.setOnTouchingLetterChangedListener(new LetterListViewListener());

		// Faces may not be loaded yet; when this is null, a later SetupImageList call supplies
		// them.
		faceList = mFragmentCallBack.getMainActivity().getFaceList();
		if (faceList != null)
			mBookAdapter.SetupImageList(faceList);
	}

	private void updateSerSatusOnUI() {
		// No entity or status 0 shows the green connected state; any other status shows red
		// disconnected. The server name is set only when an entity exists, so otherwise the old
		// text stays.
		if (nowEntity != null && nowEntity.getStatus() != 0) {
			image_btn_server.setBackgroundResource(R.drawable.sz_disconnect);
			serverstatus.setText("已断开");
			serverstatus.setTextColor(Color.parseColor("#E70525"));
		} else {
			image_btn_server.setBackgroundResource(R.drawable.sz_connect);
			serverstatus.setText("已连接");
			serverstatus.setTextColor(Color.parseColor("#09BB07"));
		}
		if (nowEntity != null) {
			serverinfo.setText(nowEntity.getServerName());
		}

	}

	/**
	 * 更换用户
	 */
	public void changeUser() {
		// Points the service at the shown account so later calls such as getSessionId act for it.
		mXxService.changeUser(nowEntity);
	}

	/**
	 * 判断用户登录状态
	 * 
	 * @return
	 */
	private boolean checkIdEntityStatus(int type) {
		boolean ret = false;
		if (nowEntity != null) {
			int status = nowEntity.getStatus();
			if (type == 0) {
				if (status == 0 || status == 5) {
					ret = true;
				} else {
					String msg = "";
					if (status == 1) {
						msg = "已退出登录，需重新登录才能添加好友";
					} else if (status == 3) {
						msg = "当前密码错误，需重新登录才能添加好友";
					} else if (status == 4) {
						msg = "当前用户已不存在，需重新注册";
					}
					Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT)
							.show();
				}
			} else if (type == 1) {
				ret = true;
			}

		}
		return ret;
	}

	BaseSwipeListViewListener mSwipeListViewListener = new BaseSwipeListViewListener() {
		@Override
		public void onClickFrontView(int position) {
			// Moves the adapter's cursor to the tapped row; the row's jid column decides which
			// branch runs.
			Cursor cusor = mBookAdapter.getCursor();
			cusor.moveToPosition(position);
			String _jid = cusor.getString(cusor.getColumnIndex("jid"));
			String jid_tmp = _jid;
			// Only the part before '@' is matched against the special row names, so "abc@host" is
			// compared as "abc". The full jid_tmp is kept for the contact card.
			_jid = _jid.split("@")[0];
			if (_jid.startsWith("新的朋友")) { // add new friend
				// 获取好友列表，判断是否大于153，大于153，提示 。
				if ((mBookAdapter != null && mBookAdapter.getCount() >= 153)) {
					ToastSimpleUtil.showShort(getActivity(), "好友数量已达上限");
				} else {
					if (checkIdEntityStatus(0)) {
						String sessionId = null;
						if (mXxService != null) {
							// changeUser runs before the session id is read, so the id belongs to
							// nowEntity.
							changeUser();
							sessionId = mXxService.getSessionId();
						}
						Log.e("MyServerFragment", nowEntity.getServerId());
						// One specific server id opens the search screen with the fixed "adduser"
						// URI. Every other server goes to nickname input with the account and
						// session id.
						if (nowEntity.getServerId().equals(
								"openfire.vendor.example@5222")) {
							String telnumber = "adduser";
							Uri userNameUri = Uri.parse(telnumber);

							Intent toChatIntent = new Intent(getActivity(),
									SearchUserActivity.class);
							toChatIntent.setData(userNameUri);
							toChatIntent.putExtra(
									ChatActivity.INTENT_EXTRA_USERNAME,
									XMPPHelper.splitJidAndServer(telnumber));
							startActivity(toChatIntent);

						} else {
							Intent toInviteFriendIntent = new Intent(
									getActivity(), InputNickNameAct.class);
							toInviteFriendIntent.putExtra("now_user", nowEntity);
							toInviteFriendIntent.putExtra("session_id",
									sessionId);
							startActivity(toInviteFriendIntent);
						}
					}
				}
			} else if (_jid.equals("组织架构")) { // 组织架构

			} else if (_jid.startsWith("会议室")) { // 会议室

				// Type 1 only needs an entity, so the meeting room opens whatever the login status
				// is.
				if (checkIdEntityStatus(1)) {
					if (mXxService != null) {
						changeUser();
					}

					String telnumber = _jid;
					Uri userNameUri = Uri.parse(telnumber);

					Intent toChatIntent = new Intent(getActivity(),
							WorkActivity.class);
					toChatIntent.setData(userNameUri);
					toChatIntent.putExtra("now_user",
							mBookAdapter.getNowIdEntity());
					toChatIntent.putExtra(ChatActivity.INTENT_EXTRA_USERNAME,
							XMPPHelper.splitJidAndServer(telnumber));
					startActivity(toChatIntent);
				}

			} else if (_jid.startsWith("消息群发")) { // 消息群发

				if (nowEntity == null) {
					com.selrelio.util.T.showShort(getActivity(), "登录帐号异常，请重新登录！");
				}
				if (checkIdEntityStatus(0)) {
					if (mXxService != null) {
						changeUser();
					}
					// Besides the type 0 check, status 2 or 3 also stops the broadcast here and
					// shows the re-login toast.
					if (mXxService != null && nowEntity.getStatus() != 3
							&& nowEntity.getStatus() != 2) {
						mXxService.changeUser(nowEntity);
						// BroadcastSelectedAct reads the fragment from a static field, so it is
						// set before the activity starts.
						BroadcastSelectedAct.selectFragment = ((MainActivity) getActivity())
								.getOnSelectFragment();
						Intent BroadCastIntent = new Intent(
								getActivity(),
								com.selrelio.activity.BroadcastSelectedAct.class);
						BroadCastIntent.putExtra("now_user", nowEntity);
						startActivity(BroadCastIntent);
					} else {
						com.selrelio.util.T
								.showShort(getActivity(), "登录帐号异常，请重新登录！");
					}
				}

			} else if (_jid.equals("KEY错误") || _jid.equals("A")
					|| _jid.equals("B") || _jid.equals("C") || _jid.equals("D")
					|| _jid.equals("E") || _jid.equals("F") || _jid.equals("G")
					|| _jid.equals("H") || _jid.equals("I") || _jid.equals("J")
					|| _jid.equals("K") || _jid.equals("L") || _jid.equals("M")
					|| _jid.equals("N") || _jid.equals("O") || _jid.equals("P")
					|| _jid.equals("Q") || _jid.equals("R") || _jid.equals("S")
					|| _jid.equals("T") || _jid.equals("U") || _jid.equals("V")
					|| _jid.equals("W") || _jid.equals("X") || _jid.equals("Y")
					|| _jid.equals("Z")) {
				// 此区域点击无响应
			} else {
				// 点击某联系人，跳转到这联系人的名片
				Intent toCardIntent = new Intent(getActivity(),
						VisitingCardAct.class);
				// Any row not matched above is a contact. Its card gets the adapter's current
				// account and the full jid, including the part after '@'.
				toCardIntent.putExtra("now_user",
						mBookAdapter.getNowIdEntity());
				toCardIntent.putExtra("friend_id", jid_tmp);
				startActivity(toCardIntent);

			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Refreshing on every resume makes the list current again after returning from the
		// activities launched above.
		refreshRoster();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mContentResolver.unregisterContentObserver(mServerObserver);
		mContentResolver.unregisterContentObserver(mRosterObserver);
	}

	/**
	 * Posted by SetupImageList; it does nothing until bindData has created the adapter.
	 */
	final Runnable mUpdateResults = new Runnable() {
		@Override
		public void run() {
			if (mBookAdapter != null) {
				mBookAdapter.SetupImageList(faceList);
				refreshRoster(); // 该方法用于处理头像
			}
		}
	};

	private class LetterListViewListener implements
			MyLetterListView.OnTouchingLetterChangedListener {
		@Override
		public void onTouchingLetterChanged(final String s) {

			// With no rows there is nothing to scroll to.
			if (mBookAdapter.getCount() == 0)
				return;

			// Letters with no entry in alphaIndex are ignored, and the overlay is not shown for
			// them.
			if (alphaIndex.get(s) != null) {
				int position = alphaIndex.get(s);
				mSwipeListView.setSelection(position);
				if (mFragmentCallBack != null
						&& mFragmentCallBack.getMainActivity() != null) {
					mFragmentCallBack.getMainActivity().overlay.setText(s);
					mFragmentCallBack.getMainActivity().overlay
							.setVisibility(View.VISIBLE);
				}
				// Removing the pending hide before posting a new one keeps the overlay visible
				// while the finger moves between letters. It hides 1.5 s after the last letter
				// change.
				handler_letter.removeCallbacks(overlayThread);
				// 延迟1.5秒后执行，让overlay为不可见
				handler_letter.postDelayed(overlayThread, 1500);
			}
		}

	}

	/**
	 * 刷新界面
	 */
	private void refreshRoster() {
		// requery reloads the cursor; the resulting count chooses between the empty panel and the
		// list.
		mBookAdapter.requery();

		if (mBookAdapter.getCount() == 0) { // 如果当前没有任何联系人
			RelativeLayout1.setVisibility(View.GONE);
			rl_empty.setVisibility(View.VISIBLE);
		} else {
			// nowEntity and alphaIndex change only when rows exist, so an empty list keeps the
			// previous values, and the banner below shows them.
			nowEntity = mBookAdapter.getNowIdEntity();
			mBookAdapter.notifyDataSetChanged();
			alphaIndex = mBookAdapter.getAlphaIndex();
			rl_empty.setVisibility(View.GONE);
			RelativeLayout1.setVisibility(View.VISIBLE);
		}

		updateSerSatusOnUI();

	}

	/**
	 * A null map is replaced by an empty one so the adapter never gets null. The update only runs
	 * if handler_letter exists, which is from onCreate onward.
	 */
	public void SetupImageList(Map<String, Drawable> faceMap) {
		if (faceMap == null)
			faceList = new HashMap<String, Drawable>();
		else
			faceList = faceMap;
		if (handler_letter != null)
			handler_letter.post(mUpdateResults);
	}

	private class ServerObserver extends ContentObserver {
		public ServerObserver() {
			// Passing mainHandler delivers onChange on the main thread, which can touch views.
			super(mainHandler);
		}

		@Override
		public void onChange(boolean selfChange) {
			L.d(MainActivity.class, "ServerObserver.onChange: " + selfChange);
			// Each change posts its own refresh 100 ms later; several changes in a burst cause
			// several refreshes.
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshRoster();
				}
			}, 100);
		}
	}

	@Override
	public void deleteFeedback() {
		// The refresh is delayed, but the account check below runs at once.
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshRoster();
			}
		}, 100);
		List<IdEntity> list = IdEntityUtil.getIdEntityAll(mContentResolver);
		// When no account is left, the host activity is finished and the service chooser opens
		// with the "default" extra.
		if(list.size()==0){
			Intent toAct = new Intent(getActivity(),
					ChooseServiceActicity.class);
			toAct.putExtra("default", "default");
			if (getActivity()!=null) {
				getActivity().finish();
			}
			startActivity(toAct);
		}
		
	}

	// 设置overlay不可见
	public class OverlayThread implements Runnable {
		@Override
		public void run() {
			// Runs on handler_letter 1.5 s after the last letter change and hides the overlay
			// through MainActivity.
			mFragmentCallBack.getMainActivity().setOverlayVisibel(View.INVISIBLE);
		}
	}
}
