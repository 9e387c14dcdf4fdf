/*
 * Holds two 32-bit values that serve as keys and messages for the handshake and key stream code,
 * and converts them to and from a 16-character hex form. randomKey creates one shared SecureRandom
 * on first use and reuses it afterwards. toString writes the first value's eight hex digits
 * followed by the second's, which is the layout the byte-array constructor parses back.
 */
package timestamp.protocol;

import java.security.SecureRandom;
import java.util.Random;

public final class IntPair {
	
	// ------------------------------------------------------------------------
	// Section - Class variables
	// ------------------------------------------------------------------------
	
	// private
	
	private static Random random;
	
	// public static final
	
	public static final IntPair randomKey() {
		if (random == null) {
			random = new SecureRandom();
		}
		
		return new IntPair(random.nextInt(), random.nextInt());
	}
	
	// private static final
	
	private static final String toHex(int a) {
		// Builds exactly eight lowercase hex digits, leading zeros kept, by taking four-bit groups
		// from the top down; for a = 255 the first six groups are 0 and the result is 000000ff.
		String result = "";
		
		for (int i = 0; i < 8; ++i) {
			// The unsigned shift moves the mask down four bits per step without copying in sign
			// bits, so negative inputs work too.
			int mask = -268435456 >>> i * 4;
			int hexDigit = (a & mask) >>> 28 - i * 4;
			result += Integer.toHexString(hexDigit);
		}
		
		return result;
	}
	
	// static initialization block
	
	static {
		random = null;
	}
	
	// ------------------------------------------------------------------------
	// Section - Instance variables
	// ------------------------------------------------------------------------
	
	// public
	
	public int[] values;
	
	// ------------------------------------------------------------------------
	// Section - Constructors
	// ------------------------------------------------------------------------
	
	// instance initialization block
	
	{
		values = new int[2];
	}
	
	// public
	
	public IntPair(int a) {
		values[0] = a;
		values[1] = 0;
	}
	
	public IntPair(int a, int b) {
		values[0] = a;
		values[1] = b;
	}
	
	public IntPair(byte[] string) {
		// Each half is parsed as a long and then narrowed, so eight digits above the int range
		// still load: ffffffff gives 4294967295 and then -1.
		values[0] = (int) Long.parseLong(new String(string, 0, 0, 8), 16);
		values[1] = (int) Long.parseLong(new String(string, 0, 8, 8), 16);
	}
	
	// ------------------------------------------------------------------------
	// Section - Method overridings
	// ------------------------------------------------------------------------
	
	// public
	
	@Override
	public final boolean equals(Object object) {
		boolean result = false;
		
		if (object instanceof IntPair) {
			IntPair pair = (IntPair) object;
			result = values[0] == pair.values[0] && values[1] == pair.values[1];
		}
		
		return result;
	}
	
	@Override
	public final String toString() {
		return toHex(values[0]) + toHex(values[1]);
	}
	
}
