/*
 * Turns 16 raw GUID bytes taken from a buffer at a given offset into the text GUID form and looks
 * that text up in a table to get an integer type code. The constructor allocates the 16-byte
 * scratch array and fills the table. get_gui_id copies the bytes into data, then createAscii
 * reorders them through byteOrder, hex-encodes them and stores the result in ascii. The table
 * lookup then returns the code, or GUID_ERROR plus a console dump when the text has no entry.
 * Calls on one instance share data and ascii, so each call overwrites the previous call's bytes
 * and text.
 */
package com.valdara.android.wunderradio;

import java.util.HashMap;
import java.util.Map;

public class GUIDEnum {
	/**
	 * Type codes returned by get_gui_id; GUID_ERROR is returned when the text GUID has no table
	 * entry, and no table entry maps to it.
	 */
	public static final int GUID_ERROR                           = 0x01;
	public static final int GUID_ASF_HEADER                      = 0x02;
	public static final int GUID_ASF_DATA                        = 0x03;
	public static final int GUID_ASF_SIMPLE_INDEX                = 0x04;
	public static final int GUID_INDEX                           = 0x05;
	public static final int GUID_MEDIA_OBJECT_INDEX              = 0x06;
	public static final int GUID_TIMECODE_INDEX                  = 0x07;
	public static final int GUID_ASF_FILE_PROPERTIES             = 0x08;
	public static final int GUID_ASF_STREAM_PROPERTIES           = 0x09;
	public static final int GUID_ASF_HEADER_EXTENSION            = 0x0a;
	public static final int GUID_ASF_CODEC_LIST                  = 0x0b;
	public static final int GUID_ASF_SCRIPT_COMMAND              = 0x0c;
	public static final int GUID_ASF_MARKER                      = 0x0d;
	public static final int GUID_ASF_BITRATE_MUTUAL_EXCLUSION    = 0x0e;
	public static final int GUID_ASF_ERROR_CORRECTION            = 0x0f;
	public static final int GUID_ASF_CONTENT_DESCRIPTION         = 0x10;
	public static final int GUID_ASF_EXTENDED_CONTENT_DESCRIPTION= 0x11;
	public static final int GUID_ASF_STREAM_BITRATE_PROPERTIES   = 0x12;
	public static final int GUID_ASF_EXTENDED_CONTENT_ENCRYPTION = 0x13;
	public static final int GUID_ASF_PADDING                     = 0x14;
	public static final int GUID_ASF_AUDIO_MEDIA                 = 0x15;
	public static final int GUID_ASF_VIDEO_MEDIA                 = 0x16;
	public static final int GUID_ASF_COMMAND_MEDIA               = 0x17;
	public static final int GUID_ASF_JFIF_MEDIA                  = 0x18;
	public static final int GUID_ASF_DEGRADABLE_JPEG_MEDIA       = 0x19;
	public static final int GUID_ASF_FILE_TRANSFER_MEDIA         = 0x1a;
	public static final int GUID_ASF_BINARY_MEDIA                = 0x1b;
	public static final int GUID_ASF_AUDIO_SPREAD                = 0x1d;
	public static final int GUID_ASF_NO_ERROR_CORRECTION         = 0x1c;
	public static final int GUID_ASF_MUTEX_BITRATE               = 0x1e;
	public static final int GUID_ASF_MUTEX_UKNOWN                = 0x1f;
	public static final int GUID_ASF_RESERVED_1                  = 0x20;
	public static final int GUID_ASF_RESERVED_SCRIPT_COMMNAND    = 0x21;
	public static final int GUID_ASF_RESERVED_MARKER             = 0x22;
	public static final int GUID_ASF_AUDIO_CONCEAL_NONE          = 0x23;
	public static final int GUID_ASF_CODEC_COMMENT1_HEADER       = 0x24;
	public static final int GUID_ASF_2_0_HEADER                  = 0x25;
	public static final int GUID_END                             = 0x26;	

	/**
	 * Text built by createAscii: uppercase hex digits in 8-4-4-4-12 groups, 36 characters in all.
	 */
	private String ascii;

	/**
	 * Holds the 16 bytes of the GUID being converted, copied in by get_gui_id.
	 */
	private byte data[];
	/**
	 * Order in which the raw GUID bytes are read to build the textual form
	 * (the first three groups are stored little-endian).
	 */
	private static int[] byteOrder = { 3 ,2 ,1 ,0 ,5 ,4 ,7 ,6 ,8 ,9 ,10 ,11 ,12 ,13 ,14 ,15 };
    
	/**
	 * The table must be filled here, before any lookup, because get_gui_id reads it directly.
	 */
	public GUIDEnum() {
		data = new byte[16];
		
		createMap();		
	}	
	
	/**
	 * Maps textual GUIDs to their type codes
	 */
	Map<String, Integer> guidMap = new HashMap<String, Integer>();
	
	/**
	 * Creates the GUID - Integer mapping
	 */
	private void createMap() {
		// Keys must match exactly what createAscii produces, with uppercase hex and hyphens at the
		// same places, or the lookup will not find them.
		guidMap.put("75B22630-668E-11CF-A6D9-00AA0062CE6C", Integer.valueOf(GUID_ASF_HEADER));
		guidMap.put("75B22636-668E-11CF-A6D9-00AA0062CE6C", Integer.valueOf(GUID_ASF_DATA));
		guidMap.put("33000890-E5B1-11CF-89F4-00A0C90349CB", Integer.valueOf(GUID_ASF_SIMPLE_INDEX));
		guidMap.put("D6E229D3-35DA-11D1-9034-00A0C90349BE", Integer.valueOf(GUID_INDEX));
		guidMap.put("FEB103F8-12AD-4C64-840F-2A1D2F7AD48C", Integer.valueOf(GUID_MEDIA_OBJECT_INDEX));		
		guidMap.put("8CABDCA1-A947-11CF-8EE4-00C00C205365", Integer.valueOf(GUID_ASF_FILE_PROPERTIES));
		guidMap.put("B7DC0791-A9B7-11CF-8EE6-00C00C205365", Integer.valueOf(GUID_ASF_STREAM_PROPERTIES));
		guidMap.put("5FBF03B5-A92E-11CF-8EE3-00C00C205365", Integer.valueOf(GUID_ASF_HEADER_EXTENSION));
		guidMap.put("86D15240-311D-11D0-A3A4-00A0C90348F6", Integer.valueOf(GUID_ASF_CODEC_LIST));
		guidMap.put("1EFB1A30-0B62-11D0-A39B-00A0C90348F6", Integer.valueOf(GUID_ASF_SCRIPT_COMMAND));
		guidMap.put("F487CD01-A951-11CF-8EE6-00C00C205365", Integer.valueOf(GUID_ASF_MARKER));
		guidMap.put("D6E229DC-35DA-11D1-9034-00A0C90349BE", Integer.valueOf(GUID_ASF_BITRATE_MUTUAL_EXCLUSION));
		guidMap.put("1EFB1A30-0B62-11D0-A39B-00A0C90348F6", Integer.valueOf(GUID_ASF_SCRIPT_COMMAND));
		guidMap.put("75B22635-668E-11CF-A6D9-00AA0062CE6C", Integer.valueOf(GUID_ASF_ERROR_CORRECTION));
		guidMap.put("75B22633-668E-11CF-A6D9-00AA0062CE6C", Integer.valueOf(GUID_ASF_CONTENT_DESCRIPTION));
		guidMap.put("D2D0A440-E307-11D2-97F0-00A0C95EA850", Integer.valueOf(GUID_ASF_EXTENDED_CONTENT_DESCRIPTION));
		guidMap.put("7BF875CE-468D-11D1-8D82-006097C9A2B2", Integer.valueOf(GUID_ASF_STREAM_BITRATE_PROPERTIES));
		
		guidMap.put("298AE614-2622-4C17-B935-DAE07EE9289C", Integer.valueOf(GUID_ASF_EXTENDED_CONTENT_ENCRYPTION));		
		guidMap.put("1806D474-CADF-4509-A4BA-9AABCB96AAE8", Integer.valueOf(GUID_ASF_PADDING));
		guidMap.put("F8699E40-5B4D-11CF-A8FD-00805F5C442B", Integer.valueOf(GUID_ASF_AUDIO_MEDIA));
		guidMap.put("BC19EFC0-5B4D-11CF-A8FD-00805F5C442B", Integer.valueOf(GUID_ASF_VIDEO_MEDIA));
		guidMap.put("59DACFC0-59E6-11D0-A3AC-00A0C90348F6", Integer.valueOf(GUID_ASF_COMMAND_MEDIA));
		guidMap.put("20FB5700-5B55-11CF-A8FD-00805F5C442B", Integer.valueOf(GUID_ASF_NO_ERROR_CORRECTION));
		guidMap.put("BFC3CD50-618F-11CF-8BB2-00AA00B4E220", Integer.valueOf(GUID_ASF_AUDIO_SPREAD));
		guidMap.put("D6E22A01-35DA-11D1-9034-00A0C90349BE", Integer.valueOf(GUID_ASF_MUTEX_BITRATE));
		guidMap.put("D6E22A02-35DA-11D1-9034-00A0C90349BE", Integer.valueOf(GUID_ASF_MUTEX_UKNOWN));
		guidMap.put("ABD3D211-A9BA-11CF-8EE6-00C00C205365", Integer.valueOf(GUID_ASF_RESERVED_1));
	}
	
	/**
	 * Digit table indexed by a nibble value from 0 to 15.
	 */
	private static String hex = "0123456789ABCDEF";

	/**
	 * Example: if data starts 30 26 B2 75, byteOrder reads index 3, then 2, 1 and 0, so the first
	 * group becomes "75B22630".
	 */
	private void createAscii() {
		StringBuffer buffer = new StringBuffer(32);
		for (int i=0;i<16;i++) {
			byte b = data[byteOrder[i]];
			// The mask is applied before the shift, so a negative byte still gives a nibble from 0
			// to 15; for (byte)0xB2, msn is 11, which gives 'B', and lsn is 2.
			int msn = (b&0xf0)>>>4;
			int lsn = b&0x0f;
			buffer.append(hex.substring(msn,msn+1));
			buffer.append(hex.substring(lsn,lsn+1));
		}
		String s2 = buffer.toString();
		// The 32 digits are cut at 8, 12, 16 and 20 and joined with hyphens.
		ascii = s2.substring(0,8)+"-"+s2.substring(8,12)+"-"+s2.substring(12,16)+"-"+s2.substring(16,20)+"-"+s2.substring(20);
	}
	
	/**
	 * The caller must supply at least start_index+16 bytes; otherwise the copy throws
	 * ArrayIndexOutOfBoundsException, and it does so outside the try, so that exception reaches
	 * the caller.
	 */
	public int get_gui_id(byte buffer[],int start_index) {		
		int end = start_index+16;
		for (int i=start_index;i<end;i++)
			data[i-start_index] = buffer[i];
		
		createAscii();
		
		String inGUID = ascii;
		try {
			// For an unknown text, get returns null and intValue throws NullPointerException,
			// which the catch below turns into GUID_ERROR.
			return guidMap.get(inGUID).intValue();
		}
		catch(Exception ex) {
			System.out.println("missing guid:"+inGUID);
			// The dump prints buffer bytes 0 to 35, or as many as the buffer holds, in hex, without
			// zero padding, no matter what start_index was.
			for(int i=0;i<36 && i<buffer.length;i++){
				System.out.print(Integer.toHexString(buffer[i]&0xFF));
			}
			System.out.println("");
			// Callers tell a failed lookup apart from a match only by this value.
			return GUID_ERROR;
		}
	}
}
