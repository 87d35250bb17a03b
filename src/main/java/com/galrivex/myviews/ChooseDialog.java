/*
 * Wraps an AlertDialog whose window content is replaced by a two-button layout. The constructor
 * shows the dialog first, because only then does the window hold the layout's views. After that it
 * fills the title, message and button labels. Each button press, and a cancel, dismisses the
 * dialog and passes the constructor's requestCode to one listener, so that listener can tell
 * several dialogs apart.
 */
package com.galrivex.myviews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.example.syim.R;

public class ChooseDialog {

	private int requestCode;
	private AlertDialog ad;

	private TextView cd_title;
	private TextView cd_message;
	private Button btn_cd_left;
	private Button btn_cd_right;

	public ChooseDialog(Context context, final int requestCode, String titile,
			String message, String left, String right,
			final OnChooseDialogListener listener, boolean canceledOnTouchOutside) {
		this.requestCode = requestCode;

		ad = new AlertDialog.Builder(context).create();
		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				ad.dismiss();
				// The listener is called without a null check, so a null listener fails on cancel
				// or on any button.
				listener.onCancel(requestCode);
			}
		});
		
		setCanceledOnTouchOutside(canceledOnTouchOutside);
		ad.show();
		
		Window window = ad.getWindow();
		window.setContentView(R.layout.choose_dialog);

		initViews(window, listener);

		setTitle(titile);
		setMessage(message);
		setLeft(left);
		setRight(right);
	}

	private void initViews(Window window, final OnChooseDialogListener listener) {

		cd_title = (TextView) window.findViewById(R.id.cd_title);
		cd_message = (TextView) window.findViewById(R.id.cd_message);
		btn_cd_left = (Button) window.findViewById(R.id.cd_left);
		btn_cd_right = (Button) window.findViewById(R.id.cd_right);

		btn_cd_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				listener.onLeftClick(requestCode);
			}
		});

		btn_cd_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				listener.onRightClick(requestCode);
			}
		});
	}

	public void show() {
		if (ad != null) {
			ad.show();
		}
	}

	public void setCanceledOnTouchOutside(boolean cancel) {
		ad.setCanceledOnTouchOutside(cancel);
	}
	
	/**
	 * Controls whether the back key cancels the dialog, which then goes through the cancel
	 * listener above.
	 */
	public void set(boolean flag) {
		ad.setCancelable(flag);
	}

	public boolean isShowing() {
		return ad.isShowing();
	}

	public void setLeft(int resid) {
		btn_cd_left.setText(resid);
	}

	public void setLeft(String left) {
		btn_cd_left.setText(left);
	}

	public void setRight(int resid) {
		btn_cd_right.setText(resid);
	}

	public void setRight(String right) {
		btn_cd_right.setText(right);
	}

	public void setTitle(int resid) {
		cd_title.setText(resid);
		isEmpty(cd_title);
	}

	public void setTitle(String title) {
		cd_title.setText(title);
		isEmpty(cd_title);
	}

	public void setMessage(int resid) {
		cd_message.setText(resid);
		isEmpty(cd_message);
	}

	public void setMessage(String message) {
		cd_message.setText(message);
		isEmpty(cd_message);
	}

	/**
	 * Hides a view whose text is empty, so a missing title or message takes no space. Setting text
	 * again later shows the view again.
	 */
	private void isEmpty(TextView tv) {
		String text = tv.getText().toString();
		if (TextUtils.isEmpty(text)) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
		}
	}

	public void dismiss() {
		if (ad != null) {
			ad.dismiss();
		}
	}

	public interface OnChooseDialogListener {
		void onLeftClick(int requestCode);

		void onRightClick(int requestCode);

		void onCancel(int requestCode);
	}
}
