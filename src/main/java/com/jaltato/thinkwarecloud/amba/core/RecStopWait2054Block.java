/*
 * Handles a reply carrying rec_status. When the status is "stopped", it sends request 2054 and
 * RecStopWait2054Done finishes the step. For any other status, if a listener was given, the
 * command state goes back to Ready and the listener gets true at once.
 */
package com.jaltato.thinkwarecloud.amba.core;

import com.jaltato.thinkwarecloud.amba.message.AmbaJsonMessage;
import com.jaltato.thinkwarecloud.amba.message.AmbaMessage;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaResultListener;

class RecStopWait2054Block implements AmbaMessage.AmbaResponseBlock {
    final AmbaConnection connection;
    final AmbaResultListener listener;

    RecStopWait2054Block(AmbaConnection conn, AmbaResultListener listener) {
        this.connection = conn;
        this.listener = listener;
    }

    @Override
    public void onResponse(AmbaJsonMessage message) {
        String recorderStatus = message.getStringParam("rec_status");
        if(recorderStatus.equals("stopped")) {
            AmbaConnection.sendRequest(connection, 2054, new RecStopWait2054Done(this));
        } else {
            if(listener != null)
            {
                connection.commandState = AmbaConnection.AmbaCommandState.Ready;
                listener.onResult(true);
            }
        }
    }
}
