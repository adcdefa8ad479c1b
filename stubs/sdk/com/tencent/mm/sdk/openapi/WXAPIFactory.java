/*
 * Stand-in for WeChat Pay, a billing service that can't be had here. It answers unpaid: a pay
 * request is only recorded (lastPayReq) and no payment is ever made, so an order stays unpaid.
 * WeChat counts as installed so that the app's pay flow runs up to the request.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {

	/** The last pay request sent, for a test to read; it was not paid. */
	public static volatile PayReq lastPayReq;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean isWXAppInstalled() {
				return true;
			}

			@Override
			public boolean registerApp(String id) {
				return true;
			}

			@Override
			public boolean sendReq(PayReq req) {
				lastPayReq = req;
				return true;
			}
		};
	}
}
