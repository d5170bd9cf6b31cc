/*
 * Profile for the IB01 model. It turns off parking, time zone, speed unit, the safe-driving and
 * record menus, micom version and live guidelines, and turns on LED always on and the safe-drive
 * guide in system settings. It also supplies the IB01 warning string, partition info and _ib01
 * setting fragments.
 */
package com.jaltato.thinkwarecloud.model.function;

import androidx.fragment.app.Fragment;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.fragment.MemoryPartitionInfo;
import com.jaltato.thinkwarecloud.fragment.MemoryPartitionInfoIB01;
import com.jaltato.thinkwarecloud.fragment.tiger.CameraSettingFrag_ib01;
import com.jaltato.thinkwarecloud.fragment.tiger.SystemSettingFrag_ib01;

public class IB01Function extends ModelFunction {

    @Override
    public int getInitialWarningMessageId() { return R.string.msg_adas_rec_warning_message_ib01; }

    @Override
    public boolean supportsParking() { return false; }

    @Override
    public boolean supportsTimeZone() { return false; }

    @Override
    public boolean supportsSpeedUnit() { return false; }

    /**
     * IB01AuFunction returns false here, and this flag and speed stamp are the only answers that
     * differ between the two.
     */
    @Override
    public boolean safeDriveGuideInSystemSetting() { return true; }

    @Override
    public boolean showsSettingMenuSafeDriving() { return false; }

    @Override
    public boolean showsSettingMenuRecord() { return false; }

    @Override
    public boolean supportsMicomVersion() { return false; }

    @Override
    public boolean supportsLiveGuidelines() { return false; }

    @Override
    public boolean supportsLedAlwaysOn() { return true; }

    /**
     * Uses the IB01 partition info in place of the base MemoryPartitionInfoNormal.getInstance().
     */
    @Override
    public MemoryPartitionInfo getPartitionInfo() {
        return MemoryPartitionInfoIB01.getInstance();
    }

    @Override
    public Fragment createCameraSettingFrag() {
        return new CameraSettingFrag_ib01();
    }

    @Override
    public Fragment createSystemSettingFrag() {
        return new SystemSettingFrag_ib01();
    }

}
