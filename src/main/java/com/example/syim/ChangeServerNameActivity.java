/*
 * Renames the server the user is connected to. The save button reads the text field, checks the
 * network, and validates the name in judgeNewName. A background thread then calls
 * mXxService.updateServerName and posts the outcome to the handler. On the main thread, the
 * handler closes the wait dialog. On success it stores the name through the content resolver,
 * updates nowEntity and shows a toast. mInputDialogListener runs the same checks with a separate
 * toast for each failure.
 */
package com.example.syim;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galrivex.myviews.CustomInputDialog;
import com.selrelio.activity.BindServiceActivity;
import com.selrelio.util.DialogUtil;
import com.selrelio.util.IdEntityUtil;
import com.selrelio.util.IllegalCharUtil;
import com.selrelio.util.NetUtil;

public class ChangeServerNameActivity extends BindServiceActivity implements
		View.OnClickListener {

	private Button btn_save_servName;
	private Button btn_back;
	private EditText et_input_serverName;
	private Dialog waitDialog;
	private final int UPDATE_SERVERNAME = 0;

	/**
	 * Built with the no-argument constructor, so it is bound to the thread that creates the
	 * activity, the main thread. UI work in handleMessage is therefore allowed even though the
	 * worker threads send the messages.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_SERVERNAME:
				if (waitDialog != null) {
					if (waitDialog.isShowing()) {
						waitDialog.dismiss();
					}
				}

				// The worker encodes the result as 1 for success and 0 for failure or an
				// exception.
				boolean isSuccess = msg.arg1 == 1;

				if (isSuccess) {
					// The name that was sent to the server travels in obj, so the stored name and
					// nowEntity match what the server accepted.
					String input = (String) msg.obj;
					IdEntityUtil.updateServerName(getContentResolver(),
							nowEntity.getServerId(), input);
					nowEntity.SetServerName(input);
					Toast.makeText(ChangeServerNameActivity.this, "修改成功！",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ChangeServerNameActivity.this, "修改失败！",
							Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
			}
		}
	};

	private CustomInputDialog.OnInputDialogListener mInputDialogListener = new CustomInputDialog.OnInputDialogListener() {

		@Override
		public void onRightClick(int requestCode, final String input) {
			// The checks run in order, and only the first failure is reported. Empty input gets
			// its own message. "a" or a nine-character name fails the 2-8 length check. A valid
			// name equal to the current one falls through silently, with no request.
			if (input == null || input.length() == 0)
				Toast.makeText(ChangeServerNameActivity.this, "服务器名称不能为空",
						Toast.LENGTH_SHORT).show();
			else if ((input.length() < 2) || (input.length() > 8)) {
				Toast.makeText(ChangeServerNameActivity.this, "请输入2-8个字符",
						Toast.LENGTH_SHORT).show();
			} else if (!IllegalCharUtil.textChineseAndEnglishAndNumber(input))
				Toast.makeText(ChangeServerNameActivity.this, "只允许中英文和数字",
						Toast.LENGTH_SHORT).show();
			else if (!input.equals(nowEntity.getServerName())) {
				// mXxService is inherited and may be null when no service is bound. In that case
				// no thread starts and a toast says there is no server connection.
				if (mXxService != null) {
					// 等待框
					waitDialog = DialogUtil.getDialog(
							ChangeServerNameActivity.this, "正在修改服务器名称");
					waitDialog.setCancelable(true);
					waitDialog.show();

					new Thread() {
						public void run() {
							Message msg = handler.obtainMessage();
							msg.what = UPDATE_SERVERNAME;
							boolean isSuccess = false;
							try {
								isSuccess = mXxService.updateServerName(input);
							} catch (Exception e) {
								// 失败时按未修改处理
							} finally {
								// Filling and sending the message in finally means the handler
								// always runs, even if updateServerName throws. The wait dialog is
								// therefore always dismissed.
								msg.arg1 = isSuccess ? 1 : 0;
								msg.obj = input;
								handler.sendMessage(msg);
							}
						};
					}.start();
				} else {
					Toast.makeText(ChangeServerNameActivity.this, "没有连接服务器",
							Toast.LENGTH_SHORT).show();
				}
			}

		}

		@Override
		public void onLeftClick(int requestCode) {

		}

		@Override
		public void onCancel(int requestCode) {

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_change_server_name);
		initviews();

	}

	private void initviews() {
		btn_save_servName = (Button) findViewById(R.id.btn_save_servName);
		btn_back = (Button) findViewById(R.id.btn_back);
		et_input_serverName = (EditText) findViewById(R.id.et_input_serverName);

		btn_back.setOnClickListener(this);
		btn_save_servName.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_save_servName:
			saveSvName();
			break;
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 保存新的服务器名
	 */
	private void saveSvName() {
		String inPutName = et_input_serverName.getEditableText().toString();
		// Without a network the name is not validated and no request is made.
		if (!NetUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "当前无网络……", Toast.LENGTH_SHORT).show();
		} else {
			boolean isLegal = judgeNewName(inPutName);
			if (isLegal) {
				updateName(inPutName);
			} else {
				// A name that is unchanged also lands here, because judgeNewName returns false for
				// it.
				tipsForIlegalName();
			}
		}

	}

	private void tipsForIlegalName() {

		// The dialog cannot be cancelled, so the user must press the button. Pressing it clears
		// the text field.
		new AlertDialog.Builder(this)
				.setMessage("\n\t\t服务器名称请输入2-8位\n\t\t不能包含特殊字符")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						et_input_serverName.setText("");
						dialog.dismiss();
					}
				}).setCancelable(false).create().show();

	}

	private void updateName(final String inPutName) {
		Toast.makeText(this, inPutName, Toast.LENGTH_LONG).show();
		if (mXxService != null) {
			// 等待框
			waitDialog = DialogUtil.getDialog(this, "正在修改服务器名称");
			waitDialog.setCancelable(true);
			waitDialog.show();

			new Thread() {
				public void run() {
					Message msg = handler.obtainMessage();
					msg.what = UPDATE_SERVERNAME;
					boolean isSuccess = false;
					try {
						isSuccess = mXxService.updateServerName(inPutName);
					} catch (Exception e) {
						// 失败时按未修改处理
					} finally {
						msg.arg1 = isSuccess ? 1 : 0;
						msg.obj = inPutName;
						handler.sendMessage(msg);
					}
				};
			}.start();
		} else {
			Toast.makeText(this, "没有连接服务器", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * 判断是否符合规则
	 */
	private boolean judgeNewName(String inPutName) {
		// Returns true only for a name of 2 to 8 characters, made only of Chinese, English letters
		// or digits, and different from the current server name.
		if (inPutName == null || inPutName.length() == 0) {
			return false;
		} else if ((inPutName.length() < 2) || (inPutName.length() > 8)) {
			return false;
		} else if (!IllegalCharUtil.textChineseAndEnglishAndNumber(inPutName)) {
			return false;
		} else if (inPutName.equals(nowEntity.getServerName()))
			return false;
		else
			return true;
	}

}
