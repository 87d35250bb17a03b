/*
 * Shows and edits the settings of one group chat room, whose JID arrives as the intent data
 * string. Each onResume binds to XXService; once it connects, the service logs in with stored
 * preferences if needed, and getRoomContacts is called. getRoomContacts runs a worker thread that
 * reads the room's members and moderators through MultiUserChat and sends RANK and SUCCEED or ERR
 * messages to mHandler. On the UI thread, mHandler shows or hides the edit button, refills
 * user_array and refreshes the member grid. The fields isAdmin and user_nameid are written by both
 * onCreate and the worker thread, and are read by the adapter and the click handlers. The bottom
 * button asks for confirmation, then leaves or destroys the room and deletes its local rows.
 */
package com.selrelio.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.syim.R;
import com.selrelio.adapter.CreateRoomAdapter;
import com.selrelio.adapter.MyLetterListView;
import com.selrelio.db.NoteProvider;
import com.selrelio.db.RosterProvider;
import com.selrelio.db.WorkProvider;
import com.selrelio.fragment.BookFragment;
import com.selrelio.service.IConnectionStatusCallback;
import com.selrelio.service.XXService;
import com.selrelio.ui.switcher.Switch;
import com.selrelio.ui.view.CustomDialog;
import com.selrelio.util.DialogUtil;
import com.selrelio.util.IdEntity;
import com.selrelio.util.L;
import com.selrelio.util.NetUtil;
import com.selrelio.util.PreferenceUtils;
import com.selrelio.util.T;
import com.selrelio.util.ToastSimpleUtil;
import com.selrelio.util.XMPPHelper;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;

/**
 * 群聊 设置页
 */
public class RoomSetupActivity extends LockAct implements OnClickListener, IConnectionStatusCallback {




    public static final int CAMERA_RESULT = 8888; // 拍照结果
    public static final int REQUEST_CODE_TAKE_VIDEO = 8889;// 摄像结果
    public static final int RESULT_CAPTURE_RECORDER_SOUND = 8887;//录音
    public static final int FILE_RESULT = 1300;//文件

    private static final String SORT_ORDER = "startchat,my_jid ASC";

    /**
     * Built once, when the class loads: the external storage directory plus a trailing slash.
     */
    private static final String ROOT_PATH = Environment.getExternalStorageDirectory().toString() + "/";

    /**
     * Hidden in onCreate and shown only when a RANK message arrives with arg1 equal to 1; an ERR
     * message hides it again.
     */
    ImageButton edit_bt;

    private LinearLayout root_layout;

    private ListView mListView;

    /**
     * The key is ChatActivity's fully qualified class name with ".username" appended.
     */
    public static final String INTENT_EXTRA_USERNAME = ChatActivity.class
            .getName() + ".username";

    private static final String[] PROJECTION_FROM = new String[]{
            "_id", "date", "from_me", "jid", "message", "read", "pid", "file_rate", "file_type"
    };

    /**
     * Progress dialog shown for the whole member fetch; the SUCCEED and ERR branches of mHandler
     * both close it through closeDialog.
     */
    private Dialog mGetCodeDialog;
    /**
     * Parcelable "now_user" extra; its getMainServer seeds isAdmin, its getServerName feeds the
     * admin label, and its getName marks the grid entry that never shows a delete icon.
     */
    private IdEntity entity;



    private ContentResolver mContentResolver;
    ImageAdapter mImageAdapter = null;//成员列表适配器
    /**
     * Edit mode for the member grid, flipped by the header controls only when isAdmin is nonzero;
     * while it is true, getView shows delete icons.
     */
    boolean startEdit = false;
    /**
     * Backing list of the grid adapter; it is refilled in place on the UI thread, shrunk when a
     * member is kicked, and passed whole to CreateRoomActivity.
     */
    ArrayList<String> user_array = new ArrayList<String>();
    /**
     * 0 means a plain member and any other value an admin; onCreate sets it from entity, and the
     * worker thread recomputes it from the moderator list.
     */
    int isAdmin = 0;
    /**
     * The stored account name, captured by the worker thread; getView compares grid names against
     * it to prefix the user's own entry.
     */
    private String user_nameid;
    private TextView admin;
    private RelativeLayout relative_show_right_btn;
    private ScrollView scroll_group_setting;
    private RelativeLayout rsa_rl_shieldMsg;
    private Switch switch_screen_msg;
    private TextView deleteRoom_text;
    private Button set_del_task;
    private CreateRoomAdapter mNewFriendAdapter;
    private MyLetterListView letterlistViewForFriend = null;

    /**
     * 关闭对话框
     */
    private void closeDialog() {
        // Checking both null and isShowing lets this run before any dialog exists, or twice,
        // without effect.
        if (mGetCodeDialog != null && mGetCodeDialog.isShowing()) {
            mGetCodeDialog.dismiss();
        }
    }

    /**
     * 获得 更新list 的成员
     */
    private void getRoomContacts() {
        // The dialog is created and shown on the UI thread before the worker starts, because the
        // thread only posts messages and never touches views.
        mGetCodeDialog = DialogUtil.getDialog(this, "正在获取群聊信息,请等待");
        mGetCodeDialog.show();
        new Thread() {
            @Override
            public void run() {
                if (mXxService != null) {
                    // Members are collected into the fresh list fetched, so user_array itself is
                    // changed only later, on the UI thread, in the SUCCEED branch.
                    ImageAdapter mImageAdapter1 = mImageAdapter;
                    try {
                        if (mImageAdapter1 != null) {

                            ArrayList<String> fetched = new ArrayList<String>();
                            // The room name is the JID's local part; for example "abc@x" gives
                            // "abc".
                            MultiUserChat mu = mXxService.getRoomConnect(mWithJabberID.split("@")[0], "");
                            Collection<Affiliate> memberList = mu.getMembers();
                            String usr;
                            if (memberList != null) {
                                // 所有成员
                                for (Affiliate affiliate : memberList) {
                                    // Only the local part of each member JID is kept, then
                                    // truncated as described below.
                                    String name = affiliate.getJid().split("@")[0];
                                    int len = name.length();
                                    // Names longer than 8 characters keep only their first 8.
                                    // Names of 8 or fewer characters are kept whole.
                                    if (len > 8) {
                                        name = name.substring(0, 8);
                                    }
                                    fetched.add(name);
                                }
                            }
                            Log.e("Tag", "memberList:user_array" + fetched);
                            // 群主
                            Collection<Occupant> moderatorList = mu.getModerators();
                            if (moderatorList != null) {
                                String adminName = null;
                                // Empty default, so with no stored account no moderator can match
                                // unless its local part is empty.
                                usr = PreferenceUtils.getPrefString(RoomSetupActivity.this, "account", "");
                                user_nameid = usr;
                                // Reset before the loop so the result reflects only this fetch and
                                // not the value seeded from entity in onCreate.
                                isAdmin = 0;
                                for (Occupant occupant : moderatorList) {
                                    // 群主
                                    adminName = occupant.getJid().split("@")[0];
                                    fetched.add(occupant.getJid().split("@")[0]);
                                    if (usr.equals(adminName)) {
                                        isAdmin = 1;
                                    }
                                }
                                Log.e("Tag", "moderatorList:user_array" + fetched + "-----usr:" + usr);

                                // The RANK message and the database update depend on whether any
                                // moderator matched the account.
                                if (isAdmin == 1) {
                                    // For an admin, the Work provider row whose alias equals the
                                    // room's local part gets is_admin set to 1, after RANK with
                                    // arg1 1 is posted to show the edit button.
                                    ContentValues cv = new ContentValues();
                                    cv.put("is_admin", 1);
                                    isAdmin = 1;
                                    Message msg = mHandler.obtainMessage();
                                    msg.what = RANK;
                                    msg.arg1 = 1;
                                    mHandler.sendMessage(msg);
                                    Uri rowuri = Uri.parse("content://com.selrelio.imove.provider.Work/work");
                                    mContentResolver.update(rowuri, cv, "alias = ? ", new String[]{mWithJabberID.split("@")[0]});
                                } else {
                                    Message msg = mHandler.obtainMessage();
                                    msg.what = RANK;
                                    msg.arg1 = 0;
                                    mHandler.sendMessage(msg);
                                }
                            }
                            // The "邀请" (invite) tile is appended only when entity.getMainServer()
                            // is 1 and the list is not empty; this test uses entity, not the
                            // recomputed isAdmin.
                            if (entity.getMainServer() == 1 && fetched.size() != 0) {
                                fetched.add("邀请");
                            }
                            // The collected list travels to the UI thread as msg.obj and is copied
                            // into user_array there.
                            Message msg = mHandler.obtainMessage();
                            msg.what = SUCCEED;
                            msg.obj = fetched;
                            mHandler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = ERR;
                        mHandler.sendMessage(msg);
                    }
                }
            }
        }.start();
    }

    /**
     * Created at field initialization while the activity is constructed on the main thread, so
     * handleMessage runs on the UI thread and may touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RANK:
                    if (msg.arg1 == 1) {
                        edit_bt.setVisibility(View.VISIBLE);
                        edit_bt.setBackgroundResource(R.drawable.copy_change_2x);
                    } else {
                        edit_bt.setVisibility(View.GONE);
                    }
                    break;
                case SUCCEED:
                    // Clearing and refilling keeps the same list instance that the adapter reads
                    // directly in getCount and getItem.
                    user_array.clear();
                    user_array.addAll((ArrayList<String>) msg.obj);
                    // SetupImageList stores the service's picture map and calls
                    // notifyDataSetChanged, which redraws the grid from the new user_array.
                    mImageAdapter.SetupImageList(mXxService.getDownloadUserPic());
                    closeDialog();
                    break;
                case ERR:
                    edit_bt.setVisibility(View.GONE);
                    closeDialog();
                    ToastSimpleUtil.showShort(RoomSetupActivity.this, "获取信息失败");
                    break;
            }
        }
    };


    /**
     * Message codes for mHandler; ERR is 500 so that it cannot collide with RANK (0) or SUCCEED
     * (1).
     */
    private final int RANK = 0;
    private final int SUCCEED = 1;
    private final int ERR = 500;

    /**
     * DATABASE CHANGES
     */
    private static final String[] ROSTER_QUERY = new String[]{
            "_id", // 0
            "jid", // 1
            "alias", // 2
            "status_mode", // 3
            "status_message", // 4
            "Subscription", // 5
            "startchat", // 6
            "is_admin" // 7
    };

    private void unbindXMPPService() {
        try {
            // unbindService throws IllegalArgumentException when the connection is not bound;
            // catching it keeps onDestroy from failing.
            unbindService(mServiceConnection);
        } catch (IllegalArgumentException e) {
            L.e("Service wasn't bound!");
        }
    }

    private void bindXMPPService() {
        // Called on every onResume; the room JID goes into the intent data, and BIND_AUTO_CREATE
        // creates the service if it is not running.
        Intent mServiceIntent = new Intent(this, XXService.class);
        Uri chatURI = Uri.parse(mWithJabberID);
        mServiceIntent.setData(chatURI);
        bindService(
                mServiceIntent, mServiceConnection, XXService.BIND_AUTO_CREATE);
    }

    /**
     * 连接到服务
     */
    ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to XXBinder to reach the service, and this activity registers for
            // its status callbacks.
            mXxService = ((XXService.XXBinder) service).getService();
            mXxService.registerConnectionStatusCallback(RoomSetupActivity.this);
            // When the service is not authenticated, it logs in with the stored account, password
            // and server, each defaulting to an empty string.
            if (!mXxService.isAuthenticated()) {
                String usr = PreferenceUtils.getPrefString(RoomSetupActivity.this, "account",
                        "");
                String password = PreferenceUtils.getPrefString(RoomSetupActivity.this,
                        "password", "");
                String serverId = PreferenceUtils.getPrefString(RoomSetupActivity.this, "server",
                        "");
                mXxService.Login(usr, password, serverId);
            }
            // Each connection triggers a fresh member fetch.
            getRoomContacts();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The callback is removed and the reference cleared; click handlers and the switch
            // listener check mXxService for null before using it.
            mXxService.unRegisterConnectionStatusCallback();
            mXxService = null;
        }
    };

    private String mWithJabberID = null;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lowercased so later splits and provider keys are consistent; for example "Room_1@Host"
        // becomes "room_1@host".
        mWithJabberID = getIntent().getDataString().toLowerCase();
        entity = (IdEntity) getIntent().getParcelableExtra("now_user");
        setContentView(R.layout.group_setting);
        mContentResolver = getContentResolver();

        // Seeds isAdmin before any fetch, so the button label and admin label chosen below depend
        // on entity alone.
        isAdmin = entity.getMainServer();
        switch_screen_msg = (Switch) findViewById(R.id.switch_screen_msg);
        admin=(TextView)findViewById(R.id.admin);
        String name=entity.getServerName();
        // Strips the "的服务器" suffix from the server name; for an admin, "(我)" is appended below.
        String name1=name.replace("的服务器", "");
        admin.setText(name1);
        switch_screen_msg.setOnTouchListener(touchListener);
        // The initial state is read from WorkProvider, keyed by the room's local part and the port
        // constant, before the change listener is attached, so this setChecked does not call
        // setNoDisturb.
        switch_screen_msg.setChecked(WorkProvider.getRemindByRoster(getContentResolver(), mWithJabberID.split("@")[0], Integer.valueOf(T.SERVER_PORT_5222)));
        switch_screen_msg.setOnCheckedChangeListener(checkedChangeListener);
        set_del_task = (Button) findViewById(R.id.set_del_task);
        if (isAdmin == 0) {
            set_del_task.setText("退出群聊");
            admin.setText(name1);
        } else {
            set_del_task.setText("解散群聊");
            name1=name.replace("的服务器", "")+"(我)";
            admin.setText(name1);
        }
        set_del_task.setOnClickListener(this);


        GridView gridView = (GridView) findViewById(R.id.head_pic_list);
        mImageAdapter = new ImageAdapter(this);
        gridView.setAdapter(mImageAdapter);

        LinearLayout linear_left_btn = (LinearLayout) findViewById(R.id.linear_left_btn);
        // Both back controls finish with RESULT_OK and the extra "return" set to "ok".
        linear_left_btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("return", "ok");
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        ImageButton exit_bt = (ImageButton) findViewById(R.id.show_left_fragment_btn);
        exit_bt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("return", "ok");
                setResult(RESULT_OK, intent);
                finish();

            }
        });
        relative_show_right_btn = (RelativeLayout) findViewById(R.id.relative_show_right_btn);
        relative_show_right_btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only admins can toggle edit mode; notifyDataSetChanged redraws the grid so the
                // delete icons appear or vanish.
                if (isAdmin != 0) {
                    if (startEdit) {
                        startEdit = false;
                    } else {
                        startEdit = true;
                    }
                    mImageAdapter.notifyDataSetChanged();
                }

            }
        });
        edit_bt = (ImageButton) findViewById(R.id.show_right_fragment_btn);
        // Stays hidden until the worker thread confirms the user is a moderator.
        edit_bt.setVisibility(View.GONE);
        edit_bt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isAdmin != 0) {
                    if (startEdit) {
                        startEdit = false;
                    } else {
                        startEdit = true;
                    }
                    mImageAdapter.notifyDataSetChanged();
                }
            }
        });


        TextView mTitleView = (TextView) findViewById(R.id.ivTitleName);
        // The title is the part of the JID before the first "_"; for example "team_ab@host" gives
        // "team".
        mTitleView.setText(mWithJabberID.split("_")[0]);
        rsa_rl_shieldMsg = (RelativeLayout)findViewById(R.id.rsa_rl_shieldMsg);

        // A click here reaches onClick, which acts only on set_del_task, so its default branch
        // returns without doing anything.
        rsa_rl_shieldMsg.setOnClickListener(this);
    }
    /**
     * Set just before a programmatic revert of the switch so that the change callback it fires is
     * skipped exactly once.
     */
    private boolean constraint = false;
    private View.OnTouchListener touchListener=new View.OnTouchListener(){
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // With no network, a press is consumed (returns true) so the switch cannot toggle; a
            // single toast instance is reused across presses.
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                if(NetUtil.getNetworkState(RoomSetupActivity.this) == 0){//无网络
                    if(mToast == null){
                        mToast = Toast.makeText(RoomSetupActivity.this, "无网络连接，暂不可修改", Toast.LENGTH_SHORT);
                    }
                    mToast.show();
                    return true;
                }
            }
            return false;
        }
    };
    private CompoundButton.OnCheckedChangeListener checkedChangeListener=new CompoundButton.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
            if(constraint){
                constraint = false;
                return;
            }
            // The setting is sent to the server with the full room JID; only on success is it
            // stored in WorkProvider, otherwise the switch reverts to the stored value.
            if(buttonView.getId() == R.id.switch_screen_msg  && mXxService !=null){
                boolean success= mXxService.setNoDisturb(mWithJabberID, isChecked);
                if(success){
                    WorkProvider.setRemindByRoster(getContentResolver(), mWithJabberID.split("@")[0], Integer.valueOf(T.SERVER_PORT_5222), isChecked);
                }else{
                    constraint = true;
                    switch_screen_msg.setChecked(WorkProvider.getRemindByRoster(getContentResolver(), mWithJabberID.split("@")[0], Integer.valueOf(T.SERVER_PORT_5222)));
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.set_del_task:
                // Leaving or destroying a room needs a bound and authenticated service; otherwise
                // a login prompt toast is shown.
                if (mXxService != null&&mXxService.isAuthenticated()) {
                    deleteRoomDialog(mWithJabberID.split("@")[0]);
                } else {
                    T.showShort(this, "请先登录服务器！！！");
                }
                break;
            default:
                break;
        }
    }


    //添加用户

    public void addFriend(String jid) {

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Binding here runs on every resume, while unbinding happens only in onDestroy.
        this.bindXMPPService();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The service is unbound at destroy time.
        this.unbindXMPPService();

    }

    /**
     * 退出或解散群聊
     *
     */
    private void deleteRoomDialog(String roomId) {
        String msg = null;
        // The prompt matches the action taken: members leave ("退出群聊？"), admins dissolve ("解散群聊？").
        if (isAdmin == 0) {
            msg = "退出群聊？";
        } else {
            msg = "解散群聊？";
        }

        CustomDialog dialog = new CustomDialog.Builder(this)
                .setMessage(msg)
                .setTitle("提示")
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The room handle is fetched before the try block, and only the
                                // admin branch below uses it.
                                MultiUserChat mu = mXxService.getRoomConnect(mWithJabberID.split("@")[0], "");
                                try {
                                    // A member leaves by asking the service to kick their own
                                    // stored account from the room, then deletes the room's rows
                                    // from NoteProvider and WorkProvider.
                                    if (isAdmin == 0) {
                                        String usr = PreferenceUtils.getPrefString(RoomSetupActivity.this, "account", "");
                                        mXxService.kickUserFromRoom(new String[]{usr}, "不知道", mWithJabberID, 0);
                                        mContentResolver.delete(NoteProvider.CONTENT_URI, "jid = ?", new String[]{mWithJabberID.split("@")[0]});
                                        mContentResolver.delete(WorkProvider.CONTENT_URI, "jid = ?", new String[]{mWithJabberID.split("@")[0]});
                                    } else {
                                        // An admin first joins under the local part of the current
                                        // user, then destroys the room with a reason and the room
                                        // JID as the alternate address, then deletes the same
                                        // local rows.
                                        String u = mXxService.getNowUser().toString().split("@")[0];
                                        mu.join(u);
                                        mu.destroy("不要了", mWithJabberID);
                                        mContentResolver.delete(NoteProvider.CONTENT_URI, "jid = ?", new String[]{mWithJabberID.split("@")[0]});
                                        mContentResolver.delete(WorkProvider.CONTENT_URI, "jid = ?", new String[]{mWithJabberID.split("@")[0]});
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ToastSimpleUtil.showShort(RoomSetupActivity.this, "操作失败");
                                    return;
                                }
                                Intent intent = new Intent(RoomSetupActivity.this, MainActivity.class);
                                // CLEAR_TOP brings an existing MainActivity to the front and
                                // finishes the activities above it, including this one.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        })
                .setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create();
        // An outside touch does not dismiss the dialog, so the user must choose yes or no.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }

    Handler handler_letter;
    /**
     * 好友列表
     * <p/>
     * 字母表侧滑 到达悬停实现类
     */
    BookFragment.OverlayThread overlayThread;

    private Toast mToast;
    private XXService mXxService;


    /**
     * 字母索引
     */
    HashMap<String, Integer> alphaIndex = new HashMap<String, Integer>();




    @Override
    public void connectionStatusChanged(int connectedState, String reason) {
    }

    @Override
    public void sendfileStatusChanged(int operateType, String fileName, String packetId, int rate) {
    }

    @Override
    public void downloadPic(String result) {
    }

    private File mPhotoFile;
    Uri cameraVideoURI = null;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

    }

    /**
     * 成员列表的适配器
     *
     */
    private class ImageAdapter extends BaseAdapter {
        private Map<String, Drawable> userpic = null;
        private Context mContext;

        /**
         * Draws the member grid from the enclosing user_array; edit mode and admin status come
         * from the activity's fields.
         */
        public ImageAdapter(Context context) {
            mContext = context;
        }

        public void SetupImageList(Map<String, Drawable> faceList) {
            userpic = faceList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Count and items are read straight from user_array, so that list must change only on
            // the UI thread and be followed by notifyDataSetChanged.
            return user_array.size();
        }

        @Override
        public Object getItem(int position) {
            return user_array.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every position reports the same id, 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GroupHeadViewHolder mGroupHeadViewHolder;
            // A new row is inflated only when none is recycled; its holder is built once and kept
            // in the view tag.
            if (convertView == null) {
                convertView = getLayoutInflater()
                        .inflate(R.layout.group_user_item, null);
                mGroupHeadViewHolder = buildHolder(convertView);
                convertView.setTag(mGroupHeadViewHolder);
            } else {
                mGroupHeadViewHolder = (GroupHeadViewHolder) convertView.getTag();
            }
            String user_name = getItem(position).toString();
            Log.e("Tag","user_name:"+user_name+"+"+user_nameid);
            // The "(我)" prefix is added only for non-admins whose account matches the name after
            // trimming; admins see every name unchanged.
            if (isAdmin == 0) {
                if (user_name.trim().equals(user_nameid.trim())) {
                    Log.e("Tag",user_name);
                    mGroupHeadViewHolder.username.setText("(我)" + user_name);
                } else {
                    mGroupHeadViewHolder.username.setText(user_name);
                }
            } else {
                mGroupHeadViewHolder.username.setText(user_name);
            }
            // The invite tile gets the "more" icon and every other entry the default avatar.
            if(user_name!=null&&user_name.equals("邀请")){
                mGroupHeadViewHolder.headpicView.setImageResource(R.drawable.more_2x);
            }else{
                mGroupHeadViewHolder.headpicView.setImageResource(R.drawable.system_image_2x);
            }

            if (startEdit) {
                // In edit mode every entry shows a delete icon except the invite tile and the
                // entry equal to entity.getName().
                if((user_name!=null&&user_name.equals("邀请"))||user_name.equals(entity.getName()) ){
                    mGroupHeadViewHolder.deleteUserView.setVisibility(View.GONE);
                }else{
                    mGroupHeadViewHolder.deleteUserView.setVisibility(View.VISIBLE);
                }
            } else {
                mGroupHeadViewHolder.deleteUserView.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * The listeners are attached once per inflated row and read the name from the row's TextView
     * at click time, so they follow whichever member a recycled row currently shows, including any
     * displayed "(我)" prefix.
     */
    private GroupHeadViewHolder buildHolder(View convertView) {
        GroupHeadViewHolder holder = new GroupHeadViewHolder();
        holder.username = (TextView) convertView
                .findViewById(R.id.group_user_name);
        holder.headpicView = (ImageView) convertView
                .findViewById(R.id.group_user_image);
        holder.deleteUserView = (ImageView) convertView
                .findViewById(R.id.delete_user_iv);
        holder.deleteUserView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The clicked icon's grandparent is the row layout that holds group_user_name.
                TextView u= (TextView) ((View) (v.getParent()).getParent()).findViewById(R.id.group_user_name);
                String username=u.getText().toString();
                if(username!=null&&!username.equals("邀请")) {
                    // The name is removed locally and the grid redrawn without waiting for the
                    // kick's outcome; the invite tile cannot be removed.
                    user_array.remove(username);
                    mXxService.kickUserFromRoom(new String[]{username}, "不知道", mWithJabberID, 0);
                    mImageAdapter.notifyDataSetChanged();
                }
            }
        });

        holder.headpicView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                TextView u= (TextView) ((View) (v.getParent()).getParent()).findViewById(R.id.group_user_name) ;
                String username=u.getText().toString();
                // The invite tile opens CreateRoomActivity with the room JID, the split user name,
                // isAdmin as a string and the current member list.
                if(username!=null&&username.equals("邀请")) {
                    if (mXxService != null&&mXxService.isAuthenticated()) {
                        Uri userNameUri = Uri.parse(mWithJabberID);
                        Intent toChatIntent = new Intent(RoomSetupActivity.this,CreateRoomActivity.class);
                        toChatIntent.setData(userNameUri);
                        toChatIntent.putExtra(ChatActivity.INTENT_EXTRA_USERNAME,XMPPHelper.splitJidAndServer(mWithJabberID));
                        toChatIntent.putExtra("IS_ADMIN", new Integer(isAdmin).toString());
                        toChatIntent.putStringArrayListExtra("userList",user_array);
                        startActivity(toChatIntent);
                    } else {
                        T.showShort(RoomSetupActivity.this, "请先登录服务器！！！");
                    }

                }
            }
        });
        return holder;
    }

    /**
     * Holds a row's views; buildHolder fills three of them and leaves isHeadView unset.
     */
    public static class GroupHeadViewHolder {
        public ImageView headpicView;
        public TextView username;
        public ImageView deleteUserView;
        public ImageView isHeadView;
    }


    private String filepath = "";

    /**
     * Pattern for full date and time down to seconds.
     */
    DateFormat sdfall = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private Integer[] mThumbIds = {
            com.selrelio.gifface.R.drawable.f_static_000,
            com.selrelio.gifface.R.drawable.f_static_001,
            com.selrelio.gifface.R.drawable.f_static_020,
            R.drawable.recent_add
    };

}
