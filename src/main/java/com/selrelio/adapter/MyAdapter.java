/*
 * Lists the stored servers except the one flagged as main, each row with a switch that turns
 * do-not-disturb on or off for that server. Toggling a switch calls setNoDisturb, which shows a
 * progress dialog and, on a background thread, points the shared XXService at that server, waits,
 * and sends the request; the outcome returns through mHandler. On success the new state is saved
 * through ServerProvider; on failure the saved state is read back and the switch is reset to it,
 * with the constraint flag making the listener skip that reset.
 */
package com.selrelio.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.example.syim.R;
import com.selrelio.db.ServerProvider;
import com.selrelio.service.XXService;
import com.selrelio.ui.switcher.Switch;
import com.selrelio.util.DialogUtil;
import com.selrelio.util.IdEntity;
import com.selrelio.util.IdEntityUtil;

import java.util.List;

/**
 * @description:服务器的查询和设置免打扰
 */
public class MyAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<IdEntity> serverName = null;
	private ContentResolver mContentResolver;
	public Context mContext;
	private Dialog dialog;
	/**
	 * Set just before the failure handler resets a switch, so the listener treats the next change
	 * as programmatic and clears the flag instead of sending a request.
	 */
	boolean constraint = false;
	private final int failed = 0;
	private final int succeed = 1;
	/**
	 * Switch of the row last toggled, kept so the handler can reset it after a failure.
	 */
	protected Switch Message_button;
	/**
	 * Taken from the static service once at construction; if it is null, every toggle ends in the
	 * failure path.
	 */
	protected XXService mXxService;

	// 判断是否设置成功
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the looper of the thread that built the adapter, so the dialog, switch and
			// toast are touched there rather than on the worker thread.
			switch (msg.what) {
			case failed:
				constraint = true;
				Message_button.setChecked(msg.arg1 == 1);
				closeDialog(false);
				break;
			case succeed:
				closeDialog(true);
				break;
			default:
				break;
			}
		}
	};

	public final class ViewHolder {
		public TextView info;
		private Switch Message_button;
	}

	public MyAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mContentResolver = mContext.getContentResolver();
		mXxService = XXService.mXxService;
		List<IdEntity> list = IdEntityUtil.getIdEntityAll(mContentResolver);
		// 去掉主服务器
		if (list != null) {
			for (IdEntity entity : list) {
				if (entity.getMainServer() == 1) {
					// The break is required: removing from the list inside a for-each and then
					// continuing would throw ConcurrentModificationException.
					list.remove(entity);
					break;
				}
			}
		}
		serverName = list;
		System.out.print("----------------------------------------->list:"
				+ serverName);
		Log.i("TEXT", "list:" + serverName);
	}

	@Override
	public int getCount() {
		return serverName.size();
	}

	@Override
	public Object getItem(int position) {
		return serverName.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.message_item, null);
			holder.info = (TextView) convertView.findViewById(R.id.message_ite);
			holder.Message_button = (Switch) convertView
					.findViewById(R.id.message_itme_button);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final ViewHolder holderTemp = holder;
		final IdEntity entity = serverName.get(position);
		String sn = entity.getServerName();
		// Servers without a display name show the entity name followed by a suffix.
		if (TextUtils.isEmpty(sn))
			sn = entity.getName() + "的服务器";
		holder.info.setText(sn);
		holder.Message_button.setTag(position);
		boolean b = ServerProvider.getRemindByRoster(mContentResolver,
				entity.getServerUrl(), entity.getP5222());
		// The old listener is detached before setChecked so that showing the saved state does not
		// trigger a request.
		holder.Message_button.setOnCheckedChangeListener(null);
		holder.Message_button.setChecked(b);
		holder.Message_button
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Log.i("TEXT", "isChe:" + isChecked);
						if (constraint) {
							constraint = false;

						} else if (buttonView.getId() == R.id.message_itme_button)
							setNoDisturb(holderTemp.Message_button, entity,
									isChecked);
					}
				});
		return convertView;
	}

	private void setNoDisturb(final Switch switchs, final IdEntity entity,
			final boolean isChecked) {
		Message_button = switchs;
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// Any dialog still open from a previous toggle is dismissed first, so only one is tracked
		// in the field.
		dialog = DialogUtil.getDialog((Activity) mContext, "正在设置");
		dialog.show();
		// 设置免打扰
		new Thread() {
			boolean bool = false;

			public void run() {
				try {
					if (mXxService != null) {
						// 修改当前用户
						mXxService.changeUser(entity);
						// Gives changeUser three seconds to connect before authentication is
						// checked; if it is not authenticated, the attempt counts as a failure.
						Thread.sleep(3000);
						boolean a = mXxService.isAuthenticated();
						if (a) {
							boolean suc = mXxService.setNoDisturb("*", isChecked);
							bool = suc;
						}
					}
					// Returning from try still runs finally, which reports the result in every
					// case, including exceptions.
					return;

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// bool stays false unless the server accepted the request, so a missing
					// service, no authentication or an exception all report failure.
					if (bool) {
						ServerProvider.setRemindByRoster(mContentResolver,
								entity.getServerUrl(), entity.getP5222(),
								isChecked);
						mHandler.sendEmptyMessage(succeed);
					} else {
						boolean b = ServerProvider.getRemindByRoster(
								mContentResolver, entity.getServerUrl(),
								entity.getP5222());

						Message msg = mHandler.obtainMessage();
						msg.what = failed;
						// arg1 carries the saved state, 1 for on, so the handler can put the
						// switch back to it.
						msg.arg1 = (b ? 1 : 0);
						mHandler.sendMessage(msg);
					}

				}
			};
		}.start();
	}

	private void closeDialog(boolean b) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// The toast always appears, even when no dialog was showing.
		Toast.makeText(mContext, b ? "设置成功" : "设置失败", Toast.LENGTH_SHORT).show();
	}
}
