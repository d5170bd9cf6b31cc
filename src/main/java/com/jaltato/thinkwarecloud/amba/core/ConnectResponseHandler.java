/*
 * Reacts to the reply to the client-info message that ModelResponseHandler sent. It opens the
 * binary socket to the connection's server address and passes that reply, together with itself, to
 * a ConnectorResultHandler. modelId is only carried forward for the keep-alive started at the end
 * of the chain.
 */
package com.jaltato.thinkwarecloud.amba.core;

import android.content.Context;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.amba.message.AmbaJsonMessage;
import com.jaltato.thinkwarecloud.amba.message.AmbaMessage;
import com.jaltato.thinkwarecloud.amba.socket.BinarySocketConnector;

class ConnectResponseHandler implements AmbaMessage.AmbaResponseBlock {
    final ModelResponseHandler modelResponseHandler;
    final String modelId;

    ConnectResponseHandler(ModelResponseHandler modelResponseHandler, String modelId) {
        this.modelResponseHandler = modelResponseHandler;
        this.modelId = modelId;
    }

    @Override
    public void onResponse(AmbaJsonMessage ambaJsonMessage) {
        // The connector read here is the same instance that ConnectorResultHandler later compares
        // against connection.connector.
        BinarySocketConnector binarySocketConnector = this.modelResponseHandler.tokenResponseHandler.connection.connector;
        Context context = DashcamApplication.getContext();
        ConnectorResultHandler connectorResultHandler = new ConnectorResultHandler(this, ambaJsonMessage);
        binarySocketConnector.connect(context, connectorResultHandler, this.modelResponseHandler.tokenResponseHandler.connection.getServerIpAddress());
    }
}
