/*
 * Shows a form for a task (a name, a start and end date, and the members of the chat given by the
 * intent's data jid) and hands the result back to the caller through setResult rather than saving
 * it. The search_user_btn button checks the name and returns action_type "add" with a
 * comma-separated list of newly ticked users; del_task returns action_type "del" for an existing
 * packet_id. Members come from XXService: the activity binds when its window gains focus and
 * unbinds when it loses it, and each connection reloads members from WorkUserProvider into
 * user_array and the adapter's selection. A horizontal GridView of member tiles built by
 * ImageAdapter and buildHolder ends in two action tiles that invite users or switch delete badges
 * on and off.
 */
package com.selrelio.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.example.syim.R;
import com.selrelio.adapter.CreateTaskAdapter;
import com.selrelio.adapter.MyLetterListView;
import com.selrelio.db.WorkUserProvider;
import com.selrelio.fragment.BookFragment;
import com.selrelio.service.IConnectionStatusCallback;
import com.selrelio.service.XXService;
import com.selrelio.ui.emoji.EmojiKeyboard;
import com.selrelio.ui.xlistview.MsgListView;
import com.selrelio.util.L;
import com.selrelio.util.PreferenceUtils;
import com.selrelio.util.SoundMeter;
import com.selrelio.util.XMPPHelper;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CreateTaskActivity extends LockAct implements
        OnTouchListener, OnClickListener, IConnectionStatusCallback {
    /**
     * Request codes; none of them is read elsewhere in this class.
     */
    public static final int CAMERA_RESULT = 8888;
    public static final int RESULT_CAPTURE_RECORDER_SOUND = 8887;
    public static final int REQUEST_CODE_TAKE_VIDEO = 8889;
    public static final int FILE_RESULT = 1300;
    private static final String ROOT_PATH = Environment
            .getExternalStorageDirectory().toString() + "/";
    public final static String INTENT_EXTRA_USERNAME = ChatActivity.class.getName() + ".username";
    ImageAdapter mImageAdapter = null;
    GridView gridView;
    private TextView mBtnRcd;
    private SoundMeter mSensor;
    private ImageView volume;
    private ContentResolver mContentResolver = null;
    boolean mCreateNote = false;
    private EditText mGroupName;
    EditText etStartTime;
    EditText etEndTime;
    private CreateTaskAdapter mCreateTaskAdapter;
    /**
     * Selection map handed to CreateTaskAdapter on connect; keys are user jids, values "1" for
     * ticked.
     */
    HashMap<String, String> userHashMap = new HashMap<String, String>();
    /**
     * Users listed here are left out of the returned user_list even when ticked.
     */
    HashMap<String, String> userHashMap_Pre = new HashMap<String, String>();
    /**
     * Labels for the grid tiles: member jids first, then the two action labels, which must stay
     * last.
     */
    List<String> user_array = new ArrayList<String>();
    private LinearLayout root_layout;
    private MyLetterListView letterlistViewForFriend = null;
    BookFragment.OverlayThread overlayThread;
    HashMap<String, Integer> alphaIndex = new HashMap<String, Integer>();
    Handler handler_letter;
    Uri cameraVideoURI = null;
    private LinearLayout selectStartDate_layout;
    private String filepath = "";
    private static final String[] PROJECTION_FROM = new String[] { "_id",
            "date", "from_me", "jid", "message", "read", "pid", "file_rate",
            "file_type" };
    DateFormat sd_yyyy_mm_dd = new SimpleDateFormat("yyyy-MM-dd");
    DateFormat sdfall = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private int mCurrentPage = 0;
    private EmojiKeyboard mFaceRoot;
    private ImageButton mFaceSwitchBtn;
    private Button mSendMsgBtn;
    private Button mSendMsgChartBtn;
    private ImageView chatting_mode_btn;
    private boolean mIsFaceShow = false;
    private RelativeLayout mBottom;
    private ListView mListView;
    private TextView mTitleNameView;
    private ImageView mTitleStatusView;
    private String mWithJabberID = null;
    private List<String> mFaceMapKeys;
    private ViewPager mFaceViewPager;
    private boolean btn_vocie = false;
    private InputMethodManager mInputMethodManager;
    private File mPhotoFile;
    private WindowManager.LayoutParams mWindowNanagerParams;
    private MsgListView mMsgListView;
    private boolean showSelectBar = false;
    String packet_id;
    boolean startEdit;
    private XXService mXxService;

    ListAdapter adapter = null;
    // 定义ServiceConnection配合bindService使用
    ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mXxService = ((XXService.XXBinder) service).getService();
            mXxService.registerConnectionStatusCallback(CreateTaskActivity.this);

            if (!mXxService.isAuthenticated()) {
                String usr = PreferenceUtils.getPrefString(
                        CreateTaskActivity.this, "account", "");
                String password = PreferenceUtils.getPrefString(
                        CreateTaskActivity.this, "password", "");
                String server = PreferenceUtils.getPrefString(
                        CreateTaskActivity.this, "server", "");
                mXxService.Login(usr, password, server);
            }
            // onServiceConnected runs again after every focus regain, so lists are cleared before
            // refilling to avoid duplicate tiles.
            if (mXxService != null && mCreateTaskAdapter != null) {
                user_array.clear();
                userHashMap_Pre.clear();
                String NOTESUB_ROSTER_QUERY[] = { "jid", "user_jid" };
                Cursor cursor_tmp = mContentResolver.query(
                        WorkUserProvider.CONTENT_URI, NOTESUB_ROSTER_QUERY,
                        "jid = ?",
                        new String[] { mWithJabberID.split("@")[0] }, null);
                // On an empty result moveToFirst leaves the cursor after the last row, so the loop
                // body never runs and only the two action tiles appear.
                cursor_tmp.moveToFirst();
                while (!cursor_tmp.isAfterLast()) {
                    String uid = cursor_tmp.getString(cursor_tmp.getColumnIndex("user_jid"));
                    String rid = cursor_tmp.getString(cursor_tmp.getColumnIndex("jid"));
                    Log.e("way", rid + " " + uid);
                    // Each member is stored as selected ("1"), so the members start ticked and
                    // count as chosen; a user listed twice collapses to one entry.
                    userHashMap.put(uid, "1");
                    user_array.add(uid);
                    cursor_tmp.moveToNext();
                }
                cursor_tmp.close();
                // getView and the click handlers find these two tiles by their label text, so the
                // strings must match the ones checked there.
                user_array.add("邀请");
                user_array.add("删除");
                // Column count and grid width come from user_array's size, so this must follow the
                // refill and precede the redraw.
                setGridView();
                mImageAdapter.notifyDataSetChanged();

                // The adapter keeps this map; the add button later reads it back through
                // mCreateTaskAdapter.selection.
                mCreateTaskAdapter.setSelection(userHashMap);
                // Avatars already downloaded by the service; later ones arrive through
                // downloadPic.
                mCreateTaskAdapter.SetupImageList(mXxService.getDownloadUserPic());
            }
        }

        /**
         * 与XXService的连接意外断开时，才会执行这里
         */
        public void onServiceDisconnected(ComponentName name) {
            // Only reached on an unexpected disconnect; a normal unbind does not call this.
            mXxService.unRegisterConnectionStatusCallback();
            mXxService = null;
        }
    };
    /**
     * unbindService throws IllegalArgumentException when the connection is not bound, which
     * happens when focus is lost twice or onDestroy follows a focus loss; the exception is logged
     * and swallowed.
     */
    private void unbindXMPPService() {
        try {
            unbindService(mServiceConnection);
        } catch (IllegalArgumentException e) {
            L.e("Service wasn't bound!");
        }
    }
    /**
     * The jid is passed as the intent data; BIND_AUTO_CREATE creates the service if it is not
     * running.
     */
    private void bindXMPPService() {
        Intent mServiceIntent = new Intent(this, XXService.class);
        Uri chatURI = Uri.parse(mWithJabberID);
        mServiceIntent.setData(chatURI);
        bindService(mServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        // A missing extra gives 0, which the check below treats as "no start date given".
        Long startDate = intent.getLongExtra("task_start_date", new Long(0));
        packet_id = intent.getStringExtra("packet_id");
        String title = intent.getStringExtra("title");

        // The intent must carry a data URI; the lowercased jid keys both the member query and the
        // service binding.
        mWithJabberID = getIntent().getDataString().toLowerCase();
        setContentView(R.layout.create_task_fragment);
        mGroupName = (EditText) findViewById(R.id.edit_create_room_name);
        gridView = (GridView) findViewById(R.id.head_pic_list);
        mImageAdapter = new ImageAdapter(CreateTaskActivity.this);
        gridView.setAdapter(mImageAdapter);
        // At this point user_array is empty, so the grid gets width 0 and 0 columns until the
        // service connects.
        setGridView();

        selectStartDate_layout = (LinearLayout) findViewById(R.id.selectDate_l);
        mContentResolver = this.getContentResolver();

        etStartTime = (EditText) findViewById(R.id.et_start_time);
        etEndTime = (EditText) findViewById(R.id.et_end_time);
        mCreateNote = true;
        selectStartDate_layout.setVisibility(View.VISIBLE);
        etStartTime.setOnTouchListener(this);
        etEndTime.setOnTouchListener(this);

        // A positive millisecond value fills the start field; otherwise today is used, both as
        // yyyy-MM-dd.
        if (startDate > 0) {
            etStartTime.setText(sd_yyyy_mm_dd.format(startDate));
        } else {
            etStartTime.setText(sd_yyyy_mm_dd.format(new Date()));
        }
        // Default end is one day ahead: 1000*60*60 is 3,600,000, and multiplying by the long 24l
        // gives 86,400,000 ms.
        etEndTime.setText(sd_yyyy_mm_dd.format(new Date().getTime()
                + 1000 * 60 * 60 * 24l));

        mCreateTaskAdapter = new CreateTaskAdapter(this);
        mListView = (ListView) findViewById(R.id.roster_listview);
        mListView.setAdapter(mCreateTaskAdapter);
        mListView.setFocusable(true);
        letterlistViewForFriend = (MyLetterListView) findViewById(R.id.myLetterListView2);
        letterlistViewForFriend.setVisibility(View.GONE);

        letterlistViewForFriend
                .setOnTouchingLetterChangedListener(new MyLetterListView.OnTouchingLetterChangedListener() {

                    @Override
                    public void onTouchingLetterChanged(String s) {
                        // Letters missing from alphaIndex are ignored; otherwise the list jumps to
                        // that position.
                        if (alphaIndex.get(s) != null) {
                            int position = alphaIndex.get(s);
                            mListView.setSelection(position);
                            // Removing the pending overlay task before reposting means only the
                            // latest touch hides the overlay, 1500 ms after it.
                            handler_letter.removeCallbacks(overlayThread);
                            handler_letter.postDelayed(overlayThread, 1500);
                        }
                    }
                });

        Button del_bt = (Button) findViewById(R.id.del_task);
        del_bt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete result carries the current name and start field but an empty
                // user_list; the caller tells it apart by action_type "del".
                String taskName = mGroupName.getText().toString();
                String taskDate = etStartTime.getText().toString();
                Intent intent = new Intent();
                intent.putExtra("return", "ok");
                intent.putExtra("task_name", taskName);
                intent.putExtra("task_date", taskDate);
                intent.putExtra("user_list", "");

                intent.putExtra("packet_id", packet_id);
                intent.putExtra("action_type", "del");
                CreateTaskActivity.this.setResult(RESULT_OK, intent);
                CreateTaskActivity.this.finish();
            }
        });
        // With no packet_id there is no existing task to delete, so the delete button is hidden.
        if(packet_id == null || packet_id.length() == 0) {
            del_bt.setVisibility(View.GONE);
        }

        LinearLayout linear = (LinearLayout) findViewById(R.id.linear);
        linear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns RESULT_OK with an empty "return" value, so the caller must check
                // "return" rather than the result code.
                Intent intent = new Intent();
                intent.putExtra("return", "");
                setResult(RESULT_OK, intent);
                CreateTaskActivity.this.finish();
            }
        });

        TextView tv = (TextView) findViewById(R.id.ivTitleName);
        tv.setText(R.string.create_room_fragment_title);

        if(title != null) {
            mGroupName.setText(title);
        }else {
            mGroupName.setText("");
        }

        ImageButton mRightBtn = (ImageButton) findViewById(R.id.search_user_btn);
        mRightBtn.setVisibility(View.VISIBLE);
        mRightBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String taskName = mGroupName.getText().toString();

                // Accepts 1 to 20 ASCII letters, digits or CJK characters in U+4E00 to U+9FA5;
                // "项目A1" passes, while an empty name or one with a space or punctuation fails.
                String regEx = "^[a-zA-Z0-9\\u4E00-\\u9FA5]{1,20}$";
                if (! taskName.matches(regEx)) {
                    Toast.makeText(CreateTaskActivity.this,
                            "注意：只能输入中文，数字，字母，(长度1-20)!!!", Toast.LENGTH_LONG)
                            .show();
                } else if (taskName.toString().indexOf(" ") > 0) {
                    Toast.makeText(CreateTaskActivity.this, "项目名称不能有空格！",
                            Toast.LENGTH_SHORT).show();
                } else {

                    String user_list = "";
                    HashMap<String, String> rlist = new HashMap<String, String>();
                    rlist = CreateTaskActivity.this.mCreateTaskAdapter.selection;
                    // Builds user_list from keys marked "1" and absent from userHashMap_Pre;
                    // selection {a:"1", b:"0", c:"1"} gives "a,c" or "c,a", since HashMap order is
                    // unspecified.
                    Set<String> keys = rlist.keySet();
                    for (Iterator it = keys.iterator(); it.hasNext();) {
                        String key = (String) it.next();
                        String status = rlist.get(key).toString();
                        if (status.equals("1") && userHashMap_Pre.get(key) == null) {
                            user_list = user_list
                                    + ((user_list.length() == 0) ? "": ",") + key;
                        }
                    }
                    String taskDate = etStartTime.getText().toString();
                    String endTaskDate = etEndTime.getText().toString();
                    // task_date carries the start field's text; packet_id may be null for a new
                    // task.
                    Intent intent = new Intent();
                    intent.putExtra("return", "ok");
                    intent.putExtra("task_name", taskName);
                    intent.putExtra("task_date", taskDate);
                    intent.putExtra("user_list", user_list);

                    intent.putExtra("packet_id", packet_id);
                    intent.putExtra("action_type", "add");
                    CreateTaskActivity.this.setResult(RESULT_OK, intent);
                    CreateTaskActivity.this.finish();
                }
            }

        });

        // Loads the list adapter's rows; ticks come later from setSelection once the service
        // connects.
        mCreateTaskAdapter.requery();
    }


    private ContentValues getContentValuesForNote(String noteName) {
        ContentValues values = new ContentValues();
        values.put("jid", noteName);

        values.put("alias", noteName);

        values.put("status_mode", 0);
        values.put("status_message", "");
        values.put("roster_group", "");
        values.put("my_jid", 0);
        values.put("Subscription", "both");
        values.put("startchat", "A");

        values.put("start_date", 0);
        values.put("end_date", 0);
        values.put("note_type", 0);
        values.put("note_status", 0);
        values.put("create_date", 0);
        values.put("creator", "");

        values.put("note_property", 0);

        return values;
    }

    public void addFriend(String jid) {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Focus loss already unbinds, so unbinding here only when focused pairs with the bind made
        // on the last focus gain.
        if (hasWindowFocus()) {
            unbindXMPPService();
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Binding per focus period means each return to this screen reconnects and reloads the
        // member list.
        if (hasFocus) {
            bindXMPPService();
        } else {
            unbindXMPPService();
        }
    }

    @Override
    public void connectionStatusChanged(int connectedState, String reason) {
    }

    @Override
    public void sendfileStatusChanged(int operateType, String fileName,
                                      String packetId, int rate) {
    }

    /**
     * Service callback when avatars finish downloading; skipped while unbound because the map
     * comes from the service.
     */
    @Override
    public void downloadPic(String result) {
        if(mXxService != null){
            mCreateTaskAdapter.SetupImageList(mXxService.getDownloadUserPic());
        }
    }

    @Override
    public void onClick(View arg0) {
    }

    /**
     * On ACTION_DOWN in either date field, opens a dialog with date and time pickers preset to
     * now. Returning true consumes every touch, so the field only sees the one ACTION_DOWN
     * forwarded below.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = View.inflate(this, R.layout.date_time_dialog, null);
            final DatePicker datePicker = (DatePicker) view
                    .findViewById(R.id.date_picker);
            final TimePicker timePicker = (TimePicker) view
                    .findViewById(R.id.time_picker);
            builder.setView(view);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            datePicker.init(cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
                    null);
            timePicker.setIs24HourView(true);
            timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

            if (v.getId() == R.id.et_start_time) {
                // The input type is set to TYPE_NULL only while the touch is forwarded, so the
                // cursor moves without the soft keyboard appearing, then restored.
                int inType = etStartTime.getInputType(); // backup the input
                // type
                etStartTime.setInputType(InputType.TYPE_NULL); // disable soft
                // input
                etStartTime.onTouchEvent(event); // call native handler
                etStartTime.setInputType(inType); // restore input type
                etStartTime.setSelection(etStartTime.getText().length());
                builder.setTitle("选取起始时间");
                builder.setPositiveButton("确  定",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                StringBuffer sb = new StringBuffer();
                                // Only the date is written; the time picker's value is not read.
                                // DatePicker months are zero-based, so month index 2 and day 5
                                // give "-03-05".
                                sb.append(String.format("%d-%02d-%02d",
                                        datePicker.getYear(),
                                        datePicker.getMonth() + 1,
                                        datePicker.getDayOfMonth()));
                                etStartTime.setText(sb);
                                // Moves focus to the end field after a start date is picked.
                                etEndTime.requestFocus();
                                dialog.cancel();
                            }
                        });
            } else if (v.getId() == R.id.et_end_time) {
                int inType = etEndTime.getInputType(); // backup the input
                // type
                etEndTime.setInputType(InputType.TYPE_NULL); // disable soft
                // input
                etEndTime.onTouchEvent(event); // call native handler
                etEndTime.setInputType(inType); // restore input type
                etEndTime.setSelection(etEndTime.getText().length());
                builder.setTitle("选取结束时间");
                builder.setPositiveButton("确  定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                StringBuffer sb = new StringBuffer();
                                sb.append(String.format("%d-%02d-%02d",
                                        datePicker.getYear(),
                                        datePicker.getMonth() + 1,
                                        datePicker.getDayOfMonth()));
                                etEndTime.setText(sb);
                                dialog.cancel();
                            }
                        });
            }
            Dialog dialog = builder.create();
            dialog.show();
        }
        return true;
    }

    /**
     * Builds a one-row grid whose columns equal the number of tiles. Each tile is given 50 dp plus
     * 4 dp, so 5 tiles at density 2.0 give a width of 5*54*2 = 540 px and columns of 100 px.
     * NO_STRETCH keeps columns at that width.
     */
    private void setGridView() {
        int size = user_array.size();
        int length = 50;

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density = dm.density;

        int gridviewWidth = (int) (size * (length + 4) * density);
        int itemWidth = (int) (length * density);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth,
                LinearLayout.LayoutParams.FILL_PARENT);
        gridView.setLayoutParams(params); // 设置GirdView布局参数,横向布局的关键
        gridView.setColumnWidth(itemWidth); // 设置列表项宽
        gridView.setHorizontalSpacing(5); // 设置列表项水平间距
        gridView.setStretchMode(GridView.NO_STRETCH);
        gridView.setNumColumns(size); // 设置列数量=列表集合数
    }

    /**
     * Reads user_array directly, so it only redraws after notifyDataSetChanged is called.
     */
    private class ImageAdapter extends BaseAdapter {
        private Map<String, Drawable> userpic = null;

        public ImageAdapter(Context context) {
            mContext = context;
        }

        public void SetupImageList(Map<String, Drawable> faceList) {
            userpic = faceList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return user_array.size();
        }

        @Override
        public Object getItem(int position) {
            return user_array.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row id is 0; the adapter does not rely on ids.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Holders are reused through the view tag; every field is reset below because a
            // recycled view may come from another tile.
            RoomSetupActivity.GroupHeadViewHolder mGroupHeadViewHolder = null;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.task_user_item, null);
                mGroupHeadViewHolder = buildHolder(convertView);
                convertView.setTag(mGroupHeadViewHolder);
            } else {
                mGroupHeadViewHolder = (RoomSetupActivity.GroupHeadViewHolder) convertView.getTag();
            }

            String user_name = (String) getItem(position);
            String username = user_name;
            // The label is set even for action tiles and only hidden, because the click handlers
            // read this text to know which tile was tapped.
            mGroupHeadViewHolder.username.setText(username);
            if (username != null && username.equals("邀请")) {
                mGroupHeadViewHolder.headpicView
                        .setImageResource(R.drawable.qy_h);
                mGroupHeadViewHolder.username.setVisibility(View.GONE);
            } else if (username != null && username.equals("删除")) {
                mGroupHeadViewHolder.headpicView
                        .setImageResource(R.drawable.del_h);
                mGroupHeadViewHolder.username.setVisibility(View.GONE);
            } else {
                if (userpic != null) {
                    Drawable d = userpic.get(username);
                    if (d == null) {

                        mGroupHeadViewHolder.headpicView
                                .setImageResource(R.drawable.head_h);
                        mGroupHeadViewHolder.username.setVisibility(View.VISIBLE);
                    } else {
                        mGroupHeadViewHolder.headpicView
                                .setImageResource(R.drawable.head_h);
                        mGroupHeadViewHolder.username.setVisibility(View.VISIBLE);
                    }
                } else {
                    mGroupHeadViewHolder.headpicView
                            .setImageResource(R.drawable.head_h);
                    mGroupHeadViewHolder.username.setVisibility(View.VISIBLE);
                }

            }

            // In edit mode member tiles show a delete badge; the two action tiles never do.
            if (startEdit) {
                if (username != null
                        && (username.equals("邀请") || username.equals("删除"))) {
                    mGroupHeadViewHolder.deleteUserView.setVisibility(View.GONE);
                } else {
                    mGroupHeadViewHolder.deleteUserView
                            .setVisibility(View.VISIBLE);
                }
            } else {
                mGroupHeadViewHolder.deleteUserView.setVisibility(View.GONE);
            }
            return convertView;
        }

        private Context mContext;
    }

    /**
     * Listeners are attached once per inflated view and capture no position; each one reads the
     * tile's current label, so they stay correct when views are recycled. Both go two parents up
     * from the clicked image to reach the tile containing group_user_name, which depends on the
     * task_user_item layout.
     */
    private RoomSetupActivity.GroupHeadViewHolder buildHolder(View convertView) {
        RoomSetupActivity.GroupHeadViewHolder holder = new RoomSetupActivity.GroupHeadViewHolder();

        holder.username = (TextView) convertView
                .findViewById(R.id.group_user_name);
        holder.headpicView = (ImageView) convertView
                .findViewById(R.id.group_user_image);
        holder.deleteUserView = (ImageView) convertView
                .findViewById(R.id.delete_user_iv);
        holder.deleteUserView.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                TextView u = (TextView) (((View) v.getParent().getParent()).findViewById(R.id.group_user_name));
                String username = u.getText().toString();
                if (username != null && !username.equals("邀请") && !username.equals("删除")) {
                    // List.remove(Object) drops the first matching entry. The kick call needs a
                    // bound service, since mXxService is null before connect or after a
                    // disconnect.
                    user_array.remove(username);
                    mXxService.kickUserFromRoom(new String[]{username},"不知道", mWithJabberID, 0);
                    mImageAdapter.notifyDataSetChanged();
                }
            }
        });

        holder.headpicView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                TextView u = (TextView) ((View) v.getParent().getParent())
                        .findViewById(R.id.group_user_name);
                String username = u.getText().toString();
                if(username != null && username.equals("邀请")) {
                    // Opens CreateRoomActivity for the same jid, with the split jid passed as the
                    // username extra.
                    Uri userNameUri = Uri.parse(mWithJabberID);
                    Intent toChatIntent = new Intent(CreateTaskActivity.this,
                            CreateRoomActivity.class);
                    toChatIntent.setData(userNameUri);
                    toChatIntent.putExtra(ChatActivity.INTENT_EXTRA_USERNAME, XMPPHelper.splitJidAndServer(mWithJabberID));
                    CreateTaskActivity.this.startActivity(toChatIntent);
                } else if (username != null && username.equals("删除")) {
                    // The delete tile toggles edit mode; redrawing shows or hides the badges on
                    // every member tile.
                    if(startEdit) {
                        startEdit = false;
                    }else {
                        startEdit = true;
                    }
                    mImageAdapter.notifyDataSetChanged();
                }
            }
        });
        return holder;
    }
}
