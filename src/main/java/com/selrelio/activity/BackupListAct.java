/*
 * Lists backup files in a swipe-menu list. Swiping a row reveals share and delete actions, and
 * tapping a row offers to restore from that file. A restore first asks for confirmation through
 * PromptDialog with REQUEST_CODE. Confirming reads the file's text with FileUtil.readSDFile,
 * passes it to LoginActivity as "result" with type 1, and closes this screen. Another entry opens
 * TextBackUpCodeAct, and an empty-list label appears whenever the adapter count is zero.
 */
package com.selrelio.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.syim.R;
import com.galrivex.myviews.PromptDialog;
import com.galrivex.swipemenulistview.SwipeMenu;
import com.galrivex.swipemenulistview.SwipeMenuCreator;
import com.galrivex.swipemenulistview.SwipeMenuItem;
import com.galrivex.swipemenulistview.SwipeMenuListView;
import com.selrelio.adapter.BackupListAdapter;
import com.selrelio.util.FileUtil;

import java.io.File;

/**
 * 备份列表
 */
// 程序锁
public class BackupListAct extends LockAct implements View.OnClickListener {
    private SwipeMenuListView abl_sml;
    private BackupListAdapter mBackupListAdapter;
    private TextView abl_empty;// 列表为空时显示
    private LinearLayout ll_text_recover; // 文本备份码恢复

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backuplist);
        initTitle();
        initViews();

        // The list and empty label are looked up after initViews; only the title and recover entry
        // are bound there.
        abl_sml = (SwipeMenuListView) findViewById(R.id.abl_sml);
        abl_sml.setDivider(new ColorDrawable(Color.GRAY));
        // The divider is one pixel thick.
        abl_sml.setDividerHeight(1);
        abl_empty = (TextView) findViewById(R.id.abl_empty);

        mBackupListAdapter = new BackupListAdapter(this);
        abl_sml.setAdapter(mBackupListAdapter);

        // The empty label is made visible here and after a delete. No shown code hides it again.
        if (mBackupListAdapter.getCount() == 0) {
            abl_empty.setVisibility(View.VISIBLE);
        }

        // Item order fixes the index passed to onMenuItemClick: 0 is share, 1 is delete. Both
        // items are 90 dp wide.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // create "share" item
                SwipeMenuItem shareItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                shareItem
                        .setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9,
                                0xCE)));
                // set item width
                shareItem.setWidth(dp2px(90));
                // set a icon
                shareItem.setIcon(R.drawable.ic_action_share);
                // add to menu
                menu.addMenuItem(shareItem);

                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,
                        0x25)));
                // set item width
                deleteItem.setWidth(dp2px(90));
                // set a icon
                deleteItem.setIcon(R.drawable.ic_delete_56);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };

        // set creator
        abl_sml.setMenuCreator(creator);
        abl_sml.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                // The row's file is fetched before the switch, so both actions work on the same
                // File.
                File file = (File) mBackupListAdapter.getItem(position);
                switch (index) {
                    case 0:
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        // Uri.decode turns escapes such as "%20" back into literal characters
                        // before the URI is parsed again. The shared path therefore carries the
                        // raw file name.
                        Uri uri = Uri.fromFile(file);
                        String decode = Uri.decode(uri.toString());
                        uri = Uri.parse(decode);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.setType("text/plain");
                        startActivity(Intent.createChooser(intent, "分享到"));
                        break;
                    case 1:
                        // The file is deleted first, then the adapter is reloaded and told to
                        // redraw, so the list reflects the deletion.
                        file.delete();
                        mBackupListAdapter.reLoad();
                        mBackupListAdapter.notifyDataSetChanged();
                        if (mBackupListAdapter.getCount() == 0) {
                            abl_empty.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }
        });
        abl_sml.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The file is stored before the dialog opens, so the dialog callback knows which
                // backup to restore.
                selectFile = (File) mBackupListAdapter.getItem(position);
                tishi();
            }
        });
    }

    /**
     * Null until a row is tapped.
     */
    private File selectFile = null;
    /**
     * Passed to PromptDialog and matched in the callback, tying the answer to this confirmation.
     */
    private final int REQUEST_CODE = 303;
    private PromptDialog.OnDialogCallBack dialogCallBack = new PromptDialog.OnDialogCallBack() {

        @Override
        public void onCallBack(int requestCode, int type) {
            switch (requestCode) {
                case REQUEST_CODE:
                    switch (type) {
                        case 1:
                            // The file may have been removed since the row was tapped. In that
                            // case the user is told and nothing else happens.
                            if (selectFile == null || !selectFile.exists()) {
                                PromptDialog.prompt(BackupListAct.this, "文件已不存在");
                                return;
                            }
                            String result = FileUtil.readSDFile(selectFile);
                            Intent intent = new Intent(BackupListAct.this,
                                    LoginActivity.class);
                            intent.putExtra("type", 1);
                            intent.putExtra("result", result);
                            startActivity(intent);
                            // Closes the list after handing the backup text to LoginActivity.
                            finish();
                            break;
                    }
                    break;
            }
        }
    };

    private void tishi() {
        // The message warns that the currently logged-in account information will be cleared.
        PromptDialog.prompt(this, "确定", "取消",
                "该操作将会清空当前登录的账号信息", REQUEST_CODE, dialogCallBack);
    }

    private void initViews() {
        ll_text_recover = (LinearLayout) findViewById(R.id.ll_text_recover);
        ll_text_recover.setOnClickListener(this);

    }

    public static final String CLICK_FILE_PATH = "CLICK_FILE_PATH";
    public static final int RESULT_CODE = 839658;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_text_recover:
                Intent intent = new Intent(this, TextBackUpCodeAct.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    private void initTitle() {
        ImageButton show_right_fragment_btn = (ImageButton) findViewById(R.id.show_right_fragment_btn);
        ImageButton show_left_fragment_btn = (ImageButton) findViewById(R.id.show_left_fragment_btn);
        TextView ivTitleName = (TextView) findViewById(R.id.ivTitleName);
        LinearLayout linear_left_btn = (LinearLayout) findViewById(R.id.linear_left_btn);
        show_right_fragment_btn.setVisibility(View.GONE);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        show_left_fragment_btn.setOnClickListener(listener);
        linear_left_btn.setOnClickListener(listener);
        ivTitleName.setText("备份列表");
    }

    /**
     * Converts density-independent pixels to pixels for this screen, dropping any fraction.
     * Example: 90 dp at density 2.0 gives 180 px, and at density 1.5 gives 135 px.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }
}
