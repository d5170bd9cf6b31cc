/*
 * Reads rec_status from the reply. A status of "stopped" leads to request 513 and
 * RecStopWait513Done. Any other value skips the request and, when a listener exists, resets the
 * command state to Ready and reports true.
 */
package com.jaltato.thinkwarecloud.amba.core;

import com.jaltato.thinkwarecloud.amba.message.AmbaJsonMessage;
import com.jaltato.thinkwarecloud.amba.message.AmbaMessage;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaResultListener;

class RecStopWait513Block implements AmbaMessage.AmbaResponseBlock {
    final AmbaConnection connection;
    final AmbaResultListener listener;

    RecStopWait513Block(AmbaConnection conn, AmbaResultListener listener) {
        this.connection = conn;
        this.listener = listener;
    }

    @Override
    public void onResponse(AmbaJsonMessage message) {
        String recorderStatus = message.getStringParam("rec_status");
        // The comparison is exact and case-sensitive, so a value such as "Stopped" takes the else
        // branch.
        if(recorderStatus.equals("stopped")) {
            AmbaConnection.sendRequest(connection, 513, new RecStopWait513Done(this));
        } else {
            if(listener != null)
            {
                connection.commandState = AmbaConnection.AmbaCommandState.Ready;
                listener.onResult(true);
            }
        }
    }
}
