/*
 * Shows a device's service usage as a five-row table of title and subtitle strings: period of use,
 * remote live view, cloud video downloads, SOS image uploads and data usage. When the uuid and
 * model arguments are both non-empty, onActivityCreated sends one usage request with this fragment
 * as listener. A reply with resultCd "000" lets updateUsageRows write usageTable, the array handed
 * to the adapter in onCreateView, and then call notifyDataSetChanged. The model decides whether
 * SOS and data figures or cloud download figures are filled, and a reply with no entries closes
 * the screen.
 */
package com.jaltato.thinkwarecloud.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.adapter.ServiceUsageInformationListAdapter;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.common.Util;
import com.jaltato.thinkwarecloud.model.function.ModelFunction;
import com.jaltato.thinkwarecloud.network.controller.RequestHelper;
import com.jaltato.thinkwarecloud.network.downloader.ContentListRequest;
import com.jaltato.thinkwarecloud.network.entry.HeaderEntry;
import com.jaltato.thinkwarecloud.network.entry.ServiceUsageInfoListEntry;
import com.jaltato.thinkwarecloud.network.listener.IContentListListener;
import com.jaltato.thinkwarecloud.network.worker.AbstractContentListWorker;
import com.jaltato.thinkwarecloud.network.worker.ServiceUsageInfoListWorker;
import com.jaltato.thinkwarecloud.util.JsonUtil;
import com.jaltato.thinkwarecloud.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 서비스 사용량 정보 리스트 View
 *
 */
public class ServiceUsageInformationFrag extends MachLinkFragment implements IContentListListener {
    private ListView listView;
    private ServiceUsageInformationListAdapter adapter;
    /**
     * Created when the fragment is constructed, so it is bound to that thread's looper. It is
     * passed to RequestHelper with the usage request.
     */
    private Handler handler = new Handler();
    /**
     * Device id and model name taken from the arguments; a request is sent only when both are
     * non-empty.
     */
    private String uuid = "";
    private String model = "";

    /**
     * Body entries of the last usage reply; only the first entry is read.
     */
    private ArrayList<ServiceUsageInfoListEntry> usageInfoEntries = null;

    //----------------------------------------------
    // 리스트 정보 관련 변수
    public static final int INDEX_TITLE = 0;
    public static final int INDEX_SUB_TITLE = 1;
    /**
     * Column count of usageTable: each row has a title cell at 0 and a subtitle cell at 1.
     */
    public static final int INDEX_MAX_COUNT = 2;

    /**
     * Row positions in usageTable. ROW_INDEX_MAX_COUNT is the row count and sizes the array, so it
     * must grow with any new row.
     */
    public static final int ROW_INDEX_PERIOD_OF_USE = 0;
    public static final int ROW_INDEX_REMOTE_LIVE_VIEW = 1;
    public static final int ROW_INDEX_DOWN_CLOUD_VIDEO = 2;
    public static final int ROW_INDEX_SOS_IMAGE_UPLOAD = 3;
    public static final int ROW_INDEX_DATA_USAGE = 4;
    public static final int ROW_INDEX_MAX_COUNT = 5;

    /** 서비스 사용량 정보 Arrays */
    private String[][] usageTable = new String[ROW_INDEX_MAX_COUNT][INDEX_MAX_COUNT];
    //----------------------------------------------

    public ServiceUsageInformationFrag() {
        super();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds usageTable to the adapter before any data arrives, so its cells are null until
        // updateUsageRows writes them.
        View view = inflater.inflate(R.layout.frag_list_service_usage_information_layout, container, false);

        listView = (ListView) view.findViewById(R.id.frag_listview);
        adapter = new ServiceUsageInformationListAdapter();
        listView.setAdapter(adapter);
        adapter.setDataSet(usageTable);

        mActivity.applyTypefaceRecursive((ViewGroup) view);
        return view;
    }

    /**
     * Reads uuid and model once the activity exists, which needs getArguments to be non-null here.
     * If either value is empty no request is sent and the table stays unfilled.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        uuid = getArguments().getString("uuid");
        model = getArguments().getString("model");

        if(!TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(model)){
            requestUsageInfo();
        }
    }

    /**
     * The title bar is reconfigured on every resume: a back button, two hidden slots, no badge and
     * the common listener.
     */
    @Override
    public void onResume() {
        super.onResume();

        mTitlebar.setTitle(R.string.str_service_usage_info);
        mTitlebar.setButtons(TitleBarFrag.ButtonType.BACK, TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.HIDDEN);
        mTitlebar.showBadgeButton(false);
        mTitlebar.setListener(mCommonTitleListener);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // ====================================================================================
    // Method Area

    private String formatDate(String strDate) {
        // Turns a 14-character timestamp string into its first eight characters split 4.2.2 with
        // dots and drops the rest. Example: "12345678901234" gives "1234.56.78". Null, empty or
        // any other length gives "".
        StringBuffer sb = new StringBuffer();
        try {
            // yyyyMMddHHmmss 형식(14자리)만 처리
            if (TextUtils.isEmpty(strDate) || 14 != strDate.length()) {
                return sb.toString();
            }

            sb.append(strDate.substring(0, 4));
            sb.append(".");
            sb.append(strDate.substring(4, 6));
            sb.append(".");
            sb.append(strDate.substring(6, 8));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Pops this fragment off the back stack. Nothing happens if no activity is attached, and any
     * exception is printed and swallowed.
     */
    private void closeFragment() {
        if (null != mActivity) {
            try {
                FragmentManager fm = mActivity.getSupportFragmentManager();
                fm.popBackStack();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends uuid and model as a JSON body under the request name "servicelimit.getUsageInfo"; the
     * reply comes back through the IContentListListener methods below.
     */
    private void requestUsageInfo() {
        String url = String.format(getResources().getString(R.string.request_service_usage_info_get), RequestHelper.getServerUrl());
        Map<String, String> map = new HashMap<String, String>();
        map.put("uuid",uuid);
        map.put("model",model);
        RequestHelper.requestSgw("servicelimit.getUsageInfo", url, JsonUtil.mapToJsonString(map), this, null, handler);
    }

    /**
     * Fills usageTable from the first usage entry and refreshes the list. Any exception is printed
     * and skips notifyDataSetChanged, so cells already written are not announced to the adapter.
     */
    private void updateUsageRows() {
        try {
            // A missing or empty reply shows a toast naming the uuid and closes the screen.
            if(null == usageInfoEntries || 0 >= usageInfoEntries.size()) {
                Util.showToast(this.getActivity(), "해당 " + uuid + " 단말의 서비스 사용정보가 없습니다.");
                closeFragment();
                return;
            }

            final String startDate = usageInfoEntries.get(0).getValue("startDate");
            final String useLiveView = usageInfoEntries.get(0).getValue("useLiveView");
            final String limitLiveView = usageInfoEntries.get(0).getValue("limitLiveView");

            // 사용기간
            final String realStartDate = formatDate(startDate);
            usageTable[ROW_INDEX_PERIOD_OF_USE][INDEX_TITLE] = getString(R.string.str_service_usage_info_period_of_use);
            // The period row always gets its title. An invalid startDate makes formatDate return
            // "", and that empty string goes into the subtitle format.
            usageTable[ROW_INDEX_PERIOD_OF_USE][INDEX_SUB_TITLE] = String.format(getString(R.string.str_service_usage_info_current), realStartDate);

            // 모델 기능에 따라 SOS/데이터 사용량 또는 클라우드 다운로드 항목만 값을 설정
            String useSosNum = "";
            String limitSosNum = "";
            String useTotalData = "";
            String limitTotalData = "";
            String useDownNum = "";
            String limitDownNum = "";

            // Models that support a communication type and do not support mobile AP mode read the
            // SOS and total-data figures; all others read the download counts. The group that is
            // not read stays "", so its rows are blanked below.
            ModelFunction modelFunction = ModelFunction.getModelFunction(Enums.parseModel(this.model));
            if (modelFunction.supportsCommunicationtype() && modelFunction.unsupportsMobileApMode()) {
                useSosNum = usageInfoEntries.get(0).getValue("useSosNum");
                limitSosNum = usageInfoEntries.get(0).getValue("limitSosNum");
                useTotalData = usageInfoEntries.get(0).getValue("useTotalData");
                limitTotalData = usageInfoEntries.get(0).getValue("limitTotalData");
            } else{
                useDownNum = usageInfoEntries.get(0).getValue("useDownNum");
                limitDownNum = usageInfoEntries.get(0).getValue("limitDownNum");
            }

            // 값이 없는 항목은 타이틀과 서브타이틀을 빈 문자열로 설정
            // live view
            if(TextUtils.isEmpty(useLiveView) && TextUtils.isEmpty(limitLiveView)){
                usageTable[ROW_INDEX_REMOTE_LIVE_VIEW][INDEX_TITLE] = "";
                usageTable[ROW_INDEX_REMOTE_LIVE_VIEW][INDEX_SUB_TITLE] = "";
            }else{
                // A row is blanked only when both its used and limit values are empty. If just one
                // is present, the row still shows and the other value is formatted as given.
                usageTable[ROW_INDEX_REMOTE_LIVE_VIEW][INDEX_TITLE] = getString(R.string.str_service_usage_info_remote_live_view);
                usageTable[ROW_INDEX_REMOTE_LIVE_VIEW][INDEX_SUB_TITLE] = String.format(getString(R.string.str_service_usage_info_minutes_month), useLiveView, limitLiveView);
            }

            // cloud
            if(TextUtils.isEmpty(useDownNum) && TextUtils.isEmpty(limitDownNum)){
                usageTable[ROW_INDEX_DOWN_CLOUD_VIDEO][INDEX_TITLE] = "";
                usageTable[ROW_INDEX_DOWN_CLOUD_VIDEO][INDEX_SUB_TITLE] = "";
            }else{
                usageTable[ROW_INDEX_DOWN_CLOUD_VIDEO][INDEX_TITLE] = getString(R.string.str_service_usage_info_download_cloud_video);
                usageTable[ROW_INDEX_DOWN_CLOUD_VIDEO][INDEX_SUB_TITLE] = String.format(getString(R.string.str_service_usage_info_times_month), useDownNum, limitDownNum);
            }

            // sos
            if(TextUtils.isEmpty(useSosNum) && TextUtils.isEmpty(limitSosNum)){
                usageTable[ROW_INDEX_SOS_IMAGE_UPLOAD][INDEX_TITLE] = "";
                usageTable[ROW_INDEX_SOS_IMAGE_UPLOAD][INDEX_SUB_TITLE] = "";

            }else{
                usageTable[ROW_INDEX_SOS_IMAGE_UPLOAD][INDEX_TITLE] = getString(R.string.str_service_usage_info_sos_image_upload);
                usageTable[ROW_INDEX_SOS_IMAGE_UPLOAD][INDEX_SUB_TITLE] = String.format(getString(R.string.str_service_usage_info_times_month), useSosNum, limitSosNum);
            }

            // total data usage
            if(TextUtils.isEmpty(useTotalData) && TextUtils.isEmpty(limitTotalData)){
                usageTable[ROW_INDEX_DATA_USAGE][INDEX_TITLE] = "";
                usageTable[ROW_INDEX_DATA_USAGE][INDEX_SUB_TITLE] = "";
            }else{
                usageTable[ROW_INDEX_DATA_USAGE][INDEX_TITLE] = getString(R.string.str_service_usage_info_data_usage);
                usageTable[ROW_INDEX_DATA_USAGE][INDEX_SUB_TITLE] = String.format(getString(R.string.str_service_usage_info_mb_month), useTotalData, limitTotalData);
            }

            // Makes the list redraw the cells written above.
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ====================================================================================
    // Callback Area
    @Override
    public void onListCompleted(AbstractContentListWorker worker, ContentListRequest request) {
        // Only replies from ServiceUsageInfoListWorker are handled, and others are ignored.
        // Entries are stored before the result code is checked, and only the first header's
        // resultCd counts, with "000" meaning success.
        if (worker instanceof ServiceUsageInfoListWorker) {
            usageInfoEntries = ((ServiceUsageInfoListWorker)worker).getBodyInfo();
            ArrayList<HeaderEntry> headerEntries = worker.getHeaderInfo();
            String resultCode = headerEntries.get(0).getValue("resultCd");

            if (TextUtils.equals(resultCode, "000")) {
                updateUsageRows();
            } else {
                // For any other code, a toast shows the network error text with the code in
                // brackets, and the table is left as it was.
                Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti) + " [" + resultCode + "]");
            }
        }
    }

    /**
     * List failure and session expiry are only logged, so the user sees no message and the table
     * stays unfilled.
     */
    @Override
    public void onListFailed(AbstractContentListWorker worker, ContentListRequest request) {
        Logger.d("CHECKS", "onListFailed(" + worker + ", " + request + ")");
    }

    @Override
    public void onSessionExpired(AbstractContentListWorker worker, ContentListRequest request) {
        Logger.d("CHECKS", "onSessionExpired(" + worker + ", " + request + ")");
    }

    /**
     * Network block, network failure and parse errors each log and show the same network error
     * toast, and the screen stays open.
     */
    @Override
    public void onNetworkBlock(AbstractContentListWorker worker, ContentListRequest request) {
        Logger.d("CHECKS", "onNetworkBlock(" + worker + ", " + request + ")");
        Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti));
    }

    @Override
    public void onNetworkFailed(AbstractContentListWorker worker, ContentListRequest request) {
        Logger.d("CHECKS", "onNetworkFailed(" + worker + ", " + request + ")");
        Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti));
    }

    @Override
    public void onParsingException(AbstractContentListWorker worker, ContentListRequest request) {
        Logger.d("CHECKS", "onParsingException(" + worker + ", " + request + ")");
        Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti));
    }
}
