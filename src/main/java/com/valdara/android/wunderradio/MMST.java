/*
 * Implements a client for MMS streaming over TCP. It connects to a server, runs a fixed handshake
 * of numbered commands, downloads and parses the ASF header, picks audio and video streams, and
 * then delivers the header followed by media packets as one byte stream. open calls mms_connect,
 * which pairs each send_command with get_answer, then runs get_asf_header, interp_asf_header and
 * mms_choose_best_streams before sending start command 0x07. Afterwards read(byte[]) hands out
 * asf_header and then calls get_media_packet, which classifies each packet through
 * get_packet_header and reacts to server commands such as a new stream or end of stream. All
 * incoming data shares the one buf array, and the command buffers, GUID helper and socket are
 * created in mms_connect, so it must succeed before any other I/O method is used.
 */
package com.valdara.android.wunderradio;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Random;

public class MMST {

	/**
	 * Packet classes stored in mms_packet_header.packet_type by get_packet_header; 0 is also the
	 * starting value, so a header that could not be read or classified stays MMS_PACKET_ERR.
	 */
	public static final int MMS_PACKET_ERR = 0;
	public static final int MMS_PACKET_COMMAND = 1;
	public static final int MMS_PACKET_ASF_HEADER = 2;
	public static final int MMS_PACKET_ASF_PACKET = 3;

	/**
	 * Values of the id-type byte in a data packet header: get_packet_header treats 2 as a header
	 * packet and any other value as a media packet, and get_media_packet keeps only media packets
	 * whose id type equals packet_id_type.
	 */
	public static final int ASF_HEADER_PACKET_ID_TYPE = 2;
	public static final int ASF_MEDIA_PACKET_ID_TYPE = 4;

	/**
	 * Capacity of the streams table; interp_asf_header skips stream objects beyond this count.
	 */
	public static final int ASF_MAX_NUM_STREAMS = 23;

	/**
	 * mms_connect always connects to this port.
	 */
	static public int MMST_PORT = 1755;
	/**
	 * Size of buf, the single receive buffer; get_packet_header rejects command packets that would
	 * not fit after its 12 header bytes, and interp_asf_header rejects ASF packet sizes above it.
	 */
	static public int BUF_SIZE = 102400;

	/**
	 * Layout of an outgoing command: 40 header bytes, then 8 bytes holding prefix1 and prefix2,
	 * then a body of at most 1024 bytes, so the body always starts at offset 48.
	 */
	static public int CMD_HEADER_LEN = 40;
	static public int CMD_PREFIX_LEN = 8;
	static public int CMD_BODY_LEN = 1024;
	/**
	 * Capacity of asf_header; get_asf_header fails once the accumulated header would exceed 16384
	 * bytes.
	 */
	static public int ASF_HEADER_LEN = 8 * 2048;

	String host;
	int port;

	String user;
	String password;
	String proto;
	String uri;
	String url;
	String str;

	/**
	 * Buffered socket input; every incoming byte is taken through read(byte[], int, int).
	 */
	BufferedInputStream inputStream;
	/**
	 * Shared receive buffer: get_packet_header writes the 8 or 12 header bytes at the start,
	 * command payloads follow from offset 12, and media packet data overwrites it from offset 0,
	 * so its contents describe only the packet read last.
	 */
	byte buf[] = new byte[BUF_SIZE];

	Socket sock;
	OutputStream outputStream;

	/**
	 * Sequence number written into each outgoing command; reset in mms_connect and incremented by
	 * every send_command.
	 */
	int seq_num;

	/**
	 * Id type of the media packets that get_media_packet keeps; set in mms_connect before the
	 * start command 0x07 is sent.
	 */
	short packet_id_type;

	/**
	 * Concatenated payload of all ASF header packets, the number of bytes filled, and how many of
	 * them read(byte[]) has already handed out.
	 */
	byte asf_header[];
	int asf_header_len;
	int asf_header_read;

	/**
	 * Bit rate budget for mms_choose_best_streams; open passes Integer.MAX_VALUE.
	 */
	int bandwidth;

	/**
	 * One entry per stream object found in the ASF header; bitrate is filled later from the
	 * bitrate-properties object, and bitrate_pos is that value's offset in asf_header.
	 */
	class mms_stream
	{
		int stream_type;
		int stream_id;
		int bitrate;
		int bitrate_pos;
	}

	/**
	 * Preallocated in the constructor so interp_asf_header can assign fields without creating
	 * entries; only the first num_stream_ids entries are meaningful.
	 */
	mms_stream streams[] = new mms_stream[ASF_MAX_NUM_STREAMS];



	int num_stream_ids;

	/**
	 * Values from the file-properties object, read as 64-bit little-endian numbers.
	 */
	long time_len;
	long file_len;
	/**
	 * Fixed size of every media packet; shorter packets are zero-padded up to it, and its product
	 * with a packet's sequence offset gives current_pos.
	 */
	long asf_packet_len;
	/**
	 * buf_size counts valid media bytes in buf and buf_read how many of them read(byte[]) has
	 * consumed; when the two are equal, a new packet is fetched.
	 */
	long buf_size;
	int buf_read;
	/**
	 * Sequence offset, relative to start_packet_seq, of the media packet now in buf, or -1 when
	 * none is current.
	 */
	int buf_packet_seq_offset;
	long preroll;
	/**
	 * seekable is 0 for live streams and after a stream change; current_pos is the position in the
	 * header-plus-packets byte stream; eos becomes 1 when the server ends the stream with code 0
	 * and stops read(byte[]).
	 */
	int seekable;
	int current_pos;
	int eos;

	int scmd_len;

	/**
	 * Set from the reply to command 0x05 in mms_connect.
	 */
	int live_flag;
	long asf_num_packets;

	/**
	 * While need_discont is 1, the next media packet's sequence number becomes start_packet_seq,
	 * the base for packet offsets.
	 */
	int need_discont;
	int start_packet_seq;

	/**
	 * Set when the ASF header names an audio or video stream; has_video lets
	 * mms_choose_best_streams fall back to the lowest video rate.
	 */
	int has_audio;
	int has_video;

	/**
	 * command_buffer assembles a whole outgoing command, and command_buffer_body assembles binary
	 * bodies that are then copied into it; both are created in mms_connect, so send_command cannot
	 * run before it.
	 */
	MMSBuffer command_buffer;
	MMSBuffer command_buffer_body;

	/**
	 * ASCII client GUID of 36 characters plus a trailing zero, allocated in mms_connect and filled
	 * by mms_gen_guid.
	 */
	byte[] guid;
	byte[] scmd = new byte[CMD_HEADER_LEN + CMD_BODY_LEN];
	/**
	 * Threshold for console logging: most detail messages need a level above 3, and progress lines
	 * need 0 or more.
	 */
	int debugLevel = 5;

	/**
	 * Maps 16 bytes of ASF header to a GUIDEnum constant; created fresh in each mms_connect.
	 */
	GUIDEnum gid_enum;

	public MMST()
	{
		// Every slot is filled, so the streams table never holds null.
		for (int i = 0; i < ASF_MAX_NUM_STREAMS; i++) {
			streams[i] = new mms_stream();
		}

	}


	/**
	 * Connects to the mms URL; any bandwidth is allowed, so the best stream is chosen.
	 */
	public void open(String url) throws java.io.IOException
	{
		// URLClass splits the URL; its host, path and query go to mms_connect, and a negative
		// result closes the socket and becomes an IOException.
		URLClass parsed = new URLClass(url);
		if (mms_connect(url, parsed.host, parsed.path, parsed.qargs, Integer.MAX_VALUE) < 0)
		{
			close();
			throw new java.io.IOException("mms connect failed: " + url);
		}
	}


	/**
	 * Closes the connection to the server.
	 */
	public void close()
	{
		// Errors while closing are ignored; close also runs after a failed connect, when sock may
		// still be null.
		try {
			if (sock != null)
				sock.close();
		}
		catch (java.io.IOException e) {
		}
	}


	public void setDebugLevel(int level)
	{
		this.debugLevel = level;
	}

	/**
	 * Reads from the socket until length bytes are stored in b at offset, stopping early only when
	 * the stream returns zero bytes; any exception returns -1. Callers compare the result with the
	 * length they asked for.
	 */
	public int read(byte []b, int offset, int length)
	{
		int cnt = 0;
		int ret;

		while (cnt < length)
		{
			try {
				ret = inputStream.read(b, offset + cnt, length - cnt);

			} catch (Exception e) {
				System.out.println("received exception from read: " + e);
				return -1;
			}

			if (ret == 0)
			{
				break;
			}

			cnt += ret;
		}

		if (debugLevel > -1) {
			System.out.printf("", cnt, length);
		}

		return cnt;
	}

	/**
	 * Delegates to gid_enum, so it works only after mms_connect has created it.
	 */
	int get_guid(byte[] data, int offset)
	{
		return gid_enum.get_gui_id( data, offset);
	}

	/**
	 * Assembles a little-endian 64-bit value from the highest byte down; masking each byte with
	 * 0xff prevents sign extension. Bytes 01 02 followed by six zeros give 0x0201.
	 */
	long LE_64(byte[] data, int offset) {

		long var = 0;
		var |= (data[offset + 7] & 0xff); var <<= 8;
		var |= (data[offset + 6] & 0xff); var <<= 8;
		var |= (data[offset + 5] & 0xff); var <<= 8;
		var |= (data[offset + 4] & 0xff); var <<= 8;
		var |= (data[offset + 3] & 0xff); var <<= 8;
		var |= (data[offset + 2] & 0xff); var <<= 8;
		var |= (data[offset + 1] & 0xff); var <<= 8;
		var |= (data[offset  + 0] & 0xff);

		return var;
	}

	/**
	 * Same scheme for 32 bits; the result is a signed int, so a marker such as 0xB00BFACE compares
	 * equal to the int literal even though both are negative.
	 */
	int LE_32(byte[] data, int offset) {
		int var = 0;

		var |= (data[offset + 3] & 0xff); var <<= 8;
		var |= (data[offset + 2] & 0xff); var <<= 8;
		var |= (data[offset + 1] & 0xff); var <<= 8;
		var |= (data[offset + 0] & 0xff);

		return var;
	}

	/**
	 * Result is always 0 to 65535; the upper 16 bits stay zero.
	 */
	int LE_16(byte[] data, int offset) {
		int var = 0;

		var |= (data[offset + 1] & 0xff); var <<= 8;
		var |= (data[offset + 0] & 0xff);

		return var;
	}

	/**
	 * Prints the low byte of intval as one US-ASCII character when debugLevel is above 3; encoding
	 * errors are swallowed.
	 */
	void printAsciiChar(int intval)
	{
		byte[] b = new byte[2];
		b[0] = (byte)( intval & 0xff);
		b[1] = 0;

		try {
			String c = new String(b, 0, 1, "US-ASCII");
			if (debugLevel > 3) {
				System.out.print(c);
			}
		}
		catch (Exception e) {}
	}


	/**
	 * Dumps a command held in data when debugLevel exceeds 3: the first len raw bytes, the header
	 * words at their fixed offsets, then len body bytes from offset 48 as characters or hex.
	 */
	void print_command(byte[] data, int len) {

		int i;
		for (i=0; i < len; i++) {
			if (debugLevel > 3) {
				System.out.println("data["  + Integer.toString(i) + "]=" +Integer.toHexString(( (int) data[i]) & 0xff));
			}
		}

		if (debugLevel > 3) {
			System.out.println("  sequence #     " +Integer.toHexString(LE_32(data,20)));
		}

		// send_command puts 3 in the upper half of the word at offset 36, so dir 3 marks commands
		// sent by this client and any other value is printed as received.
		int dir = (LE_32(data, 36) >> 16);
		int comm = (LE_32(data, 36) & 0xffff);

		if (debugLevel > 3) {
			System.out.println("");
		}
		if (dir == 3) {
			if (debugLevel > 3) {
				System.out.println("send command " + Integer.toHexString(comm) + ", " + Integer.toString(len)
						+ " bytes");
			}
		}
		else {
			if (debugLevel > 3) {
				System.out.println("receive command " + Integer.toHexString(comm) + ", " + Integer.toString(len)
						+ " bytes");
			}
		}
		if (debugLevel > 3) {
			System.out.println("  start sequence " + Integer.toHexString(LE_32(data, 0)));
		}
		if (debugLevel > 3) {
			System.out.println("  command id     " +Integer.toHexString(LE_32(data, 4)));
		}
		if (debugLevel > 3) {
			System.out.println("  length         " +Integer.toHexString(LE_32(data, 8)));
		}
		if (debugLevel > 3) {
			System.out.println("  protocol       " +Integer.toHexString(LE_32(data, 12)));
		}

		if (debugLevel > 3) {
			System.out.println("  len8           " + Integer.toHexString(LE_32(data, 16)));
		}
		if (debugLevel > 3) {
			System.out.println("  sequence #     " +Integer.toHexString(LE_32(data, 20)));
		}
		if (debugLevel > 3) {
			System.out.println("  len8  (II)     " +Integer.toHexString(LE_32(data, 32)));
		}
		if (debugLevel > 3) {
			System.out.println("  dir | comm     " +Integer.toHexString(LE_32(data, 36)));
		}

		if (len >= 4) {
			if (debugLevel > 3) {
				System.out.println("  prefix1        " + Integer.toHexString(LE_32(data, 40)));
			}
		}
		if (len >= 8) {
			if (debugLevel > 3) {
				System.out.println("  prefix2        " +Integer.toHexString(LE_32(data, 44)));
			}
		}

		for (i = CMD_HEADER_LEN + CMD_PREFIX_LEN; i < CMD_HEADER_LEN + CMD_PREFIX_LEN + len; i++) {
			int c;
			c = ((int) data[i]);

			// c comes from a signed byte, so bytes 0x80 and up are negative and fail the first
			// test; only 0x20 to 0x7f print as characters.
			if (c >= 0x20 && c < 0x80) {
				if (debugLevel > 3) {
					System.out.print(" ");
				}
				printAsciiChar(c);
			}
			else {
				if (debugLevel > 3) {
					System.out.print(" " + Integer.toHexString(c & 0xff));
				}
			}
		}
		if (len > CMD_HEADER_LEN) {
			if (debugLevel > 3) {
				System.out.println("");
			}
		}

		if (debugLevel > 3) {
			System.out.println("");
		}
	}


	/* SendCommand
	 *      command -- int (always)
	 *      prefix1 -- int (always)
	 *      prefix2 -- int (always)
	 *      data -- string, sent as UTF-16LE
	 *      length - body length in bytes
	 * */
	int send_command(int command, int prefix1, int prefix2, String data, int length) {
		byte[] b;

		int ret = 0;

		try {
			// Strings are sent as UTF-16LE, two bytes per character, which is why callers derive
			// lengths from str.length() * 2; an encoding failure returns 0, like a failed write.
			b = data.getBytes("UTF-16LE");
			// make call to version of SendCommand that can handle byte[]
			ret = send_command(command, prefix1, prefix2, b, length);
		}
		catch (Exception e) {
			if (debugLevel > 3) {
				System.out.println("send_command failed  - string could not be converted");
			}
			ret = 0;
		}

		return ret;
	}



	/*
	 * Version of SendCommand
	 *  parameters:
	 *      command -- int (always)
	 *      prefix1 -- int (always)
	 *      prefix2 -- int (always)
	 *      body -- byte[] for binary version
	 *      length - body length in bytes
	 * 
	 */
	int send_command(int command, int prefix1, int prefix2, byte[] body, int length) {
		// Body length rounded up to 8-byte units: for length 20, len8 is 3, the length field at
		// offset 8 is 56, the fields at offsets 16 and 32 are 7 and 5, and 72 bytes are written.
		int len8 = (length + 7) / 8;
		int i;
		byte []buf;

		if (debugLevel > 3) {
			System.out.println("Len8 " + len8 + " length " + length);
		}

		scmd_len = 0;

		// init zeroes the whole 1072-byte buffer, so any body space beyond the copied bytes goes
		// out as zeros.
		command_buffer.init();
		// Header words in order: offset 0 holds 1; offset 4 the start marker get_packet_header
		// looks for; offset 8 the byte count from offset 16 to the end; offset 12 the protocol
		// marker get_packet_command checks; offset 16 that count in 8-byte units; offset 20 the
		// sequence number; then two zero words; offset 32 the units counted from offset 32; offset
		// 36 direction 3 with the command in the low 16 bits.
		command_buffer.put_32( 1 );
		command_buffer.put_32( 0xB00BFACE );
		command_buffer.put_32( len8 * 8 + 32 ); 
		command_buffer.put_32( 0x20534D4D );
		command_buffer.put_32( len8 + 4 );
		command_buffer.put_32( seq_num ); seq_num++;
		command_buffer.put_32( 0 );
		command_buffer.put_32( 0 );
		command_buffer.put_32( len8 + 2 );
		command_buffer.put_32( 0x00030000 | command );
		command_buffer.put_32( prefix1 );
		command_buffer.put_32( prefix2 );
		// Copies the entire body array to offset 48, not just length bytes, so the array must fit
		// in 1024 bytes; only the first len8 * 8 body bytes reach the socket.
		command_buffer.put_byte_pos(body, CMD_HEADER_LEN + CMD_PREFIX_LEN);		 

		buf = command_buffer.getBuffer();

		// Zeroes the bytes from the end of the body up to the next 8-byte boundary, bytes 68 to 71
		// for length 20, so extra bytes of a longer body array are not sent as padding.
		if ((length & 7)!=0) {
			int len = 8 - (length & 7);
			for(i = CMD_HEADER_LEN + length + CMD_PREFIX_LEN; i < CMD_HEADER_LEN + length + CMD_PREFIX_LEN + len; i++) {
				buf[i] = 0;
			}
		}

		try {
			/* real packet length = len8 * 8 + 48 */            
			outputStream.write(buf, 0, len8 * 8 + CMD_HEADER_LEN + CMD_PREFIX_LEN);
		} catch (Exception e) {
			if (debugLevel > 3) {
				System.out.println("SendCommand:Write Failed:" + e);
			}
			// A write failure returns 0, which callers treat as a send error.
			return 0;
		}

		print_command(buf, length);
		return 1;
	}

	/**
	 * get_packet_header()
	 * reads the header of the next MMS packet from the InputStream
	 */
	mms_packet_header get_packet_header() {

		mms_packet_header header;

		header = new mms_packet_header();


		// All fields start at zero, so any early return yields packet_type MMS_PACKET_ERR.
		header.packet_len = 0;
		header.packet_seq = 0;
		header.flags = 0;
		header.packet_id_type =0;
		header.packet_type = 0;

		int len = 0;
		try
		{
			// read data from client and store in local buffer
			len = this.read(buf, 0, 8);
			// Once a new packet header has been read into buf, no media packet is current.
			buf_packet_seq_offset = -1;

			if(len != 8) {
				System.out.println("invalid length read! not 8 bytes for packet header");
				return header;
			}

			int val;
			val = LE_32(this.buf, 4) ;
			// Command packets carry the start marker in bytes 4 to 7; any other value is parsed as
			// a data packet header.
			if(val == 0xB00BFACE) {
				header.flags = buf[3];

				//read next 4 bytes
				len = this.read(buf, 8, 4);

				if(len == 4) {
					// The length word counts bytes from offset 16; adding 4 gives what remains
					// after the 12 bytes read so far. A command with len8 2 carries 48, so 52
					// bytes follow, filling buf up to offset 63.
					header.packet_len = LE_32( this.buf, 8) + 4 ;

					// A command that would not fit in buf after offset 12 keeps length 0 and type
					// ERR.
					if(header.packet_len > BUF_SIZE - 12)
						header.packet_len = 0;
					else
					{
						if(debugLevel > -3) {
							System.out.println("mms command\n");
						}
						header.packet_type = MMS_PACKET_COMMAND;
					}
				}
			}
			else
			{

				if(debugLevel > -3) {
					System.out.println("mms else case\n");
				}

				for(int i = 0; i <8; i=i+1) {
					if(debugLevel > 3) {
						System.out.printf("buf[%d]=%x\n", i,buf[i]);
					}
				}
				if(debugLevel > 3) {
					System.out.println("");  
				}

				// Data packet header: a 4-byte sequence number, an id-type byte, a flags byte and
				// a 16-bit length that includes these 8 bytes, so 1508 yields 1500 payload bytes.
				header.packet_seq = LE_32(this.buf, 0);
				header.packet_id_type = buf[4];
				header.flags = buf[5];

				header.packet_len = LE_16(this.buf, 6) - 8 & 0xffff;

				// Id type 2 marks header packets; every other value, including 4, is handled as a
				// media packet.
				if(header.packet_id_type == ASF_HEADER_PACKET_ID_TYPE)
				{
					if(debugLevel > -3) {
						System.out.println("asf header\n");
					}

					header.packet_type = MMS_PACKET_ASF_HEADER;
				}
				else
				{
					if(debugLevel > -3) {
						System.out.println("asf packet\n");
					}

					header.packet_type = MMS_PACKET_ASF_PACKET;    
				}   
			}

		} catch (Exception e)
		{
			// Exceptions are logged, and the header built so far is returned.
			if(debugLevel > -3) {
				System.out.println("exception: len " + len + " " + e);
			}

		}
		return header;
	}



	/**
	 * Reads the rest of a command packet into buf from offset 12 and returns the command number
	 * from the low half of the word at offset 36, or 0 after a short read, an unknown protocol
	 * marker or an exception. Because 0 also signals failure, callers cannot tell it apart from
	 * command 0.
	 */
	int get_packet_command(int packet_len) {

		int var = 0;

		if(debugLevel > 3) {
			System.out.println("packet_len: "+ Integer.toString(packet_len) + " bytes\n");
		}

		try {
			int len = this.read(buf, 12, packet_len);

			// need to check length here
			if(len != packet_len) {
				return 0;
			}

			this.print_command(buf, len);

			// The protocol marker at offset 12 must match the value send_command writes there.
			if(LE_32(buf, 12) != 0x20534D4D) {
				if(debugLevel > 3) {
					System.out.print("unknown protocol type: ");
				}
				this.printAsciiChar(this.buf[12 + 0]);
				this.printAsciiChar(this.buf[12 + 1]);
				this.printAsciiChar(this.buf[12 + 2]);
				this.printAsciiChar(this.buf[12 + 3]);

				if(debugLevel > 3) {
					System.out.println("" +  Integer.toHexString(LE_32(this.buf, 12)) + "");
				}
			}
			else {
				var = LE_32(buf, 36) & 0xffff;
				if(debugLevel > 3) {
					System.out.println("command = 0x" + Integer.toHexString(var));
				}
			}
		}
		catch(Exception e) {
			if(debugLevel > 3) {
				System.out.println("get_packet_command Exception: " + e);
			}
		}

		return var;
	}

	/**
	 * Reads one packet and returns its command number, or 0 for read errors and for any data
	 * packet. Command 0x1b is answered with 0x1b and the next packet is read recursively, so the
	 * caller sees the command that follows it.
	 */
	int get_answer() {

		mms_packet_header header;

		int res = 0;

		header = this.get_packet_header();

		switch(header.packet_type) {
		case MMS_PACKET_ERR:
			if(debugLevel > 3) {
				System.out.println("***LOG:*** -- libmms: failed to read mms packet header\n");
			}
			break;
		case MMS_PACKET_COMMAND:

			res = this.get_packet_command(header.packet_len);

			if (res == 0x1b) // 27
			{
				// With length 0 only the 48-byte header is written, so the text in str copied into
				// the buffer does not reach the socket.
				if (this.send_command(0x1b, 0, 0, str, 0) == 0) {
					if(debugLevel > 3) {
						System.out.println("***LOG:*** -- libmms: failed to send command\n");
					}
					res =  0;
					break;
				}

				res = this.get_answer();
			} 
			break;
		case MMS_PACKET_ASF_HEADER:
			if(debugLevel > 3) {
				System.out.println("***LOG:*** -- libmms: unexpected asf header packet\n");
			}
			break;
		case MMS_PACKET_ASF_PACKET:
			if(debugLevel > 3) {
				System.out.println("***LOG:*** -- libmms: unexpected asf packet\n");
			}
			break;
		}

		return res;
	}

	/*
	 * Reads ASF header packets into asf_header until the last
	 * header packet has been received.
	 */
	int get_asf_header() {
		mms_packet_header header;
		int res = 0;
		boolean stop = false;

		// Resetting both counters starts a fresh header and makes read(byte[]) replay it from its
		// first byte.
		this.asf_header_read = 0;
		this.asf_header_len = 0;

		while (!stop) {

			try
			{
				header = this.get_packet_header();

				switch(header.packet_type) {
				case MMS_PACKET_ERR:
					if(debugLevel > 3) {
						System.out.println("***LOG:*** -- libmms: failed to read mms packet header\n");
					}
					return 0;
				case MMS_PACKET_COMMAND:
					res = this.get_packet_command(header.packet_len);

					// Command 0x1b is answered inside the loop; the reply from get_answer is not
					// checked, and reading goes on.
					if (res == 0x1b) {
						res = this.send_command(0x1b, 0, 0, "", 0);

						if(res == 0) {
							if(debugLevel > 3) {
								System.out.println("***LOG:*** -- libmms: failed to send command\n");
							}
							return 0;
						}

						res = this.get_answer();
					} else {
						if(debugLevel > 3) {
							System.out.println("***LOG:*** -- libmms: unexpected command packet\n");
						}
					}
					break;
				case MMS_PACKET_ASF_HEADER:
				case MMS_PACKET_ASF_PACKET:

					// The combined header must fit in the 16384-byte asf_header array.
					if(header.packet_len + this.asf_header_len > ASF_HEADER_LEN) {
						if(debugLevel > 3) {
							System.out.println("***LOG:*** -- libmms: asf packet too large: " + Integer.toString(header.packet_len + this.asf_header_len));
						}
						return 0;
					}

					int len = this.read(this.asf_header, this.asf_header_len, header.packet_len);

					if(len != header.packet_len) {
						if(debugLevel > 3) {
							System.out.println("***LOG:*** -- libmms: get_asf_header failed\n");
						}
						return 0;
					}

					this.asf_header_len += header.packet_len;

					if(debugLevel > 3) {
						System.out.println("header flags: "+ Integer.toHexString(header.flags));
					}

					// Flag values 0x08 and 0x0c end the header; any other packet is appended and
					// the loop reads on.
					if (header.flags == 0x08 || header.flags == 0x0c) {
						stop = true;
					}

					break;
				}

			} catch (Exception e) {

				if(debugLevel > 3) {
					System.out.println("get_asf_header Exception: " + e);
				}
				break;
			}
		}
		
		if(debugLevel > 3) {
			System.out.println("get header packet succ\n");
		}

		return 1;
	}

	/**
	 * Walks the ASF header objects, each a 16-byte GUID, an 8-byte length and a body, and records
	 * packet count, packet size, file values and the stream table. These results start at zero, so
	 * a header without usable file properties or stream objects leaves asf_packet_len or
	 * num_stream_ids at 0, which both callers reject.
	 */
	void interp_asf_header() {
		int i;
		int stream_type, stream_id, encrypted;
		int found;
		long length;
		int nstreams;

		this.asf_packet_len = 0;
		this.num_stream_ids = 0;
		this.asf_num_packets = 0;

		/* First 30 bytes are the top-level GUID and size -- skip them */

		for(i = 30; i + 24 <= this.asf_header_len; )
		{
			int guid;

			// The loop condition keeps each object's GUID and length inside the filled header.
			guid = get_guid(this.asf_header, i);

			i +=16;

			length = LE_64(this.asf_header, i);
			// After these two steps i points 24 bytes into the object, so object offsets appear
			// below as the offset minus 24.
			i += 8;

			switch(guid) {
			case GUIDEnum.GUID_ASF_DATA: 
				if(i + 24 > this.asf_header_len) break;
				// The packet count sits at object offset 40.
				this.asf_num_packets = LE_64(this.asf_header, i + 40 - 24);
				break;

			case GUIDEnum.GUID_ASF_FILE_PROPERTIES:

				// The guard requires the object to extend through offset 95, the end of the
				// packet-size word at offset 92; file_len, time_len and preroll come from offsets
				// 40, 64 and 80.
				if(i + 72 > this.asf_header_len) break;
				this.asf_packet_len = LE_32(this.asf_header, i + 92 - 24);

				// A size larger than buf is replaced by 0, so both connect and new-stream handling
				// fail.
				if(this.asf_packet_len > BUF_SIZE)
				{

					this.asf_packet_len = 0;                    

					if(debugLevel > 3) {
						System.out.println("***LOG:*** -- libmms: asf packet len too large\n");
					}
				} else { 
					this.file_len = LE_64(this.asf_header, i + 40 - 24);
					this.time_len = LE_64(this.asf_header, i + 64 - 24);
					this.preroll  = LE_64(this.asf_header, i + 80 - 24);             
				}

				break;

			case GUIDEnum.GUID_ASF_STREAM_PROPERTIES:
				if(i + 50 > this.asf_header_len) break;
				stream_type = ASFEnum.ASF_STREAM_TYPE_UNKNOWN;
				// The stream type GUID opens the stream-properties body; unrecognised types stay
				// ASF_STREAM_TYPE_UNKNOWN and are still added to the table.
				switch(get_guid(this.asf_header, i))
				{
				case GUIDEnum.GUID_ASF_AUDIO_MEDIA:
					stream_type = ASFEnum.ASF_STREAM_TYPE_AUDIO;
					this.has_audio=1;
					break;
				case GUIDEnum.GUID_ASF_VIDEO_MEDIA:
				case GUIDEnum.GUID_ASF_JFIF_MEDIA: 
				case GUIDEnum.GUID_ASF_DEGRADABLE_JPEG_MEDIA:
					stream_type = ASFEnum.ASF_STREAM_TYPE_VIDEO;
					this.has_video=1;
					break;
				case GUIDEnum.GUID_ASF_COMMAND_MEDIA:
					stream_type = ASFEnum.ASF_STREAM_TYPE_CONTROL;
					break;

				}

				// Object offset 72 holds the stream number word: bit 15 is the encryption flag and
				// the low 7 bits are the id, so 0x8002 gives id 2 with encrypted 1.
				stream_id = LE_16(this.asf_header, i + 48);

				encrypted = stream_id >> 15;
				stream_id = stream_id & 0x7F;

				if(debugLevel > 3) {
					System.out.printf("stream object, stream id: %d, type: %d, encrypted: %d\n", stream_id, stream_type, encrypted);
				}

				if(this.num_stream_ids < ASF_MAX_NUM_STREAMS) {

					this.streams[this.num_stream_ids].stream_type = stream_type;
					this.streams[this.num_stream_ids].stream_id = stream_id;
					this.num_stream_ids++;
				}
				else
				{
					if(debugLevel > 3) {
						System.out.printf("too many streams, skipping\n");
					}
				}
				break;

			case GUIDEnum.GUID_ASF_STREAM_BITRATE_PROPERTIES:
				if(i + 2 > this.asf_header_len) break;
				// The body is a 16-bit record count followed by 6-byte records, each a 16-bit
				// stream id and a 32-bit bitrate.
				nstreams = LE_16(this.asf_header, i);

				if(debugLevel > 3) {
					System.out.println("stream bitrate properties\n");
				}
				if(debugLevel > 3) {
					System.out.printf("streams %d\n", nstreams);
				}

				// The second test keeps record j's last byte inside the filled header, stopping
				// early for a truncated object.
				for( int j=0; j<nstreams && i+8+j*6 <= this.asf_header_len; j++) {
					stream_id = LE_16(this.asf_header, i+2+j*6);

					if(debugLevel > 3) {
						System.out.println("stream id " + Integer.toString(stream_id));
					}

					found = 0;
					// Records update only streams already in the table, so a bitrate for a stream
					// whose properties object comes later, or was skipped as the table was full,
					// is dropped.
					for(int k=0; k<this.num_stream_ids && found==0; k++)
					{
						if(this.streams[k].stream_id == stream_id)
						{
							found = 1;

							this.streams[k].bitrate = LE_32(this.asf_header, i+4+j*6);
							this.streams[k].bitrate_pos = i+4+j*6;

							if(debugLevel > 3) {
								System.out.println("stream id " + Integer.toString(stream_id) + " bitrate " + Integer.toString(this.streams[k].bitrate));		
							}
						}	
					} // fin for k
				}
				break;

			default:
				if(debugLevel > 3) {
					System.out.println("unknown object " + Integer.toString(guid));
				}
			} // fin switch       

			if(debugLevel > 3) {
				System.out.printf("length    : %d", length);
			}

			// i has already advanced 24 bytes, so only the rest of the object is skipped; an
			// object claiming more than remains ends the walk, and a length of 24 or less moves on
			// just past its GUID and length.
			if(length > 24) {
				if(length - 24 > this.asf_header_len - i)
					break;
				// Adjusting loop index
				i += (length - 24);
			}
		}

	}


	/**
	 * Prints connection progress when debugLevel is 0 or more; mms_connect reports steps from 0 to
	 * 100.
	 */
	void report_progress(int p)
	{
		String message = "Connecting MMS server (over tcp) " + Integer.toString(p) + "%";


		if(this.debugLevel >= 0) {
			System.out.println(message);
		}

	}


	/*
	 * generate guid
	 * RANDOMLY POPULATE THE GUID, then put in required hyphens
	 * chars generated should be hexidecimal chracters
	 */

	void mms_gen_guid() 
	{
		// random stuff
		Random r = new Random();
		int i, j, b;
		byte [] digit = new byte[16];


		// random generated hex
		for(j = 0; j < 10; j++) {
			digit[j] = (byte) (48 + j); // ascii codes for 0-9          
		}

		for(j = 10; j < 16; j++) { 
			digit[j] = (byte) (65 + j-10); // ascii codes for A-F
		}

		// creating guid
		for(i = 0; i < 36; i++) {
			// b ranges from 0 to 255, and 16 * b / 257 truncates to 0 through 15; for b = 255 it
			// is 15.87, giving index 15, the letter F.
			b = r.nextInt(256);  
			int digitPos = (int)(16.0 * b / 257.0);
			guid[i] = digit[digitPos]; 
		}

		// need the hyphens in the guid
		guid[8] = '-';
		guid[13] = '-';
		guid[18] = '-';
		guid[23] = '-';

		guid[36] = 0;  
	}

	/*
	 * Stream chosen based on certain criteria
	 * see comments below
	 */
	int mms_choose_best_streams() {        

		// Sends command 0x33 naming the chosen audio and video streams and then expects reply
		// 0x21; a different reply is only logged, and 0 is returned only when the send fails. A
		// stream id of 0 in audio_stream or video_stream means none was chosen.
		int audio_stream = 0;
		int video_stream = 0;
		int i;
		int max_arate = 0;
		int min_vrate = 0;
		int res;
		int match;
		int bandwitdh_left;
		int min_bw_left;
		byte[] scmd_body;

		if(debugLevel > 3) {
			System.out.printf("num_stream_ids=%d\n", num_stream_ids);
		}

		// Audio: the highest bitrate wins, and a stream with bitrate 0 is never picked.
		for (i = 0; i < num_stream_ids; i++) {
			switch(streams[i].stream_type)
			{
			case ASFEnum.ASF_STREAM_TYPE_UNKNOWN:
				break;
			case ASFEnum.ASF_STREAM_TYPE_AUDIO:
				if(streams[i].bitrate > max_arate) {
					audio_stream = streams[i].stream_id;
					max_arate = streams[i].bitrate;
				}
				break;
			case ASFEnum.ASF_STREAM_TYPE_VIDEO:
				break;
			}
		}

		/*
		 * choose video stream: we want the best quality that fits in our
		 * bandwidth requirements. If no such stream can be found, choose
		 * the lowest quality stream.
		 */

		bandwitdh_left = bandwidth - max_arate;
		if (bandwitdh_left < 0) bandwitdh_left = 0;

		if (debugLevel > 3) {
			System.out.printf("bandwitdh %d, left %d\n", bandwidth, bandwitdh_left );
		}

		// Video: the stream that fits in bandwitdh_left and leaves the least over wins. With
		// bandwidth 500000 and audio at 64000, 436000 remain; of videos at 300000 and 450000 only
		// the first fits, leaving 136000.
		min_bw_left = bandwitdh_left;

		for (i = 0; i < num_stream_ids; i++) {            
			switch(streams[i].stream_type) {
			case ASFEnum.ASF_STREAM_TYPE_UNKNOWN:
			case ASFEnum.ASF_STREAM_TYPE_AUDIO:
				break;
			case ASFEnum.ASF_STREAM_TYPE_VIDEO:
				if ((bandwitdh_left - streams[i].bitrate < min_bw_left) && 
						(bandwitdh_left >= streams[i].bitrate)) {
					video_stream = streams[i].stream_id;
					min_bw_left = bandwitdh_left - streams[i].bitrate;
				}
				break;
			}
		}

		// If nothing fitted but a video stream exists, the lowest-bitrate video is taken;
		// min_vrate 0 means none has been seen yet.
		if((video_stream == 0) && (has_video == 1)) {
			for (i = 0; i < num_stream_ids; i++) {                
				switch(streams[i].stream_type)
				{
				case ASFEnum.ASF_STREAM_TYPE_UNKNOWN:
				case ASFEnum.ASF_STREAM_TYPE_AUDIO:
					break;
				case ASFEnum.ASF_STREAM_TYPE_VIDEO:
					if( (streams[i].bitrate < min_vrate) || (min_vrate == 0) )
					{
						video_stream = streams[i].stream_id;
						min_vrate = streams[i].bitrate;
					}
					break;
				}
			}
		}

		if(debugLevel > 3) {
			System.out.printf("selected streams: audio %d, video %d\n", audio_stream, video_stream);
		}

		if(debugLevel > 3) {
			System.out.printf("disabling other streams\n");
		}

		// 6 bytes per additional stream, plus 2 bytes of leading space
		scmd_body = new byte[Math.max(40, num_stream_ids * 6 + 2)];

		// Streams from index 1 on get a 6-byte record starting at (i-1)*6+2: 0xFFFF, the 16-bit
		// id, then 0 to keep or 2 to drop the stream. For three streams the records fill bytes 2
		// to 7 and 8 to 13 of the 20 bytes sent. The id of stream 0 goes in the top half of
		// prefix2, and the stream count goes in prefix1.
		for (i = 1; i < num_stream_ids; i++) {            
			scmd_body[(i-1)*6+2] = (byte) 0xffL;
			scmd_body[(i-1)*6+3] = (byte) 0xffL;

			scmd_body[(i-1)*6+4] = (byte) streams[i].stream_id;
			scmd_body[(i-1)*6+5] = (byte) (streams[i].stream_id >> 8);

			if (streams[i].stream_id != audio_stream 
					&& streams[i].stream_id != video_stream) {
				if(debugLevel > 3) {
					System.out.printf("disabling stream %d\n",  streams[i].stream_id);                
				}
				scmd_body[(i-1)*6+6] = 2;
				scmd_body[(i-1)*6+7] = 0;
			}  
			else {                
				scmd_body[(i-1)*6+6] = 0;
				scmd_body[(i-1)*6+7] = 0;
			}
		}

		res = send_command(0x33, (num_stream_ids), 
				(0xFFFF | (streams[0].stream_id<<16)), scmd_body, num_stream_ids * 6 + 2);

		if(res == 0) {
			if(debugLevel > 3) {
				System.out.printf("***LOG:*** -- libmms: mms_choose_best_streams failed\n");
			}
			return 0;
		}

		match = this.get_answer();

		if(match != 0x21) {
			if(debugLevel > 3) {
				System.out.printf("***LOG:*** -- libmms: unexpected response: %02x (0x21)\n", match);
			}
		}

		return 1;  
	}



	/* mms_connect
	 * @param  purl -- String
	 * @param  phost -- string
	 * @param  puri -- string
	 * @param  pquery -- string
	 * @param  pbandwidth -- int
	 * 
	 * @return 1 (pass) or -1 (fail)
	 */
	public int mms_connect(String purl, String phost,  String puri, String pquery, int pbandwidth)
	{
		// Runs the whole handshake; each step sends a command and requires a specific reply,
		// returning -1 at the first mismatch and leaving the socket for open to close.
		int res;
		String s_guid;
		boolean ret;

		int xx;
		int yy;

		//init guid generator
		this.gid_enum = new GUIDEnum();


		// Connection state is reset below before the socket is opened.
		if(purl == null) return -1;

		url = purl;
		seq_num = 0;        
		asf_header =  new byte[ASF_HEADER_LEN];

		asf_header_len = 0;
		asf_header_read = 0;
		num_stream_ids = 0;

		asf_packet_len = 0;

		start_packet_seq = 0;  
		need_discont = 1;

		buf_size = 0;
		buf_read = 0;
		buf_packet_seq_offset = -1;

		has_audio = 0;
		has_video = 0; 

		bandwidth = pbandwidth;
		current_pos = 0;

		eos = 0;

		command_buffer = new MMSBuffer(CMD_HEADER_LEN + CMD_PREFIX_LEN + CMD_BODY_LEN);
		command_buffer_body = new MMSBuffer(CMD_BODY_LEN);

		// 37 bytes: the 36 GUID characters plus the terminator written by mms_gen_guid.
		guid = new byte[37];


		report_progress(0);

		host = phost;
		port = MMST_PORT;
		user = null;
		password = null;
		uri = puri;

		// A leading slash is dropped before the path is sent after four zero characters in command
		// 0x05.
		if(uri.charAt(0) == '/') {
			uri = uri.substring(1);
		}

		System.out.println("uri:" + uri);

		try
		{
			InetSocketAddress addr = new InetSocketAddress(host, port);    	        	
			sock = new Socket();        
			// The connect waits up to 15000 ms.
			sock.connect(addr, 15000);

			inputStream = new BufferedInputStream(sock.getInputStream());
			outputStream = sock.getOutputStream();

		} catch (Exception e) {
			if(debugLevel > 3) {
				System.out.println("connecting" + e);
			}
			return -1;
		}


		report_progress(30);

		if(debugLevel > 3) {
			System.out.println("send command 0x01\n");            
		}

		// The GUID must exist before the player string below embeds it.
		mms_gen_guid();

		// two-byte preamble 0x1c 0x03 in front of the player string
		byte[] b = new byte[1024];
		b[0] = (byte) 0x1c;
		b[1] = 3;
		b[2] = 0;


		// turn c into string for append to str
		try
		{
			// Only the first two bytes, 0x1c and 0x03, become characters; b[2] is not used.
			String c = new String(b, 0, 2, "US-ASCII");
			if(debugLevel > 3) {
				System.out.println("c length:" + c.length());
			}        

			// turn guid into string not including null at end
			s_guid = new String(guid, 0, guid.length - 1, "US-ASCII");
			if(debugLevel > 3) {
				System.out.println("guid length:" + s_guid.length());
			}        

			
			// Player identification text: the two control characters, a player name, the GUID in
			// braces and the host.
			str = c + "NSPlayer/7.0.0.1956; {" + s_guid + "}; Host: " + host;
			if(debugLevel > 3) {
				System.out.println("string [" + str + "]");
			}	
		}
		catch (Exception e)
		{
			if(debugLevel > 3) {
				System.out.println("String building exception:" + e);
			}
		}

		if(debugLevel > 3) {
			System.out.println("length: " + str.length());
		}

		// The length is the UTF-16LE text plus 8 bytes, and the answer must be command 0x01.
		res = send_command(0x01, 0, 0x0004000b, str, str.length() * 2 + 8);

		if(res == 0) {
			if(debugLevel > 3) {
				System.out.println("***LOG:*** -- libmms: failed to send command 0x01\n");
			}
			return -1;
		}

		res = get_answer();

		if(res != 0x01) {
			if(debugLevel > 3) {
				System.out.println("***LOG:*** -- libmms: unexpected response:  (0x01): " + Integer.toHexString(res));
			}	

			if(debugLevel > 3) {
				System.out.println("answer: " + Integer.toString(res));
			}	
			return -1;
		}

		report_progress(40);

		if(debugLevel > 3) {
			System.out.println("send command 0x02\n");
		}

		str = "";

		// Empty text with a body length of 64, so 64 zero bytes follow the prefixes; reply 2
		// continues, and 3 means the server refused the protocol.
		res = send_command(2, 0, 0, str, 64);

		if(res == 0) {
			if(debugLevel > 3) {
				System.out.println("***LOG:*** -- libmms: failed to send command 0x02\n");
			}
			return -1;                
		}

		res = get_answer();

		switch (res)
		{
		case 2:
			break;
		case 3:
			if(debugLevel > 3) {
				System.out.println("***LOG:*** -- libmms: protocol failed\n");
			}            
			return -1;
		default:
			if(debugLevel > 3) {
				System.out.println("unexpected response: " + Integer.toHexString(res) + "");
			}
			return -1;
		}

		report_progress(50);            

		if(debugLevel > 3) {
			System.out.println("send command 0x05\n");
		}            

		// Four NUL characters precede the path; the length is twice the character count plus 4, so
		// a 10-character uri (14 characters) gives 32 bytes.
		str = "" + (char) 0 + (char) 0 +(char) 0 +(char) 0 + uri;
		res = send_command(5, 1, 0xFFFFFFFF, str, (str.length() * 2 + 12 - 8));

		/*
		 * There are three possible behaviors:
		 * - no authentication request, live stream continues with a
		 *   mms command 0x1b; or
		 * - no authentication request, no live stream: the server
		 *   directly sends packet header (asf header);
		 * - authentication request.
		 */

		if( res == 0 ) {
			if(debugLevel > 3) {
				System.out.println("error");
			}
			return -1;  
		}                

		res = get_answer();
		switch (res)
		{
		case 26: /* authentication request */

			/* 
			 * not yet implemented
			 * means that authentication is necessary to use the server
			 */



			if(debugLevel > 3) {
				System.out.println("***LOG:*** -- libmms: authentication request, not yet supported\n");
			}

			return -1;
		case 6:
			// Bytes 62 and 63 of buf fall in the reply body read from offset 12; zero followed by
			// a low nibble of 2 marks a live stream, which is then not seekable.
			xx = buf[62];
			yy = buf[63];

			if( xx == 0 && (yy & 0xf) == 2 ) {
				live_flag = 1;
			} else {
				live_flag = 0; 
			}

			if( live_flag == 1 ) {
				seekable = 0;
			} else {
				seekable = 1; 
			}

			if(debugLevel > 3) {
				System.out.println("live: live_flag=" + live_flag + "" + xx + "" + yy);
			}

			break;
		default:
			if(debugLevel > 3) {
				System.out.println("***LOG:*** -- libmms: unexpected response: " + Integer.toHexString(res) + "");
			}

			return -1;

		}


		report_progress(60);

		if(debugLevel > 3) {
			System.out.println("send command 0x15\n");
		}            


		// Binary 40-byte body for command 0x15, built in command_buffer_body and copied by
		// send_command; the answer must be 0x11.
		this.command_buffer_body.init();

		this.command_buffer_body.put_32( 0 );
		this.command_buffer_body.put_32( 0x00800000 );

		this.command_buffer_body.put_32( 0xFFFFFFFF );
		this.command_buffer_body.put_32( 0x00000000 );
		this.command_buffer_body.put_32( 0x00000000 );
		this.command_buffer_body.put_32( 0x00000000 );
		this.command_buffer_body.put_32( 0x00000000 );
		this.command_buffer_body.put_32( 0x40AC2000 );
		this.command_buffer_body.put_32( 2);
		this.command_buffer_body.put_32( 0);

		int len = this.command_buffer_body.pos;
		res = send_command( 0x15, 1, 0, this.command_buffer_body.getBuffer(), len);

		if( res == 0 ) {
			if(debugLevel > 3) {
				System.out.println("***LOG:*** -- libmms: unexpected response: " + Integer.toHexString(res) + "");
			}

			return -1;
		}

		res = get_answer();

		if( res != 0x11 ) {
			if(debugLevel > 3) {
				System.out.println("***LOG:*** -- libmms: unexpected response: " + Integer.toHexString(res) + "");
			}
			return -1;
		}

		/* get header */
		this.num_stream_ids = 0;

		ret = (this.get_asf_header() != 0);


		if(ret == false) {
			return -1;
		}

		this.interp_asf_header();

		// Without a packet size or any stream, media packets can be neither sized nor selected.
		if(this.asf_packet_len == 0 || this.num_stream_ids == 0) {
			return -1;
		}

		/* choose stream */

		report_progress(70);

		ret = (this.mms_choose_best_streams() != 0);

		if (!ret) {

			if(debugLevel > 3) {

				System.out.println("***LOG:*** -- libmms: mms_choose_best_streams failed");
			}

			return -1;
		}

		report_progress(80);

		/* start playing these streams */

		packet_id_type = ASF_MEDIA_PACKET_ID_TYPE;



		// Body for start command 0x07: two zero words, two all-ones words, three 0xff bytes and a
		// zero, then the media id type, 24 bytes in all. No reply is awaited here; the first
		// packets are read through read(byte[]).
		this.command_buffer_body.init();
		this.command_buffer_body.put_32( 0 );
		this.command_buffer_body.put_32( 0 );

		this.command_buffer_body.put_32( 0xffffffff );
		this.command_buffer_body.put_32( 0xffffffff );

		this.command_buffer_body.put_8( 0xff );
		this.command_buffer_body.put_8( 0xff );
		this.command_buffer_body.put_8( 0xff );

		this.command_buffer_body.put_8( 0 );

		this.command_buffer_body.put_32( packet_id_type );

		// prefix2 carries 1 in the upper half and 0xFFFF in the lower half.
		int seq = 0x00010000 | 0xFFFF;
		res = send_command(0x07, 1, seq, this.command_buffer_body.getBuffer(), this.command_buffer_body.pos);

		if(res == 0) {
			if(debugLevel > 3) {
				System.out.println("***LOG:*** -- libmms: failed to send command 0x07\n");
			}
			return -1;
		}

		report_progress(100);

		if(debugLevel > 0) {
			System.out.println("mms_connect: passed\n");
		}
		
		return 1;
	}

	int get_media_packet() {

		// Reads one packet and updates buf_size: the packet size when a media packet of the
		// selected id type was stored in buf, 0 otherwise. Returns 0 on errors and at end of
		// stream, and 1 otherwise, including for command packets that deliver no data.
		mms_packet_header header;
		int res = 0;

		header = get_packet_header();

		if(debugLevel > -1) {
			System.out.println("header.packet_type: " + header.packet_type);
		}
		switch(header.packet_type) {
		case MMS_PACKET_ERR:
			if(debugLevel > -1) {
				System.out.println("***LOG:*** -- libmms: failed to read mms packet header\n");
			}
			return 0;
		case MMS_PACKET_COMMAND:
			res = this.get_packet_command(header.packet_len);

			switch(res) {
			// Command 0x1b is answered with 0x1b; no further reply is read here.
			case 0x1b: 
				res = this.send_command(0x1b, 0, 0, "", 0);

				if (res == 0) {
					if(debugLevel > -1) {
						System.out.println("***LOG:*** -- libmms: failed to send command\n");
					}

					return 0;
				}

				break;
			case 0x05:
				break;
			// Command 0x20 repeats the header, selection and start steps of mms_connect for the
			// next stream; because get_asf_header resets asf_header_read, read(byte[]) passes on
			// the new header before more media.
			case 0x20: 
				if(debugLevel > -1) {
					System.out.printf("new stream.\n");
				}

				res = this.get_asf_header();

				if(res == 0) {
					if(debugLevel > -1) {
						System.out.println("***LOG:*** -- failed to read new ASF header\n");
					}

					return 0;
				}

				/* update header */
				this.interp_asf_header();

				if(this.asf_packet_len == 0 || this.num_stream_ids == 0) {
					return 0;
				}

				/* choose stream */
				if( this.mms_choose_best_streams() == 0 ) {
					return 0;
				}


				/* start playing these streams */

				this.command_buffer_body.init();
				this.command_buffer_body.put_32( 0 );
				this.command_buffer_body.put_32( 0 );

				this.command_buffer_body.put_32( 0xffffffff );
				this.command_buffer_body.put_32( 0xffffffff );

				this.command_buffer_body.put_8( 0xff );
				this.command_buffer_body.put_8( 0xff );
				this.command_buffer_body.put_8( 0xff );

				this.command_buffer_body.put_8( 0 );

				this.command_buffer_body.put_32( ASF_MEDIA_PACKET_ID_TYPE );

				final int seq = 0x00010000 | 0xFFFF;                            

				res = this.send_command(0x07, 1, seq, this.command_buffer_body.getBuffer(), this.command_buffer_body.pos);

				if(res == 0) {
					if(debugLevel > -1) {
						System.out.println("***LOG:*** -- libmms: failed to send command 0x07\n");
					}

					return 0;
				}           
				// Positions restart, and the changed stream is treated as not seekable.
				this.current_pos = 0; 
				this.seekable = 0;
				break;

			case 0x1e:

				/* end of stream*/

				final int error_code = LE_32(this.buf, CMD_HEADER_LEN);

				if(debugLevel > -1) {
					System.out.printf("End of the current stream. Continue=%d\n", error_code);
				}

				if(error_code == 0)
				{
					this.eos = 1;
					return 0;
				}

				break;

			default:
				if(debugLevel > -1) {
					System.out.printf("***LOG:*** -- unexpected mms command %02x\n", res);
				}

			}
			// Command packets leave no media in buf.
			this.buf_size = 0;
			break;
		case MMS_PACKET_ASF_HEADER:
			if(debugLevel > -1) {
				System.out.println("***LOG:*** -- libmms: unexpected asf header packet\n");
			}

			this.buf_size = 0;
			break;
		case MMS_PACKET_ASF_PACKET:

			// The first media packet after connect fixes the base sequence number for all later
			// offsets.
			if(this.need_discont == 1 && header.packet_id_type == ASF_MEDIA_PACKET_ID_TYPE) 
			{
				this.need_discont = 0;
				this.start_packet_seq = header.packet_seq;                                  
			}

			// A packet longer than the header's packet size makes the method return 0.
			if(debugLevel > -1) {
				System.out.printf("asf media packet detected, packet_len=%d, packet_seq=%d\n", header.packet_len, header.packet_seq);
			}

			/* 
			 * if we reach this point, we have to read data from the tcp
			 * stream into asf packet buffer
			 */

			if(header.packet_len > this.asf_packet_len) {
				if(debugLevel > -1) {

					System.out.printf("***LOG:*** -- libmms: invalid asf packet len: %d bytes\n", header.packet_len);
				}

				return 0;
			}

			// Byte position of this packet in the header-plus-packets stream: header length plus
			// packet offset times packet size, for example 5000 + 3 * 1600 = 9800.
			this.current_pos = (int) (this.asf_header_len + ( (header.packet_seq - this.start_packet_seq) * this.asf_packet_len));

			try {
				int len = this.read(this.buf, 0, header.packet_len);

				if(len != header.packet_len) {
					if(debugLevel > -1) {

						System.out.printf("***LOG:*** -- libmms: read failed len %d packet_len %d\n", len, header.packet_len);
					}

					return 0;
				}

			}
			catch (Exception e) {

				if(debugLevel > -1) {
					System.out.println("***LOG:*** -- libmms: read failed: " + e);
				}

				return 0;
			}  

			if(debugLevel > -1) {
				System.out.printf("padding: %d bytes\n", this.asf_packet_len - header.packet_len);
			}


			// Media packets shorter than the fixed size are zero-filled up to it, as long as every
			// index stays inside buf.
			if(header.packet_len > 0
					&& header.packet_len < (BUF_SIZE - 1)
					&& header.packet_len < this.asf_packet_len
					&& this.asf_packet_len < BUF_SIZE)
			{
				// zero-pad the packet up to the ASF packet length
				for(int i = header.packet_len; i < this.asf_packet_len; i++) 
				{
					this.buf[i] = 0;
				} 
			}            

			// Only packets of the id type chosen at start are kept; others are read fully but
			// leave buf_size 0.
			if(header.packet_id_type == this.packet_id_type) 
			{         
				if(this.asf_packet_len > BUF_SIZE) {
					this.buf_size = BUF_SIZE;
				} else {
					this.buf_size = this.asf_packet_len;
				}
				this.buf_packet_seq_offset = (header.packet_seq - this.start_packet_seq);                       
			} else    {
				this.buf_size = 0; /* discard */
			}    

			break;

		default:
			break;
		}

		if(debugLevel > -1) {
			System.out.printf("get media packet succ\n");
		}

		return 1;

	}

	void resend_asf_header()
	{
		// The next read(byte[]) hands out the header again from its start, and the rest of the
		// current media packet counts as consumed, so it is skipped.
		this.asf_header_read = 0;
		this.buf_read = (int )this.buf_size;            
	}


	int read (byte[] data_to_read) {
		// Fills the whole array unless the stream ends: first any unread part of asf_header, then
		// media bytes from buf, fetching a new packet whenever the current one is used up. Returns
		// fewer bytes, possibly 0, when get_media_packet fails or eos is set.
		int len = data_to_read.length;
		int n;
		int total = 0;	

		ByteBuffer data = ByteBuffer.wrap(data_to_read);


		while (total < len && this.eos == 0) {


			if(debugLevel > -1) {
				System.out.println("read: total:" + Integer.toString(total) + " len " + Integer.toString(len));
			}
			if (this.asf_header_read < this.asf_header_len) {

				if(debugLevel > -1) {
					System.out.printf("asf_header_read %d asf_header_len %d\n", this.asf_header_read, this.asf_header_len);
				}

				/* pass asf header to demuxer */
				long bytes_left = this.asf_header_len - this.asf_header_read;

				// n is the smaller of the space left and the header bytes left; with 4096 bytes
				// wanted and 1000 header bytes left, 1000 are copied and the loop continues with
				// media.
				if( (len - total) < bytes_left) {
					n = len - total;
				} else {
					n = (int)bytes_left;
				}

				if(debugLevel > -1) {
					System.out.printf("putting header data in: %d %d\n", this.asf_header_read, n);
				}

				data.put(this.asf_header, this.asf_header_read, n);
				this.asf_header_read += n;
				total  += n;
				this.current_pos += n;

			} else  {

				if(debugLevel > -1) {
					System.out.println("read: else case");
				}
				long bytes_left = this.buf_size - this.buf_read;

				// When the packet is used up, a new one is fetched; a command packet leaves
				// buf_size 0, so n is 0 and the loop simply reads again.
				if(bytes_left == 0) {
					this.buf_read = 0;
					this.buf_size = 0;            

					if( this.get_media_packet() == 0 ) {
						if(debugLevel > -1) {
							System.out.println("***LOG:*** -- libmms: get_media_packet failed\n");
						}
						return total;
					}

					bytes_left = this.buf_size;                                     
				}

				if( (len - total) < bytes_left) {
					n = len - total;
				} else {
					n = (int) bytes_left;
				}

				if(debugLevel > -1) {
					System.out.printf("putting data in: %d %d\n", this.buf_read, n);
				}

				// ByteBuffer.put advances its own position, so successive copies land one after
				// another in data_to_read.
				data.put(this.buf, this.buf_read, n);

				this.buf_read += n;
				total  += n;
				this.current_pos += n;
			}
		}

		return total;
	}

	/**
	 * Decoded fields of one packet header; packet_len is the number of bytes still to read after
	 * the header.
	 */
	class mms_packet_header
	{
		int packet_len;
		int packet_seq;
		int flags;
		int packet_id_type;
		int packet_type;
	}

	/**
	 * Class MMSBuffer writes little-endian values into a byte array.
	 */
	class MMSBuffer {

		/**
		 * pos is the next write offset; put_8 and put_32 advance it and put_byte_pos does not.
		 * Callers must stay within totalSize, since writing past it throws.
		 */
		int pos;   
		byte[] buffer;
		int totalSize;

		public MMSBuffer(int size) {
			this.buffer = new byte[size];
			this.totalSize = size;
			this.init();
		}

		/**
		 * Zeroes the whole array, not only the used part, and rewinds pos.
		 */
		public void init() {
			pos = 0;
			for(int i = 0; i < totalSize; i++) {
				buffer[i] = 0;
			}
		}

		/*
		 * Put 8 bit value at current MMSBuffer pointer position
		 */
		public void put_8(int value) {                

			buffer[pos] = (byte) (value & 0xff);
			pos++;        
		}

		/*
		 * Put 32 bit value at current MMSBuffer pointer position
		 */
		public void put_32( int value ) {
			/* little-endian - MSB is at the highest address*/      

			buffer[pos] = (byte) (value & 0xff);
			// Least significant byte first, so 0x00030001 is stored as 01 00 03 00.
			buffer[pos+1] = (byte) ((value >> 8) & 0xff);
			buffer[pos+2] = (byte) ((value >> 16) & 0xff);
			buffer[pos+3] = (byte) ((value >> 24) & 0xff);
			pos += 4;
		}

		/*
		 * Copy all of the given bytes into this buffer starting at pos;
		 * the current pointer position is not changed.
		 */
		public void put_byte_pos( byte[] buffer, int pos) {

			// Copies buffer.length bytes; the parameter shadows the field, so this.buffer is the
			// target.
			System.arraycopy(buffer, 0, this.buffer, pos, buffer.length);
		}

		/**
		 * Returns the backing array itself, so later writes through this MMSBuffer change what the
		 * caller holds.
		 */
		public byte[] getBuffer() {
			return buffer;
		}        
	}          
};
