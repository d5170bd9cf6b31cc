package com.jaltato.thinkwarecloud.model.function;

/**
 * U1000 flags plus the SOS function, for a model that uploads SOS videos over its own modem.
 */
public class T700Function extends ModelFunction {

    @Override
    public boolean supportsDualLdws() { return true; }

    @Override
    public boolean supportsSuperNightVision() { return true; }

    @Override
    public boolean supportsLiveGuidelines() { return true; }

    @Override
    public boolean supportsMicomVersion() { return false; }

    @Override
    public boolean supportsCommunicationtype() { return true; }

    @Override
    public boolean supportsLowPower() { return true; }

    @Override
    public boolean supportsRemoteStreaming() { return true; }

    @Override
    public boolean supportsTimeLapseParkingMode() { return true; }

    @Override
    public boolean showsParkingVideoRatherThanParkingMotion() { return true; }

    @Override
    public boolean unableVersionCheckforSetPhoneId() { return true; }

    @Override
    public boolean supportsSpeedStamp() { return true; }

    @Override
    public boolean supportsSOSFunction() { return true; }
}
