/*
 * Result listener for the syncTime call made by SystemStatusBlock. It discards the result, so the
 * outcome of the time sync does not change the connect sequence.
 */
package com.jaltato.thinkwarecloud.amba.core;

import com.jaltato.thinkwarecloud.amba.protocol.AmbaResultListener;

class SyncTimeEmptyListener implements AmbaResultListener {
    final SystemStatusBlock systemStatusBlock;

    SyncTimeEmptyListener(SystemStatusBlock block) {
        this.systemStatusBlock = block;
    }

    @Override
    public void onResult(boolean result) {

    }
}
