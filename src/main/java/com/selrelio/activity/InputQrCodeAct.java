/*
 * Screen where the user types or pastes an invite code and passes it on to login. A non-empty
 * trimmed code goes to LoginActivity as the result extra with type 1, and this screen then
 * finishes. The title bar offers only a back action.
 */
package com.selrelio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.syim.R;
import com.galrivex.myviews.ClearEditText;

public class InputQrCodeAct extends LockAct implements View.OnClickListener {
	public ClearEditText asq_et_code;
	private Button asq_btn_ok;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_qrcode);
		initTitle();
		asq_et_code = (ClearEditText) findViewById(R.id.asq_et_code);
		asq_btn_ok = (Button) findViewById(R.id.asq_btn_ok);
		asq_btn_ok.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.asq_btn_ok:
			// Trimming means a code of only spaces counts as empty and is rejected with a toast.
			String code = asq_et_code.getText().toString().trim();
			if (TextUtils.isEmpty(code)) {
				Toast.makeText(this, "请输入邀请码，建议复制粘贴！", Toast.LENGTH_SHORT).show();
				asq_et_code.setText("");
				asq_et_code.requestFocus();
				return;
			}
			Intent intent = new Intent(this,
					LoginActivity.class);
			// LoginActivity receives type 1 together with the code under the result key.
			intent.putExtra("type", 1);
			intent.putExtra("result", code);
			startActivity(intent);
			// Finishing removes this screen from the back stack, so leaving login does not return
			// here.
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent intent = new Intent();
		// Result code 0 with an empty intent.
		setResult(0, intent);
		finish();

	}

	
	private void initTitle()
	{
		// The right button is hidden; the left button and its surrounding layout both close the
		// screen.
		ImageButton show_right_fragment_btn = (ImageButton) findViewById(R.id.show_right_fragment_btn);
		ImageButton show_left_fragment_btn = (ImageButton) findViewById(R.id.show_left_fragment_btn);
		TextView ivTitleName = (TextView) findViewById(R.id.ivTitleName);
		LinearLayout linear_left_btn = (LinearLayout) findViewById(R.id.linear_left_btn);
		show_right_fragment_btn.setVisibility(View.GONE);
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		};
		show_left_fragment_btn.setOnClickListener(listener);
		linear_left_btn.setOnClickListener(listener);
		ivTitleName.setText("邀请字符码");
		

	}
}
