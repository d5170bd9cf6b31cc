/*
 * Fixed feature answers that enable dual LDWS, super night vision, live guidelines, communication
 * type, low power, remote streaming, time-lapse parking, parking video, the phone-id version-check
 * flag and speed stamp, with micom version off.
 */
package com.jaltato.thinkwarecloud.model.function;

/**
 * This matches D2K64DFunction except that parking big shock is not overridden and stays at the
 * base true.
 */
public class DC_U1_FGFunction extends ModelFunction {
    @Override
    public boolean supportsDualLdws() { return true; }

    @Override
    public boolean supportsSuperNightVision() {
        return true;
    }

    @Override
    public boolean supportsLiveGuidelines() {
        return true;
    }

    @Override
    public boolean supportsCommunicationtype() {return true; }

    @Override
    public boolean supportsMicomVersion() {
        return false;
    }

    @Override
    public boolean supportsLowPower() {
        return true;
    }

    @Override
    public boolean supportsRemoteStreaming() {return true; }

    @Override
    public boolean supportsTimeLapseParkingMode() {return true;}

    @Override
    public boolean showsParkingVideoRatherThanParkingMotion() {return true;}

    @Override
    public boolean unableVersionCheckforSetPhoneId() { return true; }

    @Override
    public boolean supportsSpeedStamp() {
        return true;
    }

}
