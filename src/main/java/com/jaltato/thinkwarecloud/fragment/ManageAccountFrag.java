/*
 * Shows the account menu as a list of rows plus a logout button. The change-password row appears
 * only when the key kind is "GENERAL"; the registered-device and withdrawal rows always appear. A
 * row tap either opens the web account page or stacks a sub-screen. Logout shows a full-screen
 * progress and sends a "sign.out" request. Its answer comes back through the IContentListListener
 * callbacks, which hide the progress; on result code "000" they clear the stored login data and
 * pop this screen. DeleteAccountFrag gets this fragment as its CallBackk, and a successful
 * onResult starts the same sign-out.
 */
package com.jaltato.thinkwarecloud.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.activity.CallBackk;
import com.jaltato.thinkwarecloud.activity.WebLogin;
import com.jaltato.thinkwarecloud.adapter.PrefListAdapter;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.common.Util;
import com.jaltato.thinkwarecloud.data.PrefListItem;
import com.jaltato.thinkwarecloud.network.controller.RequestHelper;
import com.jaltato.thinkwarecloud.network.downloader.ContentListRequest;
import com.jaltato.thinkwarecloud.network.entry.HeaderEntry;
import com.jaltato.thinkwarecloud.network.listener.IContentListListener;
import com.jaltato.thinkwarecloud.network.worker.AbstractContentListWorker;
import com.jaltato.thinkwarecloud.network.worker.SignOutWorker;
import com.jaltato.thinkwarecloud.util.Logger;
import com.jaltato.thinkwarecloud.util.ProgressDialogUtility;
import com.jaltato.thinkwarecloud.util.SecurityKeyGenerator;

public class ManageAccountFrag extends MachLinkFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
		IContentListListener, CallBackk {
	/***********************************************************************
	 * CONSTANTS
	 ***********************************************************************/
	private final static  String  LOG_TAG           = "ManageAccountFrag";

	/***********************************************************************
	 * CONSTANTS
	 ***********************************************************************/
	public static final String    INTENT_KEY_MENU_TYPE           = "menu_type";
	public static final String    INTENT_VALUE_MENU_DEVICE_CONTROL = "menu_device_control";


	/***********************************************************************
	 * MEMBERS
	 ***********************************************************************/
	private ListView 		mListView;
	private PrefListAdapter mAdapter;
	private PrefListItem 	mManageItem;
	private PrefListItem 	mDeviceManageItem;
	private PrefListItem 	mWithdrawalItem;

	private RuntimeEnv      mRuntimeEnv;
	/**
	 * Holds the menu_type argument until it has been handled once, then MENU_TYPE_HANDLED, so
	 * the argument is acted on only the first time onActivityCreated runs.
	 */
	private String pendingMenuType = "";
	private Button mLogoutButton;

	/**
	 * Row ids stored in each PrefListItem and matched against item.id in onItemClick, so they stay
	 * stable even though the row positions shift.
	 */
	private final static int MENU_MANAGE       = 0;
	private final static int MENU_DEVICE_MANAGE       = 1;
	private final static int MENU_WITHDRAWAL = 2;

	/**
	 * Sentinel written into pendingMenuType after the first pass; it must differ from
	 * INTENT_VALUE_MENU_DEVICE_CONTROL or the device screen would never open.
	 */
	private final String MENU_TYPE_HANDLED = "menu_type_ignore";

	/***********************************************************************
	 * PRIVATE
	 ***********************************************************************/
	private void requestSignOut() {
		// The resource is a format pattern, and its placeholder is filled with the server URL from
		// RequestHelper.
		String serverUrl = getResources().getString(R.string.request_sign_out);
		serverUrl = String.format(serverUrl, RequestHelper.getServerUrl());

		RuntimeEnv runtimeEnv = RuntimeEnv.getInstance(DashcamApplication.getContext());
		// With no session id nothing is sent, so no listener callback follows and the progress
		// shown by onClick is not hidden here.
		if (runtimeEnv.getSessionId() != null) {
			// Passing this as listener routes the answer to onListCompleted or to one of the
			// failure callbacks below.
			RequestHelper.requestSgw("sign.out", serverUrl, null, this,
					null, new Handler());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Logger.d(LOG_TAG, "onItemClick(" + id + ")");

		// Positions shift with the key kind: for a non-GENERAL key the manage row is never added,
		// so position 0 is the device row (id 1), which is why dispatch goes by item.id.
		PrefListItem item = mAdapter.getItem(position);
		// For GENERAL keys the manage row leaves the app screen for the web account page.
		// MENU_MANAGE has no switch case, so fragment stays null and nothing is stacked.
		if (SecurityKeyGenerator.getInstance(mActivity).getSnskind().equals("GENERAL")) {
			if (item.id == MENU_MANAGE) {
				WebLogin.getInstance().account(mActivity);
				return;
			}
		}
		MachLinkFragment fragment = null;
		switch (item.id) {
			case MENU_DEVICE_MANAGE:
				fragment = new RegistDeviceManageFragment();
				break;
			case MENU_WITHDRAWAL:
				// This fragment is handed over as the CallBackk, so onResult below runs when the
				// withdrawal screen reports back.
				fragment = new DeleteAccountFrag(this);
				break;
		}
		if (fragment != null) {
			mActivity.stackFragment(fragment);
		}
	}

	/***********************************************************************
	 * FRAGMENT LIFECYCLE
	 ***********************************************************************/
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		// Kept for the session check in onResume.
		mRuntimeEnv = RuntimeEnv.getInstance(mActivity);
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String keyType = SecurityKeyGenerator.getInstance(mActivity).getSnskind();
		View v = inflater.inflate(R.layout.frag_list_button_layout, container, false);

		mListView = v.findViewById(R.id.frag_list_button_listview);
		mListView.setOnItemClickListener(this);
		mAdapter = new PrefListAdapter(getActivity());
		mAdapter.setTypeface(RuntimeEnv.getInstance(mActivity).getTypeface());
		// Rows appear in the order they are added: three rows for GENERAL keys, otherwise only
		// device and withdrawal.
		if (keyType.equals("GENERAL")) {
			mManageItem = PrefListItem.newArrow(MENU_MANAGE,
					getResources().getString(R.string.common_change_password));
			mAdapter.add(mManageItem);
		}
		mDeviceManageItem = PrefListItem.newArrow(MENU_DEVICE_MANAGE,
				getResources().getString(R.string.regist_device_manage));
		mAdapter.add(mDeviceManageItem);

		mWithdrawalItem = PrefListItem.newArrow(MENU_WITHDRAWAL,
				getResources().getString(R.string.str_withdrawal));
		mAdapter.add(mWithdrawalItem);

		mListView.setAdapter(mAdapter);

		mLogoutButton = (Button) v.findViewById(R.id.frag_list_button_button);
		mLogoutButton.setText(getString(R.string.common_logout));
		mLogoutButton.setOnClickListener(this);

		mActivity.applyTypefaceRecursive((ViewGroup)v);
		return v;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The fragment keeps pendingMenuType across view re-creation, so after returning from the
		// stacked device screen the sentinel stops that screen from being stacked a second time.
		if ((getArguments() != null) && (TextUtils.equals(pendingMenuType, MENU_TYPE_HANDLED) == false)) {
			// A missing key gives null here, which TextUtils.equals compares without failing, so
			// no screen is opened.
			pendingMenuType = getArguments().getString(INTENT_KEY_MENU_TYPE);

			//장치 설정.
			if (TextUtils.equals(pendingMenuType, INTENT_VALUE_MENU_DEVICE_CONTROL)) {
				RegistDeviceManageFragment fragment = new RegistDeviceManageFragment();
				mActivity.stackFragment(fragment);
			}
			pendingMenuType = MENU_TYPE_HANDLED; //본기능 들어오고나서 호출 안되도록 예외처리.
		}
	}

	@Override
	public void onClick(View v) {
        Logger.d(LOG_TAG, "onClick()");
		// Hidden once the sign-out answer arrives or the request fails.
		showFullProgress();
		requestSignOut();
	}

	@Override
	public void onResume() {
		super.onResume();

		mTitlebar.setTitle(R.string.common_manage_account);
		mTitlebar.setButtons(TitleBarFrag.ButtonType.BACK, TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.HIDDEN);
		mTitlebar.showBadgeButton(false);
		mTitlebar.setListener(mCommonTitleListener);

		// isEmpty is true for both null and "", and either case stacks the main settings menu on
		// top of this screen.
		if (TextUtils.isEmpty(mRuntimeEnv.getSessionId()) == true){
			MachLinkFragment fragment = new MainMenuSettingFrag();
			mActivity.stackFragment(fragment);
		}
	}

	/****************************************************************************************
	 * CONTENT LIST
	 ****************************************************************************************/
	@Override
	public void onListCompleted(AbstractContentListWorker worker, ContentListRequest request) {
		if (worker instanceof SignOutWorker) {
			// Only the first header entry is read, and its resultCd decides success.
			HeaderEntry headerEntry = worker.getHeaderInfo().get(0);
			String result = headerEntry.getValue("resultCd");
			// Any code other than "000", for example "101", is shown as the network error text
			// followed by " [101]".
			if (result.equals("000") == false) {
				Util.showToast(DashcamApplication.getContext(),
						getString(R.string.network_error_noti) + " [" + result+"]");
			}
			else{
				RuntimeEnv runtimeEnv = RuntimeEnv.getInstance(DashcamApplication.getContext());
				// Login data is cleared before this screen is popped, so the next screen already
				// sees a signed-out state.
				runtimeEnv.deleteLogoutPref();
				if ( mActivity != null) {
					// Any exception from popBackStack, such as one raised after the activity has
					// saved its state, is ignored so that the progress below is still hidden.
					try {
						mActivity.getSupportFragmentManager().popBackStack();
					} catch (Exception e) {
					}
				}
			}
			// Only SignOutWorker answers hide the progress; completions from other workers leave
			// it as it is.
			hideFullProgress();
		}
	}

	@Override
	public void onNetworkBlock(AbstractContentListWorker worker, ContentListRequest request) {
		// Every failure callback below does the same thing: it logs, hides the full progress and
		// shows the generic network error toast.
		Logger.d("CHECKS", "onNetworkBlock(" + worker + ", " + request + ")");
		hideFullProgress();
		Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti));
	}

	@Override
	public void onNetworkFailed(AbstractContentListWorker worker, ContentListRequest request) {
		Logger.d("CHECKS", "onNetworkFailed(" + worker + ", " + request + ")");
		hideFullProgress();
		Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti));
	}

	@Override
	public void onSessionExpired(AbstractContentListWorker worker, ContentListRequest request) {
		// An expired session is treated like any network failure, and no sign-in screen is opened
		// here.
		Logger.d("CHECKS", "onSessionExpired(" + worker + ", " + request + ")");
		hideFullProgress();
		Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti));
	}

	@Override
	public void onListFailed(AbstractContentListWorker worker, ContentListRequest request) {
		Logger.d("CHECKS", "onListFailed(" + worker + ", " + request + ")");
		hideFullProgress();
		Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti));
	}

	@Override
	public void onParsingException(AbstractContentListWorker worker, ContentListRequest request) {
		Logger.d("CHECKS", "onParsingException(" + worker + ", " + request + ")");
		hideFullProgress();
		Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti));
	}

	@Override
	public void onResult(boolean success) {
		// Sign-out runs only on success and, as in requestSignOut, only when a session id exists.
		// The ProgressDialogUtility dialog is dismissed in both cases and is separate from the
		// full-screen progress.
		if(success){
			requestSignOut();
		}
		ProgressDialogUtility.dismissProgressDialog();
	}
}
