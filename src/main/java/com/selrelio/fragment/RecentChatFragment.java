/*
 * Shows recent conversations in an ExpandableListView backed by MsgAdapter. Groups are accounts
 * (IdEntity), and each group's children come from that group's cursor in getChatWindowName. The
 * list is requeried and every group expanded on resume, on unhide and on each chat provider change
 * while resumed. A child click opens ChatActivity for that jid. moveToNewMessage scrolls to the
 * next conversation with unread messages, counted by querying the chat provider.
 */
package com.selrelio.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.example.syim.R;
import com.selrelio.activity.ChatActivity;
import com.selrelio.activity.FragmentCallBack;
import com.selrelio.adapter.MsgAdapter;
import com.selrelio.db.ChatProvider;
import com.selrelio.util.IdEntity;
import com.selrelio.util.XMPPHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 最近会话：按账号分组，每个会话显示最后一条消息和未读条数，点会话进入聊天
 */
public class RecentChatFragment extends Fragment implements
		ExpandableListView.OnChildClickListener {

	private FragmentCallBack mFragmentCallBack;
	private ExpandableListView mListView;
	private MsgAdapter mMsgAdapter;
	/**
	 * Holds faces set before onViewCreated, so the adapter gets them when it is created.
	 */
	private Map<String, Drawable> faceList = new HashMap<String, Drawable>();
	private Handler mainHandler = new Handler();
	private ContentObserver mChatObserver = new ChatObserver();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mFragmentCallBack = (FragmentCallBack) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement FragmentCallBack");
		}
	}

	/**
	 * 设置好友头像，可在任何线程调用
	 */
	public void SetupImageList(Map<String, Drawable> faceMap) {
		// Stored before posting, so the Runnable and a later onViewCreated both read the latest
		// map; the adapter is touched only on the main thread.
		faceList = faceMap;
		mainHandler.post(new Runnable() {
			public void run() {
				if (mMsgAdapter != null) {
					mMsgAdapter.SetupImageList(faceList);
					mMsgAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.recent_chat_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mListView = (ExpandableListView) view.findViewById(R.id.recent_listview);
		mListView.setEmptyView(view.findViewById(R.id.recent_empty));
		// No expand arrows are shown; updateRecentChat keeps every group expanded.
		mListView.setGroupIndicator(null);
		mListView.setOnChildClickListener(this);
		mMsgAdapter = new MsgAdapter(getActivity());
		mMsgAdapter.SetupImageList(faceList);
		mListView.setAdapter(mMsgAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().getContentResolver().registerContentObserver(
				ChatProvider.CONTENT_URI, true, mChatObserver);
		updateRecentChat();
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().getContentResolver().unregisterContentObserver(mChatObserver);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			updateRecentChat();
		}
	}

	private void updateRecentChat() {
		// Requery comes first so getGroupCount reflects the new data; every group, including a new
		// account's, is then expanded after each refresh.
		mMsgAdapter.requery();
		mMsgAdapter.notifyDataSetChanged();
		for (int i = 0; i < mMsgAdapter.getGroupCount(); i++) {
			mListView.expandGroup(i);
		}
	}

	/**
	 * 跳到下一个有未读消息的会话，y 为它离列表顶端的距离
	 */
	public void moveToNewMessage(int y) {
		if (mListView == null) {
			return;
		}
		// Scans flat positions starting just after the first visible row and wrapping round. With
		// count 10 and first 7 it checks 8, 9, 0, ..., 7, so the first visible row is checked
		// last. With count 0 the loop does not run.
		int count = mListView.getCount();
		int first = mListView.getFirstVisiblePosition();
		for (int i = 1; i <= count; i++) {
			int flat = (first + i) % count;
			long packed = mListView.getExpandableListPosition(flat);
			// Group header rows are skipped; only conversation rows with unread messages qualify.
			if (ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_CHILD
					&& getUnreadCount(ExpandableListView.getPackedPositionGroup(packed),
							ExpandableListView.getPackedPositionChild(packed)) > 0) {
				// y becomes the found row's offset from the list's top edge.
				mListView.setSelectionFromTop(flat, y);
				return;
			}
		}
	}

	/**
	 * Counts rows whose from_jid is the group's getNameServer(), whose jid is the child's jid, and
	 * whose from_me and read are both 0.
	 */
	private int getUnreadCount(int groupPosition, int childPosition) {
		IdEntity entity = (IdEntity) mMsgAdapter.getGroup(groupPosition);
		Cursor cursor = mMsgAdapter.getChatWindowName().get(groupPosition);
		cursor.moveToPosition(childPosition);
		String jid = cursor.getString(cursor.getColumnIndex("jid"));
		Cursor count = getActivity().getContentResolver().query(ChatProvider.CONTENT_URI,
				new String[] { "count(pid)" }, "from_jid = ? and jid = ? and from_me = 0 and read = 0",
				new String[] { entity.getNameServer(), jid }, null);
		// An aggregate query without grouping returns one row, so this succeeds even with no
		// matches and gives 0.
		count.moveToFirst();
		int unread = count.getInt(0);
		count.close();
		return unread;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		IdEntity entity = (IdEntity) mMsgAdapter.getGroup(groupPosition);
		Cursor cursor = mMsgAdapter.getChatWindowName().get(groupPosition);
		cursor.moveToPosition(childPosition);
		String jid = cursor.getString(cursor.getColumnIndex("jid"));
		Intent chatIntent = new Intent(getActivity(), ChatActivity.class);
		chatIntent.setData(Uri.parse(jid));
		// Passing entity as an extra requires IdEntity to be Serializable or Parcelable.
		chatIntent.putExtra("now_user", entity);
		// The jid is the intent's data as is; its split form from XMPPHelper goes in as the
		// username extra.
		chatIntent.putExtra(ChatActivity.INTENT_EXTRA_USERNAME, XMPPHelper.splitJidAndServer(jid));
		startActivity(chatIntent);
		// Returning true marks the click as handled.
		return true;
	}

	private class ChatObserver extends ContentObserver {
		public ChatObserver() {
			super(mainHandler);
		}

		@Override
		public void onChange(boolean selfChange) {
			// Any chat table change requeries the whole list and re-expands every group.
			updateRecentChat();
		}
	}
}
