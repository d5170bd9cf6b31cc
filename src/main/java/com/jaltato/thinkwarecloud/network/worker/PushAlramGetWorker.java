package com.jaltato.thinkwarecloud.network.worker;

import com.jaltato.thinkwarecloud.network.entry.PushAlramGetEntry;

import org.json.JSONObject;

import java.util.ArrayList;

/** Reads the reply to push.get. */
public class PushAlramGetWorker extends AbstractContentListWorker {
    private final ArrayList<PushAlramGetEntry> bodyInfo = new ArrayList<PushAlramGetEntry>();

    public ArrayList<PushAlramGetEntry> getBodyInfo() {
        return bodyInfo;
    }

    @Override
    protected void addBodyItem(JSONObject item) {
        bodyInfo.add(fill(new PushAlramGetEntry(), item));
    }
}
