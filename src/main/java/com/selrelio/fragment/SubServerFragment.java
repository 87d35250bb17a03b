/*
 * Lists the user's secondary-server accounts as groups of an expandable list, with their contacts
 * and rooms as children. The host activity must implement FragmentCallBack, which supplies the
 * XXService used to switch the active account. Three observers on the server, roster and work
 * providers are registered in onCreate and removed in onDestroy. Each change re-queries the
 * adapter 100 ms later. onResume builds a fresh adapter from the static userpic map and expands
 * every group. Group and child taps first pass the account through isConnected, which may send the
 * user to the login screen instead.
 */
package com.selrelio.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.example.syim.R;
import com.selrelio.activity.ChatActivity;
import com.selrelio.activity.FragmentCallBack;
import com.selrelio.activity.LoginActivity;
import com.selrelio.activity.MainActivity;
import com.selrelio.activity.SubVisitingCardAct;
import com.selrelio.adapter.SubServerExpandable;
import com.selrelio.db.RosterProvider;
import com.selrelio.db.ServerProvider;
import com.selrelio.db.WorkProvider;
import com.selrelio.service.XXService;
import com.selrelio.util.IdEntity;
import com.selrelio.util.L;
import com.selrelio.util.XMPPHelper;

import java.util.Map;

public class SubServerFragment extends Fragment implements
		ExpandableListView.OnChildClickListener,
		ExpandableListView.OnGroupClickListener, AdapterView.OnItemClickListener {
	private ExpandableListView ssf_elv;
	private SubServerExpandable adapter;
	private ImageButton show_left_fragment_btn;
	private ImageButton show_right_fragment_btn;
	private TextView ivTitleName;
	private ContentResolver mContentResolver;
	private FragmentCallBack mFragmentCallBack;
	private TextView sub_server_text_me;
	private ImageButton sub_server_img_me;
	private TextView sub_server_text_server;
	private ImageButton sub_server_img_server;
	private Handler mainHandler = new Handler();
	/**
	 * All three observers are ServerObserver instances, so a change in any of the three providers
	 * triggers the same delayed refresh.
	 */
	private ContentObserver mServerObserver = new ServerObserver();
	private ContentObserver mRosterObserver = new ServerObserver();
	private ContentObserver mWorksObserver = new ServerObserver();
	/**
	 * The map is static, so a map set through SetupImageList is also seen by later instances. It
	 * is only read when onResume builds the adapter, and it is passed as null if never set.
	 */
	public static Map<String, Drawable> userpic = null;
	private Context mContext;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast happens at attach time, so a host without FragmentCallBack fails at once
			// rather than at the first tap that needs the service.
			mFragmentCallBack = (FragmentCallBack) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		mContentResolver = mContext.getContentResolver();
		mContentResolver.registerContentObserver(ServerProvider.CONTENT_URI,
				true, mServerObserver);
		mContentResolver.registerContentObserver(RosterProvider.CONTENT_URI,
				true, mRosterObserver);
		mContentResolver.registerContentObserver(WorkProvider.CONTENT_URI,
				true, mWorksObserver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sub_server_fragment, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews(view);
		// ssf_elv is assigned here, before onResume uses it to set the adapter and expand the
		// groups.
		ssf_elv = (ExpandableListView) view.findViewById(R.id.ssf_elv);
		ssf_elv.setEmptyView(view.findViewById(R.id.subserver_empty));
		// A null indicator removes the default expand arrow from the group rows.
		ssf_elv.setGroupIndicator(null);
		ssf_elv.setOnChildClickListener(this);
		ssf_elv.setOnGroupClickListener(this);
		ssf_elv.setOnItemClickListener(this);
	}

	private void initViews(View view) {

		show_left_fragment_btn = (ImageButton) view
				.findViewById(R.id.show_left_fragment_btn);
		show_right_fragment_btn = (ImageButton) view
				.findViewById(R.id.show_right_fragment_btn);
		ivTitleName = (TextView) view.findViewById(R.id.ivTitleName);

		sub_server_text_me = (TextView) view
				.findViewById(R.id.sub_server_text_me);
		sub_server_img_me = (ImageButton) view
				.findViewById(R.id.sub_server_img_me);
		sub_server_text_server = (TextView) view
				.findViewById(R.id.sub_server_text_server);
		sub_server_img_server = (ImageButton) view
				.findViewById(R.id.sub_server_img_server);

		show_right_fragment_btn.setBackgroundResource(R.drawable.down_arrow);
		show_right_fragment_btn.setVisibility(View.GONE);
		show_left_fragment_btn.setVisibility(View.GONE);
		ivTitleName.setText("私信通 - 副通讯");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		// The method always returns true, which consumes the tap, so groups never collapse or
		// expand on tap. When the account is usable and its group has no children, the service is
		// asked to changeUser for it; a null service skips this.
		IdEntity user = (IdEntity) adapter.getGroup(groupPosition);
		if (isConnected(user)) {
			if (adapter.getChildrenCount(groupPosition) == 0) {
				XXService service = mFragmentCallBack.getService();
				if (service != null)
					service.changeUser(user);
			}
		}
		return true;
	}

	// 状态 0、5 可直接使用；1、2、3 需重新登录
	private boolean isConnected(IdEntity user) {
		boolean con = false;
		if (user != null) {
			switch (user.getStatus()) {
			case 0:
			case 5:
				con = true;
				break;
			case 1:
			case 2:
			case 3:
				Intent toLoginActIntent = new Intent(getActivity(),
						LoginActivity.class);
				toLoginActIntent.putExtra("type", 3);
				toLoginActIntent.putExtra("user_name", user.getName());
				toLoginActIntent.putExtra("server_id", user.getServerUrl());
				toLoginActIntent.putExtra("main_server", user.getMainServer());
				toLoginActIntent.putExtra("p5222", user.getP5222());
				toLoginActIntent.putExtra("p7777", user.getP7777());
				toLoginActIntent.putExtra("p9090", user.getP9090());
				startActivity(toLoginActIntent);
				break;
			default:
				Log.e("SubServerFragmeng", "点击副通讯服务器——用户不存在");
			}
		}
		return con;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {

		IdEntity userEntity = (IdEntity) adapter.getGroup(groupPosition);
		if (isConnected(userEntity)) {
			// The child's toString is treated as a JID string. The account is switched first, so
			// the screen opened next works under it.
			String jid_tmp = adapter.getChild(groupPosition, childPosition)
					.toString();
			XXService service = mFragmentCallBack.getService();
			if (service != null)
				service.changeUser(userEntity);

			if (jid_tmp.indexOf("_") > 0) {
				String server = jid_tmp.split("@")[1];
				jid_tmp = jid_tmp.split(";")[0];

				Uri userNameUri = Uri.parse(jid_tmp + "@conference." + server);
				Intent toChatIntent = new Intent(getActivity(),
						ChatActivity.class);
				toChatIntent.setData(userNameUri);
				toChatIntent.putExtra("now_user", userEntity);
				toChatIntent.putExtra(ChatActivity.INTENT_EXTRA_USERNAME,
						XMPPHelper.splitJidAndServer(jid_tmp));
				startActivity(toChatIntent);
			} else {
				Intent toSubVisitingCardIntent = new Intent(getActivity(),
						SubVisitingCardAct.class);
				toSubVisitingCardIntent.putExtra("now_user", userEntity);
				toSubVisitingCardIntent.putExtra("friend_id", jid_tmp);
				startActivity(toSubVisitingCardIntent);
			}
		}
		// Returning false leaves the list's default child-click handling in place.
		return false;
	}

	public void SetupImageList(Map<String, Drawable> list) {

		userpic = list;
	}

	// 用来展开所有的Group

	public void expandableAll() {
		if (adapter != null) {
			for (int i = 0; i < adapter.getGroupCount(); i++) {
				ssf_elv.expandGroup(i);
			}
		}
	}

	private class ServerObserver extends ContentObserver {
		public ServerObserver() {
			super(mainHandler);
		}

		@Override
		public void onChange(boolean selfChange) {
			L.d(MainActivity.class, "ServerObserver.onChange: " + selfChange);
			// Each change posts its own refresh, so several changes in quick succession cause
			// several re-queries. The adapter null check covers changes that arrive before the
			// first onResume.
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (adapter != null) {
						adapter.query();
						adapter.notifyDataSetChanged();
					}
				}
			}, 100);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new adapter on every resume picks up the current userpic map and fresh data.
		// expandableAll is then the only way groups get opened, since group taps are consumed.
		adapter = new SubServerExpandable(mContext, userpic);
		ssf_elv.setAdapter(adapter);
		expandableAll();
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
		mContentResolver.unregisterContentObserver(mWorksObserver);
	}

}
