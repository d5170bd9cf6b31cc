/*
 * Callbacks for the start, completion, failure and list additions of a blackbox search.
 */
package com.jaltato.thinkwarecloud.listener;

public interface IBroadcastDeviceListener {
	void onSearchBlackboxStart();
	void onSearchBlackboxComplete();
	void onSearchBlackboxFail();
	void onAddBlackboxList();
}
