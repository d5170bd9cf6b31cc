/*
 * Holds one device model's name, version, local id and connected flag. The constructor sets all
 * four through the setters, and nothing is checked, so null strings are kept as given.
 */
package com.jaltato.thinkwarecloud.firmware;

public class MConnectedModelInfo {
    private String localId;
    private String modelName;

    public String getVersion() {
        return this.version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    private String version;
    /**
     * Starts as false, but the only constructor always overwrites it with its connected argument.
     */
    private boolean connectedYn = false;

    public MConnectedModelInfo(String modelName, String version, String id, boolean connected) {
        this.setModelName(modelName);
        this.setVersion(version);
        this.setLocalID(id);
        this.setConnectedYn(connected);
    }

    public String getLocalID() {
        return this.localId;
    }

    public String getModelName() {
        return this.modelName;
    }


    public void setModelName(String name) {
        this.modelName = name;
    }

    public boolean isConnectedYn() {
        return this.connectedYn;
    }

    public void setConnectedYn(boolean connected) {
        this.connectedYn = connected;
    }

    public void setLocalID(String id) {
        this.localId = id;
    }
}
