/*
 * Callback that hands over a received response as a string.
 */
package com.jaltato.thinkwarecloud.listener;

public interface ITcpReceiverListener {
    void onResponseData(String response);
}
