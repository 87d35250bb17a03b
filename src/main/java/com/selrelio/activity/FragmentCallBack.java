/*
 * Interface through which fragments reach the XXService instance and the hosting MainActivity.
 */
package com.selrelio.activity;

import com.selrelio.service.XXService;

public interface FragmentCallBack {
	XXService getService();
	MainActivity getMainActivity();
}
