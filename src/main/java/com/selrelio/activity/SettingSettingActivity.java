/*
 * Settings menu screen that binds the buttons of the activity_main layout to onClick, which opens
 * PersonHead for the head and baohu buttons and UserName for the name button, while the other
 * handled buttons do nothing yet.
 */
package com.selrelio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.example.syim.R;
import com.selrelio.fragment.UserName;

public class SettingSettingActivity extends Activity implements View.OnClickListener {
	ImageButton touxiang;
	Button name, fuwu, news, miandarao, baohu, banbenhao, clear, mycleaer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		touxiang = (ImageButton) findViewById(R.id.head);
		name = (Button) findViewById(R.id.name);
		fuwu = (Button) findViewById(R.id.SYS);
		news = (Button) findViewById(R.id.news);
		miandarao = (Button) findViewById(R.id.miaodarao);
		baohu = (Button) findViewById(R.id.baohu);
		banbenhao = (Button) findViewById(R.id.banben);
		clear = (Button) findViewById(R.id.clear);
		mycleaer = (Button) findViewById(R.id.myclear);
		touxiang.setOnClickListener(this);
		name.setOnClickListener(this);
		fuwu.setOnClickListener(this);
		news.setOnClickListener(this);
		miandarao.setOnClickListener(this);
		baohu.setOnClickListener(this);
		clear.setOnClickListener(this);
		mycleaer.setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) {//拿到点击的事件
		
		// Dispatches on the clicked view's id; ids with an empty case, and any id not listed, just
		// return.
		switch (v.getId()) {
			case R.id.head:
				Intent toheadIntent = new Intent(SettingSettingActivity.this, PersonHead.class);
				startActivity(toheadIntent);
				break;
			case R.id.name:
				Intent tonameIntent = new Intent(SettingSettingActivity.this, UserName.class);
				startActivity(tonameIntent);
				break;
			case R.id.SYS:
				break;
			case R.id.news:
				break;
			case R.id.miaodarao:
				break;
			case R.id.baohu:
				Intent tobaohuIntent = new Intent(SettingSettingActivity.this, PersonHead.class);
				startActivity(tobaohuIntent);
				break;

			case R.id.clear:
				break;
			case R.id.myclear:
				break;
			default:
				break;
		}
	}
}
