/*
 * Once request 513 is answered, logs the raw reply JSON. If the block holds a listener, it then
 * sets the command state to Ready and reports true. The reply content has no effect on the result.
 */
package com.jaltato.thinkwarecloud.amba.core;

import android.util.Log;

import com.jaltato.thinkwarecloud.amba.message.AmbaJsonMessage;
import com.jaltato.thinkwarecloud.amba.message.AmbaMessage;

class RecStopWait513Done implements AmbaMessage.AmbaResponseBlock {
    final RecStopWait513Block recStopWait513Block;

    RecStopWait513Done(RecStopWait513Block recStopWait513Block) {
        this.recStopWait513Block = recStopWait513Block;
    }

    @Override
    public void onResponse(AmbaJsonMessage message) {
        Log.d(AmbaConnection.TAG, message.getJsonString());
        if(recStopWait513Block.listener != null)
        {
            recStopWait513Block.connection.commandState = AmbaConnection.AmbaCommandState.Ready;
            recStopWait513Block.listener.onResult(true);
        }
    }
}
