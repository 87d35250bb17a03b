/*
 * Reuses the contact picker for a sub-server account, swapping in an adapter without the letter
 * bar and tracking its own instance.
 */
package com.selrelio.activity;

import android.view.View;
import android.widget.BaseAdapter;

import com.selrelio.adapter.MyLetterListView;
import com.selrelio.adapter.ShareSubRosterAdapter;

/**
 * 转发/分享到副通讯的联系人或会议室。
 */
public class ShareSubselectRosterAct extends ShareSelectRosterAct {
	public static ShareSubselectRosterAct SSRA = null;

	@Override
	protected BaseAdapter createAdapter(MyLetterListView letters) {
		letters.setVisibility(View.GONE);
		return new ShareSubRosterAdapter(this, entity);
	}

	@Override
	protected void setSelf(boolean created) {
		// This SSRA hides the parent's field of the same name, so closeAllShareAct can finish this
		// screen separately from the main-server picker.
		SSRA = created ? this : null;
	}
}
