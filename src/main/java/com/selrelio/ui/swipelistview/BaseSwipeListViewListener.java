package com.selrelio.ui.swipelistview;

/**
 * SwipeListView 的回调，按需覆盖
 */
public class BaseSwipeListViewListener {

	/** 点了某一行 */
	public void onClickFrontView(int position) {
	}

	/** 点了已滑开的一行 */
	public void onClickBackView(int position) {
	}
}
