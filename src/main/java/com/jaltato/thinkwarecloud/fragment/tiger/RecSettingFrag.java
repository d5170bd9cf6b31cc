/*
 * Builds the recording settings screen from its layout. Each control is seeded from getSetting()
 * and given a listener that writes every change back into whatever getSetting() returns when it
 * fires. ModelFunction.get() decides which controls appear: front brightness reuses
 * CameraSettingFrag.setUpBrightness, the parking mode list is assembled item by item, and both
 * sensitivity sliders go through setUpSensitivity. A control the model lacks is hidden and gets no
 * listener, so its stored value stays as it was.
 */
package com.jaltato.thinkwarecloud.fragment.tiger;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.amba.core.AmbaSetting;
import com.jaltato.thinkwarecloud.common.widget.CheckPreference;
import com.jaltato.thinkwarecloud.common.widget.RadioSelector;
import com.jaltato.thinkwarecloud.common.widget.StepSelect;
import com.jaltato.thinkwarecloud.model.function.ModelFunction;

/**
 * Recording settings: voice recording, driving impact sensitivity, the parking mode and its impact
 * sensitivity, and front brightness on models that keep it here. The parking modes offered follow
 * the model: motion detection always, time lapse and low power where supported and parking is not
 * limited to motion, and off.
 */
public class RecSettingFrag extends TigerConfigSubFragment {
    /**
     * These values are both what set_parking_mode stores and indices into parking_mode_array, so
     * that array must list off, motion, time lapse and low power in this order.
     */
    public static final int PARKING_OFF = 0;
    public static final int PARKING_MOTION = 1;
    public static final int PARKING_TIME_LAPSE = 2;
    public static final int PARKING_LOW_POWER = 3;

    private static final int SENSITIVITY_STEPS = 5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mTitlebar != null) {
            mTitlebar.setTitle(R.string.pref_name_record_setting);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_setting_tiger_rec, container, false);
        // Read once, only for the starting values; the listeners fetch getSetting() again when
        // they fire.
        AmbaSetting setting = getSetting();
        ModelFunction modelFunc = ModelFunction.get();
        Resources res = getResources();

        StepSelect frontBrightness = (StepSelect) view.findViewById(R.id.setting_front_brightness);
        // CameraSettingFrag hides its own front brightness control on the same flag, so the
        // control shows on exactly one of the two screens.
        if (modelFunc.frontBrightIsInRecordSetting()) {
            CameraSettingFrag.setUpBrightness(frontBrightness, setting.get_front_brightness(), new StepSelect.OnProgressChanged() {
                @Override
                public void onProgressChanged(int current) {
                    getSetting().set_front_brightness(current);
                }
            });
        } else {
            frontBrightness.setVisibility(View.GONE);
        }

        CheckPreference audioRecord = (CheckPreference) view.findViewById(R.id.setting_audio_record);
        // Any nonzero stored value shows as checked; toggling writes back only 1 or 0.
        audioRecord.setChecked(setting.get_audio_record() != 0);
        audioRecord.setChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getSetting().set_audio_record(isChecked ? 1 : 0);
            }
        });

        setUpSensitivity((StepSelect) view.findViewById(R.id.setting_impact_sensitivity),
                setting.get_impact_sensitivity(), new StepSelect.OnProgressChanged() {
                    @Override
                    public void onProgressChanged(int current) {
                        getSetting().set_impact_sensitivity(current);
                    }
                });

        RadioSelector parkingMode = (RadioSelector) view.findViewById(R.id.setting_parking_mode);
        StepSelect parkingSensitivity = (StepSelect) view.findViewById(R.id.setting_parking_sensitivity);
        if (modelFunc.supportsParking()) {
            String[] modes = res.getStringArray(R.array.parking_mode_array);
            // Motion detection is always the first item. On models flagged for it, the label is
            // the parking-video string instead of the array text, but the stored value stays 1.
            parkingMode.addItem(new RadioSelector.ItemInfo(
                    modelFunc.showsParkingVideoRatherThanParkingMotion() ? res.getString(R.string.menu_parking_video) : modes[PARKING_MOTION],
                    PARKING_MOTION));
            // Example: Q800PROFunction returns true for both time lapse and low power, so when it
            // does not limit parking to motion the list reads motion, time lapse, low power, off.
            if (!modelFunc.supportsOnlyParkingMotion()) {
                if (modelFunc.supportsTimeLapseParkingMode()) {
                    parkingMode.addItem(new RadioSelector.ItemInfo(modes[PARKING_TIME_LAPSE], PARKING_TIME_LAPSE));
                }
                if (modelFunc.supportsLowPower()) {
                    parkingMode.addItem(new RadioSelector.ItemInfo(modes[PARKING_LOW_POWER], PARKING_LOW_POWER));
                }
            }
            parkingMode.addItem(new RadioSelector.ItemInfo(modes[PARKING_OFF], PARKING_OFF));
            // A stored mode this model does not offer, such as 3 on a model without low power, has
            // no item carrying that value.
            parkingMode.setIntValue(setting.get_parking_mode());
            parkingMode.setChangeListener(new RadioSelector.OnValueChanged() {
                @Override
                public void onIntValueChanged(int newValue) {
                    getSetting().set_parking_mode(newValue);
                }
            });
            setUpSensitivity(parkingSensitivity, setting.get_parking_sensitivity(), new StepSelect.OnProgressChanged() {
                @Override
                public void onProgressChanged(int current) {
                    getSetting().set_parking_sensitivity(current);
                }
            });
        } else {
            // Both parking controls are hidden together, and the stored mode and sensitivity are
            // left unchanged.
            parkingMode.setVisibility(View.GONE);
            parkingSensitivity.setVisibility(View.GONE);
        }

        mActivity.applyTypefaceRecursive((ViewGroup) view);
        return view;
    }

    /** Sensitivity steps 1 (least) to 5; the step index is the stored value. */
    private void setUpSensitivity(StepSelect select, int value, StepSelect.OnProgressChanged listener) {
        String[] labels = new String[SENSITIVITY_STEPS];
        for (int i = 0; i < SENSITIVITY_STEPS; i++) {
            labels[i] = String.valueOf(i + 1);
        }
        select.setStepCount(SENSITIVITY_STEPS);
        select.setCenterTextVisible(true);
        select.setStepString(labels);
        // Out-of-range values are clamped for display: stored 7 becomes step 4, labelled "5", and
        // -3 becomes step 0, labelled "1". setListener comes after setProgress, so placing the
        // slider here cannot trigger a write.
        select.setProgress(Math.max(0, Math.min(SENSITIVITY_STEPS - 1, value)));
        select.setListener(listener);
    }
}
