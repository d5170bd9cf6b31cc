/*
 * Fixed feature answers that enable dual LDWS, super night vision, live guidelines, communication
 * type, low power, time-lapse parking, parking video, speed stamp and the phone-id version-check
 * flag, with micom version off.
 */
package com.jaltato.thinkwarecloud.model.function;

/**
 * DVR_F800PROFunction gives identical answers, and F800PROFunction differs only by leaving the
 * phone-id flag false.
 */
public class DC_H1_FGFunction extends ModelFunction {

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
    public boolean supportsCommunicationtype() {return true;}

    @Override
    public boolean supportsMicomVersion() {
        return false;
    }

    @Override
    public boolean supportsLowPower() {
        return true;
    }

    @Override
    public boolean supportsTimeLapseParkingMode() {return true;}

    @Override
    public boolean showsParkingVideoRatherThanParkingMotion() {return true;}

    @Override
    public boolean supportsSpeedStamp() {
        return true;
    }

    @Override
    public boolean unableVersionCheckforSetPhoneId() { return true; }
}
