/*
 * Builds the menu of recording categories on the dashcam and opens a recording list filtered by
 * the chosen category. setListItems adds one arrow row per category, enabled only while a device
 * connection exists. It leaves out some rows for models where ModelFunction reports only
 * continuous and manual recording. onItemSelected maps the row id to an AmbaFile.Type and pushes
 * the matching fragment. onAmbaStateChanged recreates the fragment's view when the connection
 * drops, and onStart sets up the title bar with a back button handled by titleBarListener.
 */
package com.jaltato.thinkwarecloud.fragment;

import android.os.Bundle;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.amba.core.AmbaConnection;
import com.jaltato.thinkwarecloud.amba.core.AmbaFile;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.data.PrefListItem;
import com.jaltato.thinkwarecloud.fragment.TitleBarFrag.ButtonIndex;
import com.jaltato.thinkwarecloud.fragment.TitleBarFrag.ButtonType;
import com.jaltato.thinkwarecloud.fragment.TitleBarFrag.TitlebarListener;
import com.jaltato.thinkwarecloud.model.function.ModelFunction;
import com.jaltato.thinkwarecloud.util.Logger;

public class MainMenuRecordListFrag extends PrefBaseFrag {

    private static final String logTag = "MainMenuRecordListFrag";

    // fixed item IDs.
    private static final int ITEM_CONTINUOUS = 1;

    private static final int ITEM_CONTINUOUS_ALT = 1;
    private static final int ITEM_EVENT = 2;
    private static final int ITEM_MOTION = 3;
    private static final int ITEM_PARK = 4;
    private static final int ITEM_MANUAL = 5;
    private static final int ITEM_DOWNLOAD = 6;
    private static final int ITEM_SOS = 7;


    private PrefListItem continuousItem;
    private PrefListItem continuousEventItem;
    private PrefListItem parkingMotionItem;
    private PrefListItem parkingEventItem;
    private PrefListItem manualItem;

    private PrefListItem sosItem;

    private PrefListItem downloadsItem;

    /**
     * Only the BACK button is acted on; it pops the activity's back stack, and the null check
     * skips this when mActivity is null.
     */
    private TitlebarListener titleBarListener = new TitlebarListener() {
        @Override
        public void onButton(ButtonIndex bi, ButtonType bt) {
            if (bt == ButtonType.BACK) {
                if (mActivity != null) {
                    mActivity.getSupportFragmentManager().popBackStack();
                }
            }
        }
    };

    @Override
    protected void onItemSelected(int id) {
        Logger.d(logTag, "onItemSelected(" + id + ")");
        // Each case creates a list fragment and sets the file type it will show; for example, id 4
        // gives AmbaFile.Type.Park.
        RecordListFrag f = null;

        switch (id) {
            case ITEM_CONTINUOUS:
                f = new RecordListFrag();
                f.setType(AmbaFile.Type.Contiuous);
                break;
            case ITEM_EVENT:
                f = new RecordListFrag();
                f.setType(AmbaFile.Type.Event);
                break;
            case ITEM_MOTION:
                f = new RecordListFrag();
                f.setType(AmbaFile.Type.Motion);
                break;
            case ITEM_PARK:
                f = new RecordListFrag();
                f.setType(AmbaFile.Type.Park);
                break;
            case ITEM_MANUAL:
                f = new RecordListFrag();
                f.setType(AmbaFile.Type.Manual);
                break;
            case ITEM_SOS:
                f = new RecordListFrag();
                f.setType(AmbaFile.Type.SosRec);
                break;
            // Because f is declared as RecordListFrag, assigning a DownloadsFrag here requires
            // DownloadsFrag to extend RecordListFrag.
            case ITEM_DOWNLOAD:
                f = new DownloadsFrag();
                f.setType(AmbaFile.Type.Download);
                break;
            default:
                break;
        }

        // Ids with no case leave f null, so nothing is pushed.
        if (f != null) {
            mActivity.stackFragment(f);
        }
    }

    @Override
    protected void setListItems() {

        // Read once and reused for every row, so all rows built in one pass reflect the same
        // connection state.
        boolean connected = isConnected();

        // 연속 녹화 //////////////////////////////////////////////////////////
        continuousItem = PrefListItem.newArrow(ITEM_CONTINUOUS
                , getResources().getString(R.string.common_continuous));

        continuousItem.setEnabled(connected);

        mListAdapter.add(continuousItem);

        // When the model supports only continuous and manual recording, the event row appears only
        // while disconnected, and then disabled; once connected it is left out. Other models
        // always get the row, enabled exactly when connected.
        if (ModelFunction.get().supportsOnlyContinuousManual()) {
            if (!connected) {
                continuousEventItem = PrefListItem.newArrow(ITEM_EVENT, getResources().getString(R.string.common_cont_event));
                continuousEventItem.setEnabled(false);

                mListAdapter.add(continuousEventItem);
            }
        } else {
            continuousEventItem = PrefListItem.newArrow(ITEM_EVENT, getResources().getString(R.string.common_cont_event));

            continuousEventItem.setEnabled(connected);

            mListAdapter.add(continuousEventItem);
        }
        //////////////////////////////////////////////////////////////////////

        if (ModelFunction.get().supportsOnlyContinuousManual()) {
            // Same rule as the event row: restricted models show the motion row only as a disabled
            // entry while disconnected.
            if (!connected) {
                parkingMotionItem = PrefListItem.newArrow(ITEM_MOTION, getResources().getString(R.string.common_parking_motion));

                parkingMotionItem.setEnabled(false);

                mListAdapter.add(parkingMotionItem);
            }
        } else {
            parkingMotionItem = PrefListItem.newArrow(ITEM_MOTION, getResources().getString(R.string.common_parking_motion));

            parkingMotionItem.setEnabled(connected);

            mListAdapter.add(parkingMotionItem);
        }
        /////////////////////////////////

        // 주차 충격
        if (ModelFunction.get().supportsOnlyContinuousManual()) {
            // The parking event row follows the same connection and model rule as the motion row
            // above.
            if (!connected) {
                parkingEventItem = PrefListItem.newArrow(ITEM_PARK, getResources().getString(R.string.common_parking_event));
                parkingEventItem.setEnabled(false);

                mListAdapter.add(parkingEventItem);
            }
        } else {
            parkingEventItem = PrefListItem.newArrow(ITEM_PARK, getResources().getString(R.string.common_parking_event));
            parkingEventItem.setEnabled(connected);
            mListAdapter.add(parkingEventItem);
        }
        /////////////////////////////////


        // 수동 녹화 //////////////////////////////////////////////////////////
        manualItem = PrefListItem.newArrow(ITEM_MANUAL, getResources().getString(R.string.common_manual_rec));
        // Manual recording is listed for every model and enabled only while connected.
        manualItem.setEnabled(connected);
        mListAdapter.add(manualItem);
        /////////////////////////////////

        // 수동녹화 SOS ////////////////////////////////////////////////////////////////////////////
        if (ModelFunction.get().supportsCommunicationtype() && ModelFunction.get().unsupportsMobileApMode()
                || !connected) {
            // The condition groups as (supports communication type and does not support mobile AP
            // mode) or not connected. While disconnected the SOS row is always added, disabled.
            // While connected it is added, enabled, only when both model checks hold; for example,
            // a connected model that supports mobile AP mode gets no SOS row.
            sosItem = PrefListItem.newArrow(ITEM_SOS, getResources().getString(R.string.common_manual_sos));
            sosItem.setEnabled(connected);

            mListAdapter.add(sosItem);
        }
        ////////////////////////////////////////////////////////////////////////////////////////////////


        // 다운로드 리스트 //////////////////////////////////////////////////////////
        downloadsItem = PrefListItem.newArrow(ITEM_DOWNLOAD, getResources().getString(R.string.common_downloads));
        // Unlike the other rows, this one never gets setEnabled, so its state does not follow the
        // connection and stays as newArrow created it.
        mListAdapter.add(downloadsItem);
        /////////////////////////////////
    }

    @Override
    public void onAmbaStateChanged() {
        // Only a drop to NotConnected triggers this. Detaching and then attaching in one
        // transaction makes Android destroy and recreate this fragment's view, so the
        // connection-dependent rows are built again.
        if (AmbaConnection.getInstance().getConnectionState() == Enums.AmbaConnectionState.NotConnected) {
            mActivity.getSupportFragmentManager().beginTransaction()
                    .detach(this)
                    .attach(this)
                    .commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        mSetting = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        mTitlebar.setTitle(R.string.menu_label_reclist);
        mTitlebar.setButtons(ButtonType.BACK, ButtonType.HIDDEN, ButtonType.HIDDEN);
        mTitlebar.showBadgeButton(false);
        mTitlebar.setListener(titleBarListener);
    }
}
