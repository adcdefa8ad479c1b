/*
 * Builds and sends the app's HTTP requests against GlobalUtils.getServerURL(). doGet, doPost and
 * doPost4Multipart each add the platform, appVersion and ari parameters to the caller's bundle and
 * set a Sid header when a user item exists. Each then opens the connection through getRequest and
 * reads the reply through getResponseBody, which returns the body on 200 and throws
 * ConnectException otherwise. downloadPic is a separate direct download of a file to disk.
 */
package com.lanlaren.wisecity.net.utils;

import android.os.Bundle;

import com.lanlaren.wisecity.model.item.WCRegion;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.utils.CommonUtil;
import com.lanlaren.wisecity.utils.GLog;
import com.lanlaren.wisecity.utils.GlobalUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpConnectionUtils {
	/**
	 * Applied to both the connect and the read timeout, in milliseconds: 45 000 ms, or 45 seconds.
	 */
	private static final int TIME_OUT = 45 * 1000;

	public enum Verb {
		GET, POST
	}

	public static void showMapData(Bundle map) {

	}

	public static HttpURLConnection getRequest(String apiName, Verb method)
			throws MalformedURLException, IOException {
		// apiName is concatenated directly onto the server base URL; for GET it already includes
		// the query string.
		URL url = new URL(GlobalUtils.getServerURL() + apiName);
		HttpURLConnection request = (HttpURLConnection) url.openConnection();
		request.setConnectTimeout(TIME_OUT);
		request.setReadTimeout(TIME_OUT);
		request.setRequestMethod(method.name());

		return request;
	}

	public static String doGet(String url, Bundle params)
			throws TimeoutException, IOException {
		GLog.i("Get 方式:", "[" + GlobalUtils.getServerURL() + url + "]");
//		params添加一些默认的上传参数
		if (null == params) {
			params = new Bundle();
		}
		
		// These puts modify the caller's Bundle, so the added keys remain in it after the call.
		params.putString("platform", "Android");
		params.putString("appVersion", CommonUtil.getAppVersionName());
		// ari is the current region's getIdd() as text, or "0" when no region item is set.
		params.putString(
				"ari",
				""
						+ (WCRegion.instance().getCurrentRegionItem() == null ? 0
								: WCRegion.instance().getCurrentRegionItem()
										.getIdd()));

		showMapData(params);

		HttpURLConnection request = getRequest(url
				+ ParamsUtils.getHttpParams(params), Verb.GET);

		if (WCUser.user().getItem() != null) {
			request.addRequestProperty("Sid", WCUser.user().getItem().getSid());
		}
		return getResponseBody(request);
	}

	public static String doPost(String url, Bundle params)
			throws TimeoutException, IOException {
		GLog.i("Post 方式", "[" + GlobalUtils.getServerURL() + url + "]");
		if (null == params) {
			params = new Bundle();
		}

//		params添加一些默认的上传参数
		params.putString("platform", "Android");
		params.putString("appVersion", CommonUtil.getAppVersionName());
		params.putString(
				"ari",
				""
						+ (WCRegion.instance().getCurrentRegionItem() == null ? 0
								: WCRegion.instance().getCurrentRegionItem()
										.getIdd()));

		showMapData(params);

		HttpURLConnection request = getRequest(url, HttpConnectionUtils.Verb.POST);

		if (WCUser.user().getItem() != null) {
			request.addRequestProperty("Sid", WCUser.user().getItem().getSid());
		}

		request.setDoOutput(true);
		// The body must be written before getResponseBody reads the response code, which completes
		// the request.
		request.getOutputStream().write(ParamsUtils.getHttpBody(params));

		return getResponseBody(request);
	}

	public static String doPost4Multipart(String url, Bundle params,
			Bundle fileParams) throws IOException {
		GLog.i("doPost4Multipart 方式", "[" + GlobalUtils.getServerURL() + url
				+ "]");

		if (null == params) {
			params = new Bundle();
		}

//		params添加一些默认的上传参数
		params.putString("platform", "Android");
		params.putString("appVersion", CommonUtil.getAppVersionName());
		params.putString(
				"ari",
				""
						+ (WCRegion.instance().getCurrentRegionItem() == null ? 0
								: WCRegion.instance().getCurrentRegionItem()
										.getIdd()));

		showMapData(params);
		showMapData(fileParams);
		HttpURLConnection request = getRequest(url,
				HttpConnectionUtils.Verb.POST);

		if (WCUser.user().getItem() != null) {
			request.addRequestProperty("Sid", WCUser.user().getItem().getSid());
		}

		request.setDoOutput(true);
		// Fixed multipart boundary; the same value goes into the Content-Type header and the
		// closing delimiter, so the two must stay in step.
		String boundary = "---------------------------265001916915724";
		request.addRequestProperty("Content-Type",
				"multipart/form-data; boundary=" + boundary);
		OutputStream out = request.getOutputStream();

		ParamsUtils.appendNormal(out, params);
		ParamsUtils.appendSpecial(out, fileParams);

		String gang = "--";
		// The closing delimiter is the boundary wrapped in "--" on both sides, followed by CRLF;
		// it marks the end of the multipart body.
		String end = gang + boundary + gang;

		end += "\r\n";
		out.write(end.getBytes("UTF-8"));

		out.flush();
		out.close();

		return getResponseBody(request);
	}

	private static String getResponseBody(HttpURLConnection request)
			throws IOException {
		// Any status but 200, including other 2xx codes, is treated as an error. The error body is
		// printed if it is JSON with a "data" field, then a ConnectException carrying the code and
		// the body is thrown.
		if (request.getResponseCode() != 200) {
			String errorBody = StreamUtils.read(request.getErrorStream());
			try {
				JSONObject json = new JSONObject(errorBody);
				System.err.println(json.getString("data"));
			} catch (JSONException e) {

			}
			throw new ConnectException("HttpCode: "
					+ request.getResponseCode() + "  HttpBody: "
					+ errorBody);
		} else {
			InputStream in = request.getInputStream();
			String body = StreamUtils.read(in);

			return body;

		}
	}

	public static String downloadPic(String urlAdd, String filename, String path) {
		InputStream in = null;
		OutputStream out = null;
		HttpURLConnection request = null;
		String paths;
		try {
			// path is concatenated as it stands, so it needs a trailing separator: path "/img/"
			// and filename "a" give "/img/a.jpg".
			paths = path + filename + ".jpg";
			URL url = new URL(urlAdd);
			request = (HttpURLConnection) url.openConnection();
			in = request.getInputStream();
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}
			file = new File(paths);
			file.createNewFile();
			out = new FileOutputStream(file);
			byte[] b = new byte[1024];
			int length = 0;
			while ((length = in.read(b)) != -1) {
				out.write(b, 0, length);
			}
			// Returns the saved file path on success; any exception, including a failed
			// connection, yields null instead.
			return paths;
		} catch (Exception e) {
		} finally {
			if (request != null) {
				request.disconnect();
			}
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
		return null;
	}
}
