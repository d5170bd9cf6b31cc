/*
 * Shows the memory-card menu with partition setting, format and overwrite rows. Its state lives in
 * the fragment's mSetting. The partition row shows the title of the option whose value equals the
 * setting's partition type, and a choice made in PartitionFrag updates both the setting and that
 * row. Format asks for confirmation, then calls formatMemoryCard behind a progress dialog and
 * shows a completed or failed dialog. Each resume replaces mSetting with a fresh copy of the
 * camera's setting but keeps the partition type chosen here.
 */
package com.jaltato.thinkwarecloud.fragment;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.amba.core.AmbaConnection;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaResultListener;
import com.jaltato.thinkwarecloud.common.dialog.DialogBase;
import com.jaltato.thinkwarecloud.common.dialog.MessageDialog;
import com.jaltato.thinkwarecloud.common.dialog.ProgressDialog;
import com.jaltato.thinkwarecloud.data.PrefListItem;
import com.jaltato.thinkwarecloud.model.function.ModelFunction;
import com.jaltato.thinkwarecloud.util.Logger;

public class ManageMemFrag extends PrefBaseFrag {
	/***********************************************************************
	 * CONSTANTS
	 ***********************************************************************/
	private final static String LOG_TAG = "ManagerMemFrag";

	private static final int MENU_PARTITION = 1;
	private static final int MENU_FORMAT = 2;
	private static final int MENU_OVERWRITE = 3;
	
	/***********************************************************************
	 * MEMBERS
	 ***********************************************************************/
	private MessageDialog           	confirmDialog;
	
	/***********************************************************************
	 * PRIVATE
	 ***********************************************************************/

	private MemoryPartitionInfo partitionInfo;
	/**
	 * Fetched once from ModelFunction and then reused; a null result is asked for again on the
	 * next call.
	 */
	private MemoryPartitionInfo getPartitionInfo() {
		if (partitionInfo == null) {
			partitionInfo = ModelFunction.get().getPartitionInfo();
		}
		return partitionInfo;
	}
	
	/**
	 * Linear search over the partition options; returns null when no option value matches the
	 * current setting.
	 */
	private String getSelectedPartitionTitle() {
		PartitionFrag.PartitionItem[] items = getPartitionInfo().getItems(getResources());
		int selectedValue = mSetting.get_partition_type();
		Logger.v(LOG_TAG, "selected value=" + selectedValue);
		for (PartitionFrag.PartitionItem item : items) {
			Logger.v(LOG_TAG, "-item value=" + item.value + " -item title=" + item.title);
			// E.g. a stored partition type of 2 returns the title of the option whose value is 2.
			if (item.value == selectedValue) {
				return item.title;
			}
		}
		Logger.v(LOG_TAG, "selected title not found");
		return null;
	}

	private void openOverwriteFrag() {
		Logger.d(LOG_TAG, "pushMemoryOverwriteFrag()");
		MemoryOverwriteFrag frag = new MemoryOverwriteFrag();

		mActivity.stackFragment(frag);
	}

	private void openPartitionFrag() {
		Logger.d(LOG_TAG, "pushPartitionFrag()");
		PartitionFrag frag = new PartitionFrag();
		frag.setPartitionDelegate(new PartitionFrag.PartitionDelegate() {
			@Override
			public void onSubmit(PartitionFrag.PartitionItem selected) {
				// The pick is written into mSetting, and onResume keeps it when it replaces
				// mSetting on returning to this screen.
				mSetting.set_partition_type(selected.value);
				mListAdapter.getItemById(MENU_PARTITION).mSubText = selected.title;
				mListAdapter.notifyDataSetChanged();
			}
		});
		
		Bundle args = new Bundle();
		// The picker receives all options and the current value so it can mark the selection.
		args.putSerializable("partition_items", getPartitionInfo().getItems(getResources()));
		args.putInt("partition_type", mSetting.get_partition_type());
		frag.setArguments(args);

		mActivity.stackFragment(frag);
	}

	private void requestFormat() {
		Logger.d(LOG_TAG, "requestFormat()");

		// The buttons are hidden, so only the format callback below closes this dialog.
		final ProgressDialog progressDialog = new ProgressDialog(mActivity);
    	progressDialog.setTitle(R.string.pref_name_memory_format);
    	progressDialog.setMainText(R.string.msg_formatting_warning);
    	progressDialog.setBottomText(R.string.please_wait_for_a_moment);
    	progressDialog.setProgressType(ProgressDialog.ProgressType.CONTINUOUS);
    	progressDialog.getButton(DialogBase.ButtonIndex.BUTTON_1).setVisibility(View.GONE);
    	progressDialog.getButton(DialogBase.ButtonIndex.BUTTON_2).setVisibility(View.GONE);
    	progressDialog.show();
    	
    	AmbaConnection.getInstance().formatMemoryCard(new AmbaResultListener() {
			@Override
			public void onResult(boolean isSuccess) {
				if (null != progressDialog) {
					progressDialog.dismiss();
				}
				
				// The completion message is shown only when isSuccess, else the failure message.
				MessageDialog dialog = MessageDialog.makeConfirmDialog(mActivity,
						R.string.pref_name_memory_format, isSuccess ? R.string.msg_format_completed : R.string.msg_format_failed, null);
				dialog.show();
			}
		});
	}
	
	/***********************************************************************
	 * OVERRIDE
	 ***********************************************************************/
	@Override
	protected void setListItems() {
		Resources res = getActivity().getResources();
		
		// The same title is passed in and also set as mSubText, so getSelectedPartitionTitle runs
		// twice.
		PrefListItem item = PrefListItem.newRightTextArrow(MENU_PARTITION, res.getString(R.string.pref_name_memory_partition_setting), getSelectedPartitionTitle());
		item.mSubText = getSelectedPartitionTitle();
		mListAdapter.add(item);
		item = PrefListItem.newArrow(MENU_FORMAT, res.getString(R.string.pref_name_memory_format));
		mListAdapter.add(item);
		item = PrefListItem.newArrow(MENU_OVERWRITE, res.getString(R.string.pref_name_memory_overwrite));
		mListAdapter.add(item);
	}
	
	/***********************************************************************
	 * FRAGMENT LIFECYCLE
	 ***********************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fills mSetting, which the partition row and the partition picker read.
		getSetting();
	}

	@Override
	public void onDestroy() {
		// Dismissed here so the confirm dialog does not stay on screen after the fragment is
		// destroyed.
		if (null != confirmDialog) {
			confirmDialog.dismiss();
			confirmDialog = null;
		}
		
		super.onDestroy();
	}

	@Override
	protected void onItemSelected(int id) {
		switch (id) {
		case MENU_PARTITION:
			openPartitionFrag();
			break;
		case MENU_FORMAT:
	    	confirmDialog = new MessageDialog(mActivity);
			confirmDialog.setTitle(R.string.pref_name_memory_format);
			confirmDialog.setMainText(R.string.msg_format_confirm);
			confirmDialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_cancel);
			confirmDialog.setButtonText(DialogBase.ButtonIndex.BUTTON_2, R.string.btn_format);
			confirmDialog.setListener(new DialogBase.DialogListener() {
				@Override
				public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex index) {
					// Only the format button starts formatting; cancel just returns true.
					if (index == DialogBase.ButtonIndex.BUTTON_2) {
						requestFormat();
					}
					return true;
				}
			});
			confirmDialog.show();
			
			break;
		case MENU_OVERWRITE:
			openOverwriteFrag();
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The overwrite screen saves its own copy. Taking the camera's setting again, with the
		// partition picked here, keeps leaving this screen from writing the older copy back.
		int partitionType = mSetting.get_partition_type();
		mSetting = AmbaConnection.getInstance().getSetting().getCopy();
		mSetting.set_partition_type(partitionType);

		// The title bar may be null here, so it is checked before use.
		if (null != mTitlebar) {
			mTitlebar.setTitle(R.string.menu_mem_mamage);
			mTitlebar.setButtons(TitleBarFrag.ButtonType.BACK, TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.HIDDEN);
			mTitlebar.setListener(mCommonTitleListener);
		}
	}
}
