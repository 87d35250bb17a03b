/*
 * Callback interface for reporting connection state changes, file transfer progress as a
 * percentage, and picture download requests.
 */
package com.selrelio.service;

public interface IConnectionStatusCallback {

	public void connectionStatusChanged(int connectedState, String reason);

	public void sendfileStatusChanged(int connectedState, String user,
			String filepath, int percentage);

	public void downloadPic(String picUrl);

}
