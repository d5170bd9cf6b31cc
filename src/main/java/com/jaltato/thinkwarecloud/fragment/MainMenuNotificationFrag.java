/*
 * Shows a list of notifications and opens a related screen when one is tapped. onCreateView builds
 * the ListView and its NotificationListAdapter. onResume sets up the shared title bar and fills
 * the adapter with four fixed items. onItemClick reads the tapped item's type to choose which
 * fragment to push onto the activity's stack. Android runs onCreateView before onResume, so the
 * fill step finds the adapter already created.
 */
package com.jaltato.thinkwarecloud.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.adapter.NotificationListAdapter;
import com.jaltato.thinkwarecloud.data.NotificationItem;
import com.jaltato.thinkwarecloud.util.Logger;

import java.util.ArrayList;

public class MainMenuNotificationFrag extends MachLinkFragment
        implements AdapterView.OnItemClickListener {

    private final String logTag = "MainMenuNotificationFrag";

    private ListView notificationListView;
    private NotificationListAdapter adapter;


    /**
     * Builds four items covering every type onItemClick handles: two of type 0, one of type 1 and
     * one of type 2. It passes them to the adapter in a single setData call.
     */
    private void loadSampleNotifications() {
        ArrayList<NotificationItem> itemList = new ArrayList<>();

        NotificationItem item = new NotificationItem();
        item.setType(0);
        item.setModel("F770");
        item.setTitle("설정 구역에 진입했습니다.");
        item.setSubTitle("예시도 예시시 예시동 100 반경 3km");
        item.setDate("2016.04.30 PM 04:15");
        itemList.add(item);

        item = new NotificationItem();
        item.setType(0);
        item.setModel("F770");
        item.setTitle("설정 구역에 진입했습니다.");
        item.setSubTitle("예시도 예시시 예시동 100 반경 3km");
        item.setDate("2016.04.30 PM 04:15");
        itemList.add(item);

        item = new NotificationItem();
        item.setType(1);
        item.setModel("F770");
        item.setTitle("설정 구역을 이탈했습니다.");
        item.setSubTitle("예시도 예시시 예시동 100 반경 3km");
        item.setDate("2016.04.30 PM 04:15");
        itemList.add(item);

        item = new NotificationItem();
        item.setType(2);
        item.setModel("F770");
        item.setTitle("최신 펌웨어가 업데이트 되었습니다.");
        item.setSubTitle("v.3.2.6");
        item.setDate("2016.04.30 PM 04:15");
        itemList.add(item);

        adapter.setData(itemList);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_main_menu_notification, container, false);
        notificationListView = (ListView) view.findViewById(R.id.notification_listview);
        // The fragment itself receives row taps, which arrive in onItemClick with the tapped row's
        // position.
        notificationListView.setOnItemClickListener(this);
        adapter = new NotificationListAdapter(mActivity);
        notificationListView.setAdapter(adapter);
        mActivity.applyTypefaceRecursive((ViewGroup) view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger.d(logTag, "onItemClick(" + position + ")");
        // Guards against taps when no adapter exists yet; a null item at the tapped position is
        // skipped the same way.
        if (adapter == null) {
            return;
        }
        NotificationItem item = adapter.getItem(position);
        if (item == null) {
            return;
        }
        MachLinkFragment frag = null;
        int type = item.getType();
        // 0: zone entered, 1: zone left, 2: firmware update
        if (type == 0 || type == 1) {
            frag = new CarLocationFrag();
        } else if (type == 2) {
            frag = new FirmwareDownloadFrag();
        }
        // Types other than 0, 1 and 2 leave frag null, so nothing is pushed. For example, a type 2
        // item pushes FirmwareDownloadFrag, while a type 5 item does nothing.
        if (frag != null) {
            mActivity.stackFragment(frag);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Runs on every resume, so returning to this screen from a pushed fragment reapplies its
        // title, the back-only button layout, the hidden badge and the list contents.
        super.onResume();
        mTitlebar.setTitle(R.string.menu_notification);
        mTitlebar.setButtons(TitleBarFrag.ButtonType.BACK, TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.HIDDEN);
        mTitlebar.showBadgeButton(false);
        mTitlebar.setListener(mCommonTitleListener);

        loadSampleNotifications();
    }
}
