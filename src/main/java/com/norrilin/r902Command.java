/*
 * Builds, sends and parses the binary frames of a reader module that inventories, reads, writes,
 * locks and kills tags and also handles antennas, GPIO, regions, power and flash. Nested classes
 * turn settings such as filters, metadata flags, passwords, frequencies and flash blocks into
 * payload bytes through To_CmdData. Build_ToOp_Cmds wraps a payload as header 0xAA, length,
 * command, payload and a 16-bit CRC, then sends it over bstream. The reply is read into the shared
 * CmdBuf, its CRC is checked and its status byte is mapped to exceptions by getError; reply
 * classes such as R902TagsInvenInfo then decode the payload. Init must run before Open and any
 * command, because every exchange goes through the stream it sets.
 */
package com.norrilin;

import com.communication.imp.NetPort;
import com.communication.inf.Communication;
import com.communication.inf.CommunicationException;
import com.norrilin.Gen2.Gen2TagFilter;
import com.norrilin.Gen2.MemBankE;
import com.norrilin.ReaderException.ERROR;
import com.norrilin.ReaderType.ReaderTypeE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The nested classes are inner (non-static) classes because they call this instance's helpers,
 * such as ReverseToShort, Get_ByteArrary and IntToByteArray, so callers create them through an
 * r902Command instance.
 */
public class r902Command {

	/**
	 * Status codes carried in byte 3 of every reply. getError uses this table for every command
	 * except ReadFlash and WriteFlash, which reuse the same numbers with the meanings of their own
	 * tables.
	 */
	public static enum StatusE {
		OK(0x00),

		NO_TAG_FOUND(0x01),

		OPTION_ERROR(0x02),

		HIGH_RETURN(0xFF),

		TAG_UNSPPORTED_OR_POWER_LOW(0x20),

		OVER_MEMORY_OR_PC_ERROR(0x21),

		TAG_LOCKED(0x22),

		OPFAILED(0x30),

		ONLY_WRITED_PC(0x31),

		PASSWORD_ERROR_OR_TAG_NO_RESPONE(0x50);

		int value;

		/**
		 * Filled lazily by getEnumItem on its first call, so the map is empty until a lookup
		 * happens.
		 */
		static Map<Integer, StatusE> hash = new HashMap<Integer, StatusE>();

		/** 构造函数
		 * @param v
		 */
		private StatusE(int v) {
			value = v;
		}

		private static void initEnumHash() {
			for (StatusE rse : StatusE.values()) {
				hash.put(rse.value, rse);
			}
		}

		/**
		 * Fills the map when it is still empty, then looks up by numeric value and returns null
		 * for an unlisted code. A byte argument is sign-extended, so a reply byte 0xFF arrives as
		 * -1 and finds nothing unless the caller masks it with 0xFF first, as getError's general
		 * branch does.
		 */
		public static StatusE getEnumItem(int idx) {
			if (hash.size() == 0) {
				initEnumHash();
			}
			return hash.get(idx);
		}
	}

	/**
	 * Status meanings that getError applies only when the reply's command byte is WriteFlash (1).
	 */
	public static enum WFLASH_StatusE {

		COMMAND_ERROR(0x01),

		ADDRESS_ERROR(0x02),

		WFLASH_ERROR(0x03);

		int value;

		static Map<Integer, WFLASH_StatusE> hash = new HashMap<Integer, WFLASH_StatusE>();

		/** 构造函数
		 * @param v
		 */
		private WFLASH_StatusE(int v) {
			value = v;
		}

		private static void initEnumHash() {
			for (WFLASH_StatusE rse : WFLASH_StatusE.values()) {
				hash.put(rse.value, rse);
			}
		}

		/**
		 * Same lazy lookup as StatusE; an unlisted code returns null, which getError reports as
		 * UNDEFINE_EORROR.
		 */
		public static WFLASH_StatusE getEnumItem(int idx) {
			if (hash.size() == 0) {
				initEnumHash();
			}
			return hash.get(idx);
		}
	}

	/**
	 * Status meanings that getError applies only when the reply's command byte is ReadFlash (2).
	 */
	public static enum RFLASH_StatusE {

		ADDRESS_ERROR(0x02),

		READLENGTH_ERROR(0x03);

		int value;

		static Map<Integer, RFLASH_StatusE> hash = new HashMap<Integer, RFLASH_StatusE>();

		/** 构造函数
		 * @param v
		 */
		private RFLASH_StatusE(int v) {
			value = v;
		}

		private static void initEnumHash() {
			for (RFLASH_StatusE rse : RFLASH_StatusE.values()) {
				hash.put(rse.value, rse);
			}
		}

		/**
		 * Returns null for codes other than 0x02 and 0x03; getError turns that null into
		 * PARAMS_EORROR.
		 */
		public static RFLASH_StatusE getEnumItem(int idx) {
			if (hash.size() == 0) {
				initEnumHash();
			}
			return hash.get(idx);
		}
	}

	/**
	 * First byte of each frame built by Build_ToOp_Cmds and SetUrlAddr; calcCRC and calcReturnCRC
	 * both start after it, so it is never part of the checksum.
	 */
	private final byte HeaderCode = (byte) 0xAA;

	/**
	 * Each value is the byte placed at index 2 of an outgoing frame. getError looks up the command
	 * byte echoed at index 2 of the reply to pick the status table, so lookups go by value and not
	 * by declaration order.
	 */
	public static enum R902CmdCodeE {

		WriteFlash(1),

		ReadFlash(2),

		CheckFlash(3),

		ReadyWriteFlash(4),

		ClosePwdElarger(6),

		OpenPwdElarger(7),

		RFPwdSet(0x0F),

		FrequencySelect(0x10),

		CustomFrequencySelect(17),

		SetSession(19),

		SetAnt(20),

		GetAntSetVal(21),

		GetConnetedAnt(22),

		SingleTagInventry(33),

		MuliteTagInventry(34),

		WriteEPC(35),

		WriteTagMem(36),

		LockTag(37),

		KillTag(38),

		ReadTagMem(40),

		FetchTag(41),

		ModuleReset(14),

		GetModulePwdElarger(64),

		GetRFPower(65),

		GetCurrentFrequency(66),

		GetCurrentSession(67),

		GetVersion(68),

		CarrytoProgram(69),

		SetIO(80),

		GetIOStatus(81);

		static Map<Integer, R902CmdCodeE> hash = new HashMap<Integer, R902CmdCodeE>();

		/** 构造函数
		 * @param v
		 */
		private R902CmdCodeE(int v) {
			value = v;
		}

		int value;

		private static void initEnumHash() {
			for (R902CmdCodeE rse : R902CmdCodeE.values()) {
				hash.put(rse.value, rse);
			}
		}

		/**
		 * Returns null for a command byte that is not listed; getError then falls through to the
		 * general StatusE branch.
		 */
		public static R902CmdCodeE getEnumItem(int idx) {
			if (hash.size() == 0) {
				initEnumHash();
			}
			return hash.get(idx);
		}
	}

	/**
	 * The value is the region byte sent by R902Region.To_CmdData and read back from data[0].
	 * Custom (0) is the only region whose frequency list comes from the module instead of a
	 * built-in table.
	 */
	public static enum R902_RegionE {
		Custom(0), NA(1), Europe3(2), Korea(3), China(4);

		int value;

		static Map<Integer, R902_RegionE> hash = new HashMap<Integer, R902_RegionE>();

		/** 构造函数
		 * @param v
		 */
		private R902_RegionE(int v) {
			value = v;
		}

		private static void initEnumHash() {
			for (R902_RegionE rse : R902_RegionE.values()) {
				hash.put(rse.value, rse);
			}
		}

		public static R902_RegionE getEnumItem(int idx) {
			if (hash.size() == 0) {
				initEnumHash();
			}
			return hash.get(idx);
		}
	}

	/**
	 * 保存广播到磁盘的标签方式
	 * 
	 */
	public static enum SaveDiskWayE {

		/**
		 * 标签较少
		 */
		LessTags(0),

		/**
		 * 标签较多
		 */
		MoreTags(1);

		int value;

		/** 构造函数
		 * @param v
		 */
		private SaveDiskWayE(int v) {
			value = v;
		}
	}

	/**
	 * The value is OR'd into the option byte by the five-argument R902InventorySendData
	 * constructor: Single adds bit 0x10 above the filter-bank bits, Mulit adds nothing.
	 */
	public static enum InventoryWay {

		Single(0x10),

		Mulit(0x00);

		int value;

		/** 构造函数
		 * @param v
		 */
		private InventoryWay(int v) {
			value = v;
		}
	}

	/**
	 * The value fills the low bits of the option byte in every send-data class. NoFilterBank (0)
	 * also makes R902Filter.To_CmdData emit no bytes at all.
	 */
	public static enum FilterBankE {

		NoFilterBank(0x00),

		TagIDFilterBank(0x01),

		TIDFilterBank(0x02),

		USERFilterBank(0x03),

		EPCFilterBank(0x04);

		int value;

		/** 构造函数
		 * @param v
		 */
		private FilterBankE(int v) {
			value = v;
		}
	}

	/**
	 * Select mask sent with inventory and tag-memory commands: a bank, a start address, a length
	 * in bits and the data to match. To_CmdData serializes it and To_ModuleTech_Type converts it
	 * back to a Gen2TagFilter.
	 */
	public class R902Filter {

		FilterBankE fbank;

		int startaddr;

		int selectdatalength;

		byte[] selectdata;

		/**
		 * Builds a TagIDFilterBank filter with the fixed start address 0x20. tagid must hold at
		 * least ceil(bitlength / 8) bytes, or To_CmdData throws.
		 */
		public R902Filter(byte[] tagid, int bitlength) {
			this.fbank = FilterBankE.TagIDFilterBank;
			this.startaddr = 0x20;
			this.selectdata = tagid;
			this.selectdatalength = bitlength;
		}

		/** 构造函数
		 * @param pbank
		 * @param bitstraddr
		 * @param pfilterdata
		 * @param bitlength
		 */
		public R902Filter(FilterBankE pbank, int bitstraddr, byte[] pfilterdata, int bitlength) {
			this.fbank = pbank;
			this.startaddr = bitstraddr;
			this.selectdata = pfilterdata;
			this.selectdatalength = bitlength;
		}

		/** 构造函数
		 * @param g2filter
		 * @throws OpFailedException
		 */
		public R902Filter(Gen2TagFilter g2filter) throws OpFailedException {
			// A null filter yields NoFilterBank and leaves address, length and data at their
			// defaults, which To_CmdData does not read for that bank.
			if (g2filter == null) {
				this.fbank = FilterBankE.NoFilterBank;
			} else {
				// Inverted matches are rejected with PARAMS_EORROR, and RESERVED is rejected
				// below, so only EPC, TID and USER banks convert.
				if (g2filter.invert) {
					throw new OpFailedException(ERROR.PARAMS_EORROR, "invert unsupported");
				} else {
					switch (((MemBankE) g2filter.GetAttribe())) {
					case EPC:
						this.fbank = FilterBankE.EPCFilterBank;
						break;
					case RESERVED:
						throw new OpFailedException(ERROR.PARAMS_EORROR, "RESERVED unsupported");
					case TID:
						this.fbank = FilterBankE.TIDFilterBank;
						break;
					case USER:
						this.fbank = FilterBankE.USERFilterBank;
						break;
					}
					this.startaddr = g2filter.Filteraddress();
					this.selectdatalength = g2filter.Filterlength();
					this.selectdata = g2filter.FilterData();
				}
			}
		}

		/**
		 * 将R902标签过滤转换为 模块标签过滤
		 * 
		 * @return 模块标签过滤
		 */
		public Gen2TagFilter To_ModuleTech_Type() {
			// Maps the bank back. NoFilterBank returns null, and TagIDFilterBank reaches the
			// default branch and keeps the EPC bank, so a tag-id filter comes back as an EPC
			// filter with the same address, data and bit length.
			Gen2TagFilter g2filter;
			MemBankE bank = MemBankE.EPC;
			switch (this.fbank) {
			case EPCFilterBank:
				bank = MemBankE.EPC;
				break;
			case TIDFilterBank:
				bank = MemBankE.TID;
				break;
			case USERFilterBank:
				bank = MemBankE.USER;
				break;
			case NoFilterBank:
				return null;
			default:
				break;
			}
			g2filter = new Gen2TagFilter(bank, startaddr, selectdata, selectdatalength);
			return g2filter;
		}

		public FilterBankE FBank() {
			return this.fbank;
		}

		/**
		 * 获取过滤数据的字节数组
		 * 
		 * @return 过滤数据字节数组
		 * @throws OpFailedException
		 */
		public byte[] To_CmdData() throws OpFailedException {
			if (this.fbank == FilterBankE.NoFilterBank) {
				return new byte[0];
			} else {
				// Rounds the bit length up to whole bytes: 96 bits gives 12 and 12 bits gives 2. A
				// length of 0 is raised to 1, so at least one data byte always follows.
				int bytel = (selectdatalength % 8) == 0 ? selectdatalength / 8 : (selectdatalength / 8) + 1;
				if (bytel == 0) {
					bytel++;
				}
				// Five header bytes precede the data: the start address as 4 big-endian bytes and
				// the bit length as one byte, of which only the low 8 bits survive. A 96-bit
				// filter therefore gives 17 bytes, and only the first bytel bytes of selectdata
				// are copied, so a longer array is cut short.
				byte[] filtercmdata = new byte[5 + bytel];
				if (selectdata.length < bytel) {
					throw new OpFailedException(ERROR.PARAMS_EORROR, "filter data lengh error");
				}
				filtercmdata[0] = (byte) ((startaddr & 0xFF000000) >> 24);
				filtercmdata[1] = (byte) ((startaddr & 0x00FF0000) >> 16);
				filtercmdata[2] = (byte) ((startaddr & 0x0000FF00) >> 8);
				filtercmdata[3] = (byte) (startaddr & 0x000000FF);
				filtercmdata[4] = (byte) selectdatalength;
				for (int i = 0; i < bytel; i++) {
					filtercmdata[i + 5] = selectdata[i];
				}
				return filtercmdata;
			}
		}
	}

	/**
	 * Bit masks for the metadata flag word; Sign_MetaH tests the same four bits.
	 */
	public static enum MetadataFlagE {

		MetadataFlag_TagReadCount(0x0001),

		MetadataFlag_RSSI(0x0002),

		MetadataFlag_AntenaID(0x0004),

		MetadataFlag_Frequency(0x0008);

		int value;

		/** 构造函数
		 * @param v
		 */
		private MetadataFlagE(int v) {
			value = v;
		}
	}

	/**
	 * Selects which per-tag fields the module returns. MetaDataLenth is the byte count that reply
	 * parsers use to slice the metadata block off each record, so it must match the bits exactly.
	 */
	public class R902MetadataFlag {

		boolean tagreadcount;

		boolean rssi;

		boolean antenaid;

		boolean frequency;

		int metadataflag;

		int metadatalength;

		public int MetaDataLenth() {
			return this.metadatalength;
		}

		public boolean TagReadDataCount() {
			return this.tagreadcount;
		}

		public boolean Rssi() {
			return this.rssi;
		}

		public boolean AntennaID() {
			return this.antenaid;
		}

		public boolean Frequency() {
			return this.frequency;
		}

		/**
		 * Tests the masks 0x08, 0x04, 0x02 and 0x01 in turn: frequency adds 4 bytes, antenna id 1,
		 * RSSI 1 and read count 2. Flag 0x000F gives 8 bytes and 0x0006 (RSSI and antenna) gives
		 * 2. Higher bits set no boolean and add no length, yet they stay in metadataflag and are
		 * still sent by To_CmdData.
		 */
		private void Sign_MetaH() {
			int bit;
			int sign;
			int hbit = 0x08;
			this.metadatalength = 0;
			for (int i = 0; i < 4; i++) {
				bit = hbit >> i;
				sign = this.metadataflag & bit;
				switch (i) {
				case 0:
					if (sign > 0) {
						frequency = true;
						this.metadatalength += 4;
					} else {
						frequency = false;
					}
					break;
				case 1:
					if (sign > 0) {
						this.antenaid = true;
						this.metadatalength += 1;
					} else {
						this.antenaid = false;
					}
					break;
				case 2:
					if (sign > 0) {
						this.rssi = true;
						this.metadatalength += 1;
					} else {
						this.rssi = false;
					}
					break;
				case 3:
					if (sign > 0) {
						this.tagreadcount = true;
						this.metadatalength += 2;
					} else {
						this.tagreadcount = false;
					}
					break;
				}
			}
		}

		/** 构造函数
		 * @param mflag
		 */
		public R902MetadataFlag(int mflag) {
			this.metadataflag = mflag;
			Sign_MetaH();
		}

		/** 构造函数
		 * @param mflagbyte
		 * @throws OpFailedException
		 */
		public R902MetadataFlag(byte[] mflagbyte) throws OpFailedException {
			// Reads the flag big-endian; the array must be exactly 2 bytes long, or ReverseToShort
			// throws PARAMS_EORROR.
			this.metadataflag = ReverseToShort(mflagbyte);
			Sign_MetaH();
		}

		/**
		 * Writes the flag big-endian, so 0x000F becomes 0x00 0x0F.
		 */
		public byte[] To_CmdData() {
			byte[] mflagcmdata = new byte[2];
			mflagcmdata[1] = (byte) (this.metadataflag & 0xFF);
			mflagcmdata[0] = (byte) ((this.metadataflag & 0xFF00) >> 8);
			return mflagcmdata;
		}

		public Byte[] To_CmdData_Byte() {
			byte[] tempb = To_CmdData();
			Byte[] backb = new Byte[tempb.length];
			for (int i = 0; i < tempb.length; i++) {
				backb[i] = tempb[i];
			}
			return backb;
		}
	}

	/**
	 * One tag record decoded from an inventory reply: PC word, tag id, CRC word and, when
	 * requested, metadata.
	 */
	public class R902Taginfo {

		byte[] pcbyte;

		byte[] tagidbyte;

		int tagidlength;

		byte[] tagcrcbyte;

		int frequcency;

		int tagreadcount;

		R902TagMeta r902tm;

		/**
		 * Joins the two CRC bytes big-endian, so bytes 0x12 0x34 give 0x1234.
		 */
		public short CRC() {
			return (short) (((this.tagcrcbyte[0] & 0xFF) << 8) | (this.tagcrcbyte[1] & 0xFF));
		}

		public short PC() {
			return (short) (((this.pcbyte[0] & 0xFF) << 8) | (this.pcbyte[1] & 0xFF));
		}

		public int Frequency() {
			return this.frequcency;
		}

		/**
		 * Reads 0 when the record was built without metadata, because r902tm is created empty.
		 */
		public int AntennaId() {
			return this.r902tm.antennaid;
		}

		public int Rssi() {
			return this.r902tm.rssi;
		}

		public int EPCLength() {
			return this.tagidlength;
		}

		public byte[] EPC() {
			return this.tagidbyte;
		}

		public int TagReadCount() {
			return this.tagreadcount;
		}

		/** 构造函数
		 * @param epc
		 * @param pepclength
		 */
		public R902Taginfo(byte[] epc, int pepclength) {
			// epc holds a 2-byte PC, the tag id and a 2-byte CRC, so the id length is pepclength -
			// 4. With 16 bytes the id is the 12 bytes from offset 2 and the CRC is taken from
			// offset 14. A pepclength below 4 gives a negative array size and throws.
			r902tm = new R902TagMeta();
			this.tagidlength = pepclength - 4;
			this.pcbyte = new byte[2];
			System.arraycopy(epc, 0, this.pcbyte, 0, 2);
			this.tagidbyte = new byte[tagidlength];
			System.arraycopy(epc, 2, this.tagidbyte, 0, tagidlength);
			this.tagcrcbyte = new byte[2];
			System.arraycopy(epc, tagidlength + 2, this.tagcrcbyte, 0, 2);
		}

		/** 构造函数
		 * @param epc
		 * @param pepclength
		 * @param metadata
		 * @param metasign
		 * @throws OpFailedException
		 */
		public R902Taginfo(byte[] epc, int pepclength, byte[] metadata, R902MetadataFlag metasign)
				throws OpFailedException {
			r902tm = new R902TagMeta();
			this.tagidlength = pepclength - 4;
			this.pcbyte = new byte[2];
			System.arraycopy(epc, 0, this.pcbyte, 0, 2);
			this.tagidbyte = new byte[tagidlength];
			System.arraycopy(epc, 2, this.tagidbyte, 0, tagidlength);
			this.tagcrcbyte = new byte[2];
			System.arraycopy(epc, tagidlength + 2, this.tagcrcbyte, 0, 2);
			// Consumes the metadata in this order: read count (2 bytes, big-endian), RSSI,
			// antenna, then frequency (4 bytes through ReverseToInt, least significant byte
			// first). metadata must hold MetaDataLenth bytes; with flag 0x0003 the count comes
			// from bytes 0-1 and the RSSI from byte 2.
			int posion = 0;
			if (metasign.TagReadDataCount() == true) {
				this.r902tm.tagreadcountbyte = new byte[2];
				System.arraycopy(metadata, posion, this.r902tm.tagreadcountbyte, 0, 2);
				this.tagreadcount = ReverseToShort(this.r902tm.tagreadcountbyte);
				posion += 2;
			}
			if (metasign.Rssi() == true) {
				this.r902tm.rssi = metadata[posion];
				posion++;
			}
			if (metasign.AntennaID() == true) {
				this.r902tm.antennaid = metadata[posion];
				posion++;
			}
			if (metasign.Frequency() == true) {
				this.r902tm.frequencybyte = new byte[4];
				System.arraycopy(metadata, posion, this.r902tm.frequencybyte, 0, 4);
				this.frequcency = ReverseToInt(this.r902tm.frequencybyte);
				posion += 4;
			}
		}
	}

	/**
	 * Holder for raw metadata values; the no-argument constructor leaves the arrays null and the
	 * bytes 0, which is what the tag getters report when no metadata came back.
	 */
	public class R902TagMeta {
		public byte[] frequencybyte;

		public byte[] tagreadcountbyte;

		public byte rssi;

		public byte antennaid;

		/** 构造函数
		 * @param fre
		 * @param tag
		 * @param rsi
		 * @param ant
		 */
		public R902TagMeta(byte[] fre, byte[] tag, byte rsi, byte ant) {
			this.frequencybyte = fre;
			this.tagreadcountbyte = tag;
			this.rssi = rsi;
			this.antennaid = ant;
		}

		public R902TagMeta() {
		}
	}

	/**
	 * Payload for the single-tag and multi-tag inventory commands, serialized by To_CmdData.
	 */
	public class R902InventorySendData {

		int timeout;

		int option;

		short antflag;

		R902Filter r902filter;

		R902MetadataFlag r902metaflag;

		/** 构造函数
		 * @param ptimeout
		 * @param rfilter
		 * @param rmf
		 */
		public R902InventorySendData(int ptimeout, R902Filter rfilter, R902MetadataFlag rmf) {
			this.timeout = ptimeout;
			// Without a filter the option byte is NoFilterBank (0); otherwise it is the filter's
			// bank value, for example 0x04 for EPC.
			if (rfilter == null) {
				this.option = FilterBankE.NoFilterBank.value;
			} else {
				this.option = rfilter.FBank().value;
			}
			this.r902filter = rfilter;
			this.r902metaflag = rmf;
		}

		/** 构造函数
		 * @param ptimeout
		 * @param rfilter
		 * @param rmf
		 * @param pantflag
		 * @param singleop
		 */
		public R902InventorySendData(int ptimeout, R902Filter rfilter, R902MetadataFlag rmf, int pantflag,
				InventoryWay singleop) {
			this.timeout = ptimeout;
			// option is the inventory way OR'd with the filter bank: Single 0x10 with an EPC
			// filter (0x04) gives 0x14.
			this.option = singleop.value;
			if (rfilter == null) {
				this.option |= FilterBankE.NoFilterBank.value;
			} else {
				this.option |= rfilter.FBank().value;
			}
			this.r902filter = rfilter;
			this.antflag = (short) pantflag;
			this.r902metaflag = rmf;
		}

		/** 构造函数
		 * @param ptimeout
		 * @param rfilter
		 */
		public R902InventorySendData(int ptimeout, R902Filter rfilter) {
			this.timeout = ptimeout;
			this.r902filter = rfilter;
			if (rfilter == null) {
				this.option = FilterBankE.NoFilterBank.value;
			} else {
				this.option = rfilter.FBank().value;
			}
			this.r902metaflag = null;
		}

		/**
		 * 创建单标签盘点或多标签盘点发送数据
		 * 
		 * @param ptimeout
		 *            超时时间
		 */
		public R902InventorySendData(int ptimeout) {
			this.timeout = ptimeout;
			this.r902filter = null;
			this.r902metaflag = null;
			this.option = FilterBankE.NoFilterBank.value;
		}

		public byte[] To_CmdData() throws OpFailedException {
			// Layout: the timeout as 2 big-endian bytes (low 16 bits only), the option byte, two
			// zero bytes, then the 2-byte metadata flag if one is set and the filter bytes if one
			// is set. Timeout 1000 with neither gives the five bytes 03 E8 00 00 00.
			List<Byte> arrbytedata = new ArrayList<Byte>();
			List<Byte> temp;
			temp = new ArrayList<Byte>();
			Byte[] timebytes = new Byte[2];
			timebytes[0] = (byte) ((this.timeout & 0xFF00) >> 8);
			timebytes[1] = (byte) (this.timeout & 0xFF);
			temp = Arrays.asList(timebytes);
			arrbytedata.addAll(temp);
			arrbytedata.add((byte) this.option);
			arrbytedata.add((byte) 0);
			arrbytedata.add((byte) 0);
			if (this.r902metaflag != null) {
				// The metadata flag always precedes the filter bytes when both are present.
				temp = Arrays.asList(Get_ByteArrary(this.r902metaflag.To_CmdData()));
				arrbytedata.addAll(temp);
			}
			if (this.r902filter != null) {
				temp = Arrays.asList(Get_ByteArrary(this.r902filter.To_CmdData()));
				arrbytedata.addAll(temp);
			}
			return CollectionTobyteArray(arrbytedata);
		}

		public Byte[] To_CmdData_Byte() throws OpFailedException {
			byte[] tempb = To_CmdData();
			Byte[] backb = new Byte[tempb.length];
			for (int i = 0; i < tempb.length; i++) {
				backb[i] = tempb[i];
			}
			return backb;
		}
	}

	/**
	 * Payload for fetching buffered tags: the 2-byte metadata flag followed by one zero byte, so
	 * flag 0x0002 gives 00 02 00.
	 */
	public class R902FetTags {

		int option;

		R902MetadataFlag r902metaflag;

		/** 构造函数
		 * @param metaflag
		 */
		public R902FetTags(int metaflag) {
			this.r902metaflag = new R902MetadataFlag(metaflag);
		}

		public byte[] To_CmdData() {
			ArrayList<Byte> al = new ArrayList<Byte>();
			List<Byte> temp;
			temp = new ArrayList<Byte>();
			temp = Arrays.asList(this.r902metaflag.To_CmdData_Byte());
			al.addAll(temp);
			al.add((byte) 0);
			return CollectionTobyteArray(al);
		}

		public Byte[] To_CmdData_Byte() {
			byte[] tempb = To_CmdData();
			Byte[] backb = new Byte[tempb.length];
			for (int i = 0; i < tempb.length; i++) {
				backb[i] = tempb[i];
			}
			return backb;
		}
	}

	/**
	 * Decodes a multi-tag reply into one R902Taginfo per record and reports whether more replies
	 * follow.
	 */
	public class R902TagsInvenInfo {

		R902Taginfo[] stag;

		boolean sendlast;

		R902MetadataFlag r902mf;

		public int Count() {
			return this.stag.length;
		}

		public boolean SendLast() {
			return this.sendlast;
		}

		/** 构造函数
		 * @param data
		 * @throws ReaderException
		 */
		public R902TagsInvenInfo(byte[] data) throws ReaderException {
			// Layout: bytes 0-1 are the metadata flag, byte 2 is nonzero when sendlast holds, byte
			// 3 is the tag count and records start at offset 4.
			try {
				byte[] metabyte = new byte[2];
				System.arraycopy(data, 0, metabyte, 0, 2);
				this.r902mf = new R902MetadataFlag(metabyte);
				if (data[2] == 0) {
					this.sendlast = false;
				} else {
					this.sendlast = true;
				}
				this.stag = new R902Taginfo[data[3]];
				if (this.stag.length > 0) {
					int postion = 4;
					// Each record is MetaDataLenth metadata bytes, a 2-byte big-endian EPC length,
					// then that many bytes of PC, id and CRC. With flag 0x0002 (1 byte) and a
					// 16-byte EPC, a record takes 1 + 2 + 16 = 19 bytes, so the second record
					// starts at offset 23.
					for (int i = 0; i < this.stag.length; i++) {
						byte[] metadata = new byte[this.r902mf.MetaDataLenth()];
						System.arraycopy(data, postion, metadata, 0, metadata.length);
						postion += metadata.length;
						byte[] epclength = new byte[2];
						System.arraycopy(data, postion, epclength, 0, 2);
						postion += 2;
						byte[] epc = new byte[ReverseToShort(epclength)];
						System.arraycopy(data, postion, epc, 0, epc.length);
						this.stag[i] = new R902Taginfo(epc, epc.length, metadata, this.r902mf);
						postion += epc.length;
					}
				}
			} catch (Exception ex) {
				// Any failure, such as a reply too short for the counts it claims, is rethrown as
				// ReaderException UNDEFINE_EORROR carrying only the original message.
				throw new ReaderException(ERROR.UNDEFINE_EORROR, ex.getMessage());
			}
		}

		/**
		 * Returns null rather than an empty array when the reply held no tags. Each entry is
		 * stamped with the current time and 0 as its last argument.
		 */
		public TagReadData[] ToTagReadData() {
			TagReadData[] trds;
			if (this.stag.length > 0) {
				trds = new TagReadData[this.stag.length];
				for (int i = 0; i < this.stag.length; i++) {
					trds[i] = new TagReadData(this.stag[i].EPC(), this.stag[i].tagcrcbyte, this.stag[i].pcbyte,
							this.stag[i].AntennaId(), this.stag[i].TagReadCount(), this.stag[i].Rssi(),
							this.stag[i].Frequency(), new Date(), 0);
				}
				return trds;
			} else {
				return null;
			}
		}
	}

	/**
	 * Decodes the reply to a single-tag inventory, whose EPC fills everything after the header
	 * fields.
	 */
	public class R902SingleTagInvenInfo {

		byte option;

		short antflag;

		R902Taginfo stag;

		R902MetadataFlag r902mf;

		/** 构造函数
		 * @param data
		 * @throws OpFailedException
		 */
		public R902SingleTagInvenInfo(byte[] data) throws OpFailedException {
			byte[] metadata = null;
			// Layout: byte 0 is option and bytes 1-2 the big-endian antenna flag. If option has
			// bit 0x10, a 2-byte flag and its metadata follow, and otherlength grows by 2 plus the
			// metadata length. With flag 0x0006 otherlength becomes 7, so the EPC is data.length -
			// 7 bytes starting at offset 7.
			int otherlength = 3;
			int opsion = 1;
			this.option = data[0];
			byte[] antf = new byte[2];
			System.arraycopy(data, opsion, antf, 0, 2);
			this.antflag = ReverseToShort(antf);
			opsion += 2;
			if ((this.option & 0x10) > 0) {
				byte[] metabyte = new byte[2];
				System.arraycopy(data, opsion, metabyte, 0, 2);
				opsion += 2;
				this.r902mf = new R902MetadataFlag(metabyte);
				metadata = new byte[this.r902mf.MetaDataLenth()];
				System.arraycopy(data, opsion, metadata, 0, metadata.length);
				otherlength += metadata.length + 2;
				opsion += metadata.length;
			}
			byte[] epc = new byte[data.length - otherlength];
			System.arraycopy(data, opsion, epc, 0, epc.length);
			// 无元数据时只解析EPC
			if (this.r902mf == null) {
				this.stag = new R902Taginfo(epc, epc.length);
			} else {
				this.stag = new R902Taginfo(epc, epc.length, metadata, this.r902mf);
			}
		}

		/**
		 * The constructor always sets stag or throws, so after construction this returns a record;
		 * it gets the current time and 0 as its last argument.
		 */
		public TagReadData ToTagReadData() {
			TagReadData trd;
			if (this.stag != null) {
				trd = new TagReadData(this.stag.EPC(), this.stag.tagcrcbyte, this.stag.pcbyte, this.stag.AntennaId(),
						this.stag.TagReadCount(), this.stag.Rssi(), this.stag.Frequency(), new Date(), 0);
				return trd;
			} else {
				return null;
			}
		}
	}

	/**
	 * One payload class for five tag operations. The constructor used sets ot, which picks the
	 * byte layout in To_CmdData; fields that operation does not use keep their defaults.
	 */
	public class R902OpSendData {

		OpType ot;

		R902Filter r902filter;

		int timeout;

		int option;

		short antflag;

		R902MetadataFlag r902metaflag;

		byte[] password;

		MemBankE bank;

		int datalength;

		byte[] data;

		int startblk;

		int blkcnt;

		short mask;

		short action;

		/** 构造函数
		 * @param readtimeout
		 * @param readbank
		 * @param readstartblck
		 * @param readblkcnt
		 * @param readrfilter
		 * @param readrmf
		 * @param readpassword
		 */
		public R902OpSendData(int readtimeout, MemBankE readbank, int readstartblck, int readblkcnt,
				R902Filter readrfilter, R902MetadataFlag readrmf, byte[] readpassword) {
			this.ot = OpType.ReadBank;
			this.bank = readbank;
			this.timeout = readtimeout;
			this.startblk = readstartblck;
			this.blkcnt = readblkcnt;
			// Option byte for a read: the filter's bank value, or 0 without a filter.
			if (readrfilter == null) {
				this.option = FilterBankE.NoFilterBank.value;
			} else {
				this.option = readrfilter.FBank().value;
			}
			this.r902filter = readrfilter;
			this.r902metaflag = readrmf;
			this.password = readpassword;
		}

		/** 构造函数
		 * @param initimeout
		 * @param epcdata
		 * @param initrfilter
		 * @param initrmf
		 * @param initpassword
		 * @param wwe
		 */
		public R902OpSendData(int initimeout, byte[] epcdata, R902Filter initrfilter, R902MetadataFlag initrmf,
				byte[] initpassword, WriteWayE wwe) {
			this.ot = OpType.WriteEPC;
			this.timeout = initimeout;
			this.startblk = 2;
			this.blkcnt = epcdata.length;
			if (initrfilter == null) {
				this.option = FilterBankE.NoFilterBank.value;
			} else {
				this.option = initrfilter.FBank().value;
			}
			// The write way is OR'd in: EPC 0x04 with BlockWrite gives low byte 0x84. (byte) 0x80
			// is -128, so option becomes a negative int, but To_CmdData sends only its low 8 bits.
			this.option |= (byte) wwe.value;
			this.r902filter = initrfilter;
			this.r902metaflag = initrmf;
			this.password = initpassword;
			this.data = epcdata;
		}

		/** 构造函数
		 * @param writetimeout
		 * @param writebank
		 * @param writestartblck
		 * @param wdata
		 * @param writerfilter
		 * @param writermf
		 * @param writepassword
		 * @param wwe
		 */
		public R902OpSendData(int writetimeout, MemBankE writebank, int writestartblck, byte[] wdata,
				R902Filter writerfilter, R902MetadataFlag writermf, byte[] writepassword, WriteWayE wwe) {
			this.ot = OpType.WrtieBank;
			this.timeout = writetimeout;
			this.startblk = writestartblck;
			this.bank = writebank;
			if (writerfilter == null) {
				this.option = FilterBankE.NoFilterBank.value;
			} else {
				this.option = writerfilter.FBank().value;
			}
			this.option |= (byte) wwe.value;
			this.r902filter = writerfilter;
			this.r902metaflag = writermf;
			this.password = writepassword;
			this.data = wdata;
			// datalength mirrors the data size; To_CmdData derives the word count from data.length
			// itself.
			this.datalength = wdata.length;
		}

		/** 构造函数
		 * @param locktimeout
		 * @param lockrfilter
		 * @param lockpassword
		 * @param lockmask
		 * @param lockaction
		 */
		public R902OpSendData(int locktimeout, R902Filter lockrfilter, byte[] lockpassword, short lockmask,
				short lockaction) {
			this.ot = OpType.LockBank;
			this.timeout = locktimeout;
			if (lockrfilter == null) {
				this.option = FilterBankE.NoFilterBank.value;
			} else {
				this.option = lockrfilter.FBank().value;
			}
			this.r902filter = lockrfilter;
			this.password = lockpassword;
			this.mask = lockmask;
			this.action = lockaction;
		}

		/** 构造函数
		 * @param killtimeout
		 * @param killrfilter
		 * @param killpassword
		 */
		public R902OpSendData(int killtimeout, R902Filter killrfilter, byte[] killpassword) {
			this.ot = OpType.KillTag;
			this.timeout = killtimeout;
			if (killrfilter == null) {
				this.option = FilterBankE.NoFilterBank.value;
			} else {
				this.option = killrfilter.FBank().value;
			}
			this.r902filter = killrfilter;
			this.password = killpassword;
		}

		/**
		 * Every operation starts with the same five bytes as the inventory payload: the 2-byte
		 * big-endian timeout, the option byte and two zero bytes. The operation-specific part
		 * follows.
		 */
		public byte[] To_CmdData() throws OpFailedException {
			List<Byte> arrbytedata = new ArrayList<Byte>();
			List<Byte> temp;
			temp = new ArrayList<Byte>();
			Byte[] timebytes = new Byte[2];
			timebytes[0] = (byte) ((this.timeout & 0xFF00) >> 8);
			timebytes[1] = (byte) (this.timeout & 0xFF);
			temp = Arrays.asList(timebytes);
			arrbytedata.addAll(temp);
			arrbytedata.add((byte) this.option);
			arrbytedata.add((byte) 0);
			arrbytedata.add((byte) 0);
			switch (this.ot) {
			case ReadBank:
				if (this.r902metaflag != null) {
					temp = Arrays.asList(Get_ByteArrary(this.r902metaflag.To_CmdData()));
					arrbytedata.addAll(temp);
				}
				// The bank byte is the MemBankE ordinal, so reordering the MemBankE constants
				// changes the value sent.
				arrbytedata.add((byte) this.bank.ordinal());
				// Start block as 4 big-endian bytes, then the block count (low 8 bits), then the
				// password bytes as given. password must not be null; R902PassWord supplies 4
				// bytes.
				Byte[] addrbyte = new Byte[4];
				addrbyte[0] = (byte) ((this.startblk & 0xFF000000) >> 24);
				addrbyte[1] = (byte) ((this.startblk & 0x00FF0000) >> 16);
				addrbyte[2] = (byte) ((this.startblk & 0x0000FF00) >> 8);
				addrbyte[3] = (byte) (this.startblk & 0x000000FF);
				temp = Arrays.asList(addrbyte);
				arrbytedata.addAll(temp);
				arrbytedata.add((byte) this.blkcnt);
				temp = Arrays.asList(Get_ByteArrary(this.password));
				arrbytedata.addAll(temp);
				if (this.r902filter != null) {
					temp = Arrays.asList(Get_ByteArrary(this.r902filter.To_CmdData()));
					arrbytedata.addAll(temp);
				}
				break;
			case WrtieBank:
				if (this.r902metaflag != null) {
					temp = Arrays.asList(this.r902metaflag.To_CmdData_Byte());
					arrbytedata.addAll(temp);
				}
				// Word count is data.length / 2, so 12 bytes give 6. The data itself, the bank
				// ordinal, the 4-byte start block, the password and the filter follow; the
				// metadata flag, when set, comes before the count.
				arrbytedata.add((byte) (this.data.length / 2));
				temp = Arrays.asList(Get_ByteArrary(this.data));
				arrbytedata.addAll(temp);
				arrbytedata.add((byte) this.bank.ordinal());
				Byte[] waddrbyte = new Byte[4];
				waddrbyte[0] = (byte) ((this.startblk & 0xFF000000) >> 24);
				waddrbyte[1] = (byte) ((this.startblk & 0x00FF0000) >> 16);
				waddrbyte[2] = (byte) ((this.startblk & 0x0000FF00) >> 8);
				waddrbyte[3] = (byte) (this.startblk & 0x000000FF);
				temp = Arrays.asList(waddrbyte);
				arrbytedata.addAll(temp);
				temp = Arrays.asList(Get_ByteArrary(this.password));
				arrbytedata.addAll(temp);
				if (this.r902filter != null) {
					temp = Arrays.asList(Get_ByteArrary(this.r902filter.To_CmdData()));
					arrbytedata.addAll(temp);
				}
				break;
			case KillTag:
				// Kill carries no metadata: the password, one zero byte, then the filter.
				temp = Arrays.asList(Get_ByteArrary(this.password));
				arrbytedata.addAll(temp);
				arrbytedata.add((byte) 0);
				if (this.r902filter != null) {
					temp = Arrays.asList(Get_ByteArrary(this.r902filter.To_CmdData()));
					arrbytedata.addAll(temp);
				}
				break;
			case WriteEPC:
				if (this.r902metaflag != null) {
					temp = Arrays.asList(this.r902metaflag.To_CmdData_Byte());
					arrbytedata.addAll(temp);
				}
				// Same order as a bank write but with no bank or address bytes: word count, data,
				// password, filter.
				arrbytedata.add((byte) (this.data.length / 2));
				temp = Arrays.asList(Get_ByteArrary(this.data));
				arrbytedata.addAll(temp);
				temp = Arrays.asList(Get_ByteArrary(this.password));
				arrbytedata.addAll(temp);
				if (this.r902filter != null) {
					temp = Arrays.asList(Get_ByteArrary(this.r902filter.To_CmdData()));
					arrbytedata.addAll(temp);
				}
				break;
			case LockBank:
				// Lock sends the password, then mask and action each as 2 big-endian bytes, then
				// the filter; mask 0x0300 becomes 03 00.
				temp = Arrays.asList(Get_ByteArrary(this.password));
				arrbytedata.addAll(temp);
				Byte[] maskbyte = new Byte[2];
				maskbyte[0] = (byte) ((this.mask & 0xFF00) >> 8);
				maskbyte[1] = (byte) (this.mask & 0xFF);
				temp = Arrays.asList(maskbyte);
				arrbytedata.addAll(temp);
				Byte[] actionbyte = new Byte[2];
				actionbyte[0] = (byte) ((this.action & 0xFF00) >> 8);
				actionbyte[1] = (byte) (this.action & 0xFF);
				temp = Arrays.asList(actionbyte);
				arrbytedata.addAll(temp);
				if (this.r902filter != null) {
					temp = Arrays.asList(Get_ByteArrary(this.r902filter.To_CmdData()));
					arrbytedata.addAll(temp);
				}
				break;
			}
			return CollectionTobyteArray(arrbytedata);
		}

		public Byte[] To_CmdData_Byte() throws OpFailedException {
			byte[] tempb = To_CmdData();
			Byte[] backb = new Byte[tempb.length];
			for (int i = 0; i < tempb.length; i++) {
				backb[i] = tempb[i];
			}
			return backb;
		}
	}

	// 操作类型
	public static enum OpType {

		WriteEPC,

		WrtieBank,

		ReadBank,

		LockBank,

		KillTag,
	}

	// 操作写方式
	public static enum WriteWayE {

		WordWrite(0x00),

		/**
		 * 0x80 is OR'd into the option byte of write operations; WordWrite adds nothing.
		 */
		BlockWrite(0x80);

		int value;

		/** 构造函数
		 * @param v
		 */
		private WriteWayE(int v) {
			value = v;
		}
	}

	/**
	 * Decodes the reply to a tag write, keeping the antenna flag and any metadata.
	 */
	public class R902WriteOpRevData {

		byte option;

		short antflag;

		R902MetadataFlag r902mf;

		R902TagMeta r902tm;

		int frequcency;

		byte[] metadata;

		/** 构造函数
		 * @param data
		 * @throws OpFailedException
		 */
		public R902WriteOpRevData(byte[] data) throws OpFailedException {
			// Layout: option at byte 0, antenna flag at bytes 1-2 and, when option has bit 0x10,
			// the flag at bytes 3-4 with metadata from byte 5.
			this.option = data[0];
			byte[] af = new byte[2];
			System.arraycopy(data, 1, af, 0, 2);
			this.antflag = (short) (((af[0] & 0xFF) << 8) | (af[1] & 0xFF));
			if ((this.option & 0x10) != 0) {
				byte[] metabyte = new byte[2];
				System.arraycopy(data, 3, metabyte, 0, 2);
				this.r902mf = new R902MetadataFlag(metabyte);
				this.r902tm = new R902TagMeta();
				this.metadata = new byte[this.r902mf.MetaDataLenth()];
				System.arraycopy(data, 5, this.metadata, 0, this.metadata.length);
				int posion = 0;
				// This parser reads frequency first, as 4 big-endian bytes, then RSSI, antenna and
				// read count, which is the reverse of the order R902Taginfo uses.
				if (this.r902mf.Frequency() == true) {
					this.r902tm.frequencybyte = new byte[4];
					System.arraycopy(metadata, posion, this.r902tm.frequencybyte, 0, 4);
					this.frequcency = ((this.r902tm.frequencybyte[0] & 0xFF) << 24)
							| ((this.r902tm.frequencybyte[1] & 0xFF) << 16)
							| ((this.r902tm.frequencybyte[2] & 0xFF) << 8) | (this.r902tm.frequencybyte[3] & 0xFF);
					posion += 4;
				}
				if (this.r902mf.Rssi() == true) {
					this.r902tm.rssi = this.metadata[posion];
					posion++;
				}
				if (this.r902mf.AntennaID() == true) {
					this.r902tm.antennaid = this.metadata[posion];
					posion++;
				}
				if (this.r902mf.TagReadDataCount() == true) {
					this.r902tm.tagreadcountbyte = new byte[2];
					System.arraycopy(metadata, posion, this.r902tm.tagreadcountbyte, 0, 2);
					posion += 2;
				}
			}
		}
	}

	/**
	 * Decodes the reply to a tag-memory read: buffer state, option, antenna flag, optional
	 * metadata, then the bytes read.
	 */
	public class R902ReadMemOpRevData {

		R902MetadataFlag r902mf;

		byte[] bufstate;

		boolean sendend;

		int option;

		short antflag;

		R902TagMeta r902tm;

		byte[] metadata;

		byte[] readata;

		int frequency;

		public boolean SendEnd() {
			return this.sendend;
		}

		public byte[] ReadData() {
			return this.readata;
		}

		/**
		 * Packs the read bytes into big-endian 16-bit words. An odd trailing byte fills the high
		 * half with a zero low half, so 12 34 56 gives 0x1234 and 0x5600.
		 */
		public short[] To_UReadData() {
			int l = (readata.length % 2) == 0 ? readata.length / 2 : (readata.length / 2) + 1;
			short[] udata = new short[l];
			for (int i = 0; i < readata.length; i += 2) {
				udata[i / 2] = (short) (readata[i] & 0xFF);
				udata[i / 2] = (short) (udata[i / 2] << 8);
				if (i < readata.length - 1) {
					udata[i / 2] |= (short) (readata[i + 1] & 0xFF);
				}
			}
			return udata;
		}

		/** 构造函数
		 * @param data
		 * @throws ReaderException
		 */
		public R902ReadMemOpRevData(byte[] data) throws ReaderException {
			try {
				// Writes the raw reply as hex to standard output before parsing, and the extracted
				// data after it.
				System.out.println("Revd:");
				String temp = "";
				for (int i = 0; i < data.length; i++) {
					temp = temp + Functional.byte_HexString(data[i]) + " ";
				}
				System.out.println(temp);
				int position = 0;
				// Layout: bytes 0-1 are buffer state, with 0xFF in byte 0 marking the last reply;
				// byte 2 is option and bytes 3-4 the antenna flag. The read data starts at 5 when
				// option lacks bit 0x10.
				this.bufstate = new byte[2];
				System.arraycopy(data, 0, this.bufstate, 0, 2);
				if ((bufstate[0] & 0xFF) == 0xFF) {
					sendend = true;
				} else {
					sendend = false;
				}
				this.option = data[2];
				byte[] af = new byte[2];
				System.arraycopy(data, 3, af, 0, 2);
				this.antflag = ReverseToShort(af);
				position = 5;
				if ((this.option & 0x10) != 0) {
					byte[] metabyte = new byte[2];
					System.arraycopy(data, position, metabyte, 0, 2);
					position += 2;
					this.r902mf = new R902MetadataFlag(metabyte);
					this.r902tm = new R902TagMeta();
					this.metadata = new byte[this.r902mf.MetaDataLenth()];
					System.arraycopy(data, position, this.metadata, 0, metadata.length);
					// From here position indexes into the metadata copy, not into data.
					position = 0;
					if (this.r902mf.TagReadDataCount() == true) {
						this.r902tm.tagreadcountbyte = new byte[2];
						System.arraycopy(metadata, position, this.r902tm.tagreadcountbyte, 0, 2);
						this.frequency = ReverseToShort(this.r902tm.tagreadcountbyte);
						position += 2;
					}
					if (this.r902mf.Rssi() == true) {
						this.r902tm.rssi = this.metadata[position];
						position++;
					}
					if (this.r902mf.AntennaID() == true) {
						this.r902tm.antennaid = this.metadata[position];
						position++;
					}
					if (this.r902mf.Frequency() == true) {
						this.r902tm.frequencybyte = new byte[4];
						System.arraycopy(metadata, position, this.r902tm.frequencybyte, 0, 4);
						this.frequency = ReverseToInt(this.r902tm.frequencybyte);
						position += 4;
					}
					// The read data follows the 5 fixed bytes, the 2-byte flag and the metadata.
					position = 7;
				}
				// metadata stays null when option lacks bit 0x10, so the data starts at 5. With
				// the bit and flag 0x0002 it starts at 7 + 1 = 8, and a 12-byte reply then yields
				// 4 data bytes.
				if (metadata != null) {
					position += metadata.length;
				}
				readata = new byte[data.length - position];
				System.arraycopy(data, position, readata, 0, readata.length);
				System.out.println("Revd:");
				temp = "";
				for (int i = 0; i < readata.length; i++) {
					temp = temp + Functional.byte_HexString(readata[i]) + " ";
				}
				System.out.println(temp);
			} catch (Exception ex) {
				// Prints the message, then wraps any failure as ReaderException UNDEFINE_EORROR.
				System.out.println(ex.getMessage());
				throw new ReaderException(ERROR.UNDEFINE_EORROR, ex.getMessage());
			}
		}
	}

	/**
	 * Decodes an inventory reply header: option, big-endian antenna flag and tag count.
	 */
	public class R902InventoryRevData {
		byte option;

		short antflag;

		int tagcnt;

		public int TagCount() {
			return this.tagcnt;
		}

		/** 构造函数
		 * @param data
		 */
		public R902InventoryRevData(byte[] data) {
			this.option = data[0];
			byte[] af = new byte[2];
			System.arraycopy(data, 1, af, 0, 2);
			this.antflag = (short) (((af[0] & 0xFF) << 8) | (af[1] & 0xFF));
			// data[3] is a signed byte widened to int.
			this.tagcnt = data[3];
		}
	}

	/**
	 * Set by Init and used for every write, read, clear and close.
	 */
	private Communication bstream;

	public Communication BsTream() {
		return this.bstream;
	}

	/**
	 * Shared receive buffer; each response read fills it from index 0, so a reply must be copied
	 * out, as getResp_Max does, before the next command overwrites it.
	 */
	byte[] CmdBuf = new byte[1000];

	/**
	 * Mirrors the last value given to SetReadTimeout. Build_ToOp_Cmds reads it to restore the
	 * timeout after its recovery probe; Open sets it to 4500.
	 */
	int curReadTimeout = 4000;

	String mac;

	/**
	 * True when Init opened a network port from the address, false when it kept the passed serial
	 * connection.
	 */
	boolean netset;

	int port = 8080;

	public boolean NetSet() {
		return this.netset;
	}

	public String Mac() {
		return this.mac;
	}

	/**
	 * Applies the timeout to the stream first; if that throws, curReadTimeout keeps its old value.
	 */
	public void SetReadTimeout(int tm) throws ReaderException {
		this.bstream.Comm_SetReadTimeout(tm);
		this.curReadTimeout = tm;
	}

	public int GetReadTimeout() {
		return this.curReadTimeout;
	}

	public void CleaerBuffer() throws ReaderException {
		this.bstream.Comm_Clear();
	}

	public void Close() throws ReaderException {
		this.bstream.Comm_Close();
	}

	/** 初始化通信：地址不含"com"时创建网口连接
	 * @param type
	 * @param comm
	 * @throws CommunicationException
	 */
	void Init(ReaderTypeE type, Communication comm) throws CommunicationException {
		// An address without "com" in any letter case is opened as a network port, and netset
		// records which kind was chosen. For a serial address, the given connection is used.
		if (comm.Comm_GetAddr().toLowerCase().contains("com") == false) {
			try {
				this.bstream = new NetPort(comm.Comm_GetAddr());
			} catch (Exception e) {
				throw new CommunicationException(ERROR.PARAMS_EORROR, e.getMessage());
			}
			netset = true;
		} else {
			this.bstream = comm;
			netset = false;
		}
	}

	/**
	 * Write timeout, read timeout and baud rate are all set before Comm_Open. A failure to open is
	 * rethrown as PORT_OP_EORROR with the original info.
	 */
	public void Open() throws ReaderException {
		this.bstream.Comm_SetWriteTimeout(4500);
		SetReadTimeout(4500);
		this.bstream.Comm_SetBaudRate(115200);
		try {
			this.bstream.Comm_Open();
		} catch (ReaderException e) {
			throw new ReaderException(ERROR.PORT_OP_EORROR, e.GetInfo());
		}
	}

	/**
	 * Covers the length byte and command byte, then, when the length is nonzero, the
	 * command.length - 5 bytes from index 3: everything between the command code and the two CRC
	 * slots. An 8-byte frame thus covers bytes 1-5, a length-0 frame only bytes 1-2; the register
	 * starts at 0xFFFF and the header is excluded.
	 */
	private byte[] calcCRC(byte[] command) {
		short tempcalcCRC1;
		tempcalcCRC1 = calcCRC8((short) 65535, command[1]);
		tempcalcCRC1 = calcCRC8(tempcalcCRC1, command[2]);
		byte[] CRC = new byte[2];
		if (command[1] != 0) {
			for (int i = 0; i < command.length - 5; i++) {
				tempcalcCRC1 = calcCRC8(tempcalcCRC1, command[3 + i]);
			}
		}
		// The result is stored big-endian: high byte first, then low byte.
		CRC[0] = (byte) ((tempcalcCRC1 & 65280) >> 8);
		CRC[1] = (byte) (tempcalcCRC1 & 255);
		return CRC;
	}

	/**
	 * Takes a reply with its two CRC bytes already removed and covers everything from index 1 to
	 * the end, including the status byte. A reply with no data gives a 4-byte input, so bytes 1, 2
	 * and 3 are covered.
	 */
	private byte[] calcReturnCRC(byte[] command) {
		short tempcalcCRC1;
		tempcalcCRC1 = calcCRC8((short) 65535, command[1]);
		tempcalcCRC1 = calcCRC8(tempcalcCRC1, command[2]);
		byte[] CRC = new byte[2];
		for (int i = 0; i < command.length - 3; i++) {
			tempcalcCRC1 = calcCRC8(tempcalcCRC1, command[3 + i]);
		}
		CRC[0] = (byte) ((tempcalcCRC1 & 65280) >> 8);
		CRC[1] = (byte) (tempcalcCRC1 & 255);
		return CRC;
	}

	/**
	 * Feeds one data byte into the 16-bit register, one bit per round over 8 rounds. Each round
	 * takes bit 15 as the feedback flag, shifts the register left, shifts in the next data bit and
	 * XORs 0x1021 when the flag was set.
	 */
	private short calcCRC8(short beginner, byte ch) {
		byte[] tempByteArray = new byte[16];
		byte element80 = (byte) 0x80;
		byte xorFlag;
		boolean[] forxorFlag = new boolean[16];
		for (int i = 0; i < 8; i++) {
			tempByteArray[0] = (byte) ((beginner & 0xFF00) >> 8);
			tempByteArray[1] = (byte) (beginner & 0xFF);
			for (int k = 0; k < 8; k++) {
				if (((tempByteArray[0] >> k) & 1) == 1) {
					forxorFlag[k] = true;
				} else {
					forxorFlag[k] = false;
				}
			}
			for (int k = 8; k < 16; k++) {
				if (((tempByteArray[1] >> (k - 8)) & 1) == 1) {
					forxorFlag[k] = true;
				} else {
					forxorFlag[k] = false;
				}
			}
			for (int k = 0; k < 4; k++) {
				boolean tempb = forxorFlag[k];
				forxorFlag[k] = forxorFlag[7 - k];
				forxorFlag[7 - k] = tempb;
			}
			for (int k = 8; k < 12; k++) {
				boolean tempb = forxorFlag[k];
				forxorFlag[k] = forxorFlag[23 - k];
				forxorFlag[23 - k] = tempb;
			}
			// After the swaps, forxorFlag[0] holds bit 7 of the high byte, which is bit 15 of the
			// register before the shift.
			xorFlag = (byte) (forxorFlag[0] ? 1 : 0);
			beginner <<= 1;
			// element80 moves through 0x80, 0x40 and on to 0x01, so the data bits enter most
			// significant first.
			byte chAndelement80 = (byte) (ch & element80);
			if (chAndelement80 != 0) {
				++beginner;
			}
			if (xorFlag != 0) {
				beginner = (short) (beginner ^ (short) (0x1021));
			}
			element80 = (byte) ((element80 >> 1) & 0x7F);
		}
		return beginner;
	}

	/**
	 * 8位转为无符号short
	 * 
	 * @param data
	 * @return
	 * @throws OpFailedException
	 */
	private short ReverseToShort(byte[] data) throws OpFailedException {
		// Big-endian and signed: {0x12, 0x34} gives 0x1234 and {0xFF, 0xFE} gives -2. Callers that
		// widen the result to int keep that sign.
		if (data.length != 2) {
			throw new OpFailedException(ERROR.PARAMS_EORROR, "ReverseToShort");
		}
		return (short) ((data[0] & 0xFF) << 8 | (data[1] & 0xFF));
	}

	/**
	 * 8位转为无符号整数
	 * 
	 * @param data
	 * @return
	 * @throws OpFailedException
	 */
	private int ReverseToInt(byte[] data) throws OpFailedException {
		// Least significant byte first, unlike ReverseToShort: {01, 02, 03, 04} gives 0x04030201.
		// Any length other than 4 throws PARAMS_EORROR.
		if (data.length != 4) {
			throw new OpFailedException(ERROR.PARAMS_EORROR, "ReverseToInt");
		}
		return ((data[3] & 0xFF) << 24) | ((data[2] & 0xFF) << 16) | ((data[1] & 0xFF) << 8) | (data[0] & 0xFF);
	}

	/**
	 * Set of antenna numbers 1-16 and its 2-byte bitmask form.
	 */
	public class R902AntsUse {

		int[] ants;

		/**
		 * Hands out a copy, so callers cannot change this list; the int[] constructor keeps the
		 * caller's own array.
		 */
		public int[] Ants() {
			return this.ants.clone();
		}

		/** 构造函数
		 * @param useants
		 */
		public R902AntsUse(int[] useants) {
			this.ants = useants;
		}

		/** 构造函数
		 * @param antbyte
		 */
		public R902AntsUse(byte[] antbyte) {
			List<Integer> lants = new ArrayList<Integer>();
			// 低字节对应天线1-8
			byte temp = antbyte[1];
			for (int i = 0; i < 8; i++) {
				if ((temp & 1) == 1) {
					lants.add(1 + i);
				}
				temp >>= 1;
			}
			// 高字节对应天线9-16
			temp = antbyte[0];
			for (int i = 0; i < 8; i++) {
				if ((temp & 1) == 1) {
					lants.add(9 + i);
				}
				temp >>= 1;
			}
			this.ants = CollectionTointArray(lants);
		}

		/**
		 * Antennas 1-8 set bits in cmds[1] and 9-16 in cmds[0]. The first number of 17 or more
		 * ends the loop, so entries after it are dropped; {1, 3, 9} gives 0x01 0x05.
		 */
		public byte[] To_CmdData() {
			byte[] cmds = new byte[2];
			for (int i = 0; i < this.ants.length; i++) {
				if (this.ants[i] < 9) {
					cmds[1] |= 1 << (this.ants[i] - 1);
				} else if (this.ants[i] < 17) {
					cmds[0] |= 1 << (this.ants[i] - 9);
				} else {
					return cmds;
				}
			}
			return cmds;
		}
	}

	/**
	 * Power as the module's one-byte value; the int constructor and Power() scale by 100.
	 */
	public class R902Power {

		int power;

		public int Power() {
			return this.power * 100;
		}

		/** 构造函数
		 * @param pow
		 */
		public R902Power(int pow) {
			// Integer division drops the remainder: 2750 is stored as 27 and Power() then reports
			// 2700.
			this.power = pow / 100;
		}

		/** 构造函数
		 * @param cmd
		 */
		public R902Power(byte cmd) {
			this.power = cmd;
		}

		public byte[] To_CmdData() {
			byte[] powercmdata = new byte[1];
			powercmdata[0] = (byte) this.power;
			return powercmdata;
		}

		public Byte[] To_CmdData_Byte() {
			byte[] tempb = To_CmdData();
			Byte[] backb = new Byte[tempb.length];
			for (int i = 0; i < tempb.length; i++) {
				backb[i] = tempb[i];
			}
			return backb;
		}
	}

	/**
	 * Operating region and its channel list, either a built-in table or, for Custom, the list read
	 * from the module.
	 */
	public class R902Region {

		R902_RegionE region;

		R902_RegionE lastregion;

		int[] frequencys;

		private int[] Korea_Frequencys = { 910700, 910850, 911000, 911150, 911300, 911450, 911600, 911750, 911900,
				912050, 912200, 912350, 912500, 912650, 912800, 912950, 913100, 913250 };

		private int[] EU_Frequencys = { 865700, 866300, 866900, 867500 };

		private int[] NA_Frequencys = { 902750, 903250, 903750, 904250, 904750, 905250, 905750, 906250, 906750,
				907250, 907750, 908250, 908750, 909250, 909750, 910250, 910750, 911250, 911750, 912250, 912750,
				913250, 913750, 914250, 914750, 915250, 915750, 916250, 916750, 917250, 917750, 918250, 918750,
				919250, 919750, 920250, 920750, 921250, 921750, 922250, 922750, 923250, 923750, 924250, 924750,
				925250, 925750, 926250, 926750, 927250 };

		private int[] China_Frequencys = { 920625, 920875, 921125, 921375, 921625, 921875, 922125, 922375, 922625,
				922875, 923125, 923375, 923625, 923875, 924125, 924375 };

		public R902_RegionE Region() {
			return this.region;
		}

		/**
		 * Returns the table array itself, not a copy. Custom returns the parsed list, which stays
		 * null unless the byte-array constructor filled it.
		 */
		public int[] Frequencys() {
			switch (this.region) {
			case China:
				return China_Frequencys;
			case Europe3:
				return EU_Frequencys;
			case Korea:
				return Korea_Frequencys;
			case NA:
				return NA_Frequencys;
			default:
				return this.frequencys;
			}
		}

		/** 构造函数
		 * @param rg
		 * @throws OpFailedException
		 */
		public R902Region(Region.RegionE rg) throws OpFailedException {
			// Only the four named regions map; any other value, Custom included, throws
			// PARAMS_EORROR.
			switch (rg) {
			case China:
				this.region = R902_RegionE.China;
				break;
			case Europe3:
				this.region = R902_RegionE.Europe3;
				break;
			case Korea:
				this.region = R902_RegionE.Korea;
				break;
			case NA:
				this.region = R902_RegionE.NA;
				break;
			default:
				throw new OpFailedException(ERROR.PARAMS_EORROR, "R902Region Unsupported");
			}
		}

		/** 构造函数
		 * @param rg
		 */
		public R902Region(byte rg) {
			// The byte must be a listed region code, since an unknown code leaves region null and
			// later switches on it fail.
			this.region = R902_RegionE.getEnumItem(rg);
		}

		/** 构造函数
		 * @param data
		 * @throws OpFailedException
		 */
		public R902Region(byte[] data) throws OpFailedException {
			// Layout: byte 0 is the region, byte 1 the channel count, then 2-byte big-endian
			// values each multiplied by 50. A value of 0x4650 (18000) becomes 900000.
			this.region = R902_RegionE.getEnumItem(data[0]);
			if (data[1] > 0) {
				this.frequencys = new int[data[1]];
				for (int i = 0; i < this.frequencys.length; i++) {
					byte[] fre = new byte[2];
					System.arraycopy(data, i * 2 + 2, fre, 0, 2);
					this.frequencys[i] = ReverseToShort(fre) * 50;
				}
			}
		}

		/**
		 * Custom and any other region map to Unknown.
		 */
		public Region.RegionE To_ModuleTech_Type() {
			Region.RegionE mtrg;
			switch (this.region) {
			case China:
				mtrg = Region.RegionE.China;
				break;
			case Europe3:
				mtrg = Region.RegionE.Europe3;
				break;
			case Korea:
				mtrg = Region.RegionE.Korea;
				break;
			case NA:
				mtrg = Region.RegionE.NA;
				break;
			default:
				mtrg = Region.RegionE.Unknown;
				break;
			}
			return mtrg;
		}

		public byte[] To_CmdData() {
			byte[] regioncmdata = new byte[1];
			regioncmdata[0] = (byte) this.region.value;
			return regioncmdata;
		}

		public Byte[] To_CmdData_Byte() {
			byte[] tempb = To_CmdData();
			Byte[] backb = new Byte[tempb.length];
			for (int i = 0; i < tempb.length; i++) {
				backb[i] = tempb[i];
			}
			return backb;
		}
	}

	/**
	 * Channel list for the custom frequency command.
	 */
	public class R902Frequency {

		int[] frequency;

		/** 构造函数
		 * @param fre
		 */
		public R902Frequency(int[] fre) {
			this.frequency = fre;
		}

		/**
		 * Sorts the given object's array in place, not this object's, comparing every pair and
		 * swapping when the earlier slot holds the smaller value; {3, 1, 2} ends as {1, 2, 3}. The
		 * array is the one passed to that object's constructor, so the caller's array is reordered
		 * too.
		 */
		public void Sort(R902Frequency r902f) {
			int[] array = r902f.frequency;
			int tmpIntValue = 0;
			for (int xIndex = 0; xIndex < array.length; xIndex++) {
				for (int yIndex = 0; yIndex < array.length; yIndex++) {
					if (array[xIndex] < array[yIndex]) {
						tmpIntValue = array[xIndex];
						array[xIndex] = array[yIndex];
						array[yIndex] = tmpIntValue;
					}
				}
			}
			r902f.frequency = array;
		}

		/**
		 * A count byte, then each channel as 4 big-endian bytes, so two channels give 9 bytes. The
		 * count keeps only its low 8 bits.
		 */
		public byte[] To_CmdData() {
			byte[] frecmdata = new byte[1 + this.frequency.length * 4];
			frecmdata[0] = (byte) this.frequency.length;
			for (int i = 0; i < this.frequency.length; i++) {
				frecmdata[i * 4 + 1] = (byte) ((this.frequency[i] & 0xFF000000) >> 24);
				frecmdata[i * 4 + 2] = (byte) ((this.frequency[i] & 0x00FF0000) >> 16);
				frecmdata[i * 4 + 3] = (byte) ((this.frequency[i] & 0x0000FF00) >> 8);
				frecmdata[i * 4 + 4] = (byte) (this.frequency[i] & 0x000000FF);
			}
			return frecmdata;
		}

		public Byte[] To_CmdData_Byte() {
			byte[] tempb = To_CmdData();
			Byte[] backb = new Byte[tempb.length];
			for (int i = 0; i < tempb.length; i++) {
				backb[i] = tempb[i];
			}
			return backb;
		}
	}

	/**
	 * Access password as 4 big-endian bytes: 0x12345678 becomes 12 34 56 78. PassWord() returns
	 * the internal array.
	 */
	public class R902PassWord {

		int upwd;

		byte[] password;

		public byte[] PassWord() {
			return this.password;
		}

		/** 构造函数
		 * @param pwd
		 */
		public R902PassWord(int pwd) {
			this.upwd = pwd;
			this.password = new byte[4];
			this.password[0] = (byte) ((pwd & 0xFF000000) >> 24);
			this.password[1] = (byte) ((pwd & 0x00FF0000) >> 16);
			this.password[2] = (byte) ((pwd & 0x0000FF00) >> 8);
			this.password[3] = (byte) (pwd & 0x000000FF);
		}
	}

	/**
	 * Payload for reading module flash: the address as 4 big-endian bytes, then the length as one
	 * byte (low 8 bits).
	 */
	public class R902ReadFlashSendData {

		int paddress;

		byte plength;

		/** 构造函数
		 * @param address
		 * @param length
		 */
		public R902ReadFlashSendData(int address, int length) {
			this.paddress = address;
			this.plength = (byte) length;
		}

		public byte[] To_CmdData() {
			List<Byte> arrbytedata = new ArrayList<Byte>();
			List<Byte> temp;
			arrbytedata = new ArrayList<Byte>();
			temp = new ArrayList<Byte>();
			byte[] adds = new byte[4];
			adds = IntToByteArray(this.paddress);
			temp = Arrays.asList(Get_ByteArrary(adds));
			arrbytedata.addAll(temp);
			arrbytedata.add(this.plength);
			return CollectionTobyteArray(arrbytedata);
		}

		public Byte[] To_CmdData_Byte() {
			byte[] tempb = To_CmdData();
			Byte[] backb = new Byte[tempb.length];
			for (int i = 0; i < tempb.length; i++) {
				backb[i] = tempb[i];
			}
			return backb;
		}
	}

	// 校验Flash发送数据
	public class R902CheckFlashSendData {

		int paddress;

		int plength;

		int data1;

		int data2;

		int data3;

		int data4;

		byte[] crc;

		/** 构造函数
		 * @param address
		 * @param data
		 * @throws ReaderException
		 */
		public R902CheckFlashSendData(int address, byte[] data) throws ReaderException {
			// Accepts at most 32 words of 4 bytes, i.e. 128 bytes; plength counts whole words
			// only.
			if ((data.length / 4) < 0 || (data.length / 4) > 32) {
				throw new ReaderException(ERROR.PARAMS_EORROR, "Flash address");
			}
			this.plength = data.length / 4;
			this.paddress = address;
			// Sums each byte lane mod 256: data 01..08 gives sums 1+5, 2+6, 3+7 and 4+8, so the
			// check bytes are 6, 8, 10 and 12.
			for (int i = 0; i < data.length; i++) {
				if (i % 4 == 0) {
					data1 += (data[i] & 0xFF);
				} else if (i % 4 == 1) {
					data2 += (data[i] & 0xFF);
				} else if (i % 4 == 2) {
					data3 += (data[i] & 0xFF);
				} else if (i % 4 == 3) {
					data4 += (data[i] & 0xFF);
				}
			}
			this.crc = new byte[4];
			this.crc[0] = (byte) (data1 & 0xFF);
			this.crc[1] = (byte) (data2 & 0xFF);
			this.crc[2] = (byte) (data3 & 0xFF);
			this.crc[3] = (byte) (data4 & 0xFF);
		}

		/**
		 * Address and word count are each reversed to 4 little-endian bytes, then the 4 lane sums
		 * follow, 12 bytes in all. Reversing the Arrays.asList view reorders its backing array in
		 * place.
		 */
		public byte[] To_CmdData() {
			List<Byte> arrbytedata = new ArrayList<Byte>();
			List<Byte> temp;
			arrbytedata = new ArrayList<Byte>();
			temp = new ArrayList<Byte>();
			byte[] adds = new byte[4];
			adds = IntToByteArray(this.paddress);
			temp = Arrays.asList(Get_ByteArrary(adds));
			Collections.reverse(temp);
			arrbytedata.addAll(temp);
			byte[] len = new byte[4];
			len = IntToByteArray(this.plength);
			temp = Arrays.asList(Get_ByteArrary(len));
			Collections.reverse(temp);
			arrbytedata.addAll(temp);
			temp = Arrays.asList(Get_ByteArrary(this.crc));
			arrbytedata.addAll(temp);
			return CollectionTobyteArray(arrbytedata);
		}

		public Byte[] To_CmdData_Byte() {
			byte[] tempb = To_CmdData();
			Byte[] backb = new Byte[tempb.length];
			for (int i = 0; i < tempb.length; i++) {
				backb[i] = tempb[i];
			}
			return backb;
		}
	}

	/**
	 * Boxes each byte, because Arrays.asList on a byte[] would give a one-element list holding the
	 * array rather than a List<Byte>.
	 */
	private Byte[] Get_ByteArrary(byte[] data) {
		Byte[] backdata = new Byte[data.length];
		for (int i = 0; i < backdata.length; i++) {
			backdata[i] = data[i];
		}
		return backdata;
	}

	/**
	 * Payload for writing module flash.
	 */
	public class R902WriteFlashSendData {

		byte writeflag;

		int writeaddress;

		int writelength;

		byte[] data;

		/** 构造函数
		 * @param wflag
		 * @param address
		 * @param flashdata
		 * @throws ReaderException
		 */
		public R902WriteFlashSendData(int wflag, int address, byte[] flashdata) throws ReaderException {
			// Addresses below 1089536 are rejected with PARAMS_EORROR before anything is built.
			if (address < 1089536) {
				throw new ReaderException(ERROR.PARAMS_EORROR, "WriteFlash address");
			}
			this.writeaddress = address;
			this.writeflag = (byte) wflag;
			this.writelength = flashdata.length / 4;
			this.data = flashdata;
		}

		public byte[] To_CmdData() {
			List<Byte> arrbytedata = new ArrayList<Byte>();
			List<Byte> temp;
			arrbytedata = new ArrayList<Byte>();
			// Layout: flag byte, address as 4 little-endian bytes, word count as one byte (data
			// length / 4, so 8 bytes give 2), then the data bytes as given.
			arrbytedata.add(this.writeflag);
			temp = new ArrayList<Byte>();
			byte[] adds = new byte[4];
			adds = IntToByteArray(this.writeaddress);
			temp = Arrays.asList(Get_ByteArrary(adds));
			Collections.reverse(temp);
			arrbytedata.addAll(temp);
			arrbytedata.add((byte) this.writelength);
			temp = Arrays.asList(Get_ByteArrary(this.data));
			arrbytedata.addAll(temp);
			return CollectionTobyteArray(arrbytedata);
		}

		public Byte[] To_CmdData_Byte() {
			byte[] tempb = To_CmdData();
			Byte[] backb = new Byte[tempb.length];
			for (int i = 0; i < tempb.length; i++) {
				backb[i] = tempb[i];
			}
			return backb;
		}
	}

	/**
	 * GPIO state: which outputs to set and their levels for commands, and the input levels read
	 * back.
	 */
	public class R902GPIO {

		short psetflg;

		short gpos;

		short gpis;

		public short GPIs() {
			return this.gpis;
		}

		/**
		 * Tests bit i of the last input state read; only 0-15 are valid. With gpis 0x0005, inputs
		 * 0 and 2 read true.
		 */
		public boolean Getthis(int i) throws ReaderException {
			if (i < 0 || i > 15) {
				throw new ReaderException(ERROR.PARAMS_EORROR, "gpio:0-15");
			} else {
				int mask = 1;
				for (int j = 0; j < i; j++) {
					mask = (mask << 1);
				}
				return ((this.gpis & mask) == 0) ? false : true;
			}
		}

		/** 构造函数
		 * @param position
		 * @param value
		 */
		public R902GPIO(int position, boolean value) {
			// Position is 1-based: position 3 flags bit 0x0004, and position 0 or 1 both flag bit
			// 0. Only that pin is flagged, and it is driven high only when value is true.
			this.psetflg = 0x01;
			for (int i = 1; i < position; i++) {
				this.psetflg = (short) (this.psetflg << 1);
			}
			if (value) {
				gpos = this.psetflg;
			} else {
				gpos = 0x00;
			}
		}

		/** 构造函数
		 * @param gpostate
		 */
		public R902GPIO(GPioPin[] gpostate) {
			// Pin IDs start at 1, so a high pin 1 sets bit 0 and a high pin 3 sets bit 2. Every
			// pin given is flagged to be set.
			int values = 0;
			// Pin IDs start at 1, so each pin shifts by ID - 1; a pin ID below 1 gives a negative
			// shift.
			for (int i = 0; i < gpostate.length; i++) {
				this.psetflg |= 1 << (gpostate[i].ID() - 1);
				if (gpostate[i].High()) {
					int v = 1;
					v = (v << (gpostate[i].ID() - 1));
					values |= v;
				}
			}
			this.gpos = (short) values;
		}

		/** 构造函数
		 * @param v
		 */
		public R902GPIO(int v) {
			// Flags all 16 outputs (0xFFFF, which is -1 as a short) and takes the levels from the
			// low 16 bits of v.
			this.gpos = (short) v;
			this.psetflg |= 0xFFFF;
		}

		/** 构造函数
		 * @param data
		 * @throws OpFailedException
		 */
		public R902GPIO(byte[] data) throws OpFailedException {
			// Input levels arrive big-endian and must be exactly 2 bytes.
			this.gpis = ReverseToShort(data);
		}

		/**
		 * Set flags, then levels, each as 2 big-endian bytes; pin 3 set high gives 00 04 00 04.
		 */
		public byte[] To_CmdData() {
			byte[] cmdbytes = new byte[4];
			cmdbytes[0] = (byte) ((this.psetflg & 0xFF00) >> 8);
			cmdbytes[1] = (byte) (this.psetflg & 0xFF);
			cmdbytes[2] = (byte) ((this.gpos & 0xFF00) >> 8);
			cmdbytes[3] = (byte) (this.gpos & 0xFF);
			return cmdbytes;
		}

		public Byte[] To_CmdData_Byte() {
			byte[] tempb = To_CmdData();
			Byte[] backb = new Byte[tempb.length];
			for (int i = 0; i < tempb.length; i++) {
				backb[i] = tempb[i];
			}
			return backb;
		}

		/**
		 * Maps bits 0-15 of the input state to pins 1-16 in order.
		 */
		public GPioPin[] To_ModuleTech_Type() {
			GPioPin[] Mtgpi = new GPioPin[16];
			int mask = 1;
			for (int j = 0; j < 16; j++) {
				mask = (1 << j);
				Mtgpi[j] = new GPioPin(j + 1, ((this.gpis & mask) == 0) ? false : true);
			}
			return Mtgpi;
		}
	}

	/**
	 * Splits a complete reply frame into its length, command, status, data and CRC fields.
	 */
	public class R902DataCmdReturn {

		private int headercode;

		private int datalength;

		private int command;

		/**
		 * Stays -1 until GetData runs, so Status() returns null before then, because no status
		 * code is -1.
		 */
		private int status = -1;

		private byte[] cmdcrc;

		private byte[] data;

		private byte sdata;

		private boolean onebyte;

		public StatusE Status() {
			return StatusE.getEnumItem(this.status);
		}

		public int DataLength() {
			return this.datalength;
		}

		public byte SData() {
			return this.sdata;
		}

		public byte[] Data() {
			return this.data;
		}

		/**
		 * Expects the whole reply, CRC included, as getResp_Max returns it. A length of 1 fills
		 * both sdata and a one-byte data array, a larger length copies that many bytes from index
		 * 4 and 0 leaves data null. The CRC is always taken from the last two bytes of the array.
		 */
		public void GetData(byte[] cmddata) {
			this.cmdcrc = new byte[2];
			this.headercode = cmddata[0];
			this.datalength = cmddata[1] & 0xFF;
			this.command = cmddata[2];
			this.status = cmddata[3];
			if (this.datalength == 1) {
				this.sdata = cmddata[4];
				data = new byte[1];
				data[0] = sdata;
				onebyte = true;
			} else if (this.datalength > 1) {
				this.data = new byte[this.datalength];
				System.arraycopy(cmddata, 4, this.data, 0, datalength);
				onebyte = false;
			} else {
				this.sdata = 0;
				this.data = null;
			}
			this.cmdcrc[0] = cmddata[cmddata.length - 2];
			this.cmdcrc[1] = cmddata[cmddata.length - 1];
		}
	}

	/**
	 * 构造无数据的r902命令帧并发送，返回模块响应
	 * 
	 * @param Rcc
	 *            r902命令码
	 */
	public byte[] Build_ToOp_Cmds(R902CmdCodeE Rcc) throws ReaderException {
		byte[] databack = null;
		// A command without payload is 5 bytes: header, length 0, command code and 2 CRC bytes,
		// and with length 0 the CRC covers only bytes 1-2.
		byte[] br902cmd = new byte[5];
		br902cmd[0] = HeaderCode;
		br902cmd[1] = 0x00;
		br902cmd[2] = (byte) Rcc.value;
		byte[] crc = calcCRC(br902cmd);
		br902cmd[br902cmd.length - 2] = crc[0];
		br902cmd[br902cmd.length - 1] = crc[1];
		try {
			// Only a CommunicationException whose info is need_reset starts recovery; other
			// ReaderExceptions propagate unchanged.
			databack = SendAndRecvSlMsg(br902cmd);
		} catch (CommunicationException ex) {
			if (ex.GetInfo() == "need_reset") {
				int oldtimeout;
				oldtimeout = GetReadTimeout();
				int cathcount = 0;
				// A 1500 ms read timeout bounds the probe reply; the caller's timeout is restored
				// afterwards.
				SetReadTimeout(1500);
				while (cathcount < 2) {
					cathcount++;
					try {
						// Fixed probe frame whose command byte 0x45 is CarrytoProgram (69). The
						// reply is read as exactly 7 bytes: a nonzero byte 4 raises
						// OpFailedException COMMUNICATION_DATA_EORROR, zero rethrows the original
						// exception.
						byte[] crp = new byte[] { (byte) 0xAA, 0x00, 0x45, 0x1D, 0x4A };
						bstream.Comm_Write(crp, 0, crp.length);
						byte[] crpre = new byte[7];
						bstream.Comm_Read(crpre, 0, 7);
						SetReadTimeout(oldtimeout);
						if (crpre[4] != 0) {
							SetReadTimeout(oldtimeout);
							throw new OpFailedException(ERROR.COMMUNICATION_DATA_EORROR, "LAST_CMD_COMUNICATION");
						} else {
							// ex is itself a CommunicationException carrying need_reset, so this
							// rethrow is caught by the handler below, the buffer is cleared and
							// the loop starts another round. After two rounds control reaches the
							// final throw of ex.
							throw ex;
						}
					} catch (CommunicationException cex) {
						// Clears pending bytes before deciding; any info other than need_reset
						// restores the timeout and propagates.
						this.CleaerBuffer();
						if (cex.GetInfo() == "need_reset") {
							continue;
						} else {
							SetReadTimeout(oldtimeout);
							throw cex;
						}
					}
				}
			}
			// Reached directly for other errors, or after both recovery rounds.
			throw ex;
		}
		return databack;
	}

	/**
	 * 构造带数据的r902命令帧并发送，返回模块响应
	 * 
	 * @param Rcc
	 *            r902命令码
	 * @param data
	 *            r902数据
	 */
	public byte[] Build_ToOp_Cmds(R902CmdCodeE Rcc, byte[] data) throws ReaderException {
		byte[] backdata = null;
		// Frame size is 5 plus the payload, and the length byte keeps only the low 8 bits of the
		// payload size. A 3-byte payload gives an 8-byte frame whose CRC covers bytes 1-5.
		byte[] br902cmd = new byte[5 + data.length];
		br902cmd[0] = HeaderCode;
		br902cmd[1] = (byte) data.length;
		br902cmd[2] = (byte) Rcc.value;
		for (int i = 0; i < data.length; i++) {
			br902cmd[i + 3] = data[i];
		}
		byte[] crc = calcCRC(br902cmd);
		br902cmd[br902cmd.length - 2] = crc[0];
		br902cmd[br902cmd.length - 1] = crc[1];
		try {
			backdata = SendAndRecvSlMsg(br902cmd);
		} catch (CommunicationException ex) {
			// Same recovery as the no-payload overload, differing only in the info text of the
			// probe failure.
			if (ex.GetInfo() == "need_reset") {
				int oldtimeout;
				oldtimeout = GetReadTimeout();
				int cathcount = 0;
				SetReadTimeout(1500);
				while (cathcount < 2) {
					cathcount++;
					try {
						byte[] crp = new byte[] { (byte) 0xAA, 0x00, 0x45, 0x1D, 0x4A };
						bstream.Comm_Write(crp, 0, crp.length);
						byte[] crpre = new byte[7];
						bstream.Comm_Read(crpre, 0, 7);
						SetReadTimeout(oldtimeout);
						if (crpre[4] != 0) {
							SetReadTimeout(oldtimeout);
							throw new OpFailedException(ERROR.COMMUNICATION_DATA_EORROR, "pos!=0xaa");
						} else {
							throw ex;
						}
					} catch (CommunicationException cex) {
						this.CleaerBuffer();
						if (cex.GetInfo() == "need_reset") {
							continue;
						} else {
							SetReadTimeout(oldtimeout);
							throw cex;
						}
					}
				}
			}
			throw ex;
		}
		return backdata;
	}

	/**
	 * Writes the frame, then reads the reply for its command byte. A ReaderException whose info is
	 * pos!=0xaa causes one retry after a 1.5 s pause and a port clear; times is local and starts
	 * at 0, so there is exactly one retry, and a second failure or any other info propagates.
	 */
	private byte[] SendAndRecvSlMsg(byte[] data) throws ReaderException {
		int times = 0;
		try {
			this.bstream.Comm_Write(data, 0, data.length); // 向模块发送数据包
			return getResp_Max(data[2]);
		} catch (ReaderException ex) {
			if (ex.GetInfo() == "pos!=0xaa") {
				if (times == 0) {
					times++;
					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					try {
						this.bstream.Comm_Clear();
						this.bstream.Comm_Write(data, 0, data.length); // 向模块发送数据包
					} catch (ReaderException e) {
						throw e;
					}
					return getResp_Max(data[2]);
				}
			}
			throw ex;
		}
	}

	/**
	 * Reads the 4-byte head of a reply first, then the rest based on the length byte, into CmdBuf.
	 */
	private byte[] getResp_pos4(byte opcode) throws ReaderException {
		byte[] getdata;
		int pos = 0;
		this.bstream.Comm_Read(CmdBuf, pos, 4);
		if (CmdBuf[pos] != 0xAA) {
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			this.bstream.Comm_Clear();
			throw new OpFailedException(ERROR.COMMUNICATION_DATA_EORROR, "pos!=0xaa");
		}
		// A reply for another command pauses 1.5 s, clears the port and fails with info opcode.
		if (CmdBuf[2] != opcode) { // 判断命令是否一致
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			this.bstream.Comm_Clear();
			throw new OpFailedException(ERROR.COMMUNICATION_DATA_EORROR, "opcode");
		}
		pos += 4;
		// The length byte is unsigned; for ReadFlash (2), 3 means 12 data bytes plus 2 CRC bytes.
		int datalen = CmdBuf[1] & 0xFF;
		int readlen;
		if (CmdBuf[2] == 2) // 读模块FLASH命令,长度*4作为数据长度
		{
			readlen = datalen * 4 + 2;
		} else // 其他命令按正常数值处理
		{
			readlen = datalen + 2;
		}
		// Refuses a reply whose 4-byte head plus remainder would overrun the 1000-byte CmdBuf.
		if (pos + readlen > CmdBuf.length) {
			this.bstream.Comm_Clear();
			throw new OpFailedException(ERROR.COMMUNICATION_DATA_EORROR, "msg_length");
		}
		this.bstream.Comm_Read(CmdBuf, pos, readlen);
		// Copies header, length, command, status, datalen data bytes and 2 CRC bytes: 6 + datalen
		// in all.
		getdata = new byte[6 + datalen];
		System.arraycopy(CmdBuf, 0, getdata, 0, getdata.length);
		byte[] returnCRC = new byte[2];
		byte[] inputBufferNoCRC = new byte[getdata.length - 2];
		System.arraycopy(getdata, 0, inputBufferNoCRC, 0, inputBufferNoCRC.length);
		returnCRC = calcReturnCRC(inputBufferNoCRC);
		if (Functional.bytes_Short16(getdata, getdata.length - 2) != Functional
				.bytes_Short16(returnCRC, 0)) {
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			this.bstream.Comm_Clear();
			throw new OpFailedException(ERROR.COMMUNICATION_DATA_EORROR, "msg_crc");
		}
		getError(getdata);
		return getdata;
	}

	/**
	 * Fills CmdBuf with the reply, then takes the unsigned length at index 1 and copies 6 + length
	 * bytes: header, length, command, status, data and 2 CRC bytes, so length 2 gives 8 bytes. The
	 * CRC over all but the last two bytes must match them; on a mismatch it pauses 1.5 s, clears
	 * the port and fails with msg_crc, otherwise getError checks the status.
	 */
	private byte[] getResp_Max(byte opcode) throws ReaderException {
		byte[] getdata;
		this.bstream.Comm_Read(CmdBuf, 0, 0);
		getdata = new byte[6 + (CmdBuf[1] & 0xFF)];
		System.arraycopy(CmdBuf, 0, getdata, 0, getdata.length);
		byte[] returnCRC = new byte[2];
		byte[] inputBufferNoCRC = new byte[getdata.length - 2];
		System.arraycopy(getdata, 0, inputBufferNoCRC, 0, inputBufferNoCRC.length);
		returnCRC = calcReturnCRC(inputBufferNoCRC);
		if (Functional.bytes_Short16(getdata, getdata.length - 2) != Functional
				.bytes_Short16(returnCRC, 0)) {
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			this.bstream.Comm_Clear();
			throw new OpFailedException(ReaderException.ERROR.COMMUNICATION_DATA_EORROR, "msg_crc");
		}
		getError(getdata);
		return getdata;
	}

	/**
	 * Every element must be a Byte: any other type throws ClassCastException and a null throws
	 * NullPointerException on unboxing.
	 */
	public static byte[] CollectionTobyteArray(List list) {
		Iterator itor = list.iterator();
		byte[] backdata = new byte[list.size()];
		int i = 0;
		while (itor.hasNext()) {
			backdata[i++] = (Byte) itor.next();
		}
		return backdata;
	}

	/**
	 * Every element must be an Integer; used by R902AntsUse to turn its list into an array.
	 */
	public static int[] CollectionTointArray(List list) {
		Iterator itor = list.iterator();
		int[] backdata = new int[list.size()];
		int i = 0;
		while (itor.hasNext()) {
			backdata[i++] = (Integer) itor.next();
		}
		return backdata;
	}

	/**
	 * Big-endian: 0x0010A000 gives 00 10 A0 00.
	 */
	private byte[] IntToByteArray(int i) {
		byte[] result = new byte[4];
		result[0] = (byte) ((i >> 24) & 0xFF);
		result[1] = (byte) ((i >> 16) & 0xFF);
		result[2] = (byte) ((i >> 8) & 0xFF);
		result[3] = (byte) (i & 0xFF);
		return result;
	}

	/**
	 * Returns quietly on status OK (0). Otherwise the reply's command byte picks the table:
	 * ReadFlash and WriteFlash have their own, everything else uses StatusE. Every nonzero status
	 * ends in an exception carrying the raw status byte.
	 */
	private void getError(byte[] data) throws ReaderException {
		byte error = data[3];
		int datalength = data[1];
		int op = data[2];
		if (StatusE.getEnumItem(error) == StatusE.OK) {
			return;
		}
		if (R902CmdCodeE.getEnumItem(op) == R902CmdCodeE.ReadFlash) {
			// For ReadFlash, every nonzero status, listed or not, becomes PARAMS_EORROR.
			if (RFLASH_StatusE.getEnumItem(error) == null) {
				throw new OpFailedException(ERROR.PARAMS_EORROR, error);
			}
			switch (RFLASH_StatusE.getEnumItem(error)) {
			case ADDRESS_ERROR:
				throw new OpFailedException(ERROR.PARAMS_EORROR, error);
			case READLENGTH_ERROR:
				throw new OpFailedException(ERROR.PARAMS_EORROR, error);
			default:
				throw new OpFailedException(ERROR.PARAMS_EORROR, error);
			}
		} else if (R902CmdCodeE.getEnumItem(op) == R902CmdCodeE.WriteFlash) {
			// For WriteFlash: an unlisted status gives UNDEFINE_EORROR, ADDRESS_ERROR gives
			// PARAMS_EORROR, COMMAND_ERROR gives COMMUNICATION_DATA_EORROR and WFLASH_ERROR raises
			// HardwareAlertException.
			if (WFLASH_StatusE.getEnumItem(error) == null) {
				throw new OpFailedException(ERROR.UNDEFINE_EORROR, error);
			}
			switch (WFLASH_StatusE.getEnumItem(error)) {
			case ADDRESS_ERROR:
				throw new OpFailedException(ERROR.PARAMS_EORROR, error);
			case COMMAND_ERROR:
				throw new OpFailedException(ERROR.COMMUNICATION_DATA_EORROR, error);
			case WFLASH_ERROR:
				throw new HardwareAlertException(ERROR.OPFAILED_EORROR, error);
			default:
				throw new OpFailedException(ERROR.UNDEFINE_EORROR, error);
			}
		} else {
			// Masked with 0xFF so the byte 0xFF finds HIGH_RETURN, which raises
			// HardwareAlertException. TAG_LOCKED maps to TAG_EORROR, OPTION_ERROR to
			// PARAMS_EORROR, the other listed codes to OPFAILED_EORROR and unlisted codes to
			// UNDEFINE_EORROR.
			if (StatusE.getEnumItem(error & 0xff) == null) {
				throw new OpFailedException(ERROR.UNDEFINE_EORROR, error);
			}
			switch (StatusE.getEnumItem(error & 0xff)) {
			case HIGH_RETURN:
				throw new HardwareAlertException(ERROR.HARDWAREALERT_EORROR, error);
			case NO_TAG_FOUND:
				throw new OpFailedException(ERROR.OPFAILED_EORROR, error);
			case OPFAILED:
				throw new OpFailedException(ERROR.OPFAILED_EORROR, error);
			case ONLY_WRITED_PC:
				throw new OpFailedException(ERROR.OPFAILED_EORROR, error);
			case OPTION_ERROR:
				throw new OpFailedException(ERROR.PARAMS_EORROR, error);
			case OVER_MEMORY_OR_PC_ERROR:
				throw new OpFailedException(ERROR.OPFAILED_EORROR, error);
			case PASSWORD_ERROR_OR_TAG_NO_RESPONE:
				throw new OpFailedException(ERROR.OPFAILED_EORROR, error);
			case TAG_LOCKED:
				throw new OpFailedException(ERROR.TAG_EORROR, error);
			case TAG_UNSPPORTED_OR_POWER_LOW:
				throw new OpFailedException(ERROR.OPFAILED_EORROR, error);
			default:
				throw new OpFailedException(ERROR.UNDEFINE_EORROR, error);
			}
		}
	}

	/**
	 * Sends a fixed request and reads exactly 25 bytes straight from the stream, bypassing CmdBuf,
	 * the CRC check and getError. Only byte 3 is tested, and it must be 0.
	 */
	public ReaderIpInfo GetUrlAddr() throws ReaderException {
		byte[] getcmd = new byte[] { (byte) 0xAA, 0x0, 0x18, 0x1D, 0x17 };
		bstream.Comm_Write(getcmd, 0, 5);
		byte[] buffer = new byte[25];
		bstream.Comm_Read(buffer, 0, 25);
		if (buffer[3] != 0) {
			throw new OpFailedException(ERROR.COMMUNICATION_DATA_EORROR, "index 3 not 0");
		}
		String ip = "";
		// Each address part is written in decimal and joined with dots; the trailing dot is cut
		// after the loop.
		for (int i = 0; i < 4; i++) {
			ip += buffer[4 + i] & 0xFF;
			ip += ".";
		}
		ip = ip.substring(0, ip.length() - 1);
		String subnet = "";
		for (int i = 0; i < 4; i++) {
			subnet += buffer[8 + i] & 0xFF;
			subnet += ".";
		}
		subnet = subnet.substring(0, subnet.length() - 1);
		String gateway = "";
		for (int i = 0; i < 4; i++) {
			gateway += buffer[12 + i] & 0xFF;
			gateway += ".";
		}
		gateway = gateway.substring(0, gateway.length() - 1);
		String mac = "";
		// The 6 MAC bytes are written the same way, in decimal with dots, so byte 0x1A appears as
		// 26; SetUrlAddr parses this same form.
		for (int i = 0; i < 6; i++) {
			mac += buffer[16 + i] & 0xFF;
			mac += ".";
		}
		mac = mac.substring(0, mac.length() - 1);
		// Port is big-endian: bytes 0x1F 0x90 give 8080. This local value and the local mac leave
		// the fields of the same names unchanged.
		int port = 0;
		port = (buffer[22] & 0xFF) * 256 + (buffer[23] & 0xFF);
		return new ReaderIpInfo(ip, mac, subnet, gateway, port);
	}

	/**
	 * Builds a 25-byte frame: header, length 20, command 0x17, then IP, subnet and gateway (4
	 * bytes each), MAC (6 bytes) and port (2 bytes), followed by the CRC. No reply is read; the
	 * method waits 4 s after writing.
	 */
	public void SetUrlAddr(ReaderIpInfo rif) throws ReaderException {
		byte[] ipsetcmd = new byte[25];
		ipsetcmd[0] = HeaderCode;
		ipsetcmd[1] = 0x14;
		ipsetcmd[2] = 0x17;
		// Every string must split into enough dot-separated decimal parts, otherwise
		// Integer.parseInt or the array index throws before anything is sent. Values above 255
		// keep their low 8 bits.
		String[] ipbytesstr = rif.IP().split("\\.");
		byte[] ipbytes = new byte[4];
		ipbytes[0] = (byte) Integer.parseInt(ipbytesstr[0]);
		ipbytes[1] = (byte) Integer.parseInt(ipbytesstr[1]);
		ipbytes[2] = (byte) Integer.parseInt(ipbytesstr[2]);
		ipbytes[3] = (byte) Integer.parseInt(ipbytesstr[3]);
		System.arraycopy(ipbytes, 0, ipsetcmd, 3, 4);
		String[] subnetbytesstr = rif.Subnet().split("\\.");
		byte[] subnetbytes = new byte[4];
		subnetbytes[0] = (byte) Integer.parseInt(subnetbytesstr[0]);
		subnetbytes[1] = (byte) Integer.parseInt(subnetbytesstr[1]);
		subnetbytes[2] = (byte) Integer.parseInt(subnetbytesstr[2]);
		subnetbytes[3] = (byte) Integer.parseInt(subnetbytesstr[3]);
		System.arraycopy(subnetbytes, 0, ipsetcmd, 7, 4);
		String[] gwstr = rif.GateWay().split("\\.");
		byte[] gwbytes = new byte[4];
		gwbytes[0] = (byte) Integer.parseInt(gwstr[0]);
		gwbytes[1] = (byte) Integer.parseInt(gwstr[1]);
		gwbytes[2] = (byte) Integer.parseInt(gwstr[2]);
		gwbytes[3] = (byte) Integer.parseInt(gwstr[3]);
		System.arraycopy(gwbytes, 0, ipsetcmd, 11, 4);
		String[] macstr = rif.Mac().split("\\.");
		byte[] macbytes = new byte[6];
		macbytes[0] = (byte) Integer.parseInt(macstr[0]);
		macbytes[1] = (byte) Integer.parseInt(macstr[1]);
		macbytes[2] = (byte) Integer.parseInt(macstr[2]);
		macbytes[3] = (byte) Integer.parseInt(macstr[3]);
		macbytes[4] = (byte) Integer.parseInt(macstr[4]);
		macbytes[5] = (byte) Integer.parseInt(macstr[5]);
		System.arraycopy(macbytes, 0, ipsetcmd, 15, 6);
		// Copies bytes 2 and 3 of the 4-byte conversion into the port slot at 21-22.
		byte[] port = Functional.Int_To_bytes(rif.Port());
		System.arraycopy(port, 2, ipsetcmd, 21, 2);
		// The length byte is 20, so calcCRC covers bytes 1-22, exactly the length, command and 20
		// payload bytes.
		byte[] crc = calcCRC(ipsetcmd);
		System.arraycopy(crc, 0, ipsetcmd, 23, 2);
		bstream.Comm_Write(ipsetcmd, 0, ipsetcmd.length);
		try {
			Thread.sleep(4000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
