/*
 * Builds a radio list from the PartitionItem array passed in the arguments and marks the current
 * partition type. On each selection change it finds the item with the chosen value and hands it to
 * the delegate given to setPartitionDelegate. The page neither closes itself nor saves anything;
 * what happens with the choice is left to the delegate.
 */
package com.jaltato.thinkwarecloud.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.common.widget.RadioSelector;

import java.io.Serializable;

/**
 * Picks a memory partition layout. Arguments: "partition_items" (PartitionItem[]) and
 * "partition_type" (the current value). A choice goes to the delegate, which keeps it in the
 * setting that its screen saves.
 */
public class PartitionFrag extends MachLinkFragment {

    /**
     * Serializable so that an array of these can travel in the arguments Bundle through
     * getSerializable.
     */
    public static class PartitionItem implements Serializable {
        public final int value;
        public final String title;

        public PartitionItem(int value, String title) {
            this.value = value;
            this.title = title;
        }
    }

    public interface PartitionDelegate {
        void onSubmit(PartitionItem selected);
    }

    /**
     * A plain field that is not kept in the arguments, so it must be set on each instance; without
     * it, selections are dropped silently.
     */
    private PartitionDelegate delegate;

    public void setPartitionDelegate(PartitionDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_partition, container, false);
        RadioSelector selector = (RadioSelector) view.findViewById(R.id.frag_partition_selector);
        Bundle args = getArguments();
        // Without arguments the list is empty and no current value gets marked.
        final PartitionItem[] items = args == null ? new PartitionItem[0]
                : (PartitionItem[]) args.getSerializable("partition_items");
        for (PartitionItem item : items) {
            selector.addItem(new RadioSelector.ItemInfo(item.title, item.value));
        }
        if (args != null) {
            // If "partition_type" is absent, getInt returns 0, which marks the item whose value is
            // 0.
            selector.setIntValue(args.getInt("partition_type"));
        }
        selector.setChangeListener(new RadioSelector.OnValueChanged() {
            @Override
            public void onIntValueChanged(int newValue) {
                for (PartitionItem item : items) {
                    // Matching is by value, not by position. If several items shared one value,
                    // each of them would be submitted in turn.
                    if (item.value == newValue && delegate != null) {
                        delegate.onSubmit(item);
                    }
                }
            }
        });
        mActivity.applyTypefaceRecursive((ViewGroup) view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mTitlebar.setTitle(R.string.pref_name_memory_partition_setting);
        mTitlebar.setButtons(TitleBarFrag.ButtonType.BACK, TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.HIDDEN);
        mTitlebar.setListener(mCommonTitleListener);
    }
}
