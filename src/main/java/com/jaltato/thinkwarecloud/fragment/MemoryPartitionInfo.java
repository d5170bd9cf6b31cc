package com.jaltato.thinkwarecloud.fragment;

import android.content.res.Resources;

/**
 * The memory-card partition layouts a model offers: each a value stored in the setting's
 * partition type and a title. ModelFunction.getPartitionInfo() chooses the model's set.
 */
public abstract class MemoryPartitionInfo {

    /** The string array that holds the titles; item i has value i. */
    protected abstract int getTitleArrayId();

    public PartitionFrag.PartitionItem[] getItems(Resources res) {
        String[] titles = res.getStringArray(getTitleArrayId());
        PartitionFrag.PartitionItem[] items = new PartitionFrag.PartitionItem[titles.length];
        for (int i = 0; i < titles.length; i++) {
            items[i] = new PartitionFrag.PartitionItem(i, titles[i]);
        }
        return items;
    }
}
