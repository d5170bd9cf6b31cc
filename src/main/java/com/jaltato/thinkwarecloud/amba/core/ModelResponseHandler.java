/*
 * Handles the reply to command 2052. It stores the reported uuid and model id in RuntimeEnv,
 * parses the model into the connection and into ModelFunction, and posts ModelDetected. It then
 * sends client info (value 261, the device IP address and "TCP") with a ConnectResponseHandler,
 * which carries the raw model id forward.
 */
package com.jaltato.thinkwarecloud.amba.core;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.amba.message.AmbaJsonMessage;
import com.jaltato.thinkwarecloud.amba.message.AmbaMessage;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.model.function.ModelFunction;
import com.jaltato.thinkwarecloud.util.Logger;

class ModelResponseHandler implements AmbaMessage.AmbaResponseBlock {
    final TokenResponseHandler tokenResponseHandler;

    ModelResponseHandler(TokenResponseHandler tokenResponseHandler) {
        this.tokenResponseHandler = tokenResponseHandler;
    }

    @Override
    public void onResponse(AmbaJsonMessage ambaJsonMessage) {
        Logger.v(AmbaConnection.TAG, "AppConnectResp: " + ambaJsonMessage.getJsonString());
        String modelId = ambaJsonMessage.getStringParam("model");
        String uuid = ambaJsonMessage.getStringParam("uuid");
        RuntimeEnv runtimeEnv = RuntimeEnv.getInstance(DashcamApplication.getContext());
        runtimeEnv.setUUID(uuid);
        runtimeEnv.setModelId(modelId);
        // The parsed model is stored and pushed into ModelFunction before ModelDetected is posted,
        // and before SettingDownloadResultListener later calls ModelFunction.get().
        this.tokenResponseHandler.connection.model = Enums.parseModel(modelId);
        ModelFunction.setModel(this.tokenResponseHandler.connection.model);
        this.tokenResponseHandler.connection.postNotification(Enums.AmbaNotification.ModelDetected);
        AmbaConnection ambaConnection = this.tokenResponseHandler.connection;
        ConnectResponseHandler connectResponseHandler = new ConnectResponseHandler(this, modelId);
        ambaConnection.sendClientInfo(261, ambaConnection.getNetworkInfo().getDeviceIpAddr(), "TCP", connectResponseHandler);
    }
}
