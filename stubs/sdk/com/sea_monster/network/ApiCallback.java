/*
 * Stand-in for sea_monster's request callback (the HTTP library bundled with the RongCloud IM kit;
 * not to be had here): told the parsed result or the failure of a request.
 */
package com.sea_monster.network;

import com.sea_monster.exception.BaseException;

public interface ApiCallback<T> {
	void onComplete(AbstractHttpRequest<T> request, T result);

	void onFailure(AbstractHttpRequest<T> request, BaseException e);
}
