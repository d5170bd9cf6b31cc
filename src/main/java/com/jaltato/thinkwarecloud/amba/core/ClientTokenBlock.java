/*
 * First step of the connect chain. It stores the integer from the reply as the shared AmbaMessage
 * token, then sends request 2052 with AppConnectRespBlock as its handler.
 */
package com.jaltato.thinkwarecloud.amba.core;

import com.jaltato.thinkwarecloud.amba.message.AmbaJsonMessage;
import com.jaltato.thinkwarecloud.amba.message.AmbaMessage;

class ClientTokenBlock implements AmbaMessage.AmbaResponseBlock {
    final AmbaConnection connection;

    ClientTokenBlock(AmbaConnection conn) {
        this.connection = conn;
    }

    @Override
    public void onResponse(AmbaJsonMessage message) {
        AmbaMessage.setToken(message.getIntParam());
        AmbaConnection.sendRequest(connection, 2052, new AppConnectRespBlock(this));
    }
}
