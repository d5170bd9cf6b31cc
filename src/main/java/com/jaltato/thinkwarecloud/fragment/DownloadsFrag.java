package com.jaltato.thinkwarecloud.fragment;

import com.jaltato.thinkwarecloud.adapter.PopupListAdapter;
import com.jaltato.thinkwarecloud.amba.core.AmbaFile;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaFileListener;
import com.jaltato.thinkwarecloud.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the recordings already downloaded to the phone (the local video folder). It works without
 * the dashcam: the list comes from the folder, deleting removes the local files, and a lost
 * connection does not close it. Each file offers Export and Delete.
 */
public class DownloadsFrag extends RecordListFrag {
    private static final String TAG = "DownloadsFrag";

    private boolean deleteCanceled;

    @Override
    protected void requestList() {
        ArrayList<AmbaFile> files = new ArrayList<AmbaFile>();
        String[] names = new File(getSavePath()).list();
        if (names != null) {
            Arrays.sort(names);
            int index = 0;
            for (String name : names) {
                AmbaFile file = AmbaFile.getAmbaFile(getSavePath() + name);
                if (file == null) {
                    continue;
                }
                file.downloaded = true;
                file.index = ++index;
                files.add(file);
            }
        }
        Logger.v(TAG, "local files: " + files.size());
        mTotalList = mListAdapter.sortList(files);
        mListAdapter.setFiles(getList(getCurrentTab()));
        mListAdapter.notifyDataSetChanged();
        mAllSelectCheckBox.setChecked(false);
        updateUpperButtons();
    }

    /**
     * Downloads hold every type, so names are shown whole.
     */
    @Override
    protected String getFilePrefix() {
        return "";
    }

    @Override
    protected void fillListItems(Boolean isLocalFile) {
        mItemMenuDialog.addListItem(new PopupListAdapter.PopupListItem(mListLabelExport));
        mItemMenuDialog.addListItem(new PopupListAdapter.PopupListItem(mListLabelDelete));
    }

    @Override
    protected void changeTitleButtons() {
        mTitlebar.setButtons(TitleBarFrag.ButtonType.CANCEL, TitleBarFrag.ButtonType.EXPORT, TitleBarFrag.ButtonType.TRASH);
    }

    /**
     * Deletes the local files one by one, reporting each, then reports the end (index == total).
     */
    @Override
    protected void doDeleteFiles(AmbaFileListener listener, ArrayList<AmbaFile> list) {
        ArrayList<AmbaFile> files = new ArrayList<AmbaFile>(list);
        int total = files.size();
        deleteCanceled = false;
        AmbaFile last = null;
        for (int i = 0; i < total && !deleteCanceled; i++) {
            last = files.get(i);
            if (!new File(last.getLocalFilename()).delete()) {
                Logger.w(TAG, "could not delete " + last.getLocalFilename());
            }
            listener.onFileProgress(last, i, total);
        }
        if (!deleteCanceled && last != null) {
            listener.onFileProgress(last, total, total);
        }
    }

    @Override
    protected void doCancelDeletingFiles() {
        deleteCanceled = true;
    }

    /**
     * The files are on the phone, so losing the dashcam leaves this screen open.
     */
    @Override
    public void onAmbaStateChanged() {
    }
}
