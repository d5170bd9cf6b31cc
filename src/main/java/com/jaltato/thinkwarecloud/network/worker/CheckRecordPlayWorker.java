package com.jaltato.thinkwarecloud.network.worker;

import com.jaltato.thinkwarecloud.network.entry.EntryBase;

import org.json.JSONObject;

/** Reads the reply to record.checkRecordPlay, whose body is one item (useDownNum, limitDownNum). */
public class CheckRecordPlayWorker extends AbstractContentListWorker {
    private EntryBase bodyInfo = new EntryBase();

    public EntryBase getBodyInfo() {
        return bodyInfo;
    }

    @Override
    protected void addBodyItem(JSONObject item) {
        bodyInfo = fill(new EntryBase(), item);
    }
}
