/*
 * Fixed feature answers that enable dual LDWS, super night vision, live guidelines, time-lapse
 * parking, parking video, speed stamp, only-parking-motion and unsupportsMobileApMode, with micom
 * version off.
 */
package com.jaltato.thinkwarecloud.model.function;

/**
 * DVR_F200Function and F200Function return exactly the same answers.
 */
public class DC_M1_FGFunction extends ModelFunction {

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
    public boolean supportsMicomVersion() {
        return false;
    }

    @Override
    public boolean supportsTimeLapseParkingMode() {
        return true;
    }

    @Override
    public boolean showsParkingVideoRatherThanParkingMotion() {
        return true;
    }

    @Override
    public boolean supportsSpeedStamp() {
        return true;
    }

    /**
     * Because showsParkingVideoRatherThanParkingMotion is also true here, both parking flags read
     * true for this model.
     */
    @Override
    public boolean supportsOnlyParkingMotion() { return true; }

    @Override
    public boolean unsupportsMobileApMode() { return true; }
}
