package com.selrelio.ui.slidingmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 左右侧滑菜单。子 View 依次为：左菜单、右菜单、内容（在最上层）。
 * showMenu / showSecondaryMenu 把内容移开露出左 / 右菜单，点露在外面的内容收回。
 */
public class SlidingMenu extends FrameLayout {

	private View mShownMenu;

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount() - 1; i++) {
			getChildAt(i).setVisibility(INVISIBLE);
		}
	}

	public void showMenu(boolean animate) {
		show(0, animate);
	}

	public void showSecondaryMenu(boolean animate) {
		show(1, animate);
	}

	private void show(int index, boolean animate) {
		if (getChildCount() < 3) {
			return;
		}
		if (mShownMenu != null) {
			mShownMenu.setVisibility(INVISIBLE);
		}
		mShownMenu = getChildAt(index);
		mShownMenu.setVisibility(VISIBLE);
		int width = mShownMenu.getWidth();
		moveContent(index == 0 ? width : -width, animate);
	}

	private void moveContent(float x, boolean animate) {
		View content = getChildAt(getChildCount() - 1);
		if (animate) {
			content.animate().translationX(x);
		} else {
			content.setTranslationX(x);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mShownMenu != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
			View content = getChildAt(getChildCount() - 1);
			float x = ev.getX() - content.getTranslationX();
			if (x >= content.getLeft() && x < content.getRight()) {
				// 点在内容上：收回菜单，这次触摸不再往下传
				mShownMenu.setVisibility(INVISIBLE);
				mShownMenu = null;
				moveContent(0, true);
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return true;
	}
}
