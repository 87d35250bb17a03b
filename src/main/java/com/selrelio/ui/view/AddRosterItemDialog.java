package com.selrelio.ui.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.selrelio.activity.MainActivity;
import com.selrelio.service.XXService;

/**
 * 添加联系人：输入账号（用户名@服务器）、备注名和分组，确定后加入花名册。
 * 账号不像 用户名@服务器 时确定按钮不可用。
 */
public class AddRosterItemDialog extends AlertDialog implements
		DialogInterface.OnClickListener, TextWatcher {

	private XXService mService;
	private EditText mJid;
	private EditText mAlias;
	private GroupNameView mGroup;

	public AddRosterItemDialog(MainActivity mainActivity, XXService service) {
		super(mainActivity);
		mService = service;
		mJid = new EditText(mainActivity);
		mJid.setSingleLine();
		mJid.setHint("账号，如 user@server");
		mJid.addTextChangedListener(this);
		mAlias = new EditText(mainActivity);
		mAlias.setSingleLine();
		mAlias.setHint("备注名");
		mGroup = new GroupNameView(mainActivity, null);
		mGroup.setGroupList(mainActivity.getRosterGroups());
		LinearLayout layout = new LinearLayout(mainActivity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(mJid);
		layout.addView(mAlias);
		layout.addView(mGroup);
		setTitle("添加联系人");
		setView(layout);
		setButton(BUTTON_POSITIVE, mainActivity.getString(android.R.string.ok), this);
		setButton(BUTTON_NEGATIVE, mainActivity.getString(android.R.string.cancel),
				(DialogInterface.OnClickListener) null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		afterTextChanged(mJid.getText());
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		mService.addRosterItem(mJid.getText().toString().trim(),
				mAlias.getText().toString().trim(), mGroup.getGroupName());
	}

	@Override
	public void afterTextChanged(Editable s) {
		String jid = s.toString().trim();
		int at = jid.indexOf('@');
		if (getButton(BUTTON_POSITIVE) != null) {
			getButton(BUTTON_POSITIVE).setEnabled(at > 0 && at < jid.length() - 1);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
