package com.jaltato.thinkwarecloud.network.worker;

import com.jaltato.thinkwarecloud.network.entry.BlackboxListEntry;

import org.json.JSONObject;

import java.util.ArrayList;

/** Reads the reply to blackbox.list. */
public class BlackboxListWorker extends AbstractContentListWorker {
    private final ArrayList<BlackboxListEntry> bodyInfo = new ArrayList<BlackboxListEntry>();

    public ArrayList<BlackboxListEntry> getBodyInfo() {
        return bodyInfo;
    }

    @Override
    protected void addBodyItem(JSONObject item) {
        bodyInfo.add(fill(new BlackboxListEntry(), item));
    }
}
