package com.jaltato.thinkwarecloud.fragment.tiger;

/**
 * Camera settings of the IB01 models, which have a front camera only.
 */
public class CameraSettingFrag_ib01 extends CameraSettingFrag {
    @Override
    protected boolean hasRearCamera() {
        return false;
    }
}
