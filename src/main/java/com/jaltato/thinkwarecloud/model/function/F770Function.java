/*
 * Turns on dual LDWS, super night vision, parking video, time-lapse parking and speed stamp.
 * Unlike F800Function, it leaves micom version at the base true.
 */
package com.jaltato.thinkwarecloud.model.function;

public class F770Function extends ModelFunction {

    @Override
    public boolean supportsDualLdws() {
        return true;
    }

    @Override
    public boolean supportsSuperNightVision() {
        return true;
    }

    @Override
    public boolean showsParkingVideoRatherThanParkingMotion() {
        return true;
    }

    @Override
    public boolean supportsTimeLapseParkingMode() { return true; }

    @Override
    public boolean supportsSpeedStamp() {
        return true;
    }
}
