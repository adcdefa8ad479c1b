/*
 * Stand-in for cn.smssdk.EventHandler (SMSSDK, not served on Maven Central): the app subclasses
 * it to receive the results of SMSSDK requests in afterEvent. See SMSSDK.
 */
package cn.smssdk;

public class EventHandler {

	/** event: which request (8: voice code); result: SMSSDK.RESULT_COMPLETE or RESULT_ERROR. */
	public void afterEvent(int event, int result, Object data) {
	}
}
