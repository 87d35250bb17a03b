/*
 * Edits the nickname: the current value arrives in the "value" extra and is checked before saving.
 * Saving runs the server change on a background thread, which posts the outcome to mHandler. On
 * success the handler returns the name to the caller in the "name" extra. mXxService and nowEntity
 * come from BindServiceActivity.
 */
package com.selrelio.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.syim.R;
import com.galrivex.myviews.PromptDialog;
import com.selrelio.activity.BindServiceActivity;
import com.selrelio.util.DialogUtil;
import com.selrelio.util.IdEntityUtil;
import com.selrelio.util.IllegalCharUtil;

import org.jivesoftware.smack.XMPPException;

public class UserName extends BindServiceActivity implements View.OnClickListener{
	public TextView head_left_txt;
	public TextView head_title_txt;
	public TextView head_right_save;
	public String username;
	public EditText edt_username;
	public String setinguser;
	private Dialog dialog;
	private final int Update_nickName_NO = 0;
	private final int Update_nickName_OK = 1;
	/**
	 * The handler is created with the activity on the main thread, so handleMessage can safely
	 * close the dialog and show toasts.
	 */
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case Update_nickName_NO:
            	closeDialog();
            	Toast.makeText(UserName.this, "修改失败", 0).show();
            	break;
            case Update_nickName_OK:
            	Intent resultIntent=new Intent();
            	resultIntent.putExtra("name", setinguser);
            	// The caller reads only the "name" extra; the result code 3 equals its
            	// SETING_USERNAME request code.
            	setResult(3, resultIntent);
            	closeDialog();
            	finish();
            	Toast.makeText(UserName.this, "修改成功", 0).show();
            	break;
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_name);
		username = getIntent().getStringExtra("value");
		edt_username=(EditText) findViewById(R.id.seting_user);
		edt_username.setText(username);
		head_left_txt=(TextView) findViewById(R.id.head_left_txt);
		head_title_txt=(TextView) findViewById(R.id.head_title_txt);
		head_right_save=(TextView) findViewById(R.id.head_right_save);
		head_left_txt.setOnClickListener(this);
		head_right_save.setOnClickListener(this);
	}
	
	
	private void changeNickName() {
		setinguser = edt_username.getText().toString();
		// Checks run in order: empty, then more than 8 characters (a 9-character name is
		// rejected), then the character-set test, which also clears the field.
		if (TextUtils.isEmpty(setinguser)) {
			PromptDialog.prompt(this, "请输入昵称");
		} else if (setinguser.length() >8) {
			PromptDialog.prompt(this, "昵称最多只能输入8个字符哦");
			edt_username.requestFocus();
		} else if(!IllegalCharUtil.textChineseAndEnglishAndNumber(setinguser)){
			PromptDialog.prompt(this, "昵称只能由中英文、数字组成");
			edt_username.setText("");
			edt_username.requestFocus();
		} else {
			dialog = DialogUtil.getDialog(this, "正在修改昵称");
			dialog.show();
			new Thread() {

				@Override
				public void run() {
					boolean ok = false;

					try {
						// If the service is not bound, ok stays false and the failure message is
						// sent.
						if (mXxService != null) {
							ok = mXxService.changeNickName(nowEntity
									.getName(), setinguser);
							if (ok) {
								// The local account record is updated only after the server
								// reports success.
								IdEntityUtil.changeNickName(getContentResolver(), nowEntity, setinguser);
							}
						}
					} catch (XMPPException e) {
						e.printStackTrace();
						ok = false;
					} finally {
						// finally sends one message per attempt, so the progress dialog is closed
						// on every path out of the try.
						if (ok) {
							mHandler.sendEmptyMessage(Update_nickName_OK);
						} else {
							mHandler.sendEmptyMessage(Update_nickName_NO);
						}
					}
				}
			}.start();
		}
	}
	
	private void closeDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            // Setting dialog to null makes a second closeDialog call do nothing.
            dialog = null;
        }
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_left_txt:
			// A cancel returns null data, which the caller's SETING_USERNAME branch skips.
			setResult(RESULT_CANCELED,null);
			finish();
			break;
		case R.id.head_right_save:
			changeNickName();
			break;
		default:
			break;
		}
	}
}
