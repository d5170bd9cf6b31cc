/*
 * Profile for the IB01_AU model. It turns off parking, time zone, speed unit, the safe-driving and
 * record menus, micom version and live guidelines, and turns on LED always on and speed stamp. It
 * also supplies the IB01 warning string, the IB01 partition info and the _ib01 camera and system
 * setting fragments in place of the base ones.
 */
package com.jaltato.thinkwarecloud.model.function;

import androidx.fragment.app.Fragment;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.fragment.MemoryPartitionInfo;
import com.jaltato.thinkwarecloud.fragment.MemoryPartitionInfoIB01;
import com.jaltato.thinkwarecloud.fragment.tiger.CameraSettingFrag_ib01;
import com.jaltato.thinkwarecloud.fragment.tiger.SystemSettingFrag_ib01;

public class IB01AuFunction extends ModelFunction {

    @Override
    public int getInitialWarningMessageId() { return R.string.msg_adas_rec_warning_message_ib01; }

    @Override
    public boolean supportsParking() { return false; }

    @Override
    public boolean supportsTimeZone() { return false; }

    @Override
    public boolean supportsSpeedUnit() { return false; }

    @Override
    public boolean showsSettingMenuSafeDriving() { return false; }

    @Override
    public boolean showsSettingMenuRecord() { return false; }

    /**
     * This matches the base false, and it is where this profile differs from IB01Function, which
     * returns true.
     */
    @Override
    public boolean safeDriveGuideInSystemSetting() { return false; }

    /**
     * IB01Function leaves this at the base false, so of the two IB01 profiles only this one
     * enables speed stamp.
     */
    @Override
    public boolean supportsSpeedStamp() { return true; }

    @Override
    public boolean supportsMicomVersion() { return false; }

    @Override
    public boolean supportsLiveGuidelines() { return false; }

    @Override
    public boolean supportsLedAlwaysOn() { return true; }

    @Override
    public MemoryPartitionInfo getPartitionInfo() {
        return MemoryPartitionInfoIB01.getInstance();
    }

    /**
     * Each call builds a new fragment, just as the base method does with CameraSettingFrag.
     */
    @Override
    public Fragment createCameraSettingFrag() {
        return new CameraSettingFrag_ib01();
    }

    @Override
    public Fragment createSystemSettingFrag() {
        return new SystemSettingFrag_ib01();
    }

}
