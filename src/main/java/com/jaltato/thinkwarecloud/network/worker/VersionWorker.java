package com.jaltato.thinkwarecloud.network.worker;

import com.jaltato.thinkwarecloud.network.entry.VersionEntry;

import org.json.JSONObject;

import java.util.ArrayList;

/** Reads a reply that carries the latest app version (version). */
public class VersionWorker extends AbstractContentListWorker {
    private final ArrayList<VersionEntry> bodyInfo = new ArrayList<VersionEntry>();

    public ArrayList<VersionEntry> getBodyInfo() {
        return bodyInfo;
    }

    @Override
    protected void addBodyItem(JSONObject item) {
        bodyInfo.add(fill(new VersionEntry(), item));
    }
}
