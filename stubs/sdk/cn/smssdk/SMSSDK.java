/*
 * Stand-in for cn.smssdk.SMSSDK (Mob's SMS verification SDK, not served on Maven Central). Written
 * from the app's calls.
 *
 * getVoiceVerifyCode(country, phone) "sends" a new random 4-digit code: it prints it with
 * System.out and keeps it in the system property wisecity.sms.code.PHONE, where the backend
 * stand-in checks the code that the app submits (getSentCode(phone) reads it). The result goes to every registered EventHandler on a
 * background thread, as afterEvent(EVENT_GET_VOICE_VERIFICATION_CODE = 8, RESULT_COMPLETE = -1,
 * null); a request before initSDK, or with a phone number that is not one (for country 86: 11
 * digits starting with 1; else 5 to 15 digits) gets RESULT_ERROR = 0 with a Throwable as data.
 */
package cn.smssdk;

import android.content.Context;

import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SMSSDK {

	public static final int RESULT_COMPLETE = -1;
	public static final int RESULT_ERROR = 0;
	public static final int EVENT_GET_VOICE_VERIFICATION_CODE = 8;

	private static final List<EventHandler> sHandlers = new CopyOnWriteArrayList<EventHandler>();
	private static final String CODE_PROPERTY = "wisecity.sms.code.";
	private static final SecureRandom sRandom = new SecureRandom();
	private static volatile String sAppKey;

	public static void initSDK(Context context, String appKey, String appSecret) {
		sAppKey = appKey;
	}

	public static void registerEventHandler(EventHandler handler) {
		if (handler != null && !sHandlers.contains(handler)) {
			sHandlers.add(handler);
		}
	}

	public static void unregisterEventHandler(EventHandler handler) {
		sHandlers.remove(handler);
	}

	/** Sends a new verification code to the phone by voice call. */
	public static void getVoiceVerifyCode(String country, String phone) {
		Throwable error = null;
		if (sAppKey == null) {
			error = new IllegalStateException("SMSSDK not initialised");
		} else if (!isPhoneNumber(country, phone)) {
			error = new IllegalArgumentException("not a phone number: " + phone);
		} else {
			String code = String.format("%04d", sRandom.nextInt(10000));
			System.setProperty(CODE_PROPERTY + phone, code);
			System.out.println("SMSSDK stand-in: voice code for +" + country + " " + phone + " is " + code);
		}
		final int result = error == null ? RESULT_COMPLETE : RESULT_ERROR;
		final Object data = error;
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (EventHandler handler : sHandlers) {
					handler.afterEvent(EVENT_GET_VOICE_VERIFICATION_CODE, result, data);
				}
			}
		}, "SMSSDK-voice-code").start();
	}

	/** The last code sent to phone, or null when none was sent. */
	public static String getSentCode(String phone) {
		return phone == null ? null : System.getProperty(CODE_PROPERTY + phone);
	}


	private static boolean isPhoneNumber(String country, String phone) {
		if (phone == null || !phone.matches("[0-9]+")) {
			return false;
		}
		if ("86".equals(country)) {
			return phone.length() == 11 && phone.startsWith("1");
		}
		return phone.length() >= 5 && phone.length() <= 15;
	}
}
