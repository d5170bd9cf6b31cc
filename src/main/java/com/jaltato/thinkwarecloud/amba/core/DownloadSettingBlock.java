/*
 * Handles the reply to "cfg_set;" by downloading the setting file and sending the result to the
 * listener first given to ConfigSetBlock. The reply itself is not read.
 */
package com.jaltato.thinkwarecloud.amba.core;

import com.jaltato.thinkwarecloud.amba.message.AmbaJsonMessage;
import com.jaltato.thinkwarecloud.amba.message.AmbaMessage;

class DownloadSettingBlock implements AmbaMessage.AmbaResponseBlock {
    final ConfigSetBlock configSetBlock;

    DownloadSettingBlock(ConfigSetBlock setBlock) {
        this.configSetBlock = setBlock;
    }

    @Override
    public void onResponse(AmbaJsonMessage message) {
        configSetBlock.connection.downloadSettingFile(configSetBlock.listener);
    }
}
