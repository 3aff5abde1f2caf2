package com.zenmelio;

import com.communication.inf.CommunicationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The module's region codes, the receive buffer that SLBthReader.RevdQuicklyInfo parses, and
 * the receiving end of a quick read, which parses with it.
 */
public class SerialReader {

	public static final Map<Reader.Region, Integer> regionToCodeMap;

	static {
		Map<Reader.Region, Integer> m = new EnumMap<>(Reader.Region.class);
		m.put(Reader.Region.NA, 1);
		m.put(Reader.Region.KR, 3);
		m.put(Reader.Region.IN, 4);
		m.put(Reader.Region.PRC, 6);
		m.put(Reader.Region.EU3, 8);
		m.put(Reader.Region.PRC2, 0x0A);
		// The map is unmodifiable, and a region it does not list gets null from get().
		regionToCodeMap = Collections.unmodifiableMap(m);
	}

	/**
	 * Bytes received from the module: data[readIndex..writeIndex) is not parsed yet. The parser
	 * moves the indexes and compacts the buffer; the filler appends at writeIndex and guards the
	 * end of data.
	 */
	public static class Message {
		/** How many errors a tolerant parse passes over before it gives up. */
		private static final int ALLOWED_ERRORS = 10;

		/**
		 * 64 KiB; poll() reads chunks of the same size, so one read always fits into an emptied
		 * buffer.
		 */
		public byte[] data = new byte[64 * 1024];
		public int readIndex;
		public int writeIndex;
		/** When the wait for the current frame began, in ms. */
		public long start;
		/** How old (ms since start) a partial frame may get before the parse gives up on it. */
		public long timeout;
		/** Tolerant parse: pass over garbage and bad frames until ErrisOverAllow(). */
		public boolean ErrisAllowdata_v;
		private int errors;

		/** Counts one tolerated error; true once more than 10 have been counted. */
		public boolean ErrisOverAllow() {
			// Message never resets the counter, so the allowance covers its whole life; the 11th
			// call is the first to return true.
			return ++errors > ALLOWED_ERRORS;
		}

		/** The unsigned big-endian 16 bits at offset. */
		public int getu16at(int offset) {
			// Bytes 0x12 and 0x34 give 0x1234; the masks stop negative bytes from sign-extending.
			return (data[offset] & 0xFF) << 8 | (data[offset + 1] & 0xFF);
		}
	}

	/** How long a frame may take to arrive whole. */
	private static final int FRAME_TIMEOUT = 3000;

	private final SLBthReader slb;
	private final Message msg = new Message();
	private final byte[] chunk = new byte[msg.data.length];
	private boolean stopped;

	/**
	 * The receiving end of one quick read of slb's module: parses the stream of frames that the
	 * module sends, skipping damaged ones up to the Message's allowance.
	 */
	public SerialReader(SLBthReader slb) {
		this.slb = slb;
		msg.ErrisAllowdata_v = true;
		msg.timeout = FRAME_TIMEOUT;
	}

	/** Whether the module has acknowledged the stop of the quick read. */
	public boolean stopped() {
		return stopped;
	}

	/** Takes what has arrived and returns the tags of its whole frames; waits briefly when nothing has. */
	public List<SLBthReader.SLBTaginfo> poll() throws ReaderException {
		int n;
		try {
			// The read goes into chunk first, so it never writes over unparsed bytes in msg.data.
			n = slb.comm.Comm_Read(chunk, 0, 0);
		} catch (CommunicationException e) {
			throw new ReaderCommException(e.GetMessage());
		}
		List<SLBthReader.SLBTaginfo> tags = new ArrayList<SLBthReader.SLBTaginfo>();
		if (n <= 0) {
			try {
				// This brief sleep keeps a caller that polls in a loop from spinning while the
				// link is idle.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the caller can still see it.
				Thread.currentThread().interrupt();
			}
			return tags;
		}
		// Data that would run past the end is not appended: the unparsed bytes are dropped and the
		// buffer starts empty.
		if (msg.writeIndex + n > msg.data.length) {
			msg.readIndex = 0;
			msg.writeIndex = 0;
		}
		System.arraycopy(chunk, 0, msg.data, msg.writeIndex, n);
		msg.writeIndex += n;
		// Each arrival restarts the frame clock, so timeout counts from the latest received bytes.
		msg.start = System.currentTimeMillis();
		SLBthReader.RevdQuicklyInfo info = slb.new RevdQuicklyInfo(msg);
		// Once the module acknowledges the stop, stopped() stays true.
		stopped |= info.isstopped;
		for (int i = 0; i < info.Count(); i++) {
			tags.add(info.getTag(i));
		}
		// The error is thrown after the tags are collected, so those tags are not returned.
		if (info.isex) {
			// Other causes are wrapped; a null rex gives the info "null".
			throw info.rex instanceof ReaderException ? (ReaderException) info.rex
					: new ReaderCommException(String.valueOf(info.rex));
		}
		return tags;
	}
}
