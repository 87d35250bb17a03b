/*
 * Shows an invite QR code for the nickname and content passed in the starting Intent. onCreate
 * runs the content through QRCodeVerify.EncryptionWithSXT, renders a 500x500 QR image of a
 * download URL with that result appended to temp.png under the QR save path, and decodes the image
 * into the view and into code_bm. Share, copy and the encrypted-text hint are only enabled once
 * that render succeeds. onClick then closes the screen, shows a hint, copies the encrypted text,
 * saves code_bm as a JPEG, shares temp.png or opens an SMS with the raw content. Extending LockAct
 * puts the screen under the same unlock check as other locked screens.
 */
package com.selrelio.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.syim.R;
import com.galrivex.app.zxing.encoding.EncodingHandler;
import com.galrivex.app.zxing.encoding.QRCodeVerify;
import com.selrelio.util.FileUtil;
import com.selrelio.util.ImageUtil;
import com.selrelio.util.T;

import java.io.File;
import java.io.FileOutputStream;

public class InviteFriendAct extends LockAct implements View.OnClickListener {
	/**
	 * Extra keys read in onCreate; a caller must put both into the Intent that starts this screen.
	 */
	public static final String QRCODE_CONTENT = "qrcode_content";
	public static final String NICKNAME = "nick_name";
	private ImageButton return_fragment_btn;
	private LinearLayout linear;
	private TextView addfriend_nickname;
	private TextView ivTitleName;// 标题
	private ImageButton search_user_btn;// 多余
	private Button btn_download_site;// 客户端下载地址
	private Button aa_btn_share;// 分享按钮
	private Button aa_btn_send_msg;// 发送短信按钮
	private Bitmap code_bm;// 二维码
	private Button aa_btn_copy_shear_plate;// 复制到剪切板按钮
	private Button aa_btn_save_code;// 保存二维码按钮
	private ImageView aa_iv_code;// 二维码
	private TextView aa_tv_content;// 显示二维码内容
	private TextView aa_tv_alter;// 提示二维码内容已被加密
	/**
	 * Target of the QR render and the stream shared by the share button.
	 */
	private File file;
	public static final int CHOOSE_IMAGE_REQUESTCODE = 100;
	/**
	 * Raw, unencrypted content from the extras; stays null when the Intent has no extras.
	 */
	private String info;
	private String nickName;
	private Bitmap logoBm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acrivity_addfriend);
		initViews();

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			info = bundle.getString(QRCODE_CONTENT);
			nickName = bundle.getString(NICKNAME);
		}
		// String concatenation turns a missing nickname into the text null.
		addfriend_nickname.setText("邀请：" + nickName);
		file = new File(new File(FileUtil.getQRCodeSavePath()), "temp.png");
		String str = info;
		boolean success = false;
		// The QR is only attempted when the encrypted result is non-empty, so a null or empty
		// result falls into the failure branch.
		str = QRCodeVerify.EncryptionWithSXT(str);
		if (!TextUtils.isEmpty(str)) {
			// success is exactly the boolean createQRImage returns; logoBm is passed as it stands.
			success = EncodingHandler.createQRImage("http://invite.example/download/?"+str, 500, 500, logoBm,
					file.getAbsolutePath());
		}
		if (success) {
			// The file is decoded twice: once for display and once kept in code_bm, which the save
			// button writes out.
			aa_iv_code.setImageBitmap(BitmapFactory.decodeFile(file
					.getAbsolutePath()));
			code_bm = BitmapFactory.decodeFile(file.getAbsolutePath());
			aa_btn_share.setEnabled(true);
			// This text is what the copy button reads, so copying carries the encrypted string,
			// not info.
			aa_tv_content.setText(str);
			aa_btn_copy_shear_plate.setEnabled(true);
			aa_tv_alter.setVisibility(View.VISIBLE);
		} else {
			// On failure share stays disabled from initViews, the hint stays hidden and code_bm
			// stays null, so save does nothing.
			T.showShort(this, "二维码生成失败！");
			aa_btn_copy_shear_plate.setEnabled(false);
		}
	}

	/**
	 * Must run before onCreate touches any view; it starts share and copy disabled and the hint
	 * hidden so only a successful render turns them on.
	 */
	private void initViews() {
		return_fragment_btn = (ImageButton) findViewById(R.id.return_fragment_btn);
		linear = (LinearLayout) findViewById(R.id.linear);
		aa_btn_send_msg = (Button) findViewById(R.id.aa_btn_send_msg);
		aa_btn_send_msg.setOnClickListener(this);
		aa_btn_copy_shear_plate = (Button) findViewById(R.id.aa_btn_copy_shear_plate);
		aa_btn_save_code = (Button) findViewById(R.id.aa_btn_save_code);
		aa_btn_save_code.setOnClickListener(this);
		addfriend_nickname = (TextView) findViewById(R.id.addfriend_nickname);
		btn_download_site = (Button) findViewById(R.id.btn_download_site);
		btn_download_site.setOnClickListener(this);
		ivTitleName = (TextView) findViewById(R.id.ivTitleName);
		search_user_btn = (ImageButton) findViewById(R.id.search_user_btn);
		aa_btn_share = (Button) findViewById(R.id.aa_btn_share);
		aa_iv_code = (ImageView) findViewById(R.id.aa_iv_code);
		aa_tv_content = (TextView) findViewById(R.id.aa_tv_content);
		aa_tv_alter = (TextView) findViewById(R.id.aa_tv_alter);
		aa_tv_alter.setVisibility(View.GONE);
		aa_btn_copy_shear_plate.setEnabled(false);

		search_user_btn.setVisibility(View.GONE);
		aa_btn_share.setEnabled(false);
		aa_btn_share.setOnClickListener(this);
		return_fragment_btn.setOnClickListener(this);
		linear.setOnClickListener(this);
		aa_btn_copy_shear_plate.setOnClickListener(this);
		ivTitleName.setText("邀请二维码");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the root layout closes the screen just like the back button.
		case R.id.linear:
		case R.id.return_fragment_btn:
			finish();
			break;
		case R.id.btn_download_site:// 提示扫描二维码下载客户端
			T.showShort(
					InviteFriendAct.this,
					"扫描二维码可以下载客户端\n同时注册新用户也扫描该二维码");
			break;
		case R.id.aa_btn_copy_shear_plate:// 复制到剪切板
			// Empty unless the QR render succeeded, in which case nothing is copied and no toast
			// appears.
			String content = aa_tv_content.getText().toString();
			if (!TextUtils.isEmpty(content)) {
				// 复制到剪切板
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					ClipboardManager copy = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					copy.setText(content);
				} else {
					android.content.ClipboardManager copy = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					copy.setText(content);
				}
				T.showShort(InviteFriendAct.this, "已复制成功");
			}
			break;
		case R.id.aa_btn_save_code:// 保存二维码
			String savePath = FileUtil.getExternalStoragePath();
			// A null path means external storage is unusable, reported instead of attempting the
			// write.
			if (null != savePath) {
				// Null when the render failed; the click then does nothing at all.
				if (null != code_bm) {
					try {
						File f_p = new File(savePath);
						// Saved under DCIM/Camera in external storage with a name from
						// ImageUtil.getImageName(0).
						File f = new File(new File(f_p, "DCIM/Camera/"),
								ImageUtil.getImageName(0));
						// JPEG at quality 100; any exception, including FileOutputStream failing
						// because the folder is absent, is reported as a full SD card.
						boolean success = code_bm.compress(
								Bitmap.CompressFormat.JPEG, 100,
								new FileOutputStream(f));
						if (success) {
							String fileName_fullPath = f.getAbsolutePath();
							T.showLong(InviteFriendAct.this, "保存到本地成功！保存地址为："
									+ fileName_fullPath);
							ImageUtil.sendScannerFileBroadcast(this,
									fileName_fullPath);
							// Disabled after one successful save, so each screen instance writes
							// the code once.
							aa_btn_save_code.setEnabled(false);
						} else {
							T.showLong(InviteFriendAct.this, "保存到本地失败！");
						}
					} catch (Exception e) {
						T.showLong(InviteFriendAct.this, "SD卡内存不足，保存失败！");
					}
				}
			} else {
				T.showLong(InviteFriendAct.this, "SD卡不可用！");
			}
			break;
		case R.id.aa_btn_share:// 分享
			// file is set in onCreate, and the button is only enabled after a successful render,
			// so the temp PNG exists when shared.
			if (file != null) {
				Intent getImageByCamera = new Intent(Intent.ACTION_SEND);
				getImageByCamera.setType("image/*");
				Uri u = Uri.fromFile(file);
				getImageByCamera.putExtra(Intent.EXTRA_STREAM, u);
				InviteFriendAct.this.startActivity(Intent.createChooser(
						getImageByCamera, "请选择"));
			}
			break;
		case R.id.aa_btn_send_msg:// 直接发送短信
			// smsto: with no recipient leaves the choice of number to the SMS app; the body is the
			// raw info.
			Uri smsToUri = Uri.parse("smsto:");
			Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
			intent.putExtra("sms_body", info);
			startActivity(intent);
			break;
		}

	}

}
