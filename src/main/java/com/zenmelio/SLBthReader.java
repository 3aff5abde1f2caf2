/*
 * Drives an RFID reader module over a Communication link. Each command is a frame of a 0xFF
 * header, a length byte, a command code, data and a 16-bit CRC; OptoBth sends it and
 * receiveMessage reads the reply, resynchronising on 0xFF and checking the CRC, opcode and status.
 * Most settings calls first wrap a sub-command (a fixed 10-byte prefix, a 2-byte code, data, a
 * byte sum and 0xBB) inside an outer 0xAA command. Register reads and writes go through the shared
 * ParamList map, which GetParamlistWriteBytes and GetParamlistReadBytes turn into 60-byte chunks.
 * Nested classes decode tag inventory payloads, RevdQuicklyInfo parses continuous-read traffic,
 * and two loaders write a firmware file to flash in 128-byte blocks and then verify it.
 */
package com.zenmelio;

import com.communication.inf.Communication;
import com.communication.inf.CommunicationException;
import com.honeywell.rfidservice.RfidFirmwareUpdateListener;
import com.honeywell.rfidservice.utils.Log;
import com.norrilin.DataEvent;
import com.norrilin.EventSourceObject;
import com.norrilin.Functional;
import com.norrilin.HardWareDetector;
import com.norrilin.OpFailedException;
import com.norrilin.Region;
import com.tool.log.LogD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SLBthReader {
	/**
	 * Link used for every write and read. The no-argument constructor leaves it null, so it must
	 * be assigned before any command is sent.
	 */
	public Communication comm;
	/**
	 * Capacities of the EPC and embedded-data arrays that each TAGINFO allocates up front.
	 */
	private static final int MAXEPCBYTESCNT = 62;
	private static final int MAXEMBDATALEN = 128;
	/**
	 * Start-of-frame byte written at index 0 of every outgoing frame; receiveMessage and
	 * RevdQuicklyInfo look for the same 0xFF value in replies.
	 */
	private byte HeaderCode = (byte)0xff;
	/**
	 * End byte appended after the byte sum of every sub-command built by Build_ToSubOp_Cmds.
	 */
	private final byte Subendcode = (byte)0xBB;

	/**
	 * Outer command codes placed at frame index 2. SLRMO_OP carries wrapped sub-commands, and the
	 * other codes are sent on their own during firmware loading.
	 */
	public enum SLBCmdCodeE
	{
		SLRMO_OP(0xAA),

		BOOTLOADER(0x9),//boot load
		WRITEFLASH(0x1),//write flash 
		READFLASH(0x2),//read flash
		CarrytoProgram(0x4),//jump to program 
		CHECKFIRMWARE(0x8),//check firmware
		BOOLOADORAPP(0x0C);

		int p_v;
		SLBCmdCodeE(int v)
		{
			p_v = v;
		}

		public int value()
		{
			return p_v;
		}

		/**
		 * Only 0xAA maps back to a constant; every other code, including the firmware-loading
		 * codes, yields null.
		 */
		public static SLBCmdCodeE valueOf(int value)    //    手写的从int到enum的转换函数
		{
			switch (value)
			{
			case 0xAA:
				return SLRMO_OP;
			}
			return null;
		}
	};
	/**
	 * Two-byte status values a reply can carry, looked up by number through getEnumItem.
	 */
	public enum StatusE 
	{	
		OK(0x0000),
		LEN_ERR(0x0100),
		INVAILDCMD(0x0101),
		INVAILDPAM(0x0105),
		INVAILDBAUD(0x010A),
		INVAILDREGION(0x010B),
		CRC_ERR(0x0200),
		FLASH_ERR(0x0302),
		NOFOUND(0x0400),
		PRO_ERR(0x0402),
		USUALLY_ERR(0x040A),
		LENGTH_ERR(0x040B),
		INVAILDKILLPWD(0x040C),
		GEN2OTHER_ERR(0x0420),
		MEMORY_OVERRUN_BAD_PC(0x0423),
		MEM_LOCKED(0x0424),
		INSUFFICIENT_POWER(0x042B),
		NON_SPECIFIC_ERR(0x042F),
		UNKNOWN_ERR(0x0430),
		INVALIED_FREQUENCY(0x0500),
		TIMP_ERR(0x0504),
		HIGH_RETURN_LOSS(0x0505),
		UNKNOW_ERR(0x7F00),
		OEM_FORMAT_FAILED(0xAA2A),//	format failed
		OEM_WRITE_FAILED(0xAA02),
		OEM_READ_FAILED(0xAA03),
		TEST_FAILED(0xAA04),

		GROSS_GAIN_FAILED(0xAA1B),//insufficient gross gain
		CMD_AA24_FAILED(0xAA24),
		CMD_AA27_FAILED(0xAA27),
		CMD_AA2C_FAILED(0xAA2C),
		MAC_WRITE_FAILED(0xAA2E),//MAC error write failed
		MAC_READ_FAILED(0xAA2F),	//MAC error read failed


		MAC_TIMER_FAILED(0xFF01),	//MAC timer failed
		MAC_OEM_INIT_FAILED(0xFF02),
		CMD_FF03_FAILED(0xFF03),

		CMD_FF04_FAILED(0xFF04),
		CMD_FF05_FAILED(0xFF05),
		CMD_FF06_FAILED(0xFF06),
		CMD_FF07_FAILED(0xFF07),
		CMD_FF08_FAILED(0xFF08),
		GPIO_SET_ERR(0xFF09),//set gpio faile
		QM100_INIT_FAILED(0xFF0A),
		CMD_FF0B_FAILED(0xFF0B),
		CMD_FF0C_FAILED(0xFF0C),
		CMD_FF0D_FAILED(0xFF0D),
		CMD_FF0E_FAILED(0xFF0E);

		int value;

		StatusE(int c)
		{
			this.value = c;
		}
		public int value()
		{
			return value;
		}

		/**
		 * Lookup from numeric value to constant, filled on the first getEnumItem call that finds
		 * it empty.
		 */
		static Map<Integer, StatusE> hash = new HashMap<Integer, StatusE>();

		private static void initEnumHash()
		{
			for (StatusE rse : StatusE.values())
			{
				hash.put(rse.value(), rse);
			}
		}
		/**
		 * Returns null for a value that is not listed, e.g. 0x0001.
		 */
		public static StatusE getEnumItem(int value)
		{
			if (hash.size() == 0)
			{
				initEnumHash();
			}

			return hash.get(value);
		}

	};
	/**
	 * Request for the current register call. ParamSet, ParamGet and their variants clear it and
	 * store one entry, so its contents last only for that call. For writes the string is the
	 * value; for reads it is the number of consecutive registers to fetch.
	 */
	private Map<ADDRESS,String> ParamList = new HashMap<ADDRESS,String>();

	/**
	 * Register addresses on the module, written as the first two bytes of each record in OEM_READ
	 * and OEM_WRITE sub-commands.
	 */
	public enum ADDRESS// basic address
	{
		APP_SIGN(0x0400),
		WORK_MODE(0x0401),
		TIMEOUT(0x0402),
		SELECT_OPTION(0x0403),
		SELECT_ADDRESS(0x0404),
		SELECT_LENGTH(0x0405),
		SELECT_FILTER_DATA(0x0406),
		RFU(0x040E),
		XBUPDA(0x040F),
		POWER(0x0410),
		REGION(0x0411),
		RFU2(0x0412),
		FREQUENCY(0x0413),
		HIGH_RSSI(0x0445),
		SESSION(0x0446),
		TARGET(0x0447),
		SENDTIME(0x0448),
		Q_VALUE(0x0449),
		READ_BANK(0x044A),
		READ_ADDRESS(0x044B),
		READ_LENGTH(0x044C),
		READ_PASSWORD(0x044D),
		READ_MODE(0x0450),
		BLUE_NAME(0x0500);
		int p_v;
		ADDRESS(int v)
		{
			p_v = v;
		}

		public int value()
		{
			return p_v;
		}

		/**
		 * Addresses not listed, such as 0x0407, return null.
		 */
		public static ADDRESS valueOf(int value)    //    手写的从int到enum的转换函数
		{
			switch (value)
			{
			case 0x0400:
				return APP_SIGN;
			case 0x0401:
				return WORK_MODE;
			case 0x0402:
				return TIMEOUT;
			case 0x0403:
				return SELECT_OPTION;
			case 0x0404:
				return SELECT_ADDRESS;
			case 0x0405:
				return SELECT_LENGTH;
			case 0x0406:
				return SELECT_FILTER_DATA;
			case 0x040E:
				return RFU;
			case 0x040F:
				return XBUPDA;
			case 0x0410:
				return POWER;
			case 0x0411:
				return REGION;
			case 0x0412:
				return RFU2;
			case 0x0413:
				return FREQUENCY;
			case 0x0445:
				return HIGH_RSSI;
			case 0x0446:
				return SESSION;
			case 0x0447:
				return TARGET;
			case 0x0448:
				return SENDTIME;
			case 0x0449:
				return Q_VALUE;
			case 0x044A:
				return READ_BANK;
			case 0x044B:
				return READ_ADDRESS;
			case 0x044C:
				return READ_LENGTH;
			case 0x044D:
				return READ_PASSWORD;
			case 0x0450:
				return READ_MODE;
			case 0x0500:
				return BLUE_NAME;
			}
			return null;
		}
	};
	/**
	 * Two-byte sub-command codes carried inside an SLRMO_OP frame. RevdQuicklyInfo compares
	 * acknowledgements against QuicklyRead and QuicklyStop to set its started and stopped flags.
	 */
	public enum SLBSUBCmdCodeE
	{
		OEM_FORMAT(0xAA2A),//	format
		OEM_WRITE(0xAA02),
		OEM_READ(0xAA03),
		QuicklyRead(0xAA48),
		QuicklyStop(0xAA49),

		KUNRUI_ChangeAreaPwd(0xAAE8),
		KUNRUI_ChangeAreaLock(0xAAE9),
		KUNRUI_ChangeAreaLockwithoutPwd(0xAAEA);
		int p_v;
		SLBSUBCmdCodeE(int v)
		{
			p_v = v;
		}

		public int value()
		{
			return p_v;
		}

		/**
		 * Only the three OEM codes map back; the other codes yield null.
		 */
		public static SLBSUBCmdCodeE valueOf(int value)    //    手写的从int到enum的转换函数
		{
			switch (value)
			{
			case 0xAA02:
				return OEM_WRITE;
			case 0xAA03:
				return OEM_READ;
			case 0xAA2A:
				return OEM_FORMAT;
			}
			return null;
		}
	};

	public SLBthReader(Communication ccomm)
	{
		comm = ccomm;
	}
	/**
	 * Leaves comm null; see the comm field.
	 */
	public SLBthReader()
	{

	}

	/**
	 * Adds the bytes as signed values and keeps the low 8 bits, which equals the low byte of the
	 * unsigned sum. For example, 0xAA, 0x02 and 0x01 give 0xAD.
	 */
	private Byte GetSubcrc(Byte[] data)
	{
		int temp = 0;
		for(int i=0;i<data.length;++i)
		{
			temp=temp+data[i];
		}
		return (byte)(temp&0xFF);
	}
	/**
	 * Frame CRC, seeded with 0xFFFF, over the length byte, the command byte and, when the length
	 * is non-zero, the command.length-5 data bytes. The header and the two trailing CRC slots are
	 * left out. The result is high byte first, the order in which Build_ToOp_Cmds stores it.
	 */
	private byte[] calcCRC(byte[] command)      //计算校验码，CRC
	{
		short tempcalcCRC1 = calcCRC8((short)0xffff,command[1]);
		tempcalcCRC1 = calcCRC8(tempcalcCRC1,command[2]);
		byte[] CRC = new byte[2];
		// A zero length means the frame has no data, so only bytes 1 and 2 feed the CRC.
		if(command[1]!=0x00)
		{
			for(int i = 0;i<(command.length-5);i++)
			{  
				tempcalcCRC1 = calcCRC8(tempcalcCRC1,command[3+i]);
			}
		}
		CRC[0]=(byte)((tempcalcCRC1 & 0xFF00)>>8);//计算校验码高字节
		CRC[1]=(byte)(tempcalcCRC1&0xFF);//计算校验码低字节
		return CRC;
	}
	/**
	 * Same running CRC, but over every byte from index 1 to the end of the array, so the buffer it
	 * is given should hold no CRC slots.
	 */
	private byte[] calcReturnCRC(byte[] command)      //计算校验码，CRC
	{
		short tempcalcCRC1 = calcCRC8((short)0xffff,command[1]);
		tempcalcCRC1 = calcCRC8(tempcalcCRC1,command[2]);
		byte[] CRC = new byte[2];
		for(int i = 0;i<(command.length-3);i++)
		{  
			tempcalcCRC1 = calcCRC8(tempcalcCRC1,command[3+i]);
		}
		CRC[0]=(byte)((tempcalcCRC1 & 0xFF00)>>8);//计算校验码高字节
		CRC[1]=(byte)(tempcalcCRC1&0xFF);//计算校验码低字节
		return CRC;
	}

	/**
	 * Feeds one byte, most significant bit first, into the 16-bit register with polynomial 0x1021.
	 * For each bit the register shifts left, the message bit enters at bit 0, and 0x1021 is xored
	 * in when the bit shifted out of bit 15 was set.
	 */
	private short calcCRC8(final short beginner,final byte ch)
	{
		short tempbeginner = beginner;
		byte[] tempByteArray = new byte[16];
		byte element80 = -128;
		boolean xorFlag;
		boolean[] forxorFlag = new boolean[16];
		boolean tempb;
		for(int i = 0;i<8;i++)
		{  
			tempByteArray[0] = (byte)((tempbeginner & 0xFF00)>>8);
			tempByteArray[1] = (byte)(tempbeginner&0xFF);
			for(int k=0;k<8;k++)
			{
				if(((tempByteArray[0] >> k)&1) == 1)
				{
					forxorFlag[k] = true;
				}
				else
				{
					forxorFlag[k] = false;
				}       
			}
			for(int k=8;k<16;k++)
			{
				if(((tempByteArray[1] >> (k-8))&1) == 1)
				{
					forxorFlag[k] = true;
				}
				else
				{
					forxorFlag[k] = false;
				}       
			}
			// Both byte halves have their flag order reversed, so forxorFlag[0] ends up holding
			// bit 15 of the register as it was before this round's shift.
			for(int k=0;k<4;k++)
			{
				tempb=forxorFlag[k];
				forxorFlag[k]=forxorFlag[7-k];
				forxorFlag[7-k]=tempb;
			}
			for(int k=8;k<12;k++)
			{
				tempb=forxorFlag[k];
				forxorFlag[k]=forxorFlag[7-(k-8)+8];
				forxorFlag[7-(k-8)+8]=tempb;
			}
			xorFlag=forxorFlag[0];
			// Shifting the short drops the old bit 15; its value was captured in xorFlag just
			// above.
			tempbeginner = (short) (tempbeginner << 1);  
			// element80 walks from 0x80 down to 0x01 over the eight rounds and selects the message
			// bit for this round.
			if ((ch & element80)!=0)
			{
				tempbeginner++;
			}
			if (xorFlag)
			{
				tempbeginner = (short) (tempbeginner ^ ((0x1021)));
			}  
			// Masking with 0x7f stops the arithmetic shift from copying in the sign bit of -128,
			// so the mask goes 0x40, 0x20 and on down to 0x01.
			element80 = (byte) (((element80 >> 1) & 0x7f));  
		}
		return tempbeginner;
	}   

	/**
	 * Flat tag record with fixed-capacity arrays. Epclen and EmbededDatalen are separate fields
	 * because the arrays are allocated at their maximum size.
	 */
	public class TAGINFO implements Cloneable
	{
		public byte    AntennaID;
		public int    Frequency;
		public int TimeStamp;
		public short    EmbededDatalen;
		public byte[]    EmbededData ;   
		public byte[]    Res ;//2 byte
		public short    Epclen;
		public byte[]        PC ;//2 byte   
		public byte[]        CRC ;//2 byte 
		public byte[]	EpcId ;//len of EPC
		public int    Phase;
		public TagProtocol protocol;
		public int   ReadCnt;
		public int    RSSI;



		public TAGINFO() {
			EmbededData = new byte[MAXEMBDATALEN];
			Res =new byte[2];
			PC = new byte[2];
			CRC = new byte[2];
			EpcId = new byte[MAXEPCBYTESCNT];
		}
		/**
		 * Object.clone copies field references, so the clone shares its arrays with the original.
		 * A CloneNotSupportedException yields null.
		 */
		@Override
		public Object clone() //覆盖clone方法并将其改为public
		{
			TAGINFO o=null;
			try
			{
				o=(TAGINFO)super.clone();//Object中的clone()识别出你要复制的是哪一个对象。
			}
			catch(CloneNotSupportedException e)
			{
				return null;
			}
			return o;
		}
	}

	/**
	 * Fixed 10-byte prefix that opens every sub-command. RevdQuicklyInfo recognises a sub-command
	 * reply by the first four of these bytes.
	 */
	private Byte[] getMTbytes() {
		return new Byte[]{0x4D,0x6F,0x64,0x75,0x6C,0x65,0x74,0x65,0x63,0x68};
	}
	/**
	 * Receive buffer with separate read and write cursors. The get methods read big-endian values
	 * and advance readIndex, while the *at methods read at a given offset without moving it.
	 */
	static class Message_bt {
		byte[] data;
		int writeIndex;
		int readIndex;

		Message_bt() {
			this(256);
		}

		Message_bt(int size) {
			data = new byte[size];
			// Writes start at index 2. receiveMessage overwrites both cursors once a reply is
			// complete.
			writeIndex = 2;
		}

		void setu8(int val) {
			data[writeIndex++] = (byte) (val & 0xFF);
		}

		void setu16(int val) {
			data[writeIndex++] = (byte) ((val >> 8) & 0xFF);
			data[writeIndex++] = (byte) ((val >> 0) & 0xFF);
		}

		void setu32(int val) {
			data[writeIndex++] = (byte) ((val >> 24) & 0xFF);
			data[writeIndex++] = (byte) ((val >> 16) & 0xFF);
			data[writeIndex++] = (byte) ((val >> 8) & 0xFF);
			data[writeIndex++] = (byte) ((val >> 0) & 0xFF);
		}

		void setbytes(byte[] array) {
			if (array != null) {
				setbytes(array, 0, array.length);
			}
		}

		void setbytes(byte[] array, int start, int length) {
			System.arraycopy(array, start, data, writeIndex, length);
			writeIndex += length;
		}

		int getu8() {
			return getu8at(readIndex++);
		}

		int getu16() {
			int val = getu16at(readIndex);
			readIndex += 2;
			return val;
		}

		int getu24() {
			int val = getu24at(readIndex);
			readIndex += 3;
			return val;
		}

		int getu32() {
			int val = getu32at(readIndex);
			readIndex += 4;
			return val;
		}

		void getbytes(byte[] destination, int length) {
			System.arraycopy(data, readIndex, destination, 0, length);
			readIndex += length;
		}

		int getu8at(int offset) {
			return (data[offset] & 0xff);
		}

		int getu16at(int offset) {
			return ((data[offset] & 0xff)<< 8)
					| ((data[offset + 1] & 0xff) << 0);
		}

		int getu24at(int offset) {
			return ((data[offset] & 0xff)<< 16)
					| ((data[offset + 1] & 0xff) << 8)
					| ((data[offset + 2] & 0xff) << 0);
		}

		int getu32at(int offset) {
			return ((data[offset] & 0xff) << 24)
					| ((data[offset + 1] & 0xff) << 16)
					| ((data[offset + 2] & 0xff) << 8)
					| ((data[offset + 3] & 0xff) << 0);
		}
	}
	/**
	 * Lookup indexed by the top four bits of the running CRC in calcCrc; entry 1 is the polynomial
	 * 0x1021 that calcCRC8 applies bit by bit.
	 */
	private static int crcTable[] = {
			0x0000, 0x1021, 0x2042, 0x3063,
			0x4084, 0x50a5, 0x60c6, 0x70e7,
			0x8108, 0x9129, 0xa14a, 0xb16b,
			0xc18c, 0xd1ad, 0xe1ce, 0xf1ef,
	};

	/**
	 * Processes each byte as two nibbles, high nibble first. The register shifts left four bits
	 * with the nibble entering at the bottom, and the table entry selected by the four bits
	 * shifted out is xored in. The register starts at 0xFFFF and is masked to 16 bits after each
	 * step.
	 */
	private static short calcCrc(byte[] message, int offset, int length) {
		int crc = 0xffff;

		for (int i = offset; i < offset + length; i++) {
			// crc >> 12 is evaluated on the value before this line's shift, so the index is the
			// nibble being pushed out.
			crc = ((crc << 4) | ((message[i] >> 4) & 0xf)) ^ crcTable[crc >> 12];
			crc &= 0xffff;
			crc = ((crc << 4) | ((message[i] >> 0) & 0xf)) ^ crcTable[crc >> 12];
			crc &= 0xffff;
		}

		return (short) crc;
	}
	/**
	 * Parsed reply. GetData splits a raw frame into its header, length, command, status and
	 * payload, and GetValue interprets the payload of an OEM_READ reply according to the first
	 * register address in it.
	 */
	public class SLBDataCmdReturn
	{

		public int HeaderCode(){return headercode;}
		public int Status(){return status;}
		public int Command(){return command;}
		public int DataLength(){return datalength;}
		public byte[] Data(){return data;}

		/**
		 * Expects the payload to hold the 10-byte prefix, the 2-byte sub-command, then 6-byte
		 * records of a 2-byte address and a 4-byte value. The first address is therefore at
		 * data[12..13] and its value at data[14..17]. A non-zero status gives null.
		 */
		public Object GetValue() throws Exception
		{
			if (status != 0)
			{
				return null;
			}
			int address =((data[12])<<8|data[13]) ;

			ADDRESS AR;

			AR =  ADDRESS.valueOf(address);
			switch (AR)
			{
			// Walks 50 records and keeps the low three bytes of each value whose first byte is the
			// 0xA5 marker written by GetParamlistWriteBytes. For example, A5 0D F7 32 becomes
			// 915250, while an all-zero record is skipped.
			case FREQUENCY:
			{
				List<Integer> li = new ArrayList<Integer>();
				for (int i = 1; i <= 50; i++)
				{
					if ((data[14 + 6 *(i - 1)]&0xff) == 0xa5)
					{
						li.add(((data[15 + 6 *(i - 1)]&0xff) << 16 | (data[16 + 6 * (i - 1)]&0xff) << 8 | (data[17 + 6 * (i - 1)]&0xff)));
					}
				}
				Integer[] its = new Integer[li.size()] ;
				li.toArray(its);

				return its;
			}
			case SELECT_FILTER_DATA:
			{
				// Counts 6-byte records after the first 12 bytes; a 60-byte payload gives 8. The 4
				// value bytes of each record are joined into one hex string.
				int count = (data.length - 12)/6;

				List<Byte> lb = new ArrayList<Byte>();
				for(int i=1;i<=count;++i)
				{
					lb.add( data[14+6*(i-1)]);
					lb.add( data[15+6*(i-1)]);
					lb.add( data[16+6*(i-1)]);
					lb.add( data[17+6*(i-1)]);
				}
				Byte[] by = new Byte[lb.size()];
				byte[] by2 = new byte[lb.size()];
				lb.toArray(by);
				for(int i=0;i<by2.length;++i)
				{
					by2[i] = by[i];
				}
				return bytes_Hexstr(by2);
			}
			// Reverses the write encoding. A stored 0 comes back as -1, and anything else keeps
			// only its low byte, so 0x00010004 returns 4.
			case Q_VALUE:
			{
				int re = (data[14] << 24|data[15] << 16|data[16] << 8|(data[17] ));
				if (re == 0)
				{
					re = -1;
				}
				else
				{
					re = re & 0xFF;
				}
				return re;
			}
			// When bit 16 is set, bit 0 maps to 1 or 0; when bit 16 is clear, bit 0 maps to 3 or
			// 2. This is the inverse of the TARGET case in GetParamlistWriteBytes.
			case TARGET:
			{
				int valuei = (data[14] << 24 | data[15] << 16 | data[16] << 8 | data[17]);
				if((valuei&0x10000)!=0)
				{
					if((valuei&0x1)!=0)
					{
						valuei =1;
					}
					else
					{
						valuei = 0;
					}
				}
				else
				{
					if((valuei&0x1)!=0)//0000 0000 0000 0001
					{
						valuei = 3;
					}
					else
					{
						valuei = 2;
					}    	
				}
				return valuei;
			}
			// The low 16 bits of the first record give the name length. Name bytes then come four
			// per following record, skipping each record's 2-byte address: characters 0-3 are at
			// data[20..23], 4-7 at data[26..29], 8-11 at data[32..35] and 12-15 at data[38..41].
			case BLUE_NAME:
			{
				int len = ((data[16]&0xff) << 8 | data[17]&0xff);
				List<Byte> lb = new ArrayList<Byte>();
				for(int i=0;i<len;++i)
				{
					if(i>=0&&i<4)lb.add(data[20+i]);
					else if(i>=4&&i<8)lb.add(data[22+i]);
					else if(i>=8&&i<12)lb.add(data[24+i]);
					else if(i>=12&&i<16)lb.add(data[26+i]);
				}
				Byte[] by = new Byte[lb.size()];
				byte[] by2 = new byte[lb.size()];
				lb.toArray(by);
				for(int i=0;i<by2.length;++i)
				{
					by2[i] = by[i];
				}
				return by2;
			}
			// Every other register returns its 4-byte value as an int, with the top byte left
			// signed.
			default:
				return data[14] << 24 | (data[15]&0xff) << 16 | (data[16]&0xff) << 8 | (data[17]&0xff);
			}
		}
		private int headercode;
		/**
		 * Stays -1 until GetData runs, which GetValue and the status checks treat as a failure.
		 */
		private int status=-1;
		private int datalength;
		private int command;
		private byte[] cmdcrc;
		private byte[] data;

		/**
		 * Appends another reply's payload to this one; ParamGet uses it to merge the replies of a
		 * multi-chunk read. A null array on either side counts as empty.
		 */
		void AddData(byte[] adda)
		{
			List<Byte> lbs = new ArrayList<Byte>();
			if(data!=null)
				for (int i = 0; i < data.length; i++)
				{
					lbs.add(data[i]);
				}
			if(adda!=null)
				for (int i = 0; i < adda.length; i++)
				{
					lbs.add(adda[i]);
				}
			data=new byte[lbs.size()];
			for(int i=0;i<lbs.size();i++)
			{
				data[i]=lbs.get(i);
			}
		}

		/**
		 * Reply frame layout: [0] header, [1] payload length, [2] command, [3..4] status, payload
		 * from index 5, and the CRC read from the last two bytes of cmddata.
		 */
		public void GetData(byte[] cmddata)
		{
			cmdcrc=new byte[2];
			headercode = cmddata[0];
			datalength = cmddata[1]&0xff;
			command = cmddata[2];
			status = (cmddata[3]<<8)|cmddata[4];
			data=new byte[datalength];
			System.arraycopy(cmddata, 5, data, 0, datalength);
			cmdcrc[0]=cmddata[cmddata.length-2];
			cmdcrc[1]=cmddata[cmddata.length-1];
		}
		/**
		 * Variant for replies with a single status byte, so the payload starts at index 4.
		 */
		public void GetData_mt100(byte[] cmddata)
		{
			cmdcrc=new byte[2];
			headercode = cmddata[0];
			datalength = cmddata[1]&0xff;
			command = cmddata[2];
			status = (cmddata[3]);
			data=new byte[datalength];
			System.arraycopy(cmddata, 4, data, 0, datalength);
			cmdcrc[0]=cmddata[cmddata.length-2];
			cmdcrc[1]=cmddata[cmddata.length-1];
		}
	}

	/**
	 * Big-endian two-byte read; any other array length throws.
	 */
	private short ReverseToShort(byte[] data) throws Exception
	{
		if(data.length!=2)
		{
			throw new Exception("ReverseToShort");
		}
		return (short)((data[0]&0xFF)<<8|(data[1]&0xFF));
	}
	/**
	 * Big-endian read of 1 to 4 bytes, e.g. 0D F7 32 gives 0x0DF732. Empty or longer arrays throw.
	 */
	private int ReverseToInt(byte[] data) throws Exception
	{
		if(data.length>4||data.length<1)
		{
			throw new Exception("ReverseToInt");
		}
		int rval=0;
		for(int i=0;i<data.length;++i)
		{
			rval=rval|((data[i]&0xff)<<(((data.length-1)-i)*8));
		}
		return rval;
	}
	/**
	 * Requires exactly four bytes, read big-endian.
	 */
	private int BytesToInt(byte[] data) throws Exception{
		if(data.length!=4)
		{
			throw new Exception("BytesToInt");
		}
		return (data[0]&0xFF) << 24 | (data[1]&0xFF) << 16 | (data[2]&0xFF) << 8 | (data[3]&0xFF);
	}
	/**
	 * Reads four big-endian bytes at offset and throws when fewer than four remain.
	 */
	private int BytesToInt(byte[] data,int offset) throws Exception
	{
		if(data.length<4+offset)
		{
			throw new Exception("BytesToInt");
		}
		return (data[offset]&0xFF) << 24 | (data[offset + 1]&0xFF) << 16 | (data[offset + 2]&0xFF) << 8 | (data[offset + 3]&0xFF);
	}

	/**
	 * Decodes the metadata flag word that precedes tag entries. Each of the low 8 bits enables one
	 * field, and metadatalength totals the bytes those fields occupy, in the order SLBTaginfo
	 * reads them.
	 */
	private class SLBMetadataFlag
	{
		int metadataflag;
		boolean tagreadcount;
		boolean rssi;
		boolean antenaid;
		boolean frequency;
		boolean time;
		boolean rfu;
		boolean pro;
		boolean emd;
		int metadatalength;
		public int MetaDataLenth()
		{
			return metadatalength;
		}
		public boolean TagReadDataCount()
		{
			return tagreadcount;
		}
		public boolean Rssi()
		{
			return rssi;
		}
		public boolean AntennaID()
		{
			return antenaid;
		}
		public boolean Frequency()
		{
			return frequency;
		}
		public boolean Time()
		{
			return time;
		}
		public boolean RFU()
		{
			return rfu;
		}
		public boolean PRO()
		{
			return pro;
		}
		public boolean EMD()
		{
			return emd;
		}
		/**
		 * Field sizes by bit: 0 read count 1, 1 RSSI 1, 2 antenna 1, 3 frequency 3, 4 time 4, 5
		 * reserved 2, 6 protocol 1, 7 embedded-data length 2. For example, flag 0x0006 enables
		 * RSSI and antenna for a length of 2, and 0x00FF gives 15.
		 */
		private void Sign_MetaH()
		{
			int hbit = 1;
			metadatalength=0;
			for(int i=0;i<8;++i)
			{
				int bit=hbit<<i;
				int sign=metadataflag&bit;
				switch(i)
				{
				case 0:
				{
					if(sign>0)
					{
						this.tagreadcount=true;
						metadatalength+=1;
					}
					else
					{
						this.tagreadcount=false;
					}
					break;
				}
				case 1:
				{
					if(sign>0)
					{
						this.rssi=true;
						metadatalength+=1;
					}
					else
					{
						this.rssi=false;
					}
					break;
				}
				case 2:
				{
					if(sign>0)
					{
						this.antenaid=true;
						metadatalength+=1;
					}
					else
					{
						this.antenaid=false;
					}
					break;
				}
				case 3:
				{
					if(sign>0)
					{
						this.frequency=true;
						metadatalength+=3;
					}
					else
					{
						this.frequency=false;
					}
					break;
				}
				case 4:
				{
					if(sign>0)
					{
						this.time=true;
						metadatalength+=4;
					}
					else
					{
						this.time=false;
					}
					break;
				}
				case 5:
				{
					if(sign>0)
					{
						this.rfu=true;
						metadatalength+=2;
					}
					else
					{
						this.rfu=false;
					}
					break;
				}
				case 6:
				{
					if(sign>0)
					{
						this.pro=true;
						metadatalength+=1;
					}
					else
					{
						this.pro=false;
					}
					break;
				}
				case 7:
				{
					if(sign>0)
					{
						// Only the 2-byte length field of the embedded data is counted here. The
						// data itself varies, so the parsers add its length/8 bytes separately.
						this.emd=true;
						metadatalength+=2;
					}
					else
					{
						this.emd=false;
					}
					break;
				}
				}
			}
		}
		public SLBMetadataFlag(int mflag)
		{
			this.metadataflag=mflag;
			Sign_MetaH();
		}
		/**
		 * Takes the flag as two big-endian bytes.
		 */
		public SLBMetadataFlag(byte[] mflagbyte) throws Exception
		{
			this.metadataflag=ReverseToShort(mflagbyte);
			Sign_MetaH();
		}

		/**
		 * Re-encodes the flag big-endian, keeping only its low 16 bits.
		 */
		public byte[] To_CmdData()
		{
			byte[] mflagcmdata=new byte[2];
			mflagcmdata[1]=(byte)(metadataflag&0xff);
			mflagcmdata[0]=(byte)((metadataflag&0xff00)>>8);
			return mflagcmdata;
		}
		public Byte[] To_CmdData_Byte()
		{
			byte[] tempb = To_CmdData();
			Byte[] backb = new Byte[tempb.length];
			for(int i=0;i<tempb.length;++i)
			{
				backb[i]=tempb[i];
			}
			return backb;
		}
	}
	/**
	 * Raw metadata fields of one tag. An array field stays null, and a single-byte field stays 0,
	 * when its flag bit was clear.
	 */
	private class SLBTagMeta
	{
		public byte[] tagreadcountbyte;
		public byte rssi;
		public byte antennaid;
		public byte[] frequencybyte;
		public byte[] timebyte;
		public byte[] rfubyte;
		public byte[] probyte;
		public byte[] emdbyte;
		public SLBTagMeta()
		{

		}
		public SLBTagMeta(byte[] fre,byte[] tag,byte rsi,byte ant)
		{
			this.frequencybyte=fre;
			this.tagreadcountbyte=tag;
			this.rssi=rsi;
			this.antennaid=ant;
		}
	}
	/**
	 * One inventoried tag. The tag bytes are split into the PC (2 bytes), the EPC and the tag CRC
	 * (2 bytes), and the metadata fields are decoded in flag-bit order.
	 */
	public class SLBTaginfo
	{
		byte[] pcbyte;
		byte[] tagcrcbyte;
		int tagidlength;
		byte[] tagidbyte;
		SLBTagMeta slbtm;
		/**
		 * Returns an empty array when no embedded data was present.
		 */
		public byte[] EMD()
		{
			if(slbtm.emdbyte!=null)
			{
				return slbtm.emdbyte;
			}
			return new byte[0];
		}
		/**
		 * Returns 0 when the CRC bytes were not captured.
		 */
		public short CRC()
		{
			if(tagcrcbyte!=null)
				return (short)((tagcrcbyte[0]&0xFF)<<8|tagcrcbyte[1]&0xFF);
			return 0;
		}

		public short PC()
		{
			if(pcbyte!=null)
				return (short)((pcbyte[0]&0xFF)<<8|pcbyte[1]&0xFF);
			return 0;
		}
		public byte[] PCb()
		{
			return pcbyte;
		}
		public byte[] CRCb()
		{
			return tagcrcbyte;
		}
		/**
		 * Decodes the 3 frequency bytes big-endian, or returns 0 when the field was absent.
		 */
		public int Frequency() throws Exception
		{
			if(slbtm.frequencybyte!=null)
				return ReverseToInt(slbtm.frequencybyte);
			return 0;
		}
		public int AntennaId()
		{
			return (int)slbtm.antennaid;
		}
		public int Rssi()
		{
			return (int)slbtm.rssi;
		}
		public int EPCLength()
		{
			return tagidlength;
		}
		public byte[] EPC()
		{
			return tagidbyte;
		}
		/**
		 * Returns the count byte as a signed value, or 0 when the field was absent.
		 */
		public int TagReadCount()
		{
			if(slbtm.tagreadcountbyte!=null)
				return (int)slbtm.tagreadcountbyte[0];
			return 0;
		}
		public int Timestamp() throws Exception
		{
			if(slbtm.timebyte!=null)
				return ReverseToInt(slbtm.timebyte);
			return 0;
		}
		/**
		 * epc must hold pepclength bytes. For example, 16 bytes give a 2-byte PC, a 12-byte EPC
		 * and a 2-byte CRC; fewer than 4 makes the EPC array size negative, which Java rejects.
		 */
		public SLBTaginfo(byte[] epc,int pepclength)
		{
			slbtm=new SLBTagMeta();
			this.tagidlength=pepclength-4;
			this.pcbyte=new byte[2];
			System.arraycopy(epc, 0, this.pcbyte, 0, 2);
			this.tagidbyte=new byte[this.tagidlength];
			System.arraycopy(epc, 2, this.tagidbyte, 0, this.tagidlength);
			this.tagcrcbyte=new byte[2];
			System.arraycopy(epc, this.tagidlength+2, this.tagcrcbyte, 0, 2);
		}
		/**
		 * metadata must list the enabled fields in flag-bit order with no gaps. posion advances by
		 * each field's size as the fields are copied out.
		 */
		public SLBTaginfo(byte[] epc,int pepclength,byte[] metadata,SLBMetadataFlag metasign) throws Exception
		{
			slbtm=new SLBTagMeta();
			this.tagidlength=pepclength-4;
			this.pcbyte=new byte[2];
			System.arraycopy(epc, 0, this.pcbyte, 0, 2);
			this.tagidbyte=new byte[this.tagidlength];
			System.arraycopy(epc, 2, this.tagidbyte, 0, this.tagidlength);
			this.tagcrcbyte=new byte[2];
			System.arraycopy(epc, this.tagidlength+2, this.tagcrcbyte, 0, 2);

			int posion=0;
			if(metasign.TagReadDataCount())
			{
				this.slbtm.tagreadcountbyte=new byte[1];
				System.arraycopy(metadata, posion, this.slbtm.tagreadcountbyte, 0, 1);
				posion+=1;
			}
			if(metasign.Rssi())
			{
				this.slbtm.rssi=metadata[posion];
				posion+=1;
			}
			if(metasign.AntennaID())
			{
				// Only the low 4 bits of the antenna byte are kept.
				this.slbtm.antennaid=(byte)(metadata[posion]&0x0f);
				posion+=1;
			}
			if(metasign.Frequency())
			{
				this.slbtm.frequencybyte=new byte[3];
				System.arraycopy(metadata, posion, this.slbtm.frequencybyte, 0, 3);
				posion+=3;
			}
			if(metasign.Time())
			{
				this.slbtm.timebyte=new byte[4];
				System.arraycopy(metadata, posion, this.slbtm.timebyte, 0, 4);
				posion+=4;
			}
			if(metasign.RFU())
			{
				this.slbtm.rfubyte=new byte[2];
				System.arraycopy(metadata, posion, this.slbtm.rfubyte, 0, 2);
				posion+=2;
			}
			if(metasign.PRO())
			{
				this.slbtm.probyte=new byte[1];
				this.slbtm.probyte[0]=metadata[posion];
				posion+=1;
			}
			if(metasign.EMD())
			{
				byte[] emlb=new byte[2];
				System.arraycopy(metadata, posion, emlb, 0, 2);
				// The 2-byte value is a bit count, so 0x0040 means 64 bits and 8 bytes of embedded
				// data follow. A count below 8 leaves emdbyte null.
				int l=ReverseToShort(emlb)/8;
				posion+=2;
				if(l>0)
				{
					this.slbtm.emdbyte=new byte[l];
					System.arraycopy(metadata, posion, this.slbtm.emdbyte, 0, l);
				}
			}
		}
	}


	/**
	 * Raw metadata for the second layout, where the frequency takes four bytes and the read count
	 * two.
	 */
	public class R902TagMeta
	{
		public byte[] tagreadcountbyte;
		public byte rssi;
		public byte antennaid;
		public byte[] frequencybyte;

		public R902TagMeta(byte[] fre,byte[] tag,byte rsi,byte ant)
		{
			this.frequencybyte=fre;
			this.tagreadcountbyte=tag;
			this.rssi=rsi;
			this.antennaid=ant;
		}
		public R902TagMeta()
		{

		}
	}
	/**
	 * Uses a different bit assignment from SLBMetadataFlag: bit 3 frequency (4 bytes), bit 2
	 * antenna (1), bit 1 RSSI (1), bit 0 read count (2). Flag 0x000F gives 8 bytes.
	 */
	public class R902MetadataFlag
	{
		int metadataflag;
		boolean tagreadcount;
		boolean rssi;
		boolean antenaid;
		boolean frequency;
		int metadatalength;
		public int MetaDataLenth()
		{
			return metadatalength;
		}
		public boolean TagReadDataCount()
		{
			return tagreadcount;
		}
		public boolean Rssi()
		{
			return rssi;
		}
		public boolean AntennaID()
		{
			return antenaid;
		}
		public boolean Frequency()
		{
			return frequency;
		}
		private void Sign_MetaH()
		{
			int hbit = 8;
			metadatalength=0;
			for(int i=0;i<4;++i)
			{
				int bit=hbit>>i;
				int sign=metadataflag&bit;
				switch(i)
				{
				case 0:
				{
					if(sign>0)
					{
						this.frequency=true;
						metadatalength+=4;
					}
					else
					{
						this.frequency=false;
					}
					break;
				}
				case 1:
				{
					if(sign>0)
					{
						this.antenaid=true;
						metadatalength+=1;
					}
					else
					{
						this.antenaid=false;
					}
					break;
				}
				case 2:
				{
					if(sign>0)
					{
						this.rssi=true;
						metadatalength+=1;
					}
					else
					{
						this.rssi=false;
					}
					break;
				}
				case 3:
				{
					if(sign>0)
					{
						this.tagreadcount=true;
						metadatalength+=2;
					}
					else
					{
						this.tagreadcount=false;
					}
					break;
				}
				}
			}
		}
		public R902MetadataFlag(int mflag)
		{
			this.metadataflag=mflag;
			Sign_MetaH();
		}
		public R902MetadataFlag(byte[] mflagbyte) throws Exception
		{
			this.metadataflag=ReverseToShort(mflagbyte);
			Sign_MetaH();
		}

		public byte[] To_CmdData()
		{
			byte[] mflagcmdata=new byte[2];
			mflagcmdata[1]=(byte)(metadataflag&0xff);
			mflagcmdata[0]=(byte)((metadataflag&0xff00)>>8);
			return mflagcmdata;
		}
		public Byte[] To_CmdData_Byte()
		{
			byte[] tempb = To_CmdData();
			Byte[] backb = new Byte[tempb.length];
			for(int i=0;i<tempb.length;++i)
			{
				backb[i]=tempb[i];
			}
			return backb;
		}
	}
	/**
	 * Same tag-byte split as SLBTaginfo. The read count and frequency are converted to ints while
	 * the metadata is decoded.
	 */
	public class R902Taginfo
	{
		byte[] pcbyte;
		byte[] tagcrcbyte;
		int tagidlength;
		byte[] tagidbyte;
		R902TagMeta r902tm;
		int frequcency;
		int tagreadcount;
		public short CRC()
		{
			return (short)((tagcrcbyte[0]&0xFF)<<8|tagcrcbyte[1]&0xFF);
		}
		public short PC()
		{
			return (short)((pcbyte[0]&0xFF)<<8|pcbyte[1]&0xFF);
		}
		public int Frequency()
		{
			return frequcency;
		}
		public int AntennaId()
		{
			return (int)r902tm.antennaid;
		}
		public int Rssi()
		{
			return (int)r902tm.rssi;
		}
		public int EPCLength()
		{
			return tagidlength;
		}
		public byte[] EPC()
		{
			return tagidbyte;
		}
		public int TagReadCount()
		{
			return tagreadcount;
		}
		public R902Taginfo(byte[] epc,int pepclength)
		{
			r902tm=new R902TagMeta();
			this.tagidlength=pepclength-4;
			this.pcbyte=new byte[2];
			System.arraycopy(epc, 0, this.pcbyte, 0, 2);
			this.tagidbyte=new byte[this.tagidlength];
			System.arraycopy(epc, 2, this.tagidbyte, 0, this.tagidlength);
			this.tagcrcbyte=new byte[2];
			System.arraycopy(epc, this.tagidlength+2, this.tagcrcbyte, 0, 2);
		}
		/**
		 * Metadata is read as read count, RSSI, antenna, frequency, which is bit 0 upward, the
		 * reverse of the order in which Sign_MetaH walks the bits.
		 */
		public R902Taginfo(byte[] epc,int pepclength,byte[] metadata,R902MetadataFlag metasign) throws Exception
		{
			r902tm=new R902TagMeta();
			this.tagidlength=pepclength-4;
			this.pcbyte=new byte[2];
			System.arraycopy(epc, 0, this.pcbyte, 0, 2);
			this.tagidbyte=new byte[this.tagidlength];
			System.arraycopy(epc, 2, this.tagidbyte, 0, this.tagidlength);
			this.tagcrcbyte=new byte[2];
			System.arraycopy(epc, this.tagidlength+2, this.tagcrcbyte, 0, 2);

			int posion=0;

			if(metasign.TagReadDataCount())
			{
				this.r902tm.tagreadcountbyte=new byte[2];
				System.arraycopy(metadata, posion, this.r902tm.tagreadcountbyte, 0, 2);
				tagreadcount=ReverseToShort(this.r902tm.tagreadcountbyte);
				posion+=2;
			}
			if(metasign.Rssi())
			{
				this.r902tm.rssi=metadata[posion];
				posion+=1;
			}
			if(metasign.AntennaID())
			{
				this.r902tm.antennaid=metadata[posion];
				posion+=1;
			}
			if(metasign.Frequency())
			{

				this.r902tm.frequencybyte=new byte[4];
				System.arraycopy(metadata, posion, this.r902tm.frequencybyte, 0, 4);
				frequcency=ReverseToInt(r902tm.frequencybyte);
				posion+=4;

			}
		}
	}
	/**
	 * Inventory payload layout: [0..1] flag word, [2] sets sendlast when non-zero, [3] tag count,
	 * then for each tag its metadata, a 2-byte tag-byte length in bytes, and the tag bytes.
	 */
	public class R902TagsInvenInfo
	{
		R902Taginfo[] stag;
		boolean sendlast;
		R902MetadataFlag r902mf;
		/**
		 * Returns null for an index at or past the end of the tag list.
		 */
		public R902Taginfo getTag(int index)
		{
			if(index>=stag.length)
			{
				return null;
			}
			return stag[index];
		}
		public int Count()
		{
			return stag.length;
		}
		public boolean SendLast()
		{
			return sendlast;
		}
		public R902TagsInvenInfo(byte[] data) throws Exception
		{
			try
			{
				int posion=0;
				byte[] metabyte=new byte[2];
				System.arraycopy(data, posion, metabyte, 0, 2);
				posion+=2;
				r902mf=new R902MetadataFlag(metabyte);
				if(data[posion]==0x00)
				{
					sendlast=false;
				}
				else
				{
					sendlast=true;
				}
				posion+=1;
				stag=new R902Taginfo[(int)data[posion]];
				// A count of 0 leaves stag empty and skips the loop.
				if(stag.length>0)
				{
					posion+=1;
					byte[] metadata;
					byte[] epclength;
					byte[] epc;
					for(int i=0;i<stag.length;++i)
					{
						metadata=new byte[r902mf.MetaDataLenth()];
						System.arraycopy(data, posion, metadata, 0, metadata.length);
						posion+=metadata.length;
						epclength=new byte[2];
						System.arraycopy(data, posion, epclength, 0, 2);
						posion+=2;
						epc=new byte[ReverseToShort(epclength)];
						System.arraycopy(data, posion, epc, 0, epc.length);

						this.stag[i]=new R902Taginfo(epc,epc.length,metadata,r902mf);
						posion+=epc.length;
					}
				}
			}
			catch(Exception ex)
			{
				throw ex;
			}
		}
	}
	/**
	 * Unboxes a list that must contain only Byte elements. Any other element raises
	 * ClassCastException, and a null one NullPointerException.
	 */
	public static byte[] CollectionTobyteArray(List list)
	{
		Iterator itor = list.iterator();
		byte[] backdata=new byte[list.size()];
		int i=0;
		while(itor.hasNext())
		{
			backdata[i++] = (Byte)itor.next();
		}
		return backdata;
	}
	/**
	 * Decodes a read reply whose byte [2] selects the layout: 0 means a list of tags, and any
	 * other value means one tag with memory data.
	 */
	public class SLBTagsInvenInfo
	{
		SLBTaginfo[] stag;
		boolean sendlast;
		SLBMetadataFlag slbmf;
		int readoption;
		int readaddress;
		int readlen;
		byte[] readpc;
		byte[] readepc;
		byte[] readdata;

		public int ReadOption()
		{
			return readoption;
		}
		public byte[] ReadPc()
		{
			return readpc;
		}
		public byte[] ReadEpc()
		{
			return readepc;
		}
		public byte[] ReadData()
		{
			return readdata;
		}

		public int Count()
		{
			return stag.length;
		}
		public SLBTaginfo getTag(int index)
		{
			if(index>=stag.length)
			{
				return null;
			}
			return stag[index];
		}

		public SLBTagsInvenInfo(byte[] data) throws Exception
		{
			try
			{
				int posion=0;
				byte[] metabyte=new byte[2];
				System.arraycopy(data, posion, metabyte, 0, 2);
				posion+=2;
				slbmf=new SLBMetadataFlag(metabyte);

				readoption=data[posion];	

				// Option-0 layout: [3] tag count, then for each tag its metadata (plus embedded
				// data), a 2-byte length in bits, and the tag bytes.
				if(readoption==0)
				{
					posion+=1;
					stag=new SLBTaginfo[data[posion]];
					if(stag.length>0)
					{
						posion+=1;
						byte[] metadata;
						byte[] epclength;
						byte[] epc;
						for(int i=0;i<stag.length;++i)
						{
							int emdlen=0;
							// The embedded-data bit count sits in the last two bytes of the fixed
							// metadata, because that field is last in bit order. It can therefore
							// be read before the variable-size metadata array is allocated.
							if(this.slbmf.emd)
							{
								byte[] emdlength = new byte[2];
								System.arraycopy(data, posion+slbmf.metadatalength-2, emdlength, 0, 2);
								emdlen=ReverseToShort(emdlength);
							}
							metadata=new byte[slbmf.MetaDataLenth()+emdlen/8];
							System.arraycopy(data, posion, metadata, 0, metadata.length);
							posion+=metadata.length;
							epclength=new byte[2];
							System.arraycopy(data, posion, epclength, 0, 2);
							posion+=2;
							// Converts the bit length to bytes. For example, 128 bits give
							// (128-32)/8+4 = 16 bytes: the PC, 12 EPC bytes and the CRC.
							epc=new byte[(((int)ReverseToShort(epclength)-32)/8+4)];
							System.arraycopy(data, posion, epc, 0, epc.length);
							this.stag[i]=new SLBTaginfo(epc,epc.length,metadata,slbmf);
							posion+=epc.length;
						}
					}
				}
				else
				{
					// Other layout: [3..6] memory address, [7] length in 16-bit words, [8] tag
					// count, then metadata, a 1-byte length of PC plus EPC, the PC, the EPC and
					// readlen*2 data bytes. Only the first tag's fields are kept, and the stag
					// entries stay null.
					int datapos=3;
					readaddress=BytesToInt(data, datapos);
					datapos+=4;
					readlen=(int)data[datapos];
					datapos+=1;
					stag=new SLBTaginfo[(int)data[datapos++]];
					if(stag.length>0)
					{
						int postion=datapos;
						byte[] metadata=new byte[slbmf.MetaDataLenth()];
						System.arraycopy(data, postion, metadata, 0, metadata.length);
						postion+=metadata.length;

						byte epclength=data[postion];
						postion+=1;

						readpc=new byte[2];
						readepc=new byte[epclength-2];
						System.arraycopy(data, postion,readpc,0 ,2);
						postion+=2;
						System.arraycopy(data, postion, readepc, 0,readepc.length);
						postion+=readepc.length;

						readdata=new byte[readlen*2];
						System.arraycopy(data, postion, readdata, 0,readlen*2);

					}
				}

			}
			catch(Exception ex)
			{
				throw ex;
			}
		}
	}

	/**
	 * Result of one pass over continuous-read traffic: the tags collected, the sub-command
	 * acknowledged, and heartbeat and error flags. Errors are stored in isex and rex instead of
	 * being thrown, so callers must check isex.
	 */
	public class RevdQuicklyInfo
	{
		SLBTaginfo[] stag;
		SLBMetadataFlag slbmf;
		short subcmd;
		boolean isstarted;
		boolean isstopped;
		boolean heartbeat;
		boolean istaginfo;
		boolean isex;
		Exception rex;
		public int Count()
		{
			if(stag==null||stag.length==0)
			{
				return 0;
			}
			return stag.length;
		}

		public SLBTaginfo getTag(int index)
		{
			if(stag==null)
			{
				return null;
			}
			if(index>=stag.length)
			{
				return null;
			}
			return stag[index];
		}



		/**
		 * Classifies a bare payload. If it starts with the sub-command prefix, the 2-byte code
		 * after the 10 prefix bytes is read. If it starts with 0x58 0x54 0x53 0x4A, heartbeat is
		 * set. Otherwise it is one tag record: a flag word, metadata, a 1-byte tag-byte length and
		 * the tag bytes.
		 */
		public RevdQuicklyInfo(byte[] data) throws Exception
		{
			try
			{
				int posion=0;
				this.isex=false;
				heartbeat=false;
				istaginfo=false;
				if(data[posion]==0x4D&&data[posion+1]==0x6F&&data[posion+2]==0x64&&data[posion+3]==0x75)
				{
					posion+=10;
					subcmd=(short)((data[posion] & 0xFF)<<8|data[posion+1]);
					posion+=2;
				}
				else if(data[posion]==0x58&&data[posion+1]==0x54&&data[posion+2]==0x53&&data[posion+3]==0x4A)
				{
					heartbeat=true;
				}
				else
				{
					this.istaginfo=true;
					byte[] metabyte=new byte[2];
					System.arraycopy(data, posion, metabyte, 0, 2);
					posion+=2;
					slbmf=new SLBMetadataFlag(metabyte);

					stag=new SLBTaginfo[1];
					if(stag.length>0)
					{
						byte[] metadata;
						byte epclength;
						byte[] epc;
						for(int i=0;i<stag.length;++i)
						{
							int emdlen=0;
							if(this.slbmf.emd)
							{
								byte[] emdlength = new byte[2];
								System.arraycopy(data, posion+slbmf.metadatalength-2, emdlength, 0, 2);
								emdlen=ReverseToShort(emdlength);
							}
							metadata=new byte[slbmf.MetaDataLenth()+emdlen/8];
							System.arraycopy(data, posion, metadata, 0, metadata.length);
							posion+=metadata.length;
							epclength=data[posion];
							posion+=1;
							epc=new byte[epclength];
							System.arraycopy(data, posion, epc, 0, epc.length);
							this.stag[i]=new SLBTaginfo(epc, epc.length,metadata,slbmf);
							posion+=epc.length;
						}
					}
				}
			}
			catch(Exception ex)
			{
				this.isex=true;
				this.rex=ex;
			}
		}
		/**
		 * start is the index of the frame's length byte. The CRC covers the length, opcode, status
		 * and datalen payload bytes (datalen+4 in all) and sits in the two following bytes, high
		 * byte first.
		 */
		private void CrcCheck(SerialReader.Message qm, int start, int datalen) throws Exception
		{
			int crc = calcCrc(qm.data, start, datalen + 4);
			if (((byte)(qm.data[start + datalen + 4] & 0xFF) != (byte) ((crc >> 8) & 0xFF)
					|| (byte)(qm.data[start + datalen + 5] & 0xFF) != (byte) (crc & 0xFF)))
			{
				LogD.LOGD("crc failed pos :"+start +" len:"+(datalen + 7)+" check data:"+ bytes_Hexstr(qm.data,start-1,(datalen + 7)));
				throw new ReaderCommException(
						String.format("failed crc check.  Message crc 0x%X%X data crc 0x%X%X",
								qm.data[start + datalen + 4],
								qm.data[start + datalen + 5],
								(crc >> 8) & 0xFF,
								crc & 0xFF));

			}
		}
		/**
		 * Parses as many complete frames as qm holds, starting at qm.readIndex, and compacts the
		 * buffer so that an incomplete trailing frame is kept for the next call. Each frame is a
		 * sub-command acknowledgement, a heartbeat or one tag.
		 */
		public RevdQuicklyInfo(SerialReader.Message qm) throws ReaderException
		{
			List<SLBTaginfo> liststaginfo=new ArrayList<SLBTaginfo>();
			int pos=qm.readIndex;
			LogD.LOGD("readindex:"+qm.readIndex+"  writeIndex:"+qm.writeIndex);
			this.isex=false;
			heartbeat=false;
			istaginfo=false;
			try
			{
				while(pos<qm.writeIndex)
				{
					String mesd="st pos:"+pos;
					boolean sofFound = false;
					// Resynchronises: if pos is not on a 0xFF header, skips forward to the next
					// one and moves qm.readIndex with it.
					if (((byte) (qm.data[pos] & 0xFF)) == (byte) 0xFF) {
						sofFound = true;
					}
					else
					{
						for(int i=pos+1;i<qm.writeIndex;++i)
						{
							if(qm.data[i]==(byte) 0xFF)
							{
								qm.readIndex=i;
								pos=i;
								sofFound = true;
								LogD.LOGD("FF is not first,pos is "+pos+" but at:"+i);
								break;
							}
						}
					}

					// No header in the rest of the buffer. In tolerant mode (ErrisAllowdata_v),
					// while qm.ErrisOverAllow() is false, the buffer is discarded quietly;
					// otherwise an exception is thrown.
					if (!sofFound) {
						if(qm.ErrisAllowdata_v)
						{
							if(!qm.ErrisOverAllow())
							{
								qm.writeIndex=0;
								qm.readIndex=0;
								LogD.LOGD("errdata pass no sof found" );
								return;
							}
							else
							{
								LogD.LOGD("errdata too many 1++++++++++++");
							}
						}
						// al sums the whole buffer from index 0, so an all-zero buffer produces a
						// different message from one that holds data.
						int al=0;
						for(int i=0;i<qm.writeIndex;++i)
						{
							al+=qm.data[i]&0xff;
						}
						mesd+="="+Functional.byte_HexString(qm.data[pos]);
						LogD.LOGD(mesd+" "+"sofFound not");
						if(al==0)
						{
							throw new ReaderCommException(String.format("blue set happend error，reboot"));
						}
						throw new ReaderCommException(String.format("No FF Found"));
					}
					// After these steps crcstart points at the length byte and pos at the opcode.
					// goon marks that the header or the length byte was the last byte in the
					// buffer.
					boolean goon=false;
					int crcstart=0;
					int datalen=0;
					if(pos<qm.writeIndex)
						pos++;
					else
						goon=true;
					if(pos<qm.writeIndex)
					{
						crcstart=pos;
						datalen = qm.data[pos++] & 0xFF;
					}
					else
					{
						goon=true;
					}
					// A frame needs 7+datalen bytes from its header at pos-2. For example, with
					// writeIndex 20, header at 15 and datalen 10: 17 > 20-17+2 = 5, so the frame
					// is incomplete. Unless qm.timeout has passed since qm.start, the tags found
					// so far are published and the partial frame is kept for later.
					if (7 + datalen > qm.writeIndex - pos+2||goon) {
						if ((System.currentTimeMillis() - qm.start) > qm.timeout) {
							LogD.LOGD("length not enough and time out");
							throw new ReaderException("length not enough and time out");
						}
						if(istaginfo)
						{
							this.stag=new SLBTaginfo[liststaginfo.size()];
							liststaginfo.toArray(this.stag);
							LogD.LOGD("get tag:"+stag.length);
						}

						// pos greater than 2 means the header is not already at index 0. In the
						// example above, 5 bytes move from index 15 to index 0 and writeIndex
						// becomes 5.
						if(pos>2)
						{
							System.arraycopy(qm.data, pos-2, qm.data, 0, qm.writeIndex-pos+2);
							qm.readIndex=0;
							qm.writeIndex=qm.writeIndex-pos+2;
							LogD.LOGD("move rest bytes first rdx:"+qm.readIndex+"  wdx:"+qm.writeIndex+" "+bytes_Hexstr(qm.data,0,qm.writeIndex));
						}
						return;
					}
					int opcode = (qm.data[pos++] & 0xFF);
					// Tolerant mode checks the CRC before the status. On a mismatch it skips the
					// frame instead of failing, as long as qm.ErrisOverAllow() stays false.
					if(qm.ErrisAllowdata_v)
					{
						boolean Errisexsff_v=false;
						int nextff=0;
						boolean Errisexsop_v=false;
						// A 0xFF followed two bytes later by 0xAA looks like a further frame
						// header with opcode 0xAA inside this frame, and it becomes the point
						// where parsing resumes.
						for(int i=crcstart+1;i<datalen + 7+crcstart;++i)
						{
							if((qm.data[i]&0xff)==0xff&&(i+2<datalen + 7+crcstart&&(qm.data[i+2]&0xff)==0xaa))
							{
								Errisexsff_v=true;
								nextff=i;
								Errisexsop_v=true;
								break;
							}
						}
						try
						{
							CrcCheck(qm,crcstart,datalen);
						}
						catch(Exception ex)
						{
							if(!qm.ErrisOverAllow())
							{
								if(Errisexsff_v&&Errisexsop_v)
								{
									pos=nextff;
									LogD.LOGD("pass the errdata1:"+bytes_Hexstr(qm.data,crcstart-1,nextff-crcstart+1)+" and go on");
									continue;
								}
								else
								{
									// pos is crcstart+2 here, so adding datalen+4 lands on
									// crcstart+datalen+6, the byte after this frame's CRC.
									pos+=(datalen+4);
									LogD.LOGD("pass the errdata2:"+bytes_Hexstr(qm.data,crcstart-1,pos-crcstart+1)+" and go on");
									continue;
								}
							}
							else
							{
								LogD.LOGD("errdata too many 2++++++++++++++");
								throw ex;
							}
						}
					}
					// Any non-zero status ends the pass with an exception, and 0x7Fxx values are
					// raised as fatal.
					int status = qm.getu16at(pos);
					pos += 2;
					if (opcode != SLBCmdCodeE.SLRMO_OP.value() && status != 0) {
						throw new ReaderCodeException(status);
					}
					if((status&0x7F00)==0x7F00)
					{
						LogD.LOGD("7FXX 7FXX "+"pos:"+(pos-2)+"="+String.format("%x", status));
						throw new ReaderFatalException(String.format("Reader assert 0x%x", status));
					}
					if (status != 0) {
						LogD.LOGD("!TM_SUCCESS "+"pos:"+(pos-2)+"="+String.format("%x", status));
						throw new ReaderCodeException(status);
					}

					// Sub-command acknowledgement: skip the 10-byte prefix, read the 2-byte code,
					// then skip the byte sum and the end byte.
					if(qm.data[0 + pos]==0x4D&&qm.data[1 + pos]==0x6F&&qm.data[2 + pos]==0x64&&qm.data[3 + pos]==0x75)
					{
						pos+=10;
						subcmd=(short)((qm.data[pos] & 0xFF)<<8|qm.data[pos+1]);
						pos+=2;
						pos+=2;
						if(!qm.ErrisAllowdata_v)CrcCheck(qm,crcstart,datalen);

						// isstarted and isstopped are only ever set in this object, never cleared.
						if((subcmd&0xffff)==SLBSUBCmdCodeE.QuicklyRead.p_v)
						{
							isstarted=true;
						}
						else if((subcmd&0xffff)==SLBSUBCmdCodeE.QuicklyStop.p_v)
						{
							isstopped=true;
						}
					}
					else if(qm.data[0 + pos]==0x58&&qm.data[1 + pos]==0x54&&qm.data[2 + pos]==0x53 &&qm.data[3 + pos]==0x4A)
					{
						// A heartbeat advances pos by eight bytes after the status.
						heartbeat=true;
						pos +=4;
						pos +=2;
						if((qm.data[pos-2]&0x70)==0)
						{
							pos+=0;
						}
						else
						{
							pos+=0;
						}
						pos +=2;
						if(!qm.ErrisAllowdata_v)CrcCheck(qm,crcstart,datalen);
					}
					else 
					{
						// Tag frame: a flag word, metadata with any embedded data, a 1-byte
						// tag-byte length, the tag bytes, then the frame CRC.
						byte[] metabyte=new byte[2];
						System.arraycopy(qm.data, pos, metabyte, 0, 2);
						pos+=2;
						slbmf=new SLBMetadataFlag(metabyte);
						int emdlen=0;
						if(this.slbmf.emd)
						{
							byte[] emdlength = new byte[2];
							System.arraycopy(qm.data, pos+slbmf.metadatalength-2, emdlength, 0, 2);
							emdlen=ReverseToShort(emdlength);
						}
						byte[] metadata=new byte[slbmf.MetaDataLenth()+emdlen/8];
						System.arraycopy(qm.data, pos, metadata, 0, metadata.length);
						pos+=metadata.length;
						// If the buffer ends inside the metadata or the tag bytes, the loop stops.
						// This tag is not added, and the reset after the loop drops its bytes.
						if(pos>=qm.writeIndex)
						{
							break;
						}
						byte epclength=qm.data[pos++];
						byte[] epc=new byte[epclength];
						System.arraycopy(qm.data, pos, epc, 0, epc.length);
						SLBTaginfo stagtemp=new SLBTaginfo(epc,epc.length,metadata,slbmf);
						pos+=epc.length;
						if(pos>=qm.writeIndex)
						{
							break;
						}
						// Steps over the 2-byte frame CRC. In strict mode the CRC is checked here,
						// after the tag is decoded but before it is kept.
						pos+=2;//crc
						if(!qm.ErrisAllowdata_v)CrcCheck(qm,crcstart,datalen);

						liststaginfo.add(stagtemp);
						this.istaginfo=true;
					}

				}
				// A fully consumed buffer resets both cursors; otherwise readIndex is left at the
				// first unparsed byte.
				if(pos>=qm.writeIndex)
				{
					qm.writeIndex=0;
					qm.readIndex=0;
				}
				else
				{
					qm.readIndex=pos;
					qm.writeIndex-=qm.readIndex;
				}

				this.stag=new SLBTaginfo[liststaginfo.size()];
				liststaginfo.toArray(this.stag);
				LogD.LOGD("ok tag:"+stag.length);
			}
			catch(ReaderException ex)
			{
				// Cursors are recovered according to the message text: a CRC failure leaves
				// readIndex at the failing position, and a timeout discards the buffer. Tags
				// parsed before the error are still published.
				LogD.LOGD("A1-- "+ex.getMessage());
				if(ex.getMessage().contains("failed crc check"))
				{
					qm.readIndex=pos;
				}
				if(ex.getMessage().contains("length not enough"))
				{
					qm.writeIndex=0;
					qm.readIndex=0;
				}
				if(istaginfo)
				{
					this.stag=new SLBTaginfo[liststaginfo.size()];
					liststaginfo.toArray(this.stag);
				}
				LogD.LOGD_long("revd data:"+bytes_Hexstr(qm.data,0,qm.writeIndex));
				this.isex=true;
				this.rex=ex;
			}
			catch(Exception ex)
			{
				StackTraceElement[] ste = ex.getStackTrace(); 
				String str=" ";
				for(int i=0;i<ste.length;i++) { 
					str+=ste[i].toString()+"\r\n"; 
				} 
				LogD.LOGD("A2-- "+ex.getMessage()+str);
				LogD.LOGD_long("revd data:"+bytes_Hexstr(qm.data,0,qm.writeIndex));
				this.isex=true;
				this.rex=ex;	
			}
		}

		private Exception ReaderException(String string)
		{
			return null;
		}
	}

	/**
	 * Two hex digits per byte, in either case. An odd trailing digit is ignored, and a non-hex
	 * pair raises "Data Format error"; "0A1b" gives 0x0A, 0x1B.
	 */
	public final byte[] hexstr_Bytes(String hexStr) throws Exception {
		byte[] baKeyword = new byte[hexStr.length() / 2];
		for (int i = 0; i < baKeyword.length; i++) {
			try {
				baKeyword[i] = (byte) (0xff & Integer.parseInt(hexStr.substring(
						i * 2, i * 2 + 2), 16));
			} catch (Exception e) {
				throw new Exception("Data Format error");
			}
		}
		return baKeyword;
	}


	/**
	 * Upper-case, two digits per byte, no separator: {0x0A, 0xFF} gives "0AFF".
	 */
	public final String bytes_Hexstr(byte[] bArray) {
		StringBuffer sb = new StringBuffer(bArray.length);
		String sTemp;
		for (int i = 0; i < bArray.length; i++) {
			sTemp = Integer.toHexString(0xFF & bArray[i]);
			if (sTemp.length() < 2)
				sb.append(0);
			sb.append(sTemp.toUpperCase());
		}
		return sb.toString();
	}

	/**
	 * Formats len bytes from st, and returns an empty string when len exceeds the array length.
	 */
	public final String bytes_Hexstr(byte[] bArray,int st,int len) {
		if(len>bArray.length)
		{
			return "";
		}
		StringBuffer sb = new StringBuffer(len);
		String sTemp;
		for (int i = st; i < st+len; i++) {
			sTemp = Integer.toHexString(0xFF & bArray[i]);
			if (sTemp.length() < 2)
				sb.append(0);
			sb.append(sTemp.toUpperCase());
		}
		return sb.toString();
	}
	/**
	 * Big-endian: 0x0DF732 gives 00 0D F7 32.
	 */
	private byte[] IntToByteArray(int i) {
		byte[] result = new byte[4];
		result[0] = (byte) ((i >> 24) & 0xFF);
		result[1] = (byte) ((i >> 16) & 0xFF);
		result[2] = (byte) ((i >> 8) & 0xFF);
		result[3] = (byte) (i & 0xFF);
		return result;
	}
	//set parm
	private final int maxregister= 10;
	/**
	 * Turns ParamList into the OEM_WRITE payload. Each record is a 2-byte address and a 4-byte
	 * big-endian value, and the list is split into 60-byte chunks (10 whole records) plus a
	 * shorter remainder. Each chunk becomes one command.
	 */
	private List<Byte[]> GetParamlistWriteBytes() throws Exception
	{
		List<Byte[]> Lbarr=new ArrayList<Byte[]>();
		List<Byte> lb = new ArrayList<Byte>();
		if (ParamList.size() > 0)
		{
			Set<Map.Entry<ADDRESS, String>> sas = ParamList.entrySet();
			ADDRESS AR;
			String valuestr;
			Iterator<Map.Entry<ADDRESS, String>> ias = sas.iterator();
			while (ias.hasNext())
			{   
				AR = ias.next().getKey();
				// The string is the value to write, and its format depends on the register.
				valuestr = ParamList.get(AR);

				lb.add((byte)((AR.value() & 0xFF00) >> 8));
				lb.add((byte)(AR.value() & 0xFF));
				int valuei = 0;
				byte[] valuebytes;

				switch (AR)
				{
				// Values are separated by commas, or by spaces when no comma is present. The
				// method always emits 50 records at FREQUENCY+0..49: used slots carry 0xA5 above a
				// 24-bit value, and missing ones are all zero. For example, "915250" yields A5 0D
				// F7 32 at 0x0413 and zeros from 0x0414 on, 300 bytes in five chunks.
				case FREQUENCY:
				{
					String spi=" ";
					if(valuestr.contains(","))
						spi=",";
					String[] temp = valuestr.split(spi);

					valuei = Integer.parseInt(temp[0]);
					valuebytes = IntToByteArray(valuei);
					valuebytes[0] = (byte)0xa5;
					for (int i = 0; i < valuebytes.length; ++i)
					{
						lb.add(valuebytes[i]);
					}

					for (int i = 1; i < 50; ++i)
					{
						lb.add((byte) (((AR.value() + i) & 0xFF00) >> 8));
						lb.add((byte) ((AR.value() + i) & 0xFF));
						valuei = 0;
						if (i < temp.length)
						{
							valuei = Integer.parseInt(temp[i]);
						}
						valuebytes = IntToByteArray(valuei);
						if (valuei != 0)
						{
							valuebytes[0] = (byte)0xa5;
						}

						for (int j = 0; j < valuebytes.length; ++j)
						{
							lb.add(valuebytes[j]);
						}
					}
					break;
				}
				// The hex string is padded with '0' to a multiple of 8 digits and emitted 4 bytes
				// per record. The first record uses SELECT_FILTER_DATA and every later one the
				// address just above it; "ABC" becomes ABC00000, one record.
				case SELECT_FILTER_DATA:
				{

					if ((valuestr.length()) % 8 != 0)
					{
						int l = 8 - (valuestr.length()) % 8;
						for (int i = 0; i < l; ++i)
						{
							valuestr += "0";
						}
					}

					byte[] tempbyte = hexstr_Bytes(valuestr);

					for (int i = 0; i < (tempbyte.length / 4); ++i)
					{
						if (i != 0)
						{
							lb.add((byte) (((AR.value() + 1) & 0xFF00) >> 8));
							lb.add((byte) ((AR.value() + 1) & 0xFF));
						}

						lb.add(tempbyte[i * 4]);
						lb.add(tempbyte[i * 4 + 1]);
						lb.add(tempbyte[i * 4 + 2]);
						lb.add(tempbyte[i * 4 + 3]);
					}
					break;
				}
				// -1 is stored as 0, and any other value gets bit 16 set, so 4 becomes 0x00010004.
				// GetValue reverses this.
				case Q_VALUE:
				{
					valuei = Integer.parseInt(valuestr);
					if (valuei == -1)
					{
						valuei = 0;
					}
					else
					{
						valuei = valuei | 0x10000;
					}

					valuebytes = IntToByteArray(valuei);

					for (int i = 0; i < valuebytes.length; ++i)
					{
						lb.add(valuebytes[i]);
					}
					break;
				}
				// Inputs 0 to 3 map to 0x10000, 0x10001, 0 and 1; any other number is written
				// unchanged.
				case TARGET:
				{
					valuei = Integer.parseInt(valuestr);
					if (valuei == 0)
					{
						valuei = 0x10000;
					}
					else if (valuei == 1)
					{
						valuei = 0x10001;
					}
					else if (valuei == 2)
					{
						valuei = 0;
					}
					else if (valuei == 3)
					{
						valuei = 0x0001;
					}

					valuebytes = IntToByteArray(valuei);

					for (int i = 0; i < valuebytes.length; ++i)
					{
						lb.add(valuebytes[i]);
					}
					break;
				}
				// A header record at BLUE_NAME holds 0xA5A5 above the name length. The name, cut
				// to 16 characters, is padded to a multiple of 4 by repeating its own leading
				// characters and sent 4 characters per record from BLUE_NAME+1, each reduced to
				// its low 8 bits. "ABCDEF" gives header 0xA5A50006 and ABCDEFAB in records 0x0501
				// and 0x0502.
				case BLUE_NAME:
				{
					valuei = 0xa5a50000;
					valuei = valuei | valuestr.length();
					valuebytes = IntToByteArray(valuei);

					for (int i = 0; i < valuebytes.length; ++i)
					{
						lb.add(valuebytes[i]);
					}

					if(valuestr.length()>16)
					{
						valuestr=valuestr.substring(0,16);
					}

					if (valuestr.length() % 4 != 0)
					{
						valuestr += (valuestr + valuestr + valuestr).substring(0, 4 - valuestr.length() % 4);
					}
					int forc = valuestr.length() / 4;

					for (int i = 0; i < forc; ++i)
					{
						lb.add((byte)((((AR.value() + 1) + i) & 0xFF00) >> 8));
						lb.add((byte)(((AR.value() + 1) + i) & 0xFF));

						for (int j = 0; j < 4; ++j)
						{
							int m = valuestr.charAt(i * 4 + j);
							lb.add((byte) Integer.parseInt(Integer.toHexString(0xFF & m), 16));
						}
					}
					break;
				}
				// Plain registers take a decimal integer string, written as a 4-byte big-endian
				// value. A non-numeric string throws NumberFormatException.
				case APP_SIGN:
				case WORK_MODE:
				case TIMEOUT:
				case SELECT_OPTION:
				case SELECT_ADDRESS:
				case SELECT_LENGTH:
				case POWER:
				case REGION:
				case HIGH_RSSI:
				case SESSION:
				case SENDTIME:
				case READ_BANK:
				case READ_ADDRESS:
				case READ_LENGTH:
				case READ_PASSWORD:
				case READ_MODE:
				case XBUPDA:
				case RFU:
				{
					valuei = Integer.parseInt(valuestr);
					valuebytes = IntToByteArray(valuei);

					for (int i = 0; i < valuebytes.length; ++i)
					{
						lb.add(valuebytes[i]);
					}
					break;
				}

				}
			}
		}
		Byte[] by = new Byte[lb.size()];
		lb.toArray(by);
		// cc full chunks plus one remainder chunk: 300 bytes give five 60-byte chunks, and 100
		// bytes give 60 and 40. An empty ParamList yields an empty list, so the callers send
		// nothing.
		int cc = by.length / 60;
		Byte[] by2=null;
		for(int i=0;i<cc;++i)
		{
			by2 = new Byte[60];
			System.arraycopy(by, i*60, by2, 0, 60);
			Lbarr.add(by2);
		}
		if(by.length%60!=0)
		{
			int rest =by.length%60;
			by2 = new Byte[rest];
			System.arraycopy(by,by.length- rest, by2, 0, rest);
			Lbarr.add(by2);
		}
		return Lbarr;
	}
	/**
	 * Reads one reply into m.data. It polls in 20 ms steps until timeout ms pass, reading 7 bytes
	 * each time until a 0xFF header appears, then reads the remaining length bytes at index 7. It
	 * checks the CRC, the opcode and the status, then points readIndex at the payload. Being
	 * synchronized, it serialises receptions on one instance.
	 */
	private synchronized void receiveMessage(int timeout, Message_bt m, int opCode) throws ReaderException {
		boolean sofFound = false;
		long enterTime = System.currentTimeMillis();

		while (System.currentTimeMillis() - enterTime < timeout) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try
			{
			comm.Comm_Read(m.data, 0, 7);
			}
			catch(CommunicationException e1)
			{
				throw new ReaderCommException(e1.GetMessage());
			}
			Log.d("honRfid", "FirmwareLoad_5300 bytes_Hexstr dataA:"+String.format("%02x", (byte) (m.data[0] & 0xFF)));
			if (((byte) (m.data[0] & 0xFF)) == (byte) 0xFF) {
				sofFound = true;
				break;
			} else {
				int i = 0;
				// If the header is at index i (1 to 5), the 7-i bytes from it move to the front
				// and i more bytes are read, so the first 7 bytes again start with the header.
				// Otherwise the 7 bytes are dropped and another read is tried.
				for (i = 1; i < 6; i++) {
					Log.e("honRfid", "FirmwareLoad_5300 bytes_Hexstr data:"+String.format("%02x", m.data[i]));
					if (m.data[i] == (byte) 0xFF) {
						break;
					}
				}

				if (i >= 6) {
					continue;
				}
				sofFound = true;
				int sofPosition = i;

				// Move the remaining stuff in the buffer to the start of the
				// buffer
				System.arraycopy(m.data, sofPosition, m.data, 0, 7 - sofPosition);

				try {
					comm.Comm_Read(m.data, 7 - sofPosition, sofPosition);
				} catch (CommunicationException e) {
					throw new ReaderCommException(e.GetMessage());
				}
				break;
			}
		}

		// Timing out without a header clears the link's pending input before failing.
		if (!sofFound) {
			comm.Comm_Clear();
			throw new ReaderCommException(String.format("No FF Found"));
		}

		int len = m.data[1] & 0xFF;
		if (len != 0) {
			try {
				comm.Comm_Read(m.data, 7, len);
			} catch (CommunicationException e) {
				throw new ReaderCommException(e.GetMessage());
			}
		}

		// The CRC covers the length, opcode, status and payload (len+4 bytes from index 1) and is
		// compared with the two bytes at len+5 and len+6, high byte first.
		int crc = calcCrc(m.data, 1, len + 4);
		if (((byte) (m.data[len + 5] & 0xFF) != (byte) ((crc >> 8) & 0xFF)
				|| (byte) (m.data[len + 6] & 0xFF) != (byte) (crc & 0xFF))) {
			throw new ReaderCommException(
					String.format("Reader failed crc check.  Message crc %x %x data crc %x %x", m.data[len + 5],
							m.data[len + 6], (crc >> 8) & 0xFF, crc & 0xFF));
		}

		// Besides the expected opcode, 0x2F is accepted as the reply to any command.
		if (m.data[2] != (byte) opCode && m.data[2] != (byte) 0x2f) {
			throw new ReaderCommException(String.format(
					"Device was reset externally.  Response opcode (%02x) did not match command (%02x)", opCode,
					m.data[2]));
		}

		/* Get any status information */
		int status = m.getu16at(3);

		// A 0x7Fxx status carries a 4-byte number at index 5 and text from index 9, and both are
		// put into the fatal exception.
		if ((status & 0x7f00) == 0x7f00) {
			int lineNum = m.getu32at(5);
			throw new ReaderFatalException(String.format("Reader assert 0x%x at %s:%d", status,
					new String(m.data, 9, len - 4), lineNum));
		}

		if (status != 0) {
			throw new ReaderCodeException(status);
		}
		// The cursors now frame the payload: readIndex is 5 and writeIndex is 5 plus the length
		// byte.
		m.writeIndex = 5 + (m.data[1] & 0xFF);
		m.readIndex = 5;
	}
	/**
	 * Fills ParamList with read counts for most registers (FREQUENCY 50, SELECT_FILTER_DATA 8, the
	 * rest 1), ready for GetParamlistReadBytes.
	 */
	private void AddAllADDRESS()
	{
		ParamList.clear();
		ParamList.put(ADDRESS.APP_SIGN, "1");
		ParamList.put(ADDRESS.WORK_MODE, "1");
		ParamList.put(ADDRESS.TIMEOUT, "1");
		ParamList.put(ADDRESS.SELECT_OPTION, "1");
		ParamList.put(ADDRESS.SELECT_ADDRESS, "1");
		ParamList.put(ADDRESS.SELECT_LENGTH, "1");
		ParamList.put(ADDRESS.SELECT_FILTER_DATA, "8");
		ParamList.put(ADDRESS.POWER, "1");
		ParamList.put(ADDRESS.REGION, "1");
		ParamList.put(ADDRESS.FREQUENCY, "50");
		ParamList.put(ADDRESS.HIGH_RSSI, "1");
		ParamList.put(ADDRESS.SESSION, "1");
		ParamList.put(ADDRESS.TARGET, "1");
		ParamList.put(ADDRESS.SENDTIME, "1");
		ParamList.put(ADDRESS.Q_VALUE, "1");
		ParamList.put(ADDRESS.READ_BANK, "1");
		ParamList.put(ADDRESS.READ_ADDRESS, "1");
		ParamList.put(ADDRESS.READ_LENGTH, "1");
		ParamList.put(ADDRESS.READ_PASSWORD, "1");
	}

	/**
	 * Builds the OEM_READ payload from 2-byte addresses only; the map's string is a count.
	 * FREQUENCY, SELECT_FILTER_DATA and BLUE_NAME expand to that many consecutive addresses, so
	 * BLUE_NAME with "5" gives 0x0500..0x0504. Chunking matches the write side, so 50 frequency
	 * addresses (100 bytes) need two commands.
	 */
	private List<Byte[]> GetParamlistReadBytes() throws Exception
	{
		List<Byte[]> Lbarr=new ArrayList<Byte[]>();
		List<Byte> lb = new ArrayList<Byte>();
		if (ParamList.size() > 0)
		{
			Set<Map.Entry<ADDRESS, String>> sas = ParamList.entrySet();
			ADDRESS AR;
			Iterator<Map.Entry<ADDRESS, String>> ias = sas.iterator();
			while (ias.hasNext())
			{   
				AR = ias.next().getKey();
				// The count must be a decimal string, or parseInt throws.
				int count = Integer.parseInt(this.ParamList.get(AR));

				switch (AR)
				{
				case FREQUENCY:
				{
					for (int i = 0; i < count; ++i)
					{
						lb.add((byte) (((ADDRESS.FREQUENCY.value() + i) & 0xFF00) >> 8));
						lb.add((byte) ((ADDRESS.FREQUENCY.value() + i) & 0xFF));
					}
					break;
				}
				case SELECT_FILTER_DATA:
				{
					for (int i = 0; i < count; ++i)
					{
						lb.add((byte) (((ADDRESS.SELECT_FILTER_DATA.value() + i) & 0xFF00) >> 8));
						lb.add((byte) ((ADDRESS.SELECT_FILTER_DATA.value() + i) & 0xFF));
					}
					break;
				}
				case Q_VALUE:
				case TARGET:
				case APP_SIGN:
				case WORK_MODE:
				case TIMEOUT:
				case SELECT_OPTION:
				case SELECT_ADDRESS:
				case SELECT_LENGTH:
				case POWER:
				case REGION:
				case HIGH_RSSI:
				case SESSION:
				case SENDTIME:
				case READ_BANK:
				case READ_ADDRESS:
				case READ_LENGTH:
				case READ_PASSWORD:
				case READ_MODE:
				case XBUPDA:
				case RFU:
				{
					lb.add((byte) ((AR.value() & 0xFF00) >> 8));
					lb.add((byte) (AR.value() & 0xFF));
					break;
				}

				case BLUE_NAME:
				{
					for (int i = 0; i < count; ++i)
					{
						lb.add((byte)(((ADDRESS.BLUE_NAME.value() + i) & 0xFF00) >> 8));
						lb.add((byte) ((ADDRESS.BLUE_NAME.value() + i) & 0xFF));
					}       
					break;
				}
				}
			}
		}
		Byte[] by = new Byte[lb.size()];
		lb.toArray(by);
		int cc = by.length / 60;
		Byte[] by2=null;
		for(int i=0;i<cc;++i)
		{
			by2 = new Byte[60];
			System.arraycopy(by, i*60, by2, 0, 60);
			Lbarr.add(by2);
		}
		if(by.length%60!=0)
		{
			int rest =by.length%60;
			by2 = new Byte[rest];
			System.arraycopy(by,by.length- rest, by2, 0, rest);
			Lbarr.add(by2);
		}
		return Lbarr;
	}

	/**
	 * Sub-command layout: the 10-byte prefix, the 2-byte code big-endian, the data, a 1-byte sum
	 * of the code and data bytes, then 0xBB. Code 0xAA49 with no data gives the prefix, AA 49, F3,
	 * BB, 14 bytes in all.
	 */
	private Byte[] Build_ToSubOp_Cmds(int Rcc,Byte[] data)
	{

		List<Byte> lb = new ArrayList<Byte>();
		List<Byte> rlb = new ArrayList<Byte>();//return back list
		lb.add((byte)((Rcc & 0xFF00) >> 8));
		lb.add((byte)(Rcc & 0xFF));
		lb.addAll(Arrays.asList(data));

		Byte[] by = new Byte[lb.size()];
		lb.toArray(by);
		// The sum covers only the code and data, not the prefix.
		lb.add(GetSubcrc(by));
		lb.add(Subendcode);

		Byte[] fore = getMTbytes();
		rlb.addAll(Arrays.asList(fore));
		rlb.addAll(lb);

		Byte[] by2 = new Byte[rlb.size()];

		rlb.toArray(by2);

		return by2;
	}
	/**
	 * Outer frame: 0xFF, the length, the command, the data, then CRC high and low, 5+data.length
	 * bytes in all. The length is stored in a single byte, so data must stay under 256 bytes.
	 */
	private  byte[] Build_ToOp_Cmds(int Rcc,Byte[] data)
	{
		byte[] slcmd = new byte[5+data.length];
		slcmd[0] = HeaderCode;
		slcmd[1] = (byte) data.length;
		slcmd[2] = (byte) Rcc;
		for(int i=0;i<data.length;++i)
		{
			slcmd[i+3]=data[i];
		}
		// The CRC is computed before its slots are filled; calcCRC does not read them.
		byte[] crc = calcCRC(slcmd);
		slcmd[slcmd.length - 2] = crc[0];
		slcmd[slcmd.length - 1] = crc[1];

		return slcmd;
	}

	/**
	 * Public access to the frame builders for callers that compose their own commands.
	 */
	public byte[] Build_CustomCmds(int Rcc,Byte[] data)
	{
		return this.Build_ToOp_Cmds(Rcc, data);
	}
	public Byte[] Build_CustomSubCmds(int Rcc,Byte[] data)
	{
		return this.Build_ToSubOp_Cmds(Rcc, data);
	}
	/**
	 * Frame with no data: 5 bytes with length 0, whose CRC covers only the length and command
	 * bytes.
	 */
	private  byte[] Build_ToOp_Cmds(int Rcc)
	{
		byte[] slcmd = new byte[5];
		slcmd[0] = HeaderCode;
		slcmd[1] = 0x00;
		slcmd[2] = (byte) Rcc;

		byte[] crc = calcCRC(slcmd);
		slcmd[slcmd.length - 2] = crc[0];
		slcmd[slcmd.length - 1] = crc[1];

		return slcmd;
	}

	/**
	 * With isfact false, reads APP_SIGN and writes back only the low 16 bits of its value
	 * (data[16..17]), clearing the upper two bytes. With isfact true it writes 0. Every failure,
	 * including an exception, returns false.
	 */
	public boolean ResetSettings(boolean isfact)
	{
		boolean rbl=false;
		if (!isfact)
		{
			try
			{
				SLBDataCmdReturn sdcr = ParamGet(ADDRESS.APP_SIGN);
				if (sdcr.status == 0x0)
				{
					byte[] data =sdcr.Data();
					byte[] sign = new byte[4];
					sign[0] = 0;
					sign[1] = 0;
					sign[2] = data[16];
					sign[3] = data[17];
					int i = BytesToInt(sign);
					rbl = ParamSet(ADDRESS.APP_SIGN, String.format("%d", i));
					return rbl;
				}
				return false;
			}
			catch(Exception ex)
			{
				return false;
			}
		}
		try
		{
			rbl = ParamSet(ADDRESS.APP_SIGN, "0");
			return rbl;
		}
		catch(Exception ex)
		{
			return false;
		}
	}

	/**
	 * Replaces ParamList with this single entry and sends one OEM_WRITE per 60-byte chunk,
	 * stopping at the first chunk whose reply status is non-zero. FREQUENCY always takes five
	 * commands.
	 */
	public boolean ParamSet(ADDRESS addr, String str) throws Exception {
		ParamList.clear();
		ParamList.put(addr, str);
		List<Byte[]> data = GetParamlistWriteBytes();
		for (int i = 0; i < data.size(); ++i) {
			Byte[] subdata2 = Build_ToSubOp_Cmds(SLBSUBCmdCodeE.OEM_WRITE.value(), data.get(i));
			byte[] dad = Build_ToOp_Cmds(SLBCmdCodeE.SLRMO_OP.value(), subdata2);
			SLBDataCmdReturn rdcr = new SLBDataCmdReturn();
			rdcr = OptoBth(dad);
			if (rdcr.status != 0x0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Writes the frame, then waits up to 3000 ms for a reply whose opcode matches frame byte 2. A
	 * non-zero reply status already raises ReaderCodeException inside receiveMessage, so a
	 * returned object carries status 0.
	 */
	private SLBDataCmdReturn OptoBth(byte[] dad)
			throws CommunicationException, ReaderException {
		SLBDataCmdReturn sdcr = new SLBDataCmdReturn();
		comm.Comm_Write(dad, 0, dad.length);
		Message_bt mes = new Message_bt();
		receiveMessage(3000, mes, dad[2] & 0xff);
		// GetData is handed the whole 256-byte receive buffer, not just the frame.
		sdcr.GetData(mes.data);
		return sdcr;
	}

	/**
	 * Same frame split as SLBDataCmdReturn.GetData, but without payload decoding.
	 */
	public class DataCmdReturn 
	{

		public int HeaderCode(){return headercode;}
		public int Status(){return status;}
		public int DataLength(){return datalength;}
		public byte[] Data(){return data;}

		public void GetData(byte[] cmddata)
		{
			cmdcrc=new byte[2];
			headercode = cmddata[0];
			datalength = cmddata[1]&0xff;
			command = cmddata[2];
			status = (cmddata[3]<<8)|cmddata[4];
			data=new byte[datalength];
			System.arraycopy(cmddata, 5, data, 0, datalength);
			cmdcrc[0]=cmddata[cmddata.length-2];
			cmdcrc[1]=cmddata[cmddata.length-1];
		}
		private int headercode;
		private int status;
		private int datalength;
		private int command;
		private byte[] cmdcrc;
		private byte[] data;
	}
	/**
	 * Lets OptoBth_Comm hand the raw reply buffer to a parser supplied by the caller.
	 */
	public interface DataCmdReturn_inf
	{
		Object GetValue();
		void GetData(byte[] cmddata);
	}
	/**
	 * Same exchange as OptoBth, but fills the given parser and returns it.
	 */
	protected DataCmdReturn_inf OptoBth_Comm(DataCmdReturn_inf sdcr,byte[] dad)
			throws CommunicationException, ReaderException {
		comm.Comm_Write(dad, 0, dad.length);
		Message_bt mes = new Message_bt();
		receiveMessage(3000, mes, dad[2] & 0xff);
		sdcr.GetData(mes.data);     
		return sdcr;
	}

	/**
	 * Requests the register (50 slots for FREQUENCY, 8 for SELECT_FILTER_DATA, 5 for BLUE_NAME,
	 * otherwise 1). The payloads of all chunk replies are merged into the first reply with
	 * AddData. On a non-zero status the failing chunk's reply is returned instead.
	 */
	public SLBDataCmdReturn ParamGet(ADDRESS addr) throws Exception    {
		ParamList.clear();

		if (addr == ADDRESS.FREQUENCY) {
			ParamList.put(addr, "50");
		} else if (addr == ADDRESS.SELECT_FILTER_DATA) {
			ParamList.put(addr, "8");
		} else if (addr == ADDRESS.BLUE_NAME) {
			ParamList.put(addr, "5");
		} else {
			ParamList.put(addr, "1");
		}
		SLBDataCmdReturn rerdcr = new SLBDataCmdReturn();
		SLBDataCmdReturn rdcr = new SLBDataCmdReturn();
		List<Byte[]> data = this.GetParamlistReadBytes();

		for (int i = 0; i < data.size(); ++i) {
			Byte[] subdata2 = Build_ToSubOp_Cmds(SLBSUBCmdCodeE.OEM_READ.value(), data.get(i));
			byte[] dad = Build_ToOp_Cmds(SLBCmdCodeE.SLRMO_OP.value(), subdata2);
			rdcr = OptoBth(dad);
			if (i == 0) {
				rerdcr = rdcr;
			} else {
				rerdcr.AddData(rdcr.Data());
			}
			if (rdcr.status != 0x0) {
				return rdcr;
			}
		}

		return rerdcr;
	}

	/**
	 * Same as ParamSet, except that oncemore is set to 64 and interval to 0 before each chunk is
	 * sent.
	 */
	public boolean ParamSet_oncemore(ADDRESS addr, String str) throws Exception
    {
		ParamList.clear();
		ParamList.put(addr, str);

		List<Byte[]> data = GetParamlistWriteBytes();

		for (int i = 0; i < data.size(); ++i)
		{
			Byte[] subdata2 = this.Build_ToSubOp_Cmds(SLBSUBCmdCodeE.OEM_WRITE.value(), data.get(i));
			byte[] dad = this.Build_ToOp_Cmds(SLBCmdCodeE.SLRMO_OP.value(), subdata2);
			SetOnceMoreInterval(64, 0);

			SLBDataCmdReturn rdcr = OptoBth(dad);
			if (rdcr.status != 0x0)
			{
				return false;
			}
		}


		return true;
    }

	/**
	 * Same requests as ParamGet, with SetOnceMoreInterval(64, 0) before each chunk. With one chunk
	 * the single reply is returned; with more, the merged one.
	 */
	public SLBDataCmdReturn ParamGet_oncemore(ADDRESS addr) throws Exception
    {
		ParamList.clear();

		if(addr == ADDRESS.FREQUENCY)
		{
			ParamList.put(addr, "50");
		}
		else if (addr == ADDRESS.SELECT_FILTER_DATA)
		{
			ParamList.put(addr, "8");
		}
		else if (addr == ADDRESS.BLUE_NAME)
		{
			ParamList.put(addr, "5");
		}
		else
		{
			ParamList.put(addr, "1");
		}
		SLBDataCmdReturn rerdcr=new SLBDataCmdReturn();
		SLBDataCmdReturn rdcr = new SLBDataCmdReturn();
		List<Byte[]> data = this.GetParamlistReadBytes();

		for(int i=0;i<data.size();++i)
		{
			Byte[] subdata2 = this.Build_ToSubOp_Cmds(SLBSUBCmdCodeE.OEM_READ.value(), data.get(i));
			byte[] dad = this.Build_ToOp_Cmds(SLBCmdCodeE.SLRMO_OP.value(), subdata2);
			SetOnceMoreInterval(64, 0);
			rdcr = OptoBth(dad);
			if(i==0)
			{
				rerdcr=rdcr;
			}
			else
			{
				rerdcr.AddData(rdcr.Data());
			}
			if(rdcr.status!=0x0)
			{
				return rdcr;
			}
		}
		if(data.size()>1)
			return rerdcr;
		return rdcr;
    }
	/**
	 * Values stored by SetOnceMoreInterval; they are 64 and 220 until it is first called.
	 */
	int oncemore = 64;
	int interval=220;
	public void SetOnceMoreInterval(int i,int v)
	{
		oncemore=i;
		interval=v;
	}
	/**
	 * WRITEFLASH payload: a flag byte (0xFF on the last block), a 4-byte big-endian address, the
	 * block length in 4-byte words, then the data. A 128-byte block gives a length of 32 and a
	 * 134-byte payload.
	 */
	private class SLBthWriteFlashSendData
	{
		byte writeflag;
		int writeaddress;
		int writelength;
		byte[] data;
		public SLBthWriteFlashSendData(int wflag,int address,byte[] flashdata)
		{
			this.writeaddress=address;
			this.writeflag=(byte)wflag;
			// The word count is data.length/4, stored later in a single byte, so a block's length
			// should be a multiple of 4.
			this.writelength=flashdata.length/4;
			this.data=flashdata;
		}
		public Byte[] To_CmdData()
		{
			List<Byte> arrbytedata=new ArrayList<Byte>();
			arrbytedata.add(writeflag);
			byte[] adds=new byte[4];
			adds=IntToByteArray(writeaddress);

			for(int i=0;i<4;++i)
			{
				arrbytedata.add(adds[i]);
			}
			arrbytedata.add((byte)writelength);
			for(int i=0;i<data.length;++i)
			{
				arrbytedata.add(data[i]);
			}
			Byte[] by2 = new Byte[arrbytedata.size()];
			arrbytedata.toArray(by2);
			return by2;
		}
	}
	/**
	 * CHECKFIRMWARE payload: a 4-byte start address, a 4-byte total word count, then four check
	 * bytes. Each check byte is the low 8 bits of the sum of every fourth file byte (positions
	 * 0,4,8,…; 1,5,9,…; and so on). A 1000-byte file gives a word count of 250.
	 */
	private class SLBCheckFlashSendData
	{
		int paddress;
		int plength;
		int data1;
		int data2;
		int data3;
		int data4;
		byte[] crc;
		public SLBCheckFlashSendData(int address,byte[] data) throws Exception
		{
			if(data.length/4<0&&data.length/4>32)
				throw new Exception("长度不对");
			plength=data.length/4;
			paddress=address;
			// Bytes are added as signed values, but only the low 8 bits are kept, which equals the
			// low byte of the unsigned sum.
			for(int i=0;i<data.length;++i)
			{
				if(i%4==0)
				{
					data1+=data[i];
				}
				else if(i%4==1)
				{
					data2+=data[i];
				}
				else if(i%4==2)
				{
					data3+=data[i];
				}
				else if(i%4==3)
				{
					data4+=data[i];
				}
			}
			crc=new byte[4];
			crc[0]=(byte)(data1&0xff);
			crc[1]=(byte)(data2&0xff);
			crc[2]=(byte)(data3&0xff);
			crc[3]=(byte)(data4&0xff);
		}
		public Byte[] To_CmdData()
		{
			List<Byte> arrbytedata=new ArrayList<Byte>();
			byte[] adds=IntToByteArray(paddress);
			for(int i=0;i<4;++i)
			{
				arrbytedata.add(adds[i]);
			}
			byte[] len=IntToByteArray(plength);
			for(int i=0;i<4;++i)
			{
				arrbytedata.add(len[i]);
			}
			for(int i=0;i<4;++i)
			{
				arrbytedata.add(crc[i]);
			}
			Byte[] by2 = new Byte[arrbytedata.size()];
			arrbytedata.toArray(by2);
			return by2;
		}
	}
	/**
	 * Bytes per WRITEFLASH block, used by both firmware loaders.
	 */
	int opbytecount=128;
	/**
	 * Set once a QuicklyRead request is written and cleared by AsyncStopReading__.
	 * AsyncStartReading__ refuses to start while it is set.
	 */
	boolean m_IsAsyncReading;
	/**
	 * Update sequence: the BOOTLOADER command, WRITEFLASH blocks of 128 bytes from the file,
	 * CHECKFIRMWARE over the whole file, a 5 s pause, then CarrytoProgram. Progress goes to
	 * eobject as a fraction and to listener as a percentage.
	 */
	public void FirmwareLoad_slrmodule(String filename,EventSourceObject eobject,HardWareDetector.Module_Type mtp,RfidFirmwareUpdateListener listener) throws Exception
    {
		int progress=0;
		File fl = new File(filename);
		InputStream fwr = new FileInputStream(fl);
		SLBDataCmdReturn rdcr= new SLBDataCmdReturn();
		try
		{
			byte[] bdata=this.Build_ToOp_Cmds(SLBCmdCodeE.BOOTLOADER.value());
			rdcr=this.OptoBth(bdata);
			if(rdcr.status!=0)
			{
				fwr.close();
				throw new Exception("无法执行到bootloader");
			}
		}
		catch(Exception mex)
		{
			fwr.close();
			throw mex;
		}
		int wtotlen=0;
		try {
			// available() on a freshly opened FileInputStream is taken as the file size, and the
			// progress figures and the final check both rely on it.
			wtotlen = fwr.available();
		} catch (IOException e) {

			throw e;
		}
		byte[] wdata=null;
		// The flash start address is 0x00104000 by default and 0x08003000 for MODOULE_SLR5300.
		// address keeps the start for progress and verification, while writeadress advances with
		// each block.
		int writeadress=0x00104000;
		byte[] filedata=new byte[wtotlen];
		int flag=0;
		int rest=wtotlen;
		if(mtp==HardWareDetector.Module_Type.MODOULE_SLR5300)
		{
			writeadress=0x08003000;
		}
		int address=writeadress;
		int chunk=0;
		try
		{
			while(rest>0)
			{
				// A block that ends exactly at the end of the file gets flag 0xFF. A shorter final
				// block must be a multiple of 4 bytes and always gets 0xFF. A 300-byte file goes
				// out as 128, 128 and 44 bytes, with the last block flagged.
				if(rest>=opbytecount)
				{
					wdata=new byte[opbytecount];
					fwr.read(wdata, 0, opbytecount);
					chunk = opbytecount;
					flag=0;
					if(rest==opbytecount)
					{
						flag=0xff;
					}
				}
				else
				{
					wdata=new byte[rest];
					fwr.read(wdata, 0, rest);
					chunk=rest;
					if(wdata.length%4!=0)
					{
						Log.e("honRfid", "!!!!!!!! Firmware file length exception");
						throw new Exception("File length exception!");
					}
					flag=0xff;
				}
				if(wdata==null)
				{
					Log.e("honRfid", "!!!!!!!! Failed to read firmware file.");
					throw new Exception("Failed to read firmware file!");
				}

				SLBthWriteFlashSendData rwfsd=new SLBthWriteFlashSendData(flag,writeadress,wdata);
				byte[] bdata2=this.Build_ToOp_Cmds(SLBCmdCodeE.WRITEFLASH.value(),rwfsd.To_CmdData());

				Log.d("honRfid", "FirmwareLoad_5300 bytes_Hexstr: "+bytes_Hexstr(bdata2));
				rdcr=this.OptoBth(bdata2);
				if(rdcr.status!=0)
				{
					Log.e("honRfid", "!!!!!!!! Failed to read firmware file.");
					throw new Exception("Failed to update firmware: "+String.valueOf(rdcr.status));
				}
				rest-=chunk;
				writeadress+=chunk;
				// After 256 of 1024 bytes, the event carries 0.25 and the listener gets 25. The
				// listener is only called when the whole percentage changes.
				DataEvent te=new DataEvent((float)((writeadress-address)*1.0/wtotlen));
				eobject.notifies(te);
				if(listener!=null){
					int p=(int)((writeadress-address)*100f/wtotlen);
					if(p!=progress){
						progress=p;
						listener.onProgressChanged(progress);
					}
				}
			}
		}
		catch(Exception ex)
		{	Log.e("honRfid", "!!!!!!!! Firmware update failed!");
		// With a listener, the failure is reported through onUpdateFailed and the method returns;
		// without one, the exception is rethrown.
		ex.printStackTrace();
		fwr.close();
		if(listener!=null){
			listener.onUpdateFailed();
		}else{
			throw ex;
		}
			return;
		}

		// The file is reopened so that the whole image can be read from the start for the
		// checksum.
		fwr.close();

		fwr=new FileInputStream(fl);

		try
		{

			fwr.read(filedata, 0, wtotlen);

			SLBCheckFlashSendData rcfsd=new SLBCheckFlashSendData(address,filedata);
			byte[] bdata4=this.Build_ToOp_Cmds(SLBCmdCodeE.CHECKFIRMWARE.value(), rcfsd.To_CmdData());

			rdcr=this.OptoBth(bdata4);
			// A failed check is reported only through the listener; without one the method returns
			// without a signal.
			if(rdcr.status!=0)
			{
				Log.e("honRfid", "!!!!!!!! Firmware update checksum failed!");
				if(listener!=null){
					listener.onUpdateFailed();
				}
				return;
			}
			// Waits 5 s before telling the module to run the program.
			Thread.sleep(5000);

			byte[] bdata3=this.Build_ToOp_Cmds(SLBCmdCodeE.CarrytoProgram.value());
			rdcr=this.OptoBth(bdata3);
			Log.e("honRfid", "\n======== Update finish successful ========\n");
			DataEvent te=new DataEvent("Update finish:successful");
			eobject.notifies(te);
			if(listener!=null) {
				listener.onUpdateFinished();
			}
		}
		finally
		{
			fwr.close();
		}
    }
    
    /**
     * Variant that first writes APP_SIGN 0 and waits 500 ms after entering the bootloader. It
     * always writes from 0x08003000, reports progress only to eobject, and rethrows every failure.
     * It ends with the BOOLOADORAPP command after the 5 s pause.
     */
    public void FirmwareLoad_5104(String filename,EventSourceObject eobject) throws Exception
    {
        File fl = new File(filename);
        InputStream fwr = new FileInputStream(fl);
        int wtotlen=0;
        try
        {
	        wtotlen=fwr.available();
        }
        catch(IOException mex)
        {
        	throw mex;
        }
        byte[] wdata=null;
        int writeadress=0x08003000;
        byte[] filedata=new byte[wtotlen];
        int flag=0;
        int rest=wtotlen;
        int address=writeadress;
        int chunk=0;
        int vaddress = writeadress;
        SLBDataCmdReturn rdcr= new SLBDataCmdReturn();
        try
        {
	        // APP_SIGN is written as 0 before the module is sent to the bootloader.
	        ParamSet(ADDRESS.APP_SIGN, "0");
	        byte[] bdata=this.Build_ToOp_Cmds(SLBCmdCodeE.BOOTLOADER.value());
	        rdcr=this.OptoBth(bdata);
	        if(rdcr.status!=0)
	        {
	        	fwr.close();
	        	throw new Exception("无法执行到bootloader");
	        }
        }
        catch(Exception mex)
        {
        	fwr.close();
        	throw mex;
        }
        Thread.sleep(500);
        try
        {
	        while(rest>0)
	        {
	        	if(rest>=opbytecount)
	            {
	                wdata=new byte[opbytecount];
	            	fwr.read(wdata, 0, opbytecount);
	                chunk=opbytecount;
	                flag=0;
	                if(rest==opbytecount)
	                {
	                    flag=0xff;
	                }
	            }
	            else
	            {
	                wdata=new byte[rest];
	                fwr.read(wdata, 0, rest);
	                if(wdata.length%4!=0)
	                {
	                    throw new Exception("升级文件长度错误");
	                }
	                chunk=rest;
	                flag=0xff;
	            }
	            // vaddress advances with each block, while address keeps the start for the final
	            // check.
	            SLBthWriteFlashSendData rwfsd=new SLBthWriteFlashSendData(flag,vaddress,wdata);
	            
	            byte[] bdata2=this.Build_ToOp_Cmds(SLBCmdCodeE.WRITEFLASH.value(),rwfsd.To_CmdData());
	            rdcr=this.OptoBth(bdata2);
	            if(rdcr.status!=0)
	            {
	                throw new Exception("写升级文件失败 error:"+String.valueOf(rdcr.status));
	            }
	            rest-=chunk;
	            vaddress+=chunk;
	            DataEvent te=new DataEvent((float)((vaddress-address)*1.0/wtotlen));
	            eobject.notifies(te);
	        }
        }
        catch(Exception ex)
		{
			fwr.close();
			throw ex;
		}
        

        fwr.close();

        fwr=new FileInputStream(fl);

        if(fwr!=null)
        try
        {	
        	fwr.read(filedata, 0, wtotlen);
            
            SLBCheckFlashSendData rcfsd=new SLBCheckFlashSendData(address,filedata);
            byte[] bdata4=this.Build_ToOp_Cmds(SLBCmdCodeE.CHECKFIRMWARE.value(), rcfsd.To_CmdData());
            
            rdcr=this.OptoBth(bdata4);
            if(rdcr.status!=0)
            {
            	fwr.close();
                throw new Exception("校验升级文件失败");
            }
        }
        finally
		{
			fwr.close();
		}
        Thread.sleep(5000);
        byte[] bdata3=this.Build_ToOp_Cmds(SLBCmdCodeE.BOOLOADORAPP.value());
        rdcr=this.OptoBth(bdata3);
        DataEvent te=new DataEvent("Update finish:successful");
        eobject.notifies(te);
    }

	/**
	 * Sends QuicklyStop. With isthreadrev true it only writes the frame and reads no reply;
	 * otherwise it waits for the reply through OptoBth. m_IsAsyncReading is cleared in every case,
	 * even when the write fails.
	 */
	public void AsyncStopReading__(boolean isthreadrev)
			throws ReaderException {

		Byte[] subdata2 = Build_ToSubOp_Cmds(SLBSUBCmdCodeE.QuicklyStop.value(), new Byte[]{});
		byte[] dad = Build_ToOp_Cmds(SLBCmdCodeE.SLRMO_OP.value(), subdata2);
		SLBDataCmdReturn rdcr = null;
		try {
			if (isthreadrev) {
				comm.Comm_Write(dad, 0, dad.length);
			} else {
				rdcr = new SLBDataCmdReturn();
				rdcr = this.OptoBth(dad);
			}
		} catch (CommunicationException e) {
			throw new ReaderException(e.GetMessage());
		} finally {
			m_IsAsyncReading = false;
		}
		if (!isthreadrev && rdcr != null && rdcr.status != 0) {
			throw new ReaderException(String.format("ErrorCode:%x(16) %d(10)",
					rdcr.status, rdcr.status));
		}
	}
	/**
	 * Sends QuicklyRead with a payload of the metadata flag (2 bytes), the option, the search flag
	 * (2 bytes), then the password, filter and embedded-data bytes as given. No reply is read
	 * here, and all three lists must be non-null because addAll rejects null.
	 */
	public void AsyncStartReading__(short metadataflag, byte option,
                                    short serchflag, List<Byte> accpwd,
                                    List<Byte> filterdaata, List<Byte> emddata)
			throws ReaderException {

		// Refuses to start while an earlier QuicklyRead is still marked active.
		if (m_IsAsyncReading) {
			throw new ReaderException("MT_OP_EXECING");
		}

		List<Byte> ldata = new ArrayList<Byte>();
		ldata.add((byte) ((metadataflag & 0xFF00) >> 8));
		ldata.add((byte) (metadataflag & 0xFF));
		ldata.add(option);
		ldata.add((byte) ((serchflag & 0xFF00) >> 8));
		ldata.add((byte) (serchflag & 0xFF));

		ldata.addAll(accpwd);
		ldata.addAll(filterdaata);
		ldata.addAll(emddata);

		Byte[] data = new Byte[ldata.size()];
		ldata.toArray(data);

		Byte[] subdata2 = Build_ToSubOp_Cmds(SLBSUBCmdCodeE.QuicklyRead.value(), data);
		byte[] dad = Build_ToOp_Cmds(SLBCmdCodeE.SLRMO_OP.value(), subdata2);
		try {
			comm.Comm_Write(dad, 0, dad.length);
		} catch (CommunicationException e) {

			throw new ReaderException(e.GetMessage());
		}

		// The flag is set only after the write succeeded.
		m_IsAsyncReading = true;
	}
	/**
	 * Outer command code for settings sub-commands. Passed as an int argument it becomes -86, and
	 * Build_ToOp_Cmds casts it back to the byte 0xAA.
	 */
	private final byte  Cmd_A = (byte)0xAA;
	/**
	 * Sub-command code for the settings requests. The first payload byte names the setting
	 * (SubCmdCodeE), and the second is Subcmd_get or Subcmd_set.
	 */
	private final short Cmd_B = (short)0xAA40;
	private final byte Subcmd_get = 0x0;
	private final byte Subcmd_set = 0x1;
	/**
	 * Value written by Set_AutoApp(true) and compared against by GetValue for RUNTOAPP.
	 */
	private final int defval = 0xA5A55A5A;

	/**
	 * Setting selectors placed in the first payload byte. GetValue maps the byte at data[12] of
	 * the reply back through valueOf.
	 */
	public enum SubCmdCodeE
	{
		RUNTOAPP(0x04),
		BAUDRATE(0x06),
		ANTNPOWER(0x91),
		FRENQENCY(0x95),
		REGION(0x97),
		READERCONFIG(0x9A),
		PROTOCOL(0x9B),
		RESET(0xAA),
		READYUPDATE(0xAB);
		int p_v;
		SubCmdCodeE(int v)
		{
			p_v = v;
		}

		public int value()
		{
			return p_v;
		}

		public static SubCmdCodeE valueOf(int value)    //    手写的从int到enum的转换函数
		{
			switch (value)
			{
			case 0x04:
				return RUNTOAPP;
			case 0x06:
				return BAUDRATE;
			case 0x91:
				return ANTNPOWER;
			case 0x95:
				return FRENQENCY;
			case 0x97:
				return REGION;
			case 0x9A:
				return READERCONFIG;
			case 0x9B:
				return PROTOCOL;
			case 0xAA:
				return RESET;
			case 0xAB:
				return READYUPDATE;
			}
			return null;
		}
	};
	/**
	 * Parameter numbers sent after 0x01 in READERCONFIG requests.
	 */
	public enum Param_ReaderConf
	{
		Antenna_Identifier(0),
		Transmit_Mode(1),
		Maximum_EPC_Length(2),
		GPIO_Antenna_Switch(3),
		Check_Antenna_Connection(4),
		Record_highest_RSSI(6),
		TagData_Identifier(8);
		int p_v;
		Param_ReaderConf(int v)
		{
			p_v = v;
		}

		public int value()
		{
			return p_v;
		}
	};
	/**
	 * Gen2 parameter numbers sent after 0x05 in PROTOCOL requests.
	 */
	public enum Param_Protocol
	{
		Gen2_Session(0),
		Gen2_Target(1),
		Gen2_M(2),
		Gen2_Q(18);
		int p_v;
		Param_Protocol(int v)
		{
			p_v = v;
		}

		public int value()
		{
			return p_v;
		}
		public static Param_Protocol valueOf(int value)    //    手写的从int到enum的转换函数
		{
			switch (value)
			{
			case 0:
				return Gen2_Session;
			case 1:
				return Gen2_Target;
			case 2:
				return Gen2_M;
			case 18:
				return Gen2_Q;
			}
			return null;
		}
	};
	/**
	 * Decodes a settings reply: data[12] names the setting, and its value starts at data[14]. For
	 * several settings, 0x5A at that position is returned as a default marker.
	 */
	protected Object GetValue(byte[] data)
	{
		SubCmdCodeE AR = SubCmdCodeE.valueOf(data[12]&0xff);
		int p=14;
		switch (AR)
		{
		// The result's shape depends on the payload size. 0x5A gives {0x5A,0,0,0}. 24 to 59 bytes
		// give 1 header value plus four groups of port, read power, write power and time; 60 to 99
		// give 4 header values plus 8 groups; 116 or more give 4 plus 16. Anything else yields one
		// group, read after skipping 3 bytes.
		case ANTNPOWER:
		{
			short[] vals;
			if (data[p]== 0x5A)
			{
				vals=new short[4];
				vals[0] = 0x5A;
				vals[1] = 0x0;
				vals[2] = 0;
				vals[3] = 0;
			}
			else if (data.length - p >= 24 && data.length - p < 60)
			{
				vals = new short[17];

				int j = 0;
				vals[j++] = data[p++];
				do
				{
					vals[j++] = data[p++];
					vals[j++] = (short) ((data[p] << 8) | (data[p + 1]));
					vals[j++] = (short) ((data[p + 2] << 8) | (data[p + 3]));
					vals[j++] = (short) ((data[p + 4] << 8) | (data[p + 5]));   
					p += 6;
					// After the third group, the power and time values of the second and third
					// groups are swapped, the counterpart of the port 2/3 swap in
					// Set_Ant_Power_Time.
					if (j == 13)
					{
						short temp = vals[6];
						vals[6] = vals[10];
						vals[10] = temp;

						temp = vals[7];
						vals[7] = vals[11];
						vals[11] = temp;

						temp = vals[8];
						vals[8] = vals[12];
						vals[12] = temp;
					}
				}
				while (p < data.length);
			}
			else if (data.length - p >= 60 && (data.length - p < 100))
			{
				vals = new short[36];
				int j = 0;
				vals[j++] = data[p++];
				vals[j++] = data[p++];
				vals[j++] = data[p++];
				vals[j++] = data[p++];
				do
				{
					vals[j++] = data[p++];
					vals[j++] = (short) ((data[p] << 8) | (data[p + 1]));
					vals[j++] = (short) ((data[p + 2] << 8) | (data[p + 3]));
					vals[j++] = (short) ((data[p + 4] << 8) | (data[p + 5]));
					p += 6;
				}
				while (p < data.length);
			}
			else if (data.length - p >= 116)
			{
				vals = new short[68];
				int j = 0;
				vals[j++] = data[p++];
				vals[j++] = data[p++];
				vals[j++] = data[p++];
				vals[j++] = data[p++];
				do
				{
					vals[j++] = data[p++];
					vals[j++] = (short) ((data[p] << 8) | (data[p + 1]));
					vals[j++] = (short) ((data[p + 2] << 8) | (data[p + 3]));
					vals[j++] = (short) ((data[p + 4] << 8) | (data[p + 5]));
					p += 6;
				}
				while (p < data.length);
			}
			else
			{

				vals = new short[4];
				p += 3;
				vals[0] = (short) (data[p++]);
				vals[1] = (short) (((data[p]&0xff )<< 8) | (data[p + 1]&0xff));
				vals[2] = (short) (((data[p + 2]&0xff) << 8) | (data[p + 3]&0xff));
				vals[3] = (short) (((data[p + 4]&0xff) << 8) | (data[p + 5]&0xff));
			}
			return vals;
		}
		// 0x5A returns Integer 0x5A, 0x01 returns the single 4-byte value after it, and anything
		// else is read as a list of 4-byte big-endian values from data[14] and returned as int[].
		case FRENQENCY:
		{
			if (data[p]== 0x5A)
			{
				return 0x5A;
			}
			else if (data[p]== 0x1)
			{
				return (data[p + 1]&0XFF)<< 24 | (data[p + 2]&0XFF) << 16 | (data[p + 3]&0XFF) << 8 | (data[p + 4]&0XFF);
			}

			List<Integer> li = new ArrayList<Integer>();
			for (int i = p; i < data.length; i += 4)
			{
				li.add((data[i + 0]&0XFF) << 24 | (data[i + 1]&0XFF) << 16 | (data[i + 2]&0XFF) << 8 | (data[i + 3]&0XFF));
			}
			int[] vals=new int[li.size()];
			for(int i=0;i<li.size();++i)
			{
				vals[i]=li.get(i);
			}
			return vals;
		}
		case BAUDRATE:
		{
			return (data[p] & 0xFF)<< 24 | (data[p + 1] & 0xFF)<< 16 | (data[p + 2] & 0xFF)<< 8 | (data[p + 3] & 0xFF);
		}
		// Replies tagged 0x05 carry the parameter number and its bytes. Target is decoded from two
		// flag bytes (0,0→2; 0,x→3; x,0→0; x,x→1). Q returns -1 when its first byte is 0, and
		// otherwise the byte after it.
		case PROTOCOL:
		{
			if (data[p] ==0x5A)
			{
				return 0x5A;
			}
			else if (data[p]==0x05)
			{
				Param_Protocol pt = Param_Protocol.valueOf((int)data[p + 1]);
				switch(pt)
				{
				case Gen2_Session:
					return (int)data[p + 2];
				case Gen2_Target:
				{
					if(data[p + 2]==0x0)
					{
						if(data[p + 3]==0x0)
						{
							return 2;
						}
						else
						{
							return 3;
						}
					}
					else
					{
						if(data[p + 3]==0x0)
						{
							return 0;
						}
						else
						{
							return 1;
						}
					}

				}
				case Gen2_M:
					return (int)data[p + 2] & 0xff;
				case Gen2_Q:
					if ((int)data[p + 2]== 0x00)
					{
						return -1;
					}
					else
					{
						return (int)data[p + 3] &0xFF;
					}
				}
			}
			// Any other reply shape falls through and returns null.
			break;
		}
		case READERCONFIG:
		{
			if ((int)data[p] == 0x5A)
			{
				return (int)data[p];
			}
			else if (data[p] == 0x1)
			{
				return (int)data[p + 2];
			}
			break;
		}
		// Maps the region byte to RegionE: 1 and 0x5A give NA, 6 China, 8 Europe3, 0x0A China2, 3
		// Korea, 5 Unknown, 4 IN, and anything else OPEN.
		case REGION:
		{
			Region.RegionE mtr = Region.RegionE.OPEN;
			if (data[p] == 1)
			{
				mtr = Region.RegionE.NA;
			}
			else if (data[p] == 6)
			{
				mtr = Region.RegionE.China;
			}
			else if (data[p] == 8)
			{
				mtr = Region.RegionE.Europe3;
			}
			else if (data[p] == 0xa)
			{
				mtr = Region.RegionE.China2;
			}
			else if (data[p]== 0x5A)
			{
				mtr = Region.RegionE.NA;
			}
			else if (data[p] == 3)
			{
				mtr = Region.RegionE.Korea;
			}    	
			else if (data[p] == 5)
			{
				mtr = Region.RegionE.Unknown;
			}
			else if (data[p] == 4)
			{
				mtr = Region.RegionE.IN;
			}
			else
			{
				mtr = Region.RegionE.OPEN;
			}
			return mtr;
		}
		// Returns true only when the 4-byte value equals defval.
		case RUNTOAPP:
		{
			int val = (data[p] & 0xFF)<< 24 | (data[p + 1] & 0xFF)<< 16 | (data[p + 2] & 0xFF)<< 8 | (data[p + 3] & 0xFF);
			if (val == defval)
			{
				return true; 
			}
			else 
			{ 
				return false; 
			}
		}
		case RESET:
			break;
		}
		return null;
	}

	/**
	 * Sends the RUNTOAPP code itself as the sub-command code rather than Cmd_B, with Subcmd_set
	 * followed by the bytes of defval for true or 0 for false.
	 */
	public boolean Set_AutoApp(boolean val) throws CommunicationException, ReaderException
	{
		List<Byte> lb = new ArrayList<Byte>();
		lb.add(Subcmd_set);
		int uival=(val==true)?defval:0;
		byte[] vali = Functional.Int_To_bytes(uival);
		for(int i=0;i<vali.length;++i)
		{
			lb.add(vali[i]);
		}
		Byte[] subdata = Build_ToSubOp_Cmds(SubCmdCodeE.RUNTOAPP.value(), lb.toArray(new Byte[lb.size()])); 
		byte[] sendata = Build_ToOp_Cmds(Cmd_A, subdata);
		SLBDataCmdReturn rdcr = OptoBth(sendata);
		Log.e("honRfid", "receiveMessage rdcr=OptoBth(dad) 11");
		if(rdcr.status!=0x0)
		{
			return false;
		}
		return true;
	}
	/**
	 * Casting the result to boolean requires the reply's data[12] to decode as RUNTOAPP.
	 */
	public boolean Get_AutoApp() throws CommunicationException, ReaderException, OpFailedException
	{
		List<Byte> lb = new ArrayList<Byte>();
		lb.add(Subcmd_get);
		Byte[] subdata = Build_ToSubOp_Cmds(SubCmdCodeE.RUNTOAPP.value(), lb.toArray(new Byte[lb.size()])); 
		byte[] sendata = Build_ToOp_Cmds(Cmd_A, subdata);
		SLBDataCmdReturn rdcr = OptoBth(sendata);
		Log.e("honRfid", "receiveMessage rdcr=OptoBth(dad) 12");
		if(rdcr.status!=0x0)
		{
			throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR,rdcr.status);
		}
		return (boolean) GetValue(rdcr.Data());
	}
	/**
	 * Uses the BAUDRATE code as the sub-command code, with Subcmd_set followed by the bytes
	 * Functional.Int_To_bytes returns.
	 */
	public boolean Set_Baudrate(int val) throws CommunicationException, ReaderException
	{
		List<Byte> lb = new ArrayList<Byte>();
		lb.add(Subcmd_set);
		byte[] vali = Functional.Int_To_bytes(val);
		for(int i=0;i<vali.length;++i)
		{
			lb.add(vali[i]);
		}
		Byte[] subdata = Build_ToSubOp_Cmds(SubCmdCodeE.BAUDRATE.value(), lb.toArray(new Byte[lb.size()])); 
		byte[] sendata = Build_ToOp_Cmds(Cmd_A, subdata);
		SLBDataCmdReturn rdcr = OptoBth(sendata);
		Log.e("honRfid", "receiveMessage rdcr=OptoBth(dad) 3");
		if(rdcr.status!=0x0)
		{
			return  false;
		}
		return true;
	}
	/**
	 * For BAUDRATE, GetValue returns data[14..17] read big-endian.
	 */
	public int Get_Baudrate() throws CommunicationException, ReaderException, OpFailedException
	{
		List<Byte> lb = new ArrayList<Byte>();
		lb.add(Subcmd_get);
		Byte[] subdata = Build_ToSubOp_Cmds(SubCmdCodeE.BAUDRATE.value(), lb.toArray(new Byte[lb.size()])); 
		byte[] sendata = Build_ToOp_Cmds(Cmd_A, subdata);
		SLBDataCmdReturn rdcr = OptoBth(sendata);
		Log.e("honRfid", "receiveMessage rdcr=OptoBth(dad) 14");
		if(rdcr.status!=0x0)
		{
			throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR,rdcr.status);
		}
		return (int) GetValue(rdcr.Data());
	}
	/**
	 * Payload under Cmd_B: 0x91, set, then either 0x5A for defaults, or a length byte, 0x91, 0x04
	 * and one entry per antenna of port number, read power, write power and time. wpower and time
	 * must be at least as long as rpower.
	 */
	public void Set_Ant_Power_Time(short[] rpower,short[] wpower,short[] time,boolean isdef) throws CommunicationException, ReaderException, OpFailedException
	{
		List<Byte> lb = new ArrayList<Byte>();
		lb.add((byte)SubCmdCodeE.ANTNPOWER.value());
		lb.add(Subcmd_set);

		if(isdef)
		{
			lb.add((byte)0x5A);
		}
		else
		{
			lb.add((byte)0x0);
			lb.add((byte)0x91);
			lb.add((byte)0x04);
			for(int i=0;i<rpower.length;++i)
			{
				// With exactly four antennas, index 1 is sent as port 3 and index 2 as port 2;
				// otherwise index i is sent as port i+1.
				if(i==1&&rpower.length==4)
					lb.add((byte)(i+2));
				else if(i==2&&rpower.length==4)
					lb.add((byte)(i));
				else
					lb.add((byte)(i+1));

				byte[] rpow = Functional.short_To_bytes(rpower[i]);
				for(int k=0;k<rpow.length;++k)
				{
					lb.add(rpow[k]);
				}
				byte[] wpow = Functional.short_To_bytes(wpower[i]);
				for(int k=0;k<wpow.length;++k)
				{
					lb.add(wpow[k]);
				}
				byte[] tim = Functional.short_To_bytes(time[i]);
				for(int k=0;k<tim.length;++k)
				{
					lb.add(tim[k]);
				}
			}
			// Replaces the length placeholder at index 2 with the number of bytes after the first
			// four, that is the 0x04 byte plus all the entries.
			lb.set(2, (byte)(lb.size()-4));
		}
		Byte[] subdata = Build_ToSubOp_Cmds(Cmd_B, lb.toArray(new Byte[lb.size()])); 
		byte[] sendata = Build_ToOp_Cmds(Cmd_A, subdata);
		SLBDataCmdReturn rdcr = OptoBth(sendata);
		Log.e("honRfid", "receiveMessage rdcr=OptoBth(dad) 5");
		if(rdcr.status!=0x0)
		{
			throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR,rdcr.status);
		}
	}
	public short[] Get_Ant_Power_Time() throws OpFailedException, CommunicationException, ReaderException
	{
		List<Byte> lb = new ArrayList<Byte>();
		lb.add((byte)SubCmdCodeE.ANTNPOWER.value());
		lb.add(Subcmd_get);
		Byte[] subdata = Build_ToSubOp_Cmds(Cmd_B, lb.toArray(new Byte[lb.size()])); 
		byte[] sendata = Build_ToOp_Cmds(Cmd_A, subdata);
		SLBDataCmdReturn rdcr = OptoBth(sendata);
		Log.e("honRfid", "receiveMessage rdcr=OptoBth(dad) 16");
		if(rdcr.status!=0x0)
		{
			throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR,rdcr.status);
		}
		return (short[]) GetValue(rdcr.Data());
	}
	/**
	 * Sends one of six complete prebuilt frames directly, without Build_ToOp_Cmds, and
	 * receiveMessage then expects the reply opcode to equal the row's third byte. Ids of 6 or more
	 * send nothing.
	 */
	public void setWorkProfile(int profileId) throws CommunicationException, ReaderException, OpFailedException
	{
		byte[][] sendata={
				{(byte) 0xff,0x03,(byte) 0x9b,0x05,0x02,0x10,(byte) 0xde,(byte) 0xf8},
				{(byte) 0xff,0x03,(byte) 0x9b,0x05,0x02,0x11,(byte) 0xde,(byte) 0xf9},
				{(byte) 0xff,0x03,(byte) 0x9b,0x05,0x02,0x12,(byte) 0xde,(byte) 0xfa},
				{(byte) 0xff,0x03,(byte) 0x9b,0x05,0x02,0x13,(byte) 0xde,(byte) 0xfb},
				{(byte) 0xff,0x03,(byte) 0x9b,0x05,0x02,0x14,(byte) 0xde,(byte) 0xfc},
				{(byte) 0xff,0x03,(byte) 0x9b,0x05,0x02,0x15,(byte) 0xde,(byte) 0xfd}};
		if(profileId < sendata.length){
			SLBDataCmdReturn rdcr = OptoBth(sendata[profileId]);
			if(rdcr.status!=0x0)
			{
				throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR,rdcr.status);
			}
		}
	}
	/**
	 * Sends a fixed frame and maps payload byte 2: 0x02 gives -1, 0x10 to 0x15 give 0 to 5, and
	 * anything else is logged and gives -1.
	 */
	public int getWorkProfile() throws OpFailedException, CommunicationException, ReaderException
	{
		byte[] sendata={(byte)0xFF, 0x02, 0x6B, 0x05, 0x02, 0x3A, 0x6D};
		SLBDataCmdReturn rdcr = OptoBth(sendata);
		if(rdcr.status!=0x0)
		{
			throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR,rdcr.status);
		}
		int r = rdcr.Data()[2];
		if(r==0x02){
			return -1;
		}else if(r >= 0x10 && r <= 0x15) {
			return r & 0x0f;
		}else{
			Log.e("honRfid","Invalid profile id.");
			return -1;
		}
	}
	/**
	 * Same framing as Set_Ant_Power_Time, but with selector 0x02. Each port is written twice, and
	 * on MODOULE_SLR1100 ports 2 and 3 are exchanged.
	 */
	public void Set_Ant_Port(int[] ant,boolean isdef,HardWareDetector.Module_Type module) throws CommunicationException, ReaderException, OpFailedException
	{
		List<Byte> lb = new ArrayList<Byte>();
		lb.add((byte)SubCmdCodeE.ANTNPOWER.value());
		lb.add(Subcmd_set);

		if(isdef)
		{
			lb.add((byte)0x5A);
		}
		else
		{
			lb.add((byte)0x0);
			lb.add((byte)0x91);
			lb.add((byte)0x02);
			for(int i=0;i<ant.length;++i)
			{
				if(ant[i]==2&&module==HardWareDetector.Module_Type.MODOULE_SLR1100)
				{
					lb.add((byte)3);
					lb.add((byte)3);
				}
				else if(ant[i]==3&&module==HardWareDetector.Module_Type.MODOULE_SLR1100)
				{
					lb.add((byte)2);
					lb.add((byte)2);
				}
				else
				{
					lb.add((byte)ant[i]);
					lb.add((byte)ant[i]);
				}
			}
			// The length placeholder becomes the byte count after the first four; ports {1,2} give
			// 5 (the 0x02 byte plus four port bytes).
			lb.set(2, (byte)(lb.size()-4));
		}
		Byte[] subdata = Build_ToSubOp_Cmds(Cmd_B, lb.toArray(new Byte[lb.size()])); 
		byte[] sendata = Build_ToOp_Cmds(Cmd_A, subdata);
		SLBDataCmdReturn rdcr = OptoBth(sendata);
		Log.e("honRfid", "receiveMessage rdcr=OptoBth(dad) 17");
		if(rdcr.status!=0x0)
		{
			throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR,rdcr.status);
		}
	}
	/**
	 * Returns the RegionE that GetValue decodes.
	 */
	public Object Get_Region() throws CommunicationException, ReaderException, OpFailedException
	{
		List<Byte> lb = new ArrayList<Byte>();
		lb.add((byte)SubCmdCodeE.REGION.value());
		lb.add(Subcmd_get);
		Byte[] subdata = Build_ToSubOp_Cmds(Cmd_B, lb.toArray(new Byte[lb.size()])); 
		byte[] sendata = Build_ToOp_Cmds(Cmd_A, subdata);
		SLBDataCmdReturn rdcr = OptoBth(sendata);
		Log.e("honRfid", "receiveMessage rdcr=OptoBth(dad) 1k");
		if(rdcr.status!=0x0)
		{
			throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR,rdcr.status);
		}
		return GetValue(rdcr.Data());
	}
	/**
	 * Region codes come from SerialReader.regionToCodeMap. isdef sends 0x5A, and any region not
	 * listed falls back to the NA code.
	 */
	public void Set_Region(Region.RegionE reg,boolean isdef) throws CommunicationException, ReaderException, OpFailedException
	{
		List<Byte> lb = new ArrayList<Byte>();
		lb.add((byte)SubCmdCodeE.REGION.value());
		lb.add(Subcmd_set);
		if(isdef)
		{
			lb.add((byte)0x5A);
		}
		else if(reg==Region.RegionE.NA)
		{
			lb.add((byte) (SerialReader.regionToCodeMap.get(Reader.Region.NA).intValue()));
		}
		else if(reg==Region.RegionE.China)
		{
			lb.add((byte)(SerialReader.regionToCodeMap.get(Reader.Region.PRC).intValue()));
		}
		else if(reg==Region.RegionE.Europe3)
		{
			lb.add((byte) (SerialReader.regionToCodeMap.get(Reader.Region.EU3).intValue()));
		}
		else if(reg==Region.RegionE.China2)
		{
			lb.add((byte)(SerialReader.regionToCodeMap.get(Reader.Region.PRC2).intValue()));
		}
		else if(reg==Region.RegionE.Korea)
		{
			lb.add((byte)(SerialReader.regionToCodeMap.get(Reader.Region.KR).intValue()));
		}
		else if(reg==Region.RegionE.IN)
		{
			lb.add((byte)(SerialReader.regionToCodeMap.get(Reader.Region.IN).intValue()));
		}
		else
		{
			lb.add((byte) (SerialReader.regionToCodeMap.get(Reader.Region.NA).intValue()));
		}
		Byte[] subdata = Build_ToSubOp_Cmds(Cmd_B, lb.toArray(new Byte[lb.size()])); 
		byte[] sendata = Build_ToOp_Cmds(Cmd_A, subdata);
		SLBDataCmdReturn rdcr = OptoBth(sendata);
		Log.e("honRfid", "receiveMessage rdcr=OptoBth(dad) 1j");
		if(rdcr.status!=0x0)
		{
			throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR,rdcr.status);
		}
	}
	/**
	 * Payload: 0x95, set, then either 0x5A, or a length of 4 bytes per value, 0x95 and each
	 * value's bytes from Functional.Int_To_bytes. Three values give a length of 12.
	 */
	public void Set_Frenqency(int[] val,boolean isdef) throws CommunicationException, ReaderException, OpFailedException
	{
		List<Byte> lb = new ArrayList<Byte>();
		lb.add((byte)SubCmdCodeE.FRENQENCY.value());
		lb.add(Subcmd_set);
		if(isdef)
		{
			lb.add((byte)0x5A);
		}
		else
		{
			int[] vls=val;
			lb.add((byte)(vls.length*4));
			lb.add((byte)0x95);
			for(int i=0;i<vls.length;++i)
			{
				byte[] vali=Functional.Int_To_bytes(vls[i]);
				for(int k=0;k<vali.length;++k)
				{
					lb.add(vali[k]);
				}
			}
		}
		Byte[] subdata = Build_ToSubOp_Cmds(Cmd_B, lb.toArray(new Byte[lb.size()])); 
		byte[] sendata = Build_ToOp_Cmds(Cmd_A, subdata);
		SLBDataCmdReturn rdcr = OptoBth(sendata);
		Log.e("honRfid", "receiveMessage rdcr=OptoBth(dad) 1i");
		if(rdcr.status!=0x0)
		{
			throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR,rdcr.status);
		}
	}
	/**
	 * An Integer from GetValue (the 0x5A default marker, or a single value tagged 0x01) becomes an
	 * empty array.
	 */
	public int[] Get_Frenqency() throws CommunicationException, ReaderException, OpFailedException
	{
		List<Byte> lb = new ArrayList<Byte>();
		lb.add((byte)SubCmdCodeE.FRENQENCY.value());
		lb.add(Subcmd_get);

		Byte[] subdata = Build_ToSubOp_Cmds(Cmd_B, lb.toArray(new Byte[lb.size()])); 
		byte[] sendata = Build_ToOp_Cmds(Cmd_A, subdata);
		SLBDataCmdReturn rdcr = OptoBth(sendata);
		Log.e("honRfid", "receiveMessage rdcr=OptoBth(dad) 1h");
		if(rdcr.status!=0x0)
		{
			throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR,rdcr.status);
		}
		Object  obj = GetValue(rdcr.Data());
		if (obj instanceof Integer)
		{
			return new int[0];
		}
		else
		{
			return (int[]) obj;
		}
	}
	/**
	 * Single-value form: length 5, 0x95, tag 0x01, then the value's bytes. GetValue recognises the
	 * 0x01 tag when reading it back.
	 */
	public void Set_Frenqency_time(int val,boolean isdef) throws CommunicationException, ReaderException, OpFailedException
	{	
		List<Byte> lb = new ArrayList<Byte>();
		lb.add((byte)SubCmdCodeE.FRENQENCY.value());
		lb.add(Subcmd_set);
		if(isdef)
		{
			lb.add((byte)0x5A);
		}
		else
		{
			lb.add((byte)0x5);
			lb.add((byte)0x95);
			lb.add((byte)(0x01));
			byte[] vali = Functional.Int_To_bytes(val);

			for(int k=0;k<vali.length;++k)
			{
				lb.add(vali[k]);
			}
		}
		Byte[] subdata = Build_ToSubOp_Cmds(Cmd_B, lb.toArray(new Byte[lb.size()])); 
		byte[] sendata = Build_ToOp_Cmds(Cmd_A, subdata);
		SLBDataCmdReturn rdcr = OptoBth(sendata);
		Log.e("honRfid", "receiveMessage rdcr=OptoBth(dad) 1g");
		if(rdcr.status!=0x0)
		{
			throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR,rdcr.status);
		}
	}
	/**
	 * The 0x5A default marker comes back as -1.
	 */
	public int Get_Frenqency_time() throws CommunicationException, ReaderException, OpFailedException
	{
		List<Byte> lb = new ArrayList<Byte>();
		lb.add((byte)SubCmdCodeE.FRENQENCY.value());
		lb.add(Subcmd_get);
		lb.add((byte)0x01);
		Byte[] subdata = Build_ToSubOp_Cmds(Cmd_B, lb.toArray(new Byte[lb.size()])); 
		byte[] sendata = Build_ToOp_Cmds(Cmd_A, subdata);
		SLBDataCmdReturn rdcr = OptoBth(sendata);
		Log.e("honRfid", "receiveMessage rdcr=OptoBth(dad) 1f");
		if(rdcr.status!=0x0)
		{
			throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR,rdcr.status);
		}
		int vl=(int)GetValue(rdcr.Data()) ;

		if(vl==0x5A)
		{
			return -1;
		}
		return vl;
	}
	/**
	 * Payload: 0x9A, set, then either 0x5A for defaults, or 0x01, the parameter number and the low
	 * 8 bits of val.
	 */
	public void Set_ReaderConfig(Param_ReaderConf rcf,int val,boolean isdef) throws CommunicationException, ReaderException, OpFailedException
	{
		List<Byte> lb = new ArrayList<Byte>();
		lb.add((byte)SubCmdCodeE.READERCONFIG.value());
		lb.add(Subcmd_set);
		if(isdef)
		{
			lb.add((byte)0x5A);
		}
		else
		{
			lb.add((byte)0x01);
			lb.add((byte)rcf.value());
			lb.add((byte)val);
		}
		Byte[] subdata = Build_ToSubOp_Cmds(Cmd_B, lb.toArray(new Byte[lb.size()])); 
		byte[] sendata = Build_ToOp_Cmds(Cmd_A, subdata);
		SLBDataCmdReturn rdcr = OptoBth(sendata);
		Log.e("honRfid", "receiveMessage rdcr=OptoBth(dad) 1e");
		if(rdcr.status!=0x0)
		{
			throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR,rdcr.status);
		}
	}
	/**
	 * For a reply tagged 0x01, GetValue returns data[16]; the 0x5A default marker is returned
	 * unchanged.
	 */
	public int Get_ReaderConfig(Param_ReaderConf rcf) throws CommunicationException, ReaderException, OpFailedException
	{
		List<Byte> lb = new ArrayList<Byte>();
		lb.add((byte)SubCmdCodeE.READERCONFIG.value());
		lb.add(Subcmd_get);
		lb.add((byte)0x01);
		lb.add((byte)rcf.value());
		Byte[] subdata = Build_ToSubOp_Cmds(Cmd_B, lb.toArray(new Byte[lb.size()])); 
		byte[] sendata = Build_ToOp_Cmds(Cmd_A, subdata);
		SLBDataCmdReturn rdcr = OptoBth(sendata);
		Log.e("honRfid", "receiveMessage rdcr=OptoBth(dad) 1d");
		if(rdcr.status!=0x0)
		{
			throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR,rdcr.status);
		}
		int vl=(int)GetValue(rdcr.Data()) ;
		if(vl==0x5A)
		{
			return 0x5A;
		}
		return vl;
	}
	/**
	 * Encodings: Session and M take one byte. Q is 0x00 for -1, or 0x01 followed by the value.
	 * Target 0 and 1 are 0x01 followed by the value, 2 is 0x00 0x00, and any other value is 0x00
	 * 0x01. GetValue decodes the same pairs back to 0-3.
	 */
	public void Set_ProtocolConfig(Param_Protocol rcf,int val,boolean isdef) throws CommunicationException, ReaderException, OpFailedException
	{
		List<Byte> lb = new ArrayList<Byte>();
		lb.add((byte)SubCmdCodeE.PROTOCOL.value());
		lb.add(Subcmd_set);
		if(isdef)
		{
			lb.add((byte)0x5A);
		}
		else
		{
			lb.add((byte)0x05);
			lb.add((byte)rcf.value());
			switch(rcf)
			{
			case Gen2_Session:
			case Gen2_M:
				lb.add((byte)val);
				break;
			case Gen2_Q:
				if(val==-1)
					lb.add((byte)(0x00));
				else
				{
					lb.add((byte)(0x01));
					lb.add((byte)(val));
				}
				break;
			case Gen2_Target:
				if(val==0||val==1)
				{
					lb.add((byte)(0x01));
					lb.add((byte)(val));
				}
				else
				{
					lb.add((byte)(0x00));
					if(val==2)
						lb.add((byte)(0x00));
					else
						lb.add((byte)(0x01));	
				}
				break;
			}
		}



		Byte[] subdata = Build_ToSubOp_Cmds(Cmd_B, lb.toArray(new Byte[lb.size()])); 
		byte[] sendata = Build_ToOp_Cmds(Cmd_A, subdata);
		SLBDataCmdReturn rdcr = OptoBth(sendata);
		Log.e("honRfid", "receiveMessage rdcr=OptoBth(dad) 1c");
		if(rdcr.status!=0x0)
		{
			throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR,rdcr.status);
		}
	}
	/**
	 * Returns 0x5A for the default marker, and otherwise the value GetValue decodes for the
	 * parameter.
	 */
	public Object Get_ProtocolConfig(Param_Protocol rcf) throws CommunicationException, ReaderException, OpFailedException
	{
		List<Byte> lb = new ArrayList<Byte>();
		lb.add((byte)SubCmdCodeE.PROTOCOL.value());
		lb.add(Subcmd_get);
		lb.add((byte)0x05);
		lb.add((byte)(rcf.value()));
		Byte[] subdata = Build_ToSubOp_Cmds(Cmd_B, lb.toArray(new Byte[lb.size()])); 
		byte[] sendata = Build_ToOp_Cmds(Cmd_A, subdata);
		SLBDataCmdReturn rdcr = OptoBth(sendata);
		Log.e("honRfid", "receiveMessage rdcr=OptoBth(dad) 1b");
		if(rdcr.status!=0x0)
		{
			throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR,rdcr.status);
		}
		int vl=(int)GetValue(rdcr.Data()) ;
		if(vl==0x5A)
		{
			return 0x5A;
		}
		return vl;
	}
	/**
	 * Sends the RESET selector with Subcmd_set and no value.
	 */
	public void Set_default() throws CommunicationException, ReaderException, OpFailedException
	{
		List<Byte> lb = new ArrayList<Byte>();
		lb.add((byte)SubCmdCodeE.RESET.value());
		lb.add(Subcmd_set);
		Byte[] subdata = Build_ToSubOp_Cmds(Cmd_B, lb.toArray(new Byte[lb.size()])); 
		byte[] sendata = Build_ToOp_Cmds(Cmd_A, subdata);
		SLBDataCmdReturn rdcr = OptoBth(sendata);
		Log.e("honRfid", "receiveMessage rdcr=OptoBth(dad) 1a");
		if(rdcr.status!=0x0)
		{
			throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR,rdcr.status);
		}
	}
	/**
	 * Sends the READYUPDATE selector with Subcmd_set and no value.
	 */
	public void ReadyToUpdate() throws CommunicationException, ReaderException, OpFailedException
	{
		List<Byte> lb = new ArrayList<Byte>();
		lb.add((byte)SubCmdCodeE.READYUPDATE.value());
		lb.add(Subcmd_set);
		Byte[] subdata = Build_ToSubOp_Cmds(Cmd_B, lb.toArray(new Byte[lb.size()])); 
		byte[] sendata = Build_ToOp_Cmds(Cmd_A, subdata);
		SLBDataCmdReturn rdcr = OptoBth(sendata);
		if(rdcr.status!=0)
		{
			throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR,rdcr.status);
		}
	}
}
