/*
 * Builds a title-less Dialog on the given activity, shows it, then swaps in the input layout and
 * fills the title, button labels and hint. Left and right clicks dismiss the dialog and report
 * requestCode, and the right click also passes the field's text. Views with empty text are not
 * hidden here, and every callback calls the listener without a null check.
 */
package com.galrivex.myviews;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.example.syim.R;

public class InputDialog {

	private Activity mAct;
	
	private int requestCode;
	private Dialog ad;

	private TextView id_tv_title;
	private EditText id_et_input;
	private Button id_btn_left;
	private Button id_btn_right;

	public InputDialog(Activity context, final int requestCode, String title,
			String left, String right, final OnInputDialogListener listener, final boolean canceledOnTouchOutside,
			final String input_hint) {
		mAct = context;
		this.requestCode = requestCode;

		ad = new Dialog(mAct);
		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				ad.dismiss();
				// The listener must be non-null; this and both button handlers call it directly.
				listener.onCancel(requestCode);
			}
		});

		// The no-title feature must be requested before the content exists, so it comes before
		// show().
		ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ad.setCanceledOnTouchOutside(canceledOnTouchOutside);
		ad.show();
		
		Window window = ad.getWindow();
		// The views exist only after this call, which is why initViews and setData follow it.
		window.setContentView(R.layout.input_dialog);
		
		initViews(window, listener, input_hint);

		setData(title, left, right);
	}

	private void setData(String title, String left, String right) {

		id_tv_title.setText(title);
		id_btn_left.setText(left);
		id_btn_right.setText(right);
		// Moves focus into the field so typing goes there without a tap.
		id_et_input.requestFocus();
	}

	private void initViews(Window window, final OnInputDialogListener listener, final String input_hint) {

		id_tv_title = (TextView) window.findViewById(R.id.id_title);
		id_et_input = (EditText) window.findViewById(R.id.id_et_input);
		id_et_input.setHint(input_hint);
		id_et_input.setFocusable(true);
		
		id_btn_left = (Button) window.findViewById(R.id.id_left);
		id_btn_right = (Button) window.findViewById(R.id.id_right);

		id_btn_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				listener.onLeftClick(requestCode);
			}
		});

		id_btn_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				listener.onRightClick(requestCode, id_et_input.getText()
						.toString());
			}
		});
	}

	public void dismiss() {
		if (ad != null) {
			ad.dismiss();
		}
	}
	
	/**
	 * Masks the typed text; it works after construction because the field already exists by then.
	 */
	public void setInputTypePwd() {
		id_et_input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}

	public interface OnInputDialogListener {
		void onLeftClick(int requestCode);

		void onRightClick(int requestCode, String text);

		void onCancel(int requestCode);
	}
}
