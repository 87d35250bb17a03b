package com.selrelio.ui.quickaction;

import android.graphics.drawable.Drawable;

/**
 * QuickAction 中的一项：编号、文字和可选的图标
 */
public class ActionItem {

	private int mActionId;
	private String mTitle;
	private Drawable mIcon;

	public ActionItem(int actionId, String title) {
		this(actionId, title, null);
	}

	public ActionItem(int actionId, String title, Drawable icon) {
		mActionId = actionId;
		mTitle = title;
		mIcon = icon;
	}

	int getActionId() {
		return mActionId;
	}

	String getTitle() {
		return mTitle;
	}

	Drawable getIcon() {
		return mIcon;
	}
}
