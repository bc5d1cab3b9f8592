package com.valdara.android.wunderradio;

/**
 * Little-endian packing helpers: the least significant byte sits at the lowest offset. The caller
 * must leave 2, 4 or 8 bytes of room past offset.
 */
public class Bits {
	//packs an integer into a byte array
	    static void putInt(byte b[], int offset,int val){
	        b[offset + 0] = ((byte)((val >>> 0) & 0xFF));
	        b[offset + 1] =((byte)((val >>> 8) & 0xFF));
	        b[offset + 2] = ((byte)((val >>> 16) & 0xFF));
	        b[offset + 3] = ((byte)((val >>> 24) & 0xFF));
	    }
	    
	    //packs an long into a byte array
	    static void putLong(byte b[], int offset, long val){
	        b[offset + 0] = ((byte)((val >>> 0) & 0xFF));
	        b[offset + 1] =((byte)((val >>> 8) & 0xFF));
	        b[offset + 2] = ((byte)((val >>> 16) & 0xFF));
	        b[offset + 3] = ((byte)((val >>> 24) & 0xFF));
	        b[offset + 4] = ((byte)((val >>> 32) & 0xFF));
	        b[offset + 5] =((byte)((val >>> 40) & 0xFF));
	        b[offset + 6] = ((byte)((val >>> 48) & 0xFF));
	        b[offset + 7] = ((byte)((val >>> 56) & 0xFF));
	    }
	    
	    //This method LOWORD the BYTES according to Least Significant Byte first and then converts to the unsigned long
	    static long getLong(byte[] b, int offset){
	        // Masking each byte with 0xFF stops sign extension. An all-0xFF input still comes back
	        // as -1, because the top bit lands in the sign.
	        return (((long)(b[offset + 7] & 0xFF)) << 56 |
	                ((long)(b[offset + 6] & 0xFF)) << 48 |
	                ((long)(b[offset + 5] & 0xFF)) << 40 |
	                ((long)(b[offset + 4] & 0xFF)) << 32 |
	                ((long)(b[offset + 3] & 0xFF)) << 24 |
	                ((long)(b[offset + 2] & 0xFF)) << 16 |
	                ((long)(b[offset + 1] & 0xFF)) << 8 |
	                ((long)(b[offset + 0] & 0xFF)) << 0);   
	    }
	    
	    //This method LOWORD the BYTES according to Least Significant Byte first and then converts to the unsigned int
	    static int getInt(byte[] b, int offset){
	        // Bytes 01 00 00 00 at offset read as 1; a set top bit in byte 3 gives a negative int.
	        return  ((b[offset + 3] & 0xFF) << 24 |
	                (b[offset + 2] & 0xFF) << 16 |
	                (b[offset + 1] & 0xFF) << 8 |
	                (b[offset + 0] & 0xFF) << 0);
	    }
	    
	    static int getInt16(byte[] b, int offset){
	        // The result always falls in 0..65535, since only two masked bytes are combined.
	        return  ((b[offset + 1] & 0xFF) << 8 |
	                (b[offset + 0] & 0xFF) << 0);
	    }
}
