package com.jaltato.thinkwarecloud.network.worker;

import com.jaltato.thinkwarecloud.network.entry.BlackboxStreamEntry;

import org.json.JSONObject;

import java.util.ArrayList;

/** Reads the reply to blackbox.stream. */
public class BlackboxStreamWorker extends AbstractContentListWorker {
    private final ArrayList<BlackboxStreamEntry> bodyInfo = new ArrayList<BlackboxStreamEntry>();

    public ArrayList<BlackboxStreamEntry> getBodyInfo() {
        return bodyInfo;
    }

    @Override
    protected void addBodyItem(JSONObject item) {
        bodyInfo.add(fill(new BlackboxStreamEntry(), item));
    }
}
