/*
 * Callback that reports the position of a newly selected page.
 */
package com.jaltato.thinkwarecloud.listener;

public interface IOnPageSelectedListener {
	void onPageSelectedListener(int position);
}
