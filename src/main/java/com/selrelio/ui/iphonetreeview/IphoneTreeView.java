package com.selrelio.ui.iphonetreeview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * 联系人分组树：展开的分组滚动时，它的分组头固定在顶部，被下一个分组顶上去；
 * 点固定的分组头收起该分组。分组头的内容由实现 IphoneTreeHeaderAdapter 的适配器填写。
 */
public class IphoneTreeView extends ExpandableListView {

	private View mHeaderView;
	private IphoneTreeHeaderAdapter mHeaderAdapter;
	private boolean mHeaderVisible;
	private int mHeaderGroup = -1;
	// 分组头被顶上去时的纵向位置，0 或负数
	private int mHeaderTop;
	private boolean mHeaderTouched;
	private float mDownX;
	private float mDownY;

	public IphoneTreeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHeaderView(View view) {
		mHeaderView = view;
		requestLayout();
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		mHeaderAdapter = adapter instanceof IphoneTreeHeaderAdapter
				? (IphoneTreeHeaderAdapter) adapter : null;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		configureHeaderView();
		if (mHeaderVisible) {
			canvas.save();
			canvas.translate(0, mHeaderTop);
			mHeaderView.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * 按列表顶部的位置决定分组头显示哪个分组、是否被顶上去
	 */
	private void configureHeaderView() {
		mHeaderVisible = false;
		if (mHeaderView == null || mHeaderAdapter == null || getChildCount() == 0) {
			return;
		}
		int first = getFirstVisiblePosition();
		long packed = getExpandableListPosition(first);
		int group = getPackedPositionGroup(packed);
		int child = getPackedPositionChild(packed);
		if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_NULL
				|| !isGroupExpanded(group)
				|| getExpandableListAdapter().getChildrenCount(group) == 0) {
			return;
		}
		int width = getWidth();
		mHeaderView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int height = mHeaderView.getMeasuredHeight();
		if (height == 0) {
			return;
		}
		mHeaderTop = 0;
		if (group + 1 < getExpandableListAdapter().getGroupCount()) {
			int next = getFlatListPosition(getPackedPositionForGroup(group + 1)) - first;
			if (next >= 0 && next < getChildCount()) {
				mHeaderTop = Math.min(0, getChildAt(next).getTop() - height);
			}
		}
		mHeaderAdapter.configureTreeHeader(mHeaderView, group, child,
				255 * Math.max(0, height + mHeaderTop) / height);
		mHeaderView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		mHeaderView.layout(0, 0, width, height);
		mHeaderGroup = group;
		mHeaderVisible = true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mHeaderVisible) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				mDownY = ev.getY();
				mHeaderTouched = mDownY <= mHeaderTop + mHeaderView.getHeight();
				break;
			case MotionEvent.ACTION_MOVE:
				int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
				if (Math.abs(ev.getX() - mDownX) > slop || Math.abs(ev.getY() - mDownY) > slop) {
					mHeaderTouched = false;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mHeaderTouched) {
					mHeaderTouched = false;
					// 点在分组头上：底下的行不算被点，收起分组并回到分组行
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
					collapseGroup(mHeaderGroup);
					setSelectedGroup(mHeaderGroup);
					return true;
				}
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
