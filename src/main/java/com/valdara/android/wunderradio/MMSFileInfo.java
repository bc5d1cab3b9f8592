/*
 * Holds the values of a file properties block, read from and written back into a byte buffer at
 * fixed offsets from the block start. It can also rewrite a broadcast stream's values so that the
 * block describes a large finite file. formStream fills the fields from a buffer, broadcastToFile
 * may change them, and toStream writes them back at the same offsets. getAsfDataSize and
 * isBroadcastToFile report results derived from those values.
 */
package com.valdara.android.wunderradio;

import android.util.Log;

/**
 * Helper class which represents the file properties block
 * and allows to make formatting.
 */
public class MMSFileInfo
{
    long FileSize;
    
    //how many packets are in the asf
    //note: PacketsCount * packetSize(below) = file size
    //        = File Size field - header size
    long PacketsCount;
    long PlayDuration;
    long SendDuration;
    
    long Preroll;
    //flags: values are: 1 = broadcast?, 2 = seekable?
    int Flags;
    int PacketSize;
    int Bitrate;
    
    boolean isToFile = false;
    
    private static final String TAG = "MMSFileInfo";
    
    
    /**
     * Reads FileSize at start+40, skips 8 bytes, then reads PacketsCount at +56, PlayDuration +64,
     * SendDuration +72, Preroll +80, Flags +88 and PacketSize +92. It skips the int at +96 and
     * reads Bitrate at +100.
     */
    public void formStream(byte[] buffer, int start)
    {
        int i = start + 40;
        FileSize = Bits.getLong(buffer, i);
        i += 16;
        PacketsCount = Bits.getLong(buffer, i);
        i += 8;
        PlayDuration = Bits.getLong(buffer, i);
        i += 8;
        SendDuration = Bits.getLong(buffer, i);
        i += 8;
        
        Preroll = Bits.getLong(buffer, i);
        i += 8;
        Flags = Bits.getInt(buffer, i);
        i += 4;
        PacketSize = Bits.getInt(buffer, i);
        i += 8;
        
        Bitrate = Bits.getInt(buffer, i);
        
        StringBuffer sb = new StringBuffer(128);
        sb.append("file object: len=" + FileSize);
        sb.append(",count=" + PacketsCount);
        sb.append(",play=" + PlayDuration);
        sb.append(",send=" + SendDuration);
        sb.append(",preroll=" + Preroll);
        sb.append(",flags=" + Flags);
        sb.append(",ps=" + PacketSize);
        sb.append(",bit=" + Bitrate);
        Log.d(TAG, TAG + ".formStream: " + sb.toString());
    }
    
    /**
     * Uses formStream's offsets, except that PacketSize is written at both +92 and +96, so the int
     * formStream skips is overwritten with PacketSize.
     */
    public void toStream(byte[] buffer, int start)
    {
        int i = start + 40;
        Bits.putLong(buffer, i, FileSize);
        i += 16;
        Bits.putLong(buffer, i, PacketsCount);
        i += 8;
        Bits.putLong(buffer, i, PlayDuration);
        i += 8;
        Bits.putLong(buffer, i, SendDuration);
        i += 8;
        
        Bits.putLong(buffer, i, Preroll);
        i += 8;
        Bits.putInt(buffer, i, Flags);
        i += 4;
        Bits.putInt(buffer, i, PacketSize);
        i += 4;
        Bits.putInt(buffer, i, PacketSize); //2 times... a mistake?
        i += 4;
        
        Bits.putInt(buffer, i, Bitrate);
    }
    
    
    public void broadcastToFile(int headerSize)
    {
        // Cleared first so that a call on a block without the bit reports false, even after an
        // earlier conversion.
        isToFile = false;
        // True for any odd Flags value, e.g. 1 or 3, and false for 0 or 2.
        if (1 == (Flags & 0x01))
        {
            Flags = 2;
            PacketsCount = 1024000;
            // The multiplication widens PacketSize to long; with a PacketSize of 3200 this adds
            // 3,276,800,000 bytes.
            FileSize += PacketSize * PacketsCount;
            PlayDuration = FileSize * 1200L;
            isToFile = true;
            Log.d(TAG, TAG + ".broadcaseToFile...");
        }
    }
    
    public boolean isBroadcastToFile()
    {
        return isToFile;
    }
    
    //FIXME: is it exactly the beginning of an ASF stream binary data?
    public long getAsfDataSize()
    {
        // For example, a PacketsCount of 1024000 and a PacketSize of 3200 give 50 + 3,276,800,000
        // = 3,276,800,050.
        return 50L + PacketsCount * PacketSize;
    }
}
