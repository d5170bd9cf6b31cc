package com.jaltato.thinkwarecloud.network.worker;

import com.jaltato.thinkwarecloud.network.entry.ServiceUsageInfoListEntry;

import org.json.JSONObject;

import java.util.ArrayList;

/** Reads the reply to servicelimit.getUsageInfo. */
public class ServiceUsageInfoListWorker extends AbstractContentListWorker {
    private final ArrayList<ServiceUsageInfoListEntry> bodyInfo = new ArrayList<ServiceUsageInfoListEntry>();

    public ArrayList<ServiceUsageInfoListEntry> getBodyInfo() {
        return bodyInfo;
    }

    @Override
    protected void addBodyItem(JSONObject item) {
        bodyInfo.add(fill(new ServiceUsageInfoListEntry(), item));
    }
}
