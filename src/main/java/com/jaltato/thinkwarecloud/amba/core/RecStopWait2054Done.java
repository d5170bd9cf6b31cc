/*
 * Finishes the 2054 path once request 2054 is answered, without reading the reply. If the block
 * has a listener, the command state is set to Ready and true is reported; without one, the state
 * is left unchanged.
 */
package com.jaltato.thinkwarecloud.amba.core;

import com.jaltato.thinkwarecloud.amba.message.AmbaJsonMessage;
import com.jaltato.thinkwarecloud.amba.message.AmbaMessage;

class RecStopWait2054Done implements AmbaMessage.AmbaResponseBlock {
    final RecStopWait2054Block recStopWait2054Block;

    RecStopWait2054Done(RecStopWait2054Block recStopWait2054Block) {
        this.recStopWait2054Block = recStopWait2054Block;
    }

    @Override
    public void onResponse(AmbaJsonMessage message) {
        if(recStopWait2054Block.listener != null)
        {
            recStopWait2054Block.connection.commandState = AmbaConnection.AmbaCommandState.Ready;
            recStopWait2054Block.listener.onResult(true);
        }
    }
}
