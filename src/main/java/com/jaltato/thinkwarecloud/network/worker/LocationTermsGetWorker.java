package com.jaltato.thinkwarecloud.network.worker;

import com.jaltato.thinkwarecloud.network.entry.LocationTermsGetEntry;

import org.json.JSONObject;

import java.util.ArrayList;

/** Reads the reply to location.getloctermslist. */
public class LocationTermsGetWorker extends AbstractContentListWorker {
    private final ArrayList<LocationTermsGetEntry> bodyInfo = new ArrayList<LocationTermsGetEntry>();

    public ArrayList<LocationTermsGetEntry> getBodyInfo() {
        return bodyInfo;
    }

    @Override
    protected void addBodyItem(JSONObject item) {
        bodyInfo.add(fill(new LocationTermsGetEntry(), item));
    }
}
