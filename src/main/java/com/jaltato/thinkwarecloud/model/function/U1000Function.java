/*
 * Model flags that T700Function and QUANTUM_4KFunction inherit. Compared with Q800PROFunction it
 * adds remote streaming and unableVersionCheckforSetPhoneId, and its dual LDWS, time lapse and low
 * power flags give the settings screens their full LDWS list and extra parking modes.
 */
package com.jaltato.thinkwarecloud.model.function;

/**
 * Same flag set as DC_U1_FGFunction, remote streaming included. ModelFunction also uses it for
 * UnknownModel.
 */
public class U1000Function extends ModelFunction {

    @Override
    public boolean supportsDualLdws() { return true; }

    @Override
    public boolean supportsSuperNightVision() { return true; }

    @Override
    public boolean supportsLiveGuidelines() { return true; }

    /**
     * Forced to false, whatever ModelFunction's default is.
     */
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
