/*
 * Fixed feature answers that enable parking video, dual LDWS, super night vision, live guidelines,
 * speed stamp, time-lapse parking and communication type, with micom version off.
 */
package com.jaltato.thinkwarecloud.model.function;

public class M1Function extends ModelFunction {

    @Override
    public boolean showsParkingVideoRatherThanParkingMotion() {return true;}

    @Override
    public boolean supportsMicomVersion() {
        return false;
    }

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
    public boolean supportsSpeedStamp() {
        return true;
    }

    @Override
    public boolean supportsTimeLapseParkingMode() {
        return true;
    }

    /**
     * This is the one flag that goes beyond the F800Function answers.
     */
    @Override
    public boolean supportsCommunicationtype() {
        return true;
    }
}
