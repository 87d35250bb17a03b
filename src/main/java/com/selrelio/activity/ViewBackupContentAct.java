/*
 * Shows the text passed in the BACKUP_CONTENT intent extra in one text view, under a title bar
 * whose back controls close the screen.
 */
package com.selrelio.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.syim.R;

/**
 * 显示文字编码内容
 */
public class ViewBackupContentAct extends LockAct {

	/**
	 * Intent extra key; callers put the text to display under it.
	 */
	public static final String BACKUP_CONTENT = "BACKUP_CONTENT";
	private TextView vbc_tv_content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_backup_content);

		String content = getIntent().getStringExtra(BACKUP_CONTENT);

		initTitle();

		vbc_tv_content = (TextView) findViewById(R.id.vbc_tv_content);
		vbc_tv_content.setText(content);

	}

	/**
	 * Hides the right title button and gives the left button and its surrounding layout one shared
	 * listener that finishes the activity.
	 */
	private void initTitle() {
		// 初始化title的图标以及事件
		ImageButton show_right_fragment_btn = (ImageButton) findViewById(R.id.show_right_fragment_btn);
		ImageButton show_left_fragment_btn = (ImageButton) findViewById(R.id.show_left_fragment_btn);
		TextView ivTitleName = (TextView) findViewById(R.id.ivTitleName);
		LinearLayout linear_left_btn = (LinearLayout) findViewById(R.id.linear_left_btn);
		show_right_fragment_btn.setVisibility(View.GONE);

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		show_left_fragment_btn.setOnClickListener(listener);
		linear_left_btn.setOnClickListener(listener);
		ivTitleName.setText("文字码内容");
	}

}
