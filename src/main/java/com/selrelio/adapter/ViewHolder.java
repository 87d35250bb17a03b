/*
 * Holds the child views of one list row. The adapters' buildHolder methods fill it, and it is kept
 * as the row view's tag so a recycled row can skip findViewById.
 */
package com.selrelio.adapter;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewHolder {
	TextView dataView;
	TextView typeView;
	TextView jidView;
	TextView jidandportView;
	TextView connectStatus;
	TextView msgView;
	TextView unReadView;
	ImageView imageView;
	ImageView serverIcon;
	Button deleteBtn;
	TextView serverView;
	TextView serverBackView;
	/** 服务器 */
	RelativeLayout server_title;
	RelativeLayout front;
	/** 我的单聊 */
	TextView startChartView;
	/** 没有单聊联系人 */
	ImageView img_no_chat;
}
