/*
 * Hosts three tabs switched by a RadioGroup: the roster tree moved out of the activity's layout, a
 * BookFragment and a SubServerFragment, the last two created the first time their tab is chosen.
 * The host activity must implement FragmentCallBack. Through it the fragment calls MainActivity's
 * updateRoster on every resume and on each roster provider change while resumed.
 */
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
import android.widget.RadioGroup;

import com.example.syim.R;
import com.selrelio.activity.FragmentCallBack;
import com.selrelio.db.RosterProvider;

import java.util.Map;

/**
 * 联系人页，分三页：
 * 好友——MainActivity 建好的联系人分组树（它的点击、长按菜单和下拉刷新都由 MainActivity 处理），
 * 名册有变化时让 MainActivity 刷新；通讯录——主通讯的 BookFragment；副通讯——SubServerFragment。
 */
public class ContactsFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {

	/**
	 * Set in onAttach; the resume refresh and the observer reach MainActivity through it.
	 */
	private FragmentCallBack mFragmentCallBack;
	private View mView;
	/**
	 * The tree after it is moved in onCreateView; while it is null, SetupImageList does nothing.
	 */
	private View mTreeView;
	private Fragment mBookFragment;
	private Fragment mSubServerFragment;
	private Handler mainHandler = new Handler();
	/**
	 * mainHandler is declared above, so it is already set when this observer passes it to super;
	 * onChange therefore runs on the main thread.
	 */
	private ContentObserver mRosterObserver = new RosterObserver();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast fails as soon as the fragment attaches, not at the first callback use.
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
		// faceMap itself is not read; only the tree's adapter is told to redraw.
		if (mTreeView != null) {
			ExpandableListView tree = (ExpandableListView) mTreeView
					.findViewById(R.id.iphone_tree_view);
			((BaseExpandableListAdapter) tree.getExpandableListAdapter()).notifyDataSetChanged();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is built once and then reused, so the tree is detached from the activity's
		// layout and moved only on the first call.
		if (mView == null) {
			mView = inflater.inflate(R.layout.contacts_fragment, container, false);
			// 分组树在主界面的布局里，取下来放到好友页
			mTreeView = getActivity().findViewById(R.id.contacts_tree);
			((ViewGroup) mTreeView.getParent()).removeView(mTreeView);
			// Made visible after the move whatever its visibility in the activity's layout, then
			// placed at index 0 of contacts_page.
			mTreeView.setVisibility(View.VISIBLE);
			((ViewGroup) mView.findViewById(R.id.contacts_page)).addView(mTreeView, 0);
			((RadioGroup) mView.findViewById(R.id.contacts_tabs)).setOnCheckedChangeListener(this);
		}
		return mView;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each tab shows only its own container. A checkedId matching none of the three tabs, such
		// as a cleared selection, hides all of them.
		mTreeView.setVisibility(checkedId == R.id.contacts_tab_roster ? View.VISIBLE : View.GONE);
		mView.findViewById(R.id.contacts_book).setVisibility(
				checkedId == R.id.contacts_tab_book ? View.VISIBLE : View.GONE);
		mView.findViewById(R.id.contacts_sub).setVisibility(
				checkedId == R.id.contacts_tab_sub ? View.VISIBLE : View.GONE);
		// 通讯录和副通讯第一次打开时才建
		if (checkedId == R.id.contacts_tab_book && mBookFragment == null) {
			// Each child fragment is added once; later switches only toggle its container's
			// visibility, so the fragment and its state stay in place.
			mBookFragment = new BookFragment();
			getFragmentManager().beginTransaction().add(R.id.contacts_book, mBookFragment).commit();
		} else if (checkedId == R.id.contacts_tab_sub && mSubServerFragment == null) {
			mSubServerFragment = new SubServerFragment();
			getFragmentManager().beginTransaction().add(R.id.contacts_sub, mSubServerFragment)
					.commit();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().getContentResolver().registerContentObserver(
				RosterProvider.CONTENT_URI, true, mRosterObserver);
		// Called on every resume because roster changes made while paused were not observed.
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
