/*
 * Screen where the current user sets a new password in two fields. On confirm, textPwdErr checks
 * the input, then the bound XXService changes the password. After that the new value is written to
 * the local user record through IdEntityUtil and to preferences before the screen closes. The back
 * controls close the screen without changing anything.
 */
package com.selrelio.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.syim.R;
import com.selrelio.util.IdEntityUtil;
import com.selrelio.util.IllegalCharUtil;
import com.selrelio.util.PreferenceUtils;
import com.selrelio.util.T;

public class ChangeUserPwdAct extends BindServiceActivity implements View.OnClickListener{

	private EditText editText_plzinputpwd,editText_plzinputpwdagain;
	private Button btn_confirm;
	private LinearLayout linear_left_btn;
	private ImageButton show_left_fragment_btn;
	private ImageButton show_right_fragment_btn;
	private TextView ivTitleName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_user_pwd);	
		initViews();
	}
	private void initViews(){
		show_left_fragment_btn=(ImageButton) findViewById(R.id.show_left_fragment_btn);
		linear_left_btn=(LinearLayout) findViewById(R.id.linear_left_btn);
		show_right_fragment_btn=(ImageButton) findViewById(R.id.show_right_fragment_btn);
		show_right_fragment_btn.setVisibility(View.GONE);
		ivTitleName=(TextView) findViewById(R.id.ivTitleName);
		ivTitleName.setText("修改密码");
		show_left_fragment_btn.setOnClickListener(this);
		linear_left_btn.setOnClickListener(this);
		editText_plzinputpwd=(EditText) findViewById(R.id.editText_plzinputpwd);
		editText_plzinputpwdagain=(EditText) findViewById(R.id.editText_plzinputpwdagain);
		editText_plzinputpwd.addTextChangedListener(new MTextWatcher());
		editText_plzinputpwdagain.addTextChangedListener(new MTextWatcher());
		btn_confirm=(Button) findViewById(R.id.btn_confirm);
		btn_confirm.setOnClickListener(this);
		btn_confirm.setEnabled(true);
	}
	/**
	 * Returns true only when the input is valid. Checks run in order: first field empty, second
	 * empty, both 6–20 characters, equal, letters and digits only. The first failure shows its
	 * toast and moves focus, e.g. "abc12" fails on length and clears both fields.
	 */
	private boolean textPwdErr(){
        boolean flag=false;
        String pwd=editText_plzinputpwd.getText().toString();
    	String repwd=editText_plzinputpwdagain.getText().toString();
    	if(TextUtils.isEmpty(pwd)){
    		T.showShort(this, "请输入密码");
    		editText_plzinputpwd.setFocusable(true);
    		editText_plzinputpwd.requestFocus();
    	}else if(TextUtils.isEmpty(repwd)){
    		T.showShort(this, "请输入确认密码");
    		editText_plzinputpwdagain.setFocusable(true);
    		editText_plzinputpwdagain.requestFocus();
    	}else{
    		// Length is checked before equality, so "abc" vs "abcdef" reports the length and
    		// "abcdef" vs "abcdefg" reports a mismatch.
    		if(pwd.length()<6||pwd.length()>20||repwd.length()<6||repwd.length()>20){
    			T.showShort(this,"密码长度应为 6-20字符");
    			reSetEditText();
    		}else{
    			if(!pwd.equals(repwd)){
    				T.showShort(this, "密码不一致");
    				editText_plzinputpwdagain.setText("");
    				editText_plzinputpwdagain.setFocusable(true);
    				editText_plzinputpwdagain.requestFocus();
    			}else{
    				if(!IllegalCharUtil.textEnglishAndNumber(pwd)){
    					T.showShort(this, "密码只能是大小写字母和数字的组合");
    					reSetEditText();
    				}else{
    					flag=true;
    				}
    			}
    		}
    	}
    	return flag;
    }
	/**
	 * Clears both fields and returns focus to the first, so the user re-enters the pair from the
	 * start.
	 */
	private void reSetEditText(){
		editText_plzinputpwd.setText("");
		editText_plzinputpwdagain.setText("");
		editText_plzinputpwd.setFocusable(true);
		editText_plzinputpwd.requestFocus();
	}
	 class MTextWatcher implements TextWatcher {

			@Override
			public void afterTextChanged(Editable arg0) {
				String uname = editText_plzinputpwd.getText().toString();
				String upwd = editText_plzinputpwdagain.getText().toString();
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

		}
		@Override
		public void onClick(View view){
			switch (view.getId()) {
			case R.id.btn_confirm:
				//修改密码
				if(textPwdErr()){
					String pwd=editText_plzinputpwd.getText().toString();
			        // mXxService is null when the service never bound, for instance when no user
			        // came with the intent.
			        if(mXxService!=null){
			        	if(mXxService.changePassword(pwd)){
			        		// Binding happens only when onCreate found a user, so nowEntity is
			        		// non-null whenever mXxService is set.
			        		nowEntity.setPwd(pwd);
			            	// The preference is written and the screen closes only after both the
			            	// server change and the local record update succeed.
			            	if(IdEntityUtil.updatePwd(getContentResolver(), nowEntity)){
			            		PreferenceUtils.setPrefString(this,"password", pwd);
			            		T.showShort(this, "密码修改成功！");
			            		finish();
			            	}
			        	}else{
			        		T.showShort(this, "密码修改失败！");
			        	}
			        }else{
			        	T.showShort(this, "密码修改失败！");
			        }
				}
				
		        break;
			case R.id.linear_left_btn:
			case R.id.show_left_fragment_btn:
				finish();
				break;
			default:
				break;
			}
		}
}
