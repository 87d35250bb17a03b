package com.selrelio.ui.switcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CompoundButton;

/**
 * 设置页的开关。OnStateChangedListener 只听用户点按、拖动开关造成的变化（代码里的 setChecked
 * 不算）；它和 OnCheckedChangeListener 共用一个监听位，后设的替换先设的。
 */
public class Switch extends android.widget.Switch {

	public interface OnStateChangedListener {
		void onStateChanged(boolean state);
	}

	private boolean byUser;

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnStateChangedListener(final OnStateChangedListener listener) {
		setOnCheckedChangeListener(listener == null ? null
				: new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (byUser)
							listener.onStateChanged(isChecked);
					}
				});
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		byUser = true;
		try {
			return super.onTouchEvent(ev);
		} finally {
			byUser = false;
		}
	}

	@Override
	public void toggle() {
		byUser = true;
		try {
			super.toggle();
		} finally {
			byUser = false;
		}
	}
}
