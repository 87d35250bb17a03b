package com.selrelio.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import java.util.List;

/**
 * 分组名输入框：获得焦点或被点时列出已有分组供选，也可直接输入新分组名
 */
public class GroupNameView extends AutoCompleteTextView {

	public GroupNameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine();
		setHint("分组名称");
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				showGroups();
			}
		});
	}

	public void setGroupList(List<String> groups) {
		setAdapter(new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_dropdown_item_1line, groups));
	}

	public String getGroupName() {
		return getText().toString().trim();
	}

	/** 没输入时也列出全部分组 */
	@Override
	public boolean enoughToFilter() {
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused) {
			showGroups();
		}
	}

	private void showGroups() {
		if (getAdapter() != null && getWindowVisibility() == VISIBLE) {
			showDropDown();
		}
	}
}
