package com.jaltato.thinkwarecloud.network.worker;

import com.jaltato.thinkwarecloud.network.entry.BlackboxStreamReportingEntry;

import org.json.JSONObject;

import java.util.ArrayList;

/** Reads the reply to blackbox.stream.reporting. */
public class BlackboxStreamReportingWorker extends AbstractContentListWorker {
    private final ArrayList<BlackboxStreamReportingEntry> bodyInfo = new ArrayList<BlackboxStreamReportingEntry>();

    public ArrayList<BlackboxStreamReportingEntry> getBodyInfo() {
        return bodyInfo;
    }

    @Override
    protected void addBodyItem(JSONObject item) {
        bodyInfo.add(fill(new BlackboxStreamReportingEntry(), item));
    }
}
