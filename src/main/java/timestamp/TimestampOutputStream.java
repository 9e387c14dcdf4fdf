/*
 * Adapts the write side of a PipeBuffer to the OutputStream interface by forwarding each write and
 * the close to the shared buffer. The bytes are later read back through the matching
 * TimestampInputStream.
 */
package timestamp;

import java.io.IOException;
import java.io.OutputStream;

public final class TimestampOutputStream extends OutputStream {
	
	// ------------------------------------------------------------------------
	// Section - Instance variables
	// ------------------------------------------------------------------------
	
	// private
	
	private final PipeBuffer buffer;
	
	// ------------------------------------------------------------------------
	// Section - Constructor
	// ------------------------------------------------------------------------
	
	// public
	
	public TimestampOutputStream(PipeBuffer buffer) {
		this.buffer = buffer;
	}
	
	// ------------------------------------------------------------------------
	// Section - Instance methods
	// ------------------------------------------------------------------------
	
	// public
	
	@Override
	public final void close() {
		// Closes only the buffer's output side; the input side stays open until
		// TimestampInputStream.close is called.
		buffer.closeOutput();
	}
	
	@Override
	public final void write(int b) throws IOException {
		buffer.write(b);
	}
	
	@Override
	public final void write(byte[] array, int off, int len) throws IOException {
		buffer.write(array, off, len);
	}
	
}
