/*
 * Server and account settings screen for the current identity (nowEntity), acting through the
 * bound service (mXxService) that the base activity supplies. Views are wired in onCreate, and the
 * name and account labels are filled once the service connects. Several actions do the same thing
 * in the same order: server work runs on a worker thread, a 1/0 result comes back to the UI thread
 * through the handler, and the shared waitDialog is then dismissed. The message-reminder switch
 * uses the one-shot constraint flag to ignore the callback caused by its own rollback. Logout and
 * delete both end in outUser, which switches to another stored identity or returns to login.
 */
package com.selrelio.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.syim.ChangeServerNameActivity;
import com.example.syim.R;
import com.galrivex.myviews.CustomInputDialog;
import com.galrivex.myviews.InputDialog;
import com.selrelio.db.RosterProvider;
import com.selrelio.db.ServerProvider;
import com.selrelio.service.XXService;
import com.selrelio.ui.switcher.Switch;
import com.selrelio.ui.view.CustomDialog;
import com.selrelio.util.DialogUtil;
import com.selrelio.util.IdEntity;
import com.selrelio.util.IdEntityUtil;
import com.selrelio.util.IllegalCharUtil;
import com.selrelio.util.NetUtil;
import com.selrelio.util.T;

import java.util.List;

/**
 * 服务器设置
 */
@SuppressLint("NewApi")
public class MyServerSettingAct extends BindServiceActivity implements View.OnClickListener, FragmentCallBack {
    /**
     * Static handle to the live instance: set in onCreate, cleared in onDestroy, and used by
     * outUser to finish this screen from within the logout/delete flow.
     */
    public static MyServerSettingAct MssAct = null;

    /**
     * Values for Message.what, so handleMessage can tell the two background tasks apart.
     */
    private final int UPDATE_SERVERNAME = 0x00;
    private final int CLEAR_CHARMESSAGE = 0x01;

    private ImageButton show_left_fragment_btn;
    private LinearLayout linear_left_btn;
    private ImageButton show_right_fragment_btn;
    private TextView ivTitleName;
    private RelativeLayout relative_backup_server;
    private RelativeLayout relative_broadcast;
    /**
     * Created on the first blocked touch and reused afterwards, so repeated taps while offline
     * re-show one toast instead of queuing many.
     */
    private Toast mToast;

    private ImageView mss_iv_owner;//头像
    private TextView mss_tv_alias;//呢称
    private TextView mss_tv_id;//ID
    private TextView mss_tv_device;//服务器名称
    private TextView mss_tv_deviceid;//设备号
    private Button mss_btn_updatekey;//安全密钥
    private TextView mss_tv_versions;//目前版本
    private ProgressBar mss_pb_cunchu;//存储进度
    private TextView mss_tv_cunchutishi;//已用多少可用多少
    private RelativeLayout mss_rl_grsz;//个人设置
    private Button mss_btn_seefiles;//查看存储
    private Button btn_sever_delete;//删除服务器

    private RelativeLayout rl_show_serverinfo;//显示服务器信息
    private RelativeLayout rl_change_serverName; //修改服务器名称
    private RelativeLayout relative_change_server_name;//修改服务器名称
    private RelativeLayout rl_change_pwd; //修改密码
    private RelativeLayout rl_backup_account; //备份
    private RelativeLayout rl_logout_server; //退出服务器
    private RelativeLayout rl_bind_server; //绑定服务器
    private RelativeLayout rl_logined_account; //登录的帐号
    private RelativeLayout rl_reget_account; //找回帐号

    /*私聊消息接收*/
    private Switch ass_stich_screen_msg;
    /**
     * Bound to the same view id as mss_btn_seefiles, so both fields refer to one button.
     */
    private Button mFileInfo_btn;

    private String session_id;

    public MyServerSettingAct() {
    }

    /**
     * 无网络时拦截对私聊消息接收开关的操作
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        // Returning true consumes the ACTION_DOWN, so the Switch never starts its own press
        // handling and cannot be toggled. Returning false lets the event through as normal.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean toMove = false;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // A network state of 0 is treated as having no connection, which is what the toast
                // text reports. Any other value lets the touch through.
                if (NetUtil.getNetworkState(MyServerSettingAct.this) == 0) {
                    if (mToast == null)
                        mToast = Toast.makeText(MyServerSettingAct.this, "无网络连接，暂不可修改", Toast.LENGTH_SHORT);
                    mToast.show();
                    toMove = true;
                }
            }
            // For every action other than ACTION_DOWN, and for any press while online, this stays
            // false and the switch handles the event itself.
            return toMove;
        }
    };

    /**
     * 开关
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        // The toggle is sent to the server first and saved locally only if the server accepts it,
        // so the stored reminder flag never runs ahead of the server.
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The flag is reset as soon as it is read, so exactly one callback is skipped, namely
            // the one caused by the rollback setChecked below.
            if (constraint) {
                constraint = false;
                return;
            }
            if (buttonView.getId() == R.id.ass_stich_screen_msg) {
                // With no bound service the change is dropped silently, and the switch keeps its
                // new position without anything being stored.
                if (mXxService == null)
                    return;
                // The "*" target and the new checked state are passed unchanged, and the boolean
                // result decides whether to persist or roll back.
                boolean success = mXxService.setNoDisturb("*", isChecked);
                if (success) {
                    // The setting is stored per server, keyed by the server URL together with
                    // getP5222, and initViews reads it back from the same key.
                    ServerProvider.setRemindByRoster(getContentResolver(), nowEntity.getServerUrl(), nowEntity.getP5222(), isChecked);
                } else {
                    // 设置失败时恢复开关状态，并跳过由此触发的回调
                    constraint = true;
                    // Rolls the switch back to the last stored value rather than simply inverting
                    // it. Example: stored false, user turns it on, the service fails, and the
                    // switch returns to false.
                    ass_stich_screen_msg.setChecked(ServerProvider.getRemindByRoster(getContentResolver(), nowEntity.getServerUrl(), nowEntity.getP5222()));
                    return;
                }
            }
        }
    };

    /**
     * One-shot guard that checkedChangeListener reads. Only the failure branch sets it to true,
     * just before it changes the switch programmatically.
     */
    private boolean constraint = false;

    /**
     * The labels are filled only after the service binding reports a connection, so they keep
     * their layout text until then.
     */
    @Override
    protected void serviceConnected(ComponentName name, IBinder service) {
        super.serviceConnected(name, service);
        initData();
    }

    /**
     * Visibility is checked again on return from another screen, because the admin or login state
     * may have changed there.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        shouldShowAllView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Registers the static instance before building the views, so outUser can always reach it
     * while this screen exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MssAct = MyServerSettingAct.this;
        setContentView(R.layout.activity_server_setting);
        initViews();
    }


    /**
     * 初始化数据
     */
    private void initData() {
        // The device-number label is set to a fixed text here and is not read from the identity.
        mss_tv_device.setText(nowEntity.getServerName());//服务器名称
        mss_tv_deviceid.setText("设备号：DEFAULT_DEVICE");//设备号

        // The alias label shows the server name looked up by server id, and the ID label shows the
        // identity's display name. Both fall back to the logged-out text when no password is
        // stored.
        String ServerName = IdEntityUtil.getServerNameByServerId(getContentResolver(), nowEntity.getServerId());
        if (isUnLogined()) {
            mss_tv_alias.setText("未登录");//呢称
            mss_tv_id.setText("未登录");//ID
        } else {
            mss_tv_alias.setText(ServerName);//呢称
            mss_tv_id.setText(nowEntity.getShowName());//ID
        }
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        // Each field is looked up from activity_server_setting, and most rows get this activity as
        // their click listener, so every click is routed through onClick's switch on the view id.
        show_left_fragment_btn = (ImageButton) findViewById(R.id.show_left_fragment_btn);
        linear_left_btn = (LinearLayout) findViewById(R.id.linear_left_btn);
        show_right_fragment_btn = (ImageButton) findViewById(R.id.show_right_fragment_btn);
        ivTitleName = (TextView) findViewById(R.id.ivTitleName);
        // This screen has no right-hand button, so it is hidden.
        show_right_fragment_btn.setVisibility(View.GONE);
        ivTitleName.setText("服务器和账号设置");
        mFileInfo_btn = (Button) findViewById(R.id.mss_btn_seefiles);
        mFileInfo_btn.setOnClickListener(this);
        relative_backup_server = (RelativeLayout) findViewById(R.id.relative_backup_server);
        relative_backup_server.setOnClickListener(this);
        relative_change_server_name = (RelativeLayout) findViewById(R.id.relative_change_server_name);
        relative_change_server_name.setOnClickListener(this);
        relative_broadcast = (RelativeLayout) findViewById(R.id.relative_broadcast);
        relative_broadcast.setOnClickListener(this);
        btn_sever_delete = (Button) findViewById(R.id.btn_sever_delete);
        btn_sever_delete.setOnClickListener(this);
        mss_iv_owner = (ImageView) findViewById(R.id.mss_iv_owner);
        mss_tv_alias = (TextView) findViewById(R.id.av_tv_alias);
        mss_tv_id = (TextView) findViewById(R.id.av_tv_id);
        mss_tv_device = (TextView) findViewById(R.id.mss_tv_device);
        mss_tv_deviceid = (TextView) findViewById(R.id.mss_tv_deviceid);
        mss_btn_updatekey = (Button) findViewById(R.id.mss_btn_updatekey);
        mss_tv_versions = (TextView) findViewById(R.id.mss_tv_versions);
        mss_pb_cunchu = (ProgressBar) findViewById(R.id.mss_pb_cunchu);
        mss_tv_cunchutishi = (TextView) findViewById(R.id.mss_tv_cunchutishi);
        mss_rl_grsz = (RelativeLayout) findViewById(R.id.mss_rl_grsz);
        mss_btn_seefiles = (Button) findViewById(R.id.mss_btn_seefiles);
        // Uses the same id as relative_change_server_name, so the two fields are one view and its
        // click listener is simply set again.
        rl_change_serverName = (RelativeLayout) findViewById(R.id.relative_change_server_name);
        rl_change_pwd = (RelativeLayout) findViewById(R.id.rl_change_pwd);
        rl_backup_account = (RelativeLayout) findViewById(R.id.rl_backup_account);
        rl_logout_server = (RelativeLayout) findViewById(R.id.rl_logout_server);
        rl_bind_server = (RelativeLayout) findViewById(R.id.rl_bind_server);
        rl_logined_account = (RelativeLayout) findViewById(R.id.rl_logined_account);
        rl_reget_account = (RelativeLayout) findViewById(R.id.rl_reget_account);
        rl_show_serverinfo = (RelativeLayout) findViewById(R.id.rl_show_serverinfo);

        rl_change_serverName.setOnClickListener(this);
        rl_change_pwd.setOnClickListener(this);
        rl_backup_account.setOnClickListener(this);
        rl_logout_server.setOnClickListener(this);
        rl_bind_server.setOnClickListener(this);
        rl_logined_account.setOnClickListener(this);
        rl_reget_account.setOnClickListener(this);

        /*私聊消息接收*/
        ass_stich_screen_msg = (Switch) findViewById(R.id.ass_stich_screen_msg);
        // The offline guard is attached before the state is restored, so it applies to the first
        // touch.
        ass_stich_screen_msg.setOnTouchListener(touchListener);

        // The initial switch position comes from the locally stored reminder flag for this server
        // URL and getP5222 pair.
        boolean remind = ServerProvider.getRemindByRoster(getContentResolver(),
                nowEntity.getServerUrl(), nowEntity.getP5222());
        // The state is set before the listener is attached, so restoring it does not trigger a
        // service call or a write.
        ass_stich_screen_msg.setChecked(remind);
        ass_stich_screen_msg.setOnCheckedChangeListener(checkedChangeListener);  //监听开关

        show_left_fragment_btn.setOnClickListener(this);
        linear_left_btn.setOnClickListener(this);
        mss_btn_updatekey.setOnClickListener(this);
        mss_rl_grsz.setOnClickListener(this);
        mss_btn_seefiles.setOnClickListener(this);
        // The visibility rule is applied at creation here and applied again in onRestart.
        shouldShowAllView();
    }

    /**
     * 判断是否显示多余的字段
     */
    private void shouldShowAllView() {
        // 如果是主帐号并且登录了就都显示
        if (!IdEntityUtil.isAdminUser(getContentResolver()) || isUnLogined()) {
            // These five rows are hidden whenever the user is not the admin user or has no stored
            // password. Example: an admin who has logged out still loses all five rows. Only this
            // hiding branch exists, so hidden rows stay hidden for the life of this instance.
            rl_show_serverinfo.setVisibility(View.GONE); //服务器消息
            relative_change_server_name.setVisibility(View.GONE); //修改服务器名称
            rl_logined_account.setVisibility(View.GONE); //已登录的账号
            rl_change_pwd.setVisibility(View.GONE); //修改当前账号密码
            rl_logout_server.setVisibility(View.GONE); //退出账号登录
            //更改增加服务器的提示
            TextView addServer = (TextView) rl_bind_server.findViewById(R.id.left_tv6);
            // In the reduced layout the add-server row is relabelled with the bind-server text.
            addServer.setText("绑定服务器");

        }
    }

    /**
     * 修改服务器名，在设置处
     */
    public void updateServerName() {
        // 判断是否有网络连接
        boolean network = NetUtil.isNetworkAvailable(this);
        // Network availability is checked before the dialog opens. When offline, only a toast is
        // shown.
        if (!network) {
            Toast.makeText(this, "当前无网络……", Toast.LENGTH_SHORT).show();
        } else {
            // Request code 1, and every entry is checked in mInputDialogListener.onRightClick.
            CustomInputDialog dialog = new CustomInputDialog(this, 1, "修改服务器名称：",
                    "取消", "确定", false, "请输入2-8个位", mInputDialogListener);
            dialog.show();
        }
    }

    /**
     * Shared by the rename and clear-history tasks. The handler dismisses it after either result
     * arrives, and each new task replaces it.
     */
    private Dialog waitDialog;

    /**
     * Built with the no-argument constructor during field initialisation, so it is tied to the
     * thread that creates the activity. Worker threads use it to hand results back for UI updates.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_SERVERNAME:
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    boolean isUpdate;
                    // By convention arg1 is 1 for success and 0 for failure. The worker threads
                    // set it from their boolean result.
                    if (msg.arg1 == 1) {
                        isUpdate = true;
                    } else {
                        isUpdate = false;
                    }
                    if (isUpdate) {
                        // msg.obj carries the name the user entered. It is written to the local
                        // store by server id, copied into nowEntity, and then initData runs again
                        // so the label shows the new name.
                        String serverName = msg.obj.toString();
                        IdEntityUtil.updateServerName(getContentResolver(), nowEntity.getServerId(), serverName);
                        nowEntity.SetServerName(serverName);
                        initData();
                    } else {
                        Toast.makeText(MyServerSettingAct.this, "修改失败！", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case CLEAR_CHARMESSAGE:
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    boolean isClear;
                    // Uses the same 1/0 arg1 convention as the rename result.
                    if (msg.arg1 == 1) {
                        isClear = true;
                    } else {
                        isClear = false;
                    }
                    if (isClear) {
                        Toast.makeText(MyServerSettingAct.this, "清理成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MyServerSettingAct.this, "清理失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Checks run in this order: empty, length, allowed characters, unchanged. The first failure
     * shows its own toast and stops. An unchanged name returns without a toast and without sending
     * a request.
     */
    private CustomInputDialog.OnInputDialogListener mInputDialogListener = new CustomInputDialog.OnInputDialogListener() {

        @Override
        public void onRightClick(final int requestCode, final String input) {
            // A null input is treated the same as an empty one.
            if (input == null || input.length() == 0) {
                Toast.makeText(MyServerSettingAct.this, "服务器名称不能为空", Toast.LENGTH_SHORT).show();
                return;
            } else if (input.length() < 2 || input.length() > 8) {
                Toast.makeText(MyServerSettingAct.this, "请输入2-8位", Toast.LENGTH_SHORT).show();
                return;
            } else if (!IllegalCharUtil.textChineseAndEnglishAndNumber(input)) {
                Toast.makeText(MyServerSettingAct.this, "只允许中英文和数字", Toast.LENGTH_SHORT).show();
                return;
            } else if (input.equals(nowEntity.getServerName())) {
                return;
            }
            // Checked before the wait dialog appears, so no spinner is left open when there is no
            // service to call.
            if (mXxService == null) {
                Toast.makeText(MyServerSettingAct.this, "没有连接服务器", Toast.LENGTH_SHORT).show();
                return;
            }

            // Cancelable, so the user can close the spinner. The result still arrives later and
            // updates the name.
            waitDialog = DialogUtil.getDialog(MyServerSettingAct.this, "正在修改服务器名称");
            waitDialog.setCancelable(true);
            waitDialog.show();
            // The rename call runs off the UI thread, and its outcome comes back as an
            // UPDATE_SERVERNAME message.
            new Thread() {
                public void run() {
                    Message msg = handler.obtainMessage();
                    msg.what = UPDATE_SERVERNAME;
                    // Starts as false, so a thrown exception, which is swallowed, is reported as a
                    // failure.
                    boolean isUpdate = false;
                    try {
                        isUpdate = mXxService.updateServerName(input);
                    } catch (Exception e) {
                    } finally {
                        // Runs in finally so a message is always sent, which means the wait dialog
                        // is dismissed even when the call throws.
                        msg.arg1 = isUpdate ? 1 : 0;
                        // The input travels with the message, and the handler saves exactly this
                        // value on success.
                        msg.obj = input;
                        handler.sendMessage(msg);
                    }
                }
            }.start();
        }

        @Override
        public void onLeftClick(int requestCode) {
        }

        @Override
        public void onCancel(int requestCode) {

        }
    };

    /**
     * 验证原密码的监听
     */
    InputDialog.OnInputDialogListener inputListener = new InputDialog.OnInputDialogListener() {
        @Override
        public void onLeftClick(int requestCode) {

        }

        // Only request code 1 is handled. The entered text is compared with the password stored
        // for nowEntity.
        @Override
        public void onRightClick(int requestCode, String input) {
            if (requestCode == 1) {
                String pwd = IdEntityUtil.getPwdByIdEntity(getContentResolver(), nowEntity);
                // Checked again at confirmation time, because the account may have been logged out
                // after the dialog opened.
                if (isUnLogined()) {
                    Toast.makeText(MyServerSettingAct.this, "该帐号已退出，请重新登录再修改密码！", Toast.LENGTH_SHORT).show();
                    return;
                } else if (!pwd.equals(input)) {
                    // On a mismatch a new dialog is created with this same listener, so the user
                    // can keep retrying until they cancel or get it right.
                    InputDialog dialog = new InputDialog(MyServerSettingAct.this, 1, "密码错误，请重新输入", "取消", "确定", inputListener, true, "请输入原密码");
                    dialog.setInputTypePwd();
                    return;
                } else {
                    // The password-change screen opens only after the current password matches. It
                    // receives the identity as the "now_user" extra.
                    Intent toUpdatePwd = new Intent(MyServerSettingAct.this, ChangeUserPwdAct.class);
                    toUpdatePwd.putExtra("now_user", nowEntity);
                    startActivity(toUpdatePwd);
                }
            }
        }

        @Override
        public void onCancel(int requestCode) {

        }
    };

    /**
     * Every click listener registered in initViews ends up here and is routed by view id. Ids
     * without a case fall through to default and do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both back controls close this screen.
            case R.id.linear_left_btn:
            case R.id.show_left_fragment_btn:
                finish();
                break;
            // This row opens a separate activity for renaming the server, passing the identity as
            // "now_user", and does not use updateServerName's dialog.
            case R.id.relative_change_server_name:
                Intent changeServerNameIntent = new Intent(MyServerSettingAct.this, ChangeServerNameActivity.class);
                changeServerNameIntent.putExtra("now_user",nowEntity);
                startActivity(changeServerNameIntent);
                break;
            case R.id.rl_change_pwd:
                // A logged-out account cannot change its password, so no dialog is built in that
                // case.
                if (isUnLogined()) {
                    Toast.makeText(MyServerSettingAct.this, "该帐号已退出，请重新登录再修改密码！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Request code 1 matches the only code that inputListener.onRightClick handles.
                InputDialog showPwd = new InputDialog(MyServerSettingAct.this, 1, "验证当前密码", "取消", "确定", inputListener, true, "请输入原密码");
                showPwd.setInputTypePwd();
                break;
            case R.id.rl_backup_account:
                Intent toSblIntent = new Intent(MyServerSettingAct.this, SetBackupLockAct.class);
                startActivity(toSblIntent);
                break;
            case R.id.rl_reget_account:
                Intent intent = new Intent(MyServerSettingAct.this, BackupListAct.class);
                // Started for a result with request code 1.
                startActivityForResult(intent, 1);
                break;
            case R.id.rl_bind_server:
                Intent intent1 = new Intent(MyServerSettingAct.this, ChooseServiceActicity.class);
                // The marker extra and the isMain flag tell the chooser that a server is being
                // added and whether the current user is the admin user.
                intent1.putExtra("bindnewserver", "bindnewserver");
                boolean isMain = IdEntityUtil.isAdminUser(getContentResolver());
                intent1.putExtra("isMain", isMain);
                startActivity(intent1);
                break;
            case R.id.rl_logout_server:
                logoutServer();
                break;
            case R.id.relative_broadcast:
                // Broadcasting needs a bound service and an identity whose status is neither 3 nor
                // 2. Otherwise a toast is shown and the break skips opening the broadcast screen.
                if (mXxService != null && nowEntity.getStatus() != 3 && nowEntity.getStatus() != 2) {
                    // The service switches to this identity before the broadcast screen opens.
                    mXxService.changeUser(nowEntity); //切换账号
                } else {
                    T.showShort(MyServerSettingAct.this, "登录帐号异常，请重新登录！");
                    break;
                }
                Intent BroadCastIntent = new Intent(MyServerSettingAct.this, BroadcastSelectedAct.class);
                BroadCastIntent.putExtra("now_user", nowEntity);
                startActivity(BroadCastIntent);
                break;
            case R.id.relative_backup_server:
                // The confirmation cannot be dismissed by back or an outside touch, so only the
                // two buttons close it. Only the positive button starts the clearing task.
                CustomDialog dialog = new CustomDialog.Builder(this).setTitle("警告").setMessage("本操作将会删除所有本服务器缓存及本服务器用户客户端上的聊天记录，且不可恢复，请谨慎使用！").setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                waitDialog = DialogUtil.getDialog(MyServerSettingAct.this, "正在清理聊天记录");
                                waitDialog.setCancelable(true);
                                waitDialog.show();
                                new Thread() {
                                    public void run() {
                                        Message msg = handler.obtainMessage();
                                        msg.what = CLEAR_CHARMESSAGE;
                                        boolean result = false;
                                        try {
                                            // With no service the result stays false. Either way
                                            // the finally block sends a CLEAR_CHARMESSAGE message,
                                            // so the spinner is always dismissed.
                                            if (mXxService != null) {
                                                result = mXxService.clearChatMessage();
                                            } else {
                                                result = false;
                                                msg.arg1 = 0;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            // This overwrites any arg1 set earlier, so the
                                            // reported outcome always matches result.
                                            msg.arg1 = result ? 1 : 0;
                                            handler.sendMessage(msg);
                                        }
                                    }
                                }.start();
                            }
                        }).setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                break;
            case R.id.btn_sever_delete:
                //删除服务器
                CustomDialog dialog2 = new CustomDialog.Builder(this).setTitle(
                        "删除服务器").setMessage("删除服务器将会清除帐号信息与聊天记录，是否确定删除该服务器？").setPositiveButton(
                        android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Flag 0 means the server's stored information is deleted rather
                                // than only logged out.
                                outUser(0);
                            }
                        }).setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }).create();
                dialog2.setCancelable(false);
                dialog2.setCanceledOnTouchOutside(false);
                dialog2.show();
                break;
            case R.id.mss_rl_grsz://个人设置
                Intent toPsaIntent = new Intent(MyServerSettingAct.this, PersonageSettingAct.class);
                toPsaIntent.putExtra("now_user", nowEntity);
                startActivity(toPsaIntent);
                break;
            default:
                break;
        }
    }

    /**
     * 点击退出账号，logout确定退出当前账号，不会清除信息
     */
    private void logoutServer() {
        // Logging out needs a stored password. Without one the user is pointed to server deletion
        // instead.
        if (isUnLogined()) {
            Toast.makeText(MyServerSettingAct.this, "该帐号已退出，删除请到服务器设置！", Toast.LENGTH_SHORT).show();
            return;
        }
        CustomDialog dd = new CustomDialog.Builder(this).setTitle("退出帐号").setMessage("退出帐号不会清除帐号信息，是否确定退出该帐号？").setPositiveButton(
                android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // Flag 1 logs out and clears only the stored password, then this screen is
                        // closed.
                        outUser(1);
                        finish();
                    }
                }).setNegativeButton(android.R.string.no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                }).create();
        // Outside touches do not close this dialog, but unlike the two dialogs in onClick it is
        // not made non-cancelable, so back can still dismiss it.
        dd.setCanceledOnTouchOutside(false);
        dd.show();
    }

    /**
     * 判断当前登录的帐号是否已退出登录
     */
    private boolean isUnLogined() {
        // Being logged out is defined purely by the stored password: an empty string means logged
        // out. Both logout and the password checks depend on this rule.
        String pwd = IdEntityUtil.getPwdByIdEntity(getContentResolver(), nowEntity);
        if (pwd.length() == 0) {
            return true;
        }
        return false;
    }

    /**
     * 退出登录账号，flag标识表示logout，不删除信息。或者删除该服务器信息
     *
     * @param flag 1 表示退出登录，其他值表示删除该服务器信息
     */
    private void outUser(int flag) {
        // Flag 1 logs out of the service and clears the stored password, so isUnLogined reports
        // true afterwards. Any other value deletes the identity's stored information instead.
        if (flag == 1) {
            mXxService.logout();
            IdEntityUtil.clearPwdByIdEntity(getContentResolver(), nowEntity);
        } else {
            IdEntityUtil.deleteInfoByIdEntity(getContentResolver(), nowEntity);
        }
        // The identities still stored are read after the logout or delete, to decide whether
        // another account can take over.
        List<IdEntity> list = IdEntityUtil.getIdEntityAllIgnoreErr(
                getContentResolver());
        // A value of 1 marks the main server. The two branches differ in which screen they close
        // and which list they choose the next identity from.
        int ismain = nowEntity.getMainServer(); // 如果是主服务器
        if (ismain == 1) {
            // Closes the registered settings instance, which is normally this activity.
            if (MssAct != null) {
                MyServerSettingAct.MssAct.finish();
            }
            if (list.size() > 0) {
                IdEntity otherEntityTemp = null;
                // The next identity is taken from getIdEntityAll, so that list's own size check
                // guards the get(0). MainActivity still opens even if this list is empty.
                List<IdEntity> entityAlls = IdEntityUtil
                        .getIdEntityAll(getContentResolver());
                if (entityAlls.size() > 0) {
                    otherEntityTemp = entityAlls.get(0);
                    if (mXxService != null) {
                        // The current session is logged out before switching, so the service moves
                        // to the new identity from a logged-out state.
                        mXxService.logout();
                        mXxService.changeUser(otherEntityTemp);
                    }
                }
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
            } else {
                Intent intent;
                // With no identities left, any open main screen is closed and the login screen
                // opens with type 0.
                if (MainActivity.MA != null) {
                    MainActivity.MA.finish();
                }
                intent = new Intent(this, LoginActivity.class);
                intent.putExtra("type", 0);
                startActivity(intent);
            }
        } else {	// 如果是从服务器
            // On a sub server the visiting-card screen is closed, if one is open, instead of the
            // settings instance.
            Activity ac = SubVisitingCardAct.SubVCAct;
            if (ac != null) {
                ac.finish();
            }
            if (list.size() > 0) {
                // The first remaining identity from the error-ignoring list becomes the active
                // account.
                IdEntity otherEntity = list.get(0);
                if (mXxService != null) {
                    mXxService.logout();
                    mXxService.changeUser(otherEntity);
                }
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
            } else {
                Intent intent;
                if (MainActivity.MA != null) {
                    MainActivity.MA.finish();
                }
                intent = new Intent(this, LoginActivity.class);
                intent.putExtra("type", 0);
                startActivity(intent);
            }
        }
        // Always closes this screen, whichever branch ran.
        finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static handle stops outUser from finishing an activity that is already
        // destroyed.
        MssAct = null;
    }

    /**
     * Required by FragmentCallBack. This screen provides neither a service nor a main activity
     * through the interface and returns null from both.
     */
    @Override
    public XXService getService() {
        return null;
    }

    @Override
    public MainActivity getMainActivity() {
        return null;
    }

}
