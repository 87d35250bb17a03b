/*
 * Shows an invite both as text and as a QR image. onCreate reads the content and nickname extras
 * and runs the content through QRCodeVerify.EncryptionWithSXT. When the encoded text is not empty,
 * it writes a 500 by 500 QR image of a download address ending in that text to a temporary PNG. On
 * success the encoded text is shown and the copy button is enabled. Copying reads the shown text
 * back, while SMS sends the raw content extra. A PopMenu offers the same two actions.
 */
package com.selrelio.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.syim.R;
import com.galrivex.app.zxing.encoding.EncodingHandler;
import com.galrivex.app.zxing.encoding.QRCodeVerify;
import com.galrivex.myviews.PopMenu;
import com.selrelio.util.FileUtil;
import com.selrelio.util.T;

import java.io.File;

public class CopyInviteCodeAct extends LockAct implements View.OnClickListener {
	
	/**
	 * OptionListener compares menu labels to these entries, so their text and order must stay in
	 * step.
	 */
	private final String[] head_options = { "复制到剪贴板", "通过短信发送" };
	public static final String QRCODE_CONTENT = "qrcode_content";
	public static final String NICKNAME = "nick_name";
	public static final int CHOOSE_IMAGE_REQUESTCODE = 100;
	private TextView ivTitleName;
	private ImageButton return_fragment_btn;
	private LinearLayout linear_copy_invite_code, linear;
	private PopMenu head_menu;
	private Button search_user_btn;
	private String info;
	private Button btn_close_invite;
	private TextView aa_tv_content_invite;
	private TextView text_nickname_invite;
	private File file;
	private Bitmap logoBm;
	private Bitmap code_bm;
	private String nickName;
	private Button aa_btn_copy_shear_plate_invite;
	private Button aa_btn_send_msg_invite;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.copy_invite_code);
		initViews();
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Without extras, info and nickName stay null and are used as they are below.
		if (bundle != null) {
			info = bundle.getString(QRCODE_CONTENT);
			nickName = bundle.getString(NICKNAME);
		}

		text_nickname_invite.setText("邀请：" + nickName);
		
		// Each time, the image is written to the same temp.png under the QR save path.
		file = new File(new File(FileUtil.getQRCodeSavePath()), "temp" + ".png");// 本地二维码图片保存路径
		String codeBase64 = QRCodeVerify.EncryptionWithSXT(info);
		String temp = "";// 复制/短信分享的内容
		// Stays false when the encoded text is empty, so that case takes the failure branch below.
		boolean isBool = false;
		if (!TextUtils.isEmpty(codeBase64)) {// 加密后不为空
			temp = codeBase64;
			// The image holds the download address plus the encoded text, while the copied text is
			// the encoded text alone.
			isBool = EncodingHandler.createQRImage("http://sh.chat-host.example/download/?"+codeBase64, 500, 500, logoBm,
				file.getAbsolutePath());
		}

		if (isBool) {
			// Decoded back from the file just written.
			code_bm = BitmapFactory.decodeFile(file.getAbsolutePath());
			aa_tv_content_invite.setText(temp);
			aa_btn_copy_shear_plate_invite.setEnabled(true);
		} else {
			T.showShort(this, "二维码生成失败！");
			// The SMS button stays enabled and still sends the raw info.
			aa_btn_copy_shear_plate_invite.setEnabled(false);
		}

	}

	private void initViews() {
		aa_tv_content_invite = (TextView) findViewById(R.id.aa_tv_content_invite);
		aa_btn_copy_shear_plate_invite = (Button) findViewById(R.id.aa_btn_copy_shear_plate_invite);
		aa_btn_send_msg_invite = (Button) findViewById(R.id.aa_btn_send_msg_invite);
		btn_close_invite = (Button) findViewById(R.id.btn_close_invite);
		text_nickname_invite = (TextView) findViewById(R.id.text_nickname_invite);
		search_user_btn = (Button) findViewById(R.id.search_user_btn);
		linear = (LinearLayout) findViewById(R.id.linear);
		ivTitleName = (TextView) findViewById(R.id.ivTitleName); // 中间标题
		return_fragment_btn = (ImageButton) findViewById(R.id.return_fragment_btn);
		linear_copy_invite_code = (LinearLayout) findViewById(R.id.linear_copy_invite_code);
		return_fragment_btn.setOnClickListener(this);
		linear.setOnClickListener(this);
		btn_close_invite.setOnClickListener(this);
		aa_btn_copy_shear_plate_invite = (Button) findViewById(R.id.aa_btn_copy_shear_plate_invite);
		aa_btn_send_msg_invite = (Button) findViewById(R.id.aa_btn_send_msg_invite);
		aa_btn_copy_shear_plate_invite.setOnClickListener(this);
		aa_btn_send_msg_invite.setOnClickListener(this);
		OptionListener optionListener = new OptionListener();
		// The menu is built here and shown through showMenu.
		head_menu = new PopMenu(this, null, head_options, 20, optionListener);
		search_user_btn.setOnClickListener(this);
		ivTitleName.setText("文字邀请码");
	}

	@Override
	public void onClick(View v) {
		// The backdrop, return and close controls all finish the screen; search opens MainActivity
		// without finishing it.
		switch (v.getId()) {
		case R.id.linear:
		case R.id.return_fragment_btn:
		case R.id.btn_close_invite:
			finish();
			break;
		case R.id.search_user_btn:
			Intent done_back2Mian = new Intent(CopyInviteCodeAct.this,
					MainActivity.class);
			startActivity(done_back2Mian);
			break;
		case R.id.aa_btn_copy_shear_plate_invite:
			copyQrText();
			break;
		case R.id.aa_btn_send_msg_invite:
			sendBySMS();
			break;
		}

	}

	 @Override  
      protected void onResume() {  
          super.onResume();  
       } 
	/**
	 * Maps a chosen menu label to the same copy or SMS action as the buttons.
	 */
	class OptionListener implements PopMenu.OnPopItemListener {
		@Override
		public void onClick(String option, int postion) {
			if (option.equals(head_options[0])) {
				copyQrText();
			} else if (option.equals(head_options[1])) {
				sendBySMS();
			}

		}
	}

	private void showMenu(PopMenu menu) {
		// Does nothing for a null menu or one already showing; otherwise shows it at the bottom
		// centre of the invite container.
		if (menu == null||menu.isShowing()) {
			return;
		}
		menu.showAtLocation((View)findViewById(R.id.linear_copy_invite_code), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	private View getView() {
		return null;
	}

	/** 通过短信分享邀请内容 */
	@SuppressWarnings("deprecation")
	private void sendBySMS() {

		// An smsto URI with no recipient lets the SMS app ask for the number.
		Uri smsToUri = Uri.parse("smsto:");
		Intent intent = new Intent(android.content.Intent.ACTION_SENDTO,
				smsToUri);
		intent.putExtra("sms_body", info);
		startActivity(intent);

	}

	/** 复制邀请码到剪贴板 */
	@SuppressWarnings("deprecation")
	private void copyQrText() {
		// Reads the text shown on screen, so nothing is copied after a failed QR build.
		String temp = aa_tv_content_invite.getText().toString();
		if (!TextUtils.isEmpty(temp)) {
			// Below Honeycomb the older android.text clipboard is used; only the newer branch
			// shows a confirmation toast.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(temp);
			} else {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(temp);
				T.showShort(this,"已复制成功");
			}
		}
	}

}
