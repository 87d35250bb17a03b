package com.selrelio.ui.switcher;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * 设置页的开关。OnStateChangedListener 是只关心新状态的 OnCheckedChangeListener，
 * 两者共用一个监听位，后设的替换先设的。
 */
public class Switch extends android.widget.Switch {

	public interface OnStateChangedListener {
		void onStateChanged(boolean state);
	}

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnStateChangedListener(final OnStateChangedListener listener) {
		setOnCheckedChangeListener(listener == null ? null
				: new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						listener.onStateChanged(isChecked);
					}
				});
	}
}
