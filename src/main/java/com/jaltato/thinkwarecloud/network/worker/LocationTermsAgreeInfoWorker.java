package com.jaltato.thinkwarecloud.network.worker;

import com.jaltato.thinkwarecloud.network.entry.LocationTermsAgreeInfoEntry;

import org.json.JSONObject;

import java.util.ArrayList;

/** Reads the reply to location.getlocagreeinfo. */
public class LocationTermsAgreeInfoWorker extends AbstractContentListWorker {
    private final ArrayList<LocationTermsAgreeInfoEntry> bodyInfo = new ArrayList<LocationTermsAgreeInfoEntry>();

    public ArrayList<LocationTermsAgreeInfoEntry> getBodyInfo() {
        return bodyInfo;
    }

    @Override
    protected void addBodyItem(JSONObject item) {
        bodyInfo.add(fill(new LocationTermsAgreeInfoEntry(), item));
    }
}
