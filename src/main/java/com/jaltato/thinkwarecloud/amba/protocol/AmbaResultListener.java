/*
 * Callback reporting only whether a request succeeded, with no payload.
 */
package com.jaltato.thinkwarecloud.amba.protocol;

public interface AmbaResultListener {

    void onResult(boolean success);
}
