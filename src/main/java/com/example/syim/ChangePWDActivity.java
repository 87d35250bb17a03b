/*
 * Shows the password-change screen without a title bar and wires its two buttons to one click
 * handler. Only the back button has an action: it closes the activity.
 */
package com.example.syim;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.selrelio.activity.BindServiceActivity;

public class ChangePWDActivity extends BindServiceActivity implements
		View.OnClickListener {

	private Button btn_save_servName;
	private Button btn_back;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
		setContentView(R.layout.activity_change_pwd);
		initviews();
	}

	private void initviews() {
		btn_save_servName = (Button) findViewById(R.id.btn_save_servName);
		btn_back = (Button) findViewById(R.id.btn_back);
		
		btn_back.setOnClickListener(this);
		btn_save_servName.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
	}

}
