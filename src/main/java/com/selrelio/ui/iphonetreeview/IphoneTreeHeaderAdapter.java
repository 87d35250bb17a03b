package com.selrelio.ui.iphonetreeview;

import android.view.View;

/**
 * IphoneTreeView 的适配器实现它，把固定在顶部的分组头填成当前分组的样子
 */
public interface IphoneTreeHeaderAdapter {

	/**
	 * @param header 由 IphoneTreeView.setHeaderView 设置的分组头
	 * @param groupPosition 列表顶部所在的分组
	 * @param childPosition 列表顶部的子项，-1 表示顶部是分组行本身
	 * @param alpha 分组头被下一个分组顶上去时逐渐变淡，0-255
	 */
	void configureTreeHeader(View header, int groupPosition, int childPosition, int alpha);
}
