package com.jaltato.thinkwarecloud.fragment;

import com.jaltato.thinkwarecloud.R;

/**
 * The partition layouts of the IB01 models, which record no parking: driving or event priority.
 */
public class MemoryPartitionInfoIB01 extends MemoryPartitionInfo {
    private static final MemoryPartitionInfoIB01 instance = new MemoryPartitionInfoIB01();

    public static MemoryPartitionInfoIB01 getInstance() {
        return instance;
    }

    @Override
    protected int getTitleArrayId() {
        return R.array.partition_ib01_array;
    }
}
