package com.jaltato.thinkwarecloud.network.worker;

import com.jaltato.thinkwarecloud.network.entry.InitEntry;

import org.json.JSONObject;

import java.util.ArrayList;

/** Reads the reply to init. */
public class InitWorker extends AbstractContentListWorker {
    private final ArrayList<InitEntry> bodyInfo = new ArrayList<InitEntry>();

    public ArrayList<InitEntry> getBodyInfo() {
        return bodyInfo;
    }

    @Override
    protected void addBodyItem(JSONObject item) {
        bodyInfo.add(fill(new InitEntry(), item));
    }
}
