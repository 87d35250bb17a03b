package com.selrelio.db;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * A content observer that hands its changes, marked with a tag, to one listener, so a single
 * listener can serve several observed tables.
 */
public class ObserverUtil {

	public interface OnObserverChange {
		void onChange(int tag, boolean selfChange);
	}

	public static class AutoObserver extends ContentObserver {
		private OnObserverChange mOnObserverChange;

		private int mTag;

		/**
		 * The handler chooses the thread onChange runs on. The tag lets one listener tell the
		 * observed tables apart.
		 */
		public AutoObserver(Handler handler, OnObserverChange onObserverChange, int tag) {
			super(handler);
			mOnObserverChange = onObserverChange;
			mTag = tag;
		}

		@Override
		public void onChange(boolean selfChange) {
			// With a null listener, changes are silently dropped.
			if (mOnObserverChange != null) {
				mOnObserverChange.onChange(mTag, selfChange);
			}
		}
	}
}
