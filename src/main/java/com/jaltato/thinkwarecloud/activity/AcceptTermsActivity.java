/*
 * Shows the location terms fetched from the server as rows the user ticks, then sends the
 * agreement, and for a blackbox registration also creates the blackbox. onCreate shows a progress
 * dialog and asks for the terms list. Every server reply comes back through onListCompleted, which
 * branches on the worker type: the terms list builds the rows, the agreement reply either finishes
 * with RESULT_CODE_DONE or chains a blackbox create, and the create reply opens
 * BlackboxRegiCompleteActivity. The row view lists and termsList share one index per term, and the
 * uuid and model for the chained create travel in the agreement request's header property.
 */
package com.jaltato.thinkwarecloud.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.common.ConnectionHistoryManager;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.common.Util;
import com.jaltato.thinkwarecloud.common.dialog.DialogBase;
import com.jaltato.thinkwarecloud.common.dialog.MessageDialog;
import com.jaltato.thinkwarecloud.model.function.ModelFunction;
import com.jaltato.thinkwarecloud.network.controller.RequestHelper;
import com.jaltato.thinkwarecloud.network.downloader.ContentListRequest;
import com.jaltato.thinkwarecloud.network.entry.HeaderEntry;
import com.jaltato.thinkwarecloud.network.entry.LocationTermsGetEntry;
import com.jaltato.thinkwarecloud.network.listener.IContentListListener;
import com.jaltato.thinkwarecloud.network.worker.AbstractContentListWorker;
import com.jaltato.thinkwarecloud.network.worker.BlackboxCreateWorker;
import com.jaltato.thinkwarecloud.network.worker.LocationTermsGetWorker;
import com.jaltato.thinkwarecloud.network.worker.LocationTermsRegistWorker;
import com.jaltato.thinkwarecloud.util.JsonUtil;
import com.jaltato.thinkwarecloud.util.Logger;
import com.jaltato.thinkwarecloud.util.ProgressDialogUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AcceptTermsActivity extends BaseActivity implements IContentListListener,DialogInterface.OnCancelListener {
	/**
	 * Result sent to the caller: RESULT_CODE_BACK is set when the user backs out or taps exit, and
	 * RESULT_CODE_DONE is set after the agreement succeeds without a blackbox create.
	 */
	public static int RESULT_CODE_DONE = 102;
	public static int RESULT_CODE_BACK = 101;
	// views
	private ArrayList<TextView> termTitleViews;
	/**
	 * These view lists run parallel to termsList: addTermRows appends one entry to each per term,
	 * so index i in any of them refers to termsList.get(i).
	 */
	private ArrayList<LinearLayout> termCheckboxViews;
	private ArrayList<LinearLayout> termArrowViews;
	private ArrayList<LinearLayout> termContentViews;
	private LinearLayout termsListLayout;
	private RelativeLayout exitLayout;
	private Button confirmButton;
	
	// handler
	private Handler handler = new Handler();
	
	// etc
	private String uuid,deviceUuid,ssid;
	/**
	 * Stays null until a terms-list reply with resultCd "000"; allTermsChecked and buildAgreeInfo
	 * treat null as no terms.
	 */
	private ArrayList<LocationTermsGetEntry> termsList = null;
	private RuntimeEnv runtimeEnv = null;
	/**
	 * Set only from the "model" launch extra; it is sent with the agreement when
	 * fromBlackboxCreate is true and passed to the completion screen.
	 */
	private String model = "";
	private Intent launchIntent = null;
	/**
	 * True only when both the SSID and terms extras are non-empty; the phone id sent on confirm is
	 * then deviceUuid followed by ssid.
	 */
	private boolean fromNetworkAdd = false;
	private boolean fromBlackboxCreate = false;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.animator.slide_up_info, 0);
		setContentView(R.layout.activity_accept_terms);
		Util.applyTypefaceRecursive((ViewGroup)getWindow().getDecorView().getRootView(),RuntimeEnv.getInstance(this).getTypeface());
		// The activity is passed as the cancel listener. onListCompleted dismisses the dialog
		// after the terms-list and agreement replies.
		ProgressDialogUtility.showProgressDialog(this, this);
		runtimeEnv = RuntimeEnv.getInstance(this);
		initViews();
		
		uuid = runtimeEnv.getUUID();
		deviceUuid = runtimeEnv.getDeviceUUID();
		
		requestTermsList();
		
		launchIntent = getIntent();
		if(launchIntent!=null){
			ssid = launchIntent.getStringExtra(NetworkAddActivity.INTENT_KEY_SSID);
			// Both extras must be non-empty; an SSID without the terms extra leaves fromNetworkAdd
			// false.
			if(!TextUtils.isEmpty(ssid)&&!TextUtils.isEmpty(launchIntent.getStringExtra(NetworkAddActivity.INTENT_KEY_TERMS))){
				fromNetworkAdd = true;
				Logger.d("DEVLOG"," get network add check = "+fromNetworkAdd);
			}
			String uuidExtra = launchIntent.getStringExtra("uuid");			
			String modelExtra = launchIntent.getStringExtra("model");
			// When both uuid and model extras are present, the extra uuid replaces the runtime one
			// and the early return skips the reset at the end of the method.
			if(!TextUtils.isEmpty(uuidExtra)&&!TextUtils.isEmpty(modelExtra)){
				uuid = uuidExtra;
				model = modelExtra;
				fromBlackboxCreate = true;
				return;
			}
		}
		uuid = runtimeEnv.getUUID();
	}

	/**
	 * Builds the blackbox.create body: the given uuid and model, a nickname that is the Base64 of
	 * the model's bytes, and communicationYn "Y" when the model's function table supports a
	 * communication type. It is called only from onListCompleted after the agreement succeeds.
	 */
	private void requestBlackboxCreate(String uuid,String model){
		String url = String.format(getResources().getString(R.string.request_blackbox_create), RequestHelper.getServerUrl());
		String commYn = ModelFunction.getModelFunction(Enums.parseModel(model)).supportsCommunicationtype()? "Y" : "N";
		
		
		Map<String, String> m = new HashMap<>();
		try{
			m.put("uuid", uuid);
			m.put("model", model);
			m.put("nickname", new String(android.util.Base64.encode(model.getBytes(), Base64.DEFAULT)));
			m.put("communicationYn", commYn);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		RequestHelper.requestSgw("blackbox.create", url, JsonUtil.mapToJsonString(m), this, null, handler);
	}
	
	/**
	 * Sends the agreement: phoneId is clipped by the util helper, and locTermsAgreeYn is the JSON
	 * array text from buildAgreeInfo. When isFromBlackboxCreate is true, uuid and model go into
	 * the request header map, and onListCompleted reads them back to start the create call.
	 */
	private void requestAcceptLocationTerms(String uuid,String phoneId,boolean isFromBlackboxCreate){
		String url = String.format(getResources().getString(R.string.request_set_agree_info_location_terms), RequestHelper.getServerUrl());

		Map<String, String> m = new HashMap<>();
		try{
			m.put("uuid", uuid);
			m.put("phoneId", com.jaltato.thinkwarecloud.util.Util.clippingText(phoneId));
			m.put("locTermsAgreeYn", buildAgreeInfo().toString());			
		}catch(Exception e){
			e.printStackTrace();
		}
		HashMap<String, String> mh = null;
		
		if(isFromBlackboxCreate){
			mh = new HashMap<>();
			mh.put("uuid",uuid);
			mh.put("model", model);
		}
		
		RequestHelper.requestSgw("location.registlocterms", url, JsonUtil.mapToJsonString(m), this, mh, handler);
	}
	
	/**
	 * Returns true when termsList is null, when no rows exist, or when every checkbox is selected.
	 * It checks the checkbox views, not termsList.
	 */
	private boolean allTermsChecked(){
		
		if(termsList!=null){
			for(int i = 0; i < termCheckboxViews.size(); i++){
				if(!termCheckboxViews.get(i).isSelected()){
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * The lists are created empty here, so the click listener's contains checks work before any
	 * rows exist. Exit and confirm share termClickListener with the rows.
	 */
	private void initViews(){
		termTitleViews = new ArrayList<>();
		termCheckboxViews = new ArrayList<>();
		termArrowViews = new ArrayList<>();
		termContentViews = new ArrayList<>();
		
		termsListLayout = (LinearLayout) findViewById(R.id.terms_list);
		exitLayout = (RelativeLayout) findViewById(R.id.btn_exit);
		exitLayout.setOnClickListener(termClickListener);
		confirmButton = (Button) findViewById(R.id.confirm_accept);
		confirmButton.setOnClickListener(termClickListener);
	}
	
	/**
	 * For each term, inflates one row, records its four sub-views at the term's index, and wires
	 * the checkbox and the content area to the shared listener. The arrow gets no listener, so
	 * opening a term depends on the content area.
	 */
	private void addTermRows(){
		if(termsList!=null){
			for(int i = 0; i < termsList.size(); i++){
				View v = getLayoutInflater().inflate(R.layout.accept_terms_item, null);
				termContentViews.add((LinearLayout)v.findViewById(R.id.accept_terms_item_contents));
				termCheckboxViews.add((LinearLayout)v.findViewById(R.id.accept_terms_checkbox));
				termTitleViews.add((TextView)v.findViewById(R.id.accept_terms_title));
				termArrowViews.add((LinearLayout)v.findViewById(R.id.accept_terms_arrow));
				
				termCheckboxViews.get(i).setOnClickListener(termClickListener);
				termContentViews.get(i).setOnClickListener(termClickListener);
				
				termTitleViews.get(i).setText(termsList.get(i).getValue("termsTitle"));
				
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				
				lp.setMargins(0, (int)getResources().getDimension(R.dimen.y75), 0, 0);
				v.setLayoutParams(lp);
				termsListLayout.addView(v);				
			}
			
			// The typeface is applied again because these rows are added after onCreate's pass
			// over the whole window.
			Util.applyTypefaceRecursive(termsListLayout,RuntimeEnv.getInstance(this).getTypeface());
		}
	}	
	
	/**
	 * Requests the terms list in the current app language. The reply reaches onListCompleted as a
	 * LocationTermsGetWorker.
	 */
	private void requestTermsList(){
		String url = String.format(getResources().getString(R.string.request_location_terms_list), RequestHelper.getServerUrl());
		Map<String, String> m = new HashMap<>();
		try{
			m.put("locTermsLang", Util.getLanguage());			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		RequestHelper.requestSgw("location.getloctermslist", url, JsonUtil.mapToJsonString(m), this, null, handler);
	}
	
	/**
	 * Builds one object per term in list order, with the termsCode, the Y/N state of the checkbox
	 * at the same index, the version and the language. For example, two terms with only the first
	 * ticked give termsYn "Y" then "N". A null or empty list gives an empty array.
	 */
	private JSONArray buildAgreeInfo(){
		JSONArray ja = new JSONArray();
		try{
			if(termsList!=null&&termsList.size()>0){
				for(int i = 0; i < termsList.size(); i++){
					JSONObject jo = new JSONObject();	
					jo.put("termsCode", termsList.get(i).getValue("termsCode"));
					jo.put("termsYn", termCheckboxViews.get(i).isSelected()?"Y":"N");
					jo.put("version", termsList.get(i).getValue("version"));
					jo.put("termsLang", Util.getLanguage());				
					ja.put(jo);
				}
			}
		}catch(JSONException e){e.printStackTrace();}
		
		return ja;
	}
	
	private View.OnClickListener termClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v==exitLayout){
				// The back result is set before the dialog appears, so choosing to leave in the
				// dialog finishes with RESULT_CODE_BACK already set.
				setResult(RESULT_CODE_BACK);
				showCancelDialog();
			}else if(termContentViews.contains(v)||termArrowViews.contains(v)){
				// Looks up the index only in termContentViews, so an arrow view yields -1 and
				// opens nothing.
				int i = termContentViews.indexOf(v);
				if(i > -1){
					Intent intent = new Intent(AcceptTermsActivity.this, TermsActivity.class);
					intent.putExtra("intent_key_title", termsList.get(i).getValue("termsTitle"));
					intent.putExtra("intent_key_url", termsList.get(i).getValue("termsUrl"));
					startActivity(intent);
				}
			}else if(termCheckboxViews.contains(v)){
				// Toggles the tapped checkbox, then enables confirm only when every row is
				// selected.
				int i = termCheckboxViews.indexOf(v);
				if(i > -1){
					if(termCheckboxViews.get(i).isSelected()){
						termCheckboxViews.get(i).setSelected(false);
					}else{
						termCheckboxViews.get(i).setSelected(true);
					}
				}
				if(allTermsChecked()){
					confirmButton.setEnabled(true);
				}else{
					confirmButton.setEnabled(false);
				}				
			}else if(v==confirmButton){
				// The network-add flow identifies the phone by deviceUuid and the SSID joined
				// together. Otherwise deviceUuid is sent alone.
				if(fromNetworkAdd){
					requestAcceptLocationTerms(uuid,deviceUuid + ssid,fromBlackboxCreate);
				}else{
					requestAcceptLocationTerms(uuid,deviceUuid,fromBlackboxCreate);					
				}
			}
		}
	};
	
	/**
	 * BUTTON_2 dismisses and finishes the activity with the result already set by the caller.
	 * BUTTON_1 only dismisses. Returning true reports the click as handled.
	 */
	private void showCancelDialog(){
		final MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(R.string.information);
		dialog.setMainText(getResources().getString(R.string.dialog_terms_cancel));
		dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_cancel);
		dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_2, R.string.btn_after_agree);
		
		dialog.setListener(new DialogBase.DialogListener() {
			
			@Override
			public boolean onButtonClicked(Dialog sender, DialogBase.ButtonIndex buttonIndex) {
				if(buttonIndex == DialogBase.ButtonIndex.BUTTON_2 ){
					sender.dismiss();
					finish();
				}else if(buttonIndex == DialogBase.ButtonIndex.BUTTON_1 ){
					sender.dismiss();
				}
				return true;
			}
		});
		dialog.show();
	}

	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed finishes the activity, so the caller
		// receives RESULT_CODE_BACK.
		setResult(RESULT_CODE_BACK);
		super.onBackPressed();
		overridePendingTransition(0, R.animator.slide_down_info);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSessionExpired(AbstractContentListWorker worker, ContentListRequest request) {
		
	}

	@Override
	public void onNetworkFailed(AbstractContentListWorker worker, ContentListRequest request) {
	
	}

	@Override
	public void onNetworkBlock(AbstractContentListWorker worker, ContentListRequest request) {
	}

	/**
	 * Each branch reads resultCd from the first header entry and treats "000" as success. Any
	 * other code shows a toast with the code in brackets. The blackbox-create branch finishes
	 * whatever the code and returns before the progress dialog is dismissed. Unknown worker types
	 * return without dismissing it.
	 */
	@Override
	public void onListCompleted(AbstractContentListWorker worker, ContentListRequest request) {
		
		if(worker instanceof LocationTermsGetWorker){
			LocationTermsGetWorker termsGetWorker = (LocationTermsGetWorker) worker;
			ArrayList<HeaderEntry>header = termsGetWorker.getHeaderInfo();
			String resultCd = header.get(0).getValue("resultCd");
			if(resultCd.equals("000")){
				termsList = termsGetWorker.getBodyInfo();
				if(termsList!=null&&termsList.size()>0){
					// Rows are built only for a non-empty list; an empty list leaves the screen
					// with no rows.
					addTermRows();
				}
			}else{
				Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti)+ " ["+resultCd+"]");
			}
		}else if(worker instanceof LocationTermsRegistWorker){			
			LocationTermsRegistWorker termsRegistWorker = (LocationTermsRegistWorker) worker;
			ArrayList<HeaderEntry>header = termsRegistWorker.getHeaderInfo();
			String resultCd = header.get(0).getValue("resultCd");
			if(resultCd.equals("000")){
				if(fromBlackboxCreate){
					// The header property is the map set in requestAcceptLocationTerms, carrying
					// the uuid and model from the launch extras.
					HashMap<String, String>metaMap = request.getHeaderProperty();
					if(metaMap!=null){
						requestBlackboxCreate(metaMap.get("uuid"), metaMap.get("model"));
					}
				}else{					
					setResult(RESULT_CODE_DONE);
					finish();
					overridePendingTransition(0, R.animator.slide_down_info);
				}
			}else{
				Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti)+ " ["+resultCd+"]");
			}		
		}else if(worker instanceof BlackboxCreateWorker){
			BlackboxCreateWorker createWorker = (BlackboxCreateWorker) worker;
			ArrayList<HeaderEntry>header = createWorker.getHeaderInfo();
			String resultCd = header.get(0).getValue("resultCd");
			if(resultCd.equals("000")){
				Logger.d("AcceptTermsActivity", "========================== Blackbox Regi Complete ===============================");
				// In this path uuid holds the launch extra, so that device's saved connection
				// history is deleted.
				ConnectionHistoryManager.getInstance(this).deleteConnectionHistory(uuid);
				Intent intent = new Intent(this, BlackboxRegiCompleteActivity.class);
				intent.putExtra(BlackboxRegiCompleteActivity.INTENT_KEY_DEVICE_NAME, model);
				// Marking the device as unregistered makes the completion screen skip its
				// accept-terms broadcast.
				intent.putExtra(BlackboxRegiCompleteActivity.INTENT_KEY_UNREGIST_DEVICE, true);
				startActivity(intent);
			}
			finish();
			overridePendingTransition(0, R.animator.slide_down_info);
			return;
		}else{
			return;
		}
		ProgressDialogUtility.dismissProgressDialog();
	}

	@Override
	public void onParsingException(AbstractContentListWorker worker, ContentListRequest request) {
		
	}

	@Override
	public void onListFailed(AbstractContentListWorker worker, ContentListRequest request) {
		
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		
	}
}
