/*
 * Plain container for the widgets of one list row. It holds no logic, and each public field stays
 * null until outside code assigns the matching view; after that, callers read and fill the views
 * through it.
 */
package com.selrelio.holder;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class NoteViewHolder {
    public LinearLayout to_my_task_layout;
    public LinearLayout to_other_task_layout;
	public TextView typeView;
    public ImageView imageView;
	public TextView jidView;
	public TextView msgView;
	public TextView dataView;
	public TextView to_my_task_title;
    public TextView to_other_task_title;
	public TextView unReadView;
	public RelativeLayout frontRL;
	public ImageView jg_iv;
	public ImageView task_type_iv;
	public Button deleteBtn;
}
