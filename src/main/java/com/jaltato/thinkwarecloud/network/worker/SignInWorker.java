package com.jaltato.thinkwarecloud.network.worker;

import com.jaltato.thinkwarecloud.network.entry.SignInEntry;

import org.json.JSONObject;

import java.util.ArrayList;

/** Reads the reply to sign.in. */
public class SignInWorker extends AbstractContentListWorker {
    private final ArrayList<SignInEntry> bodyInfo = new ArrayList<SignInEntry>();

    public ArrayList<SignInEntry> getBodyInfo() {
        return bodyInfo;
    }

    @Override
    protected void addBodyItem(JSONObject item) {
        bodyInfo.add(fill(new SignInEntry(), item));
    }
}
