/*
 * Adapter that gives empty failure callbacks, so subclasses implement only onAcceptData.
 */
package com.lanlaren.wisecity.net.utils;

public abstract class HttpAcceptCallBack implements HttpAccpetCallBackInterface{

	@Override
	public void onDataIllegal() {
		
	}

	@Override
	public void onInternetBroken() {

	}

	@Override
	public void onConnTimeOut() {

	}

	@Override
	public void onServerError() {
		
	}

}
