/*
 * Builds and runs the device's system settings screen. onCreateView fills the language, voice
 * volume, security LED, time zone, daylight saving, time sync, speed unit, speed stamp and
 * safe-drive guide controls from the working setting copy returned by getSetting(), and shows or
 * hides each one according to ModelFunction. Each selector and checkbox listener writes the user's
 * choice straight into that copy, which the base class sends to the camera when the screen is left
 * or destroyed. On resume, when time sync is supported, the GPS status is fetched to decide
 * whether the sync button or the time zone controls are usable. Subclasses hook in through
 * onLanguageChange and setSafeDrivingPreference.
 */
package com.jaltato.thinkwarecloud.fragment.tiger;

import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.amba.core.AmbaConnection;
import com.jaltato.thinkwarecloud.amba.core.AmbaRemoteStatus;
import com.jaltato.thinkwarecloud.amba.core.AmbaSetting;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaResultListener;
import com.jaltato.thinkwarecloud.common.LanguageSettings;
import com.jaltato.thinkwarecloud.common.Util;
import com.jaltato.thinkwarecloud.common.widget.CheckPreference;
import com.jaltato.thinkwarecloud.common.widget.RadioSelector;
import com.jaltato.thinkwarecloud.common.widget.SecurityLedSelector;
import com.jaltato.thinkwarecloud.common.widget.StepSelect;
import com.jaltato.thinkwarecloud.common.widget.TimeZoneSelector;
import com.jaltato.thinkwarecloud.model.function.ModelFunction;
import com.jaltato.thinkwarecloud.util.Logger;

public class SystemSettingFrag extends TigerConfigSubFragment
{
	/**
	 * Display time of each frame of the security LED preview animations, in milliseconds.
	 */
	private final static int frameDurationMs = 1000;

	private final static String logTag = "SystemSettingFrag";
	
	/**
	 * Row holding the time sync button; it is hidden when the model has no time sync support.
	 */
	protected View mTimeSync;
	
    private RadioSelector languageSelector;
    private StepSelect volumeSelector;
    private SecurityLedSelector securityLedSelector;
    private TimeZoneSelector timeZoneSelector;
    private CheckPreference daylightSavingPref;
	private Button syncTimeButton;
    private RadioSelector speedUnitSelector;
	private CheckPreference speedStampPref;
	/**
	 * Protected so that subclasses can enable, disable or check it from setSafeDrivingPreference.
	 */
	protected CheckPreference mSafedriveGuide;
	private int initialLanguage;
	
	/**
	 * Filled in onCreateView from LanguageSettings. getCurrentLanguageCode loops over it, so that
	 * method must not run before the view has been created.
	 */
	protected LanguageSettings.LanguageItem languageItems[];
	
	/**
	 * Maps a volume slider step index to the volume value stored in the setting; each value equals
	 * its index, so step 2 stores volume 2. Its length sets the step count, and onCreateView
	 * labels exactly four steps, so the array must keep four entries.
	 */
	private int[] volumeValues = new int[] 	
	{
		0, 1, 2, 3
	};

	private RadioSelector.OnValueChanged languageListener = new RadioSelector.OnValueChanged()
	{
		@Override
		public void onIntValueChanged(int newValue)
		{
			Logger.d(logTag, "New value:" + newValue);
			// Writes through mSetting directly rather than getSetting(). This relies on
			// onCreateView having already called getSetting(), which creates mSetting.
			mSetting.set_cur_language(newValue);
			onLanguageChange();
		}
	};
	
	/**
	 * Asks the camera for its GPS status and shows a full-screen progress until the reply arrives.
	 * It then offers manual sync based on whatever cached status the connection holds, without
	 * checking the success flag. It is only called from onResume when time sync is supported,
	 * which is also the only case in which syncTimeButton is assigned.
	 */
	private void refreshGpsStatus() {
		final AmbaConnection connection = AmbaConnection.getInstance();

		showFullProgress();
		connection.updateGpsStatus(new AmbaResultListener() {
			@Override
			public void onResult(boolean success) {
				hideFullProgress();

				AmbaRemoteStatus.Gps gpsData = connection.getCachedGpsStatus();

				if (gpsData != null) {
					Logger.v(logTag, "Gps connection="
							+ gpsData.connection);
					// Manual time sync is only offered while GPS is not connected
					boolean syncEnabled = gpsData.connection != AmbaRemoteStatus.Gps.Connection.Connected;
					setTimeSyncEnabled(syncEnabled);
				} else {
					// With no cached status, the controls keep their current enabled state.
					Logger.w(logTag, "No Recent GPS Info");
					return;
				}

			}
		});
	}
	
	private StepSelect.OnProgressChanged volumeListener = new StepSelect.OnProgressChanged()
	{		
		@Override
		public void onProgressChanged(int current)
		{
			AmbaSetting setting = getSetting();
			// Turns the step into a volume and derives the voice announcement switch from it. Step
			// 0 stores volume 0 and voice 0; step 3 stores volume 3 and voice 1.
			int value = volumeValues[current];
			setting.set_audio_ment_volume(value);
			setting.set_voice_ment(value > 0 ? 1 : 0);
		}
	};

	private RadioSelector.OnValueChanged securityLedListener = new RadioSelector.OnValueChanged()
	{
		@Override
		public void onIntValueChanged(int newValue)
		{
			AmbaSetting setting = getSetting();
			setting.set_security_led_mode(newValue);
		}
	};

	private TimeZoneSelector.OnTimeZoneValueChanged timeZoneListener = new TimeZoneSelector.OnTimeZoneValueChanged()
	{
		@Override
		public void onValueChanged(int newValue)
		{
			// The selector's value is stored unchanged as the GMT offset in the working copy.
			getSetting().set_gmt_offset((newValue));
		}
	};
		
	private CompoundButton.OnCheckedChangeListener daylightListener = new CompoundButton.OnCheckedChangeListener()
	{				
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// Checked maps to 1 and unchecked to 0. The speed stamp and safe-drive guide listeners
			// below use the same mapping.
			getSetting().set_daylight_offset(isChecked ? 1 : 0);
		}
	};
	
	/**
	 * Keeps the sync button and the manual time zone controls opposite. true (GPS not connected)
	 * allows sync and greys out time zone and daylight saving; false does the reverse.
	 */
	private void setTimeSyncEnabled(boolean enabled) {
		syncTimeButton.setEnabled(enabled);
		timeZoneSelector.setEnabled(!enabled);
		daylightSavingPref.setEnabled(!enabled);
	}
	
	private View.OnClickListener syncTimeClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			showFullProgress();
			final AmbaConnection c = AmbaConnection.getInstance();
			// Sends the GMT offset from the connection's own setting, not from this fragment's
			// working copy. A time zone picked on this screen and not yet saved is therefore not
			// the one used.
			c.syncTime(c.getSetting().get_gmt_offset(), new AmbaResultListener()
			{
				@Override
				public void onResult(boolean success)
				{
					hideFullProgress();
				}
			});
		}
	};
	
	protected void cancelLanguage() {
		// Resets the selector to the language currently held in the working copy.
		languageSelector.setIntValue(mSetting.get_cur_language());
	}
	
    /**
     * Hook called after each language selection has been written to the working copy; it does
     * nothing here.
     */
    protected void onLanguageChange() {
    }

	/**
	 * Returns the code of the item whose value matches the working copy's language, or "en" when
	 * none matches. The loop never stops early, so when values are duplicated the last match wins.
	 */
	protected String getCurrentLanguageCode() {
		String code = "en";
		int language = getSetting().get_cur_language();
		for(LanguageSettings.LanguageItem item : languageItems) {
			if(item.value == language) {
				code = item.code;
			}
		}
		return code;
	}

	private RadioSelector.OnValueChanged speedUnitListener = new RadioSelector.OnValueChanged()
    {				
		@Override
		public void onIntValueChanged(int newValue)
		{
			getSetting().set_speed_unit_format(newValue);
		}
	};
	
	private CompoundButton.OnCheckedChangeListener speedStampListener = new CompoundButton.OnCheckedChangeListener()
    {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			getSetting().set_speed_stamp(isChecked ? 1 : 0); 
		}
	};

	protected CompoundButton.OnCheckedChangeListener mSafedriveGuideChanged = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			AmbaSetting setting = getSetting();

			setting.set_enable_driving_guide(isChecked ? 1 : 0);
		}
	};

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate has set up the title bar buttons and back handling; it is
        // skipped when there is no title bar.
        if (mTitlebar != null) {
			mTitlebar.setTitle(R.string.pref_name_system_setting);
		}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.frag_setting_tiger_system, container, false);
        
        languageSelector = (RadioSelector) view.findViewById(R.id.setting_device_language);
        volumeSelector = (StepSelect) view.findViewById(R.id.setting_device_volume);
        securityLedSelector = (SecurityLedSelector) view.findViewById(R.id.setting_security_led);
		
        AmbaSetting setting = getSetting();
        Resources res = getResources();

		ModelFunction modelFunc = ModelFunction.get();                
        String[] securityLedTexts = res.getStringArray(R.array.common_security_led_array);
        String[] securityLedSubTexts = res.getStringArray(R.array.common_security_led_sub_array);
                
		languageItems = LanguageSettings.loadSystemLanguages(getActivity());
		
		for (LanguageSettings.LanguageItem item : languageItems)
		{
			Logger.v(logTag, "Adding Language Item: " + item);
			languageSelector.addItem(new RadioSelector.ItemInfo(item.title, item.value));
		}
		// The listener is attached only after the initial value is set, so any callback raised by
		// setIntValue at this point reaches no handler.
		initialLanguage = setting.get_cur_language();
		languageSelector.setIntValue(setting.get_cur_language());
		languageSelector.setChangeListener(languageListener);
		
        volumeSelector.setStepCount(volumeValues.length);
        volumeSelector.setCenterTextVisible(true);  
        volumeSelector.setStepString(new String[]
        {
        	String.valueOf(volumeValues[0]),
        	String.valueOf(volumeValues[1]),
        	String.valueOf(volumeValues[2]),
        	String.valueOf(volumeValues[3])
        });
        volumeSelector.setListener(volumeListener);
        
        // When voice announcements are off, the working copy's volume is forced to 0. The slider
        // then shows the muted step, which matches the listener's rule that volume 0 means voice
        // off.
        if(setting.get_voice_ment() != 1) {
        	setting.set_audio_ment_volume(0);
        }
        volumeSelector.setProgress(Util.getIndexByValue(volumeValues, setting.get_audio_ment_volume()));
                
        // Two looping previews of two frames each, each frame lasting frameDurationMs. Entries
        // given null show no animation.
        AnimationDrawable securityAnimDrawable1 = new AnimationDrawable();
        AnimationDrawable securityAnimDrawable2 = new AnimationDrawable();
        securityAnimDrawable1.setOneShot(false);
        securityAnimDrawable2.setOneShot(false);
        
        securityAnimDrawable1.addFrame(getResources().getDrawable(R.drawable.popup_led_mode1_1), frameDurationMs);
        securityAnimDrawable1.addFrame(getResources().getDrawable(R.drawable.popup_led_mode1_2), frameDurationMs);
        
        securityAnimDrawable2.addFrame(getResources().getDrawable(R.drawable.popup_led_mode2_1), frameDurationMs);
        securityAnimDrawable2.addFrame(getResources().getDrawable(R.drawable.popup_led_mode2_2), frameDurationMs);

        // Models without LED mode support get two entries: blink (value 1, using the second
        // animation) and not used (value 0).
        if (!modelFunc.supportsSecurityLEDModes()) {
            String blink_led = res.getString(R.string.led_blink);
        	String not_use = res.getString(R.string.common_not_use);

        	securityLedSelector.addItem(new SecurityLedSelector.LedItemInfo(blink_led, "", 1, securityAnimDrawable2));
        	securityLedSelector.addItem(new SecurityLedSelector.LedItemInfo(not_use, "", 0, null));

        } else {
        	// The full list uses text indices 0 to 4 with values 1, 2, 3, an optional 4, and 0.
        	// Index 3 is skipped when always-on is unsupported, so both arrays must hold at least
        	// five entries, and value 0 always takes index 4.
        	securityLedSelector.addItem(new SecurityLedSelector.LedItemInfo(
        			securityLedTexts[0], 
        			securityLedSubTexts[0], 
        			1, 
        			securityAnimDrawable1));
        	
        	securityLedSelector.addItem(new SecurityLedSelector.LedItemInfo(
        			securityLedTexts[1], 
        			securityLedSubTexts[1], 
        			2,
        			securityAnimDrawable2));
        	
        	securityLedSelector.addItem(new SecurityLedSelector.LedItemInfo(
        			securityLedTexts[2], 
        			securityLedSubTexts[2], 
        			3,
        			null));

        	if (modelFunc.supportsLedAlwaysOn()) {
        		securityLedSelector.addItem(new SecurityLedSelector.LedItemInfo(
        				securityLedTexts[3], 
        				securityLedSubTexts[3], 
        				4,
        				null));	
        	}

        	securityLedSelector.addItem(new SecurityLedSelector.LedItemInfo(
        			securityLedTexts[4], 
        			securityLedSubTexts[4], 
        			0,
        			null));

        }
        securityLedSelector.setIntValue(setting.get_security_led_mode());
        securityLedSelector.setChangeListener(securityLedListener);
        
        timeZoneSelector = (TimeZoneSelector) view.findViewById(R.id.setting_time_zone);
        daylightSavingPref = (CheckPreference) view.findViewById(R.id.setting_daylight_saving_time);  

        // When unsupported, both controls are hidden and get no listeners, so the copy's GMT and
        // daylight values stay as they were read.
        if (modelFunc.supportsTimeZone()) {
			timeZoneSelector.setChangeListener(timeZoneListener);
			timeZoneSelector.setValue(setting.get_gmt_offset());                
			daylightSavingPref.setChangeListener(daylightListener);
			daylightSavingPref.setChecked((setting.get_daylight_offset() != 0));

		} else {
			timeZoneSelector.setVisibility(View.GONE);
			daylightSavingPref.setVisibility(View.GONE);
		}
                
        mTimeSync = view.findViewById(R.id.setting_sync_time);
        // syncTimeButton is only looked up here, so it stays null when time sync is unsupported;
        // onResume skips refreshGpsStatus in that same case.
        if(modelFunc.supportsTimeSync()) {
        	mTimeSync.setVisibility(View.VISIBLE);
        	syncTimeButton = (Button) view.findViewById(R.id.btn_setting_sync_time);
        	syncTimeButton.setOnClickListener(syncTimeClickListener);
        }
        else		
        	mTimeSync.setVisibility(View.GONE);     
         
        speedUnitSelector = (RadioSelector) view.findViewById(R.id.setting_speed_unit);
        if(modelFunc.supportsSpeedUnit()) {
        	String[] speedUnitTexts = res.getStringArray(R.array.common_speed_unit_array);
        
			// Stored values 0 and 1 correspond to the first two labels of the unit array.
			speedUnitSelector.addItem(new RadioSelector.ItemInfo(speedUnitTexts[0], 0));
			speedUnitSelector.addItem(new RadioSelector.ItemInfo(speedUnitTexts[1], 1));
			speedUnitSelector.setIntValue(setting.get_speed_unit_format());
			speedUnitSelector.setChangeListener(speedUnitListener);
		} else {
			speedUnitSelector.setVisibility(View.GONE);
		}
        
        speedStampPref = (CheckPreference) view.findViewById(R.id.setting_speed_stamp);
        // Integer.parseInt("10015", 16) reads hexadecimal, giving 65557. Settings with a lower
        // structure version hide the option even when the model supports it.
        if(modelFunc.supportsSpeedStamp() && setting.get_cfg_struct_version() >= Integer.parseInt("10015", 16)) {
			speedStampPref.setVisibility(View.VISIBLE);
			boolean speedStampOnOff = (setting.get_speed_stamp()!= 0);
			speedStampPref.setChecked(speedStampOnOff);
			speedStampPref.setChangeListener(speedStampListener);
		} else {
			speedStampPref.setVisibility(View.GONE);
		}
        
		mSafedriveGuide = (CheckPreference) view
				.findViewById(R.id.setting_safedrive_guide);
		if (modelFunc.safeDriveGuideInSystemSetting()) {
			mSafedriveGuide.setEnabled(true);
			mSafedriveGuide.setChangeListener(mSafedriveGuideChanged);
			mSafedriveGuide.setChecked((setting.get_enable_driving_guide() == 1));
			// Called last, so an override can replace the enabled and checked state set just
			// above.
			setSafeDrivingPreference();
		} else {
			mSafedriveGuide.setVisibility(View.GONE);
		}
        
        mActivity.applyTypefaceRecursive((ViewGroup) view);

        return view;
    }

	@Override
	public void onResume() {
		super.onResume();
        ModelFunction modelFunc = ModelFunction.get();
		if (modelFunc.supportsTimeSync()) {
			// Runs on every resume, so the sync button follows GPS changes that happened while the
			// screen was away.
			refreshGpsStatus();
		}
	}
	
	/**
	 * Hook run at the end of the safe-drive guide setup in onCreateView; it does nothing here.
	 */
	protected void setSafeDrivingPreference() {
		
	}
}
