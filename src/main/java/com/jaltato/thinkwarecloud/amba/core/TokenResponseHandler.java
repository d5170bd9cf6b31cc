/*
 * First step of the connect handshake: stores the reply's integer param as the shared AmbaMessage
 * token, then sends command 2052 with a ModelResponseHandler that continues the chain.
 */
package com.jaltato.thinkwarecloud.amba.core;

import com.jaltato.thinkwarecloud.amba.message.AmbaJsonMessage;
import com.jaltato.thinkwarecloud.amba.message.AmbaMessage;

class TokenResponseHandler implements AmbaMessage.AmbaResponseBlock {
    final AmbaConnection connection;

    TokenResponseHandler(AmbaConnection ambaConnection) {
        this.connection = ambaConnection;
    }

    @Override
    public void onResponse(AmbaJsonMessage ambaJsonMessage) {
        AmbaMessage.setToken(ambaJsonMessage.getIntParam());
        this.connection.sendCommand(2052, new ModelResponseHandler(this));
    }
}
