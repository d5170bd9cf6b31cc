/*
 * Fixed feature answers that enable dual LDWS, super night vision, communication type, time-lapse
 * parking, parking video, live guidelines, low power, speed stamp and the phone-id version-check
 * flag, with micom version off.
 */
package com.jaltato.thinkwarecloud.model.function;

public class DVR_F800PROFunction extends ModelFunction {
    @Override
    public boolean supportsDualLdws() {
        return true;
    }

    @Override
    public boolean supportsSuperNightVision() {
        return true;
    }

    @Override
    public boolean supportsCommunicationtype() { return true;}

    @Override
    public boolean supportsTimeLapseParkingMode() { return true; }

    @Override
    public boolean showsParkingVideoRatherThanParkingMotion() {return true;}

    @Override
    public boolean supportsMicomVersion() {
        return false;
    }

    @Override
    public boolean supportsLiveGuidelines() {
        return true;
    }

    @Override
    public boolean supportsLowPower() {
        return true;
    }

    @Override
    public boolean supportsSpeedStamp() { return true; }

    /**
     * This is the only answer that differs from F800PROFunction, which keeps the base false.
     */
    @Override
    public boolean unableVersionCheckforSetPhoneId() { return true; }
}
