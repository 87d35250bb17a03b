/*
 * Dismiss callback for chat popups; closing needs no further work.
 */
package com.selrelio.adapter;

import android.widget.PopupWindow;

class PopupDismissListener implements PopupWindow.OnDismissListener {

	@Override
	public void onDismiss() {
		// 弹窗关闭时无需额外处理
	}
}
