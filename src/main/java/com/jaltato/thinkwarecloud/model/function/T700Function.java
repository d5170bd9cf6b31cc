package com.jaltato.thinkwarecloud.model.function;

/**
 * U1000 flags plus the SOS function, for a model that uploads SOS videos and streams over its own
 * modem, so it does not join the phone's hotspot.
 */
public class T700Function extends U1000Function {

    @Override
    public boolean supportsSOSFunction() { return true; }

    @Override
    public boolean unsupportsMobileApMode() { return true; }
}
