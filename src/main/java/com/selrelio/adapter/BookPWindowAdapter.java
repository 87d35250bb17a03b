/*
 * Lists the main-server identities stored by ServerProvider, taking rows with main_server = 1
 * ordered by main_running descending. The constructor reads them once into a list of IdEntity, and
 * later database changes are not picked up until a new adapter is built. getView shows each
 * entry's server name and an icon chosen from its status, with item ids equal to list positions.
 */
package com.selrelio.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.syim.R;
import com.selrelio.db.ServerProvider;
import com.selrelio.util.IdEntity;

import java.util.ArrayList;
import java.util.List;

public class BookPWindowAdapter extends BaseAdapter {
	
	/**
	 * Holds the icon and name views so a recycled row skips findViewById.
	 */
	class ViewHolder {
		ImageView iv;
		TextView tv;
	}
	
	private LayoutInflater inflater;
	private Context mContext;
	private List<IdEntity> items; 
	 
	public BookPWindowAdapter(Context context){
		mContext = context;
		inflater = LayoutInflater.from(context);
		items = new ArrayList<IdEntity>();
		         
		// The query runs on the constructing thread. A null projection returns all columns, and
		// each column is then read by name, so a missing column throws IllegalArgumentException.
		Cursor cursor =  mContext.getContentResolver().query(ServerProvider.CONTENT_URI, 
				null, "main_server" + " = 1", null, "main_running"+" DESC");

		// A null cursor leaves the list empty, so getCount() returns 0.
		if (cursor != null) { 
			while (cursor.moveToNext()) {
				String userNameServer = cursor.getString(cursor.
						getColumnIndexOrThrow("user_name"));
				String userPasswordServer = cursor.getString(cursor.
						getColumnIndexOrThrow("user_password"));
				String serverUrl = cursor.getString(cursor.
						getColumnIndexOrThrow("server_url"));
				String serverName = cursor.getString(cursor.
						getColumnIndexOrThrow("server_name")); 
				int mainServer = cursor.getInt(cursor.
						getColumnIndexOrThrow("main_server"));
				int mainRunning=cursor.getInt(cursor.
						getColumnIndexOrThrow("main_running"));
				int status=cursor.getInt(cursor.
						getColumnIndexOrThrow("status"));
				int p5222=cursor.getInt(cursor.
						getColumnIndexOrThrow("p5222"));
				int p7777=cursor.getInt(cursor.
						getColumnIndexOrThrow("p7777"));
				int p9090=cursor.getInt(cursor.
						getColumnIndexOrThrow("p9090"));

				// The constructor takes its arguments in this order, with the server name last,
				// and the order must match IdEntity's parameters.
				items.add(new IdEntity(userNameServer, userPasswordServer, serverUrl, mainServer, mainRunning, status, p5222, p7777, p9090, serverName));
			}
			cursor.close();
		} 
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = new ViewHolder();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.input_dialogue_server, null);
			viewHolder = new ViewHolder();
			viewHolder.iv = (ImageView) convertView.findViewById(R.id.imageview_server);
			viewHolder.tv = (TextView) convertView.findViewById(R.id.text_server_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		int status = items.get(position).getStatus();
		
		// Status 0 shows the normal server icon. Every other value, including 1 to 5 and anything
		// outside that range, shows the connection-error icon.
		switch (status) {
		case 0:
			viewHolder.iv.setBackgroundResource(R.drawable.server_icon_2x);
			break;
		case 1:
		case 2:
			viewHolder.iv.setBackgroundResource(R.drawable.mainserver_connection_err);
			break;
		case 3:
		case 4:
			viewHolder.iv.setBackgroundResource(R.drawable.mainserver_connection_err);
			break;
		case 5:
			viewHolder.iv.setBackgroundResource(R.drawable.mainserver_connection_err);
			break;
		default:
			viewHolder.iv.setBackgroundResource(R.drawable.mainserver_connection_err);
			break;
		} 
		viewHolder.tv.setText(items.get(position).getServerName());
		return convertView;
	}
 
}
