/*
 * Shows a settings screen whose rows and avatar image respond to taps, and handles the results of
 * the activities it starts. Tapping the nickname row opens UserName with the current nickname, and
 * the name it returns is written back into the label. The popup listener starts either the camera
 * or a gallery picker. Either result is handed to startPhotoZoom for a square crop. The crop
 * result then comes back through onActivityResult to setPicToView, which shows the bitmap and
 * saves it. Request codes 0 to 3 tell these results apart in onActivityResult.
 */
package com.selrelio.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.syim.R;
import com.selrelio.activity.PersonageSettingAct;

import java.io.File;

public class SettingszfFragment extends Fragment implements View.OnClickListener {
	public View view;
	private Context mContext;
	/* 用来标识请求照相功能的activity */
	private static final int REQUESTCODE_TAKE = 1;

	/* 用来标识请求gallery的activity */
	private static final int REQUESTCODE_PICK = 0;

	/* 用来标识请求裁剪图片后的activity */
	private static final int REQUESTCODE_CUTTING = 2;

	private SelectPicPopupWindow menuWindow; // 自定义的头像编辑弹出框
	private RelativeLayout rel_info_icon;
	private RelativeLayout rel_info_account;
	private RelativeLayout rel_info_news;
	private RelativeLayout rel_info_dnd;
	private RelativeLayout rel_info_baohu;
	private RelativeLayout rel_info_number;
	private RelativeLayout rel_info_clear;
	private RelativeLayout rel_info_nick;
	private RelativeLayout rel_info_sysclear;
	private CircleImageView cimg_info_icon;
	private TextView txt_info_nick;
	private TextView txt_info_num;
	public static final int NICK = 100;
	private String urlpath;
	public static final int SETING_USERNAME = 3;
	/**
	 * The camera writes its photo to this name in the external storage root, and the TAKE branch
	 * of onActivityResult rebuilds the same path to read it back, so both places depend on this
	 * one constant.
	 */
	private static final String IMAGE_FILE_NAME = "haha.jpg";

	// 头像编辑弹出框中按钮的点击事件
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The popup is dismissed before the switch, so it closes whichever button was pressed,
			// including ids the switch ignores.
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.takePhotoBtn:// 拍照
				Intent takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// With EXTRA_OUTPUT set, the camera writes the image to this file instead of
				// returning it in the result intent, which is why the TAKE branch reads the file
				// and not data.
				takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
						Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME)));
				startActivityForResult(takeIntent, REQUESTCODE_TAKE);
				break;
			case R.id.pickPhotoBtn:// 从相册选择
				// The chosen image's Uri comes back through data.getData() in the PICK branch of
				// onActivityResult.
				Intent pickIntent = new Intent(Intent.ACTION_PICK, null);
				pickIntent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(pickIntent, REQUESTCODE_PICK);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_setting_szf, null);
		// mContext is set before initView attaches the listeners, and onClick uses it to build its
		// intents.
		mContext = getActivity();
		initView();
		return view;
	}

	private void initView() {
		rel_info_icon = (RelativeLayout) view.findViewById(R.id.rel_info_icon);
		rel_info_account = (RelativeLayout) view
				.findViewById(R.id.rel_info_account);
		rel_info_news = (RelativeLayout) view.findViewById(R.id.rel_info_news);
		rel_info_dnd = (RelativeLayout) view.findViewById(R.id.rel_info_dnd);
		rel_info_baohu = (RelativeLayout) view
				.findViewById(R.id.rel_info_baohu);
		rel_info_number = (RelativeLayout) view
				.findViewById(R.id.rel_info_number);
		rel_info_clear = (RelativeLayout) view
				.findViewById(R.id.rel_info_clear);
		cimg_info_icon = (CircleImageView) view
				.findViewById(R.id.cimg_info_icon);
		txt_info_nick=(TextView) view.findViewById(R.id.txt_user);
		txt_info_num=(TextView) view.findViewById(R.id.txt_info_num);
		rel_info_icon.setOnClickListener(this);
		rel_info_account.setOnClickListener(this);
		rel_info_news.setOnClickListener(this);
		rel_info_dnd.setOnClickListener(this);
		rel_info_baohu.setOnClickListener(this);
		rel_info_number.setOnClickListener(this);
		rel_info_clear.setOnClickListener(this);
		cimg_info_icon.setOnClickListener(this);
		// This row is looked up by the id rel_info_user, which is the id onClick matches for
		// nickname editing.
		rel_info_nick = (RelativeLayout) view.findViewById(R.id.rel_info_user);
		rel_info_nick.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent=new Intent();
		switch (v.getId()) {
		case R.id.cimg_info_icon:
			startActivity(new Intent(mContext, PersonageSettingAct.class));
			break;
		case R.id.rel_info_user:
			// UserName loads the "value" extra into its edit box; its reply arrives under
			// SETING_USERNAME (3) with the new nickname in the "name" extra.
			intent.putExtra("key", "nick");
			intent.putExtra("value", txt_info_nick.getText().toString());
			intent.setClass(mContext, UserName.class);
			startActivityForResult(intent, SETING_USERNAME);
			break;
		default:
			break;
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("TEXT", "requestCode:" + requestCode + "resultCode:" + resultCode
				+ "data:" + data);
		// The result code is checked only for the camera. The other branches rely instead on data
		// being present.
		switch (requestCode) {
		case REQUESTCODE_PICK:// 直接从相册获取
			try {
				// A cancelled pick leaves data null, so data.getData() throws here; the exception
				// is caught and no crop is started.
				startPhotoZoom(data.getData());
			} catch (NullPointerException e) {
				e.printStackTrace();// 用户点击取消操作
			}
			break;
		case REQUESTCODE_TAKE:// 调用相机拍照
			// Only a successful capture goes on to the crop, since a cancelled camera may leave no
			// file at the saved path.
			if (resultCode != Activity.RESULT_OK) {
				break;
			}
			File temp = new File(Environment.getExternalStorageDirectory()
					+ "/" + IMAGE_FILE_NAME);
			startPhotoZoom(Uri.fromFile(temp));
			break;
		case REQUESTCODE_CUTTING:// 取得裁剪后的图片
			// A cancelled crop gives null data, and the current avatar is then kept.
			if (data != null) {
				setPicToView(data);
			}
			break;
		case SETING_USERNAME:
			if (data != null) {
				// The result code is not checked here; a cancel from UserName sends null data, so
				// the old nickname stays.
				String name=data.getStringExtra("name");
				txt_info_nick.setText(name);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 裁剪图片方法实现
	 * 
	 * @param uri
	 */
	public void startPhotoZoom(Uri uri) {
		// These extras ask for a 1:1 crop scaled to 300 by 300 pixels. Setting return-data to true
		// asks for the bitmap to come back in the result extras under "data", where setPicToView
		// reads it.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUESTCODE_CUTTING);
	}

	/**
	 * 保存裁剪之后的图片数据
	 * 
	 * @param picdata
	 */
	private void setPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			// This reads the bitmap that the crop activity put under "data" because return-data
			// was requested.
			Bitmap photo = extras.getParcelable("data");
			Drawable drawable = new BitmapDrawable(null, photo);// 将BitMap转为Drawble

			cimg_info_icon.setImageDrawable(drawable);
			// The same bitmap is saved with PhotoUtil under a fixed file name, and whatever
			// saveFile returns is kept in urlpath.
			urlpath = PhotoUtil.saveFile(mContext, "UserTopBackground.jpg",
					photo);
		}
	}
}
