/*
 * Fixed feature answers that turn off micom version and turn on dual LDWS, super night vision,
 * live guidelines, time-lapse parking, parking video, only-parking-motion, unsupportsMobileApMode
 * and speed stamp.
 */
package com.jaltato.thinkwarecloud.model.function;

/**
 * These are the same answers as F200Function and DC_M1_FGFunction. Unlike DC_H1_FGFunction,
 * communication type and low power stay at the base false.
 */
public class DVR_F200Function extends ModelFunction {
    @Override
    public boolean supportsMicomVersion() { return false; }

    @Override
    public boolean supportsDualLdws() { return true; }

    @Override
    public boolean supportsSuperNightVision() { return true; }

    @Override
    public boolean supportsLiveGuidelines() { return true; }

    @Override
    public boolean supportsTimeLapseParkingMode() { return true; }

    @Override
    public boolean showsParkingVideoRatherThanParkingMotion() {return true; }

    @Override
    public boolean supportsOnlyParkingMotion() {return true; }

    @Override
    public boolean unsupportsMobileApMode() { return true; }

    @Override
    public boolean supportsSpeedStamp() {
        return true;
    }
}
