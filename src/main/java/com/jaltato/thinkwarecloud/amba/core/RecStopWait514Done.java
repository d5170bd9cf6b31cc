/*
 * Once request 514 is answered, logs the raw reply JSON. If the block holds a listener, it then
 * sets the command state to Ready and reports true. The reply content has no effect on the result.
 */
package com.jaltato.thinkwarecloud.amba.core;

import android.util.Log;

import com.jaltato.thinkwarecloud.amba.message.AmbaJsonMessage;
import com.jaltato.thinkwarecloud.amba.message.AmbaMessage;

class RecStopWait514Done implements AmbaMessage.AmbaResponseBlock {
    final RecStopWait514Block recStopWait514Block;

    RecStopWait514Done(RecStopWait514Block recStopWait514Block) {
        this.recStopWait514Block = recStopWait514Block;
    }

    @Override
    public void onResponse(AmbaJsonMessage message) {
        Log.d(AmbaConnection.TAG, message.getJsonString());
        if(recStopWait514Block.listener != null)
        {
            recStopWait514Block.connection.commandState = AmbaConnection.AmbaCommandState.Ready;
            recStopWait514Block.listener.onResult(true);
        }
    }
}
