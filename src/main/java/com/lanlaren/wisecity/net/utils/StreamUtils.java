/*
 * Reads a stream fully into a String using the platform default charset.
 */
package com.lanlaren.wisecity.net.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {

	public static String read(InputStream in) throws IOException {
		String s = "";
		if (in != null) {
			byte[] b = new byte[2048];
			int length = 0;

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				while ((length = in.read(b)) != -1) {
					out.write(b, 0, length);
				}
				s = out.toString();
			} finally {
				in.close();
			}
			out.close();
		} else {
			// A null stream yields a success envelope, which JSONUtils.isValidate accepts as state
			// 0.
			s = "{\"state\":0}";
		}
		return s;
	}

}
