package com.norrilin;

import com.communication.inf.Communication;
import com.honeywell.rfidservice.RfidFirmwareUpdateListener;
import com.honeywell.rfidservice.utils.Log;
import com.norrilin.Gen2.Gen2LockAction;
import com.norrilin.Gen2.Gen2TagFilter;
import com.norrilin.Gen2.MemBankE;
import com.norrilin.ReaderException.ERROR;
import com.zenmelio.SLBthReader;
import com.zenmelio.SerialReader;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The sled's RFID module, over SLBthReader's 0xFF frames. Inventories are quick reads: a sync
 * Read runs one for its timeout and merges repeated tags; AsyncStartReading streams tags to the
 * DataListeners until AsyncStopReading. Tag memory is read through the quick read's filter,
 * password and embedded-read fields; writing, locking, killing, versions, temperature and the
 * transceiver reset have a frame each.
 */
public class Reader {
	private static final String TAG = "Reader";

	/** Frames the Reader adds to the module's protocol, numbered as r902Command numbers them. */
	static final int OP_MODULE_RESET = 0x0E;
	static final int OP_WRITE_TAG_MEM = 0x24;
	static final int OP_LOCK_TAG = 0x25;
	static final int OP_KILL_TAG = 0x26;
	static final int OP_GET_VERSION = 0x44;
	static final int OP_GET_TEMPERATURE = 0x46;

	/** Option bits of the quick read: which of the optional fields follow. */
	static final int QR_FILTER = 0x01;
	static final int QR_PASSWORD = 0x02;
	static final int QR_EMBEDDED = 0x04;

	/** Metadata flag bits, in SLBthReader's order. */
	private static final int META_SYNC = 0x1F; // count, RSSI, antenna, frequency, timestamp
	private static final int META_EMBEDDED = 0x80;

	/** How long the module may look for the tag of a tag operation. */
	private static final int TAG_OP_TIMEOUT = 1000;
	/** How long a memory read waits for the tag. */
	private static final int MEM_READ_TIMEOUT = 1000;
	/** How long a stopped quick read may take to acknowledge the stop. */
	private static final int STOP_TIMEOUT = 1000;
	/** The state event of the link going down (Comm_Bluetooth's STATE_DISCONNECTED). */
	private static final String LINK_DOWN = "STATE_DISCONNECT";

	private final Communication comm;
	private final Module module;
	private final HardWareDetector.Module_Type moduleType;
	private final int antennas;
	/**
	 * Copy-on-write, so listeners can be added while the reading thread delivers.
	 */
	private final List<DataListener> listeners = new CopyOnWriteArrayList<DataListener>();
	/** One exchange with the module at a time. */
	private final Object lock = new Object();

	private SimpleReadPlan readPlan = new SimpleReadPlan(new int[] {1});
	/**
	 * 0 means no password: quick reads then leave the password field out.
	 */
	private int accessPassword;
	/**
	 * Null until the first set, so the first set always reaches the module.
	 */
	private Boolean checkAntenna;
	/**
	 * -1 means the dwell time has not yet been read from the module.
	 */
	private int dwellTime = -1;

	private Thread asyncThread;
	/**
	 * Volatile because the stop call and the link event set it on other threads while the reading
	 * thread reads it.
	 */
	private volatile boolean asyncStop;

	private Reader(ReaderType.AntTypeE ant, Communication comm, HardWareDetector.Module_Type type) {
		this.comm = comm;
		this.module = new Module(comm);
		this.moduleType = type;
		this.antennas = ant.value();
		// A link-down event ends a running stream, since the module can no longer answer.
		EventSourceObject events = (EventSourceObject) comm.Comm_EventObject();
		if (events != null) {
			events.addListener(new EventSourceObject.DataEventListener() {
				@Override
				public void fireCusEvent(DataEvent e) {
					// Events whose source is not a String, or that lack this ending, are ignored.
					if (e.getSource() instanceof String && ((String) e.getSource()).endsWith(LINK_DOWN)) {
						asyncStop = true;
					}
				}
			});
		}
	}

	/**
	 * A reader on comm, in the mode and for the module type set there with Comm_SetParam. In
	 * normal mode (0) the module must answer, or the creation fails; in firmware-update mode (2)
	 * it is not asked.
	 */
	public static Reader Create(ReaderType.AntTypeE ant, Communication comm) throws ReaderException {
		Object mode = comm.Comm_GetParam(ParamNames.Communication_mode);
		Object type = comm.Comm_GetParam(ParamNames.Communication_module);
		// A missing or mistyped module type falls back to SLR5300.
		Reader r = new Reader(ant, comm, type instanceof HardWareDetector.Module_Type
				? (HardWareDetector.Module_Type) type : HardWareDetector.Module_Type.MODOULE_SLR5300);
		// Only mode 2 skips the check, and a missing mode counts as normal; the version query
		// throws when the module does not answer.
		if (!Integer.valueOf(2).equals(mode)) {
			r.paramGet(ParamNames.Reader_Version_Software);
		}
		return r;
	}

	/** The Communication the reader was created on. */
	public Communication getCommunication() {
		return comm;
	}

	public void addDataListener(DataListener l) {
		listeners.add(l);
	}

	public Object paramGet(String key) throws ReaderException {
		synchronized (lock) {
			checkIdle();
			switch (key) {
				case ParamNames.Reader_Region_HopTable:
					return module.Get_Frenqency();
				case ParamNames.Reader_Perma_Radio_PortPowerList:
					return antennaPowers();
				case ParamNames.Reader_Region_Id:
					return module.Get_Region();
				case ParamNames.Reader_Version_Hardware:
					return version(0);
				case ParamNames.Reader_Version_Software:
					return version(4);
				case ParamNames.Reader_Radio_Temperature:
					// The first reply byte, taken as signed.
					return (int) module.command(OP_GET_TEMPERATURE, new byte[0])[0];
				case ParamNames.Reader_Gen2_Session:
					int s = (Integer) module.Get_ProtocolConfig(SLBthReader.Param_Protocol.Gen2_Session);
					// The module's value becomes an index into SessionE, so it is checked first.
					if (s < 0 || s >= Gen2.SessionE.values().length) {
						throw new OpFailedException(ERROR.OPFAILED_EORROR, "session " + s);
					}
					return Gen2.SessionE.values()[s];
				case ParamNames.Reader_Perma_WorkProfile:
					return module.getWorkProfile();
				default:
					throw new ReaderException(ERROR.PARAMS_EORROR, "cannot get " + key);
			}
		}
	}

	public void paramSet(String key, Object value) throws ReaderException {
		synchronized (lock) {
			// These keys only touch Reader fields, so they are accepted while an inventory runs
			// and take effect at the next start.
			switch (key) {
				case ParamNames.Reader_Read_Plan:
					readPlan = (SimpleReadPlan) value;
					return;
				case ParamNames.Reader_Gen2_AccessPassword:
					accessPassword = ((Gen2.Gen2Password) value).Value();
					return;
				case ParamNames.Reader_Tagop_Antenna:
					int ant = (Integer) value;
					// Antennas are numbered from 1.
					if (ant < 1 || ant > antennas) {
						throw new ReaderException(ERROR.PARAMS_EORROR, "no antenna " + ant);
					}
					return;
				default:
					break;
			}
			checkIdle();
			switch (key) {
				case ParamNames.Reader_Antenna_CheckPort:
					// Compared with the last value set, so repeating a value sends nothing.
					if (!value.equals(checkAntenna)) {
						module.Set_ReaderConfig(SLBthReader.Param_ReaderConf.Check_Antenna_Connection,
								(Boolean) value ? 1 : 0, false);
						checkAntenna = (Boolean) value;
					}
					break;
				case ParamNames.Reader_Region_HopTable:
					module.Set_Frenqency((int[]) value, false);
					break;
				case ParamNames.Reader_Perma_Radio_PortPowerList:
					setAntennaPowers((AntPower[]) value);
					break;
				case ParamNames.Reader_Region_Id:
					module.Set_Region((Region.RegionE) value, false);
					break;
				case ParamNames.Reader_Gen2_Session:
					module.Set_ProtocolConfig(SLBthReader.Param_Protocol.Gen2_Session,
							((Gen2.SessionE) value).ordinal(), false);
					break;
				case ParamNames.Reader_Perma_WorkProfile:
					module.setWorkProfile((Integer) value);
					break;
				default:
					throw new ReaderException(ERROR.PARAMS_EORROR, "cannot set " + key);
			}
		}
	}

	/** The tags in the field during timeout ms, each once, with its reads counted together. */
	public TagReadData[] Read(int timeout) throws ReaderException {
		synchronized (lock) {
			checkIdle();
			// LinkedHashMap keeps the tags in first-seen order.
			Map<String, TagReadData> tags = new LinkedHashMap<String, TagReadData>();
			// embeddedFlag adds the embedded-data metadata bit when the read plan carries a memory
			// read.
			SerialReader stream = startQuickRead(META_SYNC | embeddedFlag(), 0, readPlan.Filter(), readData());
			long start = System.currentTimeMillis();
			try {
				while (System.currentTimeMillis() - start < timeout) {
					merge(tags, stream.poll(), start);
				}
			} finally {
				// In finally, so the module is told to stop even when merging throws; tags still
				// arriving then are merged too.
				stopQuickRead(stream, tags, start);
			}
			return tags.values().toArray(new TagReadData[0]);
		}
	}

	/**
	 * Starts streaming tags to the DataListeners.
	 *
	 * @param option QuickModeOption.getcmdotpion(): metadata flag and stop percent
	 * @return 0 when started, -1 otherwise
	 */
	public int AsyncStartReading(int option) {
		synchronized (lock) {
			try {
				checkIdle();
				// Low 16 bits are the metadata flag and bits 16-23 the stop percent: 0x000A0003
				// gives flag 0x0003 and stop percent 10.
				final SerialReader stream = startQuickRead((option & 0xFFFF) | embeddedFlag(), (option >> 16) & 0xFF,
						readPlan.Filter(), readData());
				final long start = System.currentTimeMillis();
				// Cleared before the thread starts, so an earlier stop or link-down does not end
				// the new stream at once.
				asyncStop = false;
				asyncThread = new Thread(new Runnable() {
					@Override
					public void run() {
						streamTags(stream, start);
					}
				}, "quick read");
				asyncThread.start();
				return 0;
			} catch (ReaderException e) {
				Log.e(TAG, "Cannot start reading: " + e.GetMessage());
				return -1;
			}
		}
	}

	/** Stops the stream of AsyncStartReading; 0 when it ended, -1 when none was running. */
	public int AsyncStopReading() {
		synchronized (lock) {
			Thread t = asyncThread;
			if (t == null) {
				return -1;
			}
			asyncStop = true;
			try {
				// Waits up to 2500 ms, longer than the 1000 ms the stream itself waits for the
				// stop acknowledgement.
				t.join(2 * STOP_TIMEOUT + 500);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			asyncThread = null;
			return 0;
		}
	}

	/** Resets the module's radio, ending any inventory. */
	public void resetRfTransceiver() {
		// Any running stream is stopped and joined before the reset frame is sent.
		AsyncStopReading();
		synchronized (lock) {
			try {
				module.command(OP_MODULE_RESET, new byte[0]);
			} catch (ReaderException e) {
				Log.e(TAG, "Transceiver reset failed: " + e.GetMessage());
			}
			// Runs even when the reset fails.
			comm.Comm_Clear();
		}
	}

	/** Reads wordCount words of a bank of the first tag that the filter selects. */
	public short[] ReadTagMemWords(Gen2TagFilter filter, MemBankE bank, int startWordAddr, int wordCount)
			throws ReaderException {
		synchronized (lock) {
			checkIdle();
			// Only the embedded-data metadata is asked for; the filter picks the tag.
			SerialReader stream = startQuickRead(META_EMBEDDED, 0, filter, new Gen2.ReadData(bank, startWordAddr, wordCount));
			long start = System.currentTimeMillis();
			byte[] data = null;
			boolean answered = false;
			try {
				while (data == null && System.currentTimeMillis() - start < MEM_READ_TIMEOUT) {
					for (SLBthReader.SLBTaginfo t : stream.poll()) {
						answered = true;
						// Only a record with exactly 2 bytes per asked word is taken; any other
						// record only shows that a tag answered.
						if (t.EMD().length == 2 * wordCount) {
							data = t.EMD();
						}
					}
				}
			} finally {
				stopQuickRead(stream, null, start);
			}
			if (data == null) {
				// A tag that answered without usable data gives a plain failure; no tag at all
				// gives the NOFOUND status.
				throw answered ? new OpFailedException(ERROR.OPFAILED_EORROR, "tag memory could not be read")
						: new OpFailedException(ERROR.OPFAILED_EORROR, SLBthReader.StatusE.NOFOUND.value());
			}
			short[] words = new short[wordCount];
			for (int i = 0; i < wordCount; i++) {
				// High byte first: {0x12, 0x34} gives 0x1234.
				words[i] = Functional.bytes_Short16(data, 2 * i);
			}
			return words;
		}
	}

	public void WriteTagMemWords(Gen2TagFilter filter, MemBankE bank, int startWordAddr, short[] words)
			throws ReaderException {
		// Frame: timeout (2), filter flag (1), access password (4), bank (1), word address (4),
		// word count (1), the words (2 each), then the filter if any.
		ByteArrayOutputStream b = tagOpHead(filter);
		putInt(b, accessPassword);
		b.write(bank.ordinal());
		putInt(b, startWordAddr);
		// The count goes in one byte, so more than 255 words wrap.
		b.write(words.length);
		for (short w : words) {
			putShort(b, w);
		}
		tagOp(OP_WRITE_TAG_MEM, b, filter);
	}

	public void LockTag(Gen2TagFilter filter, Gen2LockAction action) throws ReaderException {
		if (action == null) {
			throw new ReaderException(ERROR.PARAMS_EORROR, "no lock action");
		}
		ByteArrayOutputStream b = tagOpHead(filter);
		putInt(b, accessPassword);
		// 2 bytes each: EPC_LOCK gives 00 30 00 20.
		putShort(b, action.Mask());
		putShort(b, action.Action());
		tagOp(OP_LOCK_TAG, b, filter);
	}

	public void KillTag(Gen2TagFilter filter, int killPassword) throws ReaderException {
		ByteArrayOutputStream b = tagOpHead(filter);
		// Frame: timeout, filter flag, kill password, then the filter; the access password is not
		// sent.
		putInt(b, killPassword);
		tagOp(OP_KILL_TAG, b, filter);
	}

	/**
	 * Loads a firmware file into the module through its bootloader, on a thread of its own; the
	 * listener hears the progress and the end.
	 */
	public void FirmwareLoad(final String path, final RfidFirmwareUpdateListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The lock is taken on the new thread, so FirmwareLoad returns at once while no
				// other exchange runs until the update ends.
				synchronized (lock) {
					try {
						module.FirmwareLoad_slrmodule(path, (EventSourceObject) comm.Comm_EventObject(), moduleType, listener);
					} catch (Exception e) {
						Log.e(TAG, "Firmware update failed: " + e);
						if (listener != null) {
							listener.onUpdateFailed();
						}
					}
				}
			}
		}, "firmware load").start();
	}

	private void checkIdle() throws ReaderException {
		// A stream thread that has ended counts as idle, and its field is dropped.
		if (asyncThread != null && asyncThread.isAlive()) {
			throw new ReaderException(ERROR.OPFAILED_EORROR, "an inventory is running");
		}
		asyncThread = null;
	}

	private Gen2.ReadData readData() {
		return readPlan.Op() instanceof Gen2.ReadData ? (Gen2.ReadData) readPlan.Op() : null;
	}

	private int embeddedFlag() {
		return readData() == null ? 0 : META_EMBEDDED;
	}

	/**
	 * Starts a quick read. Its request: metadata flag (2), option (1), search flag (2), then the
	 * access password (4) if QR_PASSWORD, the filter if QR_FILTER, the embedded read (bank 1,
	 * word address 4, word count 1) if QR_EMBEDDED.
	 */
	private SerialReader startQuickRead(int meta, int stopPercent, Gen2TagFilter filter, Gen2.ReadData read)
			throws ReaderException {
		List<Byte> password = new ArrayList<Byte>();
		List<Byte> filterData = new ArrayList<Byte>();
		List<Byte> embedded = new ArrayList<Byte>();
		int option = 0;
		// An access password of 0 leaves the password field out.
		if (accessPassword != 0) {
			option |= QR_PASSWORD;
			add(password, Functional.Int_To_bytes(accessPassword));
		}
		if (filter != null) {
			option |= QR_FILTER;
			add(filterData, filterBytes(filter));
		}
		if (read != null) {
			option |= QR_EMBEDDED;
			embedded.add((byte) read.Bank().ordinal());
			add(embedded, Functional.Int_To_bytes(read.WordAddress()));
			embedded.add((byte) read.WordCount());
		}
		SerialReader stream = new SerialReader(module);
		module.AsyncStartReading__((short) meta, (byte) option, (short) stopPercent, password, filterData, embedded);
		return stream;
	}

	/** Stops a quick read and takes the tags still coming until the module acknowledges. */
	private void stopQuickRead(SerialReader stream, Map<String, TagReadData> tags, long start) throws ReaderException {
		module.AsyncStopReading__(true);
		long stop = System.currentTimeMillis();
		try {
			// Waits at most STOP_TIMEOUT for the acknowledgement, then goes on without it.
			while (!stream.stopped() && System.currentTimeMillis() - stop < STOP_TIMEOUT) {
				List<SLBthReader.SLBTaginfo> late = stream.poll();
				if (tags != null) {
					merge(tags, late, start);
				}
			}
		} finally {
			// Runs even when polling throws.
			comm.Comm_Clear();
		}
	}

	private void streamTags(SerialReader stream, long start) {
		try {
			// Ends on AsyncStopReading or on a link-down event.
			while (!asyncStop) {
				deliver(stream.poll(), start);
			}
			module.AsyncStopReading__(true);
			long stop = System.currentTimeMillis();
			while (!stream.stopped() && System.currentTimeMillis() - stop < STOP_TIMEOUT) {
				deliver(stream.poll(), start);
			}
		} catch (ReaderException e) {
			Log.e(TAG, "Inventory ended: " + e.GetMessage());
		} finally {
			// Runs even when a tag record or the stop frame throws.
			comm.Comm_Clear();
		}
	}

	private void deliver(List<SLBthReader.SLBTaginfo> read, long start) throws ReaderException {
		// Empty polls do not reach the listeners.
		if (read.isEmpty()) {
			return;
		}
		TagReadData[] trds = new TagReadData[read.size()];
		for (int i = 0; i < trds.length; i++) {
			trds[i] = toTagReadData(read.get(i), start);
		}
		// Every listener gets the same array, so a change made by one is seen by the next.
		for (DataListener l : listeners) {
			l.ReadData(trds);
		}
	}

	/** Adds tags to the map, one entry per EPC: read counts add up, the strongest RSSI stays. */
	private void merge(Map<String, TagReadData> tags, List<SLBthReader.SLBTaginfo> read, long start)
			throws ReaderException {
		for (SLBthReader.SLBTaginfo t : read) {
			TagReadData d = toTagReadData(t, start);
			// Keyed by EPC hex, so one EPC seen on several antennas becomes one entry that keeps
			// its first antenna, frequency and time.
			String epc = d.TData().HexStr();
			TagReadData old = tags.get(epc);
			if (old != null) {
				// E.g. counts 3 and 2 give 5, and RSSI -60 and -52 keep -52.
				d = new TagReadData(t.EPC(), t.CRCb(), t.PCb(), old.Antenna(), old.ReadCount() + d.ReadCount(),
						Math.max(old.RSSI(), d.RSSI()), old.Frequency(), old.Time(), old.ReadOffTime(), old.AData());
			}
			tags.put(epc, d);
		}
	}

	private static TagReadData toTagReadData(SLBthReader.SLBTaginfo t, long start) throws ReaderException {
		try {
			int offset = t.Timestamp();
			byte[] emd = t.EMD();
			// The read count is kept to 0-255; the timestamp is a millisecond offset from the
			// start, so 250 dates the tag 250 ms after it; empty embedded data becomes null.
			return new TagReadData(t.EPC(), t.CRCb(), t.PCb(), t.AntennaId(), t.TagReadCount() & 0xFF, t.Rssi(),
					t.Frequency(), new Date(start + offset), offset, emd.length > 0 ? emd : null);
		} catch (ReaderException e) {
			// A ReaderException passes through as is; any other failure becomes a data error.
			throw e;
		} catch (Exception e) {
			throw new ReaderException(ERROR.COMMUNICATION_DATA_EORROR, "bad tag record: " + e);
		}
	}

	/** Filter field: bank (1), bit address (4), bit length (1), the bits rounded up to bytes. */
	private static byte[] filterBytes(Gen2TagFilter f) {
		int bits = f.Filterlength();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(((MemBankE) f.GetAttribe()).ordinal());
		putInt(b, f.Filteraddress());
		// The bit length goes in one byte, so lengths above 255 wrap.
		b.write(bits);
		// E.g. 12 bits send 2 bytes; data shorter than that throws IndexOutOfBoundsException.
		b.write(f.FilterData(), 0, (bits + 7) / 8);
		return b.toByteArray();
	}

	/** Head of a tag operation: timeout (2) and whether a filter ends the frame (1). */
	private static ByteArrayOutputStream tagOpHead(Gen2TagFilter filter) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// 1000 goes out as 0x03E8.
		putShort(b, TAG_OP_TIMEOUT);
		b.write(filter == null ? 0 : 1);
		return b;
	}

	private void tagOp(int op, ByteArrayOutputStream b, Gen2TagFilter filter) throws ReaderException {
		if (filter != null) {
			byte[] f = filterBytes(filter);
			b.write(f, 0, f.length);
		}
		synchronized (lock) {
			checkIdle();
			module.command(op, b.toByteArray());
		}
	}

	/** "a.b.c.d" from the 4 bytes at offset of the version reply (hardware, then software). */
	private String version(int offset) throws ReaderException {
		byte[] v = module.command(OP_GET_VERSION, new byte[0]);
		// Bytes 0-3 are the hardware version and 4-7 the software version; masking reads 200 as
		// 200, not -56.
		return String.format("%d.%d.%d.%d", v[offset] & 0xFF, v[offset + 1] & 0xFF, v[offset + 2] & 0xFF,
				v[offset + 3] & 0xFF);
	}

	private AntPower[] antennaPowers() throws ReaderException {
		short[] v = module.Get_Ant_Power_Time();
		// The record is antenna, read power, write power, dwell time.
		if (v.length != 4) {
			throw new OpFailedException(ERROR.OPFAILED_EORROR, "antenna power record of " + v.length);
		}
		// A first value of 0x5A yields no antennas and leaves dwellTime as it was.
		if (v[0] == 0x5A) {
			return new AntPower[0];
		}
		dwellTime = v[3];
		return new AntPower[] {new AntPower(v[0], v[1], v[2])};
	}

	/** Sets the powers of the antennas given; the module numbers them by position. */
	private void setAntennaPowers(AntPower[] aps) throws ReaderException {
		if (dwellTime < 0) {
			// The dwell time is read once; if it stays -1, 0 is sent as the time.
			antennaPowers();
		}
		// Antennas missing from aps are sent with 0 power and 0 time.
		short[] read = new short[antennas];
		short[] write = new short[antennas];
		short[] time = new short[antennas];
		for (AntPower ap : aps) {
			int i = ap.Antid() - 1;
			if (i < 0 || i >= antennas) {
				throw new ReaderException(ERROR.PARAMS_EORROR, "no antenna " + ap.Antid());
			}
			// Cast to short, so values above 32767 wrap.
			read[i] = (short) ap.Readpower();
			write[i] = (short) ap.Writepower();
			time[i] = (short) Math.max(dwellTime, 0);
		}
		module.Set_Ant_Power_Time(read, write, time, false);
	}

	private static void putInt(ByteArrayOutputStream b, int v) {
		b.write(Functional.Int_To_bytes(v), 0, 4);
	}

	private static void putShort(ByteArrayOutputStream b, int v) {
		b.write(Functional.short_To_bytes((short) v), 0, 2);
	}

	private static void add(List<Byte> to, byte[] bytes) {
		for (byte x : bytes) {
			to.add(x);
		}
	}

	/** The module's client, with the one protected exchange the Reader needs. */
	private static class Module extends SLBthReader {
		Module(Communication comm) {
			super(comm);
		}

		/** Sends one frame and returns the data of its reply; a status other than 0 throws. */
		byte[] command(int op, byte[] data) throws ReaderException {
			// Build_CustomCmds takes boxed bytes.
			Byte[] d = new Byte[data.length];
			for (int i = 0; i < data.length; i++) {
				d[i] = data[i];
			}
			Reply r = new Reply();
			OptoBth_Comm(r, Build_CustomCmds(op, d));
			return r.data;
		}
	}

	private static class Reply implements SLBthReader.DataCmdReturn_inf {
		byte[] data;

		@Override
		public Object GetValue() {
			return data;
		}

		@Override
		public void GetData(byte[] cmddata) {
			// Byte 1 holds the data length and the data starts at byte 5: a length of 8 copies
			// bytes 5-12.
			int len = cmddata[1] & 0xFF;
			data = new byte[len];
			System.arraycopy(cmddata, 5, data, 0, len);
		}
	}
}
