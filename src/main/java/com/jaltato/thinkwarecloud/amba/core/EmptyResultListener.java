/*
 * Result listener that ignores the result. The SettingDownloadResultListener it holds is stored
 * but not read here.
 */
package com.jaltato.thinkwarecloud.amba.core;

import com.jaltato.thinkwarecloud.amba.protocol.AmbaResultListener;

class EmptyResultListener implements AmbaResultListener {
    final SettingDownloadResultListener settingDownloadResultListener;

    EmptyResultListener(SettingDownloadResultListener listener) {
        this.settingDownloadResultListener = listener;
    }

    @Override
    public void onResult(boolean result) {
    }
}
