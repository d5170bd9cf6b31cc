package com.jaltato.thinkwarecloud.network.worker;

import com.jaltato.thinkwarecloud.network.entry.RecordListEntry;

import org.json.JSONObject;

import java.util.ArrayList;

/** Reads the reply to record.recordlist. */
public class RecordListWorker extends AbstractContentListWorker {
    private final ArrayList<RecordListEntry> bodyInfo = new ArrayList<RecordListEntry>();

    public ArrayList<RecordListEntry> getBodyInfo() {
        return bodyInfo;
    }

    @Override
    protected void addBodyItem(JSONObject item) {
        bodyInfo.add(fill(new RecordListEntry(), item));
    }
}
