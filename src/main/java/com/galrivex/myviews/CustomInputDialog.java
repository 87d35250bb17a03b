/*
 * A Dialog subclass that inflates an input layout with a title, a text field and two buttons.
 * Whichever of the title and buttons receives empty text is hidden. Clicks report requestCode,
 * plus the field's text for the right button, through an optional listener. The layout is
 * installed once through the superclass, and the overridden setContentView methods do nothing, so
 * callers cannot replace it.
 */
package com.galrivex.myviews;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.example.syim.R;

public class CustomInputDialog extends Dialog {
	
	private TextView tv_title;
	private EditText editText;
	private Button positiveButton, negativeButton;
	private OnInputDialogListener listener;
	
	public CustomInputDialog(Context context, final int requestCode, final String title,
			final String left, final String right, final boolean canceledOnTouchOutside,
			final String input_hint) {
		super(context, R.style.CustomInputDialog);
		// This constructor takes no listener, so every callback is skipped until
		// setOnInputDialogListener is called.
		setCustomDialog(requestCode, title, left, right, canceledOnTouchOutside, input_hint);
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dismiss();
				if (listener != null) {
					listener.onCancel(requestCode);
				}
			}
		});
	}

	public CustomInputDialog(Context context, final int requestCode,
			final String title, final String left, final String right,
			final boolean canceledOnTouchOutside, final String input_hint,
			final OnInputDialogListener listener) {
		super(context, R.style.CustomInputDialog);
		this.listener = listener;
		setCustomDialog(requestCode, title, left, right, canceledOnTouchOutside, input_hint);
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dismiss();
				if (CustomInputDialog.this.listener != null) {
					CustomInputDialog.this.listener.onCancel(requestCode);
				}
			}
		});
	}
	
	private void setCustomDialog(final int requestCode, final String title,
			final String left, final String right,
			final boolean canceledOnTouchOutside, final String input_hint) {
		
		View mView = LayoutInflater.from(getContext()).inflate(
				R.layout.input_dialog, null);
		tv_title = (TextView) mView.findViewById(R.id.id_title);
		editText = (EditText) mView.findViewById(R.id.id_et_input);

		// The right button is the positive one that hands back the text; the left one only reports
		// requestCode.
		positiveButton = (Button) mView.findViewById(R.id.id_right);
		negativeButton = (Button) mView.findViewById(R.id.id_left);

		// 设置title
		if (TextUtils.isEmpty(title)) {
			tv_title.setVisibility(View.GONE);
		} else {
			tv_title.setText(title);
		}

		// 设置left
		if (TextUtils.isEmpty(left)) {
			negativeButton.setVisibility(View.GONE);
		} else {
			negativeButton.setText(left);
		}
		// 设置right
		if (TextUtils.isEmpty(right)) {
			positiveButton.setVisibility(View.GONE);
		} else {
			positiveButton.setText(right);
		}

		// 设置editText提示
		if (!TextUtils.isEmpty(input_hint)) {
			editText.setHint(input_hint);
		}

		// The listener is read at click time, so one set after construction is still used.
		positiveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.onRightClick(requestCode, editText.getText()
							.toString());
				}
			}
		});
		negativeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.onLeftClick(requestCode);
				}
			}
		});
		
		// Calls the superclass directly, since this class's own setContentView overrides discard
		// their argument.
		super.setContentView(mView);
		setCanceledOnTouchOutside(canceledOnTouchOutside);
	}
	
	public void setOnInputDialogListener(OnInputDialogListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Returns a plain View, so callers must cast it to read the text.
	 */
	public View getEditText() {
		return editText;
	}
	
	@Override
	public void setContentView(int layoutResID) {
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
	}

	@Override
	public void setContentView(View view) {

	}

	/**
	 * Replaces the handler set above. That button then neither dismisses the dialog nor calls the
	 * listener unless the new handler does.
	 */
	public void setOnPositiveListener(View.OnClickListener listener) {
		positiveButton.setOnClickListener(listener);
	}

	public void setOnNegativeListener(View.OnClickListener listener) {
		negativeButton.setOnClickListener(listener);
	}
	
	public interface OnInputDialogListener {
		void onRightClick(int requestCode, String text);

		void onLeftClick(int requestCode);

		void onCancel(int requestCode);
	}
}
