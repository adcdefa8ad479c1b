package com.lanlaren.wisecity.net.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import android.os.Bundle;

/**
 * Turns request parameters (a Bundle) into what HttpConnectionUtils sends: a URL query, a
 * form-urlencoded body or multipart/form-data parts. Values are written as their string form;
 * null values are left out.
 */
public class ParamsUtils {

	private static final String CHARSET = "UTF-8";

	/** Must be the boundary HttpConnectionUtils.doPost4Multipart puts in its Content-Type. */
	private static final String BOUNDARY = "---------------------------265001916915724";

	private static final String LINE_END = "\r\n";

	/**
	 * "?a=1&b=x+y" (URL-encoded) to append to a GET url, or "" when there is no parameter.
	 */
	public static String getHttpParams(Bundle params) {
		String query = encode(params);
		return query.length() == 0 ? "" : "?" + query;
	}

	/**
	 * Body of a form-urlencoded POST: "a=1&b=x+y" in UTF-8.
	 */
	public static byte[] getHttpBody(Bundle params) {
		try {
			return encode(params).getBytes(CHARSET);
		} catch (UnsupportedEncodingException e) {
			return encode(params).getBytes();
		}
	}

	/**
	 * Writes each parameter as a text part of the multipart body.
	 */
	public static void appendNormal(OutputStream out, Bundle params) throws IOException {
		if (params == null) {
			return;
		}
		for (String key : params.keySet()) {
			Object value = params.get(key);
			if (value == null) {
				continue;
			}
			StringBuilder sb = new StringBuilder();
			sb.append("--").append(BOUNDARY).append(LINE_END);
			sb.append("Content-Disposition: form-data; name=\"").append(key).append("\"").append(LINE_END);
			sb.append("Content-Type: text/plain; charset=").append(CHARSET).append(LINE_END);
			sb.append(LINE_END);
			sb.append(String.valueOf(value)).append(LINE_END);
			out.write(sb.toString().getBytes(CHARSET));
		}
	}

	/**
	 * Writes each file parameter (value = local file path) as a file part of the multipart
	 * body. A path that is not a readable file is left out.
	 */
	public static void appendSpecial(OutputStream out, Bundle fileParams) throws IOException {
		if (fileParams == null) {
			return;
		}
		for (String key : fileParams.keySet()) {
			Object value = fileParams.get(key);
			if (value == null) {
				continue;
			}
			File file = new File(String.valueOf(value));
			if (!file.isFile()) {
				continue;
			}
			StringBuilder sb = new StringBuilder();
			sb.append("--").append(BOUNDARY).append(LINE_END);
			sb.append("Content-Disposition: form-data; name=\"").append(key)
					.append("\"; filename=\"").append(file.getName()).append("\"").append(LINE_END);
			sb.append("Content-Type: ").append(contentType(file.getName())).append(LINE_END);
			sb.append(LINE_END);
			out.write(sb.toString().getBytes(CHARSET));

			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				in.close();
			}
			out.write(LINE_END.getBytes(CHARSET));
		}
	}

	private static String encode(Bundle params) {
		StringBuilder sb = new StringBuilder();
		if (params == null) {
			return "";
		}
		for (String key : params.keySet()) {
			Object value = params.get(key);
			if (value == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			try {
				sb.append(URLEncoder.encode(key, CHARSET)).append('=')
						.append(URLEncoder.encode(String.valueOf(value), CHARSET));
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always supported.
			}
		}
		return sb.toString();
	}

	private static String contentType(String fileName) {
		String name = fileName.toLowerCase();
		if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		if (name.endsWith(".png")) {
			return "image/png";
		}
		return "application/octet-stream";
	}
}
