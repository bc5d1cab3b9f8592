/*
 * Holds integer codes for stream types, 0 for unknown up to 7, plus a limit of 23 streams; the
 * class has no state and only carries these constants.
 */
package com.valdara.android.wunderradio;

/* stream types */
public class ASFEnum {
public static final int ASF_STREAM_TYPE_UNKNOWN	= 0;
public static final int ASF_STREAM_TYPE_AUDIO = 1;
public static final int ASF_STREAM_TYPE_VIDEO	= 2;
public static final int ASF_STREAM_TYPE_CONTROL	= 3;
public static final int ASF_STREAM_TYPE_JFIF	= 4;
public static final int ASF_STREAM_TYPE_DEGRADABLE_JPEG	= 5;
public static final int ASF_STREAM_TYPE_FILE_TRANSFER	= 6;
public static final int ASF_STREAM_TYPE_BINARY = 7;
/* end stream types */


public static final int ASF_MAX_NUM_STREAMS = 23;

public ASFEnum() {
}

}
