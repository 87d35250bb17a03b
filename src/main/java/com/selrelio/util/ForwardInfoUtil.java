/*
 * Delivers a ForwardInfo to a chat peer or room through XXService and, for forwards, moves the
 * user to the chat screen. Text goes straight to sendMessage. Pictures and files are resolved to a
 * local path, checked against a 5 MB limit, and passed through sendFile to sendOfflineFile, which
 * uploads on a background thread and then posts a message describing the stored file. The
 * recipient is always forwardInfo.getTo(), so setTarget must have been called before send.
 */
package com.selrelio.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.selrelio.activity.ChatActivity;
import com.selrelio.activity.MainActivity;
import com.selrelio.activity.ShareSelectRoomAct;
import com.selrelio.activity.ShareSelectRosterAct;
import com.selrelio.activity.ShareSelectedServerAct;
import com.selrelio.activity.ShareSubselectRosterAct;
import com.selrelio.cash.AsyncImageLoader;
import com.selrelio.service.XXService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ForwardInfoUtil{
	
	/**
	 * Finishes each of the four share-selection activities whose static instance reference is set.
	 */
	private static void closeSelector() {
		if(ShareSelectedServerAct.SSSA != null)
			ShareSelectedServerAct.SSSA.finish();
		if(ShareSelectRosterAct.SSRA != null)
			ShareSelectRosterAct.SSRA.finish();
		if(ShareSelectRoomAct.SSRA != null)
			ShareSelectRoomAct.SSRA.finish();
		if(ShareSubselectRosterAct.SSRA != null)
			ShareSubselectRosterAct.SSRA.finish();
	}
	
	public static void send(Context context,XXService mXxService,boolean isForward,boolean isGroup,ForwardInfo forwardInfo,IdEntity entity) {
		Log.e("Sendcontent", "_____isForward=" + isForward + "_isGroup="+isGroup+"__forwardInfo=" + forwardInfo.toString()+"_entity="+entity.toString());
		// Sending is gated on the static XXService.mXxService, not on the mXxService argument,
		// which only sendFile uses. When not authenticated nothing is sent, but a forward still
		// opens the chat below.
		if(XXService.mXxService != null && XXService.mXxService.isAuthenticated()) {
			// 开始发送
			if(forwardInfo.getType() == ForwardInfo.TYPE_TEXT) {
				XXService.mXxService.sendMessage(forwardInfo.getTo(), forwardInfo.getContent(),isGroup);
			} else if(forwardInfo.getType() == ForwardInfo.TYPE_PICTURE || forwardInfo.getType() == ForwardInfo.TYPE_FILE) {
				String path = forwardInfo.getIcon();
				Uri uri = Uri.parse("file://" + path);
				
				Log.e("uri", "______"+uri.toString());
				String filepath = com.example.projectmanager.NetUtil.getPath(context, uri);
				Log.e("filepath", "______"+filepath);
				// When NetUtil.getPath gives nothing, the path comes from the MediaStore DATA
				// column of a content Uri or from the path of a file Uri. A null DATA value ends
				// the send with a toast.
				if(filepath == null || filepath.length() == 0) {
					if (uri.getScheme().toString().compareTo("content") == 0) { 
						String[] proj = { MediaStore.Images.Media.DATA };
						Cursor actualimagecursor = ((Activity) context).managedQuery(uri,
								proj, null, null, null);
						int actual_image_column_index = actualimagecursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						actualimagecursor.moveToFirst();
						filepath = actualimagecursor
								.getString(actual_image_column_index);
						if (filepath == null) {
							Toast.makeText(context, "获取文件错误", Toast.LENGTH_LONG).show();
							return;
						}
						actualimagecursor.close();
					} else if (uri.getScheme().compareTo("file") == 0) { 
						filepath = uri.getPath();
					}
				}
				
				// A file over 5*1024*1024 = 5,242,880 bytes stops the send with a toast. A file
				// that does not exist skips this check and still goes to sendFile.
				File f = new File(filepath);
				if(f!=null&&f.exists()){
					Log.e("ca", f.length()+"_______");
					if(f.length()>5*1024*1024){
						Toast.makeText(context, "请注意：上传文件最大5M！", Toast.LENGTH_LONG).show();
						return;
					}
				}
				Log.e("Sendcontent", "_____isForward=" + isForward + "_isGroup="+isGroup+"__forwardInfo=" + forwardInfo.toString()+"_entity="+entity.toString() + "_" + filepath);
				sendFile(context,mXxService,isGroup, forwardInfo, entity, filepath);
			}
		}
		// 关闭联系人选择器，跳转到聊天界面
		if(isForward) {
			closeSelector();
			// Any open chat is finished before a new ChatActivity starts. The new one gets to as
			// its data Uri, the entity as now_user, and the JID split by
			// XMPPHelper.splitJidAndServer.
			if(ChatActivity.CHAT_ACTIVITY != null)
				ChatActivity.CHAT_ACTIVITY.finish();
			Uri userNameUri = Uri.parse(forwardInfo.getTo());
			Intent toChatIntent = new Intent(context, ChatActivity.class);
			toChatIntent.setData(userNameUri);
			toChatIntent.putExtra("now_user", entity);
			toChatIntent.putExtra(ChatActivity.INTENT_EXTRA_USERNAME, XMPPHelper.splitJidAndServer(forwardInfo.getTo()));
			context.startActivity(toChatIntent);
		} else {
			MainActivity activity = MainActivity.MA;
		}
	}
	
	private static void sendFile(Context context,XXService mXxService,boolean isGroup,ForwardInfo forwardInfo, IdEntity entity, String fileName) {
		if (mXxService != null && mXxService.isAuthenticated()) {
				// The sender is the entity's name@server_url, e.g. name u on server h gives "u@h".
				String userName = entity.getNameServer();
				Log.e("发送文件", "_______" + forwardInfo.toString() + userName + forwardInfo.getTo() + fileName);
				sendOfflineFile(context,mXxService,entity, forwardInfo, isGroup, userName, forwardInfo.getTo(), fileName);
		}
	}
	
	public static void sendOfflineFile(final Context context,
			final XXService mXxService,final IdEntity entity,final ForwardInfo forwardInfo,final boolean isGroup,
			final String sender, final String to, final String offline_fileName) {
		// Each call starts a new thread and returns at once. Exceptions are caught inside the
		// thread and never reach the caller.
		if (mXxService != null && mXxService.isAuthenticated()) {
			Thread mConnectingThread = new Thread() {
				@Override
				public void run() {
					try {
						int file_type = L.getFileType(offline_fileName);
						String uploadName = offline_fileName;
						// 图片先压缩再上传
						if (file_type == 2) {
							// For file type 2 the file goes through AsyncImageLoader with 400 by
							// 400 arguments and is rewritten as JPEG quality 80 under cacheDir/fwd
							// with the same name. If that fails, uploadName stays the original
							// path.
							try {
								final Bitmap bitmap2 = AsyncImageLoader
										.resizeImageToBitmapFromUrl(
												offline_fileName, 400, 400);
								File myCaptureFile = new File(new File(context.getCacheDir(), "fwd"),
										new File(offline_fileName).getName());
								myCaptureFile.getParentFile().mkdirs();
								// 判断是否已存在，存在则删除
								if (myCaptureFile.exists())
									myCaptureFile.delete();
								BufferedOutputStream bos = new BufferedOutputStream(
										new FileOutputStream(myCaptureFile));
								bitmap2.compress(Bitmap.CompressFormat.JPEG,
										80, bos);

								bos.flush();
								bos.close();
								uploadName = myCaptureFile.getAbsolutePath();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// The current time in milliseconds serves as a transfer id. It is
						// registered with addSendFile and removed in the finally block whether the
						// upload succeeds or throws.
						String sid = new Long(System.currentTimeMillis())
								.toString();
						mXxService.addSendFile(sid);
						try {
							String fileurl = offline_fileName;
							File f = new File(uploadName);

							String serverUrl = T.OPENFIRE_SERVERNAME;
							String port_new = PreferenceConstants.DEFAULT_WEB_PORT;
							// The upload port is the entity's p9090 value, and the server name
							// comes from T.OPENFIRE_SERVERNAME.
							String port = new Integer(entity.getP9090()).toString();
							String fileId = null;
							String r = mXxService.uploadOfflineFile(context,f,
									sender, serverUrl, port,
									"offlineFile", forwardInfo.getTo(),fileId);
							// The reply is parsed as a JSON object, and a message is sent only
							// when its result equals "success". A missing key throws
							// JSONException, which the catch below handles before the id is
							// removed.
							if (r != null && r.length() > 0) {
								JSONTokener jsonParser = new JSONTokener(r);
								JSONObject person = (JSONObject) jsonParser
										.nextValue();
								if (person != null) {
									String up_result = person
											.getString("result");
									if (up_result != null
											&& up_result.equals("success")) {
										String filenameIdhouzhui = offline_fileName
												.substring(
														offline_fileName
																.lastIndexOf(".") + 1,
														offline_fileName
																.length())
												.toLowerCase();
										// The extension is everything after the last dot of the
										// original path, with case kept: "/x/photo.JPG" gives
										// "JPG". A path with no dot yields the whole path, because
										// lastIndexOf returns -1.
										String filenameIdhouzhui2 = fileurl
												.substring(fileurl
														.lastIndexOf(".") + 1);
										// The message text joins the server's offlineFile_Id and
										// offlineFile_Name with that extension. The local path is
										// passed along as fileurl.
										mXxService
												.sendOfflineFileMessage(
														sender,
														forwardInfo.getTo(),
														"离线文件:"
																+ person.getString("offlineFile_Id")
																+ ",文件名称:"
																+ person.getString("offlineFile_Name")
																+ ",文件类型:"
																+ filenameIdhouzhui2,
														person.getString("offlineFile_Name"),
														fileurl,
														isGroup);
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							mXxService.removeSendFile(sid);
						}

					} catch (Exception e) {
					}
				}
			};
			mConnectingThread.start();
		} else {
			System.out.println("mXxService:" + mXxService);
			mXxService.saveAsOfflineFile11(forwardInfo.getTo(),"离线未发送的文件", "离线未发送的文件",
					isGroup, offline_fileName);
		}
	}
}
