/*
 * Sends the typed text to each contact in the list passed by BroadcastSelectedAct, with one
 * sendMessage call per contact. The recipient names come from the current account when nowEntity
 * is set; otherwise the raw jids are shown. After sending, it closes the selection screen through
 * its static reference and switches the main screen to recent chats.
 */
package com.selrelio.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.syim.R;
import com.selrelio.util.IdEntityUtil;
import com.selrelio.util.T;

import java.util.ArrayList;

/**
 * 消息群发：把输入的文字分别发给 BroadcastSelectedAct 选中的联系人（"roster_list"），
 * 发完关闭选择界面，回到主界面的最近聊天。
 */
public class MassMessageAct extends BindServiceActivity implements View.OnClickListener {
	private ArrayList<String> rosters;
	private EditText amm_et_content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mass_message);
		rosters = getIntent().getStringArrayListExtra(BroadcastSelectedAct.ROSTER_LIST);
		// A missing extra gives an empty list: the header reads 0 and a send reports 0 people.
		if (rosters == null) {
			rosters = new ArrayList<String>();
		}
		StringBuilder names = new StringBuilder();
		for (String jid : rosters) {
			if (names.length() > 0) {
				names.append("、");
			}
			// Display names are looked up for the current account's p5222.
			names.append(nowEntity == null ? jid : IdEntityUtil.getdisplayNameByJid(getContentResolver(), jid, nowEntity.getP5222()));
		}
		((TextView) findViewById(R.id.amm_tv_count)).setText("收信人：" + rosters.size() + " 人");
		((TextView) findViewById(R.id.amm_tv_roster)).setText(names);
		amm_et_content = (EditText) findViewById(R.id.amm_et_content);
		findViewById(R.id.amm_btn_send).setOnClickListener(this);
		findViewById(R.id.title_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_back) {
			finish();
			return;
		}
		String msg = amm_et_content.getText().toString().trim();
		if (TextUtils.isEmpty(msg)) {
			T.showShort(this, "请输入群发的内容");
		} else if (mXxService == null || !mXxService.isAuthenticated()) {
			T.showShort(this, "与服务器断开连接，请重试……");
		} else {
			for (String jid : rosters) {
				mXxService.sendMessage(jid, msg, false);
			}
			T.showShort(this, "已发送给 " + rosters.size() + " 人");
			// These static references are null when those screens are gone, so each is checked.
			if (BroadcastSelectedAct.BSA != null) {
				BroadcastSelectedAct.BSA.finish();
			}
			if (BroadcastSelectedAct.selectFragment != null) {
				BroadcastSelectedAct.selectFragment.selected(MainActivity.FRAGMENT_RECENTCHAT);
			}
			finish();
		}
	}
}
