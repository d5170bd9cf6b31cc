/*
 * Fetches the terms list from the server through RequestHelper.requestSgw, sending the app
 * language as "locTermsLang", and receives the answer through this fragment's IContentListListener
 * callbacks. A successful answer fills two parallel lists: the entries in terms and their titles
 * in the adapter. A tapped row uses its position to read the title and URL from terms and passes
 * them to TermsActivity. Every failure callback hides the progress and shows a network-error
 * toast.
 */
package com.jaltato.thinkwarecloud.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.activity.TermsActivity;
import com.jaltato.thinkwarecloud.common.Util;
import com.jaltato.thinkwarecloud.network.controller.RequestHelper;
import com.jaltato.thinkwarecloud.network.downloader.ContentListRequest;
import com.jaltato.thinkwarecloud.network.entry.LocationTermsGetEntry;
import com.jaltato.thinkwarecloud.network.listener.IContentListListener;
import com.jaltato.thinkwarecloud.network.worker.AbstractContentListWorker;
import com.jaltato.thinkwarecloud.network.worker.LocationTermsGetWorker;
import com.jaltato.thinkwarecloud.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The terms list of the settings tab: the terms the server keeps in the app's language
 * (location.getloctermslist), one row each; a row opens the text in TermsActivity.
 */
public class TermsFrag extends MachLinkFragment implements IContentListListener {
    /**
     * Created along with the fragment, so it is bound to that thread's Looper. It is handed to the
     * request helper with each request.
     */
    private final Handler handler = new Handler();
    /**
     * Kept index-aligned with the adapter rows: row i shows the "termsTitle" of terms.get(i), and
     * the click handler relies on that.
     */
    private final ArrayList<LocationTermsGetEntry> terms = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_listview_only, container, false);
        ListView listView = (ListView) view.findViewById(R.id.lv_listview);
        adapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(getActivity(), TermsActivity.class);
                // The position indexes terms directly, which holds only while onListCompleted
                // fills both lists together.
                intent.putExtra("intent_key_title", terms.get(position).getValue("termsTitle"));
                intent.putExtra("intent_key_url", terms.get(position).getValue("termsUrl"));
                startActivity(intent);
            }
        });
        mActivity.applyTypefaceRecursive((ViewGroup) view);
        requestTerms();
        return view;
    }

    private void requestTerms() {
        showFullProgress();
        // The URL is the string resource used as a format, with the server base URL substituted.
        // It is rebuilt each time the view is made.
        String url = String.format(getResources().getString(R.string.request_location_terms_list), RequestHelper.getServerUrl());
        HashMap<String, String> body = new HashMap<>();
        // The body becomes {"locTermsLang": <Util.getLanguage()>}, serialized to JSON by
        // JsonUtil.mapToJsonString.
        body.put("locTermsLang", Util.getLanguage());
        RequestHelper.requestSgw("location.getloctermslist", url, JsonUtil.mapToJsonString(body), this, null, handler);
    }

    @Override
    public void onResume() {
        super.onResume();
        mTitlebar.setTitle(R.string.str_terms);
        mTitlebar.setButtons(TitleBarFrag.ButtonType.BACK, TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.HIDDEN);
        mTitlebar.showBadgeButton(false);
        mTitlebar.setListener(mCommonTitleListener);
    }

    @Override
    public void onListCompleted(AbstractContentListWorker worker, ContentListRequest request) {
        hideFullProgress();
        // The progress is hidden first. Answers from another worker type, or answers arriving
        // after the page has left, stop here without a toast.
        if (!(worker instanceof LocationTermsGetWorker) || !isAdded()) {
            return;
        }
        LocationTermsGetWorker termsWorker = (LocationTermsGetWorker) worker;
        // Only the first header entry's "resultCd" is read. Any other value than "000" shows the
        // error with the code appended, for example "... [500]"; a missing code compares unequal
        // and shows as "[null]".
        String resultCd = termsWorker.getHeaderInfo().get(0).getValue("resultCd");
        if (!TextUtils.equals(resultCd, "000")) {
            Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti) + " [" + resultCd + "]");
            return;
        }
        // Both lists are cleared together before refilling so that their positions stay aligned. A
        // null body leaves the list empty without any message.
        terms.clear();
        adapter.clear();
        if (termsWorker.getBodyInfo() != null) {
            for (LocationTermsGetEntry entry : termsWorker.getBodyInfo()) {
                terms.add(entry);
                adapter.add(entry.getValue("termsTitle"));
            }
        }
    }

    /**
     * Shared by the five failure callbacks below. A session expiry gets the same toast as any
     * network failure, with no other handling here.
     */
    private void onFailed() {
        hideFullProgress();
        Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti));
    }

    @Override
    public void onListFailed(AbstractContentListWorker worker, ContentListRequest request) {
        onFailed();
    }

    @Override
    public void onNetworkBlock(AbstractContentListWorker worker, ContentListRequest request) {
        onFailed();
    }

    @Override
    public void onNetworkFailed(AbstractContentListWorker worker, ContentListRequest request) {
        onFailed();
    }

    @Override
    public void onParsingException(AbstractContentListWorker worker, ContentListRequest request) {
        onFailed();
    }

    @Override
    public void onSessionExpired(AbstractContentListWorker worker, ContentListRequest request) {
        onFailed();
    }
}
