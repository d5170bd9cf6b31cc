package com.jaltato.thinkwarecloud.model.function;

/**
 * Same flag set as U1000Function.
 */
public class QUANTUM_4KFunction extends ModelFunction {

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
}
