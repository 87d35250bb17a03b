/*
 * Shows the contact book tab: a swipe list of roster rows from BookAdapter, a title bar naming the
 * active main server, a letter index bar, and a popup for switching between main servers.
 * Main-server accounts are read from ServerProvider rows with main_server = 1. The one with
 * main_running == 1 becomes nowEntity, which row clicks and title buttons hand to other screens.
 * While resumed, observers on ChatProvider and ServerProvider requery the roster or redraw the
 * title. onViewCreated must run before onResume, because showMainUsers touches views that initView
 * looks up.
 */
package com.selrelio.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.projectmanager.NetUtil;
import com.example.syim.R;
import com.selrelio.activity.BroadcastSelectedAct;
import com.selrelio.activity.ChatActivity;
import com.selrelio.activity.FragmentCallBack;
import com.selrelio.activity.InputNickNameAct;
import com.selrelio.activity.MainActivity;
import com.selrelio.activity.MyServerSettingAct;
import com.selrelio.activity.NewFriendActivity;
import com.selrelio.activity.PersonageSettingAct;
import com.selrelio.activity.SearchUserActivity;
import com.selrelio.activity.VisitingCardAct;
import com.selrelio.activity.WorkActivity;
import com.selrelio.adapter.BookAdapter;
import com.selrelio.adapter.BookPWindowAdapter;
import com.selrelio.adapter.MyLetterListView;
import com.selrelio.adapter.MyLetterListView.OnTouchingLetterChangedListener;
import com.selrelio.db.ChatProvider;
import com.selrelio.db.ServerProvider;
import com.selrelio.service.XXService;
import com.selrelio.ui.iphonetreeview.IphoneTreeView;
import com.selrelio.ui.pulltorefresh.PullToRefreshBase;
import com.selrelio.ui.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import com.selrelio.ui.pulltorefresh.PullToRefreshScrollView;
import com.selrelio.ui.swipelistview.BaseSwipeListViewListener;
import com.selrelio.ui.swipelistview.SwipeListView;
import com.selrelio.ui.view.AddRosterItemDialog;
import com.selrelio.util.IdEntity;
import com.selrelio.util.IdEntityUtil;
import com.selrelio.util.L;
import com.selrelio.util.PreferenceUtils;
import com.selrelio.util.T;
import com.selrelio.util.XMPPHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 通讯录
 *
 */
public class BookFragment extends Fragment implements OnClickListener{
	/**
	 * Cursor-backed roster adapter; the instance made in onViewCreated replaces the one from
	 * onCreate and is the one bound to mSwipeListView, so later requery calls refresh the visible
	 * list.
	 */
	private BookAdapter mBookAdapter;
	private ContentResolver mContentResolver;
	private SwipeListView mSwipeListView;
	private RelativeLayout main_CommenTitle;
	private MyLetterListView letterlistViewForFriend = null;
	private ImageButton main_ib_changeserver;
	private RelativeLayout relative_imgview_btn;
	private TextView main_tv_servername;
	private FragmentCallBack mFragmentCallBack;
	/**
	 * Main-server accounts keyed by getNameServerPort(), rebuilt from ServerProvider on every
	 * showMainUsers call.
	 */
	private Map<String, IdEntity> mainIdEntitys;
	private ImageView main_iv_reconnection;
	private ImageView main_iv_msg;
	private Animation rotateAnim;
	/**
	 * Server switcher popup; a new window is built each time it is opened while not showing.
	 */
	private PopupWindow changeServerWindow;
	private BookPWindowAdapter windowAdapter;
	/**
	 * Maps an index letter to a list position; reread from the adapter in onViewCreated and
	 * onResume and consulted by LetterListViewListener.
	 */
	HashMap<String, Integer> alphaIndex = new HashMap<String, Integer>();
	private IphoneTreeView mIphoneTreeView;
	/**
	 * Group position of the last long-pressed tree row.
	 */
	private int mLongPressGroupId;
	/**
	 * Child position of the last long-pressed tree row; -1 means the row was a group header.
	 */
	private int mLongPressChildId;
	private View mNetErrorView;
	private PullToRefreshScrollView mPullRefreshScrollView;
	private LinearLayout linear_show_right_btn,linear_title_ib_broad;
	private ImageButton img_main_server_person,img_main_server;
	private LinearLayout linear_ten;
	private LinearLayout linear_five;
	/**
	 * Static, so the face drawables are shared by every instance of this fragment; set from the
	 * host activity or through SetupImageList.
	 */
	public static Map<String, Drawable> faceList = null;
	private XXService mXxService;
	/**
	 * Active account: set by showMainUsers to a running main server and by a popup selection;
	 * stays null while no entry is running, which checkIdEntityStatus reports as not usable.
	 */
	private IdEntity nowEntity;

	/**
	 * Posts and cancels overlayThread, which hides the letter overlay.
	 */
	Handler handler_letter;
	OverlayThread overlayThread;
	
	/**
	 * Later code calls getMainActivity and getService on the host, so a host that does not
	 * implement FragmentCallBack fails here with a ClassCastException instead of later.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mFragmentCallBack = (FragmentCallBack) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}

	/**
	 * Prepares the resolver, adapter, overlay handler and service before any view exists;
	 * getXXService() may give null here, and every use of mXxService checks it first.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContentResolver = getActivity().getContentResolver();
		System.out.println(getActivity());
		mBookAdapter = new BookAdapter(getActivity());
		alphaIndex = new HashMap<String, Integer>();
		overlayThread = new OverlayThread();
		handler_letter = new Handler();
		mXxService = XXService.getXXService();
	}

	/**
	 * Both observers are constructed with this handler, so their onChange runs on the thread that
	 * created the fragment and may touch views.
	 */
	private Handler mainHandler = new Handler();
	private ContentObserver mChatObserver = new ChatObserver();
	private ContentObserver mServerObserver = new ServerObserver();

	/**
	 * The requery here picks up changes made while paused, since the observers are only registered
	 * between onResume and onPause; alphaIndex is reread because a requery can move rows. The true
	 * flag also delivers changes to descendant URIs.
	 */
	@Override
	public void onResume() {
		super.onResume();
		showMainUsers();
		mBookAdapter.requery();
		queryServer();
		alphaIndex = mBookAdapter.getAlphaIndex();
		mContentResolver.registerContentObserver(
				ChatProvider.CONTENT_URI, true, mChatObserver);
		mContentResolver.registerContentObserver(
				ServerProvider.CONTENT_URI, true, mServerObserver);
	}

	@Override
	public void onPause() {
		super.onPause();
		mContentResolver.unregisterContentObserver(mChatObserver);
		mContentResolver.unregisterContentObserver(mServerObserver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.book_fragment, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Title bar, also the anchor that the server popup drops down from.
		main_CommenTitle = (RelativeLayout) view
				.findViewById(R.id.main_CommenTitle);
		letterlistViewForFriend = (MyLetterListView) view
				.findViewById(R.id.myLetterListView2);
		initView(view);
		// This adapter is the one bound to the list, so alphaIndex is read from it below rather
		// than from the onCreate instance.
		mBookAdapter = new BookAdapter(getActivity());
		mSwipeListView = (SwipeListView) view
				.findViewById(R.id.roster_listview);
		mSwipeListView.setEmptyView(view.findViewById(R.id.book_empty));
		mSwipeListView.setAdapter(mBookAdapter);
		mSwipeListView.setSwipeListViewListener(mSwipeListViewListener);
		letterlistViewForFriend
				.setOnTouchingLetterChangedListener(new LetterListViewListener());
		alphaIndex = mBookAdapter.getAlphaIndex();
		// If the host has no faces yet, they reach the adapter later through SetupImageList.
		faceList = mFragmentCallBack.getMainActivity().getFaceList();
		if(faceList!=null){
			mBookAdapter.SetupImageList(faceList);	
		}
	}
	
	/**
	 * May be called from any thread: the faces are stored at once, and the adapter update is
	 * posted to cwjHandler so it runs on the fragment's creating thread; if no adapter exists by
	 * then, the faces only stay in the static field.
	 */
	public void SetupImageList(Map<String, Drawable> faceMap) {
		faceList = faceMap;
		cwjHandler.post(mUpdateResults);
	}

	final Handler cwjHandler = new Handler();
	// Create runnable for posting
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			if(mBookAdapter!=null){
				mBookAdapter.SetupImageList(faceList);	
				mBookAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Any change under the ChatProvider URI requeries the roster.
	 */
	private class ChatObserver extends ContentObserver {
		public ChatObserver() {
			super(mainHandler);
		}

		@Override
		public void onChange(boolean selfChange) {
			updateRoster();
			L.i("liweiping", "selfChange" + selfChange);
		}
	}

	/**
	 * Builds one IdEntity per row with main_server "1"; rows sharing a getNameServerPort key
	 * overwrite earlier ones, so the map can be smaller than the row count. Returns an empty map
	 * for a null or empty cursor, and getColumnIndexOrThrow throws IllegalArgumentException if a
	 * column is absent.
	 */
	private Map<String, IdEntity> getMainIdEntitys() {
		Map<String, IdEntity> mainIdEntitys = new HashMap<String, IdEntity>();
		Cursor cursor = mContentResolver.query(ServerProvider.CONTENT_URI,
				null, "main_server = ?", new String[] { "1" }, null);
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				String name = cursor.getString(cursor.getColumnIndexOrThrow("user_name"));
				String pwd = cursor.getString(cursor.getColumnIndexOrThrow("user_password"));
				String serverUrl = cursor.getString(cursor.getColumnIndexOrThrow("server_url"));
				String serverName = cursor.getString(cursor.getColumnIndexOrThrow("server_name"));
				int main = cursor.getInt(cursor.getColumnIndexOrThrow("main_server"));
				int running = cursor.getInt(cursor.getColumnIndexOrThrow("main_running"));
				int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
				int p5222 = cursor.getInt(cursor.getColumnIndexOrThrow("p5222"));
				int p7777 = cursor.getInt(cursor.getColumnIndexOrThrow("p7777"));
				int p9090 = cursor.getInt(cursor.getColumnIndexOrThrow("p9090"));

				IdEntity entity = new IdEntity(name, pwd, serverUrl, main,
						running, status, p5222, p7777, p9090, serverName);
				mainIdEntitys.put(entity.getNameServerPort(), entity);
			}
		}
		if (cursor != null) {
			// Closed on both the empty and non-empty paths before returning.
			cursor.close();
		}
		return mainIdEntitys;
	}

	private void getPopupWindow(Map<String, IdEntity> mainIdEntitys) {
		View view = ((LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.book_popupwindow, null);
		// Alpha 230 of 255 leaves the popup background about 90 percent opaque.
		view.getBackground().setAlpha(230);
		ListView lv_group = (ListView) view.findViewById(R.id.bp_lv);
		lv_group.setDivider(new ColorDrawable(Color.parseColor("#DCDCDC")));
		lv_group.setDividerHeight(1);
		windowAdapter = new BookPWindowAdapter(getActivity());
		lv_group.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				IdEntity entity = (IdEntity) windowAdapter.getItem(position);
				if (entity != null) {
					// Status 4 only shows a toast and closes the popup; the account is not
					// switched.
					switch (entity.getStatus()) {
					case 4:// 不存在
						Toast.makeText(getActivity(),
								"用户 " + entity.getName() + " 已不存在",
								Toast.LENGTH_SHORT).show();
						if (changeServerWindow != null
								&& changeServerWindow.isShowing()) {
							changeServerWindow.dismiss();
						}
						return;
					}
				}

				// The switch needs the service, so without it the popup just closes and nowEntity
				// keeps its old value.
				if(mXxService!=null){
					changeUser(entity);	
					nowEntity = entity;
				}
				
				if (changeServerWindow != null
						&& changeServerWindow.isShowing()) {
					changeServerWindow.dismiss();
				}
			}
		});
		lv_group.setAdapter(windowAdapter);
		changeServerWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, true);
		// Focusable and outside-touchable with a transparent background drawable, so a touch
		// outside the popup dismisses it.
		changeServerWindow.setFocusable(true);
		changeServerWindow.setOutsideTouchable(true);
		changeServerWindow
				.setBackgroundDrawable(new PaintDrawable(0x00FFFFFF));
		// Drops down 15dp to the right of the title bar, converted to pixels by NetUtil.dip2px.
		changeServerWindow.showAsDropDown(main_CommenTitle,
				NetUtil.dip2px(getActivity(), 15), 0);
	}
	
	/**
	 * The service switch and the main-server update run on a new thread, while the title text and
	 * requery run at once on the caller, so the requery can finish before
	 * IdEntityUtil.changeMainServer does. The later ServerProvider change then reaches
	 * ServerObserver, which redraws the title. entity must be non-null, because getServerName is
	 * called on it.
	 */
	public void changeUser(final IdEntity entity) {
		// 同步主服务器
		new Thread() {
			public void run() {
				
				mXxService.changeUser(entity);
				// 设置主服务器
				IdEntityUtil.changeMainServer(mContentResolver, entity);
			}
		}.start();

		main_tv_servername.setText(entity.getServerName());
		mBookAdapter.requery();
		if (changeServerWindow != null && changeServerWindow.isShowing()) {
			changeServerWindow.dismiss();
		}
	}
	
	/**
	 * Works as a toggle: with no window, or a hidden one, a new popup is built and shown; a
	 * showing popup is dismissed.
	 */
	private void showPopWindow(Map<String, IdEntity> mainIdEntitys) {
		if (changeServerWindow == null) {
			getPopupWindow(mainIdEntitys);
		}
		else {
			if (!changeServerWindow.isShowing()) {
				getPopupWindow(mainIdEntitys);
			} else {
				if (changeServerWindow.isShowing()) {
					changeServerWindow.dismiss();
				}
				else {
					changeServerWindow.showAsDropDown(main_CommenTitle,
							NetUtil.dip2px(getActivity(), 15), 0);
				}
			}
		}
	}
	
	/**
	 * The rotation is loaded once and reused; the linear interpolator keeps its speed constant.
	 */
	private void startReConnectionAnim() {
		if (rotateAnim == null) {
			rotateAnim = AnimationUtils.loadAnimation(getActivity(),
					R.anim.book_title_reconnect);
			LinearInterpolator lin = new LinearInterpolator();
			rotateAnim.setInterpolator(lin);
		}
		main_iv_reconnection.startAnimation(rotateAnim);
		main_iv_reconnection.setVisibility(View.VISIBLE);
	}

	/**
	 * Clears the animation only once it has been loaded, then hides the icon.
	 */
	private void endReConnectionAnim() {
		if (rotateAnim != null) {
			main_iv_reconnection.clearAnimation();
		}
		main_iv_reconnection.setVisibility(View.GONE);
	}
	
	/**
	 * Looks up and wires the title views, reads the main servers, and ends with showMainUsers so
	 * the title is filled before the first onResume.
	 */
	private void initView(View view) {
		
		linear_show_right_btn = (LinearLayout) view.findViewById(R.id.linear_show_right_btn);
		linear_title_ib_broad = (LinearLayout) view.findViewById(R.id.linear_title_ib_broad);
		img_main_server_person = (ImageButton) view.findViewById(R.id.img_main_server_person);
		img_main_server = (ImageButton) view.findViewById(R.id.img_main_server);
		img_main_server_person.setOnClickListener(this);
		img_main_server.setOnClickListener(this);
		
		linear_show_right_btn.setOnClickListener(this);
		linear_title_ib_broad.setOnClickListener(this);
		
		
		linear_ten = (LinearLayout) view.findViewById(R.id.linear_ten);
		linear_five = (LinearLayout) view.findViewById(R.id.linear_five);
		mainIdEntitys = getMainIdEntitys();
		main_iv_reconnection = (ImageView) view
				.findViewById(R.id.main_iv_reconnection);
		main_iv_reconnection.setVisibility(View.GONE);
		main_iv_msg = (ImageView) view.findViewById(R.id.main_iv_msg);
		
		// The three title elements below open the same server popup, each with a fresh read of the
		// main servers.
		relative_imgview_btn = (RelativeLayout) view
				.findViewById(R.id.relative_imgview_btn);
		relative_imgview_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopWindow(getMainIdEntitys());
			}
		});
		main_tv_servername = (TextView) view
				.findViewById(R.id.main_tv_servername);
		main_tv_servername.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopWindow(getMainIdEntitys());
			}
		});
		main_ib_changeserver = (ImageButton) view
				.findViewById(R.id.main_ib_changeserver);
		main_ib_changeserver.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showPopWindow(getMainIdEntitys());
			}

		});
		showMainUsers();

		mNetErrorView = view.findViewById(R.id.net_status_bar_top);
		mPullRefreshScrollView = (PullToRefreshScrollView) view
				.findViewById(R.id.pull_refresh_scrollview);
		// Pulling the scroll view down runs GetDataTask, which ends the refresh indicator when
		// done.
		mPullRefreshScrollView
				.setOnRefreshListener(new OnRefreshListener<ScrollView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {

						new GetDataTask().execute();
					}
				});

		mIphoneTreeView = (IphoneTreeView) view
				.findViewById(R.id.iphone_tree_view);
		// Header view that the tree view pins over the group being scrolled.
		mIphoneTreeView.setHeaderView(getActivity().getLayoutInflater().inflate(
				R.layout.contact_buddy_list_group, mIphoneTreeView, false));
		mIphoneTreeView.setEmptyView(view.findViewById(R.id.empty));
		mIphoneTreeView
				.setOnItemLongClickListener(new OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// Positions are read from view tags; a tag missing on the row would make
						// the Integer unboxing throw a NullPointerException.
						int groupPos = (Integer) view.getTag(R.id.xxx01);
						int childPos = (Integer) view.getTag(R.id.xxx02);

						mLongPressGroupId = groupPos;
						mLongPressChildId = childPos;

						if (childPos == -1) {
							showGroupQuickActionBar(view
									.findViewById(R.id.group_name));
						} else {
							showChildQuickActionBar(view
									.findViewById(R.id.icon));
						}
						// Returning false leaves the long press unconsumed.
						return false;
					}
				});
		mIphoneTreeView.setOnChildClickListener(new OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				
				return false;
			}
		});
	}
	
	/**
	 * On a background thread, logs in with the stored account, password and server when the
	 * service is not authenticated, and does nothing when it is. It then sleeps 2000 ms and
	 * returns null. onPostExecute runs on the UI thread, requeries, ends the refresh and shows the
	 * success toast whatever the login outcome.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String[] doInBackground(Void... params) {

			XXService xxService = mFragmentCallBack.getService();
			if (xxService != null && xxService.isAuthenticated()) {

			} else {

				// Each preference falls back to an empty string when unset.
				String usr = PreferenceUtils.getPrefString(getActivity(),
						"account", "");
				String password = PreferenceUtils.getPrefString(getActivity(),
						"password", "");
				String serverId = PreferenceUtils.getPrefString(getActivity(),
						"server", "");

				if (xxService != null) {
					xxService.Login(usr, password, serverId);
				}

			}

			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {

			}

			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			mBookAdapter.requery();
			mPullRefreshScrollView.onRefreshComplete();
			T.showShort(getActivity(), "刷新成功!");
			super.onPostExecute(result);
		}
	}

	/**
	 * An empty map hides the title buttons and letter bar and shows a placeholder title. Otherwise
	 * the buttons show, and " ▽" is appended when there is more than one entry. Each entry with
	 * main_running == 1 sets the title, icon and nowEntity, so with several running, the last in
	 * HashMap order wins; with none running, the title and nowEntity keep their earlier values.
	 * Example: two entries, the running one with status 3, gives its name plus " ▽" and the error
	 * icon.
	 */
	private void showMainUsers() {

		mainIdEntitys = getMainIdEntitys();
		if (mainIdEntitys.size() == 0) {

			main_tv_servername.setText("暂无主通讯");
			main_ib_changeserver.setVisibility(View.GONE);
			letterlistViewForFriend.setVisibility(View.GONE);
			relative_imgview_btn.setVisibility(View.GONE);
			linear_title_ib_broad.setVisibility(View.GONE);
			linear_show_right_btn.setVisibility(View.GONE);
			img_main_server_person.setVisibility(View.GONE);
			img_main_server.setVisibility(View.GONE);

		} else {

			letterlistViewForFriend.setVisibility(View.VISIBLE);
			relative_imgview_btn.setVisibility(View.VISIBLE);
			linear_title_ib_broad.setVisibility(View.VISIBLE);
			linear_show_right_btn.setVisibility(View.VISIBLE);
			img_main_server_person.setVisibility(View.VISIBLE);
			img_main_server.setVisibility(View.VISIBLE);

			String miu;

			if (mainIdEntitys.size() == 1) { // 不显示下拉图标
				main_ib_changeserver.setVisibility(View.VISIBLE);
				linear_five.setVisibility(View.GONE);
				miu = "";

			} else {
				main_ib_changeserver.setVisibility(View.VISIBLE);
				linear_five.setVisibility(View.GONE);
				miu = " ▽";
			}

			Set<String> key = mainIdEntitys.keySet();
			for (Iterator<String> it = key.iterator(); it.hasNext();) {

				String s = (String) it.next();
				if (mainIdEntitys.get(s).getMain_running() == 1) {// 显示离线状态

					IdEntity entity = mainIdEntitys.get(s);

					main_tv_servername.setText(entity.getServerName() + miu);

					int status = entity.getStatus();
					// Status 0 gets the normal server icon, and any other status gets the error
					// icon.
					if (status != 0) {
						main_ib_changeserver
								.setBackgroundResource(R.drawable.mainserver_connection_err);
					} else {
						main_ib_changeserver
								.setBackgroundResource(R.drawable.server_icon_2xx);
					}

					nowEntity = mainIdEntitys.get(s);
				}
			}
		}

	}

	/**
	 * Safe to call before onCreate has made an adapter; it does nothing then.
	 */
	public void updateRoster() {
		if (mBookAdapter != null)
			mBookAdapter.requery();
	}

	private class LetterListViewListener implements
			OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(final String s) {
			
			System.out.println(s);
			// Letters missing from alphaIndex are ignored and leave the list and overlay
			// unchanged.
			if (alphaIndex.get(s) != null) {
				int position = alphaIndex.get(s);
				mSwipeListView.setSelection(position);

				mFragmentCallBack.getMainActivity().overlay.setText(s.toString());
				mFragmentCallBack.getMainActivity().overlay.setVisibility(View.VISIBLE);
				// Cancelling the pending hide first means rapid touches restart the 1.5 s timer
				// instead of letting an earlier post hide the newest letter.
				handler_letter.removeCallbacks(overlayThread);
				// 延迟1.5秒后执行，让overlay为不可见
				handler_letter.postDelayed(overlayThread, 1500);

			}
		}
	}

	/**
	 * A Runnable posted on handler_letter, not a thread; it runs on that handler's thread.
	 */
	public class OverlayThread implements Runnable {

		@Override
		public void run() {
			mFragmentCallBack.getMainActivity().setOverlayVisibel(View.INVISIBLE);
		}

	}

	/**
	 * Rows are classified by the part of the jid before the first '@'. "新的朋友", "消息群发" and "会议室"
	 * rows are matched by prefix, "组织架构", "KEY错误" and single A–Z letters by equality and open
	 * nothing; any other row opens the visiting card with the full, unsplit jid.
	 */
	BaseSwipeListViewListener mSwipeListViewListener = new BaseSwipeListViewListener() {
		@Override
		public void onClickFrontView(int position) {

			// The click position is used directly as a cursor position, so it must fall within the
			// adapter's cursor.
			Cursor clickCursor = mBookAdapter.getCursor();
			clickCursor.moveToPosition(position);

			String jid = clickCursor.getString(clickCursor
					.getColumnIndex("jid"));
				
			String jid_tmp = jid;
			 // Keeps the text before the first '@', so "abc@host" becomes "abc", and a jid without
			 // '@' stays whole.
			 jid = jid.split("@")[0];
			 // 新的朋友
			 if(jid.startsWith("新的朋友")){
				 
				 // Type 0 passes only for status 0 or 5; other statuses show their own toast.
				 if (checkIdEntityStatus(0 )) {
						
						String sessionId = null;
						
						if(mXxService!=null ){
							// Switching to nowEntity first makes the service act for that account
							// before its session id is read; without a service, sessionId stays
							// null.
							changeUser(nowEntity);	
							sessionId = mXxService.getSessionId();
						}
						
						// Needs nowEntity to be non-null here; checkIdEntityStatus has already
						// returned false for a null entity.
						Log.e("bookFragment", nowEntity.getServerId());
						// Only this one server id goes to the new-friends screen (the requests,
						// and the user search from there) with the fixed "adduser" data; every
						// other server goes to the nickname-invite screen with the current entity
						// and session id.
						if(nowEntity.getServerId().equals("openfire.im-server.example@5222")){
							
							// The literal "adduser" becomes both the data URI and the split user
							// name sent with the intent.
							jid = "adduser";
	
							Uri userNameUri = Uri.parse(jid);
							Intent toChatIntent = new Intent(BookFragment.this.getActivity(),
									NewFriendActivity.class);
							
							toChatIntent.setData(userNameUri);
							toChatIntent.putExtra(ChatActivity.INTENT_EXTRA_USERNAME, XMPPHelper.splitJidAndServer(jid));
							startActivity(toChatIntent);	
						
						}else{
							
							Intent toInviteFriendIntent = new Intent(BookFragment.this.getActivity(),
									 InputNickNameAct.class);
					
							 toInviteFriendIntent.putExtra("now_user", nowEntity);
							 toInviteFriendIntent.putExtra("session_id", sessionId);
							 startActivity(toInviteFriendIntent);
						}
					
					
				}
			 }else
			 
			 // 消息群发
			 if(jid.startsWith("消息群发")){
				 if (checkIdEntityStatus(0)) {
					 // Stored in a static field on BroadcastSelectedAct before the screen starts,
					 // so that screen can read it.
					 BroadcastSelectedAct.selectFragment = ((MainActivity) getActivity()).getOnSelectFragment();
					 Intent toBroadcastIntent = new Intent(getActivity(), BroadcastSelectedAct.class);
					 toBroadcastIntent.putExtra("now_user", nowEntity);
					 startActivity(toBroadcastIntent);
				 }
			 }else
			 
			// 组织架构
			 if(jid.equals("组织架构")){
				 
			 }else
			 
				 //会议室
				 if(jid.startsWith("会议室")){
					 
					 // Type 1 passes for any status, as long as nowEntity is set.
					 if (checkIdEntityStatus(1 )) {

					 	if(mXxService!=null ){
							changeUser(nowEntity);	
						}
						
						// Both the user name and the data URI come from the part before '@'.
						String userName = XMPPHelper.splitJidAndServer(jid);
						 Uri userNameUri = Uri.parse(jid);
						 Intent toWorkIntent = new Intent(getActivity(), WorkActivity.class);
						 
						 toWorkIntent.setData(userNameUri);
						 // The account extra comes from the adapter's getNowIdEntity(), not from
						 // nowEntity.
						 toWorkIntent.putExtra("now_user", mBookAdapter.getNowIdEntity());
						 toWorkIntent.putExtra(ChatActivity.INTENT_EXTRA_USERNAME, userName);
						 startActivity(toWorkIntent);	
					 }
					 
					 
				 }else	
				// 选择key错误
				 if(jid.equals("KEY错误")){
					 
					 
				 }else
					 if(jid.equals("A") ||jid.equals("B") ||jid.equals("C") ||jid.equals("D") 
							 ||jid.equals("E") ||jid.equals("F") ||jid.equals("G") || jid.equals("H") 
							 ||jid.equals("I") ||jid.equals("J") ||jid.equals("K") || jid.equals("L") 
							 ||jid.equals("M") ||jid.equals("N") ||jid.equals("O") ||jid.equals("P") 
							 ||jid.equals("Q") ||jid.equals("R") ||jid.equals("S") ||jid.equals("T") 
							 ||jid.equals("U") ||jid.equals("V") || jid.equals("W") ||jid.equals("X") 
							 ||jid.equals("Y") ||jid.equals("Z")){
						 
					 }else
					 {
						 // Ordinary contact rows get the full jid, including the part after '@',
						 // as friend_id.
						 Intent toCardIntent = new Intent(getActivity(), VisitingCardAct.class);
						 toCardIntent.putExtra("now_user", mBookAdapter.getNowIdEntity());
						 toCardIntent.putExtra("friend_id", jid_tmp);
						 startActivity(toCardIntent);
					}
		}

		@Override
		public void onClickBackView(int position) {
			// Clicking the revealed back view closes every swiped-open row.
			mSwipeListView.closeOpenedItems();
		}
	};

	private void showGroupQuickActionBar(View view) {

	}

	private void showChildQuickActionBar(View view) {

	}

	/**
	 * Redraws the title from the current main-server rows.
	 */
	private void queryServer() {
		showMainUsers();
	}

	/**
	 * Each change posts its own 100 ms delayed redraw on mainHandler; several quick changes give
	 * several redraws, not one.
	 */
	private class ServerObserver extends ContentObserver {
		public ServerObserver() {
			super(mainHandler);
		}

		@Override
		public void onChange(boolean selfChange) {
			L.d(MainActivity.class, "ServerObserver.onChange: " + selfChange);
			mainHandler.postDelayed(new Runnable() {
				public void run() {
					queryServer();
				}
				// 延迟100毫秒执行这个runnable
			}, 100);
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks arrive only from views registered with this listener; initView registers the four
		// title views.
		switch (v.getId()) {
		case R.id.show_left_fragment_btn:
			Toast.makeText(getActivity(), "left click", Toast.LENGTH_LONG)
					.show();
			break;
			
		case R.id.show_right_fragment_btn:
			// Opens the user search screen with the same "adduser" data that the new-friends path
			// uses.
			String jid = "adduser";
			Uri userNameUri = Uri.parse(jid);
			Intent toChatIntent = new Intent(getActivity(), SearchUserActivity.class);
			toChatIntent.setData(userNameUri);
			toChatIntent.putExtra(ChatActivity.INTENT_EXTRA_USERNAME, XMPPHelper.splitJidAndServer(jid));
			startActivity(toChatIntent);	
			break;
		case R.id.ivTitleBtnRightImage:
			XXService xxService = mFragmentCallBack.getService();
			// The add-contact dialog opens only for an authenticated service; otherwise the click
			// does nothing.
			if (xxService != null && xxService.isAuthenticated()) {
				new AddRosterItemDialog(mFragmentCallBack.getMainActivity(), xxService)
						.show();
			}
			break;
			
		case R.id.linear_show_right_btn://个人设置
		case R.id.img_main_server_person:
			 // nowEntity may be null here and is passed as the extra anyway.
			 Intent toPsaIntent = new Intent(getActivity(), PersonageSettingAct.class);
			 toPsaIntent.putExtra("now_user", nowEntity);
			 startActivity(toPsaIntent);
			break;
		
		case R.id.linear_title_ib_broad://广播
		case R.id.img_main_server:

			// Switches the service to the current account before opening server settings, but only
			// when both the service and an account exist.
			if (mXxService != null && nowEntity != null) {
				changeUser(nowEntity);
			}
			
			Intent toMyServerSettingIntent = new Intent(getActivity(), MyServerSettingAct.class);
			toMyServerSettingIntent.putExtra("now_user", nowEntity);
			startActivity(toMyServerSettingIntent);
			
			break;
		}
	}
	
	/**
	 * Type 0 returns true for status 0 or 5; statuses 1, 3 and 4 show their own toast and return
	 * false. Type 1 returns true for any status. A null nowEntity, or any other type, returns
	 * false. Example: type 0 with status 3 shows the wrong-password toast and returns false.
	 */
	private boolean checkIdEntityStatus(int type) {
		if (nowEntity != null) {

			int status = nowEntity.getStatus();
			if (type == 0) {
				if (status == 0 || status == 5) {
					return true;
				}
				String msg = "";

				if (status == 1) {
					msg = "已退出登录，需重新登录才能添加好友";
				} else if (status == 3) {
					msg = "当前密码错误，需重新登录才能添加好友";
				} else if (status == 4) {
					msg = "当前用户已不存在，需重新注册";
				}
				Toast.makeText(getActivity(), msg,
						Toast.LENGTH_SHORT).show();

			} else if (type == 1) {
				return true;
			}
		}
		return false;
	}
}
