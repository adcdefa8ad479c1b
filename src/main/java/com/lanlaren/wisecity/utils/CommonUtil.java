/*
 * Static helpers of several kinds: binary and hex text for bytes, MD5 hex digests, a
 * byte-reversing image decoder, a UTF-8 validity check, a decoder for backslash-u escapes, DES/CBC
 * encryption and decryption, and small app, time and network helpers. Byte formatting goes through
 * toUnsigned and the DIGITS table. App lookups go through WCApplication.getApplication(). The
 * static slot parameterBetweenActivity holds a single value handed between screens.
 */
package com.lanlaren.wisecity.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.lanlaren.wisecity.WCApplication;

import java.security.Key;
import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CommonUtil {
	private static final String TAG = "CmmonUtil";

	/**
	 * Lowercase hex digits; the binary formatters use only indices 0 and 1.
	 */
	private static final char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

	public static String toBinaryString(byte b) {
		// Example: byte -3 becomes 253, printed as "11111101" with the most significant bit first.
		int u = toUnsigned(b);
		return new String(new char[]{
				DIGITS[(u >>> 7) & 0x01],
				DIGITS[(u >>> 6) & 0x01],
				DIGITS[(u >>> 5) & 0x01],
				DIGITS[(u >>> 4) & 0x01],
				DIGITS[(u >>> 3) & 0x01],
				DIGITS[(u >>> 2) & 0x01],
				DIGITS[(u >>> 1) & 0x01],
				DIGITS[u & 0x01]
		});
	}

	public static String toBinaryString(byte... bytes) {
		char buffer[] = new char[bytes.length * 8];
		for (int i = 0, j = 0, u; i < bytes.length; i++) {
			u = toUnsigned(bytes[i]);
			buffer[j++] = DIGITS[(u >>> 7) & 0x01];
			buffer[j++] = DIGITS[(u >>> 6) & 0x01];
			buffer[j++] = DIGITS[(u >>> 5) & 0x01];
			buffer[j++] = DIGITS[(u >>> 4) & 0x01];
			buffer[j++] = DIGITS[(u >>> 3) & 0x01];
			buffer[j++] = DIGITS[(u >>> 2) & 0x01];
			buffer[j++] = DIGITS[(u >>> 1) & 0x01];
			buffer[j++] = DIGITS[u & 0x01];
		}
		return new String(buffer);
	}

	public static String toHexString(byte b) {
		int u = toUnsigned(b);
		return new String(new char[]{DIGITS[u >>> 4], DIGITS[u & 0x0F]});
	}

	/**
	 * Two chars per byte, so an empty array gives ""; for example {-1, 10} gives "ff0a".
	 */
	public static String toHexString(byte... bytes) {
		char buffer[] = new char[bytes.length * 2];
		for (int i = 0, j = 0, u; i < bytes.length; i++) {
			u = toUnsigned(bytes[i]);
			buffer[j++] = DIGITS[u >>> 4];
			buffer[j++] = DIGITS[u & 0x0F];
		}
		return new String(buffer);
	}

	private static int toUnsigned(byte b) {
		// Maps -128..-1 to 128..255 so the shifts above never see sign bits; for example -1
		// becomes 255, and u >>> 4 stays within 0..15.
		return (int) b < 0 ? (int) b + 256 : (int) b;
	}

	public static final String md5String(final String srcString) {
		String result = null;
		char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7',
				'8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
		try {
			// getBytes uses the platform default charset, so the digest of non-ASCII text depends
			// on it; a null srcString throws inside the try and the method returns null.
			byte[] btInput = srcString.getBytes();
			// 获得MD5摘要算法的 MessageDigest 对象
			MessageDigest mdInst = MessageDigest.getInstance("MD5");
			// 使用指定的字节更新摘要
			mdInst.update(btInput);
			// 获得密文
			byte[] md = mdInst.digest();
			// 把密文转换成十六进制的字符串形式
			int j = md.length;
			char str[] = new char[j * 2];
			int k = 0;
			for (int i = 0; i < j; i++) {
				byte byte0 = md[i];
				// byte0 is sign-extended before the shift, and & 0xf keeps only the high nibble:
				// byte -16 is 0xFFFFFFF0, and >>> 4 then & 0xf gives 15, so 'F'.
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}
			String ret = new String(str);
			// Built with the uppercase table and then lowercased, so the result is 32 lowercase
			// hex chars.
			result = ret.toLowerCase();
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	public static final Bitmap localPicDecode(final byte[] btInput) {
		Bitmap bitmap = null;
		try {
			int length = btInput.length;
			// Reverses the array in place before decoding, so the caller's buffer is left
			// reversed. With length 5, indices 0 and 4 swap, then 1 and 3, and 2 stays. A null
			// input throws inside the try and yields null.
			for (int i = 0; i < length / 2; i++) {
				byte tmp = btInput[i];
				btInput[i] = btInput[length - i - 1];

				btInput[length - i - 1] = tmp;
			}
			bitmap = BitmapFactory.decodeByteArray(btInput, 0, length);
		} catch (Exception e) {
			bitmap = null;
		}
		return bitmap;
	}

	/*
	 * 检测字符串是否为有效utf8编码 aMaxCount 检测的最大字符数量
	 */
	public static boolean isValidUtf8(byte[] b, int aMaxCount) {
		int lLen = b.length, lCharCount = 0;
		// aMaxCount limits characters, not bytes: a lead byte and its continuation bytes count as
		// one character. Once the limit is reached the rest is not checked and true is returned;
		// an empty array is valid.
		for (int i = 0; i < lLen && lCharCount < aMaxCount; lCharCount++) {
			byte lByte = b[i++];                                                        //to_do :把这里由策略模式改为常量查表效率可能更高
			if (lByte >= 0) {
				continue;
			} //>0 为单字节字符
			if (lByte < -64 || lByte > -3) {
				return false;
			} //0x1000 0000 和 0x1111 1101 中间的为有效的utf8多字节字符范围，-64--》0x1100 0000 ， -3-->0x1111 1101
			int lLeadingOneCount;
			// Example: lead byte 0xE4 (-28) is above -32 but not above -16, so it needs 2
			// continuation bytes, each below -64 (0x80..0xBF); {0xE4, 0xB8, 0xAD} passes.
			if (lByte > -4) {
				lLeadingOneCount = 5;                                //0x1111 1000;
			} else if (lByte > -8) {
				lLeadingOneCount = 4;                                //0x1111 0000;
			} else if (lByte > -16) {
				lLeadingOneCount = 3;
			} //1110 0000
			else if (lByte > -32) {
				lLeadingOneCount = 2;
			} //1100 0000
			else {
				lLeadingOneCount = 1;
			} //1000 0000
			// A sequence cut off by the end of the array is invalid.
			if (i + lLeadingOneCount > lLen) {
				return false;
			}
			for (int j = 0; j < lLeadingOneCount; j++) {
				if (b[i++] >= -64) {
					return false;
				} //0x1000 0000 -64 差逻辑有问题，跟lByte的取值逻辑不一致,暂时把逻辑稍微改为 不大于-64的即为有效utf8字符
			}
		}
		return true;
	}

	public static String Decode(String input) {
		byte cases = 0;
		char ch;
		int chars_length = input.length();
		char[] chars_content = input.toCharArray();
		int i = 0;
		int value = 0;//unicode
		StringBuilder result = new StringBuilder();
		while (i < chars_length) {
			ch = chars_content[i];
			switch (cases) {
				case 0://普通字符
				{
					if (ch == '\\') {
						cases = 1;
						i++;
						break;
					}
					result.append(ch);
					i++;
					break;
				}
				case 1://转义字符
				{
					if (ch == 'u') {//是unicode 字符
					}
					else {//不是unicode字符，普通的'\'字符
						// The char after the backslash is not consumed here, so state 0 handles it
						// next. A doubled backslash therefore re-enters state 1, and a backslash
						// at the very end of the input is dropped.
						result.append('\\');
						cases = 0;
						break;
					}
					i++;
					cases = 2;
					break;
				}
				case 2:// 处理unicode字符数据
				{
					// With fewer than four chars left, the backslash-u itself is dropped and the
					// remaining chars are copied as plain text.
					if (i + 4 > chars_length) {//无效unicode字符
						cases = 0;
						break;
					}
					value = 0;
					for (int count = 0; count < 4; count++) {
						ch = chars_content[i];
						if (ch <= '9' && ch >= '0') {//数字
							ch -= '0';
						} else if (ch <= 'f' && ch >= 'a') {
							ch -= ('a' - 10);
						} else if (ch <= 'F' && ch >= 'A') {
							ch -= ('A' - 10);
						}
						int movbit = (3 - count) * 4;
						value += ch << movbit;
						i++;
					}
					result.append((char) value);
					cases = 0;
					break;
				}
			}
		}
		return result.toString();
	}

	public static final String ALGORITHM_DES = "DES/CBC/PKCS5Padding";

	/**
	 * Description 根据键值进行加密
	 *
	 * @param data
	 * @param key  加密键
	 * @param iv   iv
	 * @return
	 * @throws Exception
	 */
	public static byte[] encode(String key, String iv, byte[] data) throws Exception {
		byte[] bt = null;
		// Any null argument returns null instead of throwing.
		if (key == null || iv == null || data == null) {
			return bt;
		}
		try {
			// DESKeySpec uses the first 8 bytes of the key and throws if there are fewer. DES in
			// CBC mode also needs an 8-byte iv, and getBytes uses the default charset for both
			// strings.
			DESKeySpec dks = new DESKeySpec(key.getBytes());

			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

			Key secretKey = keyFactory.generateSecret(dks);

			// using DES in CBC mode

			Cipher cipher = Cipher.getInstance(ALGORITHM_DES);

			AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv.getBytes());

			cipher.init(Cipher.ENCRYPT_MODE, secretKey, paramSpec);

			bt = cipher.doFinal(data);

		} catch (Exception e) {

			// Every failure, such as a short key or a wrong-length iv, is rethrown wrapped in a
			// plain Exception.
			throw new Exception(e);
		}

		return bt;
	}

	/**
	 * Description 根据键值进行解密
	 *
	 * @param data
	 * @param key  加密键
	 * @param iv   iv
	 * @return
	 * @throws Exception
	 */
	public static byte[] decode(String key, String iv, byte[] data) throws Exception {
		// Inverse of encode: the same key and iv strings must be used, and null arguments return
		// null.
		byte[] bt = null;
		if (key == null || iv == null || data == null) {
			return bt;
		}
		try {
			DESKeySpec dks = new DESKeySpec(key.getBytes());

			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

			Key secretKey = keyFactory.generateSecret(dks);

			// using DES in CBC mode

			Cipher cipher = Cipher.getInstance(ALGORITHM_DES);

			AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv.getBytes());

			cipher.init(Cipher.DECRYPT_MODE, secretKey, paramSpec);

			bt = cipher.doFinal(data);

		} catch (Exception e) {

			throw new Exception(e);
		}

		return bt;
	}

	public static short getShort(byte[] b, int index) {
		// Reads two bytes big-endian; & binds before |, so only the low byte is masked. Example:
		// {0x12, 0x34} gives 4660 and {0xFF, 0xFE} gives -2.
		return (short) (((b[index] << 8) | b[index + 1] & 0xff));
	}

	/**
	 * 获取版本号
	 *
	 * @return String
	 * @Title: getVersion
	 */
	public static String getVersion() {
		// Fixed string, independent of the package versionName that getAppVersionName reads.
		String version = "1.0";

		return version;
	}

	public static boolean RankListCacheIsexpire(long cachetime) {
		boolean isexpire = false;
		// 5 minutes in milliseconds (300000). cachetime is compared with System.currentTimeMillis,
		// so it must be in epoch milliseconds; a time in the future never expires.
		long time = 5 * 60 * 1000;
		long current = System.currentTimeMillis();
		if (current - cachetime > time) {
			isexpire = true;
		}
		return isexpire;
	}

	public static int convertDurationToSecond(String durationsction) {
		int duration = 0;
		// Example: "1:02:03" gives 3723 and "02:30" gives 150. Any other part count logs a warning
		// and returns 0, and a non-numeric part throws NumberFormatException from Integer.valueOf.
		String[] parts = durationsction.split(":");
		if (parts.length == 3) {
			duration = Integer.valueOf(parts[0]) * 3600 + Integer.valueOf(parts[1]) * 60 + Integer.valueOf(parts[2]);
		} else if (parts.length == 2) {
			duration = Integer.valueOf(parts[0]) * 60 + Integer.valueOf(parts[1]);
		} else {
			GLog.w(TAG, "时间格式错误了...");
		}
		return duration;
	}

	/**
	 * 检测网络状态是否正常
	 *
	 * @return
	 */
	public static boolean checkNetworkStatus(String toastMessage) {
		// true means disconnected, and the toast has then already been shown.
		boolean isDisconnect = false;
		// 0 表示没有网络连接
		if (SystemUtil.getNetworkType() == 0) {
			GToast.getInstance().showToastError(toastMessage);
			isDisconnect = true;
		}
		return isDisconnect;
	}

	/**
	 * A single shared slot: each set overwrites the previous value, and get does not clear it.
	 */
	private static Object parameterBetweenActivity = null;

	public static Object getParameterBetweenActivity() {
		return parameterBetweenActivity;
	}

	public static void setParameterBetweenActivity(Object parameterBetweenActivity) {
		CommonUtil.parameterBetweenActivity = parameterBetweenActivity;
	}

	/**
	 * 获取应用版本名，获取失败时返回 ""
	 *
	 * @return
	 */
	public static String getAppVersionName() {
		// 获取packagemanager的实例
		PackageManager packageManager = WCApplication.getApplication().getPackageManager();
		// getPackageName()是你当前类的包名，0代表是获取版本信息
		PackageInfo packInfo = null;
		String version = null;
		try {
			packInfo = packageManager.getPackageInfo(WCApplication.getApplication().getPackageName(), 0);
			version = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			GLog.e("getAppVersionName", e);
			version = "";
		}
		return version;
	}

	public static Drawable getResourceDrawableFromString(final String resid){
	    Drawable draw = null;
	    try {
	        String pkName = WCApplication.getApplication().getPackageName();
	        // getIdentifier returns 0 for an unknown name, and getDrawable(0) then throws, which
	        // the catch turns into a null result.
	        int resID = WCApplication.getApplication().getResources().getIdentifier(resid, "drawable", pkName);
	        draw = WCApplication.getApplication().getResources().getDrawable(resID);
	        
        } catch (Exception e) {
        }
	 
	    return draw;
	}
}
