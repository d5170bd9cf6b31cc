/*
 * Variant of the system settings screen that ties the safe-drive guide to the device language: the
 * guide can only be on while the language code is "ko".
 */
package com.jaltato.thinkwarecloud.fragment.tiger;

import com.jaltato.thinkwarecloud.amba.core.AmbaSetting;
import com.jaltato.thinkwarecloud.util.Logger;

public class SystemSettingFrag_ib01 extends SystemSettingFrag {
	private final static String logTag = "SystemSettingFrag_ib01";
	
	@Override
	protected void onLanguageChange() {
		String language = getCurrentLanguageCode();
		Logger.v(logTag, "Language in onLanguageChange() = " + language);
		// The safe drive guide is only available for Korean
		boolean enabled = ("ko".equals(language) ? true : false);
		AmbaSetting setting = getSetting();
		setting.set_enable_driving_guide(enabled ? 1 : 0);
		setSafeDrivingPreference();	
    }
	
	@Override
	protected void setSafeDrivingPreference() {
		String language = getCurrentLanguageCode();
		Logger.v(logTag, "Language = " + language);
		
		boolean enabled = ("ko".equals(language) ? true : false);

		// This path only unchecks and greys out the box and writes no flag. The other path
		// reattaches the listener and shows the stored flag.
		if(!enabled)
		{
			mSafedriveGuide.setChecked( false);
			mSafedriveGuide.setEnabled( false );			
		}
		else
		{
			AmbaSetting setting = getSetting();
			
			mSafedriveGuide.setEnabled( true );
			mSafedriveGuide.setChangeListener(mSafedriveGuideChanged);
			mSafedriveGuide.setChecked(((setting.get_enable_driving_guide() == 1) ? true : false));
			
		}
	}
}
