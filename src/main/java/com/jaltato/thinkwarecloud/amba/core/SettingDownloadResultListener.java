/*
 * Last step of the connect handshake, run once the setting-file download reports back; it does the
 * same work whether success is true or false. It requests device, space and system status and
 * checks connection history for qualifying models. It then marks the connection ClientConnected,
 * broadcasts the firmware-update action, syncs time with the settings' GMT offset and starts
 * keep-alive with the model id.
 */
package com.jaltato.thinkwarecloud.amba.core;

import android.content.Intent;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaResultListener;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.common.ConnectionHistoryManager;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.model.function.ModelFunction;

class SettingDownloadResultListener implements AmbaResultListener {
    final ConnectorResultHandler connectorResultHandler;

    SettingDownloadResultListener(ConnectorResultHandler connectorResultHandler) {
        this.connectorResultHandler = connectorResultHandler;
    }

    @Override
    public void onResult(boolean success) {
        AmbaConnection ambaConnection = connectorResultHandler.connectResponseHandler.modelResponseHandler.tokenResponseHandler.connection;

        // Status requests go out with no result listener.
        ambaConnection.getStatus("device", null);
        ambaConnection.getStatus("space", null);
        ambaConnection.getStatus("system", null);

        ModelFunction modelFunction = ModelFunction.get() ;
        // The history check runs only for models that support the communication type and do not
        // support mobile AP mode, keyed by the stored UUID and the model name.
        if (modelFunction.supportsCommunicationtype() && modelFunction.unsupportsMobileApMode()) {
            ConnectionHistoryManager.getInstance(DashcamApplication.getContext()).checkConnectionHistory(RuntimeEnv.getInstance(DashcamApplication.getContext()).getUUID(), this.connectorResultHandler.connectResponseHandler.modelResponseHandler.tokenResponseHandler.connection.model.toString());
        }

        // The state becomes ClientConnected only after the three status requests have been issued.
        ambaConnection.setConnectionState(Enums.AmbaConnectionState.ClientConnected);
        DashcamApplication.getContext().sendBroadcast(new Intent("com.jaltato.thinkwarecloud.ACTION_FIRMWARE_UPDATE"));
        ambaConnection.syncTime(ambaConnection.settings.get_gmt_offset(), new EmptyResultListener(this));
        ambaConnection.startKeepAlive(this.connectorResultHandler.connectResponseHandler.modelId, ambaConnection);
    }
}
