package com.jaltato.thinkwarecloud.network.worker;

import com.jaltato.thinkwarecloud.network.entry.DriveLogEntry;

import org.json.JSONObject;

import java.util.ArrayList;

/** Reads the reply to drivelog.list. */
public class DriveLogWorker extends AbstractContentListWorker {
    private final ArrayList<DriveLogEntry> bodyInfo = new ArrayList<DriveLogEntry>();

    public ArrayList<DriveLogEntry> getBodyInfo() {
        return bodyInfo;
    }

    @Override
    protected void addBodyItem(JSONObject item) {
        bodyInfo.add(fill(new DriveLogEntry(), item));
    }
}
