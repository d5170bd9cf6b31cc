package com.jaltato.thinkwarecloud.fragment.tiger;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.amba.core.AmbaSetting;
import com.jaltato.thinkwarecloud.common.widget.CheckPreference;
import com.jaltato.thinkwarecloud.common.widget.StepSelect;
import com.jaltato.thinkwarecloud.model.function.ModelFunction;

/**
 * Camera settings: front and rear brightness and super night vision. Every control writes into the
 * working copy from getSetting(); the base class sends it to the camera on back or destroy. Front
 * brightness moves to the recording settings on models that keep it there.
 */
public class CameraSettingFrag extends TigerConfigSubFragment {
    /** Brightness steps, darkest first; the step index is the stored value. */
    protected static final int BRIGHTNESS_STEPS = 5;

    protected StepSelect frontBrightness;
    protected StepSelect rearBrightness;
    protected CheckPreference superNightVision;

    /** Whether this model has a rear camera to set. */
    protected boolean hasRearCamera() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mTitlebar != null) {
            mTitlebar.setTitle(R.string.pref_name_camera_setting);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_setting_tiger_camera, container, false);
        final AmbaSetting setting = getSetting();
        ModelFunction modelFunc = ModelFunction.get();

        frontBrightness = (StepSelect) view.findViewById(R.id.setting_front_brightness);
        if (modelFunc.frontBrightIsInRecordSetting()) {
            frontBrightness.setVisibility(View.GONE);
        } else {
            setUpBrightness(frontBrightness, setting.get_front_brightness(), new StepSelect.OnProgressChanged() {
                @Override
                public void onProgressChanged(int current) {
                    getSetting().set_front_brightness(current);
                }
            });
        }

        rearBrightness = (StepSelect) view.findViewById(R.id.setting_rear_brightness);
        if (hasRearCamera()) {
            setUpBrightness(rearBrightness, setting.get_rear_brightness(), new StepSelect.OnProgressChanged() {
                @Override
                public void onProgressChanged(int current) {
                    getSetting().set_rear_brightness(current);
                }
            });
        } else {
            rearBrightness.setVisibility(View.GONE);
        }

        superNightVision = (CheckPreference) view.findViewById(R.id.setting_super_night_vision);
        if (modelFunc.supportsSuperNightVision()) {
            superNightVision.setChecked(setting.get_super_night_vision() != 0);
            superNightVision.setChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    getSetting().set_super_night_vision(isChecked ? 1 : 0);
                }
            });
        } else {
            superNightVision.setVisibility(View.GONE);
        }

        mActivity.applyTypefaceRecursive((ViewGroup) view);
        return view;
    }

    /**
     * Shared with the recording settings, which hold front brightness on some models.
     */
    static void setUpBrightness(StepSelect select, int value, StepSelect.OnProgressChanged listener) {
        String[] labels = new String[BRIGHTNESS_STEPS];
        for (int i = 0; i < BRIGHTNESS_STEPS; i++) {
            labels[i] = String.valueOf(i - BRIGHTNESS_STEPS / 2);
        }
        select.setStepCount(BRIGHTNESS_STEPS);
        select.setCenterTextVisible(true);
        select.setStepString(labels);
        select.setProgress(Math.max(0, Math.min(BRIGHTNESS_STEPS - 1, value)));
        select.setListener(listener);
    }
}
