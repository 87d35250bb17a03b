/*
 * Base activity that reads the current user from the launching intent, binds to XXService while it
 * is in the foreground and passes that user to the service. Binding starts in onResume and ends in
 * onPause, but only if onCreate found a user id; otherwise mXxService stays null. Once connected,
 * the activity registers itself for status callbacks, calls changeUser when a user is known, and
 * then calls the serviceConnected hook that subclasses override. The callback methods defined here
 * do nothing by default.
 */
package com.selrelio.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.selrelio.service.IConnectionStatusCallback;
import com.selrelio.service.XXService;
import com.selrelio.util.IdEntity;
import com.selrelio.util.L;

public class BindServiceActivity extends LockAct implements
		IConnectionStatusCallback {
	
	public static final String NOW_USER = "now_user";
	public static final String NOW_MAIN_SESSIONID = "sessionid";
	protected IdEntity nowEntity;
	protected String now_id;
	protected XXService mXxService;
	protected ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mXxService = ((XXService.XXBinder) service).getService();

			// Registering and switching the user come before the subclass hook, so
			// serviceConnected always sees a service already set to this activity's user.
			mXxService.registerConnectionStatusCallback(BindServiceActivity.this);
			if(nowEntity!=null){
				mXxService.changeUser(nowEntity);
			}
			serviceConnected(className, service);
		}

		public void onServiceDisconnected(ComponentName className) {
			serviceDisconnected(className);
		}
	};

	protected void serviceConnected(ComponentName className, IBinder service) {
	}

	protected void serviceDisconnected(ComponentName className) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent=getIntent();
		if(intent!=null){
			try{
			// If the extra is missing, nowEntity is null and getName throws; the catch logs it and
			// leaves nowEntity null and now_id unset.
			nowEntity=intent.getParcelableExtra(NOW_USER);
			// A user named "non_admin" is treated as no user, so now_id stays null and
			// bindXMPPService never binds.
			if("non_admin".equals(nowEntity.getName())){
				nowEntity=null;
			}
			if(nowEntity!=null){
				now_id = nowEntity.getNameServer();
			}
			}catch(Exception e){
				L.e(BindServiceActivity.class, "获取参数错误，跳转时没有带该值");
			}
		}
	}

	protected void unbindXMPPService() {
		try {
			// unbindService throws IllegalArgumentException when nothing is bound, for example
			// when bindXMPPService skipped binding because now_id was null; catching it keeps
			// onPause from crashing.
			unbindService(mServiceConnection);
		} catch (IllegalArgumentException e) {
			L.e("Service wasn't bound!");
		}
	}

	protected void bindXMPPService() {
		if(now_id!=null){
			Intent mServiceIntent = new Intent(this, XXService.class);
			// The user id goes into the intent data as a URI, so each user's bind intent differs.
			Uri chatURI = Uri.parse(now_id);
			mServiceIntent.setData(chatURI);
			bindService(mServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		bindXMPPService();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unbindXMPPService();
	}

	@Override
	public void connectionStatusChanged(int connectedState, String reason) {
	}
	
	@Override
	public void downloadPic(String FileName){
		
	}

	@Override
	public void sendfileStatusChanged(int state, String bodyFrom, String pathname,
			int SIZE) {		
	}

}
