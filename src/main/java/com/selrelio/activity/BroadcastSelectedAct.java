/*
 * Screen for picking the recipients of a broadcast message from the contact list.
 * CreateRoomAdapter shows the contacts and is given userHashMap as its selection map, and onClick
 * later reads that map's keys as the chosen recipients. A select-all checkbox and a letter side
 * bar work on the same list, and the adapter's selection callback keeps the checkbox and the next
 * button in step. Pressing next either returns the recipients to the caller as a result or opens
 * MassMessageAct. The static BSA field holds the live instance from onCreate until onDestroy.
 */
package com.selrelio.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.syim.R;
import com.selrelio.adapter.CreateRoomAdapter;
import com.selrelio.adapter.MyLetterListView;
import com.selrelio.util.ToastSimpleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class BroadcastSelectedAct extends BindServiceActivity implements
		View.OnClickListener {

	private LinearLayout linear_left_btn;
	private TextView ivTitleName;
	private CheckBox selected_all_cb;
	private Button btn_next;
	public static final String ROSTER_LIST="roster_list";
	private CreateRoomAdapter mRosterRoomAdapter;
	private MyLetterListView letterlistViewForFriend = null;
	/**
	 * Maps a letter to its first list position; onCreate replaces it with the adapter's map once
	 * the rows have been queried.
	 */
	HashMap<String, Integer> alphaIndex = new HashMap<String, Integer>();
	/**
	 * Selection map shared with the adapter through setUserHashMap and setSelection; only its keys
	 * are passed on to the next screen.
	 */
	HashMap<String, String> userHashMap = new HashMap<String, String>();
	private ImageView show_left_fragment_btn;
	private ImageView show_right_fragment_btn;
	private ListView roster_listview;
	public static MainActivity.OnSelectFragment selectFragment;
	public static BroadcastSelectedAct BSA=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Static reference to the running screen; onDestroy sets it back to null.
		BSA=this;
		setContentView(R.layout.activity_selected_broadcast);
		initViews();
		mRosterRoomAdapter = new CreateRoomAdapter(this);
		mRosterRoomAdapter.setUserHashMap(userHashMap,"");
		mRosterRoomAdapter.setOnSelectionListener(selectionListener);
		roster_listview.setAdapter(mRosterRoomAdapter);
		mRosterRoomAdapter.requery();
		// Read after requery, so the index matches the rows just loaded.
		alphaIndex = mRosterRoomAdapter.getAlphaIndex();
	}

	private void initViews() {
		ivTitleName = (TextView) findViewById(R.id.ivTitleName);
		show_left_fragment_btn = (ImageView) findViewById(R.id.show_left_fragment_btn);
		show_right_fragment_btn = (ImageView) findViewById(R.id.show_right_fragment_btn);
		show_right_fragment_btn.setVisibility(View.GONE);
		show_left_fragment_btn.setOnClickListener(this);
		linear_left_btn = (LinearLayout) findViewById(R.id.linear_left_btn);
		linear_left_btn.setOnClickListener(this);
		letterlistViewForFriend = (MyLetterListView) findViewById(R.id.myLetterListView2);
		letterlistViewForFriend
				.setOnTouchingLetterChangedListener(new MyLetterListView.OnTouchingLetterChangedListener() {
					@Override
					public void onTouchingLetterChanged(final String s) {
						System.out.println(s);
						// Letters with no contacts have no entry, so touching them leaves the list
						// where it is.
						if (alphaIndex.get(s) != null) {
							int position = alphaIndex.get(s);
							roster_listview.setSelection(position);
						}
					}
				});
		ivTitleName.setText("选择收信人");
		selected_all_cb=(CheckBox) findViewById(R.id.selected_all_cb);
		selected_all_cb.setOnClickListener(this);
		roster_listview = (ListView) findViewById(R.id.roster_listview);
		btn_next=(Button) findViewById(R.id.btn_next);
		btn_next.setOnClickListener(this);
		
	}

	/**
	 * Copies only the keys, in HashMap iteration order, which need not match the order of the list
	 * on screen.
	 */
	private ArrayList<String> mapToList(Map<String, String> map){
		ArrayList<String> al=new ArrayList<String>();
		Set<String> keys = map.keySet();
		for (Iterator<String> i = keys.iterator(); i.hasNext();) {
		String key = i.next();
		al.add(key);
		}
		return al;
	}
	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.selected_all_cb:
			boolean isChecked=selected_all_cb.isChecked();
			if(isChecked){
				mRosterRoomAdapter.selectedAll();
			}else{
				mRosterRoomAdapter.unSeletedAll();
			}
			break;
		case R.id.btn_next:
			// At most 50 recipients: with 51 selected a toast shows the count and the screen stays
			// open, and with none selected nothing happens.
			if(userHashMap!=null&&userHashMap.size()>50){
				ToastSimpleUtil.showShort(this, "最多选择50人，已选择"+userHashMap.size()+"人");
				return;
			}
			if(userHashMap==null||userHashMap.size()==0){
				return;
			}
			intent = new Intent(BroadcastSelectedAct.this, MassMessageAct.class);
			ArrayList<String> tempal=mapToList(userHashMap);
			intent.putExtra(ROSTER_LIST, tempal);
			intent.putExtra(NOW_USER, nowEntity);
			// AdminBroadcastAct asks for the chosen contacts back (result 1) and sends itself
			if (getCallingActivity() != null) {
				setResult(1, intent);
				finish();
				break;
			}
			// Reached only when the screen was not started for a result.
			startActivity(intent);
			break;
		case R.id.linear_left_btn:
		case R.id.show_left_fragment_btn:
			finish();
			break;
		default:
			break;
		}
	}

	private CreateRoomAdapter.OnSelectionListener selectionListener = new CreateRoomAdapter.OnSelectionListener() {
		@Override
		public void onSelection(int seletionCount) {
			// Keeps the select-all box in step with the selection, e.g. with 10 rows and 10
			// selected it is checked, and with 9 it is cleared.
			if(mRosterRoomAdapter.getCount()==seletionCount){
				selected_all_cb.setChecked(true);
			}else{
				selected_all_cb.setChecked(false);
			}
			// Next is enabled only while at least one contact is selected, which complements the
			// empty check in onClick.
			if(seletionCount>0){
				btn_next.setEnabled(true);
				btn_next.setTextColor(Color.WHITE);
			}else{
				btn_next.setEnabled(false);
				btn_next.setTextColor(Color.BLACK);
			}
		}
	};

	@Override
	protected void serviceConnected(ComponentName className, IBinder service) {
		// The adapter exists from onCreate, but the service arrives later, so the selection and
		// the downloaded pictures are applied here and the list is redrawn.
		if (mXxService != null && mRosterRoomAdapter != null) {
			mRosterRoomAdapter.setSelection(userHashMap);
			mRosterRoomAdapter.SetupImageList(mXxService.getDownloadUserPic());
			mRosterRoomAdapter.notifyDataSetChanged();
		}
	}

	private class CheckedChangeListener implements
			CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(final CompoundButton buttonView,
				final boolean isChecked) {
			if (isChecked) {
				mRosterRoomAdapter.selectedAll();
			} else {
				mRosterRoomAdapter.unSeletedAll();
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static reference so it never points to a destroyed screen.
		BSA=null;
	}
}
