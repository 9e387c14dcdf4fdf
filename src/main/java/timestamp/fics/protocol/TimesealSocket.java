package timestamp.fics.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * FICS's timeseal: every line the client writes is sealed with the time it was written, so the
 * server can take the network lag off the player's clock; what the server sends stays plain. The
 * first line names the client ("TIMESTAMP|os|arch|"). A line (without its '\n') is sealed thus:
 * append 0x18, the clock in milliseconds (seconds modulo 10000, times 1000, plus milliseconds) and
 * 0x19; pad with '1' to a multiple of 12 bytes; in each 12-byte block swap bytes 0/11, 2/9 and
 * 4/7; turn byte n into ((b | 0x80) ^ KEY[n % 50]) - 32; then append 0x80 (0x80 | key offset 0)
 * and '\n'.
 */
public final class TimesealSocket extends Socket {
	
	// ------------------------------------------------------------------------
	// Section - Class variables
	// ------------------------------------------------------------------------
	
	// public static final
	
	public static final String KEY = "Timestamp (FICS) v1.0 - programmed by Henrik Gram.";
	
	// ------------------------------------------------------------------------
	// Section - Instance variables
	// ------------------------------------------------------------------------
	
	// private
	
	private final OutputStream sealedOut;
	
	// ------------------------------------------------------------------------
	// Section - Constructor
	// ------------------------------------------------------------------------
	
	// public
	
	public TimesealSocket(String host, int port) throws IOException {
		super(host, port);
		setTcpNoDelay(true);
		final OutputStream out = super.getOutputStream();
		sealedOut = new OutputStream() {
			private final ByteArrayOutputStream line = new ByteArrayOutputStream();
			
			@Override
			public final synchronized void write(int b) throws IOException {
				if (b != 10) {
					line.write(b);
					return;
				}
				
				out.write(seal(line.toByteArray(), System.currentTimeMillis()));
				out.flush();
				line.reset();
			}
		};
		String hello = "TIMESTAMP|" + System.getProperty("os.name") + "|" + System.getProperty("os.arch") + "|\n";
		sealedOut.write(hello.getBytes("8859_1"));
	}
	
	// ------------------------------------------------------------------------
	// Section - Class methods
	// ------------------------------------------------------------------------
	
	// public static
	
	public static byte[] seal(byte[] line, long millis) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		buffer.write(line);
		buffer.write(0x18);
		buffer.write(String.valueOf(millis / 1000 % 10000 * 1000 + millis % 1000).getBytes("8859_1"));
		buffer.write(0x19);
		while (buffer.size() % 12 != 0) {
			buffer.write('1');
		}
		
		byte[] s = buffer.toByteArray();
		for (int n = 0; n < s.length; n += 12) {
			for (int i = 0; i < 6; i += 2) {
				byte t = s[n + i];
				s[n + i] = s[n + 11 - i];
				s[n + 11 - i] = t;
			}
		}
		
		buffer.reset();
		for (int n = 0; n < s.length; ++n) {
			buffer.write(((s[n] | 0x80) ^ KEY.charAt(n % 50)) - 32);
		}
		
		buffer.write(0x80);
		buffer.write(10);
		return buffer.toByteArray();
	}
	
	// ------------------------------------------------------------------------
	// Section - Method overridings
	// ------------------------------------------------------------------------
	
	// public
	
	@Override
	public final OutputStream getOutputStream() {
		return sealedOut;
	}
	
}
