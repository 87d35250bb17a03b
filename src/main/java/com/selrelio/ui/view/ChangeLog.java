package com.selrelio.ui.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

/**
 * 记录上次运行的版本，用来判断是不是新版本的第一次启动
 */
public class ChangeLog {

	private static final String VERSION_KEY = "changelog_last_version";

	private SharedPreferences mPrefs;
	private String mThisVersion;

	public ChangeLog(Context context) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			mThisVersion = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			mThisVersion = "?";
		}
	}

	/**
	 * 本版本第一次启动时返回 true，并记下本版本，之后再调用返回 false
	 */
	public boolean firstRun() {
		if (String.valueOf(mThisVersion).equals(mPrefs.getString(VERSION_KEY, null))) {
			return false;
		}
		mPrefs.edit().putString(VERSION_KEY, String.valueOf(mThisVersion)).commit();
		return true;
	}
}
