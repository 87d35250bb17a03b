/*
 * Shows the card of a friend under a sub-account and lets the user change its remark and
 * no-disturb setting, chat, open related screens, or delete the friend. onCreate reads friend_id
 * from the intent and registers a roster observer, but the card is filled only in
 * serviceConnected, because showHead reads nowEntity and the roster data keyed by its port. A
 * no-disturb toggle runs on a worker thread that switches the service user, waits, calls the
 * server, then posts succeed or failed to mHandler. On the main thread, mHandler closes the
 * progress dialog and, on failure, restores the switch. RosterObserver refreshes the remark text
 * whenever roster data changes.
 */
package com.selrelio.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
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
import com.galrivex.myviews.InputDialog;
import com.selrelio.db.RosterProvider;
import com.selrelio.db.ServerProvider;
import com.selrelio.ui.switcher.Switch;
import com.selrelio.util.DialogUtil;
import com.selrelio.util.IdEntity;
import com.selrelio.util.IdEntityUtil;
import com.selrelio.util.IllegalCharUtil;
import com.selrelio.util.ImageUtil;
import com.selrelio.util.NetUtil;
import com.selrelio.util.T;
import com.selrelio.util.ToastSimpleUtil;
import com.selrelio.util.XMPPHelper;

import java.util.List;

/**
 * 功能描述：子账号名片
 */
public class SubVisitingCardAct extends BindServiceActivity implements View.OnClickListener, InputDialog.OnInputDialogListener {

	/**
	 * Registered in onCreate and unregistered in onDestroy; it runs on mainHandler, so its updates
	 * touch views on the main thread.
	 */
	private ContentObserver mRosterObserver = new RosterObserver();
	
	private Handler mainHandler = new Handler();

	private ImageButton show_left_fragment_btn, show_right_fragment_btn;
	private LinearLayout linear_left_btn;
	private TextView asv_tv_myalias, asv_tv_myid, ivTitleName,
			av_tv_alias, av_tv_remark, av_tv_id;
	private ImageView av_iv_head, asv_iv_myhead;
	private Switch msg_screen;
	private Toast mToast;
	private Button av_btn_xgbz, av_btn_setting, av_btn_ckwj, av_btn_delete,
			av_btn_msg, av_btn_video;
	private RelativeLayout av_rl_grsz;
	private String friend_id, alias, nickName;

	public static final String FRIEND_ID = "friend_id";
	/**
	 * Static handle to the live instance, set in onCreate and cleared in onDestroy, so other
	 * classes can reach or finish it.
	 */
	public static Activity SubVCAct = null;

	private Dialog dialog;
	/**
	 * Blocks toggling while offline: on ACTION_DOWN with NetUtil state 0 it shows a toast and
	 * returns true, so the switch never sees the touch; any other event or state returns false and
	 * the switch behaves normally.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean consume = false;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (NetUtil.getNetworkState(SubVisitingCardAct.this) == 0) {
					// One toast is created and reused, so repeated taps reshow it instead of
					// queuing new toasts.
					if (mToast == null) {
						mToast = Toast.makeText(SubVisitingCardAct.this,
								"无网络连接，暂不可修改", Toast.LENGTH_SHORT);
					}
					mToast.show();
					consume = true;
				}
			}
			return consume;
		}
	};
	/**
	 * Ignores exactly one change while constraint is raised, clearing the flag; any other change
	 * of switch_msg starts a no-disturb request for nowEntity with the new state.
	 */
	private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (constraint) {
				constraint = false;
			} else {
				if (buttonView.getId() == R.id.switch_msg) {
					// 消息免打扰
					setNoDisturb(null, nowEntity, isChecked);
				}
			}
		}
	};

	@Override
	protected void serviceConnected(ComponentName name, IBinder service) {
		super.serviceConnected(name, service);
		// The card is filled here rather than in onCreate because it needs the bound state.
		showHead();
	}

	/**
	 * When true, the next checked change is swallowed by checkedChangeListener instead of sending
	 * a request.
	 */
	private boolean constraint = false;
	/**
	 * Message codes for mHandler; a failed message carries in arg1 the state to restore, 1 for
	 * checked and 0 for unchecked.
	 */
	private final int failed = 0;
	private final int succeed = 1;
		
	/**
	 * Created on the main thread, so messages posted by the setNoDisturb worker are handled where
	 * views may be changed.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case failed:
				// Raise the flag before setChecked so the revert below does not start a new
				// no-disturb request; it is lowered again after setChecked.
				constraint = true;
				msg_screen.setChecked(msg.arg1 == 1 ? true : false);
				constraint = false;
				closeDialog(false);
				break;
			case succeed:
				closeDialog(true);
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SubVCAct = null;
		// Pairs with the registration in onCreate so the observer does not outlive the activity.
		getContentResolver().unregisterContentObserver(mRosterObserver);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sub_visitingcard);
		SubVCAct = this;
		initViews();
		initDate();
		// notifyForDescendants is true, so changes to any URI under the roster content URI also
		// trigger RosterObserver.
		getContentResolver().registerContentObserver(RosterProvider.CONTENT_URI, true, mRosterObserver);
	}

	private void initDate() {
		Intent intent = getIntent();
		if (intent != null) {
			// Later code splits friend_id on '@' without a null check, so callers must supply this
			// extra.
			friend_id = intent.getStringExtra(FRIEND_ID);
		}
	}

	// 显示名片信息
	private void showHead() {
		nickName = RosterProvider.getNickName(getContentResolver(), friend_id,
				nowEntity.getNameServer(), nowEntity.getP5222());
		alias = RosterProvider.getAlias(getContentResolver(), friend_id,
				nowEntity.getP5222());
		// Keeps the part before '@': "user@server" becomes "user".
		String uid = friend_id.split("@")[0];
		setHead(friend_id, av_iv_head);
		av_tv_id.setText("用户名： " + uid);
		av_tv_remark.setText(alias);
		av_tv_alias.setText("昵称：" + nickName);
		ivTitleName.setText(IdEntityUtil.getShowName(alias, nickName, friend_id)
					+ " 的服务器");
		boolean b = RosterProvider.getRemindByRoster(getContentResolver(),
				friend_id, nowEntity.getP5222());
		// The stored state is applied before the listener is attached, so loading it does not
		// start a server request.
		msg_screen.setChecked(b);
		msg_screen.setOnCheckedChangeListener(checkedChangeListener);
	}

	/**
	 * 初始化组件
	 */
	private void initViews() {
		msg_screen = (Switch) findViewById(R.id.switch_msg);
		msg_screen.setOnTouchListener(touchListener);
		show_left_fragment_btn = (ImageButton) findViewById(R.id.show_left_fragment_btn);
		linear_left_btn = (LinearLayout) findViewById(R.id.linear_left_btn);
		show_right_fragment_btn = (ImageButton) findViewById(R.id.show_right_fragment_btn);
		show_right_fragment_btn.setVisibility(View.GONE);
		ivTitleName = (TextView) findViewById(R.id.ivTitleName);
		av_tv_remark = (TextView) findViewById(R.id.av_tv_remark);
		av_tv_alias = (TextView) findViewById(R.id.av_tv_alias);
		av_tv_id = (TextView) findViewById(R.id.av_tv_id);
		av_iv_head = (ImageView) findViewById(R.id.av_iv_head);
		asv_tv_myalias = (TextView) findViewById(R.id.asv_tv_myalias);
		asv_tv_myid = (TextView) findViewById(R.id.asv_tv_myid);
		asv_iv_myhead = (ImageView) findViewById(R.id.asv_iv_myhead);
		av_btn_xgbz = (Button) findViewById(R.id.av_btn_xgbz);
		av_btn_setting = (Button) findViewById(R.id.av_btn_setting);
		av_btn_ckwj = (Button) findViewById(R.id.av_btn_ckwj);
		av_btn_msg = (Button) findViewById(R.id.av_btn_msg);
		av_btn_video = (Button) findViewById(R.id.av_btn_video);
		av_rl_grsz = (RelativeLayout) findViewById(R.id.av_rl_grsz);
		av_btn_delete = (Button) findViewById(R.id.av_btn_delete);
		av_btn_delete.setVisibility(View.GONE);

		show_left_fragment_btn.setOnClickListener(this);
		linear_left_btn.setOnClickListener(this);
		av_btn_xgbz.setOnClickListener(this);
		av_btn_setting.setOnClickListener(this);
		av_btn_ckwj.setOnClickListener(this);
		av_rl_grsz.setOnClickListener(this);
		av_btn_msg.setOnClickListener(this);
		av_btn_video.setOnClickListener(this);
	}

	// 消息免打扰
	private void setNoDisturb(final Switch switchs, final IdEntity entity,
			final boolean isChecked) {
		// Any earlier progress dialog is dismissed first, so only the newest one stays on screen.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = DialogUtil.getDialog(this, "正在设置");
		dialog.show();
		// Worker flow: switch the service user, sleep 3 s, then call the server only if
		// authenticated. If not authenticated, it reverts using the ServerProvider value. In
		// finally, success persists the new state and posts succeed. Otherwise, unless already
		// reverted, it posts failed with the stored roster state, which also covers a null service
		// or an exception.
		new Thread() {
			public void run() {
				boolean boo = false;
				// Set when the not-authenticated branch has already posted failed, so finally does
				// not post a second one.
				boolean reverted = false;
				try {
					if (mXxService != null) {
						mXxService.changeUser(entity);
						Thread.sleep(3000);// 防止账号未登录成功
						if (mXxService.isAuthenticated()) { // 已登录
							boo = mXxService.setNoDisturb("*", isChecked);
						} else {
							boolean b = ServerProvider.getRemindByRoster(
									getContentResolver(), entity.getServerUrl(),
									entity.getP5222());
							// 更新，撤销上次勾选状态
							Message msg = mHandler.obtainMessage();
							msg.what = failed;
							msg.arg1 = b ? 1 : 0;// 返回到点击之前的状态
							mHandler.sendMessage(msg);
							reverted = true;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (boo) {
						// The local setting is written only after the server call returned true,
						// so the stored state follows the server.
						RosterProvider.setRemindByRoster(getContentResolver(),
								friend_id, nowEntity.getP5222(), isChecked);
						mHandler.sendEmptyMessage(succeed);
					} else if (!reverted) {
						boolean b = RosterProvider.getRemindByRoster(
								getContentResolver(), friend_id,
								nowEntity.getP5222());
						// 更新，撤销上次勾选状态
						Message msg = mHandler.obtainMessage();
						msg.what = failed;
						msg.arg1 = b ? 1 : 0;// 返回到点击之前的状态
						mHandler.sendMessage(msg);
					}

				}
			};
		}.start();
	}

	/**
	 * Runs on the main thread via mHandler and always shows a result toast, even if the dialog was
	 * already gone.
	 */
	private void closeDialog(boolean b) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		Toast.makeText(this, b ? "设置成功" : "设置失败", Toast.LENGTH_SHORT).show();
	}

	// 设置头像
	private void setHead(String uid, ImageView iv) {
		// Looks up the head image by JID and the entity's port; with none found, the default
		// drawable tx is used.
		Drawable d = ImageUtil.getHeadByNamePort(uid, nowEntity.getP5222());
		if (d == null) {
			iv.setImageResource(R.drawable.tx);
		} else {
			iv.setImageDrawable(d);
		}

	}

	// 进入消息界面
	private void toSendMsgAct(String jid_tmp) {
		// The full JID goes in as the intent data, and the form from splitJidAndServer goes in as
		// the username extra.
		Uri userNameUri = Uri.parse(jid_tmp);
		Intent toChatIntent = new Intent(this, ChatActivity.class);
		toChatIntent.setData(userNameUri);
		toChatIntent.putExtra("now_user", nowEntity);
		toChatIntent.putExtra(ChatActivity.INTENT_EXTRA_USERNAME,
				XMPPHelper.splitJidAndServer(jid_tmp));
		startActivity(toChatIntent);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.show_left_fragment_btn:
		case R.id.linear_left_btn:
			finish();
			break;
		case R.id.av_btn_xgbz:// 修改备注
			// Request code 291 identifies this dialog in onRightClick, where the 8-character limit
			// is enforced.
			new InputDialog(this, 291, "修改备注", "取消", "确定", SubVisitingCardAct.this,
					false, "最多输入8个字符");
			break;
		case R.id.av_btn_setting:// 服务器设置
			Intent toSubServerSettingActIntent = new Intent(this,
					SubServerSettingAct.class);
			toSubServerSettingActIntent.putExtra(FRIEND_ID, friend_id);
			toSubServerSettingActIntent.putExtra("now_user", nowEntity);
			startActivity(toSubServerSettingActIntent);
			break;
		case R.id.av_btn_ckwj:// 查看文件
			Intent toFileInfoActIntent = new Intent(this, FileInfoAct.class);
			if (mXxService != null) {
				toFileInfoActIntent.putExtra("session_id",
						mXxService.getSessionId());
			}
			startActivity(toFileInfoActIntent);
			break;
		case R.id.av_rl_grsz: // 跳转到个人设置
			if (mXxService != null) {
				mXxService.changeUser(nowEntity);
			}
			Intent toPersonageSettingActIntent = new Intent(this,
					PersonageSettingAct.class);
			toPersonageSettingActIntent.putExtra("now_user", nowEntity);
			toPersonageSettingActIntent.putExtra(UserSetupActivity.INTENT_EXTRA_USERNAME, friend_id);
			startActivity(toPersonageSettingActIntent);
			break;
		// Only the confirmation dialog's positive button goes on to deldetedAndOut; cancel just
		// dismisses.
		case R.id.av_btn_video: // 删除好友
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle("提示")
					.setMessage("确定删除好友，并退出该服务器吗？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// This dialog parameter shadows the local AlertDialog and refers to
							// the dialog that was clicked.
							dialog.dismiss();
							deldetedAndOut();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
			dialog.show();
			break;
		case R.id.av_btn_msg:
			toSendMsgAct(friend_id);
			break;
		default:
			break;
		}
	}

	// 删除好友，并退出该账户
	private void deldetedAndOut() {
		// nickName wins over alias because it is checked later; with both null, the user part of
		// friend_id is used.
		String userName = null;
		if (alias != null) {
			userName = alias;
		}
		if (nickName != null) {
			userName = nickName;
		}
		if (userName == null) {
			userName = friend_id.split("@")[0];
		}
		removeRosterItemDialog(friend_id, userName);
		// 删除后退出账号
		IdEntityUtil.deleteInfoByIdEntity(getContentResolver(), nowEntity);
		List<IdEntity> list = IdEntityUtil
				.getIdEntityAllIgnoreErr(getContentResolver());
		// When no accounts remain, the guide screen is started and MainActivity is closed through
		// its static reference.
		if (list == null || list.size() == 0) {
			Intent intent = new Intent(this, GuideActivity.class);
			intent.putExtra("default", "default");
			startActivity(intent);
			if (MainActivity.MA != null) {
				MainActivity.MA.finish();
			}
		}
		// The card closes in every case, whether or not other accounts remain.
		finish();
	}

	/**
	 * 删除用户
	 */
	void removeRosterItemDialog(final String JID, String userName) {
		// Any exception from removal is caught here and removal is skipped with no service, so
		// deldetedAndOut always goes on to delete the account data.
		try {
			if (mXxService != null) {
				mXxService.removeRosterItem(JID);
			}
		} catch (Exception e) {
		}

	}

	@Override
	public void onLeftClick(int requestCode) {

	}

	@Override
	public void onRightClick(int requestCode, String input) {
		// Only the remark dialog opened with code 291 is handled.
		if (requestCode == 291) {
			// Trimming comes before the length check, so "  abcd  " counts as 4 characters.
			input = input.trim();
			// More than 8 characters is rejected; non-empty input must also pass the character
			// check, and empty input skips it.
			if (input.length() > 8) {
				ToastSimpleUtil.showShort(this, "备注最多输入8个字符，请重新输入");
				return;
			} else if (!TextUtils.isEmpty(input)) {
				if (!IllegalCharUtil.textChineseAndEnglishAndNumber(input)) {
					ToastSimpleUtil.showShort(this, "只能输入中英文和数字");
					return;
				}
			}
			// An empty remark is replaced by nickName, else by the user part of friend_id; if both
			// are empty, the empty string is sent.
			if (TextUtils.isEmpty(input)) { // 备注为空，则显示昵称
				if (!TextUtils.isEmpty(nickName)) {
					input = nickName;
				} else {
					if (!TextUtils.isEmpty(friend_id)) {
						input = friend_id.split("@")[0];
					}
				}
			}
			// The toast depends only on the service being bound; the remark on screen is updated
			// separately by RosterObserver when roster data changes.
			if (mXxService != null) {
				mXxService.renameRosterItem(friend_id, input);
				T.showShort(this, "修改成功");
			} else {
				T.showShort(this, "修改失败");
			}
		}
	}

	@Override
	public void onCancel(int requestCode) {

	}
	
	/**
	 * 更新好友信息
	 */
	private void updateRoster() {
		// This local alias shadows the field, so the field keeps the value read in showHead.
		String alias = RosterProvider.getAlias(getContentResolver(), friend_id,
				nowEntity.getP5222());
		av_tv_remark.setText(alias);
	}
	
	/**
	 * Passing mainHandler makes onChange run on the main thread.
	 */
	private class RosterObserver extends ContentObserver {

		public RosterObserver() {
			super(mainHandler);
		}

		@Override
		public void onChange(boolean selfChange) {
			// Each change posts its own refresh 100 ms later; several quick changes cause several
			// refreshes.
			mainHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					updateRoster();
				}
			}, 100);
		}

	}

}
