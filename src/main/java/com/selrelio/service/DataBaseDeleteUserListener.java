package com.selrelio.service;

/**
 * 联系人删除监听
 */
public interface DataBaseDeleteUserListener {

	/**
	 * 联系人删除后执行回调方法
	 */
	public void deleteFeedback();

}
