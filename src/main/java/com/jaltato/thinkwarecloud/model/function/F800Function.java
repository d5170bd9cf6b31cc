/*
 * Fixed feature answers that enable dual LDWS, super night vision, live guidelines, time-lapse
 * parking, parking video and speed stamp, with micom version off.
 */
package com.jaltato.thinkwarecloud.model.function;

/**
 * M1Function adds only communication type to these answers.
 */
public class F800Function extends ModelFunction {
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
    public boolean supportsTimeLapseParkingMode() { return true; }

    @Override
    public boolean showsParkingVideoRatherThanParkingMotion() { return true; }

    @Override
    public boolean supportsMicomVersion() {
        return false;
    }

    @Override
    public boolean supportsSpeedStamp() {
        return true;
    }
}
