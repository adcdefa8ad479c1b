/*
 * Stand-in for com.handmark.pulltorefresh.library.ILoadingLayout of the Android-PullToRefresh
 * library (served on Maven Central only as an apklib). Written from the app's calls: the app only
 * sets the "last updated" label shown in the refresh header.
 */
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {

	/** Shows the label (the app passes the time of the last load) in the refresh header. */
	public void setLastUpdatedLabel(CharSequence label);
}
