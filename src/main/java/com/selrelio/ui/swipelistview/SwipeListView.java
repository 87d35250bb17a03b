package com.selrelio.ui.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * 联系人、会议室、文件等列表。点一行回调 onClickFrontView(该行位置)。
 * 点击挂在每一行上，行里有按钮时也照样能点。
 * 本应用的行布局没有藏在背面的视图，行不会滑开，所以 onClickBackView 不会被回调。
 */
public class SwipeListView extends ListView {

	private BaseSwipeListViewListener mListener;

	private OnClickListener mRowClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = getPositionForView(v);
			if (mListener != null && position != INVALID_POSITION) {
				mListener.onClickFrontView(position - getHeaderViewsCount());
			}
		}
	};

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				if (mListener != null) {
					child.setOnClickListener(mRowClickListener);
				}
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
			}
		});
	}

	public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
		mListener = listener;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setOnClickListener(mRowClickListener);
		}
	}

	/** 收起滑开的行；行不会滑开，没有要收起的 */
	public void closeOpenedItems() {
	}
}
