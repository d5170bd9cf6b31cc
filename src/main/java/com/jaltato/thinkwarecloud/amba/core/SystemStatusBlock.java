/*
 * Last step of the connect chain, run when the system status request is answered. If the power
 * value is "normal", the connection is marked Connected, a firmware update broadcast is sent, time
 * is synced using the GMT offset from the connection's settings, and handleConnected is called
 * with the model id. Any other power value, including null, forces a disconnect.
 */
package com.jaltato.thinkwarecloud.amba.core;

import android.content.Intent;
import android.text.TextUtils;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.amba.message.AmbaJsonMessage;
import com.jaltato.thinkwarecloud.amba.message.AmbaMessage;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;

class SystemStatusBlock implements AmbaMessage.AmbaResponseBlock {
    final ClientInfoDownloadListener clientInfoDownloadListener;

    SystemStatusBlock(ClientInfoDownloadListener listener) {
        this.clientInfoDownloadListener = listener;
    }

    @Override
    public void onResponse(AmbaJsonMessage message) {

        // The message parameter is not read. The decision rests on the power value in the
        // connection's statusInfo as it stands when this block runs.
        if (TextUtils.equals(clientInfoDownloadListener.connectorResultListener.connectorSetupBlock.appConnectRespBlock.clientTokenBlock.connection.statusInfo.system.power, "normal")) {
            clientInfoDownloadListener.connectorResultListener.connectorSetupBlock.appConnectRespBlock.clientTokenBlock.connection.setConnectionState(Enums.AmbaConnectionState.Connected);

            DashcamApplication.getContext().sendBroadcast(new Intent("com.jaltato.thinkwarecloud.ACTION_FIRMWARE_UPDATE"));
            AmbaConnection connection = clientInfoDownloadListener.connectorResultListener.connectorSetupBlock.appConnectRespBlock.clientTokenBlock.connection;
            connection.syncTime(connection.settings.get_gmt_offset(),
                    new SyncTimeEmptyListener(this));

            AmbaConnection.handleConnected(connection,
                    clientInfoDownloadListener.connectorResultListener.connectorSetupBlock.modelId, connection);
        } else {
            clientInfoDownloadListener.connectorResultListener.connectorSetupBlock.appConnectRespBlock.clientTokenBlock.connection.forceDisconnect();
        }
    }
}
