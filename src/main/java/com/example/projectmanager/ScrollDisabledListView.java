/*
 * A ListView that routes touch events by hand. While a long-press flag is set, move events are
 * withheld from the list, so it does not scroll, and are reported to an OnPullDownListener
 * instead. Refresh or more callbacks fire near the top or bottom of the view. Outside that mode,
 * events go to normal list handling, except that a release over a different item than the one
 * pressed is swallowed. The flag is set from outside through setLongPress and cleared on the next
 * ACTION_UP.
 */
package com.example.projectmanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ListView;

@SuppressLint("NewApi")
public class ScrollDisabledListView extends ListView {
	private int preY, delY;
	private boolean isMoved;
	private boolean action_up;
	/**
	 * Adapter position under the finger at ACTION_DOWN; it is compared on release to decide
	 * whether the list sees the up event.
	 */
	private int mPosition;
	private Handler mHandler;
	private int mLastMotionX, mLastMotionY;
	private final static int TOUCH_SLOP = 20;
	private LongPressRunnable longPressRunnable=new LongPressRunnable();
	private boolean isLongPress=false;
	private OnPullDownListener mOnPullDownListener;
	public ScrollDisabledListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public ScrollDisabledListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	/**
	 * Only this constructor installs a no-op listener. With the other two, setOnPullDownListener
	 * has to be called before long-press mode is turned on, because dispatchTouchEvent calls the
	 * listener without a check.
	 */
	public ScrollDisabledListView(Context context) {
		super(context);
		mOnPullDownListener=new OnPullDownListener() {
			
			@Override
			public void onPressMove(MotionEvent event) {}
			
			@Override
			public void onPressMove() {}
			
			@Override
			public void onPressMoveUp(MotionEvent event) {}

			@Override
			public void onRefresh(MotionEvent event) {}
			
			@Override
			public void onMore(MotionEvent event) {}
		};
	}
	public void setOnPullDownListener(OnPullDownListener listener){
		this.mOnPullDownListener=listener;
	}
	public boolean isLongPress() {
		return isLongPress;
	}
	public void setLongPress(boolean isLongPress) {
		this.isLongPress = isLongPress;
	}
	/**
	 * The empty body ignores over-scroll reports, and the base ListView handling is not called.
	 */
	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX,
			boolean clampedY) {
	}

	

	   
	private class LongPressRunnable implements Runnable{
		private int x,y;
		public void setPressLocation(float x,float y){
			this.x=(int)x;
			this.y=(int)y;
		}
		@Override
		public void run() {
			Log.e("way", "发生长按事件，位置在："+x+"、"+y);
		}
	} 
	/**
	 * Schedules the logging runnable 500 ms later. The location is stored in the one shared
	 * runnable instance, so a later call overwrites it.
	 */
	private void postCheckForLongTouch(float x, float y) {
			longPressRunnable.setPressLocation(x, y);
			this.postDelayed(longPressRunnable, 500);
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		final int action = event.getActionMasked() & MotionEvent.ACTION_MASK;
		int x = (int) event.getX();  
		int y = (int) event.getY();  
		// This check runs before the per-action branches, so leaving long-press mode reports
		// onMore for the release and then continues with the normal up handling.
		if(action==MotionEvent.ACTION_UP && isLongPress){
			isLongPress=false;
			mOnPullDownListener.onMore(event);
		}
		boolean dispatch = true;
		if (action == MotionEvent.ACTION_DOWN) {
			action_up = false;
			mPosition = this.pointToPosition((int) event.getX(),
					(int) event.getY());
			dispatch = super.dispatchTouchEvent(event);
		} else if (action == MotionEvent.ACTION_MOVE) {
			// A positive delY means the finger moved up since the previous move event.
			delY = preY - y;
			preY = y;
			if(isLongPress){
				mOnPullDownListener.onPressMove(event);
				// The thresholds are pixels in view coordinates. For example, a move at y=150
				// calls onRefresh, one at y=1200 calls onMore, and one at y=600 calls only
				// onPressMove.
				if(y<200){
					mOnPullDownListener.onRefresh(event);
					this.refreshDrawableState();
				}else if(y>1000){
					mOnPullDownListener.onMore(event);
					this.refreshDrawableState();
				}
			}else{
				dispatch = super.dispatchTouchEvent(event);
			}
		} else {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				action_up = true;
				scrollTo(0, 0);
				// Example: a press on item 3 released over item 5 gives 5 ≠ 3, so the pressed
				// state is cleared and the event is consumed. The list never sees this release and
				// performs no item click.
				if (this.pointToPosition((int) event.getX(), (int) event.getY()) == mPosition) {
					return super.dispatchTouchEvent(event);
				} else {
					this.setPressed(false);
					this.invalidate();
					return dispatch;
				}
			}
			dispatch = super.dispatchTouchEvent(event);
		}
		return dispatch;
	}


	public interface OnPullDownListener {
	
		void onRefresh(MotionEvent ev);
	
		void onMore(MotionEvent ev);
	
		void onPressMove(MotionEvent ev);
	
		void onPressMove();
	
		void onPressMoveUp(MotionEvent ev);
	}
}
