/*
 * Shows a group note as a vertical timeline of days, with a horizontal strip of the room's members
 * above it. onCreate builds the room JID from the intent data and reads the admin flag, the note's
 * start and end dates and the saved tasks from content providers. Binding to XXService happens
 * whenever the window gains focus; the connection callback logs in if needed and rebuilds the
 * member strip. Pressing the add-task button and dragging over the list picks a timeline row by
 * walking the row heights. Releasing opens CreateTaskActivity, and onActivityResult then adds,
 * updates or deletes the task row, stores it in the notesub table and sends a work message through
 * the service.
 */
package com.example.projectmanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.syim.R;
import com.selrelio.activity.ChatActivity;
import com.selrelio.activity.CreateRoomActivity;
import com.selrelio.activity.CreateTaskActivity;
import com.selrelio.activity.RoomSetupActivity;
import com.selrelio.db.NoteProvider;
import com.selrelio.db.NotesubProvider;
import com.selrelio.db.WorkProvider;
import com.selrelio.db.WorkUserProvider;
import com.selrelio.service.IConnectionStatusCallback;
import com.selrelio.service.XXService;
import com.selrelio.util.L;
import com.selrelio.util.PreferenceUtils;
import com.selrelio.util.T;
import com.selrelio.util.TimeUtil;
import com.selrelio.util.XMPPHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * The activity is the touch listener for both the timeline list and the add-task button, the
 * list's pull-down listener, and the connection-status callback that it registers with the service
 * once bound.
 */
public class FlingTest extends Activity implements View.OnTouchListener, ScrollDisabledListView.OnPullDownListener, IConnectionStatusCallback{
	public static final String INTENT_EXTRA_USERNAME = FlingTest.class.getName()+ ".username";
	
    GridView gridView;
    LinearLayout overlay;
    TextView overlay1;
    /**
     * Account name from preferences, set in onCreate; used as the creator when a task is updated
     * and as the current user when room members are stored.
     */
    String userJId = "";
    /**
     * Read from the is_admin column in onCreate; 1 adds the "删除" entry to the member strip and is
     * passed on as the IS_ADMIN extra.
     */
    int isAdmin = 0;
    /**
     * Toggled by tapping the "删除" entry; while true, each real member's tile shows its delete
     * icon.
     */
    boolean startEdit = false;
    private TextView addTaskbutton;
    private Button btnNext;
    private Button btnPrev;
    private ContentResolver mContentResolver;
    private XXService mXxService;
    ImageAdapter mImageAdapter = null;
    /**
     * Backing list for ImageAdapter: member IDs first, then the pseudo entries "邀请" and, for
     * admins, "删除". Its size also sets the grid's column count and width.
     */
    List<String> user_array = new ArrayList<String>();
    List<String> data;
    
    /**
     * Timestamp of the row last found under the finger, or the first row's start time until then;
     * sent as task_start_date when a new task is created.
     */
    long nowDate = 0;
    /**
     * Note span in milliseconds, read in onCreate before getData runs; both stay 0 when the note
     * has no row.
     */
    long NoteStartDate = 0, NoteEndDate = 0;
    
    /**
     * Ascending creation order matters in getData: tasks are keyed by day, so when two tasks share
     * a day, the one created later overwrites the earlier one.
     */
    private static final String SORT_ORDER = "create_date ASC";
    String[] NOTESUB_QUERY = new String[] {
			"jid",
			"task_name",
			"create_date",
			"creator",
			"start_date",
			"pid",
			"transactor",
			"end_date", };
    
    String[] NOTE_QUERY = new String[] {
    		"jid",
			"alias",
			"start_date",
			"end_date", };
    
	private RelativeLayout mRelativeLayout;
	private Handler mHandler;
	private LongPressThread mLongPressThread;
	
	private GestureDetector mGestureDetector;
	private TimelineAdapter timelineAdapter;
	 
	/**
	 * Runs on each bind. It fills user_array first from the local cache, then asynchronously from
	 * the server.
	 */
	ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.e("way","onServiceConnected start");
			mXxService = ((XXService.XXBinder) service).getService();
			mXxService.registerConnectionStatusCallback(FlingTest.this);
			Log.e("way","Login prepare");
			// Logs in with the stored account, password and server when the bound service is not
			// yet authenticated.
			if(!mXxService.isAuthenticated()){
				String usr = PreferenceUtils.getPrefString(FlingTest.this, "account", "");
				String password = PreferenceUtils.getPrefString(FlingTest.this, "password", "");
				String serverId = PreferenceUtils.getPrefString(FlingTest.this, "server", "");
				mXxService.Login(usr , password, serverId);
			}
			Log.e("way","Login finished");
			if(mXxService != null && mImageAdapter != null){			
				// Cleared first because every focus gain binds again, so this callback can run
				// many times for one activity.
				user_array.clear();
				String[] NOTESUB_ROSTER_QUERY = new String[] {
						"jid",
						"user_jid", };
				Cursor cursor_tmp = mContentResolver.query(WorkUserProvider.CONTENT_URI, NOTESUB_ROSTER_QUERY, "jid = ?", new String[] { mWithJabberID.split("@")[0] }, null);
				cursor_tmp.moveToFirst();
				while (!cursor_tmp.isAfterLast()) {
					String uid = cursor_tmp.getString(cursor_tmp.getColumnIndex("user_jid"));
					String rid = cursor_tmp.getString(cursor_tmp.getColumnIndex("jid"));
					Log.e("way",rid + " "+ uid);
					user_array.add(uid);
					cursor_tmp.moveToNext();
				}
				cursor_tmp.close();		
				//通过openfire服务器获取群组成员,并更新到sqlite中，以后方便从本地直接获取列表
				new Thread(){
					public void run() {						
						 MultiUserChat mu = mXxService.getRoomConnect(mWithJabberID.split("@")[0],"");			
						try {
							Collection<Affiliate> memberList = mu.getMembers();
							if(memberList != null){
								Iterator<Affiliate> members = memberList.iterator();
								Affiliate a;
								while(members.hasNext()){
									a = members.next();
									if(mXxService.addWorkUserInfo(mWithJabberID.split("@")[0], a.getJid().split("@")[0], userJId)){
										final String member = a.getJid().split("@")[0];
										// the grid's list and columns change on the UI thread, the member before the pseudo entries
										mHandler.post(new Runnable() {
											public void run() {
												// The posted runnable runs on the main thread after
												// onServiceConnected has returned. By then "邀请" has
												// been appended below, so indexOf finds it.
												user_array.add(user_array.indexOf("邀请"), member);
												setGridView();
												mImageAdapter.notifyDataSetChanged();
											}
										});
									}
								}
							}
						} catch (Exception e) {
							// member list is optional; failures are ignored
						}
					}
				}.start();
				// Pseudo entries go after the cached members; ImageAdapter draws them as invite
				// and delete icons instead of heads.
				user_array.add("邀请");
				if(isAdmin == 1){
					user_array.add("删除");
				}
				// Resizes the grid to the new entry count before SetupImageList triggers a redraw.
				setGridView();
				mImageAdapter.SetupImageList(mXxService.getDownloadUserPic());
				Log.e("way","onServiceConnected");
			}
		}
		public void onServiceDisconnected(ComponentName componentName) {
			// After this, sendMessageIfNotNull returns null, so a new task cannot be created until
			// the service binds again.
			mXxService.unRegisterConnectionStatusCallback();
			mXxService = null;
		}
		
	};
		
	private String mWithJabberID = null;
	
	/**
	 * Lays the grid out as one horizontal row with one column per entry. Each entry takes 50 dp
	 * plus 4 dp of the total width. Example: 5 entries at density 2.0 give a width of 5*54*2 = 540
	 * px, with columns 100 px wide.
	 */
	private void setGridView() {
		int size = user_array.size();
		int length = 50;		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float density = dm.density;
		int gridviewWidth = (int) (size * (length + 4) * density);
		int itemWidth = (int) (length * density);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth, LinearLayout.LayoutParams.FILL_PARENT);
		gridView.setLayoutParams(params); 
		gridView.setColumnWidth(itemWidth); 
		gridView.setHorizontalSpacing(5); 
		gridView.setStretchMode(GridView.NO_STRETCH);
		gridView.setNumColumns(size); 
	}
	
	private void unbindXMPPService() {
		try {
			// Unbinding a connection that is not bound throws IllegalArgumentException, which is
			// only logged.
			unbindService(mServiceConnection);
		} catch (IllegalArgumentException e) {
			L.e("Service wasn't bound!");
		}
	}

	private void bindXMPPService() {
		Intent mServiceIntent = new Intent(this, XXService.class);
		// The room JID travels as the intent data to the service.
		Uri chatURI = Uri.parse(mWithJabberID);
		mServiceIntent.setData(chatURI);
		bindService(mServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}
	
	/**
	 * Binding follows window focus, so each focus gain rebinds the service and rebuilds the member
	 * strip.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			bindXMPPService();
		} else {
			unbindXMPPService();
		}
	}
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		// The data string is lowercased and suffixed with "@conference." and a server name
		// constant, so "Team1" becomes "team1@conference." followed by that name.
		mWithJabberID = getIntent().getDataString().toLowerCase();
		mWithJabberID += "@conference."+T.OPENFIRE_SERVERNAME;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.xh);
		
		// Created on the main thread, so runnables posted from the member-fetching thread update
		// the grid on the UI thread.
		mHandler = new Handler();
		mLongPressThread = new LongPressThread();
		userJId = PreferenceUtils.getPrefString(this, "account", "");
		mContentResolver = this.getContentResolver();
	    
	    gridView = (GridView) findViewById(R.id.head_pic_list);
		mImageAdapter = new ImageAdapter(this);
	    gridView.setAdapter(mImageAdapter);
	    
	    // isAdmin comes from the first matching work row in WORK_SORT_ORDER; with no row it stays
	    // 0.
	    Cursor cursor_tmp = mContentResolver.query(WorkProvider.CONTENT_URI, WORK_QUERY, "alias = ? ", new String[]{mWithJabberID.split("@")[0]}, WORK_SORT_ORDER);
		if (cursor_tmp.moveToFirst()) {
			isAdmin = cursor_tmp.getInt(cursor_tmp.getColumnIndex("is_admin"));
		}
		cursor_tmp.close();

		// When no note row exists, both dates stay 0 and getData builds only the start and end
		// rows.
		Cursor cursor = mContentResolver.query(NoteProvider.CONTENT_URI, NOTE_QUERY, "jid = ?", new String[] {	mWithJabberID.split("@")[0]}, null);
		if (cursor.moveToFirst()) {				
			String jid = cursor.getString(cursor.getColumnIndex("jid"));
			NoteStartDate = cursor.getLong(cursor.getColumnIndex("start_date"));
			NoteEndDate = cursor.getLong(cursor.getColumnIndex("end_date"));
			String s = "";
			String e = "";
			// The formatted labels are only logged here; getData formats them again.
			if(NoteStartDate > 0 ){
				s = TimeUtil.getDate(NoteStartDate);
				e = TimeUtil.getDate(NoteEndDate);
			}
			Log.e("task", "jid:"+jid+" startDate:"+NoteStartDate+" endDate:"+NoteEndDate+" s:"+s+" e:"+e);
		}
		cursor.close();
	    
	    ImageButton editBtn = (ImageButton) findViewById(R.id.search_user_btn);
	    // Opens CreateRoomActivity for this room with CREATE_NOTE set and the admin flag as the
	    // string "0" or "1".
	    editBtn.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View arg0) {
			String jid = mWithJabberID;
			Uri userNameUri = Uri.parse(jid);			
			Intent toChatIntent = new Intent(FlingTest.this, CreateRoomActivity.class);
			toChatIntent.setData(userNameUri);
			toChatIntent.putExtra(ChatActivity.INTENT_EXTRA_USERNAME,XMPPHelper.splitJidAndServer(jid));
			toChatIntent.putExtra("CREATE_NOTE", "TRUE");
			toChatIntent.putExtra("IS_ADMIN",isAdmin+"");
			startActivity(toChatIntent);
	}});

	addTaskbutton = (TextView)findViewById(R.id.rightbuttom);
	btnPrev = (Button)findViewById(R.id.btnPrev);
	btnNext = (Button)findViewById(R.id.btnNext);

	String note_name = getIntent().getStringExtra("NOTENAME");
	TextView current_user_t = (TextView)findViewById(R.id.current_user_t);
	// Only the part before the first underscore is shown; for example "plan_a" shows "plan".
	current_user_t.setText(note_name.split("_")[0]);
	
	initViews();
	
	listView =  (ScrollDisabledListView) findViewById(R.id.listView1); 
	listView.setDividerHeight(0);
    	
	// getData must run after the note dates have been read above, because its rows span
	// NoteStartDate to NoteEndDate.
	timelineAdapter = new TimelineAdapter(FlingTest.this,getData());
	Log.e("way", "new TimelineAdapter finished");
    listView.setAdapter(timelineAdapter);
    // The activity's onTouch receives the list's move and up events; it uses them to track the
    // drag that picks a row.
    listView.setOnTouchListener(this);
    listView.setLongClickable(true);
    listView.setHorizontalScrollBarEnabled(false);
	listView.setVerticalScrollBarEnabled(false);
	listView.setOnPullDownListener(this); 

	// The button's touch events start the add-task drag in onTouch.
	addTaskbutton.setOnTouchListener(this);
	addTaskbutton.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View arg0) {
			addTask = true;
			listView.setLongPress(true);
			}});
    
    btnPrev.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Scrolls by (first visible position + 10) pixels over 1000 ms; for example 13 px
				// when row 3 is first.
				listView.post(new Runnable() {
					@SuppressLint("NewApi")
					public void run() { 
						int y = listView.getFirstVisiblePosition();
						now_pos++;
						now_pos = y + 10;
						listView.smoothScrollBy(now_pos, 1000);
					}; 
				}); 
			}});
    
    btnNext.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View arg0) {
			showNextView();
		}});
    
    // Each overlay update removes the pending hide and posts a new one, so the overlay disappears
    // 1.5 s after the last update.
    overlayThread = new OverlayThread();
    handler_letter = new Handler();	    
    overlay1 = (TextView)findViewById(R.id.textView13);
    overlay = (LinearLayout)findViewById(R.id.textView14);
    overlay.setVisibility(View.INVISIBLE);
    initOverlay();
    
    RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) overlay.getLayoutParams();
    // The overlay starts 100 dp below the top; later moves reposition it by setting topMargin.
    lps.topMargin = NetUtil.dip2px(this, 100);
    overlay.setLayoutParams(lps); 	        
		Log.e("way", "------------------------2s");
	}
    private void initOverlay() {
    	LayoutInflater inflater = LayoutInflater.from(this);   
     WindowManager.LayoutParams lp = 
    		 new WindowManager.LayoutParams(   
                 WindowManager.LayoutParams.WRAP_CONTENT,   
                 WindowManager.LayoutParams.WRAP_CONTENT,   
                 WindowManager.LayoutParams.TYPE_APPLICATION,
                 WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, //设置不能获取焦点   
                 PixelFormat.RGB_888);   
     WindowManager wm =  (WindowManager) getSystemService(WINDOW_SERVICE);		
	}
	/**
	 * Scroll step chosen by onRefresh and onMore from how close the finger is to the list's edge.
	 */
	private int movestep = 10;

    private ScrollDisabledListView listView = null;
	private int now_pos = 0;
	/**
	 * Cleared whenever a press ends, in onTouch or in onPressMoveUp.
	 */
	private boolean isLongPress = false;
    
    OverlayThread overlayThread;
    Handler handler_letter;
    
    /**
     * Logs the title text of mRelativeLayout when that layout is set.
     */
    public class LongPressThread implements Runnable {

		@Override
		public void run() {
			if( mRelativeLayout != null){
				TextView id = (TextView) mRelativeLayout.findViewById(R.id.title);
				Log.e("way", id.getText().toString());
			}
		}
	}
	
    /**
     * Posted through handler_letter with a delay to hide the overlay.
     */
    public class OverlayThread implements Runnable {
    	@Override
    	public void run() {
    		overlay.setVisibility(View.INVISIBLE);
    	}
    }
    
    public void showPreviousView() {  
    }

    public void showNextView() {  	
    }
	
	/**
	 * SimpleDateFormat fills the missing year with 1970, which is not a leap year, so one day
	 * after "02/28" gives "03/01". The result keeps the "MM/dd" form.
	 */
	public static String getDateStr(String day, int dayAddNum) { 
		  SimpleDateFormat df = new SimpleDateFormat("MM/dd"); 
		  Date nowDate = null;
		try {
			nowDate = df.parse(day);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		  Date newDate2 = new Date(nowDate.getTime() + dayAddNum*24*60*60*1000); 
		  SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd");
		  String dateOk = simpleDateFormat.format(newDate2);
		  return dateOk; 
	}
	
    /**
     * Parses the "yyyy-MM-dd" dates that CreateTaskActivity returns, in onActivityResult and
     * editTask.
     */
    DateFormat sd_yyyy_mm_dd = new SimpleDateFormat("yyyy-MM-dd");
    DateFormat sdfall = new SimpleDateFormat("MM-dd HH:mm:ss");
    
    /**
     * One stored task as getData reads it, kept in a map keyed by its day string.
     */
    class TaskInfo{
  		String task_name;
  		long start_date;
  		String packet_id;
      	String creator;
      	String transactor;
      	
  		public String getCreator() {
			return creator;
		}
		public void setCreator(String creator) {
			this.creator = creator;
		}
		public String getTransactor() {
			return transactor;
		}
		public void setTransactor(String transactor) {
			this.transactor = transactor;
		}
		public String getTask_name() {
			return task_name;
		}
		public void setTask_name(String task_name) {
			this.task_name = task_name;
		}
		public long getStart_date() {
			return start_date;
		}
		public void setStart_date(long start_date) {
			this.start_date = start_date;
		}
		public String getPacket_id() {
			return packet_id;
		}
		public void setPacket_id(String packet_id) {
			this.packet_id = packet_id;
		}
    }
    
	/**
	 * Builds the adapter rows: a "start" row, one row per day after the start, and a "month"
	 * header before each day whose label ends in "01". A day becomes a "run" row when a task is
	 * stored on it, and the list ends with one "end" row. Example: a three-day span crossing into
	 * a new month gives start, day, month, day, day, end.
	 */
	private List<Map<String, Object>> getData(){
		String task_date = "";
    	HashMap<String, TaskInfo> addTask = new HashMap<String, TaskInfo>();
    	// Matches on the full room JID, the same value addTaskToNote stores in the jid column.
    	Cursor cursor = mContentResolver.query(NotesubProvider.CONTENT_URI, NOTESUB_QUERY, "jid = ?", new String[] { mWithJabberID }, SORT_ORDER);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String task_name = cursor.getString(cursor.getColumnIndex("task_name"));
			long dateMilliseconds = cursor.getLong(cursor.getColumnIndex("start_date"));
			String packet_id = cursor.getString(cursor.getColumnIndex("pid"));
			// Both the task keys here and the lookup in the loop use TimeUtil.getYYYYMMDD, so a
			// task matches a row only when both fall on the same day.
			task_date = TimeUtil.getYYYYMMDD(dateMilliseconds);
			Log.e("task", "task_name:"+task_name+" packet_id:"+packet_id);
			TaskInfo mTaskInfo = new TaskInfo();
			mTaskInfo.setPacket_id(packet_id);
			mTaskInfo.setStart_date(dateMilliseconds);
			mTaskInfo.setTask_name(task_name);
			mTaskInfo.setCreator(cursor.getString(cursor.getColumnIndex("creator")));
			mTaskInfo.setTransactor(cursor.getString(cursor.getColumnIndex("transactor")));
			addTask.put(task_date, mTaskInfo);
			
			cursor.moveToNext();
		}
		cursor.close();
        
    	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    	
    	String s = "";
		String e = "";
		if(NoteStartDate > 0 ){
			s = TimeUtil.getDate(NoteStartDate);
			e = TimeUtil.getDate(NoteEndDate);
		}
		
		// Integer division drops partial days; a span of 3.5 days gives total_day = 3, so three
		// day rows are built.
		int total_day = (int)((NoteEndDate - NoteStartDate)/1000/24/60/60);
		Log.e("task", "total_day:"+total_day);

	    long start_timestamp = NoteStartDate;
		
		String day = s;
        Map<String, Object> map = new HashMap<String, Object>(); 
        map.put("title", "这是第"+1+"行测试数据"); 
        map.put("day", day);  
        map.put("showtype", "start"); 
        map.put("timestamp", new Long(start_timestamp));
        map.put("creator", "");
        map.put("transactor", "");
        // Seeds nowDate with the note start, so a drag that never lands on a row still sends a
        // start date.
        nowDate = (Long)map.get("timestamp");
        list.add(map);      
        
        int k = 0;
        
        // Each pass moves forward one day first, so the day rows cover start+1 through
        // start+total_day days, not the start day itself.
        for(int i = 0; i< total_day;i++){
	        map = new HashMap<String, Object>(); 
	        map.put("title", "这是第"+k+"行测试数据"); 
	        
	        // Advances start_timestamp by 86,400,000 ms and takes the "MM/dd" label from it, so
	        // a leap year's February 29 gets its own row.
	        start_timestamp += 24*3600*1000;
	        day = TimeUtil.getDate(start_timestamp);
	        String d_all = TimeUtil.getYYYYMMDD(start_timestamp);
	        // first day of a month gets an extra month header row
	        if (day.endsWith("01")) { 
	        	// The month header is a row of its own, added before the day row.
	        	Map<String, Object> month = new HashMap<String, Object>(); 
	            month.put("title", "这是第"+k+"行测试数据"); 
	            // Header text is the timestamp's year, "年", the label's part before '/', and "月".
	            month.put("day", new SimpleDateFormat("yyyy").format(new Date(start_timestamp))+"年"+day.split("/")[0]+"月");  
	            month.put("showtype", "month"); 
	            month.put("timestamp", new Long(start_timestamp));
	            list.add(month);
	            k++;
	        }      
	        map.put("day", day);        
	        map.put("showtype", "day"); 
	        map.put("timestamp", new Long(start_timestamp));
	        
	        // A stored task turns the day row into a "run" row carrying its name, packet id,
	        // creator and transactor; otherwise the title stays a placeholder.
	        if (addTask.get(d_all) != null) { 
	        	TaskInfo nTaskInfo = addTask.get(d_all); 
	            map.put("title", nTaskInfo.getTask_name());  
	            map.put("showtype", "run");  
	            map.put("packet_id", nTaskInfo.getPacket_id());  
	            map.put("creator", nTaskInfo.getCreator());
	            map.put("transactor", nTaskInfo.getTransactor());
	        }  
	        list.add(map); 
	        k++;
        }
        
        for(int i = 0; i< 1;i++){
	        map = new HashMap<String, Object>(); 
	        map.put("title", "这是第"+k+"行测试数据"); 
	        map.put("day", e);  
	        map.put("showtype", "end"); 
	        // The end row is labelled with the note's end date but stamped with the last day row's
	        // time; for a 3.5-day span that is start plus 3 days.
	        map.put("timestamp", new Long(start_timestamp));
	        list.add(map);
	        k++;
        }
        
        return list;  
    }



	private void initViews() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();		
		// Focus loss has already unbound the service, so unbinding happens here only while the
		// window still has focus.
		if (hasWindowFocus()) {
			unbindXMPPService();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bool;
		// Back finishes the activity and returns true, so the key is consumed.
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			finish();
			bool=true;
		}else{
			bool=super.onKeyDown(keyCode, event);
		}		
		return bool;
	}

	/**
	 * Label of the row under the finger during a drag, built as "day nowpos pos"; onActivityResult
	 * keeps only its first space-separated token. Reset to "" when a drag starts.
	 */
	private String startdate = "";
	/**
	 * True from the add-task button's down event until the next up event, which then opens
	 * CreateTaskActivity.
	 */
	private boolean addTask = false;
	/**
	 * Acts only on request 10002 with RESULT_OK and "return" equal to "ok". A non-null packet_id
	 * means delete or edit; a null packet_id means create.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 10002) {
        	Log.e("setuproom", "return");
			String r = data.getStringExtra("return");
			if(r != null && r.equals("ok")){
				
				String task_name = data.getStringExtra("task_name");
				String task_date = data.getStringExtra("task_date");	
				String user_list = data.getStringExtra("user_list");
				String packet_id = data.getStringExtra("packet_id");
				String action_type = data.getStringExtra("action_type");
				

				if (packet_id != null) {
					int i;
					// Finds the row holding this packet id; when none matches, i ends equal to
					// getCount().
					for (i = 0; i < timelineAdapter.getCount(); i++) {
						HashMap<String, Object> map1 = (HashMap<String, Object>) timelineAdapter.get(i);
						if (map1.get("packet_id") != null) {
							String packetid = map1.get("packet_id").toString();
							if (packetid.equals(packet_id)) {
								break;
							}
						}
					}
					int now_pos = i;
					
					// Delete removes the notesub row, the adapter row and then sends a "删除工作"
					// message with type "work/del".
					if (action_type != null && action_type.equals("del")) {
						mContentResolver.delete(NotesubProvider.CONTENT_URI,
								"pid = ?", new String[] { packet_id });
						timelineAdapter.remove(null, now_pos);
						sendMessageIfNotNull("删除工作|" + task_date + "|" + user_list + "|" + task_name
								+ "|" + packet_id, "work/del");
						timelineAdapter.notifyDataSetChanged();
						return;
					}
				}			
				
				HashMap<String, Object> map = new HashMap<String, Object>();
				HashMap<String, Object> item_map = (HashMap<String, Object>) timelineAdapter.get(this.selectPos);
				String day = item_map.get("day").toString();
				
				long start = 0;
				try {
					// Start time of the task day; it stays 0 when task_date does not parse.
					start = sd_yyyy_mm_dd.parse(task_date).getTime();
				} catch (Exception e) {
					// an unparsable date leaves start at 0
				}
				map.put("title", task_name);
				// For a new task the row's day is the first token of startdate, for example "03/05
				// 240 215" gives "03/05"; an edit replaces it with the existing row's day below.
				map.put("day", startdate.split(" ")[0]);
				map.put("showtype", "run");
				map.put("timestamp", new Long(start));
				if (packet_id != null) {
					int now_pos;
					for (now_pos = 0; now_pos < timelineAdapter.getCount(); now_pos++) {
						HashMap<String, Object> map1 = (HashMap<String, Object>) timelineAdapter.get(now_pos);
						if (map1.get("packet_id") != null) {
							String packetid = map1.get("packet_id").toString();
							if (packetid.equals(packet_id)) {
								break;
							}
						}
					}
					
					map.put("packet_id", packet_id);
					map.put("day", timelineAdapter.get(now_pos).get("day"));
					// The stored row is matched by pid; status and type go in as 0, and start and
					// end dates both become the parsed day.
					updateTaskToNote(mWithJabberID, task_name, 0, start, 0,
							userJId, packet_id);
					// The edited task replaces the row at the found position, keeping its day.
					timelineAdapter.remove(map, now_pos);
					
					sendMessageIfNotNull("修改工作|" + task_date + "|" + user_list
							+ "|" + task_name + "|" + packet_id, "work/update");
				} else {
					// A new task is sent first; the returned packet id keys both the stored row
					// and the adapter row.
					String packetid = sendMessageIfNotNull("添加工作|" + task_date + "|"
							+ userJId + "|" + task_name + "|" + user_list,
							"work/create");
					if (packetid != null) {
						addTaskToNote(mWithJabberID, task_name, 0, start, 0,
								mXxService.getNowUser().split("@")[0], packetid,
								user_list);
					} else {
						// If the send returns null, nothing is stored or shown.
						Toast.makeText(this, "创建任务失败!!!", Toast.LENGTH_LONG).show();
						return;
					}
					map.put("packet_id", packetid);
					// The row is added to the adapter only when the task was sent, with its packet
					// id.
					timelineAdapter.add(map, selectPos);
				}
				timelineAdapter.notifyDataSetChanged();

			}
        }
    }
	
	/**
	 * Index of the row last found under the finger; a newly created task row is inserted at this
	 * position.
	 */
	private int selectPos = 0;
	/**
	 * True only when the pointer stayed within 10 px on both axes and was held at least
	 * longPressTime. Example: a move of (6, -8) held 600 ms with longPressTime 500 gives true; an
	 * 11 px move gives false.
	 */
	static boolean isLongPressed(float lastX, float lastY, float thisX,
            float thisY, long lastDownTime, long thisEventTime,
            long longPressTime) {
        float offsetX = Math.abs(thisX - lastX);
        float offsetY = Math.abs(thisY - lastY);
        long intervalTime = thisEventTime - lastDownTime;
        if (offsetX <= 10 && offsetY <= 10 && intervalTime >= longPressTime) {
                return true;
        }
        return false;
	}
	
	/**
	 * Opens CreateTaskActivity with request 10002 and the task's packet_id, so its result goes
	 * through the edit or delete path in onActivityResult.
	 */
	public void editTask(String title,String nowDate,String packet_id){
    	Uri userNameUri = Uri.parse(mWithJabberID);	
		Intent toChatIntent = new Intent(this, CreateTaskActivity.class);
		toChatIntent.setData(userNameUri);
		toChatIntent.putExtra(ChatActivity.INTENT_EXTRA_USERNAME, mWithJabberID);
		
		long start = 0;
		try {
			start = sd_yyyy_mm_dd.parse(nowDate).getTime();
		} catch (Exception e) {
			// an unparsable date leaves start at 0
		}
		
		// new Long needs a decimal string such as "86400000"; any other text throws
		// NumberFormatException here.
		toChatIntent.putExtra("task_start_date", new Long(nowDate));
		toChatIntent.putExtra("packet_id", packet_id);
		toChatIntent.putExtra("title", title);
		startActivityForResult(toChatIntent, 10002);
    }
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The !addTask guard stops a repeated down event from clearing a selection already in
			// progress.
			if (!addTask && v.getId() == R.id.rightbuttom) {
				addTask = true;
				listView.setLongPress(true);
				startdate = "";
			}			
		}
		// Release after arming disarms the drag and opens CreateTaskActivity with nowDate from the
		// last row hit.
		if (event.getAction() == MotionEvent.ACTION_UP && addTask) {
			addTask = false;
			isLongPress = false;
			listView.setLongPress(false);		
			Log.e("长按结束", "" + new Date());
			overlay1.setText("选择时间：" + (int)event.getY());
			overlay.setVisibility(View.VISIBLE);
			handler_letter.removeCallbacks(overlayThread);
			handler_letter.postDelayed(overlayThread, 1500);
			
			Uri userNameUri = Uri.parse(mWithJabberID);	
			Intent toChatIntent = new Intent(FlingTest.this, CreateTaskActivity.class);
			toChatIntent.setData(userNameUri);
			toChatIntent.putExtra(ChatActivity.INTENT_EXTRA_USERNAME, mWithJabberID);
			toChatIntent.putExtra("task_start_date", new Long(this.nowDate));
		
			startActivityForResult(toChatIntent, 10002);	
		   
		}
		// A long press started elsewhere ends here; it only updates the overlay and logs.
		if (event.getAction() == MotionEvent.ACTION_UP && isLongPress) {
			isLongPress = false;
			listView.setLongPress(false);		
			Log.e("长按结束", "" + new Date());
			overlay1.setText("选择时间：" + (int)event.getY());
			overlay.setVisibility(View.VISIBLE);
			handler_letter.removeCallbacks(overlayThread);
			handler_letter.postDelayed(overlayThread, 1500);
			
			if (event.getY() < 100 && event.getX() <= 100) {
				Log.e("长按结束在制定范围", "" + new Date());
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE && addTask) {
			RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) overlay.getLayoutParams();
			lps.topMargin = (int) event.getY() + 100;
			// The overlay follows the finger, sitting 100 px above the raw screen Y.
			lps.topMargin = (int) event.getRawY() - 100;
			overlay.setLayoutParams(lps); 

			// Finger position in dp, less 20; for example raw Y 600 px at density 2 gives 300 - 20
			// = 280.
			int nowpos = px2dip(this,(int)event.getRawY()) - 20;
			int firstItemPosition = listView.getFirstVisiblePosition();

			startdate = "" + lps.topMargin;	
			startdate = "";		
			// walk the visible rows by their bar heights to find the row under the finger
			int pos = 55;
			for (int i = firstItemPosition; i < timelineAdapter.getCount(); i++) {
				HashMap<String, Object> map = (HashMap<String, Object>) timelineAdapter.get(i);
				String showtype = map.get("showtype").toString();
				int barheight = 0;
				if (showtype.equals("start")) {
					barheight = 35;
				} else if (showtype.equals("end")) {
					barheight = 35;
				} else if (showtype.equals("day")) {
					barheight = 10;
				} else if (showtype.equals("month")) {
					barheight = 13;
				} else if (showtype.equals("run_s")) {
					barheight = 86;
				}else {
					barheight = 94;
				}
				if (pos < nowpos && nowpos <= pos + barheight) {
					selectPos = i;
					
					startdate = map.get("day").toString() + " " + (nowpos)
									+ " " + pos;
					
					// The hit row's timestamp becomes the start date of a task created on release.
					nowDate = (Long)map.get("timestamp");
					if (showtype.equals("month")) {
						startdate = startdate;
					} else if (showtype.equals("run_s")) {
						startdate = startdate;
					} else {				
						startdate = startdate;					
					}
					break;
				}
				pos = pos + barheight;
			}
			
			overlay1.setText(startdate);
			overlay.setVisibility(View.VISIBLE);
			handler_letter.removeCallbacks(overlayThread);
			handler_letter.postDelayed(overlayThread, 1500);
			
			int y = (int)event.getY();
			// Near the top (y under 200) or bottom (y over 1000) of the list, the auto-scroll
			// hooks are called.
			if (y < 200) {
				onRefresh(event);
			} else if (y > 1000) {
				onMore(event);
			}
		}

		// the add-task button's touches are all handled here, so no click follows and arms it again
		return v.getId() == R.id.rightbuttom || super.onTouchEvent(event);
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * A horizontal swipe over 100 px picks the view; for example from x 50 to x 200 is +150 and
	 * calls showNextView.
	 */
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		if(arg1.getX() - arg0.getX() > 100){//从左向右滑动（左进右出）
			showNextView();
			}else if(arg0.getX() - arg1.getX() > 100){//从右向左滑动（右进左出）
			showPreviousView();
			}
		
		return false;
	}

	public void onLongPress(MotionEvent e) {
		Log.e("长按", "" + new Date());
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float arg2,
			float arg3) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public void onRefresh(MotionEvent ev) {
		// auto-scroll while dragging is switched off
		boolean getSrc = false;
		if(getSrc){
			Log.e("onRefresh",listView.getFirstVisiblePosition()+"");
			
			int x = listView.getScrollX();
			int y1 = listView.getScrollY();
			int y = (int)ev.getY();
			movestep = 10;
			// The step grows near the top edge: y 65 gives 160, y 95 gives 50, and y 150 keeps 10.
			if(y < 70){
				movestep = 160;
			}else if(y < 80){
				movestep = 110;
			}else if(y < 90){
				movestep = 70;
			}else if(y < 100){
				movestep = 50;
			}	
			
			listView.post(new Runnable() {
				@SuppressLint("NewApi")
				public void run() { 
					int y = listView.getFirstVisiblePosition();
					now_pos++;
					now_pos=y + 1;
					now_pos=y - movestep;
				}; 
			}); 
		}
		
	}
	
	@Override
	public void onMore(MotionEvent ev) {
		// auto-scroll while dragging is switched off
		boolean getSrc = false;
		if(getSrc){
			
			int x = listView.getScrollX();
			int y1 = listView.getScrollY();
			int y = (int)ev.getY();
			movestep = 10;
			// The step grows near the bottom: y 1050 gives 90, y 1005 gives 50, and y 1000 keeps
			// 10.
			if(y > 1100){
				movestep = 150;
			}else if(y > 1080){
				movestep = 130;
			}else if(y > 1060){
				movestep = 110;
			}else if(y > 1040){
				movestep = 90;
			}else if(y > 1020){
				movestep = 70;
			}else if(y > 1000){
				movestep = 50;
			}	
			
			listView.post(new Runnable() {
				@SuppressLint("NewApi")
				public void run() { 
					int y = listView.getFirstVisiblePosition();
					now_pos++;
					now_pos=y + 1;
					now_pos=y + movestep;
				}; 
			}); 
			
		}
		
	}
	@Override
	public void onPressMove() {
		
	}

	/**
	 * Moves the overlay to the finger's Y and shows that margin as text, then restarts the 1.5 s
	 * hide.
	 */
	@Override
	public void onPressMove(MotionEvent ev) {

		RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) overlay.getLayoutParams();
		lps.topMargin = (int)ev.getY();
		overlay.setLayoutParams(lps); 	
		overlay1.setText(new Integer(lps.topMargin).toString());
		overlay.setVisibility(View.VISIBLE);
		handler_letter.removeCallbacks(overlayThread);
		handler_letter.postDelayed(overlayThread, 1500);
	}

	/**
	 * Ends a list long press, mirroring the isLongPress release branch in onTouch.
	 */
	@Override
	public void onPressMoveUp(MotionEvent ev) {
		
		isLongPress = false;
		listView.setLongPress(false);		
		Log.e("长按结束", "" + new Date());
		overlay1.setText("选择时间：" + (int)ev.getY());
		overlay.setVisibility(View.VISIBLE);
		handler_letter.removeCallbacks(overlayThread);
		handler_letter.postDelayed(overlayThread, 1500);
		
		if (ev.getY() < 100 && ev.getX() <= 100) {
			Log.e("长按结束在制定范围", "" + new Date());
		}
		
		
	}
	
	/**
	 * Rounds half up for positive values: 601 px at density 2 gives (int)(300.5 + 0.5) = 301.
	 */
	public static int px2dip (Context context, float pxValue) {
	    final float scale = context.getResources ().getDisplayMetrics ().density;
	    return (int) (pxValue / scale + 0.5f);

	}

	/**
	* 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	*/
	public static int dip2px (Context context, float dpValue) {
	    // For example 100 dp at density 1.5 gives (int)(150 + 0.5) = 150 px.
	    final float scale = context.getResources ().getDisplayMetrics ().density;
	    return (int) (dpValue * scale + 0.5f );
	}

	/**
	 * Required by IConnectionStatusCallback; connection changes are not acted on here.
	 */
	@Override
	public void connectionStatusChanged(int connectedState, String reason) {
		
	}

	@Override
	public void sendfileStatusChanged(int operateType, String fileName,
			String packetId, int rate) {
		
	}
	
	/**
	 * Stores a new task in the notesub table with its start and end both set to ts, and returns
	 * the inserted row's URI.
	 */
	private Uri addTaskToNote(String note_JID,String task_name,int task_status,long ts,int task_type,String admin_jid,String packet_id,String transactor){
		ContentValues values = new ContentValues();

		values.put("jid", note_JID);
		values.put("task_name", task_name);
		values.put("task_status", task_status);
		values.put("task_type", task_type);
		values.put("start_date", ts);
		values.put("end_date", ts);
		values.put("creator", admin_jid);
		values.put("pid", packet_id);
		values.put("transactor", transactor);

		// 添加到笔记表
		Uri returnUri = mContentResolver.insert(NotesubProvider.CONTENT_URI, values);

		return returnUri;
	}
	
	/**
	 * Rewrites the notesub rows whose pid matches, leaving transactor untouched, and returns the
	 * number of rows changed.
	 */
	private int updateTaskToNote(String note_JID,String task_name,int task_status,long ts,int task_type,String admin_jid,String packet_id){
		ContentValues values = new ContentValues();

		values.put("jid", note_JID);
		values.put("task_name", task_name);
		values.put("task_status", task_status);
		values.put("task_type", task_type);
		values.put("start_date", ts);
		values.put("end_date", ts);
		values.put("creator", admin_jid);
		values.put("pid", packet_id);

		int returnInt = mContentResolver.update(NotesubProvider.CONTENT_URI, values, "pid = ?", new String[] { packet_id });

		return returnInt;
	}
	
	/**
	 * Returns null while the service is unbound; otherwise returns what sendWorkMessage1 returns,
	 * which callers treat as the packet id.
	 */
	private String sendMessageIfNotNull(String message,String operation_type) {
		if (mXxService != null) {
			return mXxService.sendWorkMessage1(mWithJabberID, message, operation_type,true);
		}
		return null;
	}

	@Override
	public void downloadPic(String result) {
	}

	/**
	 * Builds a holder for the inflated tile and wires its delete icon and head picture.
	 */
	private RoomSetupActivity.GroupHeadViewHolder buildHolder(View convertView) {
		RoomSetupActivity.GroupHeadViewHolder holder = new RoomSetupActivity.GroupHeadViewHolder();

		holder.username = (TextView) convertView
				.findViewById(R.id.group_user_name);
		holder.headpicView = (ImageView) convertView
				.findViewById(R.id.group_user_image);
		holder.deleteUserView = (ImageView) convertView
				.findViewById(R.id.delete_user_iv);
		holder.deleteUserView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The tile's grandparent view holds the name field, so the tap handlers depend on
				// that nesting in task_user_item.
				View parentView = (View) v.getParent().getParent();

				TextView u = (TextView) parentView
						.findViewById(R.id.group_user_name);

				String username = u.getText().toString();
				// Pseudo entries cannot be removed; a real member is dropped from the strip and
				// kicked from the room through the service.
				if (username != null && !username.equals("邀请")
						&& !username.equals("删除")) {
					user_array.remove(username);
					mXxService.kickUserFromRoom(new String[] { username }, "不知道", mWithJabberID, 0L);
					mImageAdapter.notifyDataSetChanged();
				}
			}
		});

		holder.headpicView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View parentView = (View) v.getParent().getParent();
				
				TextView u = (TextView) parentView
						.findViewById(R.id.group_user_name);
				String username = u.getText().toString();
				//invite
				if (username != null && username.equals("邀请")) {
					Uri userNameUri = Uri.parse(mWithJabberID);
					Intent toChatIntent = new Intent(FlingTest.this,CreateRoomActivity.class);
					toChatIntent.setData(userNameUri);					
					toChatIntent.putExtra(ChatActivity.INTENT_EXTRA_USERNAME,XMPPHelper.splitJidAndServer(mWithJabberID));
					startActivity(toChatIntent);
				} else if (username != null && username.equals("删除")) {
					// Flips edit mode; the redraw shows or hides the delete icons.
					if (startEdit) {
						startEdit = false;
					} else {
						startEdit = true;
					}
					mImageAdapter.notifyDataSetChanged();
				}
			}
		});
		return holder;
	}
    
	/**
	 * Draws user_array as tiles: invite and delete icons for the pseudo entries, and a head
	 * picture plus name for each member.
	 */
	@SuppressWarnings("deprecation")
	private class ImageAdapter extends BaseAdapter {

		private Context mContext;
		private Map<String, Drawable> userpic = null;

		public ImageAdapter(Context context) {
			mContext = context;
		}

		/**
		 * Stores the picture map looked up in getView by user name, then redraws.
		 */
		public void SetupImageList(Map<String, Drawable> faceList) {
			userpic = faceList;
			notifyDataSetChanged();
		}

		public int getCount() {
			return user_array.size();
		}

		public Object getItem(int position) {
			return user_array.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RoomSetupActivity.GroupHeadViewHolder mGroupHeadViewHolder;

			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.task_user_item, null);

				mGroupHeadViewHolder = buildHolder(convertView);

				convertView.setTag(mGroupHeadViewHolder);
			} else {

				mGroupHeadViewHolder = (RoomSetupActivity.GroupHeadViewHolder) convertView
						.getTag();
			}
			
			String user_name = (String) getItem((int) position);

			mGroupHeadViewHolder.username.setText(user_name);

			if (user_name != null && user_name.equals("邀请")) {
				mGroupHeadViewHolder.headpicView.setImageResource(R.drawable.qy_h);
				mGroupHeadViewHolder.username.setVisibility(View.GONE);
			} else if (user_name != null && user_name.equals("删除")) {
				mGroupHeadViewHolder.headpicView.setImageResource(R.drawable.del_h);
				mGroupHeadViewHolder.username.setVisibility(View.GONE);
			} else {
				// Looks up the member's picture by name; userpic is set by SetupImageList in
				// onServiceConnected.
				Drawable d = userpic.get(user_name);
				if (d == null) {
					mGroupHeadViewHolder.headpicView.setImageResource(R.drawable.head_c);
					
					mGroupHeadViewHolder.username.setVisibility(View.VISIBLE);
				} else {
					mGroupHeadViewHolder.headpicView.setImageResource(R.drawable.head_c);
					mGroupHeadViewHolder.username.setVisibility(View.VISIBLE);
				}
			}

			// Delete icons appear only in edit mode, and never on the pseudo entries.
			if (startEdit) {
				if (user_name != null
						&& (user_name.equals("邀请") || user_name.equals("删除"))) {
					mGroupHeadViewHolder.deleteUserView.setVisibility(View.GONE);
				} else {
					mGroupHeadViewHolder.deleteUserView.setVisibility(View.VISIBLE);
				}
			} else {
				mGroupHeadViewHolder.deleteUserView.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	private class QuickWayListener implements
		AdapterView.OnItemLongClickListener {

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
	            long arg3) {
		// Returning false leaves the long click unconsumed.
		return false;
	}

	
}
	/**
	 * Columns for the onCreate lookup; only is_admin is read from the result.
	 */
	private static final String[] WORK_QUERY = new String[] { "_id", "jid", "alias", "status_mode",
		"status_message", "Subscription", "startchat", "is_admin" };
	/**
	 * Decides which of several matching work rows comes first, and so which is_admin value
	 * onCreate uses.
	 */
	private static final String WORK_SORT_ORDER = "startchat,my_jid ASC";
}
