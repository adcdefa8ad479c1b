/*
 * Starts a loopback HTTP server on a free port, points the app's server URL system property at it,
 * and checks what HttpConnectionUtils actually sends: method, path, headers, and the url-encoded
 * form, query or multipart body. The handler stores the last exchange and its body in volatile
 * fields, which the test thread reads after each call returns. The server must be running before
 * the property is set, and stop restores the property and purges the user and region singletons so
 * login state never carries over into another test.
 */
package com.lanlaren.wisecity.net.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.lanlaren.wisecity.model.item.WCRegion;
import com.lanlaren.wisecity.model.item.WCRegionItem;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.model.item.WCUserItem;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.lanlaren.wisecity.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's requests as a loopback server receives them. */
@RunWith(RobolectricTestRunner.class)
public class HttpConnectionUtilsTest {

	@Rule
	public final TestRule appWorkFinishes = AppTestSupport.appWorkFinishes();

	private HttpServer server;
	private String oldUrl;
	private volatile HttpExchange last;
	private volatile String body;

	@Before
	public void start() throws IOException {
		// Port 0 lets the system pick a free port; the real one is read back when building the
		// server URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			last = ex;
			// ISO-8859-1 maps each byte to one char, so the raw file bytes in a multipart body
			// compare as text unchanged.
			body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			// Any path ending in "fail" gets status 500 with a state 3 reply; every other path
			// gets 200 and exactly the body the tests expect back.
			byte[] reply = (ex.getRequestURI().getPath().endsWith("fail") ? "{\"state\":3,\"data\":\"boom\"}"
					: "{\"state\":0}").getBytes(StandardCharsets.UTF_8);
			// Headers must be sent, with reply.length as the fixed content length, before the body
			// is written.
			ex.sendResponseHeaders(ex.getRequestURI().getPath().endsWith("fail") ? 500 : 200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		server.start();
		// Kept so stop can put the old value back, or clear the property when it was unset before.
		oldUrl = System.getProperty(GlobalUtils.SERVER_URL_PROPERTY);
		System.setProperty(GlobalUtils.SERVER_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	@After
	public void stop() {
		server.stop(0);
		if (oldUrl == null) System.clearProperty(GlobalUtils.SERVER_URL_PROPERTY);
		else System.setProperty(GlobalUtils.SERVER_URL_PROPERTY, oldUrl);
		// Resets the logged-in user and the current region, which logInWithRegion7 filled in.
		WCUser.purgeUser();
		WCRegion.purgeInstance();
	}

	/**
	 * Splits on "&" and the first "=" and decodes with UTF-8; for example "a+b%26c%3Dd" decodes to
	 * "a b&c=d", so that value only comes back intact if the app escapes "&" and "=".
	 */
	private static Map<String, String> form(String encoded) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : encoded.split("&")) {
			String[] kv = pair.split("=", 2);
			map.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		return map;
	}

	/**
	 * Every request must carry these; "ari" is "7" because logInWithRegion7 sets the current
	 * region's idd to 7.
	 */
	private static void assertDefaults(Map<String, String> fields) {
		assertEquals("Android", fields.get("platform"));
		assertEquals("1.0", fields.get("appVersion"));
		assertEquals("7", fields.get("ari"));
	}

	private static void logInWithRegion7() {
		WCUserItem user = new WCUserItem();
		user.setSid("sid-42");
		WCUser.user().setItem(user);
		WCRegionItem region = new WCRegionItem();
		region.setIdd(7);
		WCRegion.instance().setCurrentRegionItem(region);
	}

	@Test
	public void getAndPostSendParamsDefaultsAndTheUsersSid() throws Exception {
		logInWithRegion7();
		Bundle params = new Bundle();
		params.putString("text", "a b&c=d");
		assertEquals("{\"state\":0}", HttpConnectionUtils.doPost("api/forum/add", params));
		assertEquals("POST", last.getRequestMethod());
		assertEquals("/api/forum/add", last.getRequestURI().getPath());
		assertEquals("application/x-www-form-urlencoded", last.getRequestHeaders().getFirst("Content-Type"));
		assertEquals("sid-42", last.getRequestHeaders().getFirst("Sid"));
		assertEquals("a b&c=d", form(body).get("text"));
		assertDefaults(form(body));

		params = new Bundle();
		params.putInt("curPage", 2);
		HttpConnectionUtils.doGet("api/shop/list", params);
		assertEquals("GET", last.getRequestMethod());
		assertEquals("2", form(last.getRequestURI().getRawQuery()).get("curPage"));
		assertDefaults(form(last.getRequestURI().getRawQuery()));

		// A null user item counts as logged out, so the request must go without a Sid header.
		WCUser.user().setItem(null); // logged out: no Sid
		HttpConnectionUtils.doGet("api/shop/list", null);
		assertNull(last.getRequestHeaders().getFirst("Sid"));
	}

	@Test
	public void multipartSendsFieldsAndTheFile() throws Exception {
		logInWithRegion7();
		File pic = File.createTempFile("pic", ".jpg");
		Files.write(pic.toPath(), "JPEG-BYTES".getBytes(StandardCharsets.ISO_8859_1));
		Bundle params = new Bundle();
		params.putString("title", "t");
		Bundle files = new Bundle();
		files.putString("file", pic.getPath());
		assertEquals("{\"state\":0}", HttpConnectionUtils.doPost4Multipart("api/upload", params, files));

		String type = last.getRequestHeaders().getFirst("Content-Type");
		assertTrue(type, type.startsWith("multipart/form-data; boundary="));
		// In the body each part starts with "--" plus the header's boundary parameter, and the
		// closing delimiter adds "--" and CRLF.
		String boundary = "--" + type.substring(type.indexOf('=') + 1);
		assertTrue(body.endsWith(boundary + "--\r\n"));
		Map<String, String> parts = new HashMap<String, String>();
		Pattern name = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");
		// The closing delimiter is cut off, and the boundary is quoted because it may hold regex
		// characters; the empty text before the first delimiter has no blank line and is skipped
		// below.
		for (String part : body.substring(0, body.lastIndexOf(boundary + "--")).split(Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) continue;
			Matcher m = name.matcher(part.substring(0, split));
			assertTrue(m.find());
			// A file part is keyed as name:filename:whether it declares image/jpeg, so a single
			// lookup such as "file:pic123.jpg:true" checks all three.
			String key = m.group(3) == null ? m.group(1) : m.group(1) + ":" + m.group(3) + ":"
					+ part.contains("Content-Type: image/jpeg");
			// Skips the CRLF CRLF (4 chars) that ends the part headers and drops the CRLF (2
			// chars) before the next delimiter.
			parts.put(key, part.substring(split + 4, part.length() - 2));
		}
		assertEquals("t", parts.get("title"));
		assertEquals("JPEG-BYTES", parts.get("file:" + pic.getName() + ":true"));
		assertDefaults(parts);
		assertEquals("sid-42", last.getRequestHeaders().getFirst("Sid"));
	}

	@Test
	public void aStatusOtherThan200IsAnIOException() {
		assertThrows(IOException.class, () -> HttpConnectionUtils.doPost("api/fail", null));
		assertThrows(IOException.class, () -> HttpConnectionUtils.doGet("api/fail", null));
	}
}
