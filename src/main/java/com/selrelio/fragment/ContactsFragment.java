package com.selrelio.fragment;

import android.app.Activity;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.example.syim.R;
import com.selrelio.activity.FragmentCallBack;
import com.selrelio.db.RosterProvider;

import java.util.Map;

/**
 * 联系人页：显示 MainActivity 建好的联系人分组树（它的点击、长按菜单和下拉刷新都由 MainActivity 处理），
 * 名册有变化时让 MainActivity 刷新分组树
 */
public class ContactsFragment extends Fragment {

	private FragmentCallBack mFragmentCallBack;
	private View mTreeView;
	private Handler mainHandler = new Handler();
	private ContentObserver mRosterObserver = new RosterObserver();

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
	 * 好友头像换了：分组树按用户名从 MainActivity 的头像表取头像，这里让它重画
	 */
	public void SetupImageList(Map<String, Drawable> faceMap) {
		if (mTreeView != null) {
			ExpandableListView tree = (ExpandableListView) mTreeView
					.findViewById(R.id.iphone_tree_view);
			((BaseExpandableListAdapter) tree.getExpandableListAdapter()).notifyDataSetChanged();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (mTreeView == null) {
			// 分组树在主界面的布局里，取下来放到本页
			mTreeView = getActivity().findViewById(R.id.contacts_tree);
			((ViewGroup) mTreeView.getParent()).removeView(mTreeView);
			mTreeView.setVisibility(View.VISIBLE);
		}
		return mTreeView;
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().getContentResolver().registerContentObserver(
				RosterProvider.CONTENT_URI, true, mRosterObserver);
		mFragmentCallBack.getMainActivity().updateRoster();
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().getContentResolver().unregisterContentObserver(mRosterObserver);
	}

	private class RosterObserver extends ContentObserver {
		public RosterObserver() {
			super(mainHandler);
		}

		@Override
		public void onChange(boolean selfChange) {
			mFragmentCallBack.getMainActivity().updateRoster();
		}
	}
}
