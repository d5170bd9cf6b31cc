/*
 * Gives each camera model a set of feature answers. The base class supplies a default for every
 * question, such as a flag, a warning message id, a partition-info object or a settings fragment,
 * and each subclass overrides only the answers that differ for its model. Two static switches map
 * an Enums.AmbaModel to a new subclass instance: getModelFunction hands that instance back, while
 * setModel stores it in the shared currentFunction that get() returns. On first use, get() fills
 * that field from Enums.DEFAULT_MODEL, so setModel has to run once the connected model is known,
 * or the default model's answers are read.
 */
package com.jaltato.thinkwarecloud.model.function;

import androidx.fragment.app.Fragment;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.fragment.MemoryPartitionInfo;
import com.jaltato.thinkwarecloud.fragment.MemoryPartitionInfoNormal;
import com.jaltato.thinkwarecloud.fragment.tiger.CameraSettingFrag;
import com.jaltato.thinkwarecloud.fragment.tiger.SystemSettingFrag;
import com.jaltato.thinkwarecloud.util.Logger;

public class ModelFunction {
    private static final String TAG = "ModelFunction";

    /**
     * If setModel rejects Enums.DEFAULT_MODEL, the field stays null and null is returned.
     * Otherwise every call returns the same instance until the next setModel.
     */
    public static ModelFunction get() {
        if (currentFunction == null) {
            setModel(Enums.DEFAULT_MODEL);
        }
        return currentFunction;
    }

    /**
     * Builds a new profile without touching currentFunction, so any model can be queried without
     * changing the selection. A null model throws NullPointerException from the enum switch, and a
     * value with no case logs an error and returns null.
     */
    public static ModelFunction getModelFunction(Enums.AmbaModel model) {
        ModelFunction function = null;
        switch (model) {
            case F750:
                function = new F750Function();
                break;
            case F770:
                function = new F770Function();
                break;
            case X350:
                function = new X350Function();
                break;
            case IB01:
                function = new IB01Function();
                break;
            case IB01_AU:
                function = new IB01AuFunction();
                break;
            case F800:
                function = new F800Function();
                break;
            case F800PRO:
                function = new F800PROFunction();
                break;
            case F200:
                function = new F200Function();
                break;
            case FA200:
                function = new FA200Function();
                break;
            case DVR_F800PRO:
                function = new DVR_F800PROFunction();
                break;
            case DVR_F200:
                function = new DVR_F200Function();
                break;
            case Q800PRO:
                function = new Q800PROFunction();
                break;
            case QA100:
                function = new QA100Function();
                break;
            case DC_H1_FG:
                function = new DC_H1_FGFunction();
                break;
            case DC_M1_FG:
                function = new DC_M1_FGFunction();
                break;
            case DC_U1_FG:
                function = new DC_U1_FGFunction();
                break;
            case BLACK_M1G:
                function = new BLACK_M1GFunction();
                break;
            case U1000:
                function = new U1000Function();
                break;
            case T700:
                function = new T700Function();
                break;
            case QUANTUM_4K:
                function = new QUANTUM_4KFunction();
                break;
            case EM1:
                function = new EM1Function();
                break;
            case D2K64D:
                function = new D2K64DFunction();
                break;
            // setModel has no case for UnknownModel and rejects it, whereas this method gives it
            // the U1000 profile.
            case UnknownModel:
                function = new U1000Function();
                break;
            default:
                Logger.e(TAG, "Error. Model " + model + " is not supported");
                break;
        }
        return function;
    }

    /**
     * Replaces the shared profile that get() returns, creating a new object even when the same
     * model is set again.
     */
    public static void setModel(Enums.AmbaModel model) {
        ModelFunction function = null;
        switch (model) {
            case F750:
                function = new F750Function();
                break;
            case F770:
                function = new F770Function();
                break;
            case X350:
                function = new X350Function();
                break;
            case IB01:
                function = new IB01Function();
                break;
            case IB01_AU:
                function = new IB01AuFunction();
                break;
            case F800:
                function = new F800Function();
                break;
            case F800PRO:
                function = new F800PROFunction();
                break;
            case F200:
                function = new F200Function();
                break;
            case FA200:
                function = new FA200Function();
                break;
            case DVR_F800PRO:
                function = new DVR_F800PROFunction();
                break;
            case DVR_F200:
                function = new DVR_F200Function();
                break;
            case Q800PRO:
                function = new Q800PROFunction();
                break;
            case QA100:
                function = new QA100Function();
                break;
            case DC_H1_FG:
                function = new DC_H1_FGFunction();
                break;
            case DC_M1_FG:
                function = new DC_M1_FGFunction();
                break;
            case DC_U1_FG:
                function = new DC_U1_FGFunction();
                break;
            case BLACK_M1G:
                function = new BLACK_M1GFunction();
                break;
            case U1000:
                function = new U1000Function();
                break;
            case T700:
                function = new T700Function();
                break;
            case QUANTUM_4K:
                function = new QUANTUM_4KFunction();
                break;
            case EM1:
                function = new EM1Function();
                break;
            case D2K64D:
                function = new D2K64DFunction();
                break;
            // Returning here keeps the previous profile, or null if none was set, so an
            // unsupported value such as UnknownModel leaves the current selection in place.
            default:
                Logger.e(TAG, "Error. Model " + model + " is not supported");
                return;
        }

        currentFunction = function;
    }

    /**
     * The selected profile, shared through the static methods; it stays null until get() or
     * setModel assigns it.
     */
    private static ModelFunction currentFunction;

    /**
     * Every style except 91 allows the update, and no model overrides this.
     */
    public boolean supportSafeDataUpdate (int style) {
        // The comparison is exact: style 91 gives false, while 90 or 92 give true.
        if (style == 91) {
            return false;
        }
        return true;
    }

    /**
     * Both IB01 profiles return R.string.msg_adas_rec_warning_message_ib01 instead.
     */
    public int getInitialWarningMessageId() { return R.string.msg_adas_rec_warning_message; }

    /**
     * The IB01 and IB01_AU profiles turn parking, time zone, speed unit and the safe-driving and
     * record menus off, but leave the camera menu on.
     */
    public boolean supportsParking() { return true; }

    public boolean supportsTimeZone() { return true; }

    public boolean supportsSpeedUnit() { return true; }

    public boolean showsSettingMenuCamera() { return true; }

    public boolean showsSettingMenuSafeDriving() { return true; }

    public boolean showsSettingMenuRecord() { return true; }

    /** @return true if safe driving guide switch is in system setting */
    public boolean safeDriveGuideInSystemSetting() { return false; }

    /** @return true if dual ldws is on */
    public boolean supportsDualLdws() { return false; }

    /** @return true if super night vision is on */
    public boolean supportsSuperNightVision() { return false; }

    /**
     * Both IB01 profiles return true.
     */
    public boolean supportsLedAlwaysOn() { return false; }

    /** @return true if live guidelines is on */
    public boolean supportsLiveGuidelines() { return true; }

    /** @return true if only continuous manual is on */
    public boolean supportsOnlyContinuousManual() { return false; }

    /**
     * F750Function and F770Function keep this default of true, while the DC_, DVR_, F200, FA200,
     * F800, F800PRO, M1, EM1, BLACK_M1G, D2K64D and IB01 profiles return false.
     */
    public boolean supportsMicomVersion() { return true; }

    /**
     * Defaults to false, and nearly every model turns it on.
     */
    public boolean supportsSpeedStamp() { return false; }

    /**
     * D2K64D, the DC_ and DVR_ profiles, F200, FA200, F770, F800, F800PRO and M1 return true here
     * and also from showsParkingVideoRatherThanParkingMotion.
     */
    public boolean supportsTimeLapseParkingMode() {return false;}

    /**
     * DC_M1_FG, DVR_F200 and F200 return true.
     */
    public boolean supportsOnlyParkingMotion() { return false; }

    public boolean supportsCommunicationtype() { return false; }

    /**
     * D2K64D and DC_U1_FG turn on both low power and remote streaming, while DC_H1_FG, DVR_F800PRO
     * and F800PRO turn on only low power.
     */
    public boolean supportsLowPower() { return false; }

    public boolean supportsTimeSync() { return false; }

    public boolean supportsSOSFunction() { return false; }

    public boolean supportsDrivingBigShock() { return true; }

    /**
     * D2K64DFunction is the only model that turns this off.
     */
    public boolean supportsParkingBigShock() { return true; }

    public boolean supportsSecurityLEDModes() { return true; }

    public boolean supportsRemoteStreaming() {return false; }

    /**
     * D2K64D, DC_H1_FG, DC_U1_FG and DVR_F800PRO return true.
     */
    public boolean unableVersionCheckforSetPhoneId() {return false;}

    /**
     * The name is negative, so true marks the non-default case; FA200, F200, DVR_F200 and DC_M1_FG
     * return true.
     */
    public boolean unsupportsMobileApMode() { return false; }

    public boolean showsParkingVideoRatherThanParkingMotion() { return false; }

    public boolean frontBrightIsInRecordSetting() { return false; }

    /**
     * Both IB01 profiles return MemoryPartitionInfoIB01.getInstance() instead.
     */
    public MemoryPartitionInfo getPartitionInfo() {
        return MemoryPartitionInfoNormal.getInstance();
    }

    /**
     * Each call builds a new fragment, and both IB01 profiles build CameraSettingFrag_ib01
     * instead.
     */
    public Fragment createCameraSettingFrag() {
        return new CameraSettingFrag();
    }

    /**
     * Both IB01 profiles build SystemSettingFrag_ib01 instead.
     */
    public Fragment createSystemSettingFrag() {
        return new SystemSettingFrag();
    }
}
