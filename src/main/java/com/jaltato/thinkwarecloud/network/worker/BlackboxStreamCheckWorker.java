package com.jaltato.thinkwarecloud.network.worker;

import com.jaltato.thinkwarecloud.network.entry.BlackboxStreamCheckEntry;

import org.json.JSONObject;

import java.util.ArrayList;

/** Reads the reply to blackbox.stream.check. */
public class BlackboxStreamCheckWorker extends AbstractContentListWorker {
    private final ArrayList<BlackboxStreamCheckEntry> bodyInfo = new ArrayList<BlackboxStreamCheckEntry>();

    public ArrayList<BlackboxStreamCheckEntry> getBodyInfo() {
        return bodyInfo;
    }

    @Override
    protected void addBodyItem(JSONObject item) {
        bodyInfo.add(fill(new BlackboxStreamCheckEntry(), item));
    }
}
