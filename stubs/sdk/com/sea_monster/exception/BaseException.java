/*
 * Stand-in for sea_monster's network exception (the HTTP library bundled with the RongCloud IM kit;
 * not to be had here). The app names it only as a parameter type of ApiCallback.onFailure.
 */
package com.sea_monster.exception;

public class BaseException extends Exception {
	private static final long serialVersionUID = 1L;

	public BaseException(String message) {
		super(message);
	}
}
