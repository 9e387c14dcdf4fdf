/*
 * Produces a byte key stream from an IntPair key and XORs it over data, 100 bytes per block. Block
 * n is made by expanding mix(key, pair(n, 0)) with fillBlock, so both ends must process bytes in
 * the same order to stay in step; xorByte and xorBytes share one position counter. The static
 * table is shared by all instances and must be filled by initTables before mix or any XOR call.
 * wrap puts the milliseconds since construction in front of a message before encrypting it.
 */
package timestamp.protocol;

import java.io.UnsupportedEncodingException;

final class KeyStream {
	
	// ------------------------------------------------------------------------
	// Section - Class variables
	// ------------------------------------------------------------------------
	
	// private
	
	private static int[] table;
	
	/**
	 * Running values of the two generators in initTables; used only while the table is built.
	 */
	private static int[] state;
	
	/**
	 * Chosen once from system properties; when true, reduce uses repeated subtraction instead of
	 * the % operator.
	 */
	private static boolean legacyJvm;
	
	// public
	
	public static boolean initialized;
	
	// private
	
	private static boolean checked;
	
	// static initialization block
	
	static {
		table = null;
		state = null;
		legacyJvm = false;
		initialized = false;
		checked = false;
	}
	
	// ------------------------------------------------------------------------
	// Section - Instance variables
	// ------------------------------------------------------------------------
	
	// private
	
	private int blockIndex;
	
	/**
	 * Next byte of buffer to use; starting at 100 forces the first XOR call to generate block 0.
	 */
	private int position;
	
	private byte[] buffer;
	
	private long startTime;
	
	private IntPair key;
	
	// ------------------------------------------------------------------------
	// Section - Constructor
	// ------------------------------------------------------------------------
	
	// instance initialization block
	
	{
		blockIndex = 0;
		position = 100;
		buffer = new byte[100];
		startTime = 0L;
	}
	
	// public
	
	public KeyStream(IntPair key) {
		this.key = key;
		startTime = System.currentTimeMillis();
	}
	
	// ------------------------------------------------------------------------
	// Section - Class methods
	// ------------------------------------------------------------------------
	
	// private
	
	private static final long reduce(long a, long b) {
		// Decides on the first call which remainder method to use and caches the choice in
		// checked, so the properties are read only once.
		if (!checked) {
			try {
				String vendor = System.getProperty("java.vendor");
				String version = System.getProperty("java.version");
				legacyJvm = vendor != null && vendor.toLowerCase().startsWith("") && "1.3.1".equals(version);
			}
			catch (SecurityException ignore) {
				legacyJvm = false;
			}
			
			checked = true;
		}
		
		if (!legacyJvm) {
			return a % b;
		}
		
		// remainder by repeatedly subtracting the largest doubling of b not above a
		while (b <= a) {
			long c = b;
			while ((c *= 2L) <= a) {
				;
			}
			
			a -= c >> 1;
		}
		
		return a;
	}
	
	public static IntPair mix(IntPair key, IntPair m) {
		// Works on a copy, so m is left unchanged. Each of the 16 rounds updates one half from the
		// other, alternating between them. The table index sums the other half, that half shifted
		// right by eight, and one key byte, keeping only the low eight bits. Rounds 0-3 and 8-11
		// take key bytes from the first value, rounds 4-7 and 12-15 from the second.
		IntPair result = new IntPair(m.values[0], m.values[1]);
		
		for (int round = 0; round < 16; ++round) {
			int i = round & 1;
			int k = ~round & 1;
			
			int j = table[result.values[k] + (result.values[k] >> 8) + (key.values[round >> 2 & 1] >> (round & 3) * 8) & 255];
			result.values[i] ^= (j + result.values[k] * result.values[k]);
		}
		
		return result;
	}
	
	public static void initTables() {
		table = new int[256];
		state = new int[2];
		state[0] = 0;
		state[1] = 0;
		
		for (int i = 0; i < 256; ++i) {
			state[0] = (3 * state[0] + i + 104729) % 179424673;
			state[1] = (7 * state[1] + i + 48611) % 86028121;
			table[i] = state[0] + state[1];
		}
		
		initialized = true;
	}
	
	private static void fillBlock(byte[] buffer, IntPair m) {
		// Both halves are treated as unsigned 32-bit values. Each output byte is the low eight
		// bits of lo XOR hi, after which each half steps by a multiply and a remainder.
		long lo = (long) m.values[0] & 4294967295L;
		long hi = (long) m.values[1] & 4294967295L;
		
		for (int i = 0; i < 100; ++i) {
			buffer[i] = (byte) ((lo ^ hi) & 255L);
			lo = 3L * lo & 4294967295L;
			lo = reduce(lo, 43060573L) + 1L;
			hi = 17L * hi & 4294967295L;
			hi = reduce(hi, 2413871L);
		}
	}
	
	// ------------------------------------------------------------------------
	// Section - Instance methods
	// ------------------------------------------------------------------------
	
	// public
	
	public final int xorByte(int a) {
		if (position == 100) {
			fillBlock(buffer, KeyStream.mix(key, new IntPair(blockIndex)));
			position = 0;
			blockIndex++;
		}
		
		// The result is masked to 0-255, so a sign-extended input such as a byte cast gives the
		// same value.
		int result = (a ^ buffer[position]) & 255;
		position++;
		return result;
	}
	
	public final void xorBytes(byte[] array, int r) {
		for (int i = 0; i < r; ++i) {
			if (position == 100) {
				fillBlock(buffer, KeyStream.mix(key, new IntPair(blockIndex)));
				position = 0;
				blockIndex++;
			}
			
			array[i] ^= buffer[position];
			position++;
		}
	}
	
	public final byte[] wrap(byte[] message) {
		try {
			// For an elapsed time of 1234 ms and the message "hi\n", the block before encryption
			// is "1234 hi\n", eight bytes.
			long diff = System.currentTimeMillis() - startTime;
			byte[] timeBytes = String.valueOf(diff).getBytes("8859_1");
			byte[] block = new byte[1 + timeBytes.length + message.length];
			System.arraycopy(timeBytes, 0, block, 0, timeBytes.length);
			block[timeBytes.length] = 32;
			System.arraycopy(message, 0, block, timeBytes.length + 1, message.length);
			xorBytes(block, block.length);
			return block;
		}
		catch (UnsupportedEncodingException e) {
			throw new InternalError("The \"8859_1\" encoding must be supported");
		}
	}
	
	@Override
	public final String toString() {
		String result = "\n" + "key = " + key + "" + blockIndex + "\n" + "pos = " + position + "";
		
		for (int i = 0; i < 20; ++i) {
			result += Integer.toHexString(buffer[i] & 255) + " ";
		}
		
		result += "\n";
		return result;
	}
	
}
