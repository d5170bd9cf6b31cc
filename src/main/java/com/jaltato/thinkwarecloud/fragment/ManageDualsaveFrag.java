/*
 * Shows the dual-save menu, whose three rows open the dual-save record list, copy the dual-save
 * files to the memory card, or delete them on the camera through AmbaConnection. Each resume asks
 * the camera for the dual-save file count, keeps a full-screen progress up while the query runs,
 * then writes the count into the first row and enables or disables all rows together. Copy and
 * delete share DualsaveTask: it shows a confirm dialog, and on confirmation a button-less progress
 * dialog plus the camera call, then a result dialog from onResult. Delete also refreshes the count
 * afterwards.
 */
package com.jaltato.thinkwarecloud.fragment;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.amba.core.AmbaConnection;
import com.jaltato.thinkwarecloud.amba.core.AmbaFile;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaResultListener;
import com.jaltato.thinkwarecloud.common.dialog.DialogBase;
import com.jaltato.thinkwarecloud.common.dialog.MessageDialog;
import com.jaltato.thinkwarecloud.common.dialog.ProgressDialog;
import com.jaltato.thinkwarecloud.data.PrefListItem;
import com.jaltato.thinkwarecloud.util.Logger;

public class ManageDualsaveFrag extends PrefBaseFrag {
	/***********************************************************************
	 * CONSTANTS
	 ***********************************************************************/
	private final static String LOG_TAG = "DualSave";

	/**
	 * onItemSelected switches on the ACTION_* values, so each MENU_* id must keep the same number
	 * as its ACTION_* partner (1, 2, 3), or a row will reach the wrong case or none.
	 */
	private static final int MENU_MANAGE = 1;
	private static final int MENU_COPY   = 2;
	private static final int MENU_DELETE = 3;
	private static final int ACTION_MANAGE = 1;
	private static final int ACTION_COPY = 2;
	private static final int ACTION_DELETE = 3;

	/***********************************************************************
	 * MEMBERS
	 ***********************************************************************/
	private PrefListItem mManageItem;
	private PrefListItem mCopyItem;
	private PrefListItem mDeleteItem;

	/***********************************************************************
	 * PRIVATE
	 ***********************************************************************/
	private void openRecordList() {
		RecordListFrag fragment = new RecordListFrag();
		// Limits the record list to dual-save files.
		fragment.setType(AmbaFile.Type.DualSave);
		mActivity.stackFragment(fragment);
	}

	private void updateItemCount(int count) {
		Resources res = getResources();
		String format = res.getString(R.string.format_item_count);
		// The resource is a format pattern filled with the count, e.g. 5 gives that pattern with 5
		// in place.
		mManageItem.mSubText = String.format(format, count);
		// A count of zero disables every row, including Manage, so an empty list can't be opened,
		// copied or deleted.
		if (count == 0) {
			Logger.d(LOG_TAG, "All disable");
			mManageItem.setEnabled(false);
			mCopyItem.setEnabled(false);
			mDeleteItem.setEnabled(false);
		}else{
			Logger.d(LOG_TAG, "All enabled");
			mManageItem.setEnabled(true);
			mCopyItem.setEnabled(true);
			mDeleteItem.setEnabled(true);
		}
		// Needed so the list redraws the new sub text and enabled states.
		mListAdapter.notifyDataSetChanged();
	}

	private void refreshFileCount() {
		// getFileCount returns whether a query was started. Progress is shown only then; otherwise
		// no count arrives and the rows keep their earlier state.
		boolean working = AmbaConnection.getInstance().getFileCount(AmbaFile.Type.DualSave, new AmbaFile.FileCountBlock() {
			@Override
			public void onFileCount(int count) {
				hideFullProgress();
				updateItemCount(count);
			}
		});

		if (working) {
			showFullProgress();
		}
	}

	/***********************************************************************
	 * OVERRIDE
	 ***********************************************************************/
	@Override
	protected void setListItems() {
		Resources res = getActivity().getResources();
		// Add order sets the row order: manage, copy, delete.
		mManageItem = PrefListItem.newArrow(MENU_MANAGE, res.getString(R.string.menu_dualsave_manage));
		mListAdapter.add(mManageItem);
		mCopyItem = PrefListItem.newArrow(MENU_COPY, 	res.getString(R.string.pref_name_dualsave_copy));
		mListAdapter.add(mCopyItem);
		mDeleteItem = PrefListItem.newArrow(MENU_DELETE, res.getString(R.string.pref_name_dualsave_delete));
		mListAdapter.add(mDeleteItem);
	}

	/***********************************************************************
	 * FRAGMENT LIFECYCLE
	 ***********************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onItemSelected(int id) {
		// Only set for copy and delete; a new task object is created for every selection.
		DualsaveTask action;

		switch (id) {
			case ACTION_MANAGE:
				openRecordList();
				break;
			case ACTION_COPY:
				action = new CopyDualsaveTask();
				action.showConfirm();
				break;
			case ACTION_DELETE:
				action = new DeleteDualsaveTask();
				action.showConfirm();
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mTitlebar.setTitle(R.string.menu_dualsave_manage);
		mTitlebar.setButtons(TitleBarFrag.ButtonType.BACK, TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.HIDDEN);
		mTitlebar.setListener(mCommonTitleListener);
		refreshFileCount();
	}

	/***********************************************************************
	 * DUALSAVE TASK BASE
	 ***********************************************************************/
	class DualsaveTask implements AmbaResultListener {
		MessageDialog confirmDialog;
		ProgressDialog progressDialog;
		int titleRes;
		int messageRes;
		int buttonRes;
		int progressMessageRes;
		int completeMessageRes;
		int failMessageRes;

		void onFinished() {
		}

		void showConfirm() {
			confirmDialog = new MessageDialog(mActivity);
			confirmDialog.setTitle(titleRes);
			confirmDialog.setMainText(messageRes);
			confirmDialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_cancel);
			confirmDialog.setButtonText(DialogBase.ButtonIndex.BUTTON_2, buttonRes);
			confirmDialog.setListener(new DialogBase.DialogListener() {
				@Override
				public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex index) {
					boolean handled = true;
					// Only the second button (copy or delete) starts work; the cancel button just
					// returns true.
					if (index == DialogBase.ButtonIndex.BUTTON_2) {
						// Both buttons are hidden so the dialog offers no way out; onResult is
						// what dismisses it.
						progressDialog = new ProgressDialog(mActivity);
						progressDialog.setProgressType(ProgressDialog.ProgressType.CONTINUOUS);
						progressDialog.getButton(DialogBase.ButtonIndex.BUTTON_1).setVisibility(View.GONE);
						progressDialog.getButton(DialogBase.ButtonIndex.BUTTON_2).setVisibility(View.GONE);
						progressDialog.setTitle(titleRes);
						progressDialog.setMainText(progressMessageRes);
						progressDialog.setBottomText(R.string.please_wait_for_a_moment);
						progressDialog.show();
						// Runs after the progress dialog is shown. The base version does nothing,
						// and subclasses pass this task as the result listener.
						execute();
					}
					return handled;
				}
			});
			confirmDialog.show();
		}

		void execute() {
		}

		@Override
		public void onResult(boolean isSuccess) {
			// progressDialog is set in the confirm path just before execute, so it is not null
			// once a result arrives.
			progressDialog.dismiss();

			// The confirmDialog field is reused for the result dialog, which keeps only the
			// confirm button.
			confirmDialog = new MessageDialog(mActivity);
			confirmDialog.setTitle(titleRes);
			confirmDialog.setMainText(isSuccess ? completeMessageRes : failMessageRes);
			confirmDialog.setButtonText(DialogBase.ButtonIndex.BUTTON_2, R.string.btn_confirm);
			confirmDialog.getButton(DialogBase.ButtonIndex.BUTTON_1).setVisibility(View.GONE);
			confirmDialog.show();
			// Hook that runs after the result dialog is shown; copy leaves it empty.
			onFinished();
		}
	};

	/***********************************************************************
	 * COPY DUALSAVE
	 ***********************************************************************/
	class CopyDualsaveTask extends DualsaveTask {
		CopyDualsaveTask() {
			titleRes = R.string.pref_name_dualsave_copy;
			messageRes = R.string.msg_dualsave_copy_confirm;
			buttonRes = R.string.btn_copy;
			progressMessageRes = R.string.msg_dualsave_copying;
			completeMessageRes = R.string.msg_dualsave_copy_complete;
			failMessageRes = R.string.msg_dualsave_copy_failed;
		}

		@Override
		void execute() {
			AmbaConnection.getInstance().copyDualSavesToMemoryCard(this);
		}
	}

	/***********************************************************************
	 * DELETE DUALSAVE
	 ***********************************************************************/
	class DeleteDualsaveTask extends DualsaveTask {
		DeleteDualsaveTask() {
			titleRes = R.string.pref_name_dualsave_delete;
			messageRes = R.string.msg_dualsave_delete_confirm;
			buttonRes = R.string.common_delete;
			progressMessageRes = R.string.msg_dualsave_deleting;
			completeMessageRes = R.string.msg_dualsave_delete_complete;
			failMessageRes = R.string.msg_dualsave_delete_failed;
		}

		@Override
		void onFinished() {
			// Recounts after deletion, so the rows disable themselves when no dual-save files
			// remain.
			refreshFileCount();
		}

		@Override
		void execute() {
			AmbaConnection.getInstance().deleteDualSaves(this);
		}
	}
}
