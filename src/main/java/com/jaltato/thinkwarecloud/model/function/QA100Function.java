/*
 * Model flags that match Q800PROFunction's overrides except supportsLowPower, which is not
 * overridden, so whether RecSettingFrag offers the low power parking mode depends on
 * ModelFunction's default; supportsMicomVersion is forced to false.
 */
package com.jaltato.thinkwarecloud.model.function;

/**
 * FA200 flags with communication type, and mobile AP mode left supported.
 */
public class QA100Function extends ModelFunction {

    @Override
    public boolean supportsDualLdws() { return true; }

    @Override
    public boolean supportsSuperNightVision() { return true; }

    @Override
    public boolean supportsLiveGuidelines() { return true; }

    @Override
    public boolean supportsMicomVersion() { return false; }

    @Override
    public boolean supportsTimeLapseParkingMode() { return true; }

    @Override
    public boolean showsParkingVideoRatherThanParkingMotion() { return true; }

    @Override
    public boolean supportsCommunicationtype() { return true; }

    @Override
    public boolean supportsSpeedStamp() { return true; }
}
