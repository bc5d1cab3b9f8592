/*
 * Defines a closed set of audio and stream kinds as a type-safe constant class. Because the
 * constructor is private, only the nine public instances can ever exist, so callers can compare
 * them with == and print them by name.
 */
package com.valdara.android.wunderradio.playlist;

public class AudioType {
	/**
	 * These private codes tie each public constant to its name in toString, and they only need to
	 * be distinct.
	 */
	private static final int MPEG = 0;
	private static final int AAC = 1;
	private static final int AACP = 2;
	private static final int FLV = 3;
	private static final int OGG = 4;
	private static final int MMS = 5;
	private static final int FILE_WITH_LENGTH = 6;
	private static final int RTSP = 7;
	private static final int RTMP = 8;
	
	public static final AudioType AUDIO_TYPE_MPEG 				= new AudioType(MPEG);
	public static final AudioType AUDIO_TYPE_AAC 				= new AudioType(AAC);
	public static final AudioType AUDIO_TYPE_AACP 				= new AudioType(AACP);
	public static final AudioType AUDIO_TYPE_FLV 				= new AudioType(FLV);
	public static final AudioType AUDIO_TYPE_OGG 				= new AudioType(OGG);
	public static final AudioType AUDIO_TYPE_MMS 				= new AudioType(MMS);
	public static final AudioType AUDIO_TYPE_FILE_WITH_LENGTH 	= new AudioType(FILE_WITH_LENGTH);
	public static final AudioType AUDIO_TYPE_RTSP 				= new AudioType(RTSP);
	public static final AudioType AUDIO_TYPE_RTMP 				= new AudioType(RTMP);
	
	private int _type;
	
	private AudioType(int type) {
		_type = type;
	}
	
	
    /**
     * Maps the stored code back to the constant's name, for example AUDIO_TYPE_FILE_WITH_LENGTH
     * holds 6 and prints as FILE_WITH_LENGTH.
     */
    public String toString() {
    	String typeName;
        switch (_type) {
        case MPEG:				typeName = "MPEG"; break;
        case AAC:				typeName = "AAC"; break;
        case AACP:				typeName = "AACP"; break;
        case FLV:				typeName = "FLV"; break;
        case OGG:				typeName = "OGG"; break;
        case MMS:				typeName = "MMS"; break;
        case FILE_WITH_LENGTH:	typeName = "FILE_WITH_LENGTH"; break;
        case RTSP:				typeName = "RTSP"; break;
        case RTMP:				typeName = "RTMP"; break;
        
        // Unreachable, since every instance is built from one of the nine
        // codes.
        default:
        	typeName = "Unknown";
        }

        return typeName;
    }

}
