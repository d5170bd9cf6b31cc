/*
 * Builds the safe-drive settings screen. The lane departure selector gets one item per ldws_array
 * entry, up to a count that depends on the model, and the forward collision and guide toggles are
 * seeded from getSetting(). Every listener writes its change to getSetting() when it fires. The
 * guide toggle is hidden, with no listener, on models flagged to keep it in the system settings.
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
import com.jaltato.thinkwarecloud.model.function.ModelFunction;

/**
 * Safe-drive settings: lane departure warning (off, on, and dual on models with dual LDWS),
 * forward collision warning, and the safe-drive guide on models that do not keep it in the
 * system settings. Edits go into the working copy, saved by the base class.
 */
public class SafeDriveSettingFrag extends TigerConfigSubFragment {
    /**
     * Used as an item count: without dual LDWS only entries 0 and 1 are offered, so the dual item,
     * value 2, never appears.
     */
    private static final int LDWS_DUAL = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mTitlebar != null) {
            mTitlebar.setTitle(R.string.pref_name_safedrive_setting);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_setting_tiger_safedrive, container, false);
        AmbaSetting setting = getSetting();
        ModelFunction modelFunc = ModelFunction.get();
        Resources res = getResources();

        RadioSelector ldws = (RadioSelector) view.findViewById(R.id.setting_ldws);
        String[] ldwsTexts = res.getStringArray(R.array.ldws_array);
        // Example: with a three-entry ldws_array, a dual-capable model gets values 0, 1 and 2, and
        // any other model gets 0 and 1.
        int count = modelFunc.supportsDualLdws() ? ldwsTexts.length : LDWS_DUAL;
        for (int i = 0; i < count; i++) {
            // Each item's value is its array index, so the array order fixes what set_ldws stores.
            ldws.addItem(new RadioSelector.ItemInfo(ldwsTexts[i], i));
        }
        ldws.setIntValue(setting.get_ldws());
        ldws.setChangeListener(new RadioSelector.OnValueChanged() {
            @Override
            public void onIntValueChanged(int newValue) {
                getSetting().set_ldws(newValue);
            }
        });

        CheckPreference fcws = (CheckPreference) view.findViewById(R.id.setting_fcws);
        // Any nonzero stored value shows as checked.
        fcws.setChecked(setting.get_fcws() != 0);
        fcws.setChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getSetting().set_fcws(isChecked ? 1 : 0);
            }
        });

        CheckPreference guide = (CheckPreference) view.findViewById(R.id.setting_safedrive_guide);
        if (modelFunc.safeDriveGuideInSystemSetting()) {
            guide.setVisibility(View.GONE);
        } else {
            // Only exactly 1 shows as checked here, so a stored 2 reads as off, whereas the
            // collision toggle would show it on.
            guide.setChecked(setting.get_enable_driving_guide() == 1);
            guide.setChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    getSetting().set_enable_driving_guide(isChecked ? 1 : 0);
                }
            });
        }

        mActivity.applyTypefaceRecursive((ViewGroup) view);
        return view;
    }
}
