/*
 * Sets or checks the local lock password entered on one screen and returns the outcome as the
 * activity result. The type extra chooses between a two-step setup, a check against the stored
 * value, and a lock screen that sets LockAct.LOCKED_OUT. Only done() clears that flag and reports
 * success.
 */
package com.selrelio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.syim.R;
import com.selrelio.util.PreferenceUtils;

/**
 * 本地密码（应用安全锁）。extra "type"：0 设置新密码（输入两次），2、4、5 验证当前密码（进入设置、
 * 开启、关闭安全锁），3 锁屏（LockAct 打开，只能解锁或回到桌面）。返回的 int "result"：1 成功，0 取消。
 */
public class UnlockActivity extends Activity implements View.OnClickListener {
	private int type;
	private String first;// type 0：第一次输入的密码
	private EditText au_et_pwd;
	private TextView au_tv_tip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unlock);
		// Without the extra, the screen acts as the lock screen (type 3).
		type = getIntent().getIntExtra("type", 3);
		au_et_pwd = (EditText) findViewById(R.id.au_et_pwd);
		au_tv_tip = (TextView) findViewById(R.id.au_tv_tip);
		findViewById(R.id.au_btn_ok).setOnClickListener(this);
		TextView ivTitleName = (TextView) findViewById(R.id.ivTitleName);
		ivTitleName.setText(type == 0 ? "设置本地密码" : type == 3 ? "私信通已锁定" : "验证本地密码");
		au_tv_tip.setText(type == 0 ? "请输入6位数字密码" : "请输入本地密码");
		LockAct.LOCKED_OUT = type == 3;
		// SetLocalPwdAct reads the result intent without a null check.
		setResult(RESULT_CANCELED, new Intent().putExtra("result", 0));
	}

	@Override
	public void onClick(View v) {
		String pwd = au_et_pwd.getText().toString();
		// The field is emptied on every press, so each attempt starts blank whatever the outcome.
		au_et_pwd.setText("");
		if (type != 0) {
			if (pwd.equals(PreferenceUtils.getPrefString(this, "loacl_pwd", ""))) {
				done();
			} else {
				au_tv_tip.setText("密码错误，请重新输入");
			}
		} else if (pwd.length() != 6 || !pwd.matches("[0-9]+")) {
			au_tv_tip.setText("密码长度应为6位数字");
		} else if (first == null) {
			first = pwd;
			au_tv_tip.setText("请再次输入密码");
		} else if (first.equals(pwd)) {
			PreferenceUtils.setPrefString(this, "loacl_pwd", pwd);
			done();
		} else {
			// A mismatch drops the first entry, so the user starts again from the first input; for
			// example, 123456 followed by 654321 saves nothing.
			first = null;
			au_tv_tip.setText("两次输入的密码不一致，请重新输入");
		}
	}

	private void done() {
		LockAct.LOCKED_OUT = false;
		setResult(RESULT_OK, new Intent().putExtra("result", 1));
		finish();
	}

	@Override
	public void onBackPressed() {
		if (type == 3) {
			// 锁屏不能返回到应用里
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.addCategory(Intent.CATEGORY_HOME);
			home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(home);
		} else {
			super.onBackPressed();
		}
	}
}
