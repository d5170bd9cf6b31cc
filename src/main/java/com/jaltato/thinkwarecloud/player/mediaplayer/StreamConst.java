/*
 * Holds the string constants for stream start and stop commands and for the front and rear camera
 * positions.
 */
package com.jaltato.thinkwarecloud.player.mediaplayer;

public class StreamConst {
    public static final String STREAM_START = "START";
    public static final String STREAM_STOP = "STOP";

    public static final String FRONT_POSITION = "F";
    public static final String REAR_POSITION = "R";
}
