package com.jaltato.thinkwarecloud.fragment;

import com.jaltato.thinkwarecloud.R;

/**
 * The partition layouts of models with parking recording: driving, event or parking priority, or
 * continuous recording only.
 */
public class MemoryPartitionInfoNormal extends MemoryPartitionInfo {
    private static final MemoryPartitionInfoNormal instance = new MemoryPartitionInfoNormal();

    public static MemoryPartitionInfoNormal getInstance() {
        return instance;
    }

    @Override
    protected int getTitleArrayId() {
        return R.array.partition_normal_array;
    }
}
