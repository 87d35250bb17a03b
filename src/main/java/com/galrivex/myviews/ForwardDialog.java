/*
 * A forward confirmation dialog: it inflates a share layout and shows the target text from a
 * ForwardInfo. Send and cancel each call the matching listener method, if a listener is set, and
 * then dismiss the dialog.
 */
package com.galrivex.myviews;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.syim.R;
import com.selrelio.util.ForwardInfo;

public class ForwardDialog extends Dialog implements View.OnClickListener {

	private View mView;
	private LinearLayout ll_notpic;
	private LinearLayout ll_pic;
	private TextView target;// 来自群或者某个人
	private TextView title;
	private TextView content;
	private ImageView icon;
	private ImageView pic;
	private Button send;
	private Button cancel;
	private OnForwardDialogListener listener;

	private int type;

	private ForwardDialog(Context context, int type, String target,
			String title, String content, Uri icon) {
		super(context);
		this.type = type;
		initViews();
	}

	public ForwardDialog(Context context, ForwardInfo forwardInfo,
			OnForwardDialogListener listener) {
		super(context, R.style.ForwardDialogTheme);
		this.type = forwardInfo.getType();
		this.listener = listener;
		initViews();
		setContentView(mView);
		// Touching outside does not close it, so the buttons are the expected way out.
		setCanceledOnTouchOutside(false);
		setTarget(forwardInfo);
	}

	private void initViews() {
		mView = LayoutInflater.from(getContext()).inflate(
				R.layout.forward_share_dialog, null);
		ll_notpic = (LinearLayout) mView.findViewById(R.id.ll_notpic);
		ll_pic = (LinearLayout) mView.findViewById(R.id.ll_pic);
		target = (TextView) mView.findViewById(R.id.target);
		title = (TextView) mView.findViewById(R.id.title);
		icon = (ImageView) mView.findViewById(R.id.icon);
		pic = (ImageView) mView.findViewById(R.id.pic);
		content = (TextView) mView.findViewById(R.id.content);
		cancel = (Button) mView.findViewById(R.id.cancel);
		send = (Button) mView.findViewById(R.id.send);
		cancel.setOnClickListener(this);
		send.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send:
			if (listener != null) {
				listener.send();
			}
			break;
		case R.id.cancel:
			if (listener != null) {
				listener.cancel();
			}
			break;
		default:
			break;
		}
		// Dismissal runs after the listener for both buttons, and for any other id routed here.
		dismiss();
	}

	/**
	 * Can be called again to change the target text while the dialog is showing.
	 */
	public void setTarget(ForwardInfo forwardInfo) {
		target.setText(forwardInfo.getTarget());
	}

	@Override
	public void show() {
		super.show();
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	public interface OnForwardDialogListener {
		void send();

		void cancel();
	}

}
