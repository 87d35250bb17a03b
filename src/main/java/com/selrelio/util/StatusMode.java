/*
 * Presence modes, each paired with a status icon; because the roster stores the ordinal,
 * reordering the constants changes what stored rows mean.
 */
package com.selrelio.util;

import com.example.syim.R;

/**
 * 在线状态，名称即设置项 status_mode 的取值；名册表 status_mode 列存序号。
 */
public enum StatusMode {
	offline(R.drawable.status_busy),
	dnd(R.drawable.status_shield),
	xa(R.drawable.status_invisible),
	away(R.drawable.status_leave),
	available(R.drawable.status_online),
	chat(R.drawable.status_qme);

	private final int drawableId;

	private StatusMode(int drawableId) {
		this.drawableId = drawableId;
	}

	public int getDrawableId() {
		return drawableId;
	}
}
