package com.jaltato.thinkwarecloud.model.function;

/**
 * Like F750Function, only the speed stamp differs from the ModelFunction defaults.
 */
public class X350Function extends ModelFunction {

    @Override
    public boolean supportsSpeedStamp() { return true; }
}
