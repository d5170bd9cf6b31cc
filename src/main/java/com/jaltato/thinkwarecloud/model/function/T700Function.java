package com.jaltato.thinkwarecloud.model.function;

/**
 * U1000 flags plus the SOS function, for a model that uploads SOS videos over its own modem.
 */
public class T700Function extends U1000Function {

    @Override
    public boolean supportsSOSFunction() { return true; }
}
