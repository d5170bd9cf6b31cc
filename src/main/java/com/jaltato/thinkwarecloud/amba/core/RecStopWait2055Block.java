/*
 * Handles a reply carrying rec_status, with the test the other way round from the 2054 block. Any
 * status other than "stopped" sends request 2055 and finishes in RecStopWait2055Done. A "stopped"
 * status sets Ready and reports true straight away, if a listener was given.
 */
package com.jaltato.thinkwarecloud.amba.core;

import com.jaltato.thinkwarecloud.amba.message.AmbaJsonMessage;
import com.jaltato.thinkwarecloud.amba.message.AmbaMessage;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaResultListener;

class RecStopWait2055Block implements AmbaMessage.AmbaResponseBlock {
    final AmbaConnection connection;
    final AmbaResultListener listener;

    RecStopWait2055Block(AmbaConnection conn, AmbaResultListener listener) {
        this.connection = conn;
        this.listener = listener;
    }

    @Override
    public void onResponse(AmbaJsonMessage message) {
        String recorderStatus = message.getStringParam("rec_status");
        if(!recorderStatus.equals("stopped")) {
            AmbaConnection.sendRequest(connection, 2055, new RecStopWait2055Done(this));
        } else {
            if(listener != null)
            {
                connection.commandState = AmbaConnection.AmbaCommandState.Ready;
                listener.onResult(true);
            }
        }
    }
}
