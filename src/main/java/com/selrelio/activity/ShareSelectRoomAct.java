/*
 * Lists the rooms of the chosen server so that the ForwardInfo passed in the starting intent can
 * be shared into one of them. Tapping a room builds its conference address, sets it as the target
 * and shows a ForwardDialog whose send callback hands the share to ForwardInfoUtil. For media
 * types a progress dialog tracks the upload, fed by "com.syim.notify.fileuploadinfo" broadcasts,
 * and mHandler shows the final toast and closes the share screens. The static SSRA points at the
 * live instance from onCreate until onDestroy.
 */
package com.selrelio.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.syim.R;
import com.galrivex.myviews.ForwardDialog;
import com.selrelio.adapter.ShareRoomAdapter;
import com.selrelio.service.XXService;
import com.selrelio.util.ForwardInfo;
import com.selrelio.util.ForwardInfoUtil;
import com.selrelio.util.IdEntity;
import com.selrelio.util.Session;

public class ShareSelectRoomAct extends LockAct implements ForwardDialog.OnForwardDialogListener {
    public static ShareSelectRoomAct SSRA = null;
    private ShareRoomAdapter adapter;
    private ListView roster_listview;
    private ForwardDialog dialog;
    ForwardInfo forwardInfo = null;
    private IdEntity entity;
    private TextView cancel;
    private boolean isForward = false;

    private static final int DOWNLOAD_ING = 1, DOWNLOAD_SUCCESS = 2, DOWNLOAD_FAIL = 3;
    private ProgressDialog mProgressDialog;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "rate" extra drives the progress bar; 200 is handled as success and -100 as
            // failure, and any other value only moves the bar.
            if (intent.getAction().equals("com.syim.notify.fileuploadinfo")) {
                int rate = intent.getIntExtra("rate", 0);
                Log.e("rate", rate + "");
                if (mProgressDialog != null) {
                    mProgressDialog.setProgress(rate);
                }
                if (rate == 200) {
                    mHandler.sendEmptyMessage(DOWNLOAD_SUCCESS);
                } else if (rate == -100) {
                    mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
                }
            }
        }
    };
    private final int FIND_UNREAD_MSG = 4;
    /**
     * Runs on the main thread, so the receiver posts the end states here to show the toast,
     * dismiss the dialog and close every share screen.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case DOWNLOAD_SUCCESS:
                    if (mProgressDialog != null) {
                        Toast.makeText(ShareSelectRoomAct.this, "分享成功",
                                Toast.LENGTH_LONG).show();
                        mProgressDialog.dismiss();
                        ShareSelectedServerAct.closeAllShareAct();
                    }
                    break;

                case DOWNLOAD_FAIL:
                    if (mProgressDialog != null) {
                        Toast.makeText(ShareSelectRoomAct.this, "分享失败",
                                Toast.LENGTH_LONG).show();
                        mProgressDialog.dismiss();
                        ShareSelectedServerAct.closeAllShareAct();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shareselect_room);
        // Published statically so other code can reach the running share screen; onDestroy sets it
        // back to null.
        SSRA = this;
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            // The starting intent is expected to carry "now_user", because initViews reads the
            // server name from entity without a null check.
            entity = (IdEntity) bundle.get("now_user");
            forwardInfo = (ForwardInfo) bundle.getParcelable("SHSY_FORWARDINFO");
            isForward = bundle.getBoolean("SHIM_FORWARD");
        }
        initViews();
    }

    private void initViews() {
        TextView tv = (TextView) findViewById(R.id.ivTitleName);

        tv.setText(entity.getServerName());
        cancel = (TextView) findViewById(R.id.cancel);
        cancel.setText("返回");
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        roster_listview = (ListView) findViewById(R.id.roster_listview);
        roster_listview.setOnItemClickListener(itemClickListener);
        adapter = new ShareRoomAdapter(ShareSelectRoomAct.this, entity);
        roster_listview.setAdapter(adapter);

    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Session session = (Session) adapter.getItem(position);
            String to = session.getOpposite_id();
            String alias = session.getAlias();
            String server = to.split("@")[1];
            to = to.split(";")[0];
            to = to + "@conference." + server;
            forwardInfo.setTarget(to, alias);
            // One dialog is created and then reused, so later taps only retarget it to the updated
            // forwardInfo.
            if (dialog == null) {
                dialog = new ForwardDialog(ShareSelectRoomAct.this, forwardInfo,
                        ShareSelectRoomAct.this);
            } else {
                dialog.setTarget(forwardInfo);
            }
            dialog.show();
        }
    };

    @Override
    public void send() {
        // Only types 1 and 2 get a new progress dialog; for other types the handler's null checks
        // skip the toast and closing unless an earlier send already created one.
        if (forwardInfo.getType() == 1//视音频图片的进度框
                || forwardInfo.getType() == 2) {
            mProgressDialog = new ProgressDialog(ShareSelectRoomAct.this);
            mProgressDialog.setMessage("发送中，请等待...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();
        }
        ForwardInfoUtil.send(ShareSelectRoomAct.this, XXService.mXxService,
                isForward, true, forwardInfo, entity);
    }

    @Override
    public void cancel() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter("com.syim.notify.fileuploadinfo");
        // Registered on each resume and unregistered in onStop, so progress broadcasts are
        // received while the screen is in front.
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SSRA = null;
    }

}
