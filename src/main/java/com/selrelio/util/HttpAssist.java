/*
 * Blocking HTTP calls to the server's web port. File library requests go to SERVLET: list,
 * property change and delete are GETs through get, which returns the reply body, or "" on any
 * exception. download streams to a file under imoveim/ and reports 0, 1 or 2 to a Handler. upload
 * posts multipart data and broadcasts ACTION_UPLOAD_INFO progress. open builds every GET URL,
 * appending jid and sessionId after the action query, and checkUpdate alone runs on a thread of
 * its own.
 */
package com.selrelio.util;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;

import com.example.projectmanager.HttpUtil;
import com.example.projectmanager.ParseXmlService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * 服务器 web 端口（p9090）上的文件库和版本更新检查。都是阻塞调用，在工作线程里用。
 * 文件库的请求发给 http://服务器:端口/plugins/sample/servlet，参数 action、jid、sessionId（XMPP 会话号）。
 */
public class HttpAssist {

	private static final String TAG = "HttpAssist";
	private static final String SERVLET = "/plugins/sample/servlet";
	/**
	 * Connect and read timeout in milliseconds for every connection opened here.
	 */
	private static final int TIMEOUT = 20000;
	/** 上传进度广播，rate：0-100 进度，200 完成，-100 失败 */
	public static final String ACTION_UPLOAD_INFO = "com.syim.notify.fileuploadinfo";

	/** 确认文件库的本地目录存在 */
	public static void check() {
		new File(root() + "fileinfo/").mkdirs();
	}

	/**
	 * 到更新服务器读版本文件 apks/sxt_version.xml：有新版本发 8888（obj 为 UpdateInfo），
	 * 已是最新发 8887，检查失败发 8886。
	 */
	public static void checkUpdate(final Context context, final Handler handler) {
		// Runs on a new thread so the caller is not blocked; results arrive only as handler
		// messages.
		new Thread() {
			@Override
			public void run() {
				try {
					InputStream in = HttpUtil.getInputStream("apks/sxt_version.xml", null, 1);
					HashMap<String, String> map = new ParseXmlService().parseXml(in);
					in.close();
					UpdateInfo info = new UpdateInfo();
					info.version = map.get("version");
					info.info = map.get("updateinfo");
					info.url = map.get("url");
					info.name = map.get("name");
					// Versions compare as floats, so "1.10" is 1.1 and counts as older than "1.9".
					// A name that is not a plain number, such as "1.2.3", or a missing version key
					// throws, and the catch sends 8886.
					if (Float.parseFloat(info.version) > Float.parseFloat(T.getVersionName(context))) {
						handler.sendMessage(handler.obtainMessage(8888, info));
					} else {
						handler.sendEmptyMessage(8887);
					}
				} catch (Exception e) {
					L.e(TAG, "checkUpdate: " + e);
					handler.sendEmptyMessage(8886);
				}
			}
		}.start();
	}

	/** 服务器上的文件列表，JSON：{"fileList":[...]}；连不上时返回 "" */
	public static String doGet(String userJid, String sessionId, String server, String port) {
		// Because get reads the error stream for status 400 and up, an error page comes back as
		// the result; only an exception gives "".
		return get(server, port, "action=fileList", userJid, sessionId);
	}

	/** 修改文件属性：0 分享，1 不分享 */
	public static String doChangeProperty(String fid, String property, String userJid,
			String sessionId, String server, String port) {
		// Values are URL-encoded so a fid holding & or = cannot split the query.
		return get(server, port, "action=changeProperty&fid=" + encode(fid) + "&property="
				+ encode(property), userJid, sessionId);
	}

	public static String deleteServerFile(String fid, String userJid, String sessionId,
			String server, String port) {
		return get(server, port, "action=deleteFile&fid=" + encode(fid), userJid, sessionId);
	}

	/**
	 * 用 action 下载文件 fid，存为 imoveim/<dir>/<fid>-<server><ftype>。handler 收到
	 * 0 开始、1 完成、2 出错。成功返回本地路径，失败返回 null。
	 */
	public static String FileInfoDownload(String action, String dir, String fid, String userJid,
			String sessionId, String ftype, String server, String port, Handler handler) {
		// Sent before the try, so the handler sees 0 before the 1 or 2 below.
		handler.sendEmptyMessage(0);
		// The server name keeps the same fid from two servers apart. For example, dir fileinfo,
		// fid 12, server a.b and ftype .doc give imoveim/fileinfo/12-a.b.doc.
		File file = new File(root() + dir + "/" + fid + "-" + server + ftype);
		try {
			HttpURLConnection conn = open(server, port, "action=" + encode(action) + "&fid="
					+ encode(fid), userJid, sessionId);
			// A non-200 status becomes an exception, so the catch deletes any partial file and
			// sends 2.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("HTTP " + conn.getResponseCode());
			// check() only makes fileinfo; any other dir value needs its folder made here.
			file.getParentFile().mkdirs();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			out.close();
			in.close();
			handler.sendEmptyMessage(1);
			return file.getPath();
		} catch (Exception e) {
			L.e(TAG, "download " + fid + ": " + e);
			// Removes a partly written file so a failed download leaves nothing at the path.
			file.delete();
			handler.sendEmptyMessage(2);
			return null;
		}
	}

	/** 删除下载到本地的文件 imoveim/fileinfo/<name><ftype> */
	public static void deleteFile(String name, String ftype) {
		new File(root() + "fileinfo/" + name + ftype).delete();
	}

	/** 上传文件（action：documentFile 文件库），进度用广播发出；返回服务器的 JSON，失败返回 null */
	public static String uploadFile(Context context, File file, String userJid, String server,
			String port, String action) {
		return uploadFile(context, file, userJid, server, port, action, null);
	}

	/** 同上，to 为离线文件（action：offlineFile）的接收者 */
	public static String uploadFile(Context context, File file, String userJid, String server,
			String port, String action, String to) {
		// The time in milliseconds makes the boundary differ per upload; the boundary must not
		// appear inside the file or the field values.
		String boundary = "----syim" + System.currentTimeMillis();
		try {
			StringBuilder head = new StringBuilder();
			field(head, boundary, "action", action);
			field(head, boundary, "jid", userJid);
			if (to != null)
				field(head, boundary, "to", to);
			// The file part's headers end with the blank line, so the raw bytes follow at once and
			// the tail opens with the CRLF that ends them.
			head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
					.append(file.getName()).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
			byte[] headBytes = head.toString().getBytes("UTF-8");
			byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
			long total = file.length();

			HttpURLConnection conn = (HttpURLConnection) new URL("http://" + server + ":" + port
					+ SERVLET).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// Setting the exact length lets the file stream without being buffered in memory; the
			// bytes written must total head plus file plus tail, or the write fails.
			conn.setFixedLengthStreamingMode(headBytes.length + total + tail.length);
			OutputStream out = conn.getOutputStream();
			out.write(headBytes);
			InputStream in = new FileInputStream(file);
			byte[] buf = new byte[8192];
			long sent = 0;
			int rate = -1;
			// Broadcasts only when the whole percent changes: a 1 MB file is 128 chunks of 8 KB
			// but gives at most 101 broadcasts. An empty file reads nothing, so total is never 0
			// inside this loop.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
				sent += n;
				if ((int) (sent * 100 / total) != rate) {
					rate = (int) (sent * 100 / total);
					sendRate(context, rate);
				}
			}
			in.close();
			out.write(tail);
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("HTTP " + conn.getResponseCode());
			String result = read(conn.getInputStream());
			// Sent only after a 200 status and a fully read reply, so 100 means the bytes went out
			// and 200 means the server accepted them.
			sendRate(context, 200);
			return result;
		} catch (Exception e) {
			L.e(TAG, "upload " + file + ": " + e);
			sendRate(context, -100);
			return null;
		}
	}

	private static void field(StringBuilder sb, String boundary, String name, String value) {
		sb.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
				.append(name).append("\"\r\n\r\n").append(value).append("\r\n");
	}

	private static void sendRate(Context context, int rate) {
		Intent intent = new Intent(ACTION_UPLOAD_INFO);
		intent.putExtra("rate", rate);
		context.sendBroadcast(intent);
	}

	/** 应用在 SD 卡上的目录，与 FileInfoAct 打开文件时一样每次取 */
	private static String root() {
		return Environment.getExternalStorageDirectory() + "/imoveim/";
	}

	private static HttpURLConnection open(String server, String port, String query,
			String userJid, String sessionId) throws Exception {
		// A null jid or sessionId becomes an empty value through encode.
		HttpURLConnection conn = (HttpURLConnection) new URL("http://" + server + ":" + port
				+ SERVLET + "?" + query + "&jid=" + encode(userJid) + "&sessionId="
				+ encode(sessionId)).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	private static String get(String server, String port, String query, String userJid,
			String sessionId) {
		try {
			HttpURLConnection conn = open(server, port, query, userJid, sessionId);
			// getInputStream throws for codes of 400 and up, so the error body is read instead; if
			// there is no error body, read fails and the catch returns "".
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			return read(in);
		} catch (Exception e) {
			L.e(TAG, query + ": " + e);
			return "";
		}
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// Bytes are collected first and decoded once, so a UTF-8 character split across two reads
		// still decodes correctly.
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		in.close();
		return out.toString("UTF-8");
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
