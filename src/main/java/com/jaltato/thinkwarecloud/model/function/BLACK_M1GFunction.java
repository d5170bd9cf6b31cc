/*
 * Fixed feature answers that turn on dual LDWS, super night vision, live guidelines,
 * continuous-manual-only, speed stamp and communication type, and turn micom version off. Every
 * other answer comes from ModelFunction.
 */
package com.jaltato.thinkwarecloud.model.function;

/**
 * EM1Function returns exactly the same answers.
 */
public class BLACK_M1GFunction extends ModelFunction {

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
    public boolean supportsOnlyContinuousManual() {
        return true;
    }

    @Override
    public boolean supportsMicomVersion() {
        return false;
    }

    @Override
    public boolean supportsSpeedStamp() {
        return true;
    }

    @Override
    public boolean supportsCommunicationtype() {return true;}
}
