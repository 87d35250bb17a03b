/*
 * Lists the contacts of the account passed as "now_user". A tap on the group row opens
 * ShareSelectRoomAct; any other tap sets the ForwardInfo target and shows a ForwardDialog, and
 * confirming passes everything to ForwardInfoUtil.send with the service's static instance.
 * onCreate calls the protected hooks createAdapter and setSelf, so a subclass can supply another
 * list or keep its own static reference.
 */
package com.selrelio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.syim.R;
import com.galrivex.myviews.ForwardDialog;
import com.selrelio.adapter.MyLetterListView;
import com.selrelio.adapter.ShareRosterAdapter;
import com.selrelio.service.XXService;
import com.selrelio.util.ForwardInfo;
import com.selrelio.util.ForwardInfoUtil;
import com.selrelio.util.IdEntity;
import com.selrelio.util.Session;

/**
 * 转发/分享到主通讯的联系人；第一行“群聊”进入 ShareSelectRoomAct 选择会议室。
 */
public class ShareSelectRosterAct extends LockAct implements ForwardDialog.OnForwardDialogListener {
	/**
	 * Points to the live screen from onCreate until onDestroy, through setSelf.
	 */
	public static ShareSelectRosterAct SSRA = null;
	protected IdEntity entity;
	protected ListView roster_listview;
	private BaseAdapter adapter;
	private ForwardInfo forwardInfo;
	private ForwardDialog dialog;
	private boolean isForward;
	private boolean isGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shareselect_roster);
		setSelf(true);
		// The extras must be present and carry "now_user", which gives the title and the list's
		// account.
		Bundle bundle = getIntent().getExtras();
		entity = bundle.getParcelable("now_user");
		forwardInfo = bundle.getParcelable(ForwardInfo.FORWARDINFO);
		// false when the extra is missing.
		isForward = bundle.getBoolean("SHIM_FORWARD");
		((TextView) findViewById(R.id.ivTitleName)).setText(entity.getServerName());
		TextView cancel = (TextView) findViewById(R.id.cancel);
		cancel.setText("返回");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		roster_listview = (ListView) findViewById(R.id.roster_listview);
		adapter = createAdapter((MyLetterListView) findViewById(R.id.myLetterListView));
		roster_listview.setAdapter(adapter);
		roster_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				select((Session) adapter.getItem(position));
			}
		});
	}

	protected BaseAdapter createAdapter(MyLetterListView letters) {
		final ShareRosterAdapter rosterAdapter = new ShareRosterAdapter(this, entity);
		letters.setOnTouchingLetterChangedListener(new MyLetterListView.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// A letter with no entry in the index map leaves the list where it is.
				Integer position = rosterAdapter.getAlphaIndex().get(s);
				if (position != null) {
					roster_listview.setSelection(position);
				}
			}
		});
		return rosterAdapter;
	}

	protected void setSelf(boolean created) {
		SSRA = created ? this : null;
	}

	private void select(Session session) {
		String to = session.getOpposite_id();
		isGroup = "true".equals(session.getIs_group());
		// A group row without ";" is the single group entry, while a conference room id has the
		// form "room;owner@server".
		if (isGroup && !to.contains(";")) {
			// “群聊”：选择会议室
			Intent intent = new Intent(this, ShareSelectRoomAct.class);
			// All extras, including the ForwardInfo, go on to the room list.
			intent.putExtras(getIntent().getExtras());
			startActivity(intent);
			return;
		}
		if (isGroup) {
			// 会议室 "room;owner@server"
			String room = to.split(";")[0];
			forwardInfo.setTarget(room + "@conference." + entity.getServerUrl(), room);
		} else {
			forwardInfo.setTarget(to, session.getAlias());
		}
		// The dialog is built once and then only gets the new target.
		if (dialog == null) {
			dialog = new ForwardDialog(this, forwardInfo, this);
		} else {
			dialog.setTarget(forwardInfo);
		}
		dialog.show();
	}

	@Override
	public void send() {
		// isGroup comes from the most recent tap.
		ForwardInfoUtil.send(this, XXService.mXxService, isForward, isGroup, forwardInfo, entity);
	}

	@Override
	public void cancel() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		setSelf(false);
	}
}
