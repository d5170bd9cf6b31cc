/*
 * Fixed feature answers that enable dual LDWS, super night vision, live guidelines, time-lapse
 * parking, parking video, unsupportsMobileApMode and speed stamp, with micom version off.
 */
package com.jaltato.thinkwarecloud.model.function;

public class FA200Function extends ModelFunction {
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
    public boolean supportsTimeLapseParkingMode() { return true; }

    @Override
    public boolean showsParkingVideoRatherThanParkingMotion() { return true; }

    /**
     * F200Function has these same answers plus only-parking-motion.
     */
    @Override
    public boolean unsupportsMobileApMode() { return true; }

    @Override
    public boolean supportsSpeedStamp() {
        return true;
    }
}
