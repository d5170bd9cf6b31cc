/*
 * Handles the reply to request 2052 that ClientTokenBlock sends. It stores the reported model and
 * UUID in RuntimeEnv and parses the model onto the shared connection, so later steps and
 * ModelFunction all see the same value. It then posts ModelDetected and asks the connection to
 * open a TCP link to the Wi-Fi AP address, with ConnectorSetupBlock handling the next step.
 */
package com.jaltato.thinkwarecloud.amba.core;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.amba.message.AmbaJsonMessage;
import com.jaltato.thinkwarecloud.amba.message.AmbaMessage;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.common.Util;
import com.jaltato.thinkwarecloud.model.function.ModelFunction;
import com.jaltato.thinkwarecloud.util.Logger;

class AppConnectRespBlock implements AmbaMessage.AmbaResponseBlock {
    final ClientTokenBlock clientTokenBlock;

    AppConnectRespBlock(ClientTokenBlock clientTokenBlock) {
        this.clientTokenBlock = clientTokenBlock;
    }

    @Override
    public void onResponse(AmbaJsonMessage message) {
        Logger.v(AmbaConnection.TAG, "AppConnectResp: " + message.getJsonString());
        String modelId = message.getStringParam("model");
        String uuid = message.getStringParam("uuid");

        RuntimeEnv runtimeEnv = RuntimeEnv.getInstance(DashcamApplication.getContext());
        runtimeEnv.setUUID(uuid);
        runtimeEnv.setModelId(modelId);

        clientTokenBlock.connection.model = Enums.parseModel(modelId);
        ModelFunction.setModel(clientTokenBlock.connection.model);

        AmbaConnection.postNotification(clientTokenBlock.connection, Enums.AmbaNotification.ModelDetected);
        // The raw model string, not the parsed enum, goes on to ConnectorSetupBlock, which later
        // passes it to handleConnected.
        clientTokenBlock.connection.connectToHost(261, Util.getWifiApIpAddress(), "TCP", new ConnectorSetupBlock(this, modelId));
    }
}
