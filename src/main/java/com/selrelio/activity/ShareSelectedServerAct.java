/*
 * Starts a forward or share by listing every stored account. Tapping an account switches the
 * running service to that account, then opens the next picker. The intent extras are packed into
 * one ForwardInfo and passed on together with the chosen account and the forward flag. Each share
 * screen keeps its live instance in a static field, and closeAllShareAct reads those fields to
 * finish the whole chain at once.
 */
package com.selrelio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.syim.R;
import com.selrelio.adapter.ShareServerListAdapter;
import com.selrelio.service.XXService;
import com.selrelio.util.ForwardInfo;
import com.selrelio.util.IdEntity;
import com.selrelio.util.IdEntityUtil;

import java.util.List;

/**
 * 转发/分享第一步：选择账号（主通讯在前）。extras："SHIM_FORWARD"（int，1 为聊天里的转发）、
 * "FORWARD_TYPE"、"SHSY_CONTENT"（文字）或 "SHSY_ICON"（文件路径）。主通讯接着选联系人
 * （ShareSelectRosterAct），副通讯选联系人或会议室（ShareSubselectRosterAct）。
 */
public class ShareSelectedServerAct extends LockAct {
	/**
	 * Set in onCreate and cleared in onDestroy, so it is non-null only while this screen exists;
	 * closeAllShareAct depends on that.
	 */
	public static ShareSelectedServerAct SSSA = null;
	private List<IdEntity> entities;
	private ForwardInfo forwardInfo;
	private boolean isForward;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shareselect_room);
		SSSA = this;
		Intent intent = getIntent();
		// The flag arrives as an int but is passed on as a boolean; any value other than 1 counts
		// as a share.
		isForward = intent.getIntExtra("SHIM_FORWARD", 0) == 1;
		forwardInfo = new ForwardInfo(intent.getIntExtra(ForwardInfo.FORWARD_TYPE, ForwardInfo.TYPE_TEXT),
				intent.getStringExtra(ForwardInfo.CONTENT), intent.getStringExtra(ForwardInfo.ICON));
		((TextView) findViewById(R.id.ivTitleName)).setText("选择账号");
		TextView cancel = (TextView) findViewById(R.id.cancel);
		cancel.setText("取消");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Positions in this list match the adapter's rows, which is how the click handler maps a
		// tap to an account.
		entities = IdEntityUtil.getIdEntityAll(getContentResolver());
		ListView list = (ListView) findViewById(R.id.roster_listview);
		list.setAdapter(new ShareServerListAdapter(this, entities));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				IdEntity entity = entities.get(position);
				// 用选中的账号发：服务切换到这个账号（副通讯的界面都是这样先切换）
				if (XXService.mXxService != null)
					XXService.mXxService.changeUser(entity);
				// An account with getMainServer() == 1 goes to ShareSelectRosterAct; any other
				// value goes to ShareSubselectRosterAct.
				Intent next = new Intent(ShareSelectedServerAct.this, entity.getMainServer() == 1
						? ShareSelectRosterAct.class : ShareSubselectRosterAct.class);
				next.putExtra("now_user", entity);
				next.putExtra(ForwardInfo.FORWARDINFO, forwardInfo);
				next.putExtra("SHIM_FORWARD", isForward);
				startActivity(next);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SSSA = null;
	}

	/** 关闭所有的分享选择界面 */
	public static void closeAllShareAct() {
		if (SSSA != null)
			SSSA.finish();
		if (ShareSelectRosterAct.SSRA != null)
			ShareSelectRosterAct.SSRA.finish();
		if (ShareSelectRoomAct.SSRA != null)
			ShareSelectRoomAct.SSRA.finish();
		if (ShareSubselectRosterAct.SSRA != null)
			ShareSubselectRosterAct.SSRA.finish();
	}
}
