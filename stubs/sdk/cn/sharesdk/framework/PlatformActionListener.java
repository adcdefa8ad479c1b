/*
 * Stand-in for cn.sharesdk.framework.PlatformActionListener (ShareSDK, not served on Maven
 * Central): the callback through which a platform reports an action's result.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {

	public void onComplete(Platform platform, int action, HashMap<String, Object> res);

	public void onError(Platform platform, int action, Throwable t);

	public void onCancel(Platform platform, int action);
}
