package com.example.projectmanager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 访问更新服务器。
 */
public class HttpUtil {

	/** 更新服务器地址 */
	public static final String BASE_URL = "http://update.example:8080/";

	private static final int METHOD_GET = 1;

	/**
	 * 请求 BASE_URL + path，返回响应内容的流；method 为 METHOD_GET 时参数接在地址后面，
	 * 否则以表单 POST 发送。响应不是 200 时抛出 IOException。
	 */
	public static InputStream getInputStream(String path, Map<String, String> params, int method)
			throws IOException {
		StringBuilder query = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (query.length() > 0)
					query.append('&');
				query.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		}
		String url = BASE_URL + path;
		if (method == METHOD_GET && query.length() > 0)
			url += (url.contains("?") ? "&" : "?") + query;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		if (method != METHOD_GET) {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(query.toString().getBytes("UTF-8"));
			out.close();
		}
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
		return conn.getInputStream();
	}
}
