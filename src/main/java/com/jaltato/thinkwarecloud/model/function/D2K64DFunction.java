/*
 * Fixed feature answers that turn on dual LDWS, super night vision, live guidelines, low power,
 * remote streaming, communication type, time-lapse parking, parking video, speed stamp and the
 * phone-id version-check flag. Micom version and parking big shock are turned off.
 */
package com.jaltato.thinkwarecloud.model.function;

/**
 * DC_U1_FGFunction answers every flag the same way, except that it keeps parking big shock at the
 * base true.
 */
public class D2K64DFunction extends ModelFunction {

    @Override
    public boolean supportsDualLdws() {
        return true;
    }

    @Override
    public boolean supportsSuperNightVision() {
        return true;
    }

    @Override
    public boolean supportsLiveGuidelines() {
        return true;
    }

    @Override
    public boolean supportsLowPower() { return true; }

    @Override
    public boolean supportsRemoteStreaming() { return true; }

    @Override
    public boolean supportsMicomVersion() {
        return false;
    }

    @Override
    public boolean supportsCommunicationtype() { return true;}

    @Override
    public boolean supportsTimeLapseParkingMode() {return true; }

    /**
     * This is the only model that turns parking big shock off.
     */
    @Override
    public boolean supportsParkingBigShock() { return false; }

    @Override
    public boolean showsParkingVideoRatherThanParkingMotion() { return true; }

    @Override
    public boolean supportsSpeedStamp() {
        return true;
    }

    @Override
    public boolean unableVersionCheckforSetPhoneId() { return true; }
}
