/*
 * Single-method callback that reports a boolean result to the code that registered it.
 */
package com.jaltato.thinkwarecloud.activity;

public interface CallBackk {
    public void onResult(boolean result);
}
