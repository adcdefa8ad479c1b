/*
 * Result contract for HTTP calls: one success method and four failure kinds.
 */
package com.lanlaren.wisecity.net.utils;

public interface HttpAccpetCallBackInterface {

	public void onAcceptData(String data);
	
	public void onDataIllegal();
	
	public void onInternetBroken();
	
	public void onConnTimeOut();
	
	public void onServerError();

}
