/*
 * Completes the 2055 path without reading the reply. With a listener present, the command state
 * becomes Ready and the listener gets true; with none, neither happens.
 */
package com.jaltato.thinkwarecloud.amba.core;

import com.jaltato.thinkwarecloud.amba.message.AmbaJsonMessage;
import com.jaltato.thinkwarecloud.amba.message.AmbaMessage;

class RecStopWait2055Done implements AmbaMessage.AmbaResponseBlock {
    final RecStopWait2055Block recStopWait2055Block;

    RecStopWait2055Done(RecStopWait2055Block recStopWait2055Block) {
        this.recStopWait2055Block = recStopWait2055Block;
    }

    @Override
    public void onResponse(AmbaJsonMessage message) {
        if(recStopWait2055Block.listener != null)
        {
            recStopWait2055Block.connection.commandState = AmbaConnection.AmbaCommandState.Ready;
            recStopWait2055Block.listener.onResult(true);
        }
    }
}
