/*
 * Supplies timeline rows to a list from a mutable list of maps. Each map's "showtype" string picks
 * one of several row layouts, and "day", "title", "timestamp", "packet_id" and "creator" fill it.
 * remove and add edit that list in place by position; neither notifies the list view, so the
 * caller has to. In getView, "run" rows are styled by whether the creator matches the account
 * string read at construction and by the whole days left until their timestamp. A click on a "run"
 * row passes its title, timestamp and packet id to FlingTest.editTask.
 */
package com.example.projectmanager;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.syim.R;
import com.selrelio.util.PreferenceUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimelineAdapter extends BaseAdapter  {
	private Context context;
	private LayoutInflater inflater;
	private List<Map<String, Object>> list;
	/**
	 * Account string read from preferences, with an empty default; getView tests whether the row's
	 * creator occurs inside it.
	 */
	private String userJID;
	/**
	 * Holds the root view of the most recently long-pressed row.
	 */
	private RelativeLayout mRelativeLayout;
	/**
	 * Works as replace-or-delete. The entry at pos is removed and a non-null d takes its place;
	 * with a null d, the following entries shift up by one. An out-of-range pos throws.
	 */
	public void remove(Map<String, Object> d,int pos)
	{
	     list.remove(pos);
	      if(d!=null)
	      {
	            list.add(pos,d);
	      }
	}
	
	/**
	 * Entries must be HashMap instances for the cast to succeed, and the entry at pos needs
	 * "showtype". A "day" placeholder at pos is simply replaced by d. Otherwise, the text before
	 * the first space of each "day" value is compared. If d's part starts with the existing one, d
	 * becomes a "run_s" row inserted just after pos; if not, d is inserted at pos and the existing
	 * row moves down.
	 */
	public void add(Map<String, Object> d,int pos)	{
				HashMap<String, Object> item_map = (HashMap<String, Object>) list.get(pos);
				if(item_map.get("showtype").toString().equals("day")){
					list.remove(pos);
					list.add(pos,d);
				}else{
						String preday = item_map.get("day").toString().split(" ")[0];
						String nowday = d.get("day").toString().split(" ")[0];
						if(nowday.startsWith(preday)){
							d.put("showtype", "run_s");
							list.add(pos+1,d);
						}else{
							list.add(pos,d);
						}
				}
	}
	
	/**
	 * Returns the backing map itself, unlike getItem.
	 */
	public Map<String, Object> get(int postion)	{
		return list.get(postion);
	}
	public TimelineAdapter(Context context, List<Map<String, Object>> list) {
		this.context = context;
		this.list = list;	
		userJID= PreferenceUtils.getPrefString(context, "account", "");
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position boxed as an Integer, not the row data; get(int) gives the map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final taskViewHolder viewHolder;
		// Every row map must hold "showtype" and "day", or toString throws NullPointerException.
		// creator may be absent and is then treated as an empty string.
		final String showtype = list.get(position).get("showtype").toString();
		final String day = list.get(position).get("day").toString();		
		String creator = (String) list.get(position).get("creator");
		String transactor = (String) list.get(position).get("transactor");
		Long start_timstamp = (Long) list.get(position).get("timestamp");
		Long now_timstamp=(new Date()).getTime();
		if(creator==null)creator="";
		// Every branch except the final fallback inflates a fresh view and ignores convertView, so
		// rows with different layouts never reuse each other's views.
		if (showtype.equals("overtime")){
			inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.listview_item, null);		
			viewHolder = new taskViewHolder();

			viewHolder.title = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(viewHolder);
			
			String linkContent = list.get(position).get("title").toString();

			viewHolder.title.setText(linkContent);
			
			viewHolder.year = (TextView) convertView.findViewById(R.id.show_time);
			viewHolder.year.setText(list.get(position).get("day").toString());			
			
		} else if (showtype.equals("run")){
			inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.listview_item_run, null);
			viewHolder = new taskViewHolder();
			
			viewHolder.title = (TextView) convertView.findViewById(R.id.title);
			viewHolder.background = (RelativeLayout) convertView.findViewById(R.id.relative);
			convertView.setTag(viewHolder);
			
			String linkContent = list.get(position).get("title").toString();

			viewHolder.title.setText(linkContent);
			viewHolder.year = (TextView) convertView.findViewById(R.id.show_time);
			viewHolder.year.setText(list.get(position).get("day").toString());			
			viewHolder.s_timestamp = (TextView) convertView.findViewById(R.id.timestamp_s);
			// The timestamp is kept as text in the row so the click handler can read it back from
			// the view.
			viewHolder.s_timestamp.setText(((Long) list.get(position).get("timestamp")).toString());
			viewHolder.packet_id=(TextView) convertView.findViewById(R.id.packet_id);
			viewHolder.packet_id.setText(list.get(position).get("packet_id").toString());
			viewHolder.lefttime=(TextView) convertView.findViewById(R.id.lefttime);
			viewHolder.clock=(ImageView) convertView.findViewById(R.id.image_clock);
			viewHolder.userlist=(ImageView) convertView.findViewById(R.id.image_userlist);
			// indexOf with an empty creator returns 0, so rows with no creator take this first
			// style.
			if(userJID.indexOf(creator)>=0){
				// Whole days until the timestamp, truncated toward zero. Example: 36 hours ahead
				// is 129600000 ms, giving 1.5 and then 1, so the jingxingzhong drawable is used.
				// Twelve hours ahead, or any past time, gives 0 or less and the yanqi drawable.
				int total_day=(int)((start_timstamp-now_timstamp)/1000/24/60/60);
				if(total_day>0){
					viewHolder.background.setBackgroundResource(R.drawable.jingxingzhong02);
				}else{
					viewHolder.background.setBackgroundResource(R.drawable.yanqi02);
				}
				viewHolder.background.setPadding(15, 15, 15, 15);
				// ARGB 0x7f000000 is black at about half opacity; the other style uses opaque
				// white, 0xffffffff.
				viewHolder.title.setTextColor(0x7f000000);
				viewHolder.lefttime.setTextColor(0x7f000000);
				viewHolder.clock.setBackgroundResource(R.drawable.clock_gray);
			}else{
				int total_day=(int)((start_timstamp-now_timstamp)/1000/24/60/60);
				if(total_day>0){
					viewHolder.background.setBackgroundResource(R.drawable.jingxingzhong01);
				}else{
					viewHolder.background.setBackgroundResource(R.drawable.yanqi01);
				}
				viewHolder.background.setPadding(15, 15, 15, 15);
				viewHolder.title.setTextColor(0xffffffff);
				viewHolder.lefttime.setTextColor(0xffffffff);
				viewHolder.clock.setBackgroundResource(R.drawable.clock_white);
			}
			// Values are read from the clicked row's own views rather than by position. The
			// context must be a FlingTest, or the cast throws ClassCastException.
			convertView.setOnClickListener(new View.OnClickListener(){
	    		public void onClick(View v){
				Log.e("way1",v.toString());
				TextView s_title = (TextView) v.findViewById(R.id.title); 
				TextView s_timestamp = (TextView) v.findViewById(R.id.timestamp_s); 
				TextView s_packet_id=(TextView) v.findViewById(R.id.packet_id);
				((FlingTest)context).editTask(s_title.getText().toString(),s_timestamp.getText().toString(),s_packet_id.getText().toString());
				}
			});
			// Returning true consumes the long press, so the click listener does not also fire.
			// The row root must be a RelativeLayout for the cast.
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					mRelativeLayout=(RelativeLayout)v;
					String linkContent = ((TextView)mRelativeLayout.findViewById(R.id.title)).getText().toString();
					Log.e("way",linkContent);
					return true;
				}
  			});

			
		}else if (showtype.equals("run_s")){	
			inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.listview_item_run_s, null);			
			viewHolder = new taskViewHolder();
			
			viewHolder.title = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(viewHolder);

			String linkContent = list.get(position).get("title").toString();

			viewHolder.title.setText(linkContent);
			viewHolder.year = (TextView) convertView.findViewById(R.id.show_time);
			viewHolder.year.setText(list.get(position).get("day").toString());	
					
		}else if(showtype.equals("finish")){
			
			inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.listview_item_wait, null);			
			viewHolder = new taskViewHolder();
			
			viewHolder.title = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(viewHolder);
			
			String linkContent = list.get(position).get("title").toString();

			viewHolder.title.setText(linkContent);
			viewHolder.year = (TextView) convertView.findViewById(R.id.show_time);
			viewHolder.year.setText(list.get(position).get("day").toString());	
			
		}else if(showtype.equals("start")){
			
			inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.listview_item_start, null);
			viewHolder = new taskViewHolder();
			
			viewHolder.year = (TextView) convertView.findViewById(R.id.show_time);
			viewHolder.year.setText(list.get(position).get("day").toString());	
		}else if(showtype.equals("end")){
			
			inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.listview_item_end, null);
			viewHolder = new taskViewHolder();

			viewHolder.year = (TextView) convertView.findViewById(R.id.show_time);
			viewHolder.year.setText(list.get(position).get("day").toString());	
			
		}else if(showtype.equals("day")){
			
			// "day" rows get no text; add replaces such a placeholder when an entry is added at
			// its position.
			inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.listview_item_day, null);
			viewHolder = new taskViewHolder();

		}else if(showtype.equals("month")){
			
			inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.listview_item_month, null);			
			viewHolder = new taskViewHolder();

			viewHolder.year = (TextView) convertView.findViewById(R.id.show_time);
			viewHolder.year.setText(list.get(position).get("day").toString());
			
		}
		else {			
			// Unknown showtypes use the usual holder recycling, taking the holder from the
			// recycled view's tag.
			if (convertView == null) {
				inflater = LayoutInflater.from(parent.getContext());
				convertView = inflater.inflate(R.layout.listview_item, null);
				viewHolder = new taskViewHolder();

				viewHolder.title = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (taskViewHolder) convertView.getTag();
			}

			
		}
		return convertView;
	}

	/**
	 * Caches a row's child views. Which fields are set depends on the showtype branch; only "run"
	 * rows fill background, clock, userlist, lefttime and packet_id.
	 */
	static class taskViewHolder {
		public ImageView clock;
		public ImageView userlist;
		public TextView lefttime;
		public TextView title;
		public TextView month;
		public TextView year;
		public Button testb;
		public TextView s_timestamp;
		public RelativeLayout background; 
		public TextView packet_id;
	}

}
