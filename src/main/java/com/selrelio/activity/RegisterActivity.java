/*
 * Shows a registration form with user ID, password and repeat-password fields, prefilled from a
 * "registinfo" string array carried by the launching intent. onCreate sets the layout, then
 * initViews finds the widgets and applies the prefill, then addListener routes the back and
 * register buttons to onClick.
 */
package com.selrelio.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.example.syim.R;
import com.galrivex.myviews.ClearEditText;
import com.selrelio.util.T;

public class RegisterActivity extends LockAct implements View.OnClickListener {
	/** 用户名编辑 */
	private ClearEditText ar_et_userid;
	/** 密码编辑 */
	private ClearEditText ar_et_userpwd;
	/** 再次输入密码编辑 */
	private ClearEditText ar_et_repwd;
	/** 返回 */
	private ImageButton ar_back;
	/** 注册 */
	private Button ar_btn_regist;
	/** 提示 */
	private TextView ar_tv_hint;
	/** 注册信息 */
	private String[] registinfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initViews();
		addListener();
	}

	private void initViews() {
		ar_back = (ImageButton) findViewById(R.id.ar_back);
		ar_et_userid = (ClearEditText) findViewById(R.id.ar_et_userid);
		ar_et_userpwd = (ClearEditText) findViewById(R.id.ar_et_userpwd);
		ar_et_repwd = (ClearEditText) findViewById(R.id.ar_et_repwd);
		ar_btn_regist = (Button) findViewById(R.id.ar_btn_regist);
		ar_tv_hint = (TextView) findViewById(R.id.ar_tv_hint);
		// The array is read by position: element 2 prefills the user ID and element 3 prefills the
		// repeat-password field, so the intent must carry an array of at least four entries.
		registinfo = getIntent().getStringArrayExtra("registinfo");
		//用户名
		if (!TextUtils.isEmpty(registinfo[2])) {
			ar_et_userid.setText(registinfo[2]);
			// A prefilled ID is locked, and focus moves to the password field so typing starts
			// there.
			ar_et_userid.setEnabled(false);
			ar_et_userpwd.setFocusable(true);
			ar_et_userpwd.requestFocus();
		}
		//密码
		if (!TextUtils.isEmpty(registinfo[3])) {
			// Element 3 goes into the repeat-password box, not the first password box, which is
			// left for the user to type.
			ar_et_repwd.setText(registinfo[3]);
			ar_et_repwd.setEnabled(false);
		}
	}

	private void addListener() {
		ar_back.setOnClickListener(this);
		ar_btn_regist.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//返回
		case R.id.ar_back:
			finish();
			break;

		// Registering only shows a short toast here; no input checks or network call are made.
		case R.id.ar_btn_regist:
			T.showShort(this, "正在注册！");
			break;
		}
	}

}
