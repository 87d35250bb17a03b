/*
 * Settings screen for one server account, the inherited nowEntity, opened with a "friend_id"
 * extra. onCreate finds the views, then fills the avatar, server name and caption. Clicks open the
 * backup screen, the file list, a rename dialog or a clear-records dialog, or delete the account.
 * The dialogs answer through onRightClick, keyed by request code. The do-not-disturb switch is
 * saved to ServerProvider only when the bound mXxService accepts the change. Deleting goes through
 * outUser, which either switches the service to another stored account and opens MainActivity, or
 * opens LoginActivity.
 */
package com.selrelio.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.syim.R;
import com.galrivex.myviews.ChooseDialog;
import com.galrivex.myviews.InputDialog;
import com.galrivex.myviews.PopMenu;
import com.selrelio.db.RosterProvider;
import com.selrelio.db.ServerProvider;
import com.selrelio.ui.switcher.Switch;
import com.selrelio.ui.view.CustomDialog;
import com.selrelio.util.IdEntity;
import com.selrelio.util.IdEntityUtil;
import com.selrelio.util.ImageUtil;
import com.selrelio.util.NetUtil;
import com.selrelio.util.T;

import java.util.List;

/**
 * @Description 副通讯设置
 */

public class SubServerSettingAct extends BindServiceActivity implements
		View.OnClickListener, ChooseDialog.OnChooseDialogListener, InputDialog.OnInputDialogListener {

	private ImageButton show_left_fragment_btn, show_right_fragment_btn;
	private LinearLayout linear_left_btn;
	private TextView ivTitleName;
	private ImageView av_iv_head;
	private TextView av_tv_alias, av_tv_id;
	private Button btn_change_note, btn_code_set, ass_btn_clear_note, ass_btn_delete_server;
	private RelativeLayout ass_rl_bfgtx, ass_rl_pbxx, ass_rl_bfgtx2;
	private RelativeLayout relative_ass_rl_qlftx;
	private Switch ass_stich_pbxx;
	private Button btn_ass_rl_bfgtx2;
	/**
	 * Fixed prefix of the string built for ShowBackupImageAct in the ass_rl_bfgtx click.
	 */
	public static final String START_STR = "SXT/001/2/";
	private String friend_id;
	private Toast mToast;
	/**
	 * OptionListener matches pop-menu items against these two texts by string equality.
	 */
	private final String[] options = new String[] { "移除该副通讯", "保留该副通讯" };
	private final String title = "该操作将退出当前登录的帐号，\n是否保留该副通讯？";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subserver_setting);
		Intent intent = getIntent();
		if (intent != null) {
			friend_id = intent.getStringExtra("friend_id");

		}
		// initViews must run first, because initData writes into av_iv_head, av_tv_id and
		// av_tv_alias, which are only assigned there.
		initViews();
		initData();
	}

	private void initData() {
		String aliasName = friend_id.split("@")[0];
		setHead(friend_id);
		// Same lookup as getServerName: the display name stored for nowEntity's server id, which
		// onRightClick can change.
		String serverName = IdEntityUtil.getServerNameByServerId(
				getContentResolver(), nowEntity.getServerId());
		// With friend_id "a@b" the caption reads "a@b 的服务器".
		av_tv_id.setText(friend_id + " 的服务器");
		av_tv_alias.setText(serverName);
	}

	private void setHead(String sendUserFp) {
		// The image is looked up by the id string together with nowEntity's p5222 value. A null
		// result falls back to the bundled R.drawable.tx.
		Drawable d = ImageUtil.getHeadByNamePort(sendUserFp,
				nowEntity.getP5222());
		if (d == null) {
			av_iv_head.setImageResource(R.drawable.tx);
		} else {
			av_iv_head.setImageDrawable(d);
		}
	}

	private void initViews() {
		show_left_fragment_btn = (ImageButton) findViewById(R.id.show_left_fragment_btn);
		linear_left_btn = (LinearLayout) findViewById(R.id.linear_left_btn);
		show_right_fragment_btn = (ImageButton) findViewById(R.id.show_right_fragment_btn);
		// This screen has no right-hand action, so that title button is hidden.
		show_right_fragment_btn.setVisibility(View.GONE);
		ivTitleName = (TextView) findViewById(R.id.ivTitleName);
		ivTitleName.setText("副通讯设置");

		show_left_fragment_btn.setOnClickListener(this);
		linear_left_btn.setOnClickListener(this);

		av_iv_head = (ImageView) findViewById(R.id.av_iv_head);
		av_tv_alias = (TextView) findViewById(R.id.av_tv_alias);
		av_tv_id = (TextView) findViewById(R.id.av_tv_id);

		btn_change_note = (Button) findViewById(R.id.btn_change_note);
		btn_code_set = (Button) findViewById(R.id.btn_code_set);
		btn_code_set.setOnClickListener(this);

		ass_btn_clear_note = (Button) findViewById(R.id.ass_btn_clear_note);
		ass_btn_delete_server = (Button) findViewById(R.id.ass_btn_delete_server);
		ass_btn_delete_server.setOnClickListener(this);
		ass_rl_bfgtx = (RelativeLayout) findViewById(R.id.ass_rl_bfgtx);
		ass_rl_pbxx = (RelativeLayout) findViewById(R.id.ass_rl_pbxx);
		ass_rl_bfgtx2 = (RelativeLayout) findViewById(R.id.ass_rl_bfgtx2);
		btn_ass_rl_bfgtx2 = (Button) findViewById(R.id.btn_ass_rl_bfgtx2);
		btn_ass_rl_bfgtx2.setOnClickListener(this);
		relative_ass_rl_qlftx = (RelativeLayout) findViewById(R.id.relative_ass_rl_qlftx);
		
		ass_btn_clear_note.setOnClickListener(this);

		ass_stich_pbxx = (Switch) findViewById(R.id.ass_stich_pbxx);
		// The touch listener can swallow ACTION_DOWN while offline, so the switch never toggles
		// and no service call is made.
		ass_stich_pbxx.setOnTouchListener(touchListener);
		ass_rl_bfgtx.setOnClickListener(this);
		ass_rl_pbxx.setOnClickListener(this);
		ass_stich_pbxx.setOnClickListener(this);

		// The stored flag is applied before the change listener is attached, so restoring it does
		// not trigger setNoDisturb.
		boolean bOpenBonjour = ServerProvider.getRemindByRoster(
				getContentResolver(), nowEntity.getServerUrl(),
				nowEntity.getP5222());
		ass_stich_pbxx.setChecked(bOpenBonjour);
		ass_stich_pbxx.setOnCheckedChangeListener(checkedChangeListener);
		ass_rl_bfgtx2.setOnClickListener(this);
		btn_change_note.setOnClickListener(this);
		relative_ass_rl_qlftx.setOnClickListener(this);

	}

	private String getServerName() {
		return IdEntityUtil.getServerNameByServerId(getContentResolver(),
				nowEntity.getServerId());
	}

	private String getKey() {
		return "key";
	}

	// 返回 "服务器地址@p5222@p7777@p9090"
	private String getServerInfo() {
		String p5222 = null, p7777 = null, p9090 = null;
		String selection = "user_name = ? and server_url = ? and p5222 = ?";
		String[] selectionArgs = new String[] {
				String.valueOf(nowEntity.getName()),
				String.valueOf(nowEntity.getServerUrl()),
				String.valueOf(nowEntity.getP5222()) };
		Cursor mCursor = getContentResolver().query(ServerProvider.CONTENT_URI,
				null, selection, selectionArgs, null);
		// Values are read only when exactly one row matches. With zero or several rows the ports
		// stay null and the result reads "url@null@null@null".
		if (mCursor != null && mCursor.getCount() == 1 && mCursor.moveToFirst()) {
			p5222 = mCursor.getString(mCursor
					.getColumnIndexOrThrow("p5222"));
			p7777 = mCursor.getString(mCursor
					.getColumnIndexOrThrow("p7777"));
			p9090 = mCursor.getString(mCursor
					.getColumnIndexOrThrow("p9090"));
		}
		if (mCursor != null) {
			mCursor.close();
		}
		// Example: url "h" with ports "1", "2", "3" gives "h@1@2@3".
		return nowEntity.getServerUrl() + "@" + p5222 + "@" + p7777 + "@"
				+ p9090;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.linear_left_btn:
		case R.id.show_left_fragment_btn:
			finish();
			break;
		case R.id.btn_change_note:
			// Request code 291 is handled in onRightClick(int, String).
			new InputDialog(SubServerSettingAct.this, 291, "修改备注", "取消", "确定",
					this, false, "最多输入8个字符");
			break;
		case R.id.btn_code_set:
			Toast.makeText(SubServerSettingAct.this, "暂不支持", Toast.LENGTH_SHORT)
					.show();
			break;
		case R.id.ass_rl_bfgtx:
			// now_id is inherited; tmp[0] is the part before its first "@".
			String owen = now_id;
			String[] tmp = owen.split("@");
			// Example: server info "h@1@2@3" and now_id "me@h" give "SXT/001/2/h@1@2@3/key/me/0".
			String content = START_STR + getServerInfo() + "/" + getKey() + "/"
					+ tmp[0] + "/" + 0;
			Intent toSbiaIntent = new Intent(SubServerSettingAct.this,
					ShowBackupImageAct.class);
			toSbiaIntent.putExtra("code_info", content);
			toSbiaIntent.putExtra("ISMAIN", nowEntity.getMainServer());
			toSbiaIntent.putExtra("UID", owen);
			toSbiaIntent.putExtra("SERVERNAME", getServerName());
			toSbiaIntent.putExtra("TYPE", 0);
			startActivity(toSbiaIntent);
			break;
		case R.id.ass_rl_bfgtx2:
		case R.id.btn_ass_rl_bfgtx2:
			// Stops before opening the file list when IdEntityUtil reports nowEntity as not logged
			// in.
			if(isUnLogin()) {
				Toast.makeText(this, "帐号异常，请重新登录！", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent toFileInfoActIntent = new Intent(SubServerSettingAct.this,
					FileInfoAct.class);
			// The session id is passed only while the service is bound; otherwise FileInfoAct
			// starts without it.
			if(mXxService != null)
				toFileInfoActIntent.putExtra("session_id", mXxService.getSessionId());
			startActivity(toFileInfoActIntent);
			break;
		case R.id.ass_btn_clear_note:
			// Request code 0 is handled in onRightClick(int), which clears the records.
			new ChooseDialog(SubServerSettingAct.this, 0, "是否清空该通讯所有记录", null, 
					"取消","确定", SubServerSettingAct.this, true);
			break;
		case R.id.ass_btn_delete_server:
			new CustomDialog.Builder(this)
			.setTitle("删除服务器")
			.setMessage("删除服务器将会清除帐号信息与聊天记录，是否确定删除该服务器？")
			.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Type 0 deletes the account info rather than only logging out.
							outUser(0);
						}
					})
			.setNegativeButton(android.R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
			
			break;
		}
	}

	/**
	 * Type 1 logs out and clears only the stored password; any other type deletes the entity's
	 * info. The follow-up screen then depends on whether nowEntity is the main server
	 * (getMainServer() == 1) and on whether any entity remains. finish() runs on every path.
	 */
	private void outUser(int type) {
		if (type == 1) {
			mXxService.logout();
			IdEntityUtil.clearPwdByIdEntity(getContentResolver(), nowEntity);
		} else {
			IdEntityUtil.deleteInfoByIdEntity(getContentResolver(), nowEntity);
		}
		List<IdEntity> list = IdEntityUtil
				.getIdEntityAllIgnoreErr(getContentResolver());
		int ismain = nowEntity.getMainServer();
		if (ismain == 1) {
			Activity activity = MyServerSettingAct.MssAct;
			if (activity != null) {
				activity.finish();
			}
			// The list that ignores errors decides the branch. The entity to switch to comes from
			// getIdEntityAll, and if that list is empty changeUser is skipped but MainActivity
			// still opens.
			if (list.size() > 0) {
				List<IdEntity> entityAlls = IdEntityUtil
						.getIdEntityAll(getContentResolver());

				if (entityAlls.size() > 0) {

					IdEntity mIdEntity = entityAlls.get(0);
					if (mXxService != null)
						mXxService.changeUser(mIdEntity);
				}
				Intent intent = new Intent(SubServerSettingAct.this, MainActivity.class);
				startActivity(intent);
			} else {

				// With no account left, the running MainActivity is closed so the login screen
				// stands alone.
				if (MainActivity.MA != null) {
					MainActivity.MA.finish();
				}
				Intent intent = new Intent(SubServerSettingAct.this,LoginActivity.class);
				intent.putExtra("type", 0);
				startActivity(intent);
			}
		} else {
			Activity activity = SubVisitingCardAct.SubVCAct;
			if (activity != null) {
				activity.finish();
			}
			if (list.size() > 0) {
				IdEntity mIdEntity = list.get(0);
				if (mXxService != null)
					mXxService.changeUser(mIdEntity);
				Intent intent = new Intent(SubServerSettingAct.this, MainActivity.class);
				startActivity(intent);
			} else {
				if (MainActivity.MA != null)
					MainActivity.MA.finish();
				Intent intent = new Intent(SubServerSettingAct.this, LoginActivity.class);
				intent.putExtra("type", 0);
				startActivity(intent);

			}
		}
		finish();
	}

	// 监听用户点击行为,并判断是否有网络正在
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// A network state of 0 counts as offline. Returning true consumes the touch; other
			// actions and online touches return false and reach the switch.
			if ((event.getAction() == MotionEvent.ACTION_DOWN)
					&& NetUtil.getNetworkState(SubServerSettingAct.this) == 0) {
				// One Toast is created lazily and reused, so repeated taps show the same message.
				if (mToast == null) {
					mToast = Toast.makeText(SubServerSettingAct.this,
							"无网络连接，暂不可修改", Toast.LENGTH_SHORT);
				}
				mToast.show();
				return true;
			}

			return false;
		}
	};
	/**
	 * Set just before a programmatic revert of the switch, so the callback that revert fires is
	 * skipped once instead of calling the service again.
	 */
	private boolean constraint = false;
	private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (constraint) {
				constraint = false;
			} else {
				switch (buttonView.getId()) {

				case R.id.ass_stich_pbxx:
					if (mXxService != null) {
						// "*" is passed as the target. The new value is saved to ServerProvider
						// only when the service returns true.
						boolean isSetSuc = mXxService.setNoDisturb("*",
								isChecked);

						if (isSetSuc) {
							ServerProvider.setRemindByRoster(
									getContentResolver(),
									nowEntity.getServerUrl(),
									nowEntity.getP5222(), isChecked);
						} else {
							// On failure the switch is reset to the saved value, with constraint
							// making that reset a no-op here.
							constraint = true;

							ass_stich_pbxx.setChecked(ServerProvider
									.getRemindByRoster(getContentResolver(),
											nowEntity.getServerUrl(),
											nowEntity.getP5222()));
						}
					}
					break;

				}
			}
		}
	};

	@Override
	public void onCancel(int requestCode) {
	}

	@Override
	public void onLeftClick(int requestCode) {

	}

	@Override
	public void onRightClick(int requestCode) {
		// A fresh IdEntity is built from name, server url and p5222, and only that is passed to
		// the record-clearing call. The toast reports whether it succeeded.
		if (requestCode == 0) {
			IdEntity entity = new IdEntity(nowEntity.getName(), 
					nowEntity.getServerUrl(), nowEntity.getP5222());
			boolean bol = IdEntityUtil.clearRecordByIdEntity(getContentResolver(), 
					entity);
			if (bol) {
				T.showShort(this, "清理完成");
			} else {
				T.showShort(this, "清理失败");
			}
		}
	}

	@Override
	public void onRightClick(int requestCode, String input) {
		// 291: the remark typed in the 修改备注 dialog, kept as this server's name on the phone
		if (requestCode == 291 && input.length() > 8) {
			T.showShort(this, "最多输入8个字符");
		} else if (requestCode == 291 && input.length() > 0) {
			IdEntityUtil.updateServerName(getContentResolver(), nowEntity.getServerId(), input);
			av_tv_alias.setText(input);
		}
	}

	/**
	 * Handles a PopMenu choice. options[0] deletes nowEntity's info, closes
	 * SubVisitingCardAct.SubVCAct, then either switches to the first stored entity and opens
	 * MainActivity, or opens LoginActivity with type 0. options[1] does nothing.
	 */
	class OptionListener implements PopMenu.OnPopItemListener {

		@Override
		public void onClick(String option, int id) {

			if (option.equals(options[0])) {


				IdEntityUtil.deleteInfoByIdEntity(getContentResolver(),
						nowEntity);
				List<IdEntity> list = IdEntityUtil
						.getIdEntityAllIgnoreErr(getContentResolver());
				Activity activity = SubVisitingCardAct.SubVCAct;
				if (activity != null)
					activity.finish();
				if (list.size() > 0) {
					List<IdEntity> entityAlls = IdEntityUtil
							.getIdEntityAll(getContentResolver());

					if (entityAlls.size() > 0) {

						IdEntity mIdEntity = entityAlls.get(0);
						if (mXxService != null)
							mXxService.changeUser(mIdEntity);
					}
						Intent intent = new Intent(SubServerSettingAct.this,
								MainActivity.class);
						startActivity(intent);
						finish();

				} else {
					Intent intent = new Intent(SubServerSettingAct.this,
							LoginActivity.class);
					intent.putExtra("type", 0);
					startActivity(intent);
				}

			} else if (option.equals(options[1])) {
			}
		}
	}
	
	/**
	 * True when IdEntityUtil.isUnLogined reports nowEntity as not logged in; used to block opening
	 * the file list.
	 */
	private boolean isUnLogin() {
		return IdEntityUtil.isUnLogined(getContentResolver(), nowEntity);
	}
}
