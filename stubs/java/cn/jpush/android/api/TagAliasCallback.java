package cn.jpush.android.api;

import java.util.Set;

/**
 * Stand-in for the JPush SDK's callback of JPushInterface.setAliasAndTags (see JPushInterface):
 * code 0 = the alias and tags were set.
 */
public interface TagAliasCallback {
	void gotResult(int code, String alias, Set<String> tags);
}
