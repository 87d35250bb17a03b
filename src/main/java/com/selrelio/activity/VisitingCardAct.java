/*
 * Shows one contact's card: nickname, remark and avatar read through RosterProvider for the
 * friend_id passed in the intent, with buttons to chat, delete the contact or edit the remark. A
 * content observer on the roster URI keeps the remark text current; it is registered in onCreate
 * and removed in onDestroy. The no-disturb switch runs its server change on a background thread
 * through the bound service and reports back through mHandler. mHandler closes the progress dialog
 * and, on failure, puts the switch back to the stored value, while the constraint flag keeps that
 * reset from starting another server call.
 */
package com.selrelio.activity;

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

/**
 * 好友名片界面
 */
public class VisitingCardAct extends BindServiceActivity implements View.OnClickListener, InputDialog.OnInputDialogListener {

    /**
     * Intent extra key under which callers pass the contact id; later code splits the id at '@',
     * so the extra must be present.
     */
    public static final String FRIEND_ID = "friend_id";
    private Button av_btn_msg, av_btn_video, av_btn_delete, av_btn_xgbz;
    private TextView av_tv_id, av_tv_alias, av_tv_remark, ivTitleName;
    private ImageButton show_right_fragment_btn, show_left_fragment_btn;
    private LinearLayout linear_left_btn;
    private ImageView av_iv_head;
    private Dialog dialog;
    private Switch msg_screen;
    private RelativeLayout relative_mask_msg;
    /**
     * 用户名
     */
    private String friend_id;// 传过来的id
    /**
     * 昵称
     */
    private String nickName;
    private Toast mToast;
    // 备注名
    private String alias;

    private ContentObserver mRosterObserver = new RosterObserver();
    private Handler mainHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitingcard);
        Intent intent = getIntent();
        if (intent != null) {
            friend_id = intent.getStringExtra(FRIEND_ID);
        }
        initViews();
        initDate();
        // Passing true also reports changes to URIs below the roster URI; the observer is
        // unregistered in onDestroy.
        getContentResolver().registerContentObserver(RosterProvider.CONTENT_URI, true, mRosterObserver);
    }

    /**
     * Fills the name, remark, user name and title views from the roster; it runs once in onCreate
     * and again after each remark edit.
     */
    private void initDate() {
        nickName = RosterProvider.getNickName(getContentResolver(), friend_id, nowEntity.getNameServer(), nowEntity.getP5222());
        alias = RosterProvider.getAlias(getContentResolver(), friend_id, nowEntity.getP5222());
        // The part before '@' is the user name, and an id without '@' is used whole; friend_id
        // must be non-null here.
        String uid = friend_id.split("@")[0];
        // Names longer than 8 characters keep only their first 8, and a name of exactly 8 is kept
        // whole. An alias equal to friend_id is left whole so the check below still matches.
        if (nickName.length() > 8) {
            nickName = nickName.substring(0, 8);
        }
        if (alias.length() > 8 && !alias.equals(friend_id)) {
            alias = alias.substring(0, 8);
        }
        // The remark line stays blank when the alias is just the id, e.g. alias "tom@host" for
        // friend_id "tom@host".
        av_tv_remark.setText(alias.equals(friend_id) ? "" : alias);
        av_tv_alias.setText("昵称：" + nickName);
        av_tv_id.setText("用户名： " + uid);
        ivTitleName.setText(IdEntityUtil.getShowName(alias, nickName, friend_id));
    }

    @Override
    protected void serviceConnected(ComponentName className, IBinder service) {
        super.serviceConnected(className, service);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the avatar each time the screen returns to the foreground, not only on creation.
        setHead(friend_id);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the observer does not outlive the activity.
        getContentResolver().unregisterContentObserver(mRosterObserver);
    }

    private void initViews() {
        av_tv_id = (TextView) findViewById(R.id.av_tv_id);
        av_tv_alias = (TextView) findViewById(R.id.av_tv_alias);
        av_tv_remark = (TextView) findViewById(R.id.av_tv_remark);
        ivTitleName = (TextView) findViewById(R.id.ivTitleName);

        show_left_fragment_btn = (ImageButton) findViewById(R.id.show_left_fragment_btn);
        linear_left_btn = (LinearLayout) findViewById(R.id.linear_left_btn);
        relative_mask_msg = (RelativeLayout) findViewById(R.id.relative_mask_msg);
        msg_screen = (Switch) findViewById(R.id.msg_screen);
        msg_screen.setOnTouchListener(touchListener);
        // The switch gets its stored state before the change listener is attached, so this
        // setChecked call does not trigger setNoDisturb.
        boolean b = RosterProvider.getRemindByRoster(getContentResolver(), friend_id, nowEntity.getP5222());
        msg_screen.setChecked(b);
        msg_screen.setOnCheckedChangeListener(checkedChangeListener);

        show_right_fragment_btn = (ImageButton) findViewById(R.id.show_right_fragment_btn);
        show_right_fragment_btn.setVisibility(View.GONE);

        av_iv_head = (ImageView) findViewById(R.id.av_iv_head);
        av_btn_xgbz = (Button) findViewById(R.id.av_btn_xgbz);
        av_btn_delete = (Button) findViewById(R.id.av_btn_delete);
        av_btn_msg = (Button) findViewById(R.id.av_btn_msg);
        av_btn_video = (Button) findViewById(R.id.av_btn_video);
        // The video button and the user-name line are hidden; the click handler for video only
        // shows a toast anyway.
        av_btn_video.setVisibility(View.GONE);
        av_tv_id.setVisibility(View.GONE);

        av_btn_delete.setOnClickListener(this);
        av_btn_xgbz.setOnClickListener(this);
        av_btn_msg.setOnClickListener(this);
        av_btn_video.setOnClickListener(this);
        show_left_fragment_btn.setOnClickListener(this);
        linear_left_btn.setOnClickListener(this);
    }

    // 无网络时拦截开关的触摸并提示
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Consuming ACTION_DOWN while the network state is 0 stops the switch from toggling at
            // all, so no server call is attempted offline.
            if (event.getAction() == MotionEvent.ACTION_DOWN
                    && NetUtil.getNetworkState(VisitingCardAct.this) == 0) {
                // One Toast is created lazily and reused, so repeated taps reshow the same toast
                // instead of queueing new ones.
                if (mToast == null) {
                    mToast = Toast.makeText(VisitingCardAct.this, "无网络连接，暂不可修改", Toast.LENGTH_SHORT);
                }
                mToast.show();
                return true;
            }
            return false;
        }
    };

    // 为 true 时忽略下一次由代码触发的开关状态变化
    private boolean constraint = false;
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The flag is one-shot: it swallows exactly one callback and clears itself.
            if (constraint) {
                constraint = false;
                return;
            }
            switch (buttonView.getId()) {
                case R.id.msg_screen: {
                    setNoDisturb(null, nowEntity, isChecked);
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Message codes for mHandler, sent from the setNoDisturb worker thread.
     */
    private final int failed = 0;
    private final int succeed = 1;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case failed: {
                    // Setting constraint first makes the listener skip this programmatic change;
                    // if the state is already equal no callback fires, so the flag is cleared
                    // explicitly afterwards.
                    constraint = true;
                    msg_screen.setChecked(msg.arg1 == 1 ? true : false);
                    constraint = false;
                    closeDialog(false);
                    break;
                }
                case succeed: {
                    closeDialog(true);
                    break;
                }
            }
        }
    };

    /**
     * Shows a progress dialog, then on a worker thread switches the service to the given entity
     * and sets no-disturb for friend_id; the outcome reaches the UI thread only through mHandler.
     */
    private void setNoDisturb(final Switch mRightViewTmp, final IdEntity entity, final boolean isChecked) {
        // Dismisses any earlier progress dialog before the field is replaced, so the old one
        // cannot stay on screen unreferenced.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = DialogUtil.getDialog(VisitingCardAct.this, "正在设置");
        dialog.show();
        new Thread() {
            @Override
            public void run() {
                boolean b = false;
                try {
                    if (mXxService != null) {
                        mXxService.changeUser(entity);
                        // Waits a fixed three seconds after changeUser before checking
                        // authentication; if the service is null or not authenticated, b stays
                        // false and the attempt counts as failed.
                        Thread.sleep(3000);
                        if (mXxService.isAuthenticated()) {
                            b = mXxService.setNoDisturb(friend_id, isChecked);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The finally block always sends exactly one message, so the progress dialog
                    // is closed even when an exception was thrown.
                    if (b) {
                        RosterProvider.setRemindByRoster(getContentResolver(), friend_id, nowEntity.getP5222(), isChecked);
                        mHandler.sendEmptyMessage(succeed);
                    } else {
                        // On failure the stored flag, not the requested one, goes back in arg1,
                        // e.g. stored true gives arg1 1 and the switch is put back on.
                        boolean bb = RosterProvider.getRemindByRoster(getContentResolver(), friend_id, nowEntity.getP5222());
                        Message msg = mHandler.obtainMessage();
                        msg.what = failed;
                        msg.arg1 = bb ? 1 : 0;
                        mHandler.sendMessage(msg);
                    }
                }
            }
        }.start();
    }

    private void closeDialog(boolean b) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Shown for both outcomes, after the dialog is closed.
        Toast.makeText(VisitingCardAct.this, b ? "设置成功" : "设置失败", Toast.LENGTH_SHORT).show();
    }

    /**
     * Loads the avatar for the id and the inherited entity's port value, falling back to the
     * default drawable tx when none is found.
     */
    private void setHead(String uid) {
        Drawable d = ImageUtil.getHeadByNamePort(uid, nowEntity.getP5222());
        if (d == null) {
            av_iv_head.setImageResource(R.drawable.tx);
        } else {
            av_iv_head.setImageDrawable(d);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.show_left_fragment_btn:
            case R.id.linear_left_btn:
                finish();
                break;
            case R.id.av_btn_xgbz:// 修改备注
                new InputDialog(this, REQUESTCODE_XGBZ, "修改备注", "取消", "确定", this, false, "最多输入8个字符");
                break;
            case R.id.av_btn_delete:
                // nickName takes precedence over alias whenever it is non-null, and only when both
                // are null does the part of the id before '@' serve as the name.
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
                this.removeRosterItemDialog(friend_id, userName);
                break;
            case R.id.av_btn_video:
                Toast.makeText(VisitingCardAct.this, "该版本暂不支持", Toast.LENGTH_SHORT).show();
                break;
            case R.id.av_btn_msg:
                // The chat screen receives the raw id as its data URI, the current entity as
                // "now_user", and the value from XMPPHelper.splitJidAndServer as the user-name
                // extra.
                Uri userNameUri = Uri.parse(friend_id);
                Intent toChatIntent = new Intent(this, ChatActivity.class);
                toChatIntent.setData(userNameUri);
                toChatIntent.putExtra("now_user", nowEntity);
                toChatIntent.putExtra(ChatActivity.INTENT_EXTRA_USERNAME, XMPPHelper.splitJidAndServer(friend_id));
                startActivity(toChatIntent);
                break;
            default:
                break;
        }
    }

    void removeRosterItemDialog(final String JID, final String userName) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.deleteRosterItem_title)
                .setMessage(getString(R.string.deleteRosterItem_text, userName, JID))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removal requires both a network state other than 0 and an authenticated
                        // service; otherwise the dialog closes with only a toast.
                        if (NetUtil.getNetworkState(VisitingCardAct.this) != 0 && mXxService.isAuthenticated()) {
                            mXxService.removeRosterItem(JID);
                            finish();
                        } else {
                            T.showShort(VisitingCardAct.this, "当前未与服务器连接，请稍候再试……");
                        }
                    }
                }).setNegativeButton(android.R.string.no, null).create().show();
    }


    /**
     * Request code passed to the remark InputDialog and checked in onRightClick to recognise its
     * callback.
     */
    private final int REQUESTCODE_XGBZ = 291;

    @Override
    public void onCancel(int requestCode) {

    }

    @Override
    public void onLeftClick(int requestCode) {

    }

    // 修改备注输入 dialog 的回调接口
    @Override
    public void onRightClick(int requestCode, String content) {
        // Only the remark dialog's confirm button is handled; cancel and left clicks do nothing.
        if (requestCode == REQUESTCODE_XGBZ) {
            String input = content.trim();
            // The limit applies after trimming, e.g. "  abc  " becomes "abc" and passes, while
            // nine characters are rejected.
            if (input.length() > 8) {
                ToastSimpleUtil.showShort(VisitingCardAct.this, "备注最多输入8个字符，请重新输入");
            } else if (TextUtils.isEmpty(input) ||
                    IllegalCharUtil.textChineseAndEnglishAndNumber(input)) {
                // An empty remark falls back to the nickname, or else to the part of the id before
                // '@', so an empty alias is never sent.
                if (TextUtils.isEmpty(input)) {
                    if (!TextUtils.isEmpty(nickName)) {
                        input = nickName;
                    } else if (!TextUtils.isEmpty(friend_id)) {
                        input = friend_id.split("@")[0];
                    }
                }
                // The success toast and the refresh follow as soon as renameRosterItem returns; no
                // result from the server is checked.
                if (mXxService != null) {
                    mXxService.renameRosterItem(friend_id, input);
                    T.showShort(this, "修改成功！");
                    initDate();// 添加备注后，刷新界面
                } else {
                    T.showShort(this, "修改失败！");
                }
            } else {
                ToastSimpleUtil.showShort(VisitingCardAct.this, "只能输入中英文和数字");
            }
        }
    }

    private void updateRoster() {
        // Unlike initDate, the alias is shown as stored: it is not cut to eight characters and not
        // blanked when it equals the id.
        String alias = RosterProvider.getAlias(getContentResolver(), friend_id, nowEntity.getP5222());
        av_tv_remark.setText(alias);
    }

    private class RosterObserver extends ContentObserver {
        public RosterObserver() {
            super(mainHandler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // The refresh is posted 100 ms later on mainHandler rather than run inside onChange.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateRoster();
                }
            }, 100);

        }
    }
}
