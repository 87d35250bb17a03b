package com.selrelio.ui.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * 弹在某个控件下方的一排操作，点一项回调 OnActionItemClickListener 并关闭
 */
public class QuickAction {

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;
	/** 从中间放大弹出 */
	public static final int ANIM_GROW_FROM_CENTER = 3;

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private Context mContext;
	private int mOrientation;
	private LinearLayout mTrack;
	private PopupWindow mWindow;
	private OnActionItemClickListener mListener;

	/**
	 * @param orientation HORIZONTAL 横排（图标在文字上方），VERTICAL 竖排（图标在文字左边）
	 */
	public QuickAction(Context context, int orientation) {
		mContext = context;
		mOrientation = orientation;
		mTrack = new LinearLayout(context);
		mTrack.setOrientation(orientation == VERTICAL ? LinearLayout.VERTICAL
				: LinearLayout.HORIZONTAL);
		mTrack.setBackgroundColor(Color.rgb(0x33, 0x33, 0x33));
		mWindow = new PopupWindow(mTrack, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// 有背景才能点外面关闭
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void addActionItem(ActionItem action) {
		final int pos = mTrack.getChildCount();
		final int actionId = action.getActionId();
		TextView item = new TextView(mContext);
		item.setText(action.getTitle());
		item.setTextColor(Color.WHITE);
		item.setGravity(Gravity.CENTER_VERTICAL);
		int padding = (int) (10 * mContext.getResources().getDisplayMetrics().density);
		item.setPadding(padding, padding, padding, padding);
		item.setCompoundDrawablePadding(padding / 2);
		if (mOrientation == VERTICAL) {
			item.setCompoundDrawablesWithIntrinsicBounds(action.getIcon(), null, null, null);
		} else {
			item.setCompoundDrawablesWithIntrinsicBounds(null, action.getIcon(), null, null);
		}
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onItemClick(QuickAction.this, pos, actionId);
				}
				mWindow.dismiss();
			}
		});
		mTrack.addView(item);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
	}

	public void show(View anchor) {
		mWindow.showAsDropDown(anchor);
	}

	/** 设置弹出动画，下次弹出时生效；ANIM_GROW_FROM_CENTER 以外用默认动画 */
	public void setAnimStyle(int animStyle) {
		mWindow.setAnimationStyle(animStyle == ANIM_GROW_FROM_CENTER
				? android.R.style.Animation_Dialog : -1);
	}
}
