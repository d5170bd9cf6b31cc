/*
 * Base for configuration sub-screens. It takes a working copy of the connection's setting lazily
 * through getSetting() and lets subclasses edit it. On a back press, or on destroy while still
 * connected, it compares the copy with the connection's setting and saves it only when they
 * differ. Three save helpers share this compare-and-save flow and differ only in whether a toast
 * is shown. The Wi-Fi helper is followed by a system reset in applyConfigAndSystemReset.
 */
package com.jaltato.thinkwarecloud.fragment.tiger;

import android.os.Bundle;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.amba.core.AmbaConnection;
import com.jaltato.thinkwarecloud.amba.core.AmbaSetting;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaResultListener;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.common.Util;
import com.jaltato.thinkwarecloud.fragment.MachLinkFragment;
import com.jaltato.thinkwarecloud.fragment.TitleBarFrag;
import com.jaltato.thinkwarecloud.util.Logger;

/**
 * Base class for configuration detail fragments.
 * 
 * Keeps a working copy of the camera settings in AmbaConnection. 
 * This working setting object is sent back to the camera when leaving or destroying the fragment.
 */
public class TigerConfigSubFragment extends MachLinkFragment
{
	private static final String logTag = "TigerConfigSubFragment";
	
	/**
	 * Stays null until the first getSetting() call. Null means the screen never touched the
	 * setting, and the save helpers then go straight to their completion.
	 */
	protected AmbaSetting mSetting = null;
    
    private TitleBarFrag.TitlebarListener titlebarListener = new TitleBarFrag.TitlebarListener()
    {
		@Override
		public void onButton(TitleBarFrag.ButtonIndex idx, TitleBarFrag.ButtonType type)
		{
			// Back saves pending changes and then leaves; every other button goes to the shared
			// title bar handler.
			if (type == TitleBarFrag.ButtonType.BACK)
			{
				applyConfig(true);
			}
			else
			{
				mCommonTitleListener.onButton(idx, type);                                
			}
		}
    };

	/**
	 * Saves if changed, then pops this screen only when exitAfterWards is true and the fragment
	 * still has an activity. The pop happens in the completion, so after a real save the screen
	 * closes only once the save callback has run.
	 */
	protected void applyConfig(final boolean exitAfterWards)
	{
		Logger.w(logTag, "applyConfig(" + exitAfterWards + ")");
		saveSettingIfChanged(new Runnable() {
			@Override
			public void run() {

				if (!exitAfterWards) {
					return;
				}

				if(getActivity() != null) {
					try {
						mActivity.getSupportFragmentManager().popBackStack();

					} catch (Exception e) {

					}
				}
			}

		});

	}

	/*
	 * 카메라에 변경된 설정값을 저장하며 재부팅을 수행한다. (wifi configuration)
	 */
	protected void applyConfigAndSystemReset() {
		Logger.w(logTag, "applyConfigAndSystemReset()");

		// The reset is requested from the completion, which also runs when nothing changed, so a
		// reset is sent even without edits. Its result is ignored.
		saveSettingIfChangedWifi(new Runnable() {
			@Override
			public void run() {
				final AmbaConnection conn = AmbaConnection.getInstance();

				conn.systemReset(new AmbaResultListener() {
					@Override
					public void onResult(boolean success) {

					}

				});
			}

		});
	}
    
    /**
     * Created on the first call and reused for the fragment's lifetime, so later changes to the
     * connection's setting do not reach it.
     */
    protected AmbaSetting getSetting()
    {
        if (mSetting == null)
        {
            mSetting = AmbaConnection.getInstance().getSetting().getCopy();
        }
        return mSetting;
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        if (mTitlebar != null)
        {
        	// Only the back button is shown; the two other slots are hidden.
        	mTitlebar.setButtons(TitleBarFrag.ButtonType.BACK, TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.HIDDEN);
	        mTitlebar.setListener(titlebarListener);
        }
    }

	@Override
	public void onDestroy() {
		AmbaConnection conn = AmbaConnection.getInstance();

		// When disconnected, the working copy is dropped without any save attempt.
		if (conn.getConnectionState() == Enums.AmbaConnectionState.NotConnected) {
			super.onDestroy();
			return;
		}

		// Still connected: save pending changes without leaving
		applyConfig(false);

		super.onDestroy();
	}
	    
    /**
     * Runs onComplete once on every path. With no working copy, or one equal to the connection's
     * setting, it runs at once. Otherwise it runs from the save callback after the progress is
     * hidden and the applied toast is shown, whatever the callback's success flag says.
     */
    protected void saveSettingIfChanged(final Runnable onComplete)
    {
    	if (mSetting == null) {
    		if(onComplete != null) onComplete.run();
    		return;
		}

        final AmbaConnection conn = AmbaConnection.getInstance();
    	if (!conn.getSetting().equals(mSetting))
    	{
    		showFullProgress();
    		Logger.v(logTag, "Setting Changed. Saving..");
    		conn.saveSetting(mSetting, new AmbaResultListener()
    		{
                @Override
                public void onResult(boolean success)
                {           
            		Logger.v(logTag, "Setting Save Done.");
                    hideFullProgress();
                    // Fragment.getString needs an attached activity, so once detached the message
                    // text comes from the application context instead.
                    if (getActivity() != null)
                    {
                        Util.showToast(mActivity, getString(R.string.msg_config_applied));
                    }
                    else
                    {
                    	Logger.v(logTag, "Setting, no activity");
                        Util.showToast(mActivity, DashcamApplication.getContext().getResources().getString(R.string.msg_config_applied));
                    }
                    
                    // Save done. Run completion routine..
                    if(onComplete != null) onComplete.run();
                }
    		});
    	}
    	else
    	{
    		Logger.v(logTag, "Setting Not Changed");
    		// No save performed. Just run the completion routine..
    		if(onComplete != null) onComplete.run();
    	}
    }
    
    /**
     * Same flow as saveSettingIfChanged, but no toast is shown after saving.
     */
    protected void saveSettingIfChangedFrontOnly(final Runnable onComplete)
    {
    	if (mSetting == null) {
    		if(onComplete != null) onComplete.run();
    		return;
		}

        final AmbaConnection conn = AmbaConnection.getInstance();
    	if (!conn.getSetting().equals(mSetting))
    	{
    		showFullProgress();
    		Logger.v(logTag, "Setting Changed. Saving..");
    		conn.saveSetting(mSetting, new AmbaResultListener()
    		{
                @Override
                public void onResult(boolean success)
                {           
            		Logger.v(logTag, "Setting Save Done.");
                    hideFullProgress();
                    
                    // Save done. Run completion routine..
                    if(onComplete != null) onComplete.run();
                }
    		});
    	}
    	else
    	{
    		Logger.v(logTag, "Setting Not Changed");
    		// No save performed. Just run the completion routine..
    		if(onComplete != null) onComplete.run();
    	}
    }

    /**
     * Same no-toast flow; applyConfigAndSystemReset chains a system reset onto its completion.
     */
    protected void saveSettingIfChangedWifi(final Runnable onComplete) {
    	if(mSetting == null) {
    		if(onComplete != null) onComplete.run();
    		return;
    	}
    	
        final AmbaConnection conn = AmbaConnection.getInstance();
    	if(!conn.getSetting().equals(mSetting)) {
    		showFullProgress();
    		Logger.v(logTag, "Setting Changed. Saving..");

    		conn.saveSetting(mSetting, new AmbaResultListener()
    		{
                @Override
                public void onResult(boolean success)
                {           
                	Logger.v(logTag, "Setting Save Done.");
                	hideFullProgress();
                    
                    // Save done. Run completion routine..
                    if(onComplete != null) onComplete.run();
                }
    		});
    	} else {
    		Logger.v(logTag, "Setting Not Changed");
    		// No save performed. Just run the completion routine..
    		if(onComplete != null) onComplete.run();
    	}
    }

}
