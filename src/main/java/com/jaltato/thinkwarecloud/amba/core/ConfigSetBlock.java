/*
 * On its reply, sends the raw command "cfg_set;". Once that is answered, DownloadSettingBlock
 * downloads the setting file and reports to the listener stored here. The reply contents are not
 * read, so any reply moves the chain forward.
 */
package com.jaltato.thinkwarecloud.amba.core;

import com.jaltato.thinkwarecloud.amba.message.AmbaJsonMessage;
import com.jaltato.thinkwarecloud.amba.message.AmbaMessage;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaResultListener;

class ConfigSetBlock implements AmbaMessage.AmbaResponseBlock {
    final AmbaConnection connection;
    final AmbaResultListener listener;

    ConfigSetBlock(AmbaConnection conn, AmbaResultListener listener) {
        this.connection = conn;
        this.listener = listener;
    }

    @Override
    public void onResponse(AmbaJsonMessage message) {
        AmbaConnection.sendRawCommand(connection,"cfg_set;", new DownloadSettingBlock(this));
    }
}
