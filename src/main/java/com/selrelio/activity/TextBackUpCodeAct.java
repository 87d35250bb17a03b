/*
 * Takes a pasted text backup code, checks it with QRCodeVerify and, after the user confirms, hands
 * it to LoginActivity. Confirm rejects an empty field, type 0, and any type other than 3, each
 * with its own prompt. A valid code opens a warning dialog, and dialogCallBack starts the login
 * and finishes only for REQUEST_CODE with type 1.
 */
package com.selrelio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.syim.R;
import com.galrivex.app.zxing.encoding.QRCodeVerify;
import com.galrivex.myviews.PromptDialog;

/**
 * 功能描述：输入文字备份码
 */
public class TextBackUpCodeAct extends LockAct implements View.OnClickListener{
	
	private EditText et_textcode;
	private Button confirm;
	/**
	 * Kept in a field because the dialog callback reads it after onClick returns.
	 */
	private String code;
	/**
	 * Shared by tishi and dialogCallBack to match the confirmation dialog to its callback.
	 */
	private final int REQUEST_CODE = 303;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_textbackup_code);
		initTitle();
		initViews();
	}

	private void initViews() {
		et_textcode = (EditText) findViewById(R.id.et_textcode);
		confirm = (Button) findViewById(R.id.confirm);
		confirm.setOnClickListener(this);
	}

	private void initTitle() {
		ImageButton show_right_fragment_btn = (ImageButton) findViewById(R.id.show_right_fragment_btn);
		ImageButton show_left_fragment_btn = (ImageButton) findViewById(R.id.show_left_fragment_btn);
		TextView ivTitleName = (TextView) findViewById(R.id.ivTitleName);
		LinearLayout linear_left_btn = (LinearLayout) findViewById(R.id.linear_left_btn);
		show_right_fragment_btn.setVisibility(View.GONE);
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		};
		show_left_fragment_btn.setOnClickListener(listener);
		linear_left_btn.setOnClickListener(listener);
		ivTitleName.setText("文字备份码");
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.confirm:
			code = et_textcode.getText().toString();
			if (TextUtils.isEmpty(code)) {
				PromptDialog.prompt(this, "请粘贴备份码");
				return;
			}
			QRCodeVerify qv = new QRCodeVerify(this, code);
			// Type 0 is checked first, so it gets the invalid message rather than the
			// not-a-backup-code message.
			if (qv.getType() == 0) {
				PromptDialog.prompt(this, "备份码无效");
				return;
			}
			if (qv.getType() != 3) {
				PromptDialog.prompt(this, "该私信通二维码不是备份码");
				return;
			}
			tishi();
			break;
		default:
			break;
		}
	}

	private void tishi() {
		// Warns that the current login data will be cleared; nothing happens until the callback
		// runs.
		PromptDialog.prompt(this, "确定", "取消", "该操作将会清空当前登录的账号信息", REQUEST_CODE, dialogCallBack);
	}
	
	private PromptDialog.OnDialogCallBack dialogCallBack = new PromptDialog.OnDialogCallBack() {
		
		@Override
		public void onCallBack(int requestCode, int type) {
			switch (requestCode) {
			case REQUEST_CODE:
				// Only type 1 proceeds; any other type leaves the screen open with the code still
				// entered.
				if (type == 1) {
					Intent intent = new Intent(TextBackUpCodeAct.this,
							LoginActivity.class);
					intent.putExtra("type", 1);
					intent.putExtra("result", code);// 文字备份码
					startActivity(intent);
					finish();
				}
				break;

			default:
				break;
			}
		}
	};

}
