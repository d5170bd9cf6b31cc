/*
 * A status other than "stopped" sends request 514 and continues in RecStopWait514Done. An already
 * "stopped" status needs no request, so Ready is set and true is reported at once when a listener
 * exists.
 */
package com.jaltato.thinkwarecloud.amba.core;

import com.jaltato.thinkwarecloud.amba.message.AmbaJsonMessage;
import com.jaltato.thinkwarecloud.amba.message.AmbaMessage;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaResultListener;

class RecStopWait514Block implements AmbaMessage.AmbaResponseBlock {
    final AmbaConnection connection;
    final AmbaResultListener listener;

    RecStopWait514Block(AmbaConnection conn, AmbaResultListener listener) {
        this.connection = conn;
        this.listener = listener;
    }

    @Override
    public void onResponse(AmbaJsonMessage message) {
        String recorderStatus = message.getStringParam("rec_status");
        // The comparison is exact and case-sensitive, so only the literal "stopped" skips request
        // 514.
        if(!recorderStatus.equals("stopped")) {
            AmbaConnection.sendRequest(connection, 514, new RecStopWait514Done(this));
        } else {
            if(listener != null)
            {
                connection.commandState = AmbaConnection.AmbaCommandState.Ready;
                listener.onResult(true);
            }
        }
    }
}
