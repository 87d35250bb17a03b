/*
 * Lets the signed-in user enter a nickname for an invitee, fetches a registration code from the
 * server on a worker thread, and opens a screen that shows or copies an invite string built from
 * it. onCreate reads the current account (name, server, XMPP port) and the session id from the
 * launching intent. Every click path first runs verifyNickName, then starts GetRegistCodeThread
 * with one of three handlers. The thread stores the code in registCode and posts REQUEST_OK or
 * REQUEST_NO. The handler that receives it either builds the string through getQRcodeStr and
 * starts the next activity, or offers a retry dialog.
 */
package com.selrelio.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.syim.R;
import com.galrivex.myviews.ClearEditText;
import com.selrelio.db.ServerProvider;
import com.selrelio.ui.view.CustomDialog;
import com.selrelio.util.DialogUtil;
import com.selrelio.util.IdEntity;
import com.selrelio.util.IllegalCharUtil;
import com.selrelio.util.NetUtil;
import com.selrelio.util.PreferenceConstants;
import com.selrelio.util.PreferenceUtils;
import com.selrelio.util.T;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class InputNickNameAct extends BindServiceActivity implements View.OnClickListener {
	/**
	 * Message codes GetRegistCodeThread posts to its handler: 1 when a code was parsed, 0 on any
	 * failure.
	 */
	private static final int REQUEST_OK = 1;
	private static final int REQUEST_NO = 0;
	/**
	 * Fixed prefix of the invite string built by getQRcodeStr; it already ends with a slash.
	 */
	private static final String start_str = "SXT/001/1/";
	/**
	 * Intent extra key under which the caller passes the session id sent with the code request.
	 */
	public static final String SESSION_ID = "session_id";
	private ClearEditText ain_ev_nickname;
	private ImageView img_invite_qrcode;
	private ImageView img_msg_code;
	private Button ain_btn_create;
	private RelativeLayout relative_invite_qrcode;
	private RelativeLayout relative_msg_code;
	private ImageButton search_user_btn;
	private ImageButton return_fragment_btn;
	private String from_jid = null;
	private String server = null;
	private String session_id;
	/**
	 * Last code parsed from the server, written on the worker thread and read by getQRcodeStr on
	 * the main thread after REQUEST_OK arrives. A failed request leaves the previous value in
	 * place.
	 */
	private String registCode = null;
	/**
	 * Nickname that passed verifyNickName, forwarded as the nick_name extra.
	 */
	private String nickName = null;
	private Dialog mGetCodeDialog;
	private LinearLayout linear;// 顶部菜单部分
	/**
	 * Retry dialog, built on the first failure and reused afterwards.
	 */
	private CustomDialog clashDialog;
	/**
	 * XMPP port of the current account, used to pick the matching row in getServerInfo.
	 */
	private int p5222;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input_nickname);
		// Title views are bound before the form views; both must run after setContentView, or
		// findViewById finds nothing.
		initTitle();
		initViews();
		mGetCodeDialog = DialogUtil.getDialog(this, "正在获取邀请码!");
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Without extras, from_jid, server and session_id stay null and later appear as the text
		// "null" in the request URL and in the invite string.
		if (bundle != null) {
			IdEntity nowEntity = bundle.getParcelable("now_user");
			from_jid = nowEntity.getName();
			server = nowEntity.getServerUrl();
			p5222 = nowEntity.getP5222();
			session_id = bundle.getString(SESSION_ID);
		}
	}

	private void initViews() {
		ain_ev_nickname = (ClearEditText) findViewById(R.id.ain_ev_nickname);

		img_invite_qrcode = (ImageView) findViewById(R.id.img_invite_qrcode);
		img_msg_code = (ImageView) findViewById(R.id.img_msg_code);

		img_invite_qrcode
				.setBackgroundDrawable(getResources().getDrawable(R.drawable.invitebyqr));
		img_msg_code
				.setBackgroundDrawable(getResources().getDrawable(R.drawable.invitebytext));
		// The listener uses the two rows assigned further down; it only fires on later edits, by
		// which point they are set.
		ain_ev_nickname.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String nickname = ain_ev_nickname.getText().toString();
				// Rows are enabled only from two characters up: "ab" enables them with the active
				// icons, while "a" leaves them disabled with the inactive ones.
				if (TextUtils.isEmpty(nickname) || nickname.length() < 2) {
					relative_invite_qrcode.setEnabled(false);
					relative_msg_code.setEnabled(false);
					img_invite_qrcode
							.setBackgroundDrawable(getResources().getDrawable(R.drawable.invitebyqr));
					img_msg_code
							.setBackgroundDrawable(getResources().getDrawable(R.drawable.invitebytext));
				} else {
					relative_invite_qrcode.setEnabled(true);
					relative_msg_code.setEnabled(true);
					img_invite_qrcode
							.setBackgroundDrawable(getResources().getDrawable(R.drawable.swipqr));
					img_msg_code
							.setBackgroundDrawable(getResources().getDrawable(R.drawable.text_inviting));
				}

			}
		});
		ain_btn_create = (Button) findViewById(R.id.ain_btn_create);
		ain_btn_create.setOnClickListener(this);

		relative_invite_qrcode = (RelativeLayout) findViewById(R.id.relative_invite_qrcode);
		relative_msg_code = (RelativeLayout) findViewById(R.id.relative_msg_code);
		relative_invite_qrcode.setOnClickListener(this);
		relative_msg_code.setOnClickListener(this);

		// Start disabled because the field begins empty and afterTextChanged has not run yet.
		relative_invite_qrcode.setEnabled(false);
		relative_msg_code.setEnabled(false);
	}

	/**
	 * Returns true and stores the name in nickName only when it is non-empty, at most 8
	 * characters, accepted by IllegalCharUtil and free of A-Z. Each failure shows the same tip and
	 * refocuses the field.
	 */
	private boolean verifyNickName() {
		String nickname = ain_ev_nickname.getText().toString();
		if (TextUtils.isEmpty(nickname)) {
			String tips = "\n\n昵称请输入2-8位\n不能包含大写字母或特殊字符";
			showAlertDialog(tips);
			ain_ev_nickname.requestFocus();
			return false;
		} else if (nickname.length() > 8) {
			String tips = "\n\n昵称请输入2-8位\n不能包含大写字母或特殊字符";
			showAlertDialog(tips);
			ain_ev_nickname.requestFocus();
			return false;
		} else if (!IllegalCharUtil.textChineseAndEnglishAndNumber(nickname)) {
			ain_ev_nickname.setText("");
			String tips = "\n\n昵称请输入2-8位\n不能包含大写字母或特殊字符";
			showAlertDialog(tips);
			ain_ev_nickname.requestFocus();
			return false;
		} else if (isIncludeUpercase(nickname)) {
			ain_ev_nickname.setText("");
			String tips = "\n\n昵称请输入2-8位\n不能包含大写字母或特殊字符";
			showAlertDialog(tips);
			ain_ev_nickname.requestFocus();
			return false;
		}
		nickName = nickname;
		return true;
	}

	/**
	 * Non-cancelable dialog with a single OK button, so the user must tap it to close.
	 */
	private void showAlertDialog(String tips) {
		TextView textTips = new TextView(InputNickNameAct.this);
		textTips.setGravity(Gravity.CENTER);
		textTips.setText(tips);
		new AlertDialog.Builder(InputNickNameAct.this).setView(textTips)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setCancelable(false).show();
	}

	/**
	 * Only ASCII 'A' to 'Z' count. For example, "abC" returns true at index 2, while full-width
	 * letters pass. Null is treated as containing uppercase.
	 */
	private boolean isIncludeUpercase(String nickname) {
		if (nickname != null) {
			char[] chars = nickname.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				if (chars[i] >= 'A' && chars[i] <= 'Z') {
					return true;
				} else {
					continue;
				}
			}
			return false;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		// The create button and the text row lead to CopyInviteCodeAct via handlercode; the QR row
		// leads to InviteFriendAct via handlerinvite.
		switch (v.getId()) {
		case R.id.ain_btn_create:
			 if (verifyNickName()) {
			 startRequestCopy();// 请求获取邀请码
			 }
			 break;
		case R.id.relative_invite_qrcode:
			if (verifyNickName()) {
				startRequestInvite();
			}
			break;
		case R.id.relative_msg_code:
			if (verifyNickName()) {
				startRequestCopy();// 请求获取邀请码
			}
			break;

		// Tapping the whole title area or the back button closes the screen.
		case R.id.linear:
		case R.id.return_fragment_btn:// 返回
			finish();
			break;
		default:
			break;
		}
	}

	/** 请求获取邀请码 */
	private void requestGetRegistCode() {
		// A network state of 0 is treated as offline, so only a toast appears and no retry is
		// offered.
		if (NetUtil.getNetworkState(getApplicationContext()) == 0) {
			Toast.makeText(this, "当前无网络连接，请检查您的网络……", Toast.LENGTH_SHORT).show();
		} else if (clashDialog == null) {
			clashDialog = new CustomDialog.Builder(this)
					.setTitle("是否重新获取邀请码？")
					.setMessage("邀请码是新用户注册的许可证，没有邀请码不能邀请新用户！")
					.setPositiveButton("获  取",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// A retry always uses handler, so a successful retry opens
									// InviteFriendAct whichever button started the first attempt.
									startRequest();
								}
							})
					.setNegativeButton("取  消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
			clashDialog.show();
		} else if (!clashDialog.isShowing()) {
			clashDialog.show();
		}
	}

	/**
	 * Shows the progress dialog unless it is already visible, then starts a request whose result
	 * goes to handler; the two methods below differ only in the handler passed.
	 */
	private void startRequest() {
		if (mGetCodeDialog != null && !mGetCodeDialog.isShowing()) {
			mGetCodeDialog.show();
		}
		new GetRegistCodeThread(handler).start();
	}

	private void startRequestCopy() {
		if (mGetCodeDialog != null && !mGetCodeDialog.isShowing()) {
			mGetCodeDialog.show();
		}
		new GetRegistCodeThread(handlercode).start();
	}

	private void startRequestInvite() {
		if (mGetCodeDialog != null && !mGetCodeDialog.isShowing()) {
			mGetCodeDialog.show();
		}
		new GetRegistCodeThread(handlerinvite).start();
	}

	private String getQRcodeStr() {
		// Slash-separated fields: server info, the literal "key", the code, the nickname and the
		// user's name. For example, server "host" with default ports, code "R1", nickname "abc"
		// and user "me" give SXT/001/1/host@5222@7777@9090/key/R1/abc/me.
		String qrcode = start_str + getServerInfo() + "/" + getKey() + "/" + getInvitiCode() + "/"
				+ getAlias() + "/" + getFrom_ID();
		Log.e("TAG", "______" + qrcode);
		return qrcode;
	}

	// 服务器url+xmpp端口+文件传输端口+web端口
	private String getServerInfo() {
		// Fallback ports used when no single matching row is stored. The local p5222 shadows the
		// field, which is read as this.p5222 below.
		String p5222 = Integer.toString(5222);
		String p7777 = Integer.toString(7777);
		String p9090 = Integer.toString(9090);
		// The port number is concatenated into the selection, while name and server are bound as
		// arguments.
		String where = "user_name = ? and server_url = ? and p5222 = " + this.p5222;
		String[] whereArgs = new String[] { String.valueOf(from_jid), String.valueOf(server) };
		Cursor cursor = getContentResolver().query(ServerProvider.CONTENT_URI, null, where, whereArgs,
				null);
		// Stored ports replace the defaults only when exactly one row matches; zero or several
		// rows keep 5222, 7777 and 9090.
		if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
			p5222 = cursor.getString(cursor.getColumnIndexOrThrow("p5222"));
			p7777 = cursor.getString(cursor.getColumnIndexOrThrow("p7777"));
			p9090 = cursor.getString(cursor.getColumnIndexOrThrow("p9090"));
		}
		cursor.close();
		return server + "@" + p5222 + "@" + p7777 + "@" + p9090;
	}

	private String getSessionId() {
		return session_id;
	}

	/**
	 * Constant placed in the key slot of the invite string.
	 */
	private String getKey() {
		return "key";
	}

	private String getInvitiCode() {
		return registCode;
	}

	private String getAlias() {
		String alias = ain_ev_nickname.getText().toString();
		if (alias.length() < 1) {
			alias = "";
		}
		return alias;
	}

	private String getFrom_ID() {
		return from_jid;
	}

	/**
	 * Fetches a code over HTTP off the main thread and reports the outcome to the handler given at
	 * construction.
	 */
	class GetRegistCodeThread extends Thread {

		private Handler mHandler;

		public GetRegistCodeThread(Handler handler) {
			mHandler = handler;
		}

		@Override
		public void run() {
			HttpClient client = new DefaultHttpClient();
			// The web port comes from preferences, not from the p9090 column read in
			// getServerInfo.
			int p9090 = PreferenceUtils.getPrefInt(InputNickNameAct.this, "account_web_port", PreferenceConstants.DEFAULT_WEBPORT_INT);
			String port = ((Integer)p9090).toString();
			System.out.println("http://" + server + ":" + port
					+ "/plugins/sample/servlet?action=getRegCode&jid=" + from_jid);
			HttpGet request = new HttpGet("http://" + server + ":" + port
					+ "/plugins/sample/servlet?action=getRegCode&jid=" + from_jid
					+ "&sessionId=" + getSessionId());

			// Allows 20000 ms for connecting and 20000 ms while waiting for data; a timeout throws
			// and ends as REQUEST_NO.
			request.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
			request.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);

			String strResult = null;
			try {
				HttpResponse response = client.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String temp = EntityUtils.toString(response.getEntity());
					// The body must be JSON with a regCode field. A missing field throws, and any
					// non-200 status leaves strResult null, so both end as REQUEST_NO.
					strResult = new JSONObject(temp).getString("regCode");
				}
				if (strResult != null) {
					registCode = strResult;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (mGetCodeDialog != null && mGetCodeDialog.isShowing()) {
					mGetCodeDialog.dismiss();
				}
				if (strResult != null) {
					mHandler.sendEmptyMessage(REQUEST_OK);
				} else {
					mHandler.sendEmptyMessage(REQUEST_NO);
				}
			}
		}
	}

	/**
	 * Result handler for retries started from the failure dialog; on success it opens
	 * InviteFriendAct like handlerinvite.
	 */
	private Handler handler = new Handler() {
		 @Override
		 public void handleMessage(Message msg) {
		 switch (msg.what) {
		 case REQUEST_OK: {
		 T.showShort(InputNickNameAct.this, "生成邀请码成功！");
		 // getQRcodeStr reads registCode, which the worker assigned before posting REQUEST_OK.
		 String info = getQRcodeStr();
		 Intent toInviteFriendIntent = new Intent(InputNickNameAct.this,
		 InviteFriendAct.class);
		 toInviteFriendIntent.putExtra("now_user", nowEntity);
		 toInviteFriendIntent.putExtra("qrcode_content", info);
		 toInviteFriendIntent.putExtra("nick_name", nickName);
		 startActivity(toInviteFriendIntent);
		 // Clearing the field makes the watcher disable the invite rows until a new nickname of
		 // two or more characters is typed.
		 ain_ev_nickname.setText("");
		 ain_ev_nickname.requestFocus();
		 }
		 break;
		 // Failure offers the retry dialog; the case then falls into default, which only breaks.
		 case REQUEST_NO:
		 T.showShort(InputNickNameAct.this, "获取邀请码失败！");
		 requestGetRegistCode();
		 default:
		 break;
		 }
		 } };
	/**
	 * Success handler for the create button and the text row; it passes the same extras as the
	 * others, but to CopyInviteCodeAct.
	 */
	private Handler handlercode = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REQUEST_OK: {
				T.showShort(InputNickNameAct.this, "生成邀请码成功！");
				// 复制邀请码

				// 复制二维码字符串就行了
				String info = getQRcodeStr();
				Intent toInviteFriendIntent = new Intent(InputNickNameAct.this, CopyInviteCodeAct.class);
				toInviteFriendIntent.putExtra("now_user", nowEntity);
				toInviteFriendIntent.putExtra("qrcode_content", info);
				toInviteFriendIntent.putExtra("nick_name", nickName);
				startActivity(toInviteFriendIntent);
				ain_ev_nickname.setText("");
				ain_ev_nickname.requestFocus();
			}
				break;
			case REQUEST_NO:
				T.showShort(InputNickNameAct.this, "获取邀请码失败！");
				requestGetRegistCode();
			default:
				break;
			}
		}
	};

	/**
	 * Success handler for the QR row.
	 */
	private Handler handlerinvite = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REQUEST_OK: {
				T.showShort(InputNickNameAct.this, "生成邀请码成功！");
				String info = getQRcodeStr();
				Intent toInviteFriendIntent = new Intent(InputNickNameAct.this, InviteFriendAct.class);
				toInviteFriendIntent.putExtra("now_user", nowEntity);
				toInviteFriendIntent.putExtra("qrcode_content", info);
				toInviteFriendIntent.putExtra("nick_name", nickName);
				startActivity(toInviteFriendIntent);
				ain_ev_nickname.setText("");
				ain_ev_nickname.requestFocus();
			}
				break;
			case REQUEST_NO:
				T.showShort(InputNickNameAct.this, "获取邀请码失败！");
				requestGetRegistCode();
			default:
				break;
			}
		}
	};

	/**
	 * Wires the title bar: both the title layout and the back button finish the activity, and the
	 * search button is hidden.
	 */
	private void initTitle() {
		linear = (LinearLayout) findViewById(R.id.linear);
		linear.setOnClickListener(this);
		return_fragment_btn = (ImageButton) findViewById(R.id.return_fragment_btn);// 返回按扭
		return_fragment_btn.setOnClickListener(this);
		search_user_btn = (ImageButton) findViewById(R.id.search_user_btn);// 查询按钮
		search_user_btn.setVisibility(View.GONE);
	}
}
