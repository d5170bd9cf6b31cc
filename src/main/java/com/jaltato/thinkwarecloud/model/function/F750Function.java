/*
 * Keeps every ModelFunction default except for turning speed stamp on.
 */
package com.jaltato.thinkwarecloud.model.function;

public class F750Function extends ModelFunction {

    @Override
    public boolean supportsSpeedStamp() {
        return true;
    }

}
