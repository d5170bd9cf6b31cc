/*
 * Fixed feature answers that enable dual LDWS, live guidelines, super night vision, communication
 * type, continuous-manual-only and speed stamp, with micom version off.
 */
package com.jaltato.thinkwarecloud.model.function;

public class EM1Function extends ModelFunction {

    @Override
    public boolean supportsDualLdws() {
        return true;
    }

    @Override
    public boolean supportsLiveGuidelines() {
        return true;
    }

    @Override
    public boolean supportsSuperNightVision() {
        return true;
    }

    @Override
    public boolean supportsMicomVersion() {
        return false;
    }

    @Override
    public boolean supportsCommunicationtype() {
        return true;
    }

    /**
     * BLACK_M1GFunction sets this flag too, and the two profiles give identical answers.
     */
    @Override
    public boolean supportsOnlyContinuousManual() { return true; }

    @Override
    public boolean supportsSpeedStamp() {
        return true;
    }
}
